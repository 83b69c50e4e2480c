package se.pridatra.lp.util;

/**
 * Splits a string on one separator character, like a StringTokenizer that keeps empty fields:
 * "a;;b" gives "a", "" and "b". One instance can be reused for many inputs with setInput, which
 * the NMEA parser does for every sentence. Phone lists are stored as ';'-separated strings and
 * shown to the user as one text (toText / merge).
 */
public class AddressList {

    private String input;
    private char separator;
    // Start of the next token, or -1 when all tokens have been returned.
    private int pos;

    public AddressList(String input, char separator) {
        this.separator = separator;
        setInput(input);
    }

    public AddressList(char separator) {
        this(null, separator);
    }

    /**
     * Starts over on a new input. A null or empty input has no tokens.
     */
    public void setInput(String input) {
        this.input = input;
        // pos -1 means no tokens are left. An empty input has no fields, while "a;" has two: "a"
        // and "".
        pos = input == null || input.length() == 0 ? -1 : 0;
    }

    public boolean hasMoreTokens() {
        return pos >= 0;
    }

    /**
     * @return the next field, "" for an empty field and also once the input is used up
     */
    public String nextToken() {
        if (pos < 0)
            return "";
        String token;
        // For "a;;b" the calls give "a" (end 1), then "" (end 2), then "b" with no separator left,
        // and pos becomes -1.
        int end = input.indexOf(separator, pos);
        if (end < 0) {
            token = input.substring(pos);
            pos = -1;
        } else {
            token = input.substring(pos, end);
            pos = end + 1;
        }
        return token;
    }

    /**
     * @throws NumberFormatException when the field is empty or not a number
     */
    public int nextInt() {
        return Integer.parseInt(nextToken().trim());
    }

    /**
     * @return the next field as a number, or def when it is missing, empty or not a number
     */
    public int nextIntOrDefault(int def) {
        // Only a missing field is checked here; an empty field fails to parse and also gives def.
        if (!hasMoreTokens())
            return def;
        try {
            return Integer.parseInt(nextToken().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * @return the rest of the input after the fields already returned, not split
     */
    public String remaining() {
        return pos < 0 ? "" : input.substring(pos);
    }

    /**
     * @return the total number of fields in the input
     */
    public int count() {
        // Counts separators plus one, the same number of fields nextToken returns; "a;" gives 2.
        // It does not depend on pos.
        if (input == null || input.length() == 0)
            return 0;
        int n = 1;
        for (int i = input.indexOf(separator); i >= 0; i = input.indexOf(separator, i + 1))
            n++;
        return n;
    }

    /**
     * @return the non-empty fields joined by ", ", the form a list is edited in
     */
    public String toText() {
        StringBuffer text = new StringBuffer();
        // A separate instance, so the position of this list is not moved.
        AddressList list = new AddressList(input, separator);
        while (list.hasMoreTokens()) {
            String token = list.nextToken().trim();
            if (token.length() > 0) {
                if (text.length() > 0)
                    text.append(", ");
                text.append(token);
            }
        }
        return text.toString();
    }

    /**
     * Turns text edited in the toText form back into a separated list. Text that still shows
     * the original list returns the original unchanged, and empty text returns null.
     */
    public static String merge(String edited, String original, char separator) {
        if (edited == null || edited.length() == 0)
            return null;
        // Returning the original keeps its exact form, including empty fields and spacing, when
        // the user changed nothing.
        if (original != null && edited.equals(new AddressList(original, separator).toText()))
            return original;
        StringBuffer list = new StringBuffer();
        // Separators the user typed are treated like commas. With ';' as separator, "a; b, c"
        // gives "a;b;c".
        AddressList parts = new AddressList(edited.replace(separator, ','), ',');
        while (parts.hasMoreTokens()) {
            String token = parts.nextToken().trim();
            if (token.length() > 0) {
                if (list.length() > 0)
                    list.append(separator);
                list.append(token);
            }
        }
        // Text holding only commas and blanks gives null, the same as empty text.
        return list.length() > 0 ? list.toString() : null;
    }
}
