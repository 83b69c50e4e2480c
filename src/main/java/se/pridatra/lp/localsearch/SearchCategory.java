/*
 * Builds the category tree from a stream. load sets the total count, resets the two static lists
 * and reads up to 255 top-level categories. Each category registers itself in those lists by its
 * flag bits, then reads its sub-choices. Sub-choices read no children of their own and are never
 * added to the lists. The private constructor uses the vectors that load creates, so load must run
 * first.
 */
package se.pridatra.lp.localsearch;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.util.DataReader;

public class SearchCategory {

    public static int count;
        
    public int code;
    public boolean searchable;
    public boolean selectable;
    public boolean multiLevel;
    private String name;
    
    public Vector children;
    
    public static Vector selectableItems;
    public static Vector searchableItems;
    
	public static void load(DataInputStream in, DataReader reader) throws IOException {
        count = in.readInt();
        // A single unsigned byte, so at most 255 top-level categories. At end of stream read
        // returns -1 and the loop does not run.
        int cnt = in.read();
        selectableItems = new Vector();
        searchableItems = new Vector();

        for(int i=0; i<cnt; i++) {
            new SearchCategory(in, reader, true);
        }
	}
	
	private SearchCategory(DataInputStream in, DataReader reader, boolean readChildren) throws IOException {
		int cnt2;
        
        // Signed 16-bit read, so codes above 32767 come out negative.
        this.code = in.readShort();
        this.name = reader.readString(in);

        int type = in.read();
        // Bit flags in one byte, for example 0x05 gives searchable and multiLevel but not
        // selectable.
        this.searchable = (type & 0x01) > 0;
        this.selectable = (type & 0x02) > 0;
        this.multiLevel = (type & 0x04) > 0;

        // Only top-level categories are registered and have children, so the tree is two levels
        // deep.
        if(readChildren) {
            if(selectable) {
                selectableItems.addElement(this);
            }
            if(searchable) {
                searchableItems.addElement(this);
            }

            cnt2 = in.read();
            if(cnt2 > 0) {

                // first choice
                this.children = new Vector(cnt2);
                // Index 0 of children is a plain String placeholder, not a SearchCategory, so code
                // reading the vector must allow for both types.
                children.addElement("< Alle >");

                // add remaining choices
                for(int j=0; j<cnt2; j++) {
                    children.addElement(new SearchCategory(in, reader, false));
                }
            }
        }
	}

    public String toString() {
        return name;
    }
}
