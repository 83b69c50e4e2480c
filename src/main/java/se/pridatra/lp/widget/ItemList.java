/*
 * Base for list-like widgets. It holds a Vector of items and a selected index, where -1 means
 * nothing is selected. moveUp, moveDown and selectItem all go through select, which stores the
 * clamped index and then sends command 39 to the display on every call. wrapAround lets the moves
 * wrap from one end to the other. Subclasses use parent to forward commands.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import se.pridatra.lp.gui.WidgetScreen;

public abstract class ItemList extends Widget {
	private int selected = -1;
	private Vector items = new Vector();
	protected boolean wrapAround = false;
	protected Widget parent = null;
	
	public ItemList(WidgetScreen display) {
		super(display);
	}
	
	public void setParent(Widget parent) {
		this.parent = parent;
	}
	
	public void setItems(Vector items) {
		// The selection is clamped to the new size. Selected 5 with a 3-item vector becomes 2, and
		// an empty vector gives -1.
		this.selected = Math.min(this.selected,items.size()-1);
		this.items    = items;
	}
	
	public int getItemCount() { 
		return items.size(); 
	}
	
	public void addItem(Object item) {
		items.addElement(item);
	}
	
	public void clear() {
		items.removeAllElements();
		selected = -1;
	}
	
	public boolean moveUp() {
		if (items.size() > 0) {
			// With no selection, moving up starts at the first item instead of failing.
			if (selected == -1) {
				select(0);
				return true;
			} else if (selected > 0) {
				select(selected - 1);
				return true;
			} else if (wrapAround) {
				select(items.size()-1);
				return true;
			}
		} 
		return false;
	}
	
	public boolean moveDown() {
		if (items.size() > 0) {
			// From -1 this selects item 0, because -1 is below size - 1.
			if (selected < items.size() - 1) {
				select(selected + 1);
				return true;
			} else if (wrapAround) {
				select(0);
				return true;
			}
		} 
		return false;
	}
	
	public void select(int index) {
		// A too-large index clamps to the last item: select(10) on 4 items gives 3. The command is
		// sent even if the index did not change.
		if (index < items.size()) {
			selected = index;
		} else {
			selected = items.size() - 1;
		}
		display.onCommand((short) 39);
	}
	
	public void selectItem(Object item) {
		int index = items.indexOf(item);
		if (index != -1) {
			select(index);
		}
	}
	
	public int getSelectedIndex() {
		return selected;
	}
	
	public Object getSelectedItem() {
		// Returns null when nothing is selected or the list is empty.
		if (selected != -1 && items.size() > 0) {
			return items.elementAt(selected);
		} else {
			return null;
		}
	}
	
	public Object getItem(int index) { 
		return items.elementAt(index); 
	}	
	
	public Object findItem(Object itemToFind) {
		for (int i=0; i<items.size(); ++i) {
			Object item = items.elementAt(i);
			// Matching uses equals and returns the stored element, not the argument.
			if (item.equals(itemToFind)) {
				return item;
			}
		}
		return null;
	}
}
