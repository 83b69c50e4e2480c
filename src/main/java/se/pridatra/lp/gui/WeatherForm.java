/*
 * Weather screen: the user picks the current GPS position or one of a fixed list of cities. The
 * button (command 110) opens a detail item for that point and forwards the command to screen 6.
 * weatherText is set from outside and painted under the button, and paint recomputes contentHeight
 * from it each time. layoutContent must run before paint, because it creates the info text and
 * records where the weather text begins.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceWidget;

public class WeatherForm extends BaseScreen 
{
	/**
	 * Painted under the button; null paints as nothing.
	 */
	public String weatherText;
	
	private TextPanel infoText;
	private ChoiceWidget locationField;
	private Button submitButton;
	
	/**
	 * Y position where the weather text starts, set by layoutContent and read by paint.
	 */
	private int nextY;
	
	public WeatherForm(MainCanvas screen)
	{
		super(screen, 4, 22);
		
		smoothScroll = true;
		
		locationField = new ChoiceWidget(this, "Sted", false);
		addWidget(locationField);
	
		submitButton = new Button(this, "Værmelding", (short) 110);
		addWidget(submitButton);
		
		// Shares command 110 with the button, so selecting the location field's entry and pressing
		// the button lead to the same handler.
		setTitle("Værmelding", "weather");
		
		setFocusIndex(0);
		
		// selectable locations; the first entry stands for the current position
		Vector items = new Vector();
		
		// The zero coordinates of this entry are never used: command 110 uses the last GPS
		// position for index 0.
		items.addElement(
			new Place() {
				{
					name = "Nåværende posisjon";
					lat = 0;
					lon = 0;
				}
				
				// Each entry returns its name from toString, so a rename in onShow changes its
				// shown text.
				public String toString()
				{
					 return name;
				};
			}
		);			
		items.addElement(
			new Place() {
				{
					name = "Bergen";
					lat  = 6039100;
					lon  = 532500;
				}
				
				public String toString()
				{
					 return name;
				};
			}
		);	
		items.addElement(
			new Place() {
				{
					name = "Bodø";
					lat  = 6728216;
					lon  = 1438068;
				}
				
				public String toString()
				{
					 return name;
				};
			}
		);	
		items.addElement(
			new Place() {
				{
					name = "Kristiansand";
					lat  = 5816700;
					lon  = 800000;
				}
				
				public String toString()
				{
					 return name;
				};
			}
		);	
		items.addElement(
			new Place() {
				{
					name = "Lillehammer";
					lat  = 6111499;
					lon  = 1046365;
				}
				
				public String toString()
				{
					 return name;
				};
			}
		);	
		items.addElement(
			new Place() {
				{
					name = "Oslo";
					lat  = 5991700;
					lon  = 1075000;
				}
				
				public String toString()
				{
					 return name;
				};
			}
		);	
		items.addElement(
			new Place() {
				{
					name = "Stavanger";
					lat  = 5896700;
					lon  = 575000;
				}
				
				public String toString()
				{
					 return name;
				};
			}
		);	
		items.addElement(
			new Place() {
				{
					name = "Tromsø";
					lat  = 6966700;
					lon  = 1896700;
				}
				
				public String toString()
				{
					 return name;
				};
			}
		);	
		items.addElement(
			new Place() {
				{
					name = "Trondheim";
					lat  = 6341700;
					lon  = 1041700;
				}
				
				public String toString()
				{
					 return name;
				};
			}
		);	
		items.addElement(
			new Place() {
				{
					name = "Tønsberg";
					lat = 5928600;
					lon = 1041800;
				}
				
				public String toString()
				{
					 return name;
				};
			}
		);		
		items.addElement(
			new Place() {
				{
					name = "Ålesund";
					lat = 6246700;
					lon = 615000;
				}
				
				public String toString()
				{
					 return name;
				};
			}
		);						

		// The first entry, the current position, is preselected.
		locationField.setItems(items, 0, (short)1);
	}
	
	/**
	 * Mutable holder for one location; name can change after creation.
	 */
	private static class Place
	{
		public String name;
		public int lat, lon;
	}
	
	public void onShow()
	{
		// label the first entry by whether the position is current
		((Place)locationField.popup.getItem(0)).name = Lightpilot.gpsTracker.lastPosition.hasFix() 
													? "Nåværende posisjon"
													: "Siste kjente posisjon";
		// Focus moves to the first enabled widget each time the screen is shown.
		focusFirstEnabled();
		
		layoutContent();
	}

	public boolean layoutContent()
	{
		final int contentWidth = getInnerWidth();
		
		final int innerWidth = contentWidth - 20;
		
		int y = scrollbarInset + 10;
		
		// The info text is rebuilt on every layout so that it wraps to the current inner width.
		infoText = new TextPanel("Velg en by fra listen for å få en lokal værmelding", FontRenderer.smallFont, innerWidth);
		
		y += infoText.measureHeight() + 5 + 3;
		
		locationField.setBounds(10, y, innerWidth, FontRenderer.choiceHeight);
		
		y += FontRenderer.choiceHeight + 5 + 3;
		
		int buttonWidth = submitButton.fitWidth(contentWidth/3);
		submitButton.setBounds((contentWidth-buttonWidth)/2, y, buttonWidth, FontRenderer.buttonHeight);
		
		// The weather text starts 10 pixels below the button.
		nextY = y + FontRenderer.buttonHeight + 5 + 5;
		
		return true;
	}
	
	public void onCommand(short action)
	{
		switch (action)
		{
			case 110:
				int index = locationField.getSelectedIndex();
				// Assumes every choice value is a Place, which holds because only Place entries
				// are set in the constructor.
				Place place = (Place)locationField.getValue();
				Destination dest = new Destination(
					(byte) 8,
					place.name,
					null,
					index == 0 ? Lightpilot.gpsTracker.lastPosition : new GeoPoint(place.lat, place.lon) // first entry uses the current position
				);
				ItemDetailScreen.showItem(dest, true, 1);
				
				// After the detail screen is opened, screen 6 receives the same command to go on
				// with the weather request.
				Lightpilot.getScreen(6).onCommand((short) 110);
				
				break;
			
			case 0:
				// Back closes an open overlay first and pops the screen only when no overlay is
				// open.
				if (overlay != null)
				{
					overlay = null;
					refreshDisplay(false);
				} 
				else
				{
					Lightpilot.popScreen();
				}
				break;
			
			default:
				super.onCommand(action);
		}
	}
	
	public void paint(Graphics g)
	{
		final int contentWidth = getInnerWidth();
		
		final int innerWidth = contentWidth - 20;
		
		int y = scrollbarInset + 10;
		
		g.setColor(Palette.colors[3]);
		// Drawn at the same y that layoutContent measured, minus the scroll offset.
		infoText.paintLines(g, 10, y - scrollOffset);
		
		TextPanel t = new TextPanel(FontRenderer.smallFont, innerWidth);
		// Null weather text paints as empty; the first "Værmelding" in it is shown as "5-dagersvarsel".
		t.addText(MathUtil.replaceFirst(weatherText == null ? "" : weatherText, "Værmelding", "5-dagersvarsel"));
		
		// contentHeight grows with the painted weather text, so the scroll range follows text that
		// arrives later.
		contentHeight = nextY + t.paintLines(g, 10, nextY - scrollOffset) + 10;
		
		super.paint(g);
	}
}
