/*
 * Holds the parameters of one local search, with -1, 0 or null in every field until the caller
 * sets it.
 */
package se.pridatra.lp.localsearch;

import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GeoPoint;

public class SearchQuery {

    public int sourceId;
    public int category;

    public String text;
    public Destination item;
    public int distanceLimit;

    public String label;
    public GeoPoint location;
    
    public int routeId;
    
    public SearchQuery() {
        this.sourceId = -1;
        this.category = 0;

        this.text = null;
        this.item = null;
        this.distanceLimit = -1;
        
        this.label = null;
        this.location = null;

        this.routeId = 0;
    }

    /**
     * Returns true when there is no text. Otherwise the text must have no '*' or '?' and at most
     * 30 characters, so "cafe*" gives false.
     */
    public boolean isSimpleQuery() {
        if(text != null) {
            return text.indexOf("*") == -1 && text.indexOf("?") == -1 && text.length()<=30; 
        } else {
            return true;
        }
    }

}
