package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.Widget;

/**
 * Delivers delayed commands on its own thread. A command is a (target, id) pair: screens, menus and
 * EditField (all ResponseListeners) get it through onCommand, other widgets through handleCommand.
 * Every entry is one-shot; handlers that repeat schedule themselves again. Created first in
 * Lightpilot.initialize as Lightpilot.dispatcher.
 */
public class EventDispatcher extends Thread {
    // Pending entries, kept in due-time order: {Long due, Short id, target}
    private Vector pending = new Vector();
    private boolean running = true;

    public EventDispatcher() {
        // The thread starts here, so entries scheduled right after construction are already
        // served.
        start();
    }

    /**
     * Delivers command id to target after delayMs milliseconds. An entry already pending for the
     * same pair stays; callers that want a single one cancel first.
     */
    public void schedule(long delayMs, short id, Object target) {
        // A null target is dropped, since deliver would have nothing to call.
        if (target == null) {
            return;
        }
        Object[] entry = new Object[] { new Long(System.currentTimeMillis() + delayMs), new Short(id), target };
        synchronized (this) {
            long due = ((Long) entry[0]).longValue();
            int i = 0;
            int size = pending.size();
            // With <=, an entry lands after every one due at the same time, so equal due times
            // fire in scheduling order.
            while (i < size && ((Long) ((Object[]) pending.elementAt(i))[0]).longValue() <= due) {
                i++;
            }
            pending.insertElementAt(entry, i);
            // Wakes run so it recomputes its wait when the new entry is due earlier than the old
            // head.
            notify();
        }
    }

    /**
     * Posts an event from a system callback thread (the incoming-SMS listener), so it is handled
     * here rather than on the caller's thread.
     */
    public void postDelayed(long delayMs, short id, Object target) {
        schedule(delayMs, id, target);
    }

    /** Drops every pending delivery of command id to target. */
    public void cancel(Object target, short id) {
        synchronized (this) {
            // Runs backwards so removals do not shift entries still to be checked; targets match
            // by identity.
            for (int i = pending.size() - 1; i >= 0; i--) {
                Object[] entry = (Object[]) pending.elementAt(i);
                if (entry[2] == target && ((Short) entry[1]).shortValue() == id) {
                    pending.removeElementAt(i);
                }
            }
        }
    }

    /** Stops the thread; pending entries are dropped and nothing fires afterwards. */
    public void shutdown() {
        synchronized (this) {
            running = false;
            pending.removeAllElements();
            notify();
        }
    }

    public void run() {
        while (true) {
            Object[] entry = null;
            synchronized (this) {
                while (running && entry == null) {
                    // wait(0) blocks until notify when nothing is pending.
                    long wait = 0;
                    if (pending.size() > 0) {
                        Object[] first = (Object[]) pending.elementAt(0);
                        wait = ((Long) first[0]).longValue() - System.currentTimeMillis();
                        if (wait <= 0) {
                            pending.removeElementAt(0);
                            entry = first;
                            break;
                        }
                    }
                    try {
                        // An interrupt only loops back and recomputes the wait.
                        wait(wait);
                    } catch (InterruptedException ex) {
                    }
                }
                if (!running) {
                    return;
                }
            }
            // Delivered outside the lock so handlers may call schedule or cancel; an entry already
            // taken out can no longer be cancelled.
            deliver(entry[2], ((Short) entry[1]).shortValue());
        }
    }

    private void deliver(Object target, short id) {
        try {
            if (target instanceof se.pridatra.lp.com.ResponseListener) {
                ((se.pridatra.lp.com.ResponseListener) target).onCommand(id);
            } else if (target instanceof Widget) {
                ((Widget) target).handleCommand(id);
            }
        } catch (Throwable t) {
            // A failing handler is logged, and the thread keeps serving later entries.
            Lightpilot.logError("EventDispatcher " + id, t);
        }
    }
}
