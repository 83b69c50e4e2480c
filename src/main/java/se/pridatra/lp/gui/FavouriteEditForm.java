/*
 * Form for editing a destination's name, folder, phone numbers, web address and info, and for
 * saving it as a favourite. edit fills the shared screen 7 and goes to it. populate copies the
 * destination into the fields and builds the folder choice, and layoutContent stacks the fields,
 * showing the new-folder field only while the first folder entry is chosen. Saving checks and
 * writes the fields through saveFields, then either saves the existing favourite or adds a
 * favourite copy; back asks for confirmation when hasChanges finds a difference.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.AddressList;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceWidget;

public class FavouriteEditForm extends BaseScreen {

    /**
     * Only the value 1 has an effect: it replaces the success message after saving.
     */
    private int fromCurrentPosition;
    /**
     * The destination being edited; saveFields writes into this object directly, and it is
     * replaced by a type-4 copy when a non-favourite is saved.
     */
    private Destination item;

    private ChoiceWidget nameField;
    private ChoiceWidget folderChoice;
    private ChoiceWidget newFolderField;
    private ChoiceWidget phoneField;
    private ChoiceWidget webField;
    private ChoiceWidget infoField;
    private Button saveButton;

    public FavouriteEditForm(MainCanvas parent) {
        // tabMode 7 is not 0, so paintBackground uses the sub-page background.
        super(parent, 8, 7);
        this.fromCurrentPosition = 0;
        this.item = null;
        this.smoothScroll = true;

        // Fields
        this.nameField      = ChoiceWidget.create(this, "Navn", true, ChoiceWidget.STYLE_DEFAULT);
        this.newFolderField = ChoiceWidget.create(this, "Ny mappe", true, ChoiceWidget.STYLE_DEFAULT);
        this.phoneField     = ChoiceWidget.create(this, "Telefon", true, ChoiceWidget.MODE_MULTI);
        this.webField       = ChoiceWidget.create(this, "Webadresse", true, ChoiceWidget.STYLE_DEFAULT);
        this.folderChoice   = new ChoiceWidget(this, "Mappe", true);
        this.infoField      = new ChoiceWidget(this, "Info", true, ChoiceWidget.STYLE_LARGE);
        this.addWidget(this.nameField);
        this.addWidget(this.folderChoice);
        this.addWidget(this.newFolderField);
        this.addWidget(this.phoneField);
        this.addWidget(this.webField);
        this.addWidget(this.infoField);

        // Save button
        this.saveButton = new Button(this, "Lagre", (short) 8);
        // The button sends command 8, the same id the menu item uses and onCommand treats as save.
        this.addWidget(this.saveButton);
    }
    
    /**
     * Reuses the screen instance registered as 7, so its fields are filled again on every call
     * before navigating.
     */
    public static void edit(Destination dest, String title, String icon, int fromCurrentPosition) {
        FavouriteEditForm p = (FavouriteEditForm)Lightpilot.getScreen(7);
        p.populate(dest, title, icon, fromCurrentPosition);
        Lightpilot.goToScreen(7, true);
    }
    
    public Vector getMenuItems() {
        Vector items = new Vector();
        items.addElement(new MenuItem("Lagre", (short) 8));
        return items;
    }
    
    private void populate(Destination dest, String title, String icon, int fromCurrentPosition) {
        this.fromCurrentPosition = fromCurrentPosition;
        this.item = dest;
        this.setTitle(title, icon);
        
        // Populate fields
        this.nameField.setValue(dest.getName());
        this.phoneField.setValue((dest.phone == null) ? "" : new AddressList(dest.phone, ';').toText());
        this.webField.setValue(dest.website == null ? "www." : dest.website);
        this.infoField.setValue((dest.address == null) ? "" : dest.address);
        this.newFolderField.setValue("");
        Vector items = new Vector();
        int selectedIdx = 1;
        // Add items
        items.addElement("Ny mappe");  // Alternativ for å opprette en ny mappe
        items.addElement("Hovedmappe");
        DestinationList list = FavouritesScreen.getFavourites();
        int n = list.size();
        for(int i = 0; i < n; i++) {
            String folder = list.getItem(i).category;
            if(folder != null && !folder.equals("@@received") && !items.contains(folder)) {
                items.addElement(folder);
                // Example: folders Hytte, Jobb, Hytte in the list give [Ny mappe, Hovedmappe,
                // Hytte, Jobb], and a destination in Jobb selects index 3.
                if(folder.equals(dest.category)) selectedIdx = items.size() - 1;
            }
        }
        // 95 is the command onCommand handles as a folder change.
        this.folderChoice.setItems(items, selectedIdx, (short) 95);
        this.layoutContent();
    }   
    
    /**
     * Fields start one text line plus 10 pixels below the header, and each later row takes its
     * height plus a text line and 6 pixels. The button is at least a third of the inner width: 240
     * wide with 40-pixel text gives max(46, 80) = 80, placed at x 80. contentHeight is raised only
     * when the content passes the visible height, and the method always returns true, so
     * BaseScreen.setSize resets scrolling.
     */
    public boolean layoutContent() {
        int w0 = this.getInnerWidth();
        
        // Position fields
        int y = this.scrollbarInset + WidgetScreen.textFont.lineHeight;
        this.nameField.setBounds(10, y + 10, w0 - 20, WidgetScreen.fieldHeight);
        y += 10 + WidgetScreen.fieldHeight + WidgetScreen.textFont.lineHeight + 3 + 3;
        this.folderChoice.setBounds(10, y, w0 - 20, WidgetScreen.choiceHeight);
        y += WidgetScreen.choiceHeight + WidgetScreen.textFont.lineHeight + 3 + 3;
        // The new-folder row appears only while folderChoice.popup is set and entry 0 is selected;
        // otherwise the rows below move up by one.
        this.newFolderField.enabled = this.folderChoice.popup != null && this.folderChoice.getSelectedIndex() == 0;
        if(this.newFolderField.enabled) {
            this.newFolderField.setBounds(10, y, w0 - 20, WidgetScreen.fieldHeight);
            y += WidgetScreen.fieldHeight + WidgetScreen.textFont.lineHeight + 3 + 3;
        }
        this.phoneField.setBounds(10, y, w0 - 20, WidgetScreen.fieldHeight);
        y += WidgetScreen.fieldHeight + WidgetScreen.textFont.lineHeight + 3 + 3;
        
        this.webField.setBounds(10, y, w0 - 20, WidgetScreen.fieldHeight);
        y += WidgetScreen.fieldHeight + WidgetScreen.textFont.lineHeight + 3 + 3;
        
        this.infoField.setBounds(10, y, w0 - 20, WidgetScreen.fieldHeight);
        y += WidgetScreen.fieldHeight + 5;
        
        int w1 = Math.max(boldFont.measureWidth(this.saveButton.text) + 6, w0/3);
        y += 8;
        this.saveButton.setBounds((w0 - w1)/2, y, w1, WidgetScreen.softkeyHeight);
        y += WidgetScreen.softkeyHeight + 10;

        if(y > this.height - this.reservedHeight) {
            // Screen is scrollable
            this.smoothScroll = true;
            this.contentHeight = y;
        }
        
        return true;
    }
    
    /**
     * Index 0 takes a new folder name from the text field and throws IllegalArgumentException when
     * that name is blank; index 1 means top level and returns null; any other index uses the
     * chosen entry's text.
     */
    private String getFolderName() throws IllegalArgumentException {
        int idx = this.folderChoice.getSelectedIndex();
        String folder;
        if(idx == 0) {
            // New folder
            folder = this.newFolderField.getText().trim();
            if(folder.length() == 0) {
                throw new IllegalArgumentException();
            }
        } else if(idx == 1) {
            // Top level
            folder = null;
        } else {
            folder = this.folderChoice.getText();
        }
        return folder;
    }
    
    /**
     * Compares name, folder, phone, web and info in that order and stops at the first difference.
     * It applies the same normalising as saveFields, so an untouched form reports no change. A
     * blank new-folder name counts as a change.
     */
    private boolean hasChanges() {
        boolean changes = false;
        String name = this.nameField.getText().trim();
        if(!name.equals(this.item.getName())) {
            changes = true;
        } else {
            try {
                String folder = this.getFolderName();
                if(!MathUtil.valuesEqual(this.item.category, folder)) {
                    changes = true;
                }
            } catch(Exception e) {
                changes = true;
            }
        }
        if(!changes) {
            // More tests ...
            String phone = AddressList.merge(this.phoneField.getText().trim(), this.item.phone, ';');
            // The merged phone string is compared with the stored one, as saveFields would store
            // it.
            if(!MathUtil.valuesEqual(phone, this.item.phone)) {
                changes = true;
            } else {
                String web = this.webField.getText().trim();
                if(web.length() == 0 || web.equals("www.")) {
                    web = null;
                }
                if(!MathUtil.valuesEqual(web, this.item.website)) {
                    changes = true;
                } else {
                    String info = this.infoField.getText().trim();
                    if(info.length() == 0) info = null;
                    if(!MathUtil.valuesEqual(info, this.item.address)) {
                        changes = true;
                    }
                }
            }
        }
        return changes;
    }
    
    /**
     * Command 0 is also what BaseScreen.handleKey2 sends for the back key. With an overlay open,
     * back only closes it; otherwise unsaved changes bring up a dialog carrying command 105, which
     * pops the screen without saving.
     */
    public void onCommand(short commandId) {
        switch(commandId) {
        case 0:
            if(this.overlay != null) {
                this.overlay = null;
                this.refreshDisplay(false);
            } else if(!this.isModal()) {
                if(this.hasChanges()) {
                    PopupDialog dialog = new PopupDialog(
                        "Informasjon", 
                        "Du har endringer som ikke er lagret.\n\nVil du forkaste disse endringene?", 
                        "Ja", "Nei",
                        this, (short)105, (short)-1, (short)-1, null);
                    Lightpilot.showOverlay(dialog);
                } else {
                    Lightpilot.popScreen();
                }
            }
            break;
        case 95:
            // Folder changed
            boolean isNewFolder = (this.folderChoice.getSelectedIndex() == 0);
            if(this.newFolderField.enabled != isNewFolder) {
                this.layoutContent();
                if(isNewFolder) {
                    this.setWidgetFocus(this.newFolderField);
                }
                this.refreshDisplay(false);
            }
            break;
        case 105:
            Lightpilot.popScreen();
            break;

        // An already saved favourite is written only when something changed, but the screen still
        // closes with the saved message. A failed saveFields returns early and leaves the form
        // open with its message. A new destination becomes a type-4 copy unless it already is one,
        // made after saveFields has written the form into the original. The copy replaces the
        // detail screen's item when screen 6 is on top of the history, and becomes the map's
        // selected point when screen 3 is the previous screen.
        case 8:
            {
                FavouritesScreen favourites = (FavouritesScreen)Lightpilot.getScreen(2);
                String toast;
                if(this.item.isSaved()) {
                    toast = "Dine endringer er lagret.";
                    if(this.hasChanges()) {
                        if(this.saveFields()) {
                            // Update
                            this.item.touchTimestamp();
                            if(Lightpilot.peekHistory() == 6) {
                                // Write changes to "current" page
                                ItemDetailScreen.replaceItem(this.item);
                            }
                            favourites.saveList(true);
                        } else {
                            return;
                        }
                    }
                } else {
                    toast = "Destinasjonen har blitt lagret i favorittlisten.";
                    if(this.saveFields()) {
                        if(this.item.type != 4) {
                            // Clone into a position in favourites
                            this.item = new Destination(this.item, (byte) 4);
                            if(Lightpilot.peekHistory() == 6) {
                                ItemDetailScreen.replaceItem(this.item);
                            }
                        } // else: "item" already is a real favourite
                        favourites.addDestination(this.item);
                        // Update the map's selected point
                        if(Lightpilot.peekPrevious() == 3) {
                            MapScreen2 mp = (MapScreen2)Lightpilot.getScreen(3);
                            mp.setPointSelected(this.item, false);
                        }
                    } else {
                        return;
                    }
                }
                if(this.fromCurrentPosition == 1) {
                    // Special message
                    toast = "Nåværende posisjon er lagret i favorittlisten";
                }
                Lightpilot.popScreen();
                Lightpilot.showMessage("Informasjon", toast, null).setTimeout(5000L);
            }
            break;
        case 22:
            // Any widget
            this.handleKey(8, false);
            break;
        default:
            // Uncaught
            Lightpilot.logMessage("eventId=" + commandId);
            super.onCommand(commandId);
            break;
        }
    }

    private boolean saveFields() {
        String name = this.nameField.getText().trim();
        if(name.length() == 0) {
            Lightpilot.showMessage("Informasjon", "Legg inn et navn.", null);
            // Treat as canceled
            return false;
        }
        String folder = null;
        try {
            folder = this.getFolderName();
        } catch(IllegalArgumentException e) {
            Lightpilot.showMessage("Informasjon", "Vennligst legg inn et mappenavn.", null);
            // Treat as canceled
            return false;
        }
        this.item.setName(name);
        this.item.category = folder;
        
        // Merge existing phone numbers and new (form)
        String phone = AddressList.merge(
            this.phoneField.getText().trim(), this.item.phone, ';');
        this.item.phone = phone;
        
        String web = this.webField.getText().trim();
        if(web.length() != 0 && !web.equals("www.")) {
            this.item.website = web;
        } else {
            this.item.website = null;
        }
        String info = this.infoField.getText().trim();
        if(info.length() == 0) {
            info = null;
        }
        this.item.address = info;
        return true;
    }
    
    /**
     * The scroll speed is taken from the focused widget's getKind value before every paint, so it
     * follows changes of focus.
     */
    public void paint(Graphics g) {
        // Scroll speed follows the focused widget
        this.scrollSpeed = this.getFocusedWidget().getKind();
        super.paint(g);
    }
    
}
