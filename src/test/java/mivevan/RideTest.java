/*
 * Drives the game's rides frame by frame on the test thread: the game loop is held before each
 * test, start opens a level through the level picker, frame replays one step of GameCanvas.run,
 * and the tests check body positions, screen state, saved data and painted colours. Every test
 * must begin with start, because frame reads screen.world and screen.state. releaseTheLoop puts
 * the canvas back in the level picker (state 8) and restarts the loop, so the next test finds the
 * game where start expects it.
 */
package mivevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.Body;
import unnamed.BodyPair;
import unnamed.Quantizer;
import unnamed.Vec2;

/**
 * Rides through LevelScreen and TrackView as the level picker builds them. The game loop is held
 * (hideNotify) and the frames are stepped here the way GameCanvas.run steps a ride, each followed
 * by a paint into an offscreen image, so that rides run faster than real time and the same way
 * every time.
 */
public class RideTest {
    /**
     * The game's canvas; its fields are read and written directly from the test thread while the
     * loop is held.
     */
    private GameCanvas canvas;
    private LevelScreen screen;
    /**
     * Offscreen 320x240 target for each paint; painted scans it.
     */
    private Image image;

    @Before
    public void holdTheLoop() {
        canvas = Emulator.canvas();
        image = Image.createImage(320, 240);
        // hideNotify on the event thread stops the game loop, so only frame below advances the
        // world.
        Emulator.onEventThread(() -> canvas.hideNotify());
        screen = canvas.levelScreen;
    }

    @After
    public void releaseTheLoop() {
        Emulator.onEventThread(() -> {
            canvas.levelGrid.init();
            canvas.state = 8;
            canvas.showNotify();
        });
    }

    /** Opens the level in the level picker and selects it, as a user does. */
    private void start(int level) {
        // Levels are numbered from 1 in groups of ten per world: level 23 gives world 2 and slot
        // 2.
        canvas.world = (level - 1) / 10;
        // Unlocking the slot first lets the picker open it whatever the saved progress is.
        canvas.saveData.unlocked[canvas.world][(level - 1) % 10] = 1;
        canvas.state = 8;
        canvas.levelGrid.init();
        canvas.levelGrid.selected = (level - 1) % 10;
        // Releasing the select key (-5) in state 8 opens the chosen level, and the ride starts in
        // state 7.
        canvas.keyReleased(-5);
        assertEquals(7, canvas.state);
        assertEquals(level, screen.levelIndex);
    }

    /** One frame of a ride as GameCanvas.run has it, then the paint (every tenth while riding). */
    private void frame() {
        switch (screen.state) {
            case 7:
                // Twenty frames make one second on the clock, so 20 * seconds frames are a ride of
                // that length.
                screen.frameCount++;
                if (screen.frameCount % 20 == 0) {
                    screen.timeSeconds++;
                }
                screen.world.step();
                if (screen.frameCount % 2 == 0) {
                    // Keys reach the bike only on even frames, as in the game loop.
                    screen.world.handleKey(screen.keyCode);
                }
                break;
            // State 9 follows a crash and state 10 the finish; the world keeps stepping in both.
            case 9:
                screen.world.step();
                break;
            case 10:
                if (screen.pauseCount <= 0) {
                    screen.world.step();
                }
                break;
        }
        // While riding, only every tenth frame is painted, which keeps long rides fast.
        if (screen.state != 7 || screen.frameCount % 10 == 0) {
            canvas.paint(image.getGraphics());
        }
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    private void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }

    /**
     * First body whose shape has the given type, or null if there is none.
     */
    private Body body(int type) {
        Body[] bodies = screen.world.getBodies();
        for (int i = 0; i < screen.world.getBodyCount(); i++) {
            if (bodies[i].getShape().getType() == type) {
                return bodies[i];
            }
        }
        return null;
    }

    /** A player's hand: Right up to a cruising speed, Up when the nose dips, Down when it rears. */
    private boolean rideToTheFlag(int seconds) {
        Body bike = screen.world.bike;
        // Stops early once the ride leaves state 7, at the flag or in a crash.
        for (int n = 0; n < seconds * 20 && screen.state == 7; n++) {
            int before = bike.getPosition().xAsInt();
            frame();
            // Rotation in degrees, folded to -180..180: TURN / 2 gives 180, and 3 * TURN / 4 gives
            // 270, which becomes -90.
            int angle = (int) ((long) bike.getRotation() * 360 / Quantizer.TURN);
            angle = angle > 180 ? angle - 360 : angle;
            // Right is held only while the bike moved 7 px or less in the last frame; faster than
            // that it rolls without throttle.
            int key = bike.getPosition().xAsInt() - before > 7 ? 0 : -4;
            // A tilt past 30 degrees calls for Up and one past -50 for Down, overriding the
            // throttle.
            key = angle > 30 ? -1 : angle < -50 ? -2 : key;
            // The key changes only when the choice differs from the one the screen holds; key 0
            // just releases the old one.
            if (key != screen.keyCode) {
                canvas.keyReleased(screen.keyCode);
                if (key != 0) {
                    canvas.keyPressed(key);
                }
            }
        }
        canvas.keyReleased(screen.keyCode);
        // State 10 means the flag was reached.
        return screen.state == 10;
    }

    /**
     * True when any pixel of rows top to bottom - 1 has exactly this colour, with alpha ignored.
     */
    private boolean painted(int rgb, int top, int bottom) {
        int[] row = new int[320];
        for (int y = top; y < bottom; y++) {
            image.getRGB(row, 0, 320, 0, y, 320, 1);
            for (int x = 0; x < 320; x++) {
                if ((row[x] & 0xffffff) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theBikeDropsOnTheTrackAndTheKeysDriveIt() {
        start(1);
        BodyPair track = screen.world.getContactGraph();
        int left = track.getStart(0).xAsInt();
        int right = track.getEnd(track.getCount() - 1).xAsInt();
        assertTrue("the flag stands at the far end", screen.world.flagX > right - 400);
        frames(40);
        Body bike = screen.world.bike;
        assertEquals(7, screen.state);
        assertTrue("near the left end", bike.getPosition().xAsInt() - left < 100);
        // With y growing downwards, the bike's centre must sit within 20 px of 30 px above the
        // track's first point.
        assertTrue("resting, not falling", Math.abs(bike.getPosition().y - track.getStart(0).y + (30 << 12)) < 20 << 12);

        int x = bike.getPosition().x;
        hold(-4, 30);
        assertTrue("Right drives it forward", bike.getPosition().x - x > 40 << 12);
        // Each key is tried on a freshly started level, so motion from the last try does not
        // count.
        start(1);
        frames(40);
        bike = screen.world.bike;
        x = bike.getPosition().x;
        hold(-3, 40);
        assertTrue("Left backs it", bike.getPosition().x < x - (10 << 12));

        start(1);
        frames(40);
        Body front = body(0);
        Body rear = body(2);
        hold(-1, 24);
        // Smaller y is higher on the screen, so the front is at least 4 px above the rear.
        assertTrue("Up lifts the front", front.getPosition().y < rear.getPosition().y - (4 << 12));

        canvas.paint(image.getGraphics());
        canvas.pointerPressed(screen.touchRightX + 5, screen.touchY + 5);
        assertEquals("the right touch button", -4, screen.keyCode);
        canvas.pointerReleased(screen.touchRightX + 5, screen.touchY + 5);
        // Lifting the finger leaves keyCode at -11111, the value it holds when no key is down.
        assertEquals(-11111, screen.keyCode);
        assertTrue("the minimap draws the track", painted(0x020209, 20, 120));

        canvas.keyPressed(-7);
        canvas.keyReleased(-7);
        assertEquals("Back returns to the level picker", 8, canvas.state);
    }

    @Test
    public void downPressesTheBikeDown() {
        int[] drop = new int[2];
        for (int k = 0; k < 2; k++) {
            start(1);
            frames(40);
            for (int t = 0; t < 3; t++) {
                Body part = body(t);
                // All three bodies of types 0 to 2 are raised 200 px together, so the bike falls
                // freely during the hold.
                Vec2 up = new Vec2(part.getPosition());
                up.y -= 200 << 12;
                part.setPosition(up);
            }
            int y = screen.world.bike.getPosition().y;
            hold(k == 0 ? -2 : -4, 10);
            drop[k] = screen.world.bike.getPosition().y - y;
        }
        assertTrue("Down falls faster than Right", drop[0] > drop[1]);
    }

    @Test
    public void theClockCountsEachSecondInTheGameLoop() {
        start(1);
        // Here the real loop runs, showing that it counts seconds the same way frame does.
        Emulator.onEventThread(() -> canvas.showNotify());
        Emulator.waitFor(() -> screen.timeSeconds >= 2);
        Emulator.onEventThread(() -> canvas.hideNotify());
        assertTrue(screen.frameCount >= 40);
    }

    @Test
    public void finishingShowsTheResultUnlocksTheNextLevelAndKeepsTheBestTime() {
        start(3);
        // Clearing level 4's unlock and level 3's best time makes the asserts below prove that
        // finishing writes both.
        canvas.saveData.unlocked[0][3] = 0;
        canvas.saveData.times[0][2] = 0;
        assertTrue(rideToTheFlag(60));
        // Gives the finish pause time to run out and the result menu to appear.
        frames(22);
        assertEquals("cursor on next", 2, screen.menuIndex);
        assertEquals("menu, retry and next", 2, screen.menuMax);
        assertEquals(1, canvas.saveData.unlocked[0][3]);
        int time = screen.timeSeconds;
        assertTrue(time > 0);
        assertEquals(time, canvas.saveData.times[0][2]);
        // A new SaveData reads the stored values, so the result was saved, not only kept in
        // memory.
        SaveData restarted = new SaveData();
        assertEquals(1, restarted.unlocked[0][3]);
        assertEquals(time, restarted.times[0][2]);

        // Left moves the cursor from next to retry and Right moves it back before select.
        canvas.keyReleased(-3);
        assertEquals(1, screen.menuIndex);
        canvas.keyReleased(-4);
        canvas.keyReleased(-5);
        assertEquals("next starts level 4", 4, screen.levelIndex);
        assertEquals(7, screen.state);
    }

    @Test
    public void aCrashShowsTheBlastAndRestartsTheLevel() {
        for (int k = 0; k < 2; k++) {
            start(2);
            frames(40);
            BodyPair track = screen.world.getContactGraph();
            Body frame = screen.world.bike;
            Vec2 to = new Vec2(track.getEnd(1));
            // The first pass drops the frame onto the end of track segment 1; the second drops it
            // 600 px below that point.
            to.y += k == 0 ? 0 : 600 << 12;
            frame.setPosition(to);
            frames(2);
            assertEquals(k == 0 ? "the frame touched the track" : "the bike fell off", 9, screen.state);
            frames(3);
            assertTrue("the blast", painted(blastColour(), 0, 240));
            // After these 45 frames the level has started again with its clock at zero.
            frames(45);
            assertEquals("restarted", 7, screen.state);
            assertEquals(0, screen.timeSeconds);
        }
    }

    /**
     * Colour of blast1.png's top left pixel, the colour painted looks for while the blast shows.
     */
    private static int blastColour() {
        try {
            Image blast = Image.createImage("/blast1.png");
            int[] rgb = new int[1];
            blast.getRGB(rgb, 0, 1, 0, 0, 1, 1);
            return rgb[0] & 0xffffff;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void everyLevelCanBeRiddenToItsFlag() {
        for (int level = 1; level <= 40; level++) {
            start(level);
            assertTrue("level " + level, rideToTheFlag(120));
            frames(22);
            // After level 40 there is no next level, so its result menu stops at retry.
            assertEquals("level " + level, level < 40 ? 2 : 1, screen.menuMax);
        }
    }
}
