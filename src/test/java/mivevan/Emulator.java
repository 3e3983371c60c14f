package mivevan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the game in MicroEmulator's headless host, 320x240 with pointer input and its record
 * store in memory, as a user would start it, and hands the tests its canvas. The game loop runs
 * on the emulator's event thread; tests act on it through onEventThread, and wait for what they
 * expect with waitFor.
 */
final class Emulator {
    private static crazybiker midlet;

    private Emulator() {
    }

    static synchronized crazybiker midlet() {
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "320", "240", "--appclassloader", "system", "mivevan.crazybiker"});
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof crazybiker && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
            midlet = (crazybiker) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static GameCanvas canvas() {
        MIDlet m = midlet();
        return (GameCanvas) Display.getDisplay(m).getCurrent();
    }

    /** Runs the action on the event thread, between two frames of the game loop, and waits for it. */
    static void onEventThread(Runnable action) {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        midlet().getDisplay().callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        if (!done[0]) {
            throw new AssertionError("the event thread did not run the action");
        }
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to ten seconds for the condition, and fails the test if it never holds. */
    static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
