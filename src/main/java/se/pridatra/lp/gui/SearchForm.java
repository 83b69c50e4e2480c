/*
 * Search screen for looking up persons (mode 0) or companies (any other mode). setMode stores the
 * mode on the shared screen instance and shows it. onShow fills the country choice from the
 * directory list and runs command 26, which restyles the form for the chosen directory: labels,
 * hints, colours, logo, which fields are enabled, and the button action. Command 18 checks the
 * input and leads to command 162, which sends a SearchResult request. The answer comes back
 * through onEvent, which switches to a route view, a result list or a single detail screen.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.AddressFormatter;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.ResultGroup;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.EditField;
import se.pridatra.lp.widget.ScrollWidget;
import se.pridatra.lp.com.RequestLoader;

public class SearchForm extends BaseScreen implements Runnable 
{
	/**
	 * 0 means person search and any other value company search; it stays -1 until setMode is
	 * called.
	 */
	private int mode = -1;
	/**
	 * Type of the chosen directory; it selects the logo, the field states and the style
	 * parameters.
	 */
	private int selectedType = -1;
	private Image logo = null;
	/**
	 * Header size overrides taken from the style parameters; -1 keeps the size that paintHeader
	 * receives.
	 */
	private int overrideX = -1, overrideY = -1;
	/**
	 * 0xFFFFFFFF marks "no custom background": paint skips the fill, and paintEnabled stays true.
	 */
	private int backgroundColor = 0xFFFFFFFF;
	
	public static void setMode(int newMode)
	{
		((SearchForm)Lightpilot.getScreen(11)).mode = newMode;
		Lightpilot.goToScreen(11, false);
		
		// load the directory list if it is missing
		if (AddressFormatter.list == null)
			FavouritesScreen.requestRefresh();
	}
	
	private ChoiceWidget countryField = null;
	private ChoiceWidget nameField = null;
	private ChoiceWidget addressField = null;
	
	private ScrollWidget infoPanel = null;
	
	private Button searchButton;
	
	public SearchForm(MainCanvas screen)
	{
		super(screen, 7, 11);
		countryField = new ChoiceWidget(this, "Land", true);
		countryField.enabled = false;
		addWidget(countryField);
		nameField = ChoiceWidget.create(this, "Navn", true, ChoiceWidget.STYLE_DEFAULT);
		// The address field starts with the same label; command 26 replaces both labels.
		addressField = ChoiceWidget.create(this, "Navn", true, ChoiceWidget.STYLE_DEFAULT);
		
		if (nameField instanceof EditField)
			((EditField)nameField).autoCapitalize = true;
		addWidget(nameField);
		addWidget(addressField);
		
		infoPanel = new ScrollWidget(this);
		infoPanel.enabled = false;
		addWidget(infoPanel);
		
		searchButton = new Button(this, "Søk", (short) 18);
		addWidget(searchButton);
	}
	
	public boolean layoutContent()
	{
		final int innerWidth  = getInnerWidth();
		
		// Rows start below the header inset plus one small-font line, which leaves room for each
		// field's label above it.
		int y = scrollbarInset + 10 + FontRenderer.smallFont.lineHeight;
		
		final int contentWidth = innerWidth - 20;
		
		if (countryField.enabled)
		{
			// The country row takes space only when more than one directory is offered.
			countryField.setBounds(10, y, contentWidth, FontRenderer.choiceHeight);
			
			y += FontRenderer.choiceHeight + FontRenderer.smallFont.lineHeight + 2 + 3;
		}
		
		nameField.setBounds(10, y, contentWidth, FontRenderer.fieldHeight);
		
		// Each field row takes its own height, a label line and 5 pixels of spacing.
		y += FontRenderer.fieldHeight + FontRenderer.smallFont.lineHeight + 2 + 3;
		
		// A hint footer under the name field pushes the address field down by one small-font line.
		if (nameField.footer != null) y += FontRenderer.smallFont.lineHeight;
		
		addressField.setBounds(10, y, contentWidth, FontRenderer.fieldHeight);
		
		y += FontRenderer.fieldHeight + 2;
		
		if (addressField.footer != null) y += FontRenderer.smallFont.lineHeight;
		
		// place the search button near the bottom, but never above the address field
		final int buttonWidth = searchButton.fitWidth(innerWidth/3);
		
		// Example: height 300, button height 30 and reservedHeight 20 give 200. If the address
		// field ends at 150 without a footer, the button sits at 200. If it ends at 220, the
		// button moves down to 230.
		y = Math.max(height - FontRenderer.buttonHeight - 50 - reservedHeight, addressField.y + addressField.height 
										+ (addressField.footer == null ? 0 : FontRenderer.smallFont.lineHeight) + 10);
		
		final int totalContentHeight = y + FontRenderer.buttonHeight + 10;
		
		searchButton.setBounds((innerWidth-buttonWidth)/2, y, buttonWidth, FontRenderer.buttonHeight);
		
		contentHeight = totalContentHeight;
		
		// Smooth scrolling is turned on only when the content is taller than the visible area.
		smoothScroll = contentHeight > height - reservedHeight;
		
		if (infoPanel.enabled)
		{
			// The info panel fills the gap between the bottom of the logo image and 5 pixels above
			// the button.
			int ty = countryField.y + countryField.height + MathUtil.loadImage("/telegate.png").getHeight() + 10;
			
			infoPanel.setContent(
				new TextPanel(
					"Appel au 118000 - 0.96 EUR TTC par minute depuis un fixe hors dégroupage total. Plus d'informations sur notre site web www.118000.fr",
					FontRenderer.smallFont,
					innerWidth - 5 - FontRenderer.scrollbarWidth - 2
				), false
			);
			infoPanel.setBounds(0, ty, innerWidth, y - ty - 5);
		}
		
		return true;
	}
	
	public void onShow()
	{
		fillAddressChoices();
		
		// Person or company directories are listed depending on the mode.
		Vector v = AddressFormatter.getDirectories(mode == 0);
		
		if (v != null)
		{
			int i = 0;
			
			// Preselects the last directory whose code matches the saved search source, or the
			// first one if none matches.
			for (int x = 0; x < v.size(); ++x)
			{
				if (((AddressFormatter)v.elementAt(x)).code.equals(Settings.searchSource))
					i = x;
			}
			
			countryField.enabled = v.size() > 1;
			
			countryField.setItems(v, i, (short) 26);
			// Applies the selected directory's style right away, the same way a change in the
			// choice would.
			onCommand((short) 26);	
		}
		
		layoutContent();
		
		// The country choice takes focus when the name field is disabled for a phone-only
		// directory.
		setWidgetFocus(nameField.enabled ? nameField : countryField);
	}
	
	/**
	 * Rebuilds the place choices for the directory matching the current country text: an empty
	 * entry, the current-position entry whose exact text commands 18 and 162 compare against, and
	 * then that directory's cities. If no directory matches, the list is left as it was.
	 */
	private void fillAddressChoices()
	{	
		AddressFormatter directory = AddressFormatter.find(countryField.getText());
		
		if (directory != null)
		{
			final Enumeration enumeration = directory.cities.elements();
			final Vector vector = new Vector();
			
			vector.addElement("");
			vector.addElement("Min nåværende posisjon");
			
			while (enumeration.hasMoreElements())
				vector.addElement(enumeration.nextElement());
			
			// Index -1 leaves nothing selected; command 26 selects the empty first entry
			// afterwards.
			addressField.setItems(vector, -1, (short) 1);
		}
	}
	
	public void paintHeader(Graphics g, int headerWidth, int headerHeight)
	{
		// The style's header size, when it has one, replaces the size passed in.
		if (overrideX != -1) headerWidth = overrideX;
		if (overrideY != -1) headerHeight = overrideY;
		
		super.paintHeader(g, headerWidth, headerHeight);
		
		if (logo != null)
		{
			// Type 5 centres its logo; all other logos are left-aligned. Both are drawn
			// bottom-aligned 5 pixels above the content, in the space that command 26 adds to
			// scrollbarInset.
			if (selectedType == 5)
			{
				g.drawImage(logo, width / 2, scrollbarInset - 5, Graphics.HCENTER | Graphics.BOTTOM);
			}
			else
			{
				g.drawImage(logo, 10, scrollbarInset - 5, Graphics.LEFT | Graphics.BOTTOM);
			}
		}
	}
	
	public void paint(Graphics g)
	{
		int cw = getInnerWidth();
		
		if (backgroundColor != 0xFFFFFFFF)
		{
			g.setColor(backgroundColor);
			g.fillRect(0, scrollbarInset, cw, height - scrollbarInset);
		}
		
		// When the address field is disabled (phone-only directory), an image is drawn under the
		// country field and scrolls with the content.
		if (!addressField.enabled)
		{
			int y = countryField.y + countryField.height + 5 - scrollOffset;
			
			g.drawImage(MathUtil.loadImage("/telegate.png"), cw/2, y, Graphics.HCENTER | Graphics.TOP);
		}
		
		// The scroll speed follows the kind of the focused widget on every paint.
		scrollSpeed = getFocusedWidget().getKind();
		
		super.paint(g);
	}
	
	private boolean hasNoWildcards(String srcName)
	{
		// A null name counts as free of wildcards.
		if (srcName != null)
		{
			return (srcName.indexOf("*") == -1) && 
				   (srcName.indexOf("?") == -1);
		}
		else return true;
	}
	
	public void onCommand(short action)
	{
		switch (action)
		{
			case 0:
				// Back closes an open overlay first; the screen is popped only when no overlay is
				// open and the screen is not modal.
				if (overlay != null)
				{
					overlay = null;
					refreshDisplay(false);
				}	
				else if (!isModal()) Lightpilot.popScreen();
				break;
				
			case 18:
				// If either choice opens its popup instead, the command ends there; the country
				// choice is tried first.
				if (!countryField.activatePopup() && !addressField.activatePopup())
				{
					// If the current position is chosen without a recent fix, a dialog asks the
					// user to confirm. Its first button sends command 162, so the search then uses
					// the last known position.
					if (addressField.getText().equals("Min nåværende posisjon") && !MathUtil.hasRecentFix())
					{
						Lightpilot.showOverlay(new PopupDialog("Informasjon",
							"Ingen GPS-posisjon tilgjengelig.\n\nSøk vil bli utført nær din sist kjente posisjon.",
							"Ok", "Avbryt", this, (short) 162, (short) 7, (short) 7, null));
						break;
					}
					
					onCommand((short) 162);
					break;
				}
				return;
				
			case 19:
				nameField.setValue("");
				addressField.setValue("");
				refreshDisplay(false);
				break;
				
			case 24:
				try
				{
					((MIDlet)Lightpilot.instance).platformRequest("tel:118000");
				}
				catch (Exception e)
				{
					Lightpilot.logError("call", e);
				}
				break;
				
			case 26:
			case 75:
				
				boolean forPerson = false;
				
				if (mode == 0)
					forPerson = true;
				
				AddressFormatter directory = (AddressFormatter)countryField.getValue();
				
				if (directory != null)
				{
					selectedType = directory == null ? 1 : forPerson ? directory.personType : directory.companyType;
					
					// The chosen directory is saved as the search source only when it changed, so
					// settings are not rewritten on every show.
					if (!Settings.searchSource.equals(directory.code))
					{
						Settings.searchSource = directory.code;
						Lightpilot.saveSettings();
					}
					
					String nameHeader = forPerson ? "Hvem" : "Hva";
					
					String placeHeader = forPerson ? "Hvor" : "Hvor";
					
					String nameDesc = forPerson ? "Eks: Ola Nordmann" : "Eks: Eniro, rørlegger etc";
					
					nameField.footer = nameDesc.length() > 1 ? nameDesc : null;
					
					String streetDesc = forPerson ? "Eks: Oslo" : "Eks: Oslo";
					
					addressField.footer = streetDesc.length() > 1 ? streetDesc : null;
					
					nameField.enabled = true;
					addressField.enabled = true;
					
					// The style parameters hold, in order, the background colour, the text colour,
					// the hint colour, and the header width and height overrides.
					int[] params = AddressFormatter.getStyle(selectedType, mode);
					
					fillAddressChoices();
					addressField.setSelectedIndex(0);
					
					backgroundColor = params[0];
					overrideX = params[3];
					overrideY = params[4];
					
					// Default painting stays on only without a custom background colour.
					paintEnabled = backgroundColor == 0xFFFFFFFF;
					
					String logoFile = null;
					
					switch (selectedType)
					{
						case 1:
							logoFile = forPerson ? "/eniroPerson.png" : "/eniroCompany.png";
							
							if (directory != null && directory.code.equals("nor"))
								logoFile = null;
							break;
							
						case 2:
							logoFile = "/thomson.png";
							break;
							
						case 3:
							logoFile = "/fonecta.png";
							break;
							
						case 4:
							// this directory is only reachable by phone
							logoFile = null;
							nameField.enabled = false;
							addressField.enabled = false;
							break;
							
						case 5:
							logoFile = forPerson ? "/telgids_wp.png" : "/telgids_yp.png";
							break;
							
						case 6:
							logoFile = null;
							nameField.enabled = true;
							addressField.enabled = true;
							break;
							
						case 7:
							logoFile = "/herold.png";
							nameHeader = "Wer, Was";
							nameField.footer = forPerson ? "z.B. Müller Max oder 015550100" : "z.B. HEROLD oder Tischlerei";
							addressField.footer = "z.B. Graz, Tirol oder 1230";
							break;
							
						case 8:
							logoFile = "/pages-jaunes.png";
							placeHeader = "Où";
							nameHeader = forPerson ? "Nom" : "Quoi, Qui";
							nameField.footer = forPerson ? "Jean Dupont, Dupont" : "ex: Resto, hôtel 3 étoiles";
							addressField.footer = "ex: Ville, CP, adresse";
							break;							
							
						case 9:
							logoFile = forPerson ? "/telefonABC.png" : "/firmenABC.png";
							nameHeader = "Wer, Was";
							nameField.footer = forPerson ? "z.B. Müller Max oder 015550100" : "z.B. Firmen ABC oder Tischlerei";
							addressField.footer = "z.B. Graz, Tirol oder 1230";
							break;
							
						case 11:
							logoFile = null;
							nameField.enabled = true;
							addressField.enabled = true;
							break;
							
						default:
							break;
					}
					
					logo = logoFile != null ? MathUtil.loadImage(logoFile) : null;
				
					if (mode == 0)
					{
						setTitle("Søk person", "findPersonTitle");
					}
					else
					{
						setTitle("Søk bedrifter", "findCompanyTitle");
					}
					
					// setTitle above resets scrollbarInset, so the logo's height is added only once.
					if (logo != null) scrollbarInset += logo.getHeight() + 5;
					
					// Phone-only directories turn the button into a call (command 24) instead of a
					// search.
					if (nameField.enabled)
					{
						searchButton.setText("Søk");
						searchButton.setAction((short) 18);
					}
					else
					{
						searchButton.setText("Ring");
						searchButton.setAction((short) 24);
					}
					
					if (nameField.enabled)
					{
						infoPanel.enabled = false;
					}
					else
					{
						infoPanel.enabled = true;
					}
					
					// Layout runs after the footers and enabled flags are set, because the row
					// positions and the info panel depend on them.
					layoutContent();
					
					countryField.textColor = params[1];
					countryField.hintColor = params[2];
					
					nameField.label = nameHeader;
					nameField.textColor = params[1];
					nameField.hintColor = params[2];
					
					addressField.label = placeHeader;
					addressField.textColor = params[1];
					addressField.hintColor = params[2];
				}
				break;
				
			case 43:
				Lightpilot.showNotice(nameField, (short) 43, "Angi telefonnummer", ChoiceWidget.MODE_MULTI, 20, "Ok", null, "");
				break;
				
			case 134:
				onShow();
				refreshDisplay(false);
				break;

			case 135:
				Lightpilot.popScreen();
				break;
				
			case 162:
				// Before the list of directories has come the choice holds none, and no country is sent.
				String countryCode = countryField.getValue() instanceof AddressFormatter ? ((AddressFormatter)countryField.getValue()).code : null;
				
				String name = nameField.getText().trim();
				String place = addressField.getText().trim();
				
				// Only the place is checked for wildcards; the name is not.
				boolean isValid = hasNoWildcards(place);
				
				if (addressField.getText().equals("Min nåværende posisjon"))
				{
					// Example: with a last position of lat 10 and lon 20, place becomes
					// "__myCurrentLocation,10,20". Wildcard checking is skipped for this case.
					place = "__myCurrentLocation" + "," + 
						Lightpilot.gpsTracker.lastPosition.lat + "," +
						Lightpilot.gpsTracker.lastPosition.lon;
					
					isValid = true;
				}
				
				// Example: "+4722334455" becomes "022334455"; any single digit after "+4" is
				// dropped.
				if (name.startsWith("+4"))
				{
					// replace a +4x country prefix with a leading zero
					name = "0" + name.substring(3);
				}
				
				// An empty name is rejected before the place is checked, so only one message is
				// shown at a time.
				if (name.length() == 0)
				{	
					Lightpilot.showMessage("Informasjon", "Vennligst angi et gyldig navn.", null);
				}
				else if (!isValid)
				{
					Lightpilot.showMessage("Informasjon", "Legg inn et gyldig bynavn.", null);
				}
				else
				{
					// The selected directory type goes with the request; the result comes back
					// through onEvent.
					SearchResult sr = new SearchResult(countryCode, name, place, mode, selectedType);
	
					RequestLoader request = RequestLoader.createYwpRequest(sr, 0, this);
					
					Lightpilot.createDialogDefault(mode == 0 ? "Søker etter personer" : "Søker etter firma", request);
				}
				break;
				
			default:
				super.onCommand(action);
		}
	}
	
	public Vector getMenuItems()
	{
		// The menu matches the button state: searching, clearing and phone entry for normal
		// directories, or only calling for phone-only ones. Type 5 gets no phone-number entry.
		Vector res = new Vector();
		
		if (nameField.enabled)
		{
			res.addElement(new MenuItem("Søk", (short) 18));
			res.addElement(new MenuItem("Tøm", (short) 19));
			  if (selectedType != 5)
			      res.addElement(new MenuItem("Angi telefonnummer", (short) 43));
		}
		else
		{
			res.addElement(new MenuItem("Ring", (short) 24));			
		}
		
		return res;
	}
	
	public void run()
	{
	}
	
	public void onEvent(RequestLoader req, int command, Object param)
	{
		SearchResult sr = (SearchResult)param;
		
		int count = sr.size();
		
		// The kind of the first hit replaces the requested type, so the screens and messages below
		// follow the kind that actually came back.
		if (count > 0 && sr.getItem(0).kind != sr.type)
		{
			sr.type = sr.getItem(0).kind;
		}
		// A result carrying iconItems is shown as a route on screen 12 instead of as a list.
		if (sr.iconItems != null)
		{
			((SearchResultScreen)Lightpilot.getScreen(12))
				.showRoute(sr);
			
			// When a footer message is shown, the screen switch passes false instead of true.
			if (sr.footer != null)
			{
				Lightpilot.showMessage("Informasjon", sr.footer, null);
				Lightpilot.goToScreen(12, false);
			}
			else
			{
				Lightpilot.goToScreen(12, true);
			}
		}
		else if (count == 0) // nothing found
		{
			// Type 0 reports a missing person; any other type reports missing companies.
			Lightpilot.showMessage("Informasjon", 
				sr.type == 0 ? "Ingen person funnet." : "Ingen bedrifter funnet.", null);
		}
		else
		{
			((SearchResultScreen)Lightpilot.getScreen(9))
				.showSearch((ResultGroup)sr);
			
			// A single hit goes straight to its detail screen, while the list on screen 9 is still
			// filled behind it.
			if (count == 1) // show detail
			{
				ItemDetailScreen.showItem(sr.getItem(0), true, 0);
				
				if (sr.footer != null)
					Lightpilot.showMessage("Informasjon", sr.footer, null);
			}
			else if (sr.footer != null)
			{
				Lightpilot.showMessage("Informasjon", sr.footer, null);
				Lightpilot.goToScreen(9, false);
			}
			else
			{
				Lightpilot.goToScreen(9, true);
			}
		}
	}
	
	public void onPhoneSelected(Destination destination)
	{
		// A phone number picked elsewhere becomes the search name.
		nameField.setValue(destination.phone);	
	}
	
	/**
	 * Returns the chosen directory's code, or null when no directory is selected.
	 */
	public String getHelpText()
	{
		Object value = countryField.getValue();
		
		return value == null ? null : ((AddressFormatter)value).code;
	}
}
