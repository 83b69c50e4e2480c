/*
 * Decodes and encodes one message whose layout depends on a leading type byte, then acts on the
 * command text it carries. The reading constructor takes a type byte and a spare byte, then reads
 * the strings for that type through DataReader. Type 2 also stores a short and a third string
 * straight into Settings, so reading one changes global state. write emits the same two-byte
 * header, and execute switches on the command text to change the report interval or to pass a
 * shutdown to screen 0.
 */
package se.pridatra.lp.com;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.DataReader;

public class Command2 {

    /**
     * Selects the field layout; types 1 to 5 are handled below, and the second constructor fixes
     * it to 1.
     */
    public byte type = 0;
    public String argument = null;
    public String command = null;
    /**
     * Set for type 4 only: two strings, or null when the first optional string read was null.
     */
    public String[] firstPair = null;
    public String[] secondPair = null;

    /**
     * Reads one message, with the field order fixed per type. An unknown type reads no strings and
     * leaves command null, as does an empty command string.
     */
    public Command2(DataInputStream in, DataReader sr) throws IOException {
        // At end of stream read returns -1, which becomes byte -1, matches no case and leaves
        // every string null.
        type = (byte) in.read();
        in.read(); // second header byte, not used
        switch (type) {
            case 1:
                command = sr.readString(in);
                argument = sr.readString(in);
                break;
            case 2:
                Settings.availableUpgrades = in.readShort();
                command = sr.readString(in);
                argument = sr.readString(in);
                Settings.upgradeUrl = sr.readString(in);
                break;
            case 3:
                command = sr.readString(in);
                break;
            case 4:
                command = sr.readString(in);
                argument = sr.readString(in);
                // A pair exists only when its first optional string is non-null; its second string
                // is then always read and may itself be null.
                String pair1 = sr.readOptionalString(in);
                if (pair1 != null) {
                    firstPair = new String[2];
                    firstPair[0] = pair1;
                    firstPair[1] = sr.readOptionalString(in);
                }
                String pair2 = sr.readOptionalString(in);
                if (pair2 != null) {
                    secondPair = new String[2];
                    secondPair[0] = pair2;
                    secondPair[1] = sr.readOptionalString(in);
                }
                break;
            case 5:
                command = sr.readString(in);
                argument = sr.readString(in);
                break;
        }

        // Adds the fixed header size here: 2 bytes, plus 2 for the short of type 2, so a type 2
        // message adds 4 and any other type adds 2.
        if (sr.countBytes) {
            RequestLoader.bytesTransferred += (type == 2 ? 2 : 0) + 2;
        }
    }

    /**
     * Builds an outgoing type 1 message; the argument comes first in the parameters but is written
     * second.
     */
    public Command2(String argument, String command) {
        type = 1;
        this.argument = argument;
        this.command = command;
    }

    /**
     * Writes command and argument for every type, so type 3 is not written back in the shape it is
     * read. Type 2 takes its short and third string from Settings again.
     */
    public void write(DataOutputStream out) throws IOException {
        out.write(type);  // 1. Meddelandetyp
        out.write(0);         // 2. Alltid 0

        if (type == 2) {
            out.writeShort(Settings.availableUpgrades);
        }
        DataReader.writeString(out, command);
        DataReader.writeString(out, argument);
        if (type == 2) {
            DataReader.writeString(out, Settings.upgradeUrl);
        }
        // An absent pair is written as a single null optional string, which matches the reader,
        // since it stops reading a pair when its first string is null.
        if (type == 4) {
            if (firstPair != null) {
                DataReader.writeOptionalString(out, firstPair[0]);
                DataReader.writeOptionalString(out, firstPair[1]);
            } else {
                DataReader.writeOptionalString(out, null);
            }
            if (secondPair != null) {
                DataReader.writeOptionalString(out, secondPair[0]);
                DataReader.writeOptionalString(out, secondPair[1]);
            } else {
                DataReader.writeOptionalString(out, null);
            }
        }
    }

    /**
     * A null command, updateExtraPoi, reportOnePos and any unrecognised text change nothing.
     */
    public void execute() {
        if ("updateExtraPoi".equals(command)) {
            // nothing to do
        } else if (command != null && command.startsWith("reportPos")) {
            try {
                // Parses the seconds after the first '|', so reportPos|30 sets 30000 ms. Without a
                // '|', indexOf gives -1 and the whole text is parsed, which fails and is ignored,
                // leaving the interval unchanged. A value of zero or below stops reporting by
                // using Long.MAX_VALUE.
                int value = Integer.parseInt(command.substring(command.indexOf('|') + 1));
                if (value > 0) {
                    Settings.reportInterval = value * 1000;
                } else {
                    Settings.reportInterval = Long.MAX_VALUE;
                }
            } catch (Exception e) {
            }
        } else if ("reportOnePos".equals(command)) {
        } else if ("shutdown".equals(command)) {
            // Hands the shutdown to screen 0 as command 62.
            Lightpilot.getScreen(0).onCommand((short) 62);
        }
    }
}
