package se.pridatra.lp;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import portal.PortalServer;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.LicenseActivationForm;
import se.pridatra.lp.gui.MainCanvas;
import se.pridatra.lp.gui.WidgetScreen;

/**
 * Runs the MIDlet {@link Lightpilot} the way a phone runs it, for one test class: MicroEmulator 2.0.4
 * ({@code org.microemu.app.Headless}, no window) in this JVM with {@code --usesystemclassloader}, so the
 * MIDlet's classes are the test's classes and its statics ({@code Lightpilot.currentScreen},
 * {@code Lightpilot.overlay}, screens, {@code RequestLoader.messages}) can be read directly; against the
 * portal stand-in ({@code stubs/portal}) on a free localhost port.
 *
 * <p>Fresh state per test class: surefire forks one JVM per class ({@code reuseForks=false} in pom.xml) and
 * Headless keeps the record stores in memory ({@code --rms memory}), so every class starts as a first run:
 * empty RMS, no licence, screen 14 after the splash. Call {@link #start()} once ({@code @BeforeClass}).
 *
 * <p>Driving: {@link #press(int)} sends a key press and release through the emulated device's display
 * (MicroEmulator's event queue, as its keypad does); {@link #type(String)} types into the focused in-place text
 * field with the keypad (multi-tap); {@link #enterText(String)} fills the native text box (TextInputScreen) the
 * program opened and selects its "Ok" command; {@link #command(int)} hands a command id to the current overlay
 * or screen on the event thread, exactly as the soft-key/menu code does (use it only where a user gesture ends
 * in that same call). Reading: {@link #screen()}, {@link #current()}, {@link #overlayText()},
 * {@link #field(Object, String)}; {@link #waitFor(String, Callable)} polls until a condition holds and
 * {@link #waitForReply()} until no request dialog is open. {@link #startPortal()} first lets a test set the
 * stand-in's state ({@code portal.state}) before the MIDlet starts.
 *
 * <p>Licence: the client decides nothing locally beyond {@code RequestLoader.loadStoredState()}, which at a
 * first run finds no stored code and leads to the activation form (screen 14); the portal stand-in refuses
 * every licence request. {@link #enterLicensed()} therefore does what a completed activation leaves behind, in
 * the least intrusive way: it sets RequestLoader's own user state fields ({@code userId}, {@code userCode},
 * {@code userState}) by reflection to plain test values (the code is NOT one that passes
 * {@code isValidUserCode}; none is computed, nothing is stored in RMS, no main code is changed), then returns
 * to the main menu the way {@code LicenseActivationForm.onEvent(12)} does after a successful registration:
 * {@code Lightpilot.popScreen()}. Server requests then carry {@code user=<id><code>} as usual; the stand-in
 * does not check it.
 */
public final class AppHarness {
    /** MIDP key codes of MicroEmulator's default device (MainCanvas maps them to its own codes). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
        SOFT_RIGHT = -7, CLEAR = -8, STAR = '*', POUND = '#';
    /** Test user state set by {@link #enterLicensed()}: not a key, not a valid code. */
    public static final String TEST_USER_ID = "0000000001", TEST_USER_CODE = "TESTUSER00"; // code length as the real one, check digits 00 never valid
    /**
     * One limit in milliseconds for the start, for each default waitFor and for every wait on the
     * event thread.
     */
    public static final long TIMEOUT = 15000;

    /**
     * Public and static so a test can set portal.state between startPortal() and start().
     */
    public static PortalServer portal;
    private static Thread emulator;
    /**
     * Written on the emulator thread and read on the test thread in waitForStart(), hence
     * volatile.
     */
    private static volatile Throwable startFailure;

    private AppHarness() {
    }

    /**
     * Starts the portal stand-in and the MIDlet; returns at once (the splash and the start-up run on).
     * Use {@link #waitForStart()} or a {@link #waitFor} on what the test expects.
     */
    public static void start() throws Exception {
        // A portal already started by the test is kept, with the state the test gave it.
        if (portal == null)
            startPortal();
        // The directory or jar holding the compiled classes; its manifest serves as the JAD
        // properties.
        File classes = new File(Lightpilot.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // With the system class loader, Lightpilot's statics are the same ones the test reads.
        final String[] args = { "--usesystemclassloader", "se.pridatra.lp.Lightpilot",
            "--propertiesjad", new File(classes, "META-INF/MANIFEST.MF").getPath() };
        emulator = new Thread(new Runnable() {
            public void run() {
                try {
                    Headless.main(args); // returns when startApp has returned
                } catch (Throwable t) {
                    startFailure = t;
                }
            }
        }, "emulator-start");
        // Daemon, so a Headless.main that never returns cannot keep the JVM alive after the tests.
        emulator.setDaemon(true);
        emulator.start();
    }

    /**
     * Starts only the portal stand-in ({@link #portal}) and points the client at it; {@link #start()} does this
     * itself unless it was done before, so a test can set the stand-in's state (portal.state...) first.
     */
    public static void startPortal() throws Exception {
        // Port 0 lets the system pick a free port; start() returns the port actually bound.
        portal = new PortalServer(0);
        // No server message waits by default (its popup would cover the screens under test); a test of
        // server messages (J40) adds its own to portal.state.messages.
        portal.state.messages.clear();
        // Cleared before the server starts, so no request can see the default messages.
        String port = Integer.toString(portal.start());
        // The client's address of the portal (RequestLoader.getBaseUrl), for both transports and ports.
        System.setProperty("portal.host", "localhost");
        System.setProperty("portal.port", port);
        // Both ports point at the one server, so either transport reaches it.
        System.setProperty("portal.altPort", port);
    }

    /** Waits until startApp has returned (splash gone, main canvas shown). */
    public static void waitForStart() throws Exception {
        // Bounded, so a start that hangs still ends in the waitFor below with a message that shows
        // the screen and overlay.
        emulator.join(TIMEOUT);
        if (startFailure != null)
            throw new AssertionError("MicroEmulator/MIDlet start failed", startFailure);
        waitFor("main canvas current after start", TIMEOUT, new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof MainCanvas;
            }
        });
    }

    /** {@link #start()}, then behind the licence check on the main menu: see {@link #enterLicensed()}. */
    public static void startLicensed() throws Exception {
        start();
        waitForStart();
        enterLicensed();
    }

    /**
     * Sets the user state a completed activation leaves and leaves the activation form as the program does
     * after registration (see the class comment). Waits first for the activation form's communication check
     * to finish, so its reply does not land on the main menu.
     */
    public static void enterLicensed() throws Exception {
        waitFor("activation form (scr 14) after its communication check", TIMEOUT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The field is looked up from LicenseActivationForm.class, where "stage" is
                // declared. While screen 14 does not exist yet, the exception counts as false and
                // the poll goes on.
                return screen() == 14 && ((Integer) field(LicenseActivationForm.class, Lightpilot.getScreen(14), "stage")) >= 3;
            }
        });
        // All three fields are set before popScreen, so the first request from the main menu
        // already carries the test user.
        setStatic(RequestLoader.class, "userId", TEST_USER_ID);
        setStatic(RequestLoader.class, "userCode", TEST_USER_CODE);
        setStatic(RequestLoader.class, "userState", Integer.valueOf(0));
        // Guard: the test code must never pass as a valid code, or the tests would run on a
        // licence the client accepts.
        if (RequestLoader.isUserValid())
            throw new IllegalStateException("the test user code must not be a valid code");
        // On the event thread, as LicenseActivationForm.onEvent(12) runs it, so it does not race
        // the UI.
        onEventThread(new Runnable() {
            public void run() {
                Lightpilot.popScreen();
            }
        });
        waitFor("main menu (scr 0)", TIMEOUT, new Callable<Boolean>() {
            public Boolean call() {
                return screen() == 0;
            }
        });
    }

    /** Stops the portal stand-in; the MIDlet ends with the JVM (one per test class). */
    public static void stop() throws Exception {
        if (portal != null)
            portal.stop();
    }

    // ---- driving ----

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Lightpilot.instance).getDisplayAccess();
    }

    /**
     * Presses and releases one key (a MIDP key code: a character such as '5', or UP, FIRE, SOFT_LEFT...), held
     * 70 ms like a finger does: MainCanvas hands the key to the engine thread (Lightpilot.run), which must see it
     * before the release (a release at once after the press can lose a repeated key), and holding longer than
     * 500 ms would make it repeat.
     */
    public static void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        // Draining the queue makes sure the press reached the MIDlet before the hold time starts.
        onEventThread(null);
        Thread.sleep(70);
        display().keyReleased(keyCode);
        onEventThread(null);
        // A 30 ms gap after the release keeps two taps on the same key apart.
        Thread.sleep(30);
    }

    /** Presses the given keys one after another. */
    public static void press(int... keyCodes) throws Exception {
        for (int k : keyCodes)
            press(k);
    }

    /**
     * Types text into the focused in-place text field (EditField) with the keypad, multi-tap, as on the phone:
     * each character is its key pressed as often as its place in that key's letters (the field's own key map,
     * EditField.getKeyChars), '#' for a space, RIGHT between two characters on the same key. The field's Abc mode
     * capitalises the first letter; compare the result ignoring case.
     */
    public static void type(String text) throws Exception {
        // An open overlay holds the focus before the screen under it.
        Object field = Lightpilot.overlay != null ? Lightpilot.overlay.getFocusedWidget()
            : Lightpilot.currentScreen.getFocusedWidget();
        if (!(field instanceof se.pridatra.lp.widget.EditField))
            throw new AssertionError("focused widget is not a text field: " + field);
        se.pridatra.lp.widget.EditField edit = (se.pridatra.lp.widget.EditField) field;
        // Text already in the field stays; the expected result is that text followed by the typed
        // text.
        String before = edit.getText();
        // Multi-tap depends on timing; on a loaded machine a tap can land late, so a wrong result is erased
        // with CLEAR and typed again, as a user would.
        for (int attempt = 0; attempt < 3; attempt++) {
            multiTap(edit, text);
            if (edit.getText().equalsIgnoreCase(before + text))
                return;
            // Stops once the field is back to its old length, and after at most 40 presses, so
            // only what was typed is erased.
            for (int i = 0; i < 40 && edit.getText().length() > before.length(); i++)
                press(CLEAR);
        }
        throw new AssertionError("typed '" + text + "' but the field shows '" + edit.getText() + "'");
    }

    private static void multiTap(Object field, String text) throws Exception {
        // getDeclaredMethod looks only at the field's own class, so getKeyChars must be declared
        // there and not inherited.
        java.lang.reflect.Method keyChars = field.getClass().getDeclaredMethod("getKeyChars", int.class);
        keyChars.setAccessible(true);
        // In input mode 3 a digit is typed with one press of its own key instead of being looked
        // up in the letter sets.
        boolean digitsOnly = ((Integer) field(field, "inputMode")) == 3;
        int last = -1;
        // Lowercased because the Abc mode capitalises by itself; type() compares ignoring case.
        for (char ch : text.toLowerCase().toCharArray()) {
            int key = -1, taps = 0;
            if (ch == ' ') {
                key = '#';
                taps = 1;
            } else if (digitsOnly && Character.isDigit(ch)) {
                key = ch;
                taps = 1;
            } else {
                // Key < 0 in the loop test stops at the first key whose set holds the character.
                // Keys are tried '0' upward, so the lowest key wins.
                for (int k = '0'; k <= '9' && key < 0; k++) {
                    // Keys '1' and '0' use the fixed sets here. For example, '?' is at index 3 of
                    // ".,-?!..." and takes 4 presses of '1'.
                    String set = k == '1' ? ".,-?!@:;'/()1" : k == '0' ? "+0" : (String) keyChars.invoke(field, k);
                    if (set != null && set.indexOf(ch) >= 0) {
                        key = k;
                        taps = set.indexOf(ch) + 1;
                    }
                }
            }
            if (key < 0)
                throw new IllegalArgumentException("no key for '" + ch + "'");
            // Two characters on the same key, such as "ab", would otherwise cycle the pending
            // character. A space on '#' never gets RIGHT before it.
            if (key == last && key != '#')
                press(RIGHT); // ends the pending character
            for (int i = 0; i < taps; i++)
                press(key);
            last = key;
        }
        // A closing RIGHT commits the last pending character, so getText() includes it.
        press(RIGHT);
    }

    /**
     * Waits for the native text box the program opened (TextInputScreen), puts the text in and selects the
     * command with the given label ("Ok", "Send"), as the user does.
     */
    public static void enterText(String text, final String okLabel) throws Exception {
        waitFor("text input box", TIMEOUT, new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof TextBox;
            }
        });
        final TextBox box = (TextBox) current();
        // Replaces any text the box already had.
        box.setString(text);
        Command ok = null;
        // When several commands carry the label, the last one wins.
        for (Command c : commands(box))
            if (okLabel.equals(c.getLabel()))
                ok = c;
        if (ok == null)
            throw new AssertionError("no command '" + okLabel + "' on the text box");
        // Sent through the display, as a device soft key would do.
        display().commandAction(ok, box);
        onEventThread(null);
    }

    /** {@link #enterText(String, String)} with "Ok". */
    public static void enterText(String text) throws Exception {
        enterText(text, "Ok");
    }

    /** Sends a command id to the open overlay, else to the current screen, on the event thread. */
    public static void command(final int id) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                WidgetScreen target = Lightpilot.overlay != null ? Lightpilot.overlay : Lightpilot.currentScreen;
                // The id is cast to short; values above 32767 wrap around.
                target.onCommand((short) id);
            }
        });
    }

    /** Runs r on the MIDlet's event thread (Display.callSerially) and waits for it; null just drains the queue. */
    public static void onEventThread(final Runnable r) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // An array so the event-thread runnable can hand its failure back to this thread.
        final Throwable[] failure = new Throwable[1];
        Lightpilot.instance.display.callSerially(new Runnable() {
            public void run() {
                try {
                    if (r != null)
                        r.run();
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    done.countDown();
                }
            }
        });
        // A timeout means the event thread did not reach the task within TIMEOUT.
        if (!done.await(TIMEOUT, TimeUnit.MILLISECONDS))
            throw new AssertionError("event thread busy");
        if (failure[0] != null)
            throw new AssertionError("failed on the event thread", failure[0]);
    }

    // ---- reading state ----

    /** The current screen's index (Lightpilot.getCurrentScreen = its tabMode), or -1 before there is one. */
    public static int screen() {
        BaseScreen s = Lightpilot.currentScreen;
        return s == null ? -1 : s.tabMode;
    }

    /** The Displayable the emulated phone shows. */
    public static Displayable current() {
        // Null before the MIDlet exists or once its display is gone after it was destroyed.
        return Lightpilot.instance == null || Lightpilot.instance.display == null ? null
            : Lightpilot.instance.display.getCurrent();
    }

    /** The open overlay's title and text (PopupScreen / PopupDialog), or null when none is open. */
    public static String overlayText() throws Exception {
        WidgetScreen o = Lightpilot.overlay;
        if (o == null)
            return null;
        Object text = null;
        // Tries "text" first, then "bodyText". If neither exists, text stays null and the result
        // ends in "null".
        for (String name : new String[] { "text", "bodyText" })
            try {
                text = field(o, name);
                break;
            } catch (NoSuchFieldException e) {
                // try the next name
            }
        return o.title + "\n" + text;
    }

    /** A field of an object (private ones too), for reading what a screen or popup shows. */
    public static Object field(Object target, String name) throws Exception {
        return field(target.getClass(), target, name);
    }

    public static Object field(Class<?> owner, Object target, String name) throws Exception {
        // Searches from the class up through its superclasses; the nearest declaration wins over
        // one of the same name higher up.
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(owner.getName() + "." + name);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        // Only a static field declared on owner itself is found, not an inherited one.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<Command> commands(Displayable d) throws Exception {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        // Copied into a list so callers do not iterate the display's own Vector.
        java.util.Vector<?> v = (java.util.Vector<?>) m.invoke(d);
        return new java.util.ArrayList<Command>((java.util.Collection<Command>) v);
    }

    /** Polls every 50 ms until c is true; fails with what after timeoutMs. Exceptions in c count as false. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> c) throws Exception {
        // Wall-clock deadline. The condition is always tried at least once, even with a timeout of
        // 0.
        long end = System.currentTimeMillis() + timeoutMs;
        Throwable last = null;
        while (true) {
            try {
                // A null result counts as false.
                if (Boolean.TRUE.equals(c.call()))
                    return;
            } catch (Exception e) {
                last = e;
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for: " + what + " (screen " + screen() + ", overlay "
                    + Lightpilot.overlay + " '" + overlayText() + "', display " + current() + ")", last);
            Thread.sleep(50);
        }
    }

    /** Waits until no "Henter data" request dialog (ConnectingPopup) is open: the request has been answered. */
    public static void waitForReply() throws Exception {
        // Waiting longer than the 200 ms pause makes the dialog open before polling for it to
        // close, so the wait cannot pass before the request starts.
        Thread.sleep(300); // RequestLoader.openStream pauses 200 ms before it connects
        waitFor("request answered (no ConnectingPopup)", TIMEOUT, new Callable<Boolean>() {
            public Boolean call() {
                return !Lightpilot.isDialogShown();
            }
        });
    }

    /** {@link #waitFor(String, long, Callable)} with the default timeout. */
    public static void waitFor(String what, Callable<Boolean> c) throws Exception {
        waitFor(what, TIMEOUT, c);
    }
}
