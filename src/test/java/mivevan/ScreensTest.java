/*
 * Drives GameCanvas through the emulator with key codes and touches, and checks its state codes: 3
 * for the main menu, 13 for the room picker, 8 for the level picker, 5 and 6 for help and about, 4
 * for the exit prompt and 7 for a started level. open selects a main menu item on the event thread
 * and presses -5. rooms() builds on it and returns only once the room grid's stateCode is 12.
 * Tests that change save data or menu fields put them back in finally blocks.
 */
package mivevan;

import static mivevan.Emulator.key;
import static mivevan.Emulator.screen;
import static mivevan.Emulator.touch;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScreensTest {
    /** Main menu item i (Play, Help, About, Sound) lies at x 160, y 110 + 33 i. */
    private static GameCanvas open(int item) {
        GameCanvas c = Emulator.toMenu();
        Emulator.onEventThread(() -> c.menuController.menu.setSelected(item));
        key(-5);
        return c;
    }

    private static GameCanvas rooms() {
        GameCanvas c = open(0);
        assertEquals(13, c.state);
        Emulator.waitFor(() -> c.roomGrid.stateCode == 12);
        return c;
    }

    @Test
    public void mainMenuMovesOpensAndTogglesSound() {
        GameCanvas c = Emulator.toMenu();
        LevelMenu menu = c.menuController.menu;
        Emulator.onEventThread(() -> menu.setSelected(0));
        assertEquals(Arrays.asList("Play", "Help", "About"), Arrays.asList(c.menuController.labels).subList(0, 3));
        // Key -2 moves 0 to 1 and -1 moves back to 0; inside the loop, -1 from 0 wraps round to
        // the Sound item at 3.
        key(-2);
        assertEquals(1, menu.getSelected());
        key(-1);
        boolean sound = c.midlet.soundOn;
        // Two passes toggle sound twice, so soundOn ends as it began; each pass also checks that a
        // touch on row 0 opens Play and that -7 returns to the menu.
        for (int i = 0; i < 2; i++) {
            key(-1);
            assertEquals(3, menu.getSelected());
            key(-5);
            sound = !sound;
            assertEquals(sound, c.midlet.soundOn);
            assertEquals(sound ? "Sound Off" : "Sound On", c.menuController.labels[3]);
            assertEquals(3, c.state);
            touch(160, 110);
            assertEquals(13, c.state);
            key(-7);
        }
        // a longer list scrolls, and a touch takes the item that its row shows
        String[] labels = c.menuController.labels;
        // The five-item menu is built on the event thread, and the originals stay in locals so the
        // finally block can restore them.
        Emulator.onEventThread(() -> {
            c.menuController.labels = new String[] {labels[0], labels[1], labels[2], labels[3], "Exit"};
            c.menuController.menu = new LevelMenu(c, 5);
        });
        try {
            // Up from the first item wraps to Exit and scrolls, so the row at y 110 shows Help and
            // the touch opens state 5, not Play.
            key(-1);
            touch(160, 110);
            assertEquals(5, c.state);
        } finally {
            Emulator.onEventThread(() -> {
                c.menuController.labels = labels;
                c.menuController.menu = menu;
            });
        }
        key(-7);
        assertEquals(3, c.state);
    }

    @Test
    public void helpAndAboutShowTheirTextScrollAndGoBack() throws Exception {
        GameCanvas c = open(1);
        assertEquals(5, c.state);
        assertEquals("HELP", c.messageBox.currentText);
        assertEquals(Messages.messages[4].replaceAll("\\s", ""), Emulator.shownText(c.messageBox));
        // Screen snapshots check scrolling: -2 scrolls down and -1 back, and a 20 px upward drag
        // gives the same view as one key press, the reverse drag the top again.
        int[] top = screen();
        key(-2);
        int[] down = screen();
        assertFalse(Arrays.equals(top, down));
        key(-1);
        assertArrayEquals(top, screen());
        touch(160, 150, 160, 130);
        assertArrayEquals(down, screen());
        touch(160, 130, 160, 150);
        assertArrayEquals(top, screen());
        key(-7);
        assertEquals(3, c.state);
        // With pointerEnabled off, help shows Messages.messages[3] instead of [4].
        c.pointerEnabled = false;
        try {
            open(1);
            assertEquals(Messages.messages[3].replaceAll("\\s", ""), Emulator.shownText(c.messageBox));
        } finally {
            c.pointerEnabled = true;
        }
        key(-7);
        // y 176 is item 2, About, by the rule on open: 110 + 33 × 2.
        touch(160, 176);
        assertEquals(6, c.state);
        assertEquals("About Us", c.messageBox.currentText);
        assertEquals(Messages.messages[2].replaceAll("\\s", ""), Emulator.shownText(c.messageBox));
        key(-7);
        assertEquals(3, c.state);
    }

    @Test
    public void exitAsksThenSavesAndEndsTheMidlet() {
        GameCanvas c = Emulator.toMenu();
        crazybiker midlet = Emulator.midlet();
        // -7 on the main menu opens the exit prompt and -7 again cancels it; a touch at 300, 220
        // opens the same prompt.
        key(-7);
        assertEquals(4, c.state);
        assertEquals("Exit App", c.messageBox.currentText);
        key(-7);
        assertEquals(3, c.state);
        touch(300, 220);
        assertEquals(4, c.state);
        // The flag is set on the event thread before -5 confirms the exit, so a new SaveData
        // reading it back shows that exiting saved it.
        Emulator.onEventThread(() -> c.saveData.unlocked[2][0] = 1);
        key(-5);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(1, new SaveData().unlocked[2][0]);
        // The old midlet is no longer current, and Emulator.canvas gives a new canvas back at
        // state 0.
        GameCanvas fresh = Emulator.canvas();
        assertNotSame(c, fresh);
        assertEquals(0, fresh.state);
    }

    @Test
    public void roomPickerHasFourRoomsAndOpensOnlyOpenOnes() throws Exception {
        GameCanvas c = rooms();
        RoomGrid grid = c.roomGrid;
        // -3 from room 0 wraps to 3, and -4 twice goes 3, 0, 1.
        key(-3);
        assertEquals(3, grid.selected);
        key(-4);
        key(-4);
        assertEquals(1, grid.selected);
        // With room 1 locked, -5 leaves the picker in state 13; unlocking it removes the lock
        // image with no input.
        Emulator.onEventThread(() -> c.saveData.unlocked[1][0] = 0);
        key(-5);
        assertEquals(13, c.state);
        // the room's lock lies 50 px down its 140 px tile, which starts at x 90, y 50
        assertTrue(Emulator.shows("/room_lvl_lock.png", 140, 100));
        Emulator.onEventThread(() -> c.saveData.unlocked[1][0] = 1);
        assertFalse(Emulator.shows("/room_lvl_lock.png", 140, 100));
        // x 160 lies in the tile from x 90 to 230, so the touch opens room 1 as world 1; -7 later
        // returns with the selection kept.
        touch(160, 120);
        assertEquals(8, c.state);
        assertEquals(1, c.world);
        key(-7);
        assertEquals(13, c.state);
        assertEquals(1, grid.selected);
        key(-7);
        assertEquals(3, c.state);
    }

    @Test
    public void levelPickerMovesShowsLocksAndStartsOpenLevels() throws Exception {
        GameCanvas c = rooms();
        key(-5);
        assertEquals(8, c.state);
        assertEquals(0, c.world);
        LevelGrid grid = c.levelGrid;
        Emulator.waitFor(() -> grid.stateCode == 12);
        // Row 0 of unlocked is copied so the finally block can undo the locks set below.
        int[] saved = c.saveData.unlocked[0].clone();
        try {
            key(-3);
            assertEquals(9, grid.selected);
            key(-4);
            key(-2);
            assertEquals(4, grid.selected);
            key(-1);
            key(-1);
            assertEquals(8, grid.selected);
            Emulator.onEventThread(() -> Arrays.fill(c.saveData.unlocked[0], 1, 3, 0)); // levels 2 and 3 locked
            // cells are 40 px with 71 px between columns, from x 27, y 40
            touch(118, 60);
            assertEquals(1, grid.selected);
            key(-5);
            assertEquals(8, c.state);
            assertTrue(Emulator.shows("/lvl_lock.png", 98, 40));
            Emulator.onEventThread(() -> c.saveData.unlocked[0][1] = 1);
            assertFalse(Emulator.shows("/lvl_lock.png", 98, 40));
            // A press in cell 0 dragged to x 189, inside column 2 (169 to 209), highlights cell 2;
            // releasing there starts nothing, as level index 2 is still locked.
            Emulator.onEventThread(() -> {
                c.pointerPressed(47, 60);
                c.pointerDragged(189, 60);
            });
            assertTrue(grid.highlight);
            assertEquals(2, grid.selected);
            Emulator.onEventThread(() -> c.pointerReleased(189, 60));
            assertEquals(8, c.state);
            key(-7);
            assertEquals(13, c.state);
            assertEquals(0, c.roomGrid.selected);
            key(-5);
            key(-5);
            assertEquals(7, c.state);
            assertEquals(1, c.levelScreen.levelIndex);
        } finally {
            System.arraycopy(saved, 0, c.saveData.unlocked[0], 0, 10);
        }
    }

    @Test
    public void pauseAndHideStopTheLoopAndShowResumesIt() {
        GameCanvas c = rooms();
        // Each stop pairs with the resume at the same index; while stopped, the swipe changes
        // neither selected nor scrollDir within 400 ms.
        Runnable[] stops = {c::hideNotify, c.midlet::pauseApp};
        // a phone that pauses the MIDlet starts it again with no showNotify
        Runnable[] resumes = {c::showNotify, c.midlet::startApp};
        for (int i = 0; i < stops.length; i++) {
            int room = i;
            Emulator.onEventThread(stops[i]);
            try {
                // a long swipe to the left starts a page animation that the loop plays
                touch(200, 120, 120, 120, 40, 120);
                Emulator.sleep(400);
                assertEquals(room, c.roomGrid.selected);
                assertEquals(0, c.roomGrid.scrollDir);
            } finally {
                Emulator.onEventThread(resumes[i]);
            }
            // After the resume the swipe plays: the selection moves one room right with scrollDir
            // -1, from 0 to 1 on the first pass and 1 to 2 on the second.
            Emulator.waitFor(() -> c.roomGrid.selected == room + 1 && c.roomGrid.scrollDir == -1);
        }
    }
}
