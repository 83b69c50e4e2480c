package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Settings;
import se.pridatra.lp.Lightpilot;

public class NavigationSettings
extends BaseScreen {

	// routing settings
	private se.pridatra.lp.widget.ChoiceWidget routeTypeChoice, instructionSoundChoice;
	private se.pridatra.lp.widget.CheckBox autoRerouteBox, nightColorsBox, autoReportBox;
	private int visLabelY = -1;
	private se.pridatra.lp.widget.CheckBox trafficInfoBox;
	private se.pridatra.lp.widget.CheckBox poiBox, extraBox;
	private se.pridatra.lp.widget.CheckBox speedBox, map3dBox;
	
	/**
	 * Create the navigation settings screen.
	 * @param canvas Reference to the main canvas.
	 */
	public NavigationSettings(MainCanvas canvas) {
		super(canvas, 11, 31);
		smoothScroll = true;
		
		// create the content
		routeTypeChoice = new se.pridatra.lp.widget.ChoiceWidget(this, "Type rute", true);
	    java.util.Vector items = new java.util.Vector();
		// Options 0 to 5 in order, then -1. onShow and selectedRouteType match by name, not by index.
		items.addElement(se.pridatra.lp.route.Route.getOptionName(0));
		items.addElement(se.pridatra.lp.route.Route.getOptionName(1));
		items.addElement(se.pridatra.lp.route.Route.getOptionName(2));
		items.addElement(se.pridatra.lp.route.Route.getOptionName(3));
		items.addElement(se.pridatra.lp.route.Route.getOptionName(4));
		items.addElement(se.pridatra.lp.route.Route.getOptionName(5));
		items.addElement(se.pridatra.lp.route.Route.getOptionName(-1));
		routeTypeChoice.setItems(items, 0, (short)1);
		addWidget(routeTypeChoice);

		instructionSoundChoice = new se.pridatra.lp.widget.ChoiceWidget(this, "Svinginstruksjonslyd", true);
		items = new java.util.Vector();
		items.addElement("Tale");
		items.addElement("Pipetone");
		instructionSoundChoice.setItems(items, Settings.beepInstructions ? 1 : 0, (short)1);
		addWidget(instructionSoundChoice);
		
		autoRerouteBox = new se.pridatra.lp.widget.CheckBox(this, "Automatisk omruting", true);
		addWidget(autoRerouteBox);

		nightColorsBox = new se.pridatra.lp.widget.CheckBox(this, "Automatiske nattfarger", true);
		addWidget(nightColorsBox);

		autoReportBox = new se.pridatra.lp.widget.CheckBox(this, "Automatisk turrapport", true);
		addWidget(autoReportBox);
		
		trafficInfoBox = new se.pridatra.lp.widget.CheckBox(this, "Trafikkinfo langs ruten", true);
		addWidget(trafficInfoBox);

		poiBox = new se.pridatra.lp.widget.CheckBox(this, "Vis POIer langs ruten", true);
		addWidget(poiBox);
		
		speedBox = new se.pridatra.lp.widget.CheckBox(this, "Vis gjeldende hastighet", true);
		addWidget(speedBox);

		map3dBox = new se.pridatra.lp.widget.CheckBox(this, "3D-kart", true);
		addWidget(map3dBox);
		setLabel("Tilbake", (short)0, null, (short)-1);
		setTitle("Navigasjonsinnstillinger", "settingsNavigation");
	}

	/**
	 * Screen about to be displayed.
	 */
	public void onShow() {
		autoRerouteBox.setChecked(Settings.autoReroute);
		if (trafficInfoBox != null) {
			trafficInfoBox.setChecked(Settings.trafficAlongRoute);
		}
		if (extraBox != null) {
			extraBox.setChecked(Settings.extraOption);
		}
		if (nightColorsBox != null) {
			nightColorsBox.setChecked(Settings.autoNightMode);
		}
		if (autoReportBox != null) {
			autoReportBox.setChecked(Settings.tripReportAutoStop);
		}

		speedBox.setChecked(Settings.showSpeed);
		if (map3dBox != null) {
			map3dBox.setChecked(Settings.use3d);
		}

		poiBox.setChecked(Settings.poiMode == 5200);

		// handle which one is selected
		String text = se.pridatra.lp.route.Route.getOptionName(Settings.routeType);
		int index = 0;
		// If the stored routeType names no listed option, the first entry is selected.
		for (int i = 0; i < routeTypeChoice.popup.getItemCount(); ++i) {
			if (routeTypeChoice.popup.getItem(i).equals(text)) {
				index = i;
				break;
			}
		}
		routeTypeChoice.setSelectedIndex(index);
		
		instructionSoundChoice.setSelectedIndex(Settings.beepInstructions ? 1 : 0);
		
	}

	/**
	 * Arrange text and get the height of the component.
	 * @return Return true, when layout results in another layout.
	 */
	public boolean layoutContent() {
		int width = getInnerWidth();
		int top = scrollbarInset + 10;
		int elementWidth = width - 2 * 10;
		visLabelY = -1;

		// The speed box is hidden while NavigationScreen.isWideScreen() is true. Its checked state is
		// still saved in onCommand.
		speedBox.enabled = !NavigationScreen.isWideScreen();

		top += WidgetScreen.textFont.lineHeight;
		routeTypeChoice.setBounds(10, top, elementWidth, WidgetScreen.choiceHeight);
		// With textFont.lineHeight 12, choiceHeight 20 and scrollbarInset 0, the route choice sits at 22
		// and the sound choice at 22 + 20 + 12 + 8 = 62.
		top += WidgetScreen.choiceHeight + WidgetScreen.textFont.lineHeight + 3 + 5;
		instructionSoundChoice.setBounds(10, top, elementWidth, WidgetScreen.choiceHeight);
		top += WidgetScreen.choiceHeight + 10;

		autoRerouteBox.setBounds(10, top, elementWidth, autoRerouteBox.height);
		top += autoRerouteBox.height + 5;
		
		if (nightColorsBox != null) {
			nightColorsBox.setBounds(10, top, elementWidth, nightColorsBox.height);
			top += nightColorsBox.height + 5;
		}

		if (autoReportBox != null) {
			autoReportBox.setBounds(10, top, elementWidth, autoReportBox.height);
			top += autoReportBox.height + 5;
		}

		// Room for the "Vis:" header is reserved only when at least one grouped box will be laid
		// out. paint draws the header only when visLabelY is set.
		if (trafficInfoBox != null || poiBox != null || extraBox != null || speedBox.enabled || map3dBox != null) {
			top += 5;
			visLabelY = top;
			top += WidgetScreen.boldFont.lineHeight;
		}
		
		if (trafficInfoBox != null) {
			trafficInfoBox.setBounds(10, top, elementWidth, trafficInfoBox.height);
			top += trafficInfoBox.height + 5;
		}
		
		if (poiBox != null) {
			poiBox.setBounds(10, top, elementWidth, poiBox.height);
			top += poiBox.height + 5;
		}

		if (extraBox != null) {
			extraBox.setBounds(10, top, elementWidth, extraBox.height);
			top += extraBox.height + 5;
		}
		
		if (speedBox.enabled) {
			speedBox.setBounds(10, top, elementWidth, speedBox.height);
			top += speedBox.height + 5;
		}
		
		if (map3dBox != null) {
			map3dBox.setBounds(10, top, elementWidth, map3dBox.height);
			top += map3dBox.height + 5;
		}
		
		// Removes the trailing 5-pixel gap of the last box and adds a 10-pixel bottom margin.
		contentHeight = top - 5 + 10;

		return true;
	}

	/**
	 * Get the selected route mode.
	 * @return Selected route mode.
	 */
	private int selectedRouteType() {
		String choiceName = (String)routeTypeChoice.getValue();
		// Searches -1 through 9, so a -1 type is found only if its name matches the choice.
		// Returns 0 when nothing matches.
		for (int i = -1; i < 10; ++i) {
			if (se.pridatra.lp.route.Route.getOptionName(i).equals(choiceName)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Get the POI mode from the POI box.
	 * @return One of the POI mode constants.
	 */
	private int selectedPoiMode() {
		// onShow checks the POI box only for 5200, so any stored poiMode other than 5200 or 5100
		// is overwritten on save.
		if (poiBox.isChecked()) {
			return 5200;
		}
		return 5100;
	}

	/**
	 * Standard key functionality.
	 * @param normalKey The normalized key code.
	 * @param longKey   Type of the key, see LONG_KEY_ constants.
	 * @return The status of the key.
	 */
	public boolean handleKey2(int normalKey, boolean longKey) {
		// special numbers
		switch (normalKey) {
		// This key acts like the save command.
		case 268435203:
			onCommand((short)8);
			return false;
		default:
			return super.handleKey2(normalKey, longKey);
		}
	}

	/**
	 * Draw the screen contents.
	 * @param g Graphics object to paint upon.
	 */
	public void paint(Graphics g) {
		// draw label that groups some menu-items
		if (visLabelY != -1) {
			g.setColor(se.pridatra.lp.Palette.colors[4]);
			WidgetScreen.boldFont.drawText(g, "Vis:", 5, visLabelY - scrollOffset);
		}
		super.paint(g);
	}

	/**
	 * Detect if settings have been changed.
	 * @return true if at least one setting was changed.
	 */
	private boolean settingsChanged() {
		boolean changed = false;
		// The non-short-circuit | evaluates every comparison. changed is true if any single
		// setting differs.
		changed |= Settings.routeType != selectedRouteType() | 
		Settings.autoReroute != autoRerouteBox.isChecked() | 
		Settings.poiMode != selectedPoiMode() | 
		Settings.showSpeed != speedBox.isChecked() | 
		Settings.beepInstructions != (instructionSoundChoice.getSelectedIndex() == 1);

		if (trafficInfoBox != null) {
			changed |= Settings.trafficAlongRoute != trafficInfoBox.isChecked();
		}

		if (autoReportBox != null) {
			changed |= Settings.tripReportAutoStop != autoReportBox.isChecked();
		}

		if (extraBox != null) {
			changed |= Settings.extraOption != extraBox.isChecked();
		}

		if (nightColorsBox != null) {
			changed |= Settings.autoNightMode != nightColorsBox.isChecked();
		}

		if (map3dBox != null) {
			changed |= Settings.use3d != map3dBox.isChecked();
		}

		return changed;
	}

	/**
	 * Process commands.
	 * @param actionID Action ID.
	 */
	public void onCommand(short actionID) {
		boolean changed = false;

		switch (actionID) {
			case 0:
			case 8:
				// save settings
				if (overlay != null) {
					overlay = null;
					// refresh display
					refreshDisplay(false);
					return;
				}
				changed = settingsChanged();

				int newType = selectedRouteType();
				boolean differentType = (Settings.routeType != newType);

				// when changing to "Shortest" we display a warning
				if (newType == 2 &&
					!Settings.shortestWarningShown) {
					// display desired warning, then jump back to this code
					Settings.shortestWarningShown = true;
					se.pridatra.lp.Lightpilot.saveSettings();
					se.pridatra.lp.Lightpilot.showOverlay(new PopupDialog("Informasjon", 
                                "Merk at rutetypen \"korteste\" gir den kortest mulige veien til din destinasjon.\n\n"+
"Den tar ikke hensyn til verken veiforhold eller tillatt hastighet!", 
                                "Ok", "Avbryt", this, (short)8, (short)7, (short)7, null));
					return;
				}

				Settings.routeType = newType;
				Settings.autoReroute = autoRerouteBox.isChecked();
				Settings.beepInstructions = instructionSoundChoice.getSelectedIndex() == 1;

				if (trafficInfoBox != null) {
					Settings.trafficAlongRoute = trafficInfoBox.isChecked();
				}

				if (extraBox != null) {
					Settings.extraOption = extraBox.isChecked();
				}

				if (nightColorsBox != null) {
					boolean darkOption = nightColorsBox.isChecked();
					if (Settings.autoNightMode != darkOption) {
						Settings.autoNightMode = darkOption;

						// update immediately
						se.pridatra.lp.Lightpilot.gpsTracker.lastUpdateTime = 0l;
					}
				}

				if (autoReportBox != null) {
					Settings.tripReportAutoStop = autoReportBox.isChecked();
				}

				if (map3dBox != null) {
					if (Settings.use3d != map3dBox.isChecked()) {
						Settings.use3d = map3dBox.isChecked();
						// remove cache
						((NavigationScreen)Lightpilot.getScreen(4)).clearMap();
					}
				}
				Settings.showSpeed = speedBox.isChecked();
				Settings.poiMode = selectedPoiMode();

				se.pridatra.lp.Lightpilot.saveSettings();

				// The screen is popped before the reroute dialog, so the dialog opens over the
				// previous screen.
				se.pridatra.lp.Lightpilot.popScreen();

				if (differentType) {
					if (se.pridatra.lp.Lightpilot.navigator.hasRoute()) {
						// No reroute offer is made for route type -1 or while a route is still
						// being calculated.
						if (Settings.routeType != -1 &&
							!se.pridatra.lp.Lightpilot.navigator.isCalculating()) {
							// ask if they want to reroute right away
							se.pridatra.lp.Lightpilot.showOverlay(new PopupDialog("Endre rute", 
				                "Rutemodus er endret.\n\nVil du beregne din n\u00e5v\u00e6rende rute p\u00e5 nytt?", 
                                "Ja", "Nei", this, (short)600, (short)-1, (short)-1, se.pridatra.lp.Lightpilot.overlay));
                            // Leaving here skips the "saved" message when the reroute dialog is
                            // shown.
                            break;
                        }
                    }
				}
				if (changed) {
					se.pridatra.lp.Lightpilot.showMessage("Informasjon", "Dine endringer er lagret.", null);
				}
				break;
			case 1:
				refreshDisplay(false);
				break;
			case 22:
				handleKey(8, false);
				break;
			case 600:
				// navigate to the same target
				if (se.pridatra.lp.Lightpilot.navigator.hasRoute()) {
					// Recalculates to the same destination with the new route type.
					se.pridatra.lp.Lightpilot.navigator.navigate(se.pridatra.lp.Lightpilot.navigator.getRoute().getVisibleItems(), Settings.routeType, true);
					
					// go back to map
					int screenID = se.pridatra.lp.Lightpilot.popScreen();
					// Pops screens until screen 4, 3 or 0 is reached.
					while (screenID != 4 &&
							screenID != 3 &&
							screenID != 0) {
						screenID = se.pridatra.lp.Lightpilot.popScreen();
					}
				}
				break;
			default:
				super.onCommand(actionID);
		}
	}

}
