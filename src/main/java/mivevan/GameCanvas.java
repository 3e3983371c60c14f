/*
 * Runs a full-screen MIDP game screen whose integer state picks what paint draws and which helper
 * receives input: the message box, the main menu, the level screen, or the level and room grids. A
 * loop rescheduled through Display.callSerially advances the active screen's logic at most once
 * per 50 ms frame and then requests a repaint. Key codes are normalized, tracked as held soft
 * buttons for the button images, and mostly acted on when released. Touch events are hit-tested
 * and turned into the same key codes, so helpers see one input path. Drawing stays inside a
 * logical area of at most 320 by 240 pixels, and the rest of the display is filled dark.
 */
package mivevan;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts both as the Runnable handed to callSerially and as the command listener for the touch-only
 * Back command; every screen helper is constructed with this canvas as its argument.
 */
public final class GameCanvas
extends Canvas
implements Runnable, CommandListener {
    /**
     * Owning MIDlet; supplies the Display that schedules run, and starts and stops sound.
     */
    public crazybiker midlet;
    /**
     * Created at most once, on the first showNotify, and never cleared, so later shows rely on the
     * callSerially loop already running rather than starting another thread.
     */
    private Thread thread;
    /**
     * True from showNotify until hideNotify; run only advances frames while it is set, and
     * otherwise waits on this object's monitor.
     */
    private boolean running = false;
    boolean hidden;
    /**
     * Frame pacing: run works only when now minus lastTime reaches frameDelay, which is 50 ms, so
     * there are at most 20 logic steps and repaints per second.
     */
    private long now;
    private long lastTime;
    private long frameDelay;
    /**
     * Cleared on every pointer press and set once a gesture becomes a drag, so the following
     * release is not taken as a tap on a soft-key zone.
     */
    boolean dragged = false;
    /**
     * Requires both pointer press and pointer motion support; when false, all three pointer
     * handlers return at once and no Back command is added.
     */
    boolean pointerEnabled = false;
    private Command backCommand;
    /**
     * Soft-key images in normal and pressed form; drawButtons picks the pressed one while
     * selectHeld or backHeld is set, and releaseImages keeps all eight loaded.
     */
    private Image selectNormal;
    private Image selectClick;
    private Image crossNormal;
    private Image crossClick;
    private Image resetNormal;
    private Image resetClick;
    private Image backNormal;
    private Image backClick;
    /**
     * The menu background, the two selection images and the title are the four images
     * releaseImages drops; loadImages reloads them because it only loads fields that are null.
     */
    private Image menuImage;
    Image buttonSelect;
    Image buttonUnselect;
    private Image nameImage;
    /**
     * Horizontal centre for the title image; 160 is the middle of the 320-pixel maximum width.
     */
    private int nameX;
    private int offsetY;
    /**
     * Horizontal inset of the soft-button centres (18) and the base unit for touch zones, which
     * are twice it wide and three times it tall.
     */
    int margin;
    /**
     * Distance from the bottom edge to the soft-button centres, and from the top edge for the
     * in-level Back button.
     */
    private int bottomOffset;
    /**
     * Set by soft-key presses and cleared on every key or pointer release; they only pick which
     * button image is drawn.
     */
    private boolean selectHeld;
    private boolean backHeld;
    /**
     * Screen selector read by paint, run and every input handler; the values handled here are 0 to
     * 8 and 13, while 9 and 10 appear only as exclusions in the pointer soft-key tests.
     */
    int state;
    /**
     * Logical drawing size, the display size capped at 320 by 240; layout and hit tests use these,
     * while getWidth and getHeight serve only for full-display fills and clip resets.
     */
    int width;
    int height;
    /**
     * height minus 240: zero on displays at least 240 tall, negative on shorter ones, for example
     * -20 at a height of 220.
     */
    int heightExcess;
    /**
     * Screen helpers, each created once in the constructor with this canvas.
     */
    private Backdrop backdrop;
    MenuController menuController;
    MessageBox messageBox;
    RoomGrid roomGrid;
    LevelGrid levelGrid;
    LevelScreen levelScreen;
    SaveData saveData;
    int world;
    public static boolean debugFlag = false;

    /**
     * Called when the canvas becomes visible. It marks the canvas shown and running and starts the
     * frame thread only if none exists yet. It then notifies, so a run call blocked in wait(0)
     * resumes.
     */
    public final synchronized void showNotify() {
        if (this.hidden) {
            this.hidden = false;
        }
        this.running = true;
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
        // notify requires this object's monitor; it wakes a run call that found running false and
        // began waiting.
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Called when the canvas leaves the screen: setting hidden makes run skip its frame work,
     * clearing running stops updates, and the MIDlet's sound is stopped.
     */
    public final void hideNotify() {
        this.hidden = true;
        this.running = false;
        this.midlet.sound_stop();
    }

    /**
     * Prepares everything before the first showNotify: it clamps the logical size, detects touch
     * support, and then creates the helpers, so width, height and margin are already assigned when
     * each helper receives this canvas.
     */
    public GameCanvas(crazybiker midlet) {
        this.selectHeld = false;
        this.backHeld = false;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.width = this.getWidth();
        this.height = this.getHeight();
        // A 360 by 640 display gives width 320 and height 240; displays smaller than that keep
        // their own size.
        if (this.width > 320) {
            this.width = 320;
        }
        if (this.height > 240) {
            this.height = 240;
        }
        this.heightExcess = this.height - 240;
        this.nameX = 160;
        this.offsetY = 0;
        this.margin = 18;
        this.bottomOffset = 17;
        // Set before BitmapFont.init runs; this class also derives the message box touch band and
        // the result screen text offsets from it.
        BitmapFont.height = 12;
        this.frameDelay = 50;
        // Starting lastTime at the current time means the first frame runs only after a full frame
        // delay.
        this.lastTime = System.currentTimeMillis();
        this.now = this.lastTime;
        this.pointerEnabled = this.hasPointerEvents() && this.hasPointerMotionEvents();
        this.state = 0;
        // Only touch devices get the Back command; commandAction turns it into a -7 release, the
        // same code the right soft button uses.
        if (this.pointerEnabled) {
            this.backCommand = new Command("Back", Command.BACK, 1);
            this.addCommand(this.backCommand);
            this.setCommandListener(this);
        }
        new GameRandom(this);
        BitmapFont.init();
        this.saveData = new SaveData();
        // The backdrop's two images are loaded only if it left them null, each in its own try, so
        // a missing resource leaves that field null instead of aborting construction; run later
        // drops both when the menu opens.
        this.backdrop = new Backdrop(this);
        Backdrop bd = this.backdrop;
        try {
            if (bd.backgroundImage == null) {
                bd.backgroundImage = Image.createImage("/logo.png");
            }
        }
        catch (Exception ignored) {}
        try {
            if (bd.overlayImage == null) {
                bd.overlayImage = Image.createImage("/splash.jpg");
            }
        }
        catch (Exception ignored) {}
        this.menuController = new MenuController(this);
        this.messageBox = new MessageBox(this);
        this.roomGrid = new RoomGrid(this);
        this.levelGrid = new LevelGrid(this);
        this.levelScreen = new LevelScreen(this);
        this.loadImages();
    }

    /**
     * Treats the Back command as a release of code -7, so it goes through the same per-state
     * dispatch in keyReleased, which also clears both held flags.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            this.keyReleased(-7);
        }
    }

    /**
     * Loads every soft-key and menu image that is still null. Each load sits in its own try, so
     * one missing or broken resource leaves only that field null. Images already loaded are kept,
     * so calling this after releaseImages reloads just the four that were released.
     */
    public final void loadImages() {
        try {
            if (this.selectNormal == null) {
                this.selectNormal = Image.createImage("/btn_selction_nor.png");
            }
        }
        catch (Exception ignored) {}
        try {
            if (this.selectClick == null) {
                this.selectClick = Image.createImage("/btn_selction_click.png");
            }
        }
        catch (Exception ignored) {}
        try {
            if (this.crossNormal == null) {
                this.crossNormal = Image.createImage("/btn_cross_nor.png");
            }
        }
        catch (Exception ignored) {}
        try {
            if (this.crossClick == null) {
                this.crossClick = Image.createImage("/btn_cross_click.png");
            }
        }
        catch (Exception ignored) {}
        try {
            if (this.resetNormal == null) {
                this.resetNormal = Image.createImage("/btn_reset_nor.png");
            }
        }
        catch (Exception ignored) {}
        try {
            if (this.resetClick == null) {
                this.resetClick = Image.createImage("/btn_reset_click.png");
            }
        }
        catch (Exception ignored) {}
        try {
            if (this.backNormal == null) {
                this.backNormal = Image.createImage("/btn_back_nor.png");
            }
        }
        catch (Exception ignored) {}
        try {
            if (this.backClick == null) {
                this.backClick = Image.createImage("/btn_back_click.png");
            }
        }
        catch (Exception ignored) {}
        try {
            if (this.buttonSelect == null) {
                this.buttonSelect = Image.createImage("/button_select.png");
            }
        }
        catch (Exception ignored) {}
        try {
            if (this.buttonUnselect == null) {
                this.buttonUnselect = Image.createImage("/button_unselect.png");
            }
        }
        catch (Exception ignored) {}
        try {
            if (this.menuImage == null) {
                this.menuImage = Image.createImage("/menu.jpg");
            }
        }
        catch (Exception ignored) {}
        try {
            if (this.nameImage == null) {
                this.nameImage = Image.createImage("/name.png");
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Drops the menu background, both selection images and the title, then requests a garbage
     * collection; the soft-key images stay loaded. drawMenu and drawName skip null images, so
     * painting continues without them.
     */
    public final void releaseImages() {
        this.menuImage = null;
        this.buttonSelect = null;
        this.buttonUnselect = null;
        this.nameImage = null;
        System.gc();
    }

    /**
     * Draws the title centred on x 160 at the top edge (anchor 17 is HCENTER with TOP), and only
     * while state is 3; in any other state it draws nothing.
     */
    private void drawName(Graphics g) {
        if (this.nameImage != null) {
            switch (this.state) {
                case 3: {
                    g.drawImage(this.nameImage, this.nameX, 0, 17);
                    return;
                }
            }
        }
    }

    /**
     * Centres the menu background on the logical area (anchor 3 is HCENTER with VCENTER) and then
     * the title; a released or missing background is skipped.
     */
    private void drawMenu(Graphics g) {
        if (this.menuImage != null) {
            g.drawImage(this.menuImage, this.width / 2, this.height / 2, 3);
        }
        this.drawName(g);
    }

    /**
     * Draws the left soft button (Select or Reset) and the right one (Back or Cross), using the
     * pressed image while the matching held flag is set; a null or other label draws nothing on
     * that side. Labels are compared by identity, which matches here because every caller passes
     * string literals and Java interns them, so callers must keep passing literals. Each side has
     * its own try, so a null image skips only that side.
     */
    private void drawButtons(Graphics g, String left, String right) {
        try {
            if (left == "Select") {
                if (this.selectHeld) {
                    // The left button's centre is (18, height - 17), for example (18, 223) on a
                    // 240-pixel area.
                    g.drawImage(this.selectClick, this.margin, this.height - this.bottomOffset, 3);
                } else {
                    g.drawImage(this.selectNormal, this.margin, this.height - this.bottomOffset, 3);
                }
            } else if (left == "Reset") {
                if (this.selectHeld) {
                    g.drawImage(this.resetClick, this.margin, this.height - this.bottomOffset, 3);
                } else {
                    g.drawImage(this.resetNormal, this.margin, this.height - this.bottomOffset, 3);
                }
            }
        }
        catch (Exception ignored) {}
        try {
            if (right == "Back") {
                // during a level with touch input the back button sits in the top right corner
                if (this.state == 7 && this.pointerEnabled) {
                    if (this.backHeld) {
                        g.drawImage(this.backClick, this.width - this.margin, this.bottomOffset, 3);
                        return;
                    }
                    g.drawImage(this.backNormal, this.width - this.margin, this.bottomOffset, 3);
                    return;
                }
                // Elsewhere the right button mirrors the left one, centred at (width - 18, height
                // - 17).
                if (this.backHeld) {
                    g.drawImage(this.backClick, this.width - this.margin, this.height - this.bottomOffset, 3);
                    return;
                }
                g.drawImage(this.backNormal, this.width - this.margin, this.height - this.bottomOffset, 3);
                return;
            }
            if (right == "Cross") {
                if (this.backHeld) {
                    g.drawImage(this.crossClick, this.width - this.margin, this.height - this.bottomOffset, 3);
                    return;
                }
                g.drawImage(this.crossNormal, this.width - this.margin, this.height - this.bottomOffset, 3);
            }
            return;
        }
        catch (Exception ignored) {
            return;
        }
    }

    /**
     * Redraws the whole canvas on every repaint. It clears the full display dark, paints the
     * logical area white and draws the screen for the current state. Finally it refills the strips
     * to the right of and below the logical area, so nothing drawn past 320 by 240 stays visible.
     */
    public final void paint(Graphics g) {
        g.setColor(2, 2, 2);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.width, this.height);
        // States 0 and 2 show the backdrop, 1 and 4 to 6 a message box over the menu background, 3
        // the main menu, 7 the level, and 8 and 13 the level and room grids; each state picks its
        // own soft-button labels.
        switch (this.state) {
            case 0: {
                this.backdrop.paint(g);
                break;
            }
            case 1: {
                this.drawMenu(g);
                this.messageBox.paint(g);
                this.drawButtons(g, "Select", "Cross");
                break;
            }
            case 2: {
                this.backdrop.paint(g);
                this.drawName(g);
                break;
            }
            case 3: {
                this.drawMenu(g);
                // With touch input, pointerPressed maps the left soft-key zone only in states 1, 4
                // and 8, so no Select button is drawn on the touch menu.
                if (!this.pointerEnabled) {
                    this.drawButtons(g, "Select", "Cross");
                } else {
                    this.drawButtons(g, null, "Cross");
                }
                this.menuController.menu.paint(g);
                break;
            }
            case 4: {
                this.drawMenu(g);
                this.messageBox.paint(g);
                this.drawButtons(g, "Select", "Back");
                break;
            }
            // No left button here; pointer presses in states 5 and 6 also skip the left soft-key
            // zone.
            case 5: 
            case 6: {
                this.drawMenu(g);
                this.messageBox.paint(g);
                this.drawButtons(g, null, "Back");
                break;
            }
            case 7: {
                // The level screen has its own sub-state: 7 while playing, 9 for a pause that
                // reloads the current level (with a blast animation if crashed is set), and 10 for
                // the result screen. The whole block sits in a try, so a missing image or world
                // does not abort the paint.
                LevelScreen screen = this.levelScreen;
                try {
                    switch (screen.state) {
                        case 7: {
                            screen.world.paint(g);
                            // Graphics.translate accumulates, so this undoes any offset left by
                            // the world painting, and the level overlay then draws in canvas
                            // coordinates.
                            g.translate(- g.getTranslateX(), - g.getTranslateY());
                            screen.paint(g);
                            break;
                        }
                        case 9: {
                            screen.world.paint(g);
                            // pauseCount advances in paint, so this pause is measured in repaints,
                            // which run requests once per frame.
                            screen.pauseCount = screen.pauseCount + 1;
                            if (screen.crashed) {
                                // The blast image is a strip of six equal frames centred on the
                                // bike position. pauseCount / 3 picks the frame, so each frame
                                // lasts three repaints; for example, pauseCount 7 shows frame 2,
                                // starting at source x 2 * frameW.
                                int frameW = screen.blastImage.getWidth() / 6;
                                int frameH = screen.blastImage.getHeight();
                                screen.canvas.drawClipped(g, screen.blastImage, frameW, frameH, screen.bikeX - frameW / 2, screen.bikeY - frameH / 2, screen.pauseCount / 3 * frameW, 0);
                            }
                            // Once pauseCount passes 45, on the 46th repaint of this sub-state,
                            // the current levelIndex is loaded again.
                            if (screen.pauseCount > 45) {
                                screen.loadLevel(screen.levelIndex);
                            }
                            g.translate(- g.getTranslateX(), - g.getTranslateY());
                            screen.paint(g);
                            break;
                        }
                        case 10: {
                            screen.world.paint(g);
                            g.translate(- g.getTranslateX(), - g.getTranslateY());
                            screen.paint(g);
                            // Here too pauseCount counts repaints; the result panel covers the
                            // level only after more than 20 of them, about one second at 50 ms
                            // frames.
                            screen.pauseCount = screen.pauseCount + 1;
                            if (screen.pauseCount > 20) {
                                // result screen: tiled background, times and the button row
                                try {
                                    // Each axis runs width / 10 + 1 tiles, one extra so the
                                    // partial last tile is covered: a width of 320 gives 33
                                    // columns, reaching x 330. Anchor 20 is TOP with LEFT.
                                    for (int tileX = 0; tileX < screen.canvas.width / 10 + 1; tileX++) {
                                        for (int tileY = 0; tileY < screen.canvas.height / 10 + 1; tileY++) {
                                            g.drawImage(screen.pixelImage, tileX * 10, tileY * 10, 20);
                                        }
                                    }
                                }
                                catch (Exception ignored) {}
                                try {
                                    g.drawImage(screen.levelWinImage, screen.canvas.width / 2, screen.panelY - BitmapFont.height * 3 / 2, 3);
                                }
                                catch (Exception ignored) {}
                                BitmapFont.drawString(g, "Your Time : " + LevelScreen.formatTime(screen.timeSeconds), screen.canvas.width / 2 - 1, screen.panelY - BitmapFont.height * 3, 17, BitmapFont.height, 3);
                                // Best times are stored ten to a row by 1-based level number:
                                // level 23 gives row 2 and column 2, so times[2][2].
                                int column = (screen.levelIndex - 1) % 10;
                                int row = (screen.levelIndex - 1) / 10;
                                BitmapFont.drawString(g, "Best Time : " + LevelScreen.formatTime(screen.canvas.saveData.times[row][column]), screen.canvas.width / 2 - 1, screen.panelY - BitmapFont.height * 3 / 2, 17, BitmapFont.height, 3);
                                // Below level 40, three buttons (menu, reset, next) sit at the
                                // centre minus 1.5 button widths, the centre, and the centre plus
                                // 1.5 widths, under the upper half of gameOverImage. From level 40
                                // on, only menu and reset appear, at the centre minus and plus one
                                // width, under its lower half. With width 320 and menuButtonWidth
                                // 40, the buttons are at x 100, 160 and 220, or at x 120 and 200.
                                if (screen.levelIndex < 40) {
                                    try {
                                        screen.canvas.drawClipped(g, screen.gameOverImage, screen.gameOverImage.getWidth(), screen.gameOverImage.getHeight() / 2, screen.canvas.width / 2 - screen.gameOverImage.getWidth() / 2, screen.gameOverY, 0, 0);
                                    }
                                    catch (Exception ignored) {}
                                    // menuMax follows the drawn layout: it is 2 when three buttons
                                    // are shown and 1 when two are.
                                    screen.menuMax = 2;
                                    try {
                                        if (screen.menuHeld) {
                                            g.drawImage(screen.menuClickImage, screen.canvas.width / 2 - screen.menuButtonWidth * 3 / 2, screen.bottomY, 3);
                                        } else {
                                            g.drawImage(screen.menuNormalImage, screen.canvas.width / 2 - screen.menuButtonWidth * 3 / 2, screen.bottomY, 3);
                                        }
                                    }
                                    catch (Exception ignored) {}
                                    try {
                                        if (screen.resetHeld) {
                                            g.drawImage(screen.resetClickImage, screen.canvas.width / 2, screen.bottomY, 3);
                                        } else {
                                            g.drawImage(screen.resetNormalImage, screen.canvas.width / 2, screen.bottomY, 3);
                                        }
                                    }
                                    catch (Exception ignored) {}
                                    try {
                                        if (screen.nextHeld) {
                                            g.drawImage(screen.nextClickImage, screen.canvas.width / 2 + screen.menuButtonWidth * 3 / 2, screen.bottomY, 3);
                                        } else {
                                            g.drawImage(screen.nextNormalImage, screen.canvas.width / 2 + screen.menuButtonWidth * 3 / 2, screen.bottomY, 3);
                                        }
                                    }
                                    catch (Exception ignored) {}
                                    try {
                                        // The selection frame is drawn over the button at
                                        // menuIndex, but only while selectionVisible is set;
                                        // pointer presses and drags turn it on and releases turn
                                        // it off.
                                        if (screen.selectionVisible) {
                                            if (screen.menuIndex == 0) {
                                                g.drawImage(screen.selectionImage, screen.canvas.width / 2 - screen.menuButtonWidth * 3 / 2, screen.bottomY, 3);
                                            } else if (screen.menuIndex == 1) {
                                                g.drawImage(screen.selectionImage, screen.canvas.width / 2, screen.bottomY, 3);
                                            } else if (screen.menuIndex == 2) {
                                                g.drawImage(screen.selectionImage, screen.canvas.width / 2 + screen.menuButtonWidth * 3 / 2, screen.bottomY, 3);
                                            }
                                        }
                                    }
                                    catch (Exception ignored) {}
                                } else {
                                    try {
                                        screen.canvas.drawClipped(g, screen.gameOverImage, screen.gameOverImage.getWidth(), screen.gameOverImage.getHeight() / 2, screen.canvas.width / 2 - screen.gameOverImage.getWidth() / 2, screen.gameOverY, 0, screen.gameOverImage.getHeight() / 2);
                                    }
                                    catch (Exception ignored) {}
                                    screen.menuMax = 1;
                                    try {
                                        if (screen.menuHeld) {
                                            g.drawImage(screen.menuClickImage, screen.canvas.width / 2 - screen.menuButtonWidth, screen.bottomY, 3);
                                        } else {
                                            g.drawImage(screen.menuNormalImage, screen.canvas.width / 2 - screen.menuButtonWidth, screen.bottomY, 3);
                                        }
                                    }
                                    catch (Exception ignored) {}
                                    try {
                                        if (screen.resetHeld) {
                                            g.drawImage(screen.resetClickImage, screen.canvas.width / 2 + screen.menuButtonWidth, screen.bottomY, 3);
                                        } else {
                                            g.drawImage(screen.resetNormalImage, screen.canvas.width / 2 + screen.menuButtonWidth, screen.bottomY, 3);
                                        }
                                    }
                                    catch (Exception ignored) {}
                                    try {
                                        if (screen.selectionVisible) {
                                            if (screen.menuIndex == 0) {
                                                g.drawImage(screen.selectionImage, screen.canvas.width / 2 - screen.menuButtonWidth, screen.bottomY, 3);
                                            } else if (screen.menuIndex == 1) {
                                                g.drawImage(screen.selectionImage, screen.canvas.width / 2 + screen.menuButtonWidth, screen.bottomY, 3);
                                            }
                                        }
                                    }
                                    catch (Exception ignored) {}
                                }
                            }
                            break;
                        }
                    }
                }
                catch (Exception ignored) {}
                // This sits outside the try above, so Back is still drawn while playing even if
                // the level painting threw.
                if (this.levelScreen.state == 7) {
                    this.drawButtons(g, null, "Back");
                }
                break;
            }
            case 8: {
                this.drawMenu(g);
                this.drawButtons(g, "Select", "Back");
                LevelGrid grid = this.levelGrid;
                // Grid paging draws only in stateCode 12. During a swipe the neighbouring page is
                // painted too: the previous page (offset -1) when scrollX is negative and one
                // exists, and the next page (offset +1) when scrollX is positive and one exists.
                // Each condition matches a single page number, so the loop makes at most three
                // grid.paint calls.
                if (grid.stateCode == 12) {
                    try {
                        for (int page = 1; page <= grid.pageCount; page++) {
                            if (grid.scrollX < 0 && grid.currentPage != 1 && page == grid.currentPage - 1) {
                                grid.paint(g, grid.pageFirst - grid.rowCount * grid.colCount, grid.pageFirst, -1);
                            }
                            if (page == grid.currentPage) {
                                grid.paint(g, grid.pageFirst, grid.pageEnd, 0);
                            }
                            if (grid.scrollX > 0 && grid.currentPage != grid.pageCount && page == grid.currentPage + 1) {
                                grid.paint(g, grid.pageFirst + grid.pageSize, grid.pageEnd + grid.pageSize, 1);
                            }
                            // page indicator dots
                            int dotY;
                            // dotY is the larger of two values: bottomMargin plus dotSize above
                            // the bottom edge, or just below the last grid row. The dots sit near
                            // the bottom unless the grid reaches past that point, in which case
                            // they sit right under it.
                            if (grid.game.height - grid.bottomMargin - grid.dotSize > grid.startY + (grid.cellHeight + grid.cellGapY) * grid.rowCount) {
                                dotY = grid.game.height - grid.bottomMargin - grid.dotSize;
                            } else {
                                dotY = grid.startY + (grid.cellHeight + grid.cellGapY) * grid.rowCount;
                            }
                            // A single page gets no dots. The dots are centred as a row: with 3
                            // pages, dotSize 6 and dotGap 6, the row spans 36 pixels and starts at
                            // (320 - 36) / 2 = 142, giving x 142, 154 and 166. The current page's
                            // dot is white and the rest are red.
                            for (int dot = 0; dot < grid.pageCount && grid.pageCount != 1; dot++) {
                                if (dot + 1 == grid.currentPage) {
                                    g.setColor(255, 255, 255);
                                } else {
                                    g.setColor(255, 2, 25);
                                }
                                g.fillRoundRect(dot * (grid.dotGap + grid.dotSize) + (grid.game.width - grid.pageCount * (grid.dotGap + grid.dotSize)) / 2, dotY, grid.dotSize, grid.dotSize, grid.dotSize / 2, grid.dotSize / 2);
                            }
                        }
                    }
                    catch (Exception ignored) {}
                }
                break;
            }
            // Same paging and dot drawing as state 8, applied to the room grid.
            case 13: {
                this.drawMenu(g);
                this.drawButtons(g, "Select", "Back");
                RoomGrid grid = this.roomGrid;
                if (grid.stateCode == 12) {
                    try {
                        for (int page = 1; page <= grid.pageCount; page++) {
                            if (grid.scrollX < 0 && grid.currentPage != 1 && page == grid.currentPage - 1) {
                                grid.paint(g, grid.pageFirst - grid.rowCount * grid.colCount, grid.pageFirst, -1);
                            }
                            if (page == grid.currentPage) {
                                grid.paint(g, grid.pageFirst, grid.pageEnd, 0);
                            }
                            if (grid.scrollX > 0 && grid.currentPage != grid.pageCount && page == grid.currentPage + 1) {
                                grid.paint(g, grid.pageFirst + grid.pageSize, grid.pageEnd + grid.pageSize, 1);
                            }
                            // page indicator dots
                            int dotY;
                            if (grid.game.height - grid.bottomMargin - grid.dotSize > grid.startY + (grid.cellHeight + grid.cellGapY) * grid.rowCount) {
                                dotY = grid.game.height - grid.bottomMargin - grid.dotSize;
                            } else {
                                dotY = grid.startY + (grid.cellHeight + grid.cellGapY) * grid.rowCount;
                            }
                            for (int dot = 0; dot < grid.pageCount && grid.pageCount != 1; dot++) {
                                if (dot + 1 == grid.currentPage) {
                                    g.setColor(255, 255, 255);
                                } else {
                                    g.setColor(255, 2, 25);
                                }
                                g.fillRoundRect(dot * (grid.dotGap + grid.dotSize) + (grid.game.width - grid.pageCount * (grid.dotGap + grid.dotSize)) / 2, dotY, grid.dotSize, grid.dotSize, grid.dotSize / 2, grid.dotSize / 2);
                            }
                        }
                    }
                    catch (Exception ignored) {}
                }
                break;
            }
        }
        // On a 360 by 640 display these fills cover x 320 to 360 over the full height, and y 240
        // to 640 below the logical area.
        g.setColor(2, 2, 2);
        g.fillRect(this.width, 0, this.getWidth() - this.width, this.getHeight());
        g.fillRect(0, this.height, this.width, this.getHeight() - this.height);
    }

    /**
     * Maps the raw code through DeviceKeys when one is available and records which soft button
     * looks pressed. Presses are forwarded only in state 7; every other screen acts on
     * keyReleased.
     */
    public final void keyPressed(int keyCode) {
        DeviceKeys deviceKeys = DeviceKeys.getInstance(this);
        if (deviceKeys != null) {
            keyCode = deviceKeys.normalizeKeyCode(keyCode);
        }
        // -7 drives the right button image, and both -6 and -5 drive the left one.
        switch (keyCode) {
            case -7: {
                this.backHeld = true;
                break;
            }
            case -6: {
                this.selectHeld = true;
                break;
            }
            case -5: {
                this.selectHeld = true;
                break;
            }
        }
        switch (this.state) {
            case 7: {
                // In a level, -5 goes to the level screen without lighting the left button image.
                if (keyCode == -5) {
                    this.selectHeld = false;
                }
                this.levelScreen.keyPressed(keyCode);
            }
        }
    }

    /**
     * Clears both held flags first, so the soft buttons redraw unpressed whatever key is released.
     * It then passes the normalized code to the helper for the current state; states 0 and 2
     * ignore keys.
     */
    public final void keyReleased(int keyCode) {
        DeviceKeys deviceKeys = DeviceKeys.getInstance(this);
        if (deviceKeys != null) {
            keyCode = deviceKeys.normalizeKeyCode(keyCode);
        }
        this.selectHeld = false;
        this.backHeld = false;
        switch (this.state) {
            case 1: 
            case 4: 
            case 5: 
            case 6: {
                this.messageBox.handleKey(keyCode);
                break;
            }
            case 3: {
                this.menuController.handleKey(keyCode);
                break;
            }
            case 7: {
                this.levelScreen.keyReleased(keyCode);
                break;
            }
            case 8: {
                this.levelGrid.handleKey(keyCode);
                break;
            }
            case 13: {
                this.roomGrid.handleKey(keyCode);
            }
        }
    }

    /**
     * Turns a touch press into key presses and helper state. The bottom-left zone presses -6 in
     * states 1, 4 and 8. The Back zone presses -7: top right in a level, and bottom right
     * elsewhere except in states 9 and 10. The current screen then records where the press began,
     * for use by the drag and release handlers.
     */
    public final void pointerPressed(int x, int y) {
        if (!this.pointerEnabled) {
            return;
        }
        this.dragged = false;
        // With margin 18 and height 240, the left zone is x 0 to 36 and y 186 to 240; on a
        // 320-wide area the right zone is x 284 to 320.
        if (!this.dragged && x >= 0 && x <= this.margin << 1 && y >= this.height - this.margin * 3 && y <= this.height && (this.state == 8 || this.state == 4 || this.state == 1)) {
            this.keyPressed(-6);
        }
        if (this.state == 7) {
            if (!this.dragged && x >= this.width - (this.margin << 1) && x <= this.width && y <= this.margin * 3 && y >= 0) {
                this.keyPressed(-7);
            }
        } else if (this.state != 9 && this.state != 10 && !this.dragged && x >= this.width - (this.margin << 1) && x <= this.width && y >= this.height - this.margin * 3 && y <= this.height) {
            this.keyPressed(-7);
        }
        switch (this.state) {
            case 0: 
            case 2: {
                break;
            }
            case 1: 
            case 4: 
            case 5: 
            case 6: {
                // Only presses in the text band count, from two lines above lineY to two lines
                // above its game's height; with 12-pixel lines that is 24 pixels above each.
                if (y < this.messageBox.lineY - 2 * BitmapFont.height || y > this.messageBox.game.height - 2 * BitmapFont.height) break;
                this.messageBox.pressY = y;
                break;
            }
            case 3: {
                // itemAt returns -1 away from the items; a hit selects that item and marks the
                // controller active, and activation waits for the release.
                int item = this.menuController.menu.itemAt(x, y);
                if (item == -1) break;
                this.menuController.active = true;
                this.menuController.menu.setSelected(item);
                break;
            }
            case 7: {
                LevelScreen screen = this.levelScreen;
                // The press point is kept for the 25-pixel drag test in pointerDragged.
                screen.pressX = x;
                screen.pressY = y;
                screen.selectionVisible = false;
                screen.keyCode = -11111;
                screen.keyCode = -5;
                switch (screen.state) {
                    // touchImage holds three equal-width controls side by side, so each hit box is
                    // a third of its width and its full height, placed at touchUpX, touchLeftX or
                    // touchRightX on row touchY; they map to -1, -3 and -4. The bounds are strict,
                    // so a press exactly on an edge misses.
                    case 7: {
                        screen.selectionVisible = true;
                        int touchW = screen.touchImage.getWidth() / 3;
                        int touchH = screen.touchImage.getHeight();
                        if (x > screen.touchUpX && x < screen.touchUpX + touchW && y > screen.touchY && y < screen.touchY + touchH) {
                            screen.keyPressed(-1);
                        } else if (x > screen.touchLeftX && x < screen.touchLeftX + touchW && y > screen.touchY && y < screen.touchY + touchH) {
                            screen.keyPressed(-3);
                        } else if (x > screen.touchRightX && x < screen.touchRightX + touchW && y > screen.touchY && y < screen.touchY + touchH) {
                            screen.keyPressed(-4);
                        }
                        break;
                    }
                    case 9: {
                        // Two buttons are hit-tested here, each with a 4-pixel margin, inside a
                        // band half a button width plus 4 above and below bottomY. With width 320
                        // and menuButtonWidth 40, the band is bottomY - 24 to bottomY + 24 and the
                        // boxes are x 96 to 144 and 176 to 224.
                        if (y >= screen.bottomY - screen.menuButtonWidth / 2 - 4 && y <= screen.bottomY + screen.menuButtonWidth / 2 + 4) {
                            if (x >= screen.canvas.width / 2 - screen.menuButtonWidth * 3 / 2 - 4 && x <= screen.canvas.width / 2 - screen.menuButtonWidth / 2 + 4) {
                                screen.menuIndex = 0;
                                screen.selectionVisible = true;
                                screen.keyPressed(-5);
                            } else if (x >= screen.canvas.width / 2 + screen.menuButtonWidth / 2 - 4 && x <= screen.canvas.width / 2 + screen.menuButtonWidth * 3 / 2 + 4) {
                                screen.menuIndex = 1;
                                screen.selectionVisible = true;
                                screen.keyPressed(-5);
                            }
                        }
                        break;
                    }
                    case 10: {
                        // These boxes match the result screen drawing. With width 320 and
                        // menuButtonWidth 40, below level 40 they are x 76 to 124, 136 to 184 and
                        // 196 to 244; from level 40 on, x 96 to 144 and 176 to 224. A hit sets
                        // menuIndex, shows the selection and presses -5.
                        if (y >= screen.bottomY - screen.menuButtonWidth / 2 - 4 && y <= screen.bottomY + screen.menuButtonWidth / 2 + 4) {
                            if (screen.levelIndex < 40) {
                                if (x >= screen.canvas.width / 2 - (screen.menuButtonWidth << 1) - 4 && x <= screen.canvas.width / 2 - screen.menuButtonWidth + 4) {
                                    screen.menuIndex = 0;
                                    screen.selectionVisible = true;
                                    screen.keyPressed(-5);
                                } else if (x >= screen.canvas.width / 2 - screen.menuButtonWidth / 2 - 4 && x <= screen.canvas.width / 2 + screen.menuButtonWidth / 2 + 4) {
                                    screen.menuIndex = 1;
                                    screen.selectionVisible = true;
                                    screen.keyPressed(-5);
                                } else if (x >= screen.canvas.width / 2 + screen.menuButtonWidth - 4 && x <= screen.canvas.width / 2 + (screen.menuButtonWidth << 1) + 4) {
                                    screen.menuIndex = 2;
                                    screen.selectionVisible = true;
                                    screen.keyPressed(-5);
                                }
                            } else if (x >= screen.canvas.width / 2 - screen.menuButtonWidth * 3 / 2 - 4 && x <= screen.canvas.width / 2 - screen.menuButtonWidth / 2 + 4) {
                                screen.menuIndex = 0;
                                screen.selectionVisible = true;
                                screen.keyPressed(-5);
                            } else if (x >= screen.canvas.width / 2 + screen.menuButtonWidth / 2 - 4 && x <= screen.canvas.width / 2 + screen.menuButtonWidth * 3 / 2 + 4) {
                                screen.menuIndex = 1;
                                screen.selectionVisible = true;
                                screen.keyPressed(-5);
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 8: {
                LevelGrid grid = this.levelGrid;
                // Presses are ignored while scrollDir holds 0, 1, 2 or 3; for the room grid, these
                // are the values a release assigns when a swipe ends.
                if (grid.scrollDir == 0 || grid.scrollDir == 1 || grid.scrollDir == 2 || grid.scrollDir == 3) break;
                int i = -1;
                // The vertical band runs from a third of a cell width above startY down to
                // bottomMargin above the bottom edge. A y slightly above startY still gives row 0,
                // because integer division truncates toward zero.
                if (y < grid.startY - grid.cellWidth / 3 || y > grid.game.height - grid.bottomMargin) break;
                grid.pressX = x;
                grid.pressY = y;
                // Resetting the offsets makes each gesture start from zero.
                grid.scrollX = 0;
                grid.scrollY = 0;
                // The cell index is pageFirst + column + row * pageCols, stepping by cell size
                // plus gap. For example, startX 20, cellWidth 50, cellGapX 10 and x 145 give
                // column (145 - 20) / 60 = 2; with row 1, pageCols 4 and pageFirst 8, the index is
                // 14.
                int row = (y - grid.startY) / (grid.cellGapY + grid.cellHeight);
                int column = (x - grid.startX) / (grid.cellGapX + grid.cellWidth);
                // Columns at or past pageCols are rejected, so a tap to the right of the grid does
                // not wrap into the next row; indices at or past pageEnd are rejected too.
                if (column >= grid.pageCols || (i = grid.pageFirst + column + row * grid.pageCols) >= grid.pageEnd) {
                    i = -1;
                }
                if (i == -1) break;
                grid.selected = i;
                // A press only selects and highlights the cell; nothing is activated here.
                grid.highlight = true;
                break;
            }
            case 13: {
                // Follows the level grid press, but with no column limit and no highlight flag.
                RoomGrid grid = this.roomGrid;
                if (grid.scrollDir == 0 || grid.scrollDir == 1 || grid.scrollDir == 2 || grid.scrollDir == 3) break;
                int i = -1;
                if (y < grid.startY - grid.cellWidth / 3 || y > grid.game.height - grid.bottomMargin) break;
                grid.pressX = x;
                grid.pressY = y;
                grid.scrollX = 0;
                grid.scrollY = 0;
                int row = (y - grid.startY) / (grid.cellGapY + grid.cellHeight);
                int column = (x - grid.startX) / (grid.cellGapX + grid.cellWidth);
                if ((i = grid.pageFirst + column + row * grid.pageCols) >= grid.pageEnd) {
                    i = -1;
                }
                if (i == -1) break;
                grid.selected = i;
            }
        }
    }

    /**
     * Continues the gesture started in pointerPressed. It scrolls message text in line-sized
     * steps, moves the menu selection, and re-tests the level controls and buttons. In the grids
     * it tracks the horizontal swipe offset.
     */
    public final void pointerDragged(int x, int y) {
        if (!this.pointerEnabled) {
            return;
        }
        switch (this.state) {
            case 0: 
            case 2: {
                break;
            }
            case 1: 
            case 4: 
            case 5: 
            case 6: {
                // Same band as the press. Once the finger is more than one line (12 pixels) from
                // pressY, pressY jumps to the finger and one scroll key is sent: -1 for a downward
                // drag and -2 for an upward one. For example, moving from 100 to 113 sends one -1,
                // and the next step is measured from 113; the drag flag keeps the release from
                // counting as a tap.
                if (y < this.messageBox.lineY - 2 * BitmapFont.height || y > this.messageBox.game.height - 2 * BitmapFont.height) break;
                this.messageBox.dragY = y;
                if (Math.abs(this.messageBox.dragY - this.messageBox.pressY) <= BitmapFont.height) break;
                if (this.messageBox.dragY > this.messageBox.pressY) {
                    this.messageBox.pressY = this.messageBox.dragY;
                    this.messageBox.game.dragged = true;
                    this.messageBox.handleKey(-1);
                    break;
                }
                if (this.messageBox.dragY >= this.messageBox.pressY) break;
                this.messageBox.pressY = this.messageBox.dragY;
                this.messageBox.game.dragged = true;
                this.messageBox.handleKey(-2);
                break;
            }
            case 3: {
                // Dragging onto a different item moves the selection and sets the drag flag, so
                // pointerReleased will not activate an item for this gesture.
                int item = this.menuController.menu.itemAt(x, y);
                if (item == -1 || item == this.menuController.menu.getSelected()) break;
                this.menuController.game.dragged = true;
                this.menuController.active = true;
                this.menuController.menu.setSelected(item);
                break;
            }
            case 7: {
                LevelScreen screen = this.levelScreen;
                // Any drag clears the pressed images of the three result buttons. Drags in the
                // bottom strip, three margins tall (y 186 and below on a 240-pixel area), are
                // ignored.
                screen.menuHeld = false;
                screen.resetHeld = false;
                screen.nextHeld = false;
                if (y >= screen.canvas.height - screen.canvas.margin * 3) break;
                switch (screen.state) {
                    case 7: {
                        screen.selectionVisible = true;
                        // Sliding onto another control presses it as well, with the same hit boxes
                        // as pointerPressed.
                        int touchW = screen.touchImage.getWidth() / 3;
                        int touchH = screen.touchImage.getHeight();
                        if (x > screen.touchUpX && x < screen.touchUpX + touchW && y > screen.touchY && y < screen.touchY + touchH) {
                            screen.keyPressed(-1);
                        } else if (x > screen.touchLeftX && x < screen.touchLeftX + touchW && y > screen.touchY && y < screen.touchY + touchH) {
                            screen.keyPressed(-3);
                        } else if (x > screen.touchRightX && x < screen.touchRightX + touchW && y > screen.touchY && y < screen.touchY + touchH) {
                            screen.keyPressed(-4);
                        }
                        // a drag of more than 25 pixels cancels the highlight
                        if (Math.abs(screen.pressX - x) > Math.abs(screen.pressY - y)) {
                            if (Math.abs(screen.pressX - x) > 25) {
                                screen.selectionVisible = false;
                                screen.pressX = x;
                            }
                        } else if (Math.abs(screen.pressY - y) > 25) {
                            screen.selectionVisible = false;
                            screen.pressY = y;
                        }
                        break;
                    }
                    case 9: {
                        // Same boxes as in pointerPressed, so sliding onto the other button moves
                        // the selection to it and presses -5 again.
                        if (y >= screen.bottomY - screen.menuButtonWidth / 2 - 4 && y <= screen.bottomY + screen.menuButtonWidth / 2 + 4) {
                            if (x >= screen.canvas.width / 2 - screen.menuButtonWidth * 3 / 2 - 4 && x <= screen.canvas.width / 2 - screen.menuButtonWidth / 2 + 4) {
                                screen.menuIndex = 0;
                                screen.selectionVisible = true;
                                screen.keyPressed(-5);
                            } else if (x >= screen.canvas.width / 2 + screen.menuButtonWidth / 2 - 4 && x <= screen.canvas.width / 2 + screen.menuButtonWidth * 3 / 2 + 4) {
                                screen.menuIndex = 1;
                                screen.selectionVisible = true;
                                screen.keyPressed(-5);
                            }
                        }
                        break;
                    }
                    case 10: {
                        if (y >= screen.bottomY - screen.menuButtonWidth / 2 - 4 && y <= screen.bottomY + screen.menuButtonWidth / 2 + 4) {
                            if (screen.levelIndex < 40) {
                                if (x >= screen.canvas.width / 2 - (screen.menuButtonWidth << 1) - 4 && x <= screen.canvas.width / 2 - screen.menuButtonWidth + 4) {
                                    screen.menuIndex = 0;
                                    screen.selectionVisible = true;
                                    screen.keyPressed(-5);
                                } else if (x >= screen.canvas.width / 2 - screen.menuButtonWidth / 2 - 4 && x <= screen.canvas.width / 2 + screen.menuButtonWidth / 2 + 4) {
                                    screen.menuIndex = 1;
                                    screen.selectionVisible = true;
                                    screen.keyPressed(-5);
                                } else if (x >= screen.canvas.width / 2 + screen.menuButtonWidth - 4 && x <= screen.canvas.width / 2 + (screen.menuButtonWidth << 1) + 4) {
                                    screen.menuIndex = 2;
                                    screen.selectionVisible = true;
                                    screen.keyPressed(-5);
                                }
                            } else if (x >= screen.canvas.width / 2 - screen.menuButtonWidth * 3 / 2 - 4 && x <= screen.canvas.width / 2 - screen.menuButtonWidth / 2 + 4) {
                                screen.menuIndex = 0;
                                screen.selectionVisible = true;
                                screen.keyPressed(-5);
                            } else if (x >= screen.canvas.width / 2 + screen.menuButtonWidth / 2 - 4 && x <= screen.canvas.width / 2 + screen.menuButtonWidth * 3 / 2 + 4) {
                                screen.menuIndex = 1;
                                screen.selectionVisible = true;
                                screen.keyPressed(-5);
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 8: {
                LevelGrid grid = this.levelGrid;
                if (grid.scrollDir == 0 || grid.scrollDir == 1 || grid.scrollDir == 2 || grid.scrollDir == 3) break;
                int i = -1;
                if (y < grid.startY - grid.cellWidth / 3 || y > grid.game.height - grid.bottomMargin) break;
                // With one page there is nothing to swipe, so the drag only moves the selection.
                if (grid.pageCount == 1) {
                    int row = (y - grid.startY) / (grid.cellGapY + grid.cellHeight);
                    int column = (x - grid.startX) / (grid.cellGapX + grid.cellWidth);
                    if ((i = grid.pageFirst + column + row * grid.pageCols) >= grid.pageEnd) {
                        i = -1;
                    }
                    if (i != -1) {
                        grid.selected = i;
                        grid.highlight = true;
                    }
                    break;
                }
                int row = (y - grid.startY) / (grid.cellGapY + grid.cellHeight);
                // On multi-page grids the column also adds scrollX, which still holds the offset
                // from the previous drag event at this point.
                int column = (x - grid.startX + grid.scrollX) / (grid.cellGapX + grid.cellWidth);
                if ((i = grid.pageFirst + column + row * grid.pageCols) >= grid.pageEnd) {
                    i = -1;
                }
                if (i != -1) {
                    grid.selected = i;
                    grid.highlight = true;
                }
                // scrollX = pressX - x is positive when the finger moves left, which sets
                // scrollDir 5, and negative when it moves right, which sets scrollDir 4.
                grid.scrollX = grid.pressX - x;
                grid.scrollY = grid.pressY - y;
                // A vertical move beyond two thirds of a cell height makes the gesture a drag:
                // with cellHeight 60, that means more than 40 pixels.
                if (Math.abs(grid.scrollY) > (grid.cellHeight << 1) / 3) {
                    grid.game.dragged = true;
                }
                if (grid.scrollX < 0) {
                    grid.scrollDir = 4;
                    // On the first page a rightward drag stops at a third of the width, and on the
                    // last page a leftward drag stops the same way: -106 or 106 on a 320-wide
                    // area, since 320 / 3 truncates to 106.
                    if (grid.currentPage == 1 && grid.scrollX < -grid.game.width / 3) {
                        grid.scrollX = - grid.game.width / 3;
                    }
                } else if (grid.scrollX > 0) {
                    grid.scrollDir = 5;
                    if (grid.currentPage == grid.pageCount && grid.scrollX > grid.game.width / 3) {
                        grid.scrollX = grid.game.width / 3;
                    }
                }
                break;
            }
            case 13: {
                RoomGrid grid = this.roomGrid;
                // Same gesture tracking as the level grid, but selection changes set no highlight
                // flag.
                if (grid.scrollDir == 0 || grid.scrollDir == 1 || grid.scrollDir == 2 || grid.scrollDir == 3) break;
                int i = -1;
                if (y < grid.startY - grid.cellWidth / 3 || y > grid.game.height - grid.bottomMargin) break;
                if (grid.pageCount == 1) {
                    int row = (y - grid.startY) / (grid.cellGapY + grid.cellHeight);
                    int column = (x - grid.startX) / (grid.cellGapX + grid.cellWidth);
                    if ((i = grid.pageFirst + column + row * grid.pageCols) >= grid.pageEnd) {
                        i = -1;
                    }
                    if (i == -1) break;
                    grid.selected = i;
                    break;
                }
                int row = (y - grid.startY) / (grid.cellGapY + grid.cellHeight);
                int column = (x - grid.startX + grid.scrollX) / (grid.cellGapX + grid.cellWidth);
                if ((i = grid.pageFirst + column + row * grid.pageCols) >= grid.pageEnd) {
                    i = -1;
                }
                if (i != -1) {
                    grid.selected = i;
                }
                grid.scrollX = grid.pressX - x;
                grid.scrollY = grid.pressY - y;
                if (Math.abs(grid.scrollY) > (grid.cellHeight << 1) / 3) {
                    grid.game.dragged = true;
                }
                if (grid.scrollX < 0) {
                    grid.scrollDir = 4;
                    if (grid.currentPage != 1 || grid.scrollX >= -grid.game.width / 3) break;
                    grid.scrollX = - grid.game.width / 3;
                    break;
                }
                if (grid.scrollX <= 0) break;
                grid.scrollDir = 5;
                if (grid.currentPage != grid.pageCount || grid.scrollX <= grid.game.width / 3) break;
                grid.scrollX = grid.game.width / 3;
                break;
            }
        }
    }

    /**
     * Finishes a gesture. A release in a soft-key zone, when the gesture was not a drag, becomes a
     * key release and is marked handled, so the screens below do not also treat it as a tap. The
     * held flags are then cleared and the current screen completes its action.
     */
    public final void pointerReleased(int x, int y) {
        if (!this.pointerEnabled) {
            return;
        }
        boolean handled = false;
        // Unlike in pointerPressed, these tests are chained, so at most one soft-key release fires
        // per event.
        if (!this.dragged && x >= 0 && x <= this.margin << 1 && y >= this.height - this.margin * 3 && y <= this.height && (this.state == 8 || this.state == 4 || this.state == 1)) {
            this.keyReleased(-6);
            handled = true;
        } else if (this.state == 7) {
            if (!this.dragged && x >= this.width - (this.margin << 1) && x <= this.width && y <= this.margin * 3 && y >= 0) {
                this.keyReleased(-7);
                handled = true;
            }
        } else if (this.state != 9 && this.state != 10 && !this.dragged && x >= this.width - (this.margin << 1) && x <= this.width && y >= this.height - this.margin * 3 && y <= this.height) {
            this.keyReleased(-7);
            handled = true;
        }
        this.selectHeld = false;
        this.backHeld = false;
        // States 1 and 4 to 6 have no case here; message box input on release comes only from the
        // soft-key zones.
        switch (this.state) {
            case 0: 
            case 2: {
                break;
            }
            case 3: {
                // A tap activates the item under the finger with a -5 key, unless the gesture was
                // a drag or the release already served as a soft key; either way the controller
                // stops being active.
                if (handled) break;
                this.menuController.active = false;
                int item = this.menuController.menu.itemAt(x, y);
                if (item == -1 || this.menuController.game.dragged) break;
                this.menuController.menu.setSelected(item);
                this.menuController.handleKey(-5);
                break;
            }
            case 7: {
                LevelScreen screen = this.levelScreen;
                screen.menuHeld = false;
                screen.resetHeld = false;
                screen.nextHeld = false;
                screen.selectionVisible = false;
                switch (screen.state) {
                    case 7: {
                        // Releases whatever code the press stored in keyCode; every level release
                        // then resets keyCode to -11111 below.
                        screen.keyReleased(screen.keyCode);
                        break;
                    }
                    case 10: {
                        // Releasing over a result button sends a -5 release with menuIndex set to
                        // that button, using the same boxes as the press; sub-state 9 gets no
                        // release action here.
                        if (y >= screen.bottomY - screen.menuButtonWidth / 2 - 4 && y <= screen.bottomY + screen.menuButtonWidth / 2 + 4) {
                            if (screen.levelIndex < 40) {
                                if (x >= screen.canvas.width / 2 - (screen.menuButtonWidth << 1) - 4 && x <= screen.canvas.width / 2 - screen.menuButtonWidth + 4) {
                                    screen.menuIndex = 0;
                                    screen.keyReleased(-5);
                                } else if (x >= screen.canvas.width / 2 - screen.menuButtonWidth / 2 - 4 && x <= screen.canvas.width / 2 + screen.menuButtonWidth / 2 + 4) {
                                    screen.menuIndex = 1;
                                    screen.keyReleased(-5);
                                } else if (x >= screen.canvas.width / 2 + screen.menuButtonWidth - 4 && x <= screen.canvas.width / 2 + (screen.menuButtonWidth << 1) + 4) {
                                    screen.menuIndex = 2;
                                    screen.keyReleased(-5);
                                }
                            } else if (x >= screen.canvas.width / 2 - screen.menuButtonWidth * 3 / 2 - 4 && x <= screen.canvas.width / 2 - screen.menuButtonWidth / 2 + 4) {
                                screen.menuIndex = 0;
                                screen.keyReleased(-5);
                            } else if (x >= screen.canvas.width / 2 + screen.menuButtonWidth / 2 - 4 && x <= screen.canvas.width / 2 + screen.menuButtonWidth * 3 / 2 + 4) {
                                screen.menuIndex = 1;
                                screen.keyReleased(-5);
                            }
                        }
                        break;
                    }
                }
                screen.keyCode = -11111;
                break;
            }
            case 8: {
                if (handled) break;
                // The level grid handles taps and swipes itself in handlePointer.
                this.levelGrid.handlePointer(x, y);
                break;
            }
            case 13: {
                if (handled) break;
                RoomGrid grid = this.roomGrid;
                if (grid.scrollDir == 0 || grid.scrollDir == 1 || grid.scrollDir == 2 || grid.scrollDir == 3) break;
                int i = -1;
                if (y >= grid.startY - grid.cellWidth / 3 && y <= grid.game.height - grid.bottomMargin) {
                    // a short swipe counts as a tap on the cell
                    if (Math.abs(grid.scrollX) < grid.cellWidth / 2) {
                        int row = (y - grid.startY) / (grid.cellGapY + grid.cellHeight);
                        int column = (x - grid.startX) / (grid.cellGapX + grid.cellWidth);
                        if ((i = grid.pageFirst + column + row * grid.pageCols) >= grid.pageEnd) {
                            i = -1;
                        }
                        if (i != -1) {
                            grid.selected = i;
                            grid.handleKey(-5);
                        }
                    }
                } else if (Math.abs(grid.scrollX) >= grid.cellWidth / 2 || Math.abs(grid.scrollY) >= grid.cellHeight / 2) {
                    grid.game.dragged = true;
                }
                // After the tap test, the offset sets scrollDir. If scrollX is at least one cell
                // width, it becomes 0 when a later page exists and 3 otherwise. If scrollX is at
                // most minus one cell width, it becomes 2 when an earlier page exists and 1
                // otherwise. Shorter offsets give 3 when positive and 1 when negative. For
                // example, with cellWidth 50 on page 1 of 3, scrollX 70 gives 0, -70 gives 1 and
                // 30 gives 3.
                if (Math.abs(grid.scrollX) >= grid.cellWidth) {
                    if (grid.scrollX >= grid.cellWidth) {
                        if (grid.currentPage < grid.pageCount) {
                            grid.scrollDir = 0;
                        } else {
                            grid.scrollDir = 3;
                        }
                    } else if (grid.scrollX <= - grid.cellWidth) {
                        if (grid.currentPage > 1) {
                            grid.scrollDir = 2;
                        } else {
                            grid.scrollDir = 1;
                        }
                    }
                } else if (grid.scrollX > 0) {
                    grid.scrollDir = 3;
                } else if (grid.scrollX < 0) {
                    grid.scrollDir = 1;
                }
            }
        }
    }

    /**
     * Performs one frame step and reschedules itself first through callSerially, so it runs again
     * on the next event cycle whatever happens below; the first call comes from the thread started
     * in showNotify. When at least frameDelay has passed, it advances the current state's logic
     * and requests a repaint. When the canvas is not hidden but not running, it waits on this
     * object until showNotify notifies.
     */
    public final void run() {
        this.midlet.getDisplay().callSerially(this);
        if (!this.hidden) {
            this.now = System.currentTimeMillis();
            // lastTime takes the current time rather than adding frameDelay, so a late frame does
            // not trigger catch-up frames.
            if (this.now - this.lastTime >= this.frameDelay) {
                this.lastTime = this.now;
                if (this.running) {
                    switch (this.state) {
                        case 0: 
                        case 2: {
                            Backdrop bd = this.backdrop;
                            // Splash timing: frame counts up each step until it passes timer. From
                            // state 0 this opens the message box in state 1 with the first
                            // message; from state 2 it builds the main menu and enters state 3.
                            switch (bd.canvas.state) {
                                case 0: {
                                    bd.frame = bd.frame + 1;
                                    if (bd.frame <= bd.timer) break;
                                    bd.frame = 0;
                                    bd.canvas.state = 1;
                                    bd.canvas.messageBox.loadBoard();
                                    bd.canvas.messageBox.currentText = "Enable Sound";
                                    bd.canvas.messageBox.setText(Messages.messages[0]);
                                    break;
                                }
                                case 2: {
                                    bd.canvas.midlet.sound_play(2);
                                    bd.frame = bd.frame + 1;
                                    if (bd.frame <= bd.timer) break;
                                    bd.frame = 0;
                                    MenuController controller = bd.canvas.menuController;
                                    // labels is sized from itemCount, and the LevelMenu is built
                                    // with the same count, so the two must change together if
                                    // items are added.
                                    controller.itemCount = 4;
                                    controller.labels = new String[controller.itemCount];
                                    controller.labels[0] = "Play";
                                    controller.labels[1] = "Help";
                                    controller.labels[2] = "About";
                                    if (controller.game.midlet.soundOn) {
                                        controller.labels[3] = "Sound Off";
                                    } else {
                                        controller.labels[3] = "Sound On";
                                    }
                                    controller.menu = new LevelMenu(controller.game, controller.itemCount);
                                    bd.canvas.state = 3;
                                    // State 3 paints the menu rather than the backdrop, so the
                                    // splash images are dropped and a garbage collection is
                                    // requested.
                                    bd.backgroundImage = null;
                                    bd.overlayImage = null;
                                    System.gc();
                                }
                            }
                            break;
                        }
                        case 3: {
                            this.menuController.game.midlet.sound_play(2);
                            break;
                        }
                        case 4: 
                        case 5: 
                        case 6: {
                            switch (this.messageBox.game.state) {
                                case 4: 
                                case 5: 
                                case 6: {
                                    this.messageBox.game.midlet.sound_play(2);
                                    break;
                                }
                            }
                            break;
                        }
                        case 7: {
                            LevelScreen screen = this.levelScreen;
                            switch (screen.state) {
                                // Sub-state 5 lasts 60 steps, 3 seconds at 50 ms, before play
                                // starts in sub-state 7 with pauseCount reset.
                                case 5: {
                                    screen.canvas.midlet.sound_play(2);
                                    screen.pauseCount = screen.pauseCount + 1;
                                    if (screen.pauseCount > 60) {
                                        screen.pauseCount = 0;
                                        screen.state = 7;
                                    }
                                    break;
                                }
                                case 7: {
                                    screen.canvas.midlet.sound_play(7);
                                    screen.frameCount = screen.frameCount + 1;
                                    // one second every 20 frames
                                    if (screen.frameCount % 20 == 0) {
                                        screen.timeSeconds = screen.timeSeconds + 1;
                                    }
                                    // The world steps every frame, but the stored key code reaches
                                    // it only on every second frame, ten times a second.
                                    screen.world.step();
                                    if (screen.frameCount % 2 == 0) {
                                        screen.world.handleKey(screen.keyCode);
                                    }
                                    break;
                                }
                                case 9: {
                                    screen.world.step();
                                    // sound_play receives the sub-state number itself: 9 here and
                                    // 10 below.
                                    screen.canvas.midlet.sound_play(screen.state);
                                    break;
                                }
                                case 10: {
                                    // On the result sub-state the world keeps stepping until paint
                                    // first increments pauseCount; after that only the sound call
                                    // runs.
                                    if (screen.pauseCount <= 0) {
                                        screen.world.step();
                                        break;
                                    }
                                    screen.canvas.midlet.sound_play(screen.state);
                                    break;
                                }
                            }
                            break;
                        }
                        case 8: {
                            // Both grids update their paging every frame, before the sound call.
                            this.levelGrid.updatePage();
                            this.levelGrid.game.midlet.sound_play(2);
                            break;
                        }
                        case 13: {
                            this.roomGrid.updatePage();
                            this.roomGrid.game.midlet.sound_play(2);
                        }
                    }
                    // The repaint is requested after the state logic, so paint sees this frame's
                    // changes.
                    this.repaint();
                    return;
                }
                // Reached only when a frame is due while running is false; wait(0) blocks until
                // showNotify notifies.
                try {
                    synchronized (this) {
                        this.wait(0);
                    }
                }
                catch (Exception ignored) {}
            }
        }
    }

    /**
     * Draws one clipWidth by clipHeight region of image, starting at (sourceX, sourceY), with its
     * top-left corner at (x, y): the clip limits output to the target rectangle and the image is
     * shifted back by the source offset. For example, a 40-pixel frame at sourceX 80 draws the
     * image at x - 80, so its pixels 80 to 119 appear. Anchor 0 means top-left. The clip is then
     * reset to the full canvas, not to any earlier clip.
     */
    public final void drawClipped(Graphics g, Image image, int clipWidth, int clipHeight, int x, int y, int sourceX, int sourceY) {
        g.setClip(x, y, clipWidth, clipHeight);
        g.drawImage(image, x - sourceX, y - sourceY, 0);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
    }
}
