package mivevan;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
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
            sleep(20);
        }
    }

    /** Presses and releases a key, as the game sees it. */
    static void key(int code) {
        GameCanvas c = canvas();
        onEventThread(() -> {
            c.keyPressed(code);
            c.keyReleased(code);
        });
    }

    /** Finger down at the first point, dragged through the others, lifted at the last. */
    static void touch(int... xy) {
        GameCanvas c = canvas();
        onEventThread(() -> {
            c.pointerPressed(xy[0], xy[1]);
            for (int i = 2; i < xy.length; i += 2) {
                c.pointerDragged(xy[i], xy[i + 1]);
            }
            c.pointerReleased(xy[xy.length - 2], xy[xy.length - 1]);
        });
    }

    /** Brings the game to its main menu with its Back key. */
    static GameCanvas toMenu() {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            GameCanvas c = canvas();
            onEventThread(() -> {
                if (c.state != 0 && c.state != 2 && c.state != 3) {
                    c.keyPressed(-7);
                    c.keyReleased(-7);
                }
            });
            if (c.state == 3) {
                return c;
            }
            sleep(50);
        }
        throw new AssertionError("the main menu was not reached");
    }

    /** Exits the game through its Exit prompt unless it shows its logo; returns the new game's canvas. */
    static GameCanvas freshStart() {
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet && canvas().state != 0) {
            toMenu();
            key(-7);
            key(-5);
        }
        return canvas();
    }

    /** What the canvas paints now, as 320x240 RGB pixels. */
    static int[] screen() {
        GameCanvas c = canvas();
        int[] screen = new int[320 * 240];
        onEventThread(() -> {
            Image shot = Image.createImage(320, 240);
            c.paint(shot.getGraphics());
            shot.getRGB(screen, 0, 320, 0, 0, 320, 240);
        });
        return screen;
    }

    /** Whether what the canvas paints now shows the whole image with its top left corner at x, y. */
    static boolean shows(String image, int x, int y) throws Exception {
        Image i = Image.createImage(image);
        int w = i.getWidth();
        int[] screen = screen();
        int[] pixels = new int[w * i.getHeight()];
        i.getRGB(pixels, 0, w, 0, 0, w, i.getHeight());
        for (int p = 0; p < pixels.length; p++) {
            if (pixels[p] != screen[(y + p / w) * 320 + x + p % w]) {
                return false;
            }
        }
        return true;
    }

    /** The text the message box has laid out in its lines, without white space. */
    static String shownText(MessageBox box) throws Exception {
        Field lines = MessageBox.class.getDeclaredField("lines");
        Field count = MessageBox.class.getDeclaredField("lineCount");
        lines.setAccessible(true);
        count.setAccessible(true);
        String text = "";
        for (int i = 0; i < count.getInt(box); i++) {
            text += ((String[]) lines.get(box))[i];
        }
        return text.replaceAll("\\s", "");
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
