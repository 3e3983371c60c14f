package mivevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Body;
import unnamed.BodyPair;
import unnamed.Polygon;
import unnamed.Vec2;

public final class LevelScreen
{
    GameCanvas canvas;
    Image roomImage;
    Image menuClickImage;
    Image menuNormalImage;
    Image resetClickImage;
    Image resetNormalImage;
    Image selectionImage;
    Image pixelImage;
    Image gameOverImage;
    Image nextClickImage;
    Image nextNormalImage;
    Image coinImage;
    Image backgroundImage;
    Image levelWinImage;
    Image pillarImage;
    int levelIndex;
    int timeSeconds;
    int groundY;
    int bottomY;
    int jumpLimit;
    int speedLimit;
    int score;
    int leftX;
    int state;
    int menuIndex;
    int menuMax;
    int pauseCount;
    int keyCode;
    int frameCount;
    private int roomLabelX;
    private int labelY;
    private int levelLabelX;
    private int timeLabelX;
    boolean fireHeld;
    boolean downHeld;
    boolean upHeld;
    boolean compact;
    boolean paused;
    TrackView world;
    int pillarX1;
    int pillarX2;
    int pillarX3;
    int pillarY;
    int tempX;
    int tempY;
    
    public LevelScreen(final GameCanvas canvas) {
        this.roomLabelX = 10;
        this.labelY = 3;
        this.levelLabelX = 90;
        this.timeLabelX = 160;
        this.paused = false;
        this.canvas = canvas;
    }
    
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
        this.fireHeld = false;
        this.downHeld = false;
        this.upHeld = false;
        this.paused = false;
        this.compact = !this.canvas.pointerEnabled;
        this.clearImages();
        this.groundY = 150 + this.canvas.heightExcess / 2;
        this.leftX = this.groundY - 103;
        this.bottomY = this.groundY + 20;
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
        if (this.world != null) {
            this.world = null;
        }
        if (this.world == null) {
            this.world = new TrackView(this.canvas);
            this.world.startX = levelIndex;
            this.world.loadTrack("/phy/lvl" + (this.world.startX + 40) + ".phy");
            Body[] bodies = null;
            try {
                final int bodyCount = this.world.getBodyCount();
                if (bodyCount > 0) {
                    bodies = this.world.getBodies();
                    this.world.bikeX = bodies[0].getPosition().xAsInt();
                    this.world.bikeY = bodies[0].getPosition().yAsInt();
                    this.world.removeBody(bodies[0]);
                }
            }
            catch (Exception ex) {}
            this.world.loadTrack("/phy/bikebody.phy");
            this.world.setListener(new MenuListener(this));
            final BodyPair pair = this.world.getContactGraph();
            final Polygon polygon = pair.getTree();
            polygon.setMode(1);
            // spawn point, shifted into fixed-point
            final int n = pair.getStart(0).xAsInt() + 30 << 12;
            final int n2 = pair.getStart(0).yAsInt() - 30 << 12;
            final int bodyCount2 = this.world.getBodyCount();
            bodies = this.world.getBodies();
            for (int i = 0; i < bodyCount2; ++i) {
                final Polygon shape = bodies[i].getShape();
                final Vec2 position = new Vec2();
                position.x = n;
                position.y = n2;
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
                            final Rider bodyObj = new Rider(bodies[i], this.world);
                            this.world.addJoint(bodyObj);
                            this.world.bike = bodies[i];
                            break;
                        }
                        case 2: {
                            final Rider riderObj = new Rider(bodies[i], this.world);
                            this.world.addJoint(riderObj);
                            this.world.attachRear(bodies[i], riderObj);
                            break;
                        }
                    }
                }
            }
            final TrackView world = this.world;
            world.groundY = 0;
            world.baseX = 20;
            switch (world.startX) {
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
            world.colorIndex = (world.startX - 1) / 10;
            final TrackView world2 = this.world;
            try {
                world2.trackImage = Image.createImage("/bg2.png");
            }
            catch (Exception ex2) {}
            try {
                world2.flagImage = Image.createImage("/ringsprite.png");
            }
            catch (Exception ex3) {}
            try {
                world2.wheelImage = Image.createImage("/bikesprite01.png");
            }
            catch (Exception ex4) {}
            try {
                world2.bikeImage = Image.createImage("/flag.png");
            }
            catch (Exception ex5) {}
            try {
                if (world2.markerImage == null) {
                    world2.markerImage = Image.createImage("/dummy.png");
                }
            }
            catch (Exception ex6) {}
        }
        System.gc();
        this.state = 7;
        System.out.println("init End");
    }
    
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
    
    private void releaseLevel() {
        final TrackView world = this.world;
        world.flagImage = null;
        world.wheelImage = null;
        world.trackImage = null;
        this.world = null;
        this.roomImage = null;
        this.coinImage = null;
        this.backgroundImage = null;
        this.pillarImage = null;
        this.clearImages();
        System.gc();
    }
    
    public final void paint(final Graphics graphics) {
    	graphics.drawImage(this.backgroundImage, 0, 0, 0);
        BitmapFont.drawString(graphics, "ROOM: " + ((this.levelIndex - 1) / 10 + 1), this.roomLabelX, this.labelY, 20, BitmapFont.height, 3);
        BitmapFont.drawString(graphics, "LEVEL: " + ((this.levelIndex - 1) % 10 + 1), this.levelLabelX, this.labelY, 20, BitmapFont.height, 3);
        BitmapFont.drawString(graphics, "TIME: " + formatTime(this.timeSeconds), this.timeLabelX, this.labelY, 20, BitmapFont.height, 3);
        if (this.canvas.pointerEnabled) {
            final int n = this.pillarImage.getWidth() / 3;
            final int height = this.pillarImage.getHeight();
            final int n2 = this.canvas.width / 2 + n / 2;
            this.pillarX1 = n2 - n * 7 / 4 - n * 2;
            this.pillarX2 = n2 - n / 2 + n;
            this.pillarX3 = n2 + n * 3 / 4 + n;
            this.pillarY = this.canvas.height - height;
            this.canvas.drawClipped(graphics, this.pillarImage, n, height, this.pillarX1, this.pillarY, n * 2, 0);
            this.canvas.drawClipped(graphics, this.pillarImage, n, height, this.pillarX2, this.pillarY, 0, 0);
            this.canvas.drawClipped(graphics, this.pillarImage, n, height, this.pillarX3, this.pillarY, n, 0);
        }
    }
    
    public static String formatTime(final int n) {
        final int n2 = n / 60;
        final int n3 = n % 60;
        String str = null;
        if (n2 < 10 && n3 < 10) {
            str = "0" + n2 + ":" + "0" + n3;
        }
        else if (n2 < 10) {
            str = "0" + n2 + ":" + n3;
        }
        else if (n3 < 10) {
            str = n2 + ":" + "0" + n3;
        }
        else {
            str = n2 + ":" + n3;
        }
        return str;
    }
    
    public final void keyPressed(final int n) {
        switch (n) {
            case -7: {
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
                            case 0: {
                            	this.fireHeld = true;
                                return;
                            }
                            case 1: {
                            	this.upHeld = true;
                                return;
                            }
                            case 2: {
                            	this.downHeld = true;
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
            case 53: {
                switch (this.state) {
                    case 7: {
                        break;
                    }
                    case 9:
                    case 10: {
                        switch (this.menuIndex) {
                            case 0: {
                            	this.fireHeld = true;
                                return;
                            }
                            case 1: {
                            	this.upHeld = true;
                                return;
                            }
                            case 2: {
                            	this.downHeld = true;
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
            case 54: {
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
            case 52: {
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
            case 56: {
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
            case 50: {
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
    
    public final void keyReleased(final int n) {
    	this.fireHeld = false;
    	this.upHeld = false;
    	this.downHeld = false;
        this.keyCode = -11111;
        if (this.state == 5) {
            return;
        }
        switch (n) {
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
                            case 0: {
                                this.releaseLevel();
                                this.canvas.loadImages();
                                this.canvas.levelGrid.init();
                                final int state = this.state;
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
