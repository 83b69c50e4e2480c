/*
 * Drives a trip recording screen: starting, pausing, resuming, ending and saving a trip, with
 * odometer, comment and trip-type inputs. onShow reads Settings.tripReportActive, tripPaused,
 * trackEndTime and the tripStarted field to relabel, re-enable and focus the two action buttons.
 * It then calls layoutContent, which positions the widgets and sizes the scrollable area,
 * including a status text panel below them. onCommand handles button and dialog command ids by
 * calling PositionTracker and refreshing through onShow. readInputs copies the fields into
 * Settings before a start or save. A save request reports back through onEvent.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.EditField;

public class TripReportScreen extends BaseScreen
{
	private ChoiceWidget odometerField;
	private ChoiceWidget commentField;
	private ChoiceWidget tripTypeField;
	/**
	 * Y position where the status panel begins; set by layoutContent and read by paint.
	 */
	private int contentBottom;
	public String statusText;
	/**
	 * Chooses between command 0 and command 86 for the second button when no trip is active.
	 */
	private boolean tripStarted;
	/**
	 * Set whenever the first button is enabled; layoutContent then scrolls to the focused widget.
	 */
	private boolean actionsVisible;
	private Button firstButton;
	private Button secondButton;
	
	public static void setTripRunning(boolean tripStarted, boolean popCurrent)
	{
		// Fetches the screen registered under id 21, the id this class passes to super. The flag
		// is set before navigating so that onShow can read it.
		TripReportScreen screen = (TripReportScreen)Lightpilot.getScreen(21);
		screen.tripStarted = tripStarted;
		Lightpilot.goToScreen(21, popCurrent);
	}
	
	public TripReportScreen(MainCanvas canvas)
	{
		super(canvas, 6, 21);
		this.smoothScroll = true;
		this.setTitle("Turrapport", "tripReport");
		
		// Fields
		this.odometerField = ChoiceWidget.create(this, "Kilometertelleravlesning", true, ChoiceWidget.MODE_SINGLE);
		this.commentField = ChoiceWidget.create(this, "Kommentarer for denne turen", true, ChoiceWidget.STYLE_LARGE);
		// Only an EditField has its own enabled flag; other widget kinds keep their default.
		if(this.odometerField instanceof EditField)
			((EditField)this.odometerField).enabled = false;
		this.tripTypeField = new ChoiceWidget(this, "Type tur", true);
		Vector tripTypeOptions = new Vector();
		tripTypeOptions.addElement("Privatbil");
		tripTypeOptions.addElement("Firmabil");
		tripTypeOptions.addElement("Til fots");
		tripTypeOptions.addElement("Sykkel");
		tripTypeOptions.addElement("Løpetur");
		tripTypeOptions.addElement("Annet 1");
		tripTypeOptions.addElement("Annet 2");
		// The chosen index starts from Settings.tripType; command 39 saves a new selection back
		// there.
		this.tripTypeField.setItems(tripTypeOptions, Settings.tripType, (short)39);
		
		this.odometerField.footer = "Ikke påkrevd";
		this.commentField.footer = "Ikke påkrevd";
		
		this.addWidget(this.odometerField);
		this.addWidget(this.commentField);
		this.addWidget(this.tripTypeField);
		
		// Both buttons start with empty text and action -1; onShow fills them in for each state.
		this.firstButton = new Button(this, "", (short)-1);
		this.addWidget(this.firstButton);
		this.secondButton = new Button(this, "", (short)-1);
		this.addWidget(this.secondButton);
		
		this.setFocusIndex(0);
	}
	
	public void setDefaultComment(String comment)
	{
		// Only fills an empty comment, so text already in the field is kept.
		if(this.commentField.getText().length() == 0)
			this.commentField.setValue(comment);
	}
	
	public void onShow()
	{
		// Both buttons are disabled first, and each branch enables only what it uses. Focus goes
		// to the last button assigned, so a paused trip focuses the resume button (107).
		Button focusButton = null;
		this.actionsVisible = false;
		this.firstButton.enabled = false;
		this.secondButton.enabled = false;
		if(Settings.tripReportActive)
		{
			this.firstButton.text = "Avslutt";
			this.firstButton.action = 87;
			this.firstButton.enabled = true;
			focusButton = this.firstButton;
			this.actionsVisible = true;
			if(Settings.tripPaused)
			{
				this.secondButton.text = "Gjenoppta";
				this.secondButton.action = 107;
				this.secondButton.enabled = true;
				focusButton = this.secondButton;
			}
			else
			{
				this.secondButton.text = "Pause";
				this.secondButton.action = 106;
				this.secondButton.enabled = true;
			}
		}
		else
		{
			// A positive trackEndTime means a finished trip is still unsaved, so a save button is
			// offered.
			if(Settings.trackEndTime > 0)
			{
				this.firstButton.text = "Lagre";
				this.firstButton.action = 89;
				this.firstButton.enabled = true;
				focusButton = this.firstButton;
				this.actionsVisible = true;
			}
			if(this.tripStarted)
			{
				this.secondButton.text = "Avbryt";
				this.secondButton.action = 0;
				this.secondButton.enabled = true;
			}
			else
			{
				this.secondButton.text = "Start";
				this.secondButton.action = 86;
				this.secondButton.enabled = true;
			}
		}
		if(focusButton != null)
			this.setWidgetFocus(focusButton);
		else
			this.focusFirstEnabled();
		
		this.layoutContent();
	}
	
	public Vector getMenuItems()
	{
		return new Vector();
	}
	
	public boolean layoutContent()
	{	
		int w = this.getInnerWidth();
		int wd = w - 20;
		
		// Layout starts below choiceHeight plus one label line.
		int y = this.choiceHeight + 10 + FontRenderer.labelFont.lineHeight;
		
		// The odometer can only be entered while no trip is being recorded
		if(!Settings.tripReportActive)
		{
			this.odometerField.setBounds(10, y, wd, FontRenderer.fieldHeight);
			this.odometerField.enabled = true;
			// Each field row advances by the field height, its label line, its small-font footer
			// line and 8 pixels; the trip-type row below adds no label or footer term.
			y += FontRenderer.fieldHeight + FontRenderer.labelFont.lineHeight + FontRenderer.smallFont.lineHeight + 5 + 3;
		}
		else
		{
			this.odometerField.enabled = false;
		}
		this.commentField.setBounds(10, y, wd, FontRenderer.fieldHeight);
		y += FontRenderer.fieldHeight + FontRenderer.labelFont.lineHeight + FontRenderer.smallFont.lineHeight + 5 + 3;
		this.tripTypeField.setBounds(10, y, wd, FontRenderer.fieldHeight);
		y += FontRenderer.fieldHeight + 5 + 3;
		
		if(this.firstButton.enabled)
		{
			int buttonWidth = this.firstButton.fitWidth(w / 3);
			// Buttons are centred within wd. For example, w = 240 gives wd = 220, and a button
			// width of 80 gives x = 70.
			this.firstButton.setBounds((wd - buttonWidth) / 2, y, buttonWidth, FontRenderer.buttonHeight);
			y += FontRenderer.buttonHeight + 5;
		}
		if(this.secondButton.enabled)
		{
			int buttonWidth = this.secondButton.fitWidth(w / 3);
			this.secondButton.setBounds((wd - buttonWidth) / 2, y, buttonWidth, FontRenderer.buttonHeight);
			y += FontRenderer.buttonHeight + 5;
		}
		
		this.contentBottom = y + 5;
		// An estimate that adds the status panel height and 10 pixels; paint recomputes it from
		// the lines actually painted.
		this.contentHeight = this.contentBottom + this.buildStatusView().measureHeight() + 10;
		
		// Scroll so that the focused widget is visible
		if(this.actionsVisible)
			this.scrollOffset = Math.max(0, Math.min(this.contentHeight - (this.height - this.reservedHeight), this.getFocusedWidget().y - 5));
		
		return false;
	}
	
	public void onCommand(short id)
	{
		switch(id)
		{
		// Closes an open dialog if there is one; otherwise leaves the screen unless it is modal.
		case 0:
			{
				if(this.overlay != null)
				{
					// Cancel warning alert
					this.overlay = null;
					Lightpilot.closeOverlay(false);
				}
				else if(!this.isModal())
				{
					Lightpilot.popScreen();
				}
				break;
			}
		case 39:
			{
				Settings.tripType = this.tripTypeField.getSelectedIndex();
				Lightpilot.saveSettings();
				break;
			}
		case 86:
			{
				if(this.overlay != null)
				{
					// Cancel warning alert
					this.overlay = null;
					Lightpilot.closeOverlay(false);
				}
				else if(Settings.trackEndTime != 0)
				{
					PopupDialog dialog;
					dialog = new PopupDialog("Start",
							"Du prøver å starte en ny turrapport uten å ha lagret den siste turen, og hvis du forsetter vil siste tur bli forkastet.\n\nVil du fortsette?",
							"Ja", "Nei", this, (short)112, (short)7, (short)7, null);
					Lightpilot.showOverlay(dialog);
				}
				else
				{
					this.onCommand((short)112);
				}
				break;
			}
		case 112:
			{
				// If the odometer text does not parse, recording is not started and the screen
				// stays as it is.
				if(this.readInputs())
				{
					PositionTracker.startRecording(false);
					this.onShow();
					Lightpilot.closeOverlay(false);
				}
				break;
			}
		case 106:
			{
				PositionTracker.pauseRecording();
				this.onShow();
				Lightpilot.closeOverlay(false);
				break;
			}
		case 107:
			{
				PositionTracker.resumeRecording();
				this.onShow();
				Lightpilot.closeOverlay(false);
				break;
			}
		case 87:
			{
				// With no counted GPS speed samples, a dialog offers 111, which discards the trip.
				// Otherwise recording stops and, if the inputs read cleanly, 88 asks whether to
				// save.
				if(Settings.trackSpeedCount == 0)
				{
					PopupDialog dialog;
					dialog = new PopupDialog("Avslutt",
							"Ingen gyldig GPS-posisjon er mottatt siden starten på turen.\n\nTuren vil bli forkastet.",
							"Ok", "Avbryt", this, (short)111, (short)-1, (short)-1, null);
					Lightpilot.showOverlay(dialog);
				}
				else
				{
					PositionTracker.stopRecording();
					this.onShow();
					Lightpilot.closeOverlay(false);
					if(this.readInputs())
						this.onCommand((short)88);
				}
				break;
			}
		case 111:
			{
				// Clears the recording and leaves the screen without saving.
				PositionTracker.resetRecording();
				Lightpilot.popScreen();
				break;
			}
		case 88:
			{
				if(this.readInputs())
				{
					PopupDialog dialog;
					dialog = new PopupDialog("Lagre", "Vil du lagre denne turen på web-kontoen din?", "Ja", "Nei", this, (short)89, (short)7, (short)7, null);
					Lightpilot.showOverlay(dialog);
				}
				break;
			}
		case 89:
			{
				if(this.readInputs())
				{
					// This screen is the request's listener, so the outcome arrives in onEvent.
					RequestLoader request = RequestLoader.createTripReportRequest(Settings.trackData, this);
					Lightpilot.createDialogDefault("Lagrer turrapport", request);
				}
				break;
			}
		default:
			super.onCommand(id);
		}
	}
	
	/**
	 * Fields that are disabled are skipped. The odometer is disabled while a trip is active, so
	 * ending a trip keeps the start value. An empty odometer stores -1; a non-number shows a
	 * message, returns false and leaves kmCounterStart unchanged.
	 */
	private boolean readInputs()
	{
		if(this.odometerField.enabled)
		{
			String str = this.odometerField.getText().trim();
			if(str.length() == 0)
			{
				Settings.kmCounterStart = -1;
			}
			else
			{
				try
				{
					Settings.kmCounterStart = Integer.parseInt(str);
				}
				catch(NumberFormatException exception)
				{
					Lightpilot.showMessage("Informasjon", "Vennligst angi en gyldig kilometertellerverdi", null);
					return false;
				}
			}
		}
		if(this.commentField.enabled)
			Settings.tripComment = this.commentField.getText();
		return true;
	}
	
	public void onEvent(RequestLoader request, int event, Object param)
	{
		// Any callback is handled the same way, whatever the event or param: inputs and recording
		// are cleared, the screen closes and a saved message is shown.
		this.commentField.setValue("");
		this.odometerField.setValue("");
		PositionTracker.resetRecording();
		Lightpilot.popScreen();
		Lightpilot.showMessage("Lagre", "Turen har blitt lagret på web-kontoen din.\n\nLogg inn på triplog.example for å vise og administrere turene dine.", null);
	}
	
	private TextPanel buildStatusView()
	{
		TextPanel statusPanel = new TextPanel(FontRenderer.smallFont, this.getInnerWidth() - 20);
		// With no active trip and no stored finished trip, the panel shows statusText filled by
		// fillPlaceholder, with null treated as empty; otherwise GpsScreen writes the trip details
		// into it.
		if(!Settings.tripReportActive && Settings.trackEndTime == 0)
			statusPanel.addText(MathUtil.fillPlaceholder(this.statusText == null ? "" : this.statusText, "Start turrapport"));
		else
			GpsScreen.drawTripReport(statusPanel);
		return statusPanel;
	}
	
	public void paint(Graphics g)
	{
		g.setColor(Palette.colors[3]);
		
		TextPanel statusPanel = this.buildStatusView();
		// Paints the status lines at contentBottom minus the scroll offset and sets contentHeight
		// from the height they return.
		this.contentHeight = (this.contentBottom + 5) + statusPanel.paintLines(g, 10, this.contentBottom - this.scrollOffset);
		
		this.scrollSpeed = this.getFocusedWidget().getKind();
		super.paint(g);
	}
}
