/*
 * Runs the screen for one level. loadLevel builds a fresh TrackView from a level track file and
 * the bike body file, places the bike bodies at the track start, sets per-level offsets and
 * sprites, and then switches to state 7. paint draws the top bar with room, level and elapsed
 * time, plus three touch buttons when pointer input is on. keyPressed only records held direction
 * keys and menu presses. keyReleased clears them and acts on menu choices: it reloads the level,
 * loads the next one, or releases this level and hands control back to the canvas grids. Both key
 * handlers branch on the state field, so one key acts differently during play and in states 9 and
 * 10.
 */
package mivevan;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Body;
import unnamed.BodyPair;
import unnamed.Polygon;
import unnamed.Vec2;

public final class LevelScreen
{
    GameCanvas canvas;
    Image roadStartImage;
    Image menuClickImage;
    Image menuNormalImage;
    Image resetClickImage;
    Image resetNormalImage;
    Image selectionImage;
    Image pixelImage;
    Image gameOverImage;
    Image nextClickImage;
    Image nextNormalImage;
    Image blastImage;
    Image topBarImage;
    Image levelWinImage;
    Image touchImage;
    /**
     * One-based level number across rooms of ten; level 23 shows as room 3, level 3 and loads
     * track file lvl63.phy.
     */
    int levelIndex;
    /**
     * Elapsed seconds shown by paint through formatTime; loadLevel resets it to 0.
     */
    int timeSeconds;
    int panelY;
    int bottomY;
    int menuButtonWidth;
    int bikeX;
    int bikeY;
    int gameOverY;
    /**
     * Screen state: 11 while loadLevel runs and 7 once it finishes, the only state that accepts
     * direction keys. States 9 and 10 enable the three-entry menu, and in state 5 keyReleased
     * stops after clearing input.
     */
    int state;
    /**
     * Highlighted menu entry from 0 to menuMax, wrapping at both ends: 0 leaves to a grid, 1
     * reloads this level, 2 loads levelIndex + 1.
     */
    int menuIndex;
    int menuMax;
    int pauseCount;
    /**
     * Held direction, stored as its negative code -1 to -4 even when entered with a number key;
     * any key release resets it.
     */
    int keyCode;
    int frameCount;
    /**
     * Label positions used by paint; loadLevel replaces these constructor defaults depending on
     * pointer support.
     */
    private int roomLabelX;
    private int labelY;
    private int levelLabelX;
    private int timeLabelX;
    /**
     * Each held flag is set while a fire key is down on the matching menu entry and cleared on
     * every key release.
     */
    boolean menuHeld;
    boolean nextHeld;
    boolean resetHeld;
    boolean selectionVisible;
    boolean crashed;
    /**
     * Physics view of the current level; loadLevel replaces it on every call and releaseLevel sets
     * it to null.
     */
    TrackView world;
    /**
     * Positions of the three touch buttons, recomputed on every paint while pointer input is on.
     */
    int touchUpX;
    int touchLeftX;
    int touchRightX;
    int touchY;
    int pressX;
    int pressY;
    
    /**
     * Only sets the default label positions; world stays null until loadLevel runs.
     */
    public LevelScreen(final GameCanvas canvas) {
        this.roomLabelX = 10;
        this.labelY = 3;
        this.levelLabelX = 90;
        this.timeLabelX = 160;
        this.crashed = false;
        this.canvas = canvas;
    }
    
    /**
     * Rebuilds all level state for levelIndex and also serves as the reset and next actions of the
     * menu. Because state is 11 during the build and 7 only at the end, direction keys are ignored
     * until loading completes.
     */
    public final void loadLevel(final int levelIndex) {
        System.out.println("init Start");
        this.state = 11;
        this.levelIndex = levelIndex;
        // -11111 marks that no direction key is held
        this.keyCode = -11111;
        this.menuIndex = 0;
        this.menuMax = 2;
        this.pauseCount = 0;
        this.frameCount = 0;
        this.timeSeconds = 0;
        this.menuHeld = false;
        this.nextHeld = false;
        this.resetHeld = false;
        this.crashed = false;
        // The selection highlight is on exactly when the device lacks pointer events.
        this.selectionVisible = !this.canvas.pointerEnabled;
        // Drops ten menu-related images, but keeps roadStartImage, blastImage, topBarImage and
        // touchImage, which only releaseLevel clears.
        this.clearImages();
        // Panel rows follow the extra screen height: heightExcess 40 gives panelY 170, gameOverY
        // 67 and bottomY 190.
        this.panelY = 150 + this.canvas.heightExcess / 2;
        this.gameOverY = this.panelY - 103;
        this.bottomY = this.panelY + 20;
        this.labelY = 3;
        if (this.canvas.pointerEnabled) {
            this.roomLabelX = 30;
            this.levelLabelX = 115;
            this.timeLabelX = 200;
        }
        else {
            this.roomLabelX = 25;
            this.levelLabelX = 125;
            this.timeLabelX = 220;
        }
        // world is nulled just above, so the following block runs on every call and each load
        // starts from a new TrackView.
        if (this.world != null) {
            this.world = null;
        }
        if (this.world == null) {
            this.world = new TrackView(this.canvas);
            this.world.levelIndex = levelIndex;
            this.world.loadTrack("/phy/lvl" + (this.world.levelIndex + 40) + ".phy");
            Body[] bodies = null;
            try {
                final int bodyCount = this.world.getBodyCount();
                if (bodyCount > 0) {
                    bodies = this.world.getBodies();
                    // The first body of the track file supplies only the flag position and is
                    // removed before the bike file loads. An empty track, or any exception, skips
                    // this and leaves flagX and flagY as the new TrackView set them.
                    this.world.flagX = bodies[0].getPosition().xAsInt();
                    this.world.flagY = bodies[0].getPosition().yAsInt();
                    this.world.removeBody(bodies[0]);
                }
            }
            catch (Exception ignored) {}
            this.world.loadTrack("/phy/bikebody.phy");
            this.world.setListener(new MenuListener(this));
            // Start point 0 of the contact graph decides where the bike appears.
            final BodyPair pair = this.world.getContactGraph();
            final Polygon polygon = pair.getPolygon();
            polygon.setMode(1);
            // spawn point, shifted into fixed-point
            final int spawnX = pair.getStart(0).xAsInt() + 30 << 12;
            // + and - bind tighter than <<, so a start at (100, 200) gives a spawn of (130 << 12,
            // 170 << 12) = (532480, 696320).
            final int spawnY = pair.getStart(0).yAsInt() - 30 << 12;
            final int bodyCount2 = this.world.getBodyCount();
            bodies = this.world.getBodies();
            // Each body returned by getBodies is moved to the spawn point. Only bodies with a
            // shape get mode 1 and a Rider joint, chosen by shape type: type 0 is attached as
            // front, type 1 becomes world.bike, and type 2 is attached as rear.
            for (int i = 0; i < bodyCount2; ++i) {
                final Polygon shape = bodies[i].getShape();
                final Vec2 position = new Vec2();
                position.x = spawnX;
                position.y = spawnY;
                bodies[i].setPosition(position);
                if (shape != null) {
                    shape.setMode(1);
                    switch (shape.getType()) {
                        case 0: {
                            final Rider rider = new Rider(bodies[i], this.world);
                            this.world.addJoint(rider);
                            this.world.attachFront(bodies[i], rider);
                            break;
                        }
                        case 1: {
                            final Rider rider = new Rider(bodies[i], this.world);
                            this.world.addJoint(rider);
                            this.world.bike = bodies[i];
                            break;
                        }
                        case 2: {
                            final Rider rider = new Rider(bodies[i], this.world);
                            this.world.addJoint(rider);
                            this.world.attachRear(bodies[i], rider);
                            break;
                        }
                    }
                }
            }
            // groundY and baseX are fixed. baseY is 0 for the listed levels, 30 for levels 37 and
            // 38, and -10 for all others.
            final TrackView world = this.world;
            world.groundY = 0;
            world.baseX = 20;
            switch (world.levelIndex) {
                case 18:
                case 23:
                case 24:
                case 29:
                case 30:
                case 31:
                case 34:
                case 36: {
                    world.baseY = 0;
                    break;
                }
                case 37:
                case 38: {
                    world.baseY = 30;
                    break;
                }
                default: {
                    world.baseY = -10;
                    break;
                }
            }
            // One colour index per room of ten: levels 1-10 give 0 and levels 21-30 give 2.
            world.colorIndex = (world.levelIndex - 1) / 10;
            // Each sprite loads inside its own try, so a missing file leaves only that image null
            // and loading continues.
            try {
                world.trackImage = Image.createImage("/bg2.png");
            }
            catch (Exception ignored) {}
            try {
                world.wheelImage = Image.createImage("/ringsprite.png");
            }
            catch (Exception ignored) {}
            try {
                world.bikeImage = Image.createImage("/bikesprite01.png");
            }
            catch (Exception ignored) {}
            try {
                world.flagImage = Image.createImage("/flag.png");
            }
            catch (Exception ignored) {}
            try {
                // markerImage is loaded only if the new TrackView does not already hold one.
                if (world.markerImage == null) {
                    world.markerImage = Image.createImage("/dummy.png");
                }
            }
            catch (Exception ignored) {}
        }
        System.gc();
        this.state = 7;
        System.out.println("init End");
    }
    
    /**
     * Nulls these ten images and requests a collection; both loadLevel and releaseLevel call it.
     */
    private void clearImages() {
        this.menuClickImage = null;
        this.menuNormalImage = null;
        this.resetClickImage = null;
        this.pixelImage = null;
        this.gameOverImage = null;
        this.nextClickImage = null;
        this.nextNormalImage = null;
        this.resetNormalImage = null;
        this.selectionImage = null;
        this.levelWinImage = null;
        System.gc();
    }
    
    /**
     * Requires a non-null world, because its fields are written first, and leaves world null.
     * keyReleased calls it before canvas.loadImages, so the level's images are unreferenced by the
     * time the canvas loads its own.
     */
    private void releaseLevel() {
        final TrackView world = this.world;
        world.wheelImage = null;
        world.bikeImage = null;
        world.trackImage = null;
        this.world = null;
        this.roadStartImage = null;
        this.blastImage = null;
        this.topBarImage = null;
        this.touchImage = null;
        this.clearImages();
        System.gc();
    }
    
    /**
     * Expects topBarImage to be non-null, and touchImage too when pointer input is on; drawImage
     * throws NullPointerException on a null image.
     */
    public final void paint(final Graphics graphics) {
    	graphics.drawImage(this.topBarImage, 0, 0, 0);
        // Level 23 shows ROOM: 3 and LEVEL: 3; level 30 shows ROOM: 3 and LEVEL: 10.
        BitmapFont.drawString(graphics, "ROOM: " + ((this.levelIndex - 1) / 10 + 1), this.roomLabelX, this.labelY, 20, BitmapFont.height, 3);
        BitmapFont.drawString(graphics, "LEVEL: " + ((this.levelIndex - 1) % 10 + 1), this.levelLabelX, this.labelY, 20, BitmapFont.height, 3);
        BitmapFont.drawString(graphics, "TIME: " + formatTime(this.timeSeconds), this.timeLabelX, this.labelY, 20, BitmapFont.height, 3);
        if (this.canvas.pointerEnabled) {
            // touchImage is treated as three equal-width cells side by side, and each button call
            // passes a different multiple of touchWidth (2, 0 or 1) to drawClipped.
            final int touchWidth = this.touchImage.getWidth() / 3;
            final int touchHeight = this.touchImage.getHeight();
            // Example: width 360 and an image 120 pixels wide give touchWidth 40 and middleX 200,
            // which puts the buttons at x 50, 220 and 270 along the bottom edge.
            final int middleX = this.canvas.width / 2 + touchWidth / 2;
            this.touchUpX = middleX - touchWidth * 7 / 4 - touchWidth * 2;
            this.touchLeftX = middleX - touchWidth / 2 + touchWidth;
            this.touchRightX = middleX + touchWidth * 3 / 4 + touchWidth;
            this.touchY = this.canvas.height - touchHeight;
            this.canvas.drawClipped(graphics, this.touchImage, touchWidth, touchHeight, this.touchUpX, this.touchY, touchWidth * 2, 0);
            this.canvas.drawClipped(graphics, this.touchImage, touchWidth, touchHeight, this.touchLeftX, this.touchY, 0, 0);
            this.canvas.drawClipped(graphics, this.touchImage, touchWidth, touchHeight, this.touchRightX, this.touchY, touchWidth, 0);
        }
    }
    
    /**
     * Pads both parts to two digits: 125 gives 02:05 and 725 gives 12:05. Minutes are not capped,
     * so 6000 gives 100:00.
     */
    public static String formatTime(final int time) {
        final int minutes = time / 60;
        final int seconds = time % 60;
        String str = null;
        if (minutes < 10 && seconds < 10) {
            str = "0" + minutes + ":" + "0" + seconds;
        }
        else if (minutes < 10) {
            str = "0" + minutes + ":" + seconds;
        }
        else if (seconds < 10) {
            str = minutes + ":" + "0" + seconds;
        }
        else {
            str = minutes + ":" + seconds;
        }
        return str;
    }
    
    /**
     * Only records input; all actions happen on release. Direction keys count only in state 7 and
     * are stored by their negative code, so KEY_NUM6 and -4 give the same keyCode. -7 and unlisted
     * keys do nothing here.
     */
    public final void keyPressed(final int keyCode) {
        switch (keyCode) {
            case -7: {
            	return;
            }
            // -6 and the -5/KEY_NUM5 pair behave alike on press: in states 9 and 10 they flag the
            // highlighted entry as held, and in state 7 they do nothing.
            case -6: {
                switch (this.state) {
                    case 7: {
                        break;
                    }
                    case 9:
                    case 10: {
                        switch (this.menuIndex) {
                            case 0: {
                            	this.menuHeld = true;
                                return;
                            }
                            case 1: {
                            	this.resetHeld = true;
                                return;
                            }
                            case 2: {
                            	this.nextHeld = true;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case -5:
            case Canvas.KEY_NUM5: {
                switch (this.state) {
                    case 7: {
                        break;
                    }
                    case 9:
                    case 10: {
                        switch (this.menuIndex) {
                            case 0: {
                            	this.menuHeld = true;
                                return;
                            }
                            case 1: {
                            	this.resetHeld = true;
                                return;
                            }
                            case 2: {
                            	this.nextHeld = true;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                switch (this.state) {
                    case 7: {
                        this.keyCode = -4;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                switch (this.state) {
                    case 7: {
                        this.keyCode = -3;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                switch (this.state) {
                    case 7: {
                        this.keyCode = -2;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                switch (this.state) {
                    case 7: {
                        this.keyCode = -1;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Any release first clears every held flag and the direction, so releasing one key also drops
     * another key still held; state 5 stops at that point. Only negative codes act here, so
     * releasing a number key just clears input.
     */
    public final void keyReleased(final int keyCode) {
    	this.menuHeld = false;
    	this.resetHeld = false;
    	this.nextHeld = false;
        this.keyCode = -11111;
        if (this.state == 5) {
            return;
        }
        switch (keyCode) {
            // In any state except 5, -7 leaves the level for canvas state 8 with the level grid on
            // this level's slot in its room; level 23 selects slot 2.
            case -7: {
                this.releaseLevel();
                this.canvas.loadImages();
                this.canvas.levelGrid.init();
                this.canvas.levelGrid.selected = (this.levelIndex - 1) % 10;
                this.canvas.state = 8;
                return;
            }
            case -6: {
                switch (this.state) {
                    case 7: {
                        break;
                    }
                    case 9:
                    case 10: {
                        switch (this.menuIndex) {
                            // -6 on entry 0 opens the room grid. It selects levelIndex in state 10
                            // and levelIndex - 1 otherwise, so level 23 selects 23 or 22.
                            case 0: {
                                this.releaseLevel();
                                this.canvas.loadImages();
                                this.canvas.roomGrid.init();
                                if (this.state == 10) {
                                    this.canvas.roomGrid.selected = this.levelIndex;
                                }
                                else {
                                    this.canvas.roomGrid.selected = this.levelIndex - 1;
                                }
                                this.canvas.state = 8;
                                return;
                            }
                            case 1: {
                                this.loadLevel(this.levelIndex);
                                return;
                            }
                            case 2: {
                                this.loadLevel(this.levelIndex + 1);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case -5: {
                switch (this.state) {
                    case 7: {
                        break;
                    }
                    case 9:
                    case 10: {
                        switch (this.menuIndex) {
                            // Unlike -6, -5 on entry 0 goes to the level grid, as -7 does; entries
                            // 1 and 2 behave the same for both keys.
                            case 0: {
                                this.releaseLevel();
                                this.canvas.loadImages();
                                this.canvas.levelGrid.init();
                                this.canvas.levelGrid.selected = (this.levelIndex - 1) % 10;
                                this.canvas.state = 8;
                                return;
                            }
                            case 1: {
                                this.loadLevel(this.levelIndex);
                                return;
                            }
                            case 2: {
                                this.loadLevel(this.levelIndex + 1);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case -4: {
                switch (this.state) {
                    case 7: {
                        break;
                    }
                    case 9:
                    case 10: {
                        // Moves the highlight forward with wrap-around: from 2 it becomes 3, which
                        // exceeds menuMax, so it resets to 0.
                        if (++this.menuIndex > this.menuMax) {
                            this.menuIndex = 0;
                            break;
                        }
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case -3: {
                switch (this.state) {
                    case 7: {
                        return;
                    }
                    case 9:
                    case 10: {
                        // Moves the highlight back, wrapping from 0 to menuMax (2).
                        if (--this.menuIndex < 0) {
                            this.menuIndex = this.menuMax;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }
}
