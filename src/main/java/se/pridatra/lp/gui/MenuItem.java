/*
 * Builds menu commands that carry a short id, an action string, an optional parameter, an enabled
 * flag and an optional list of sub-items. The static createMenu assembles the search menu. Its
 * entries depend on the tab mode and on whether the navigator currently has a route. The other
 * factories and constructors fill subsets of the fields, and every public constructor creates an
 * item-type command with priority 2.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;

public final class MenuItem extends Command 
{
	public short id = 0;
	/**
	 * Constructors that do not set them leave action as Palette.NO_ICON and param as null.
	 */
	public String action = Palette.NO_ICON, param = null;
	public boolean enabled = true;
	public Vector subItems = null;
	public int subMode = 0;

	/**
	 * With tabMode 0 the returned menu has null subItems. Otherwise it lists the nearby searches
	 * first, then the five fixed search kinds and favourites. Example: tabMode 3 with a route
	 * gives three nearby entries and six more, nine in all; tabMode 4 gives only the six.
	 */
	public static MenuItem createMenu(int tabMode)
	{
		Vector items = null;
		
		if (tabMode != 0)
		{
			items = new Vector();
			
			// nearby searches are left out in mode 4
			if (tabMode != 4)
			{
				// The along-route and near-destination searches are offered only while the
				// navigator holds a route.
				if (Lightpilot.navigator.getRoute() != null)
				{
					items.addElement(new MenuItem("Langs rute", (short) 136, "findNearby"));
					items.addElement(new MenuItem("Nær destinasjon", (short) 152, "findNearby"));
				}
				
				if (tabMode == 3)
				{
					items.addElement(new MenuItem("I nærheten", (short) 20, "findNearby"));
				}
				else
				{
					items.addElement(new MenuItem("Nær meg", (short) 158, "findNearby"));
				}
			}
			
			items.addElement(new MenuItem("Person", (short) 51, "findPerson"));
			items.addElement(new MenuItem("Bedrift", (short) 52, "findCompany"));
			items.addElement(new MenuItem("Adresse", (short) 49, "findAddress"));
			items.addElement(new MenuItem("Finn kryss", (short) 139, "findIntersection"));
			items.addElement(new MenuItem("Posisjon", (short) 48, "findPosition"));
			
			// Always true here, since this block is only reached when tabMode is not 0.
			if (tabMode != 0)
				items.addElement(new MenuItem("Favoritter", (short) 50, "favourites"));
		}
		
		return new MenuItem("Søk", (short) 18, "find", null, items, 0);
	}
	
	public static MenuItem createSettings()
	{
		return new MenuItem("Innstillinger", (short) 31, "settings");
	}
	
	public static MenuItem create(String label, short action, int priority, int type)
	{
		return new MenuItem(label, action, priority, type);
	}
	
	public MenuItem(String label, short aCommandID, String anAction, String aParam, boolean isEnabled)
	{
		super(label, Command.ITEM, 2);
		id = aCommandID;
		action = anAction;
		param = aParam;
		enabled = isEnabled;
	}
	
	public MenuItem(String label, short aCommandID, String anAction, String aParam)
	{
		super(label, Command.ITEM, 2);
		id = aCommandID;
		action = anAction;
		param = aParam;
	}
	
	public MenuItem(String label, short aCommandID, String anAction)
	{
		super(label, Command.ITEM, 2);
		id = aCommandID;
		action = anAction;
	}
	
	public MenuItem(String label, short aCommandID, String anAction, String aParam, Vector items, int mode)
	{
		super(label, Command.ITEM, 2);
		id = aCommandID;
		action = anAction;
		param = aParam;
		subItems = items;
		subMode = mode;
	}
	
	public MenuItem(String label, short aCommandID)
	{
		super(label, Command.ITEM, 2);
		id = aCommandID;
	}
	
	/**
	 * Reached only through create, the one path that lets callers choose the command type and
	 * priority.
	 */
	private MenuItem(String label, short aCommandID, int priority, int type)
	{
		super(label, type, priority);
		id = aCommandID;
	}
}
