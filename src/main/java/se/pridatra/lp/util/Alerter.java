package se.pridatra.lp.util;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.route.TurnInstruction;

/**
 * Plays the sound and voice alerts (Lightpilot.alerter). Each alert is a phrase of one
 * or more sound resources played one after the other on the alerter's own thread. Turn alerts are
 * spoken, or only beeped when Settings.beepInstructions is set. While a phrase plays the alerter
 * is busy; RequestLoader holds back map loading until it is not.
 */
public class Alerter implements Runnable, PlayerListener {
    private static Alerter instance = null;

    // Phrases waiting to be played, each a String[] of resource names
    private Vector queue = new Vector();
    /**
     * Kept for cue -1, which repeats the most recent phrase of any kind.
     */
    private String[] lastPhrase = null;
    private Player player = null;
    private boolean playing = false;
    private boolean running = false;
    private Thread thread = null;

    // Spoken distances in metres; a distance is announced as the nearest of these.
    private static final int[] distances = new int[] {
        50, 100, 150, 200, 300, 400, 500, 600, 700, 800, 1000, 1500, 2000
    };

    private Alerter() {
    }

    public static Alerter getInstance() {
        if (instance == null) {
            instance = new Alerter();
        }
        return instance;
    }

    /** Starts the player thread and plays cue id (40 is the start-up sound). */
    public void start(byte id, byte mode) {
        // Only one player thread is started; calling start again only plays the cue.
        synchronized (this) {
            if (!running) {
                running = true;
                thread = new Thread(this);
                thread.start();
            }
        }
        // Comes after running is set, because play refuses while not running.
        sendRequest(id, mode);
    }

    /** Stops the thread and whatever is playing; queued phrases are dropped. */
    public void stop() {
        synchronized (this) {
            running = false;
            // Clearing the queue and notifying under the lock lets run wake up and return.
            queue.removeAllElements();
            notifyAll();
        }
        closePlayer();
    }

    /**
     * Plays cue id: 36 arrival, 39 warning (wrong way, GPS lost), 40 start-up, 41 incoming message,
     * 54 roaming, 55 traffic ahead; -1 repeats the last phrase. Mode 1 interrupts what is playing,
     * mode 0 plays after it. Returns false when nothing could be queued.
     */
    public boolean sendRequest(byte id, byte mode) {
        // Before any phrase has played, -1 gives null and play returns false.
        String[] phrase = (id == -1) ? lastPhrase : new String[] { "/cue" + id + ".wav" };
        return play(phrase, mode == 1);
    }

    public boolean isBusy() {
        synchronized (this) {
            // A phrase that is queued but not started also counts, so waiting callers are not
            // released between phrases.
            return playing || queue.size() > 0;
        }
    }

    /** Announces the turn itself, when it is reached. */
    public void alertTurn(TurnInstruction turn) {
        if (Settings.beepInstructions) {
            play(new String[] { "/beepTurn.wav" }, true);
        } else {
            play(new String[] { getTurnSound(turn) }, true);
        }
    }

    /** Announces the turn followed closely by the next one ("... then ..."). */
    public void alertTurnWithAlt(TurnInstruction turn, TurnInstruction alt) {
        if (Settings.beepInstructions) {
            play(new String[] { "/beepTurn.wav" }, true);
        } else {
            play(new String[] { getTurnSound(turn), "/then.wav", getTurnSound(alt) }, true);
        }
    }

    /** Announces the turn ahead with the distance to it in metres. */
    public void alertDistance(TurnInstruction turn, int distance) {
        if (Settings.beepInstructions) {
            play(new String[] { "/beep.wav" }, true);
        } else {
            play(new String[] { getDistanceSound(distance), getTurnSound(turn) }, true);
        }
    }

    public void alertDistanceWithAlt(TurnInstruction turn, int distance, TurnInstruction alt) {
        if (Settings.beepInstructions) {
            play(new String[] { "/beep.wav" }, true);
        } else {
            play(new String[] { getDistanceSound(distance), getTurnSound(turn), "/then.wav",
                    getTurnSound(alt) }, true);
        }
    }

    /**
     * The length of the announcement, about one unit per sound played. Callers scale it by the
     * speed and start the alert that much earlier. isAlt counts the whole "turn, then turn"
     * phrase. A beep takes no noticeable time.
     */
    public int getTurnDistance(TurnInstruction turn, boolean forDistanceAlert, boolean isAlt) {
        if (Settings.beepInstructions) {
            return 0;
        }
        // Counts the distance sound plus either one turn sound or "turn, then, turn". For example,
        // alertDistanceWithAlt gives 1 + 3 = 4.
        return (forDistanceAlert ? 1 : 0) + (isAlt ? 3 : 1);
    }

    private static String getDistanceSound(int distance) {
        // Picks the nearest step; on a tie the smaller one is kept because of the strict <. So 125
        // gives 100, 1200 gives 1000, 0 gives 50 and 5000 gives 2000.
        int best = distances[0];
        for (int i = 1; i < distances.length; i++) {
            if (Math.abs(distances[i] - distance) < Math.abs(best - distance)) {
                best = distances[i];
            }
        }
        return "/dist" + best + ".wav";
    }

    /**
     * The sound for a turn: one per turn type, with R or L for the side where it matters; a
     * roundabout and a fork carry the exit to take.
     */
    private static String getTurnSound(TurnInstruction turn) {
        int code = turn.getCode();
        // Side 2 is right; any other value is left.
        String side = turn.getSide() == 2 ? "R" : "L";
        switch (code) {
        case 4:
        case 8:
        case 16:
        case 20:
        case 24:
            return "/turn" + code + side + ".wav";
        case 32:
            // The exit is clamped to 1..9, the roundabout sounds available.
            return "/roundabout" + Math.max(1, Math.min(9, turn.exit)) + ".wav";
        case 36:
            // counted from the side the text counts from (see TurnInstruction.getInstructionText)
            boolean right = ((turn.exit + 1) > (turn.exitCount + (turn.getSide() == 2 ? 0 : 1)) / 2);
            int n = right ? turn.exitCount - turn.exit : turn.exit + 1;
            return "/fork" + (right ? "R" : "L") + Math.max(1, Math.min(4, n)) + ".wav";
        default:
            return "/turn" + code + ".wav";
        }
    }

    private boolean play(String[] phrase, boolean interrupt) {
        if (phrase == null) {
            return false;
        }
        synchronized (this) {
            if (!running) {
                return false;
            }
            if (interrupt) {
                queue.removeAllElements();
            }
            queue.addElement(phrase);
            // Set for every queued phrase, cues included.
            lastPhrase = phrase;
            notifyAll();
        }
        // closePlayer sets playing to false, so the running phrase stops before its next sound and
        // run takes the new one.
        if (interrupt) {
            closePlayer();
        }
        return true;
    }

    public void run() {
        while (true) {
            String[] phrase;
            synchronized (this) {
                // The wait is in a loop so conditions are rechecked after every wake-up; an
                // interrupt is ignored.
                while (running && queue.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                    }
                }
                if (!running) {
                    return;
                }
                phrase = (String[]) queue.elementAt(0);
                queue.removeElementAt(0);
                // Set under the same lock as the dequeue, so isBusy never sees the queue empty and
                // playing false in between.
                playing = true;
            }
            for (int i = 0; i < phrase.length; i++) {
                synchronized (this) {
                    // an interrupting alert cleared the queue and closed the player
                    if (!running || (i > 0 && !playing)) {
                        break;
                    }
                }
                playSound(phrase[i]);
            }
            synchronized (this) {
                playing = false;
            }
        }
    }

    /** Plays one resource and waits until it ends, fails or is closed. */
    private void playSound(String name) {
        Player p = null;
        try {
            // A missing resource is skipped and the phrase goes on with its next sound.
            InputStream in = getClass().getResourceAsStream(name);
            if (in == null) {
                return;
            }
            p = Manager.createPlayer(in, "audio/x-wav");
            p.addPlayerListener(this);
            p.realize();
            p.prefetch();
            synchronized (this) {
                // Published before start so closePlayer and the listener can match this player.
                player = p;
                playing = true;
            }
            p.start();
            synchronized (this) {
                // the listener clears player at the end; 10 s caps a clip that never reports it
                long end = System.currentTimeMillis() + 10000L;
                while (player == p && running && System.currentTimeMillis() < end) {
                    // The 500 ms timeout lets the running flag and the 10 s cap be checked even
                    // without a notify.
                    wait(500L);
                }
            }
        } catch (Exception ex) {
            Lightpilot.logError("Alerter " + name, ex);
        } finally {
            synchronized (this) {
                // Cleared only if still this player; closePlayer or the listener may already have
                // cleared it.
                if (player == p) {
                    player = null;
                }
            }
            if (p != null) {
                p.close();
            }
        }
    }

    public void playerUpdate(Player p, String event, Object data) {
        // STOPPED and CLOSED count as an end too. Events from a player that has already been
        // replaced only wake the waiter.
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)
                || PlayerListener.CLOSED.equals(event) || PlayerListener.STOPPED.equals(event)) {
            synchronized (this) {
                if (player == p) {
                    player = null;
                }
                notifyAll();
            }
        }
    }

    /** Stops the sound being played; an interrupted phrase is not continued. */
    private void closePlayer() {
        Player p;
        synchronized (this) {
            p = player;
            player = null;
            playing = false;
            notifyAll();
        }
        if (p != null) {
            try {
                // Errors on close are ignored; the player has already been detached.
                p.close();
            } catch (Exception ex) {
            }
        }
    }
}
