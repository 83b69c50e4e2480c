/*
 * Full-screen text entry that collects one string and hands it to a ValueListener together with
 * the caller's action code. show sets the title, length, constraints, initial text and soft
 * commands, then makes this box current. commandAction validates the OK command, calls back and
 * returns the display to the main canvas.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.ValueListener;

public class TextInputScreen 
	extends TextBox
	implements CommandListener
{
	private ValueListener callback = null;
	private short actionCode = 0;
	/**
	 * show rebuilds the commands only when its label differs from this value.
	 */
	private String emptyLabel = "tmp";
	private String errorMessage = null;
	
	private MenuItem commands[] = null;
	
	public TextInputScreen() {
		super("title", "text", 40, TextField.ANY);
		setCommandListener(this);
	}
	
	public void show(ValueListener callback, short actionCode, String title, int options, int length, String label, String errorMessage, String value) {
		this.callback = callback;
		this.actionCode = actionCode;
		this.errorMessage = errorMessage;
		
		setTitle(title);
		setMaxSize(length);
		
		// The text is cleared before the constraints change, so existing content never has to
		// conform to the new ones.
		if (getConstraints() != options) {
			setString("");
			setConstraints(options);
		}
		
		setString(value != null ? value : "");
		getCaretPosition();
		
		if (!emptyLabel.equals(label)) {
			if (commands == null) {
				commands = new MenuItem[3];
				commands[0] = MenuItem.create("Avbryt", (short) 7, 1, 2);
			} else {
				for (int i = 0; i < commands.length; ++i)
					removeCommand(commands[i]);
			}
			
			boolean forBlackBerry = true;
			
			if (forBlackBerry)
				commands[1] = MenuItem.create(label, (short) 6, 1, 4);
			
			for (int i = 0; i < commands.length; ++i)
				if (commands[i] != null)
					addCommand(commands[i]);
		}
		
		Lightpilot.instance.display.setCurrent(this);
	}
	
	public void commandAction(Command c, Displayable dsp) {
		try {
			MenuItem command = (MenuItem) c;
			
			if (command.id == 6) {
				String value = getString();
				
				// With an error message set, blank input shows an alert and keeps this box open;
				// the alert returns to this box when dismissed.
				if (this.errorMessage != null && value.trim().length() == 0) {
					Lightpilot.instance.display.setCurrent(new Alert(this.errorMessage));
					return;
				}
				
				this.callback.onValueChanged(this.actionCode, value);
			} else if (command.id == 19) {
				// Command 19 clears the field and stays on this screen.
				setString("");
				return;
			} else if (command.id == 37)
				Lightpilot.getScreen(0).onCommand((short) 37);
		} catch (Throwable e) {
			Lightpilot.logError("commandAction", e);
		}
		
		// Every other path, including cancel and a caught error, returns to the main canvas.
		Lightpilot.instance.display.setCurrent(Lightpilot.getMainCanvas()); // back to the main canvas
	}
}
