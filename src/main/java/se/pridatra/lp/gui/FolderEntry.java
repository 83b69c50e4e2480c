/*
 * A list row for one folder of favourites, whose kind chooses its icon, its title and its count
 * label. Kind 0 is a user category shown by name, 1 and 2 have fixed titles, 3 is the search
 * history, and 4 is the received folder, picked by the name "@@received". FavouritesScreen locates
 * an existing row by passing a category string to findItem, which works because equals compares a
 * String with name. The row is not focusable and not active.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.widget.WidgetItem;

/**
 * A category header for a list of favourites.
 * 
 */
class FolderEntry implements WidgetItem
{
  public int kind;
  private final FavouritesScreen owner;
  public String name = null;
  public int count = 0;

  /**
   * Used for built-in folders: no name, and the count supplied by the caller.
   */
  FolderEntry(FavouritesScreen screen, int kind, int count)
  {
    owner = screen;
    this.kind = 0;
    this.name = null;
    this.count = 0;
    this.kind = kind;
    this.count = count;
  }
  
  /**
   * Used for a category row: count starts at 1 for the favourite that created it, and
   * FavouritesScreen raises it for each later match.
   */
  FolderEntry(FavouritesScreen screen, String name)
  {
    owner = screen;
    this.kind = 0;
    this.name = null;
    this.count = 0;
    this.name = name;
    this.count = 1;
    if (name.equals("@@received"))
      this.kind = 4;
  }

  public void paint(Graphics g, int left, int top, int right)
  {
    String iconName = "folder";
    switch (kind) {
    case 3:
      iconName = "folderSearch";
      break;
    case 4:
      iconName = "folderReceived";
      break;
    }
    MathUtil.drawIcon(g, left, top, iconName, right);
  }

  public boolean isFocusable()
  {
    return false;
  }

  public String toString()
  {
    switch (kind) {
    case 1:
      return "Ny mappe";
    case 2:
      return "Hovedmappe";
    case 3:
      return "Gamle s\u00f8k";
    case 4:
      return "Mottatte destinasjoner";
    }
    return name;
  }

  public String getLabel() {
    // Only kinds 0, 3 and 4 show a count; for example a count of 3 gives "3 favoritter", and 1
    // uses the singular form.
    switch (kind) {
    case 0:
    case 3:
    case 4:
      if (count == 1)
        return "1 favoritt";
      return MathUtil.fillPlaceholder("%1 favoritter", Integer.toString(count));
    }
    return "";
  }

  public String getDetail()
  {
    return null;
  }

  public boolean isActive() {
    return false;
  }

  public short getKind() { return 1; }

  public boolean equals(Object o) {
    // A String is compared with name, and anything else only by identity.
    if (o instanceof String)
      return MathUtil.valuesEqual(name, o);
    else
      return this == o;
  }

  public int getIndex()
  {
    return 2;
  }
}
