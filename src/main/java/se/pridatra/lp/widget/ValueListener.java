/*
 * Receives new text from an editor, tagged with a short id.
 */
package se.pridatra.lp.widget;

public interface ValueListener {

    public void onValueChanged(short id, String newValue);
}
