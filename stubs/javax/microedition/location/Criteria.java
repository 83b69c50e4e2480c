/*
 * Stand-in for the phone's location API (JSR-179, javax.microedition.location), which no
 * registry serves. The location hardware is a device: this plain stand-in only keeps the one
 * requirement the program sets.
 */
package javax.microedition.location;

public class Criteria {
    private boolean speedAndCourseRequired = false;

    public Criteria() {
    }

    public void setSpeedAndCourseRequired(boolean speedAndCourseRequired) {
        this.speedAndCourseRequired = speedAndCourseRequired;
    }
}
