/*
 * Renders a physics track with the bodies on it and turns game keys into rider commands on two
 * wheel bodies. loadTrack fills the inherited pool from a track file, and attachFront and
 * attachRear register each wheel body with its Rider. paint draws a parallax background strip, a
 * scaled-down overview in level state 7, then translates the canvas to follow bike and draws track
 * segments, flag and bodies, keeping the translation as the next frame's scroll. step runs the
 * solver and, in state 7, ends the level as crashed when a body of shape type 1 touches any
 * non-fixed body.
 */
package mivevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.BodyPair;
import unnamed.ContactPool;
import unnamed.Quantizer;
import unnamed.TrackFileReader;

public final class TrackView extends ContactPool {

    GameCanvas game;
    Image trackImage;
    Image wheelImage;
    Image bikeImage;
    Image flagImage;
    Image markerImage;
    private unnamed.Body frontWheel;
    private unnamed.Body rearWheel;
    public unnamed.Body bike;
    private Rider frontRider;
    private Rider rearRider;
    /**
     * scrollX and scrollY hold the previous frame's canvas translation, scrollY divided by 8; both
     * feed the background and overview offsets.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    private int cameraY;
    int levelIndex;
    int flagX;
    int flagY;
    int groundY;
    int baseX;
    int baseY;
    int colorIndex;
    /**
     * The overview divides every world coordinate by this factor.
     */
    private int zoomDivisor = 5;

    public TrackView(GameCanvas game) {
        this.game = game;
    }

    /**
     * Replaces the inherited pool contents with those read from the named track file.
     */
    public final void loadTrack(String fileName) {
        super.copyFrom(ContactPool.readFrom(new TrackFileReader(fileName)));
    }

    /**
     * The wheel body is checked for contacts by isOverloaded, and the rider receives key commands.
     */
    public final void attachFront(unnamed.Body frontWheel, Rider rider) {
        this.frontWheel = frontWheel;
        this.frontRider = rider;
    }

    public final void attachRear(unnamed.Body rearWheel, Rider rider) {
        this.rearWheel = rearWheel;
        this.rearRider = rider;
    }

    public final void paint(Graphics g) {
        if (trackImage != null) {
            // cameraY is clamped between height - imageHeight and 0, so the background always
            // covers the screen vertically; with height 240 and a 300-pixel image, -70 clamps to
            // -60.
            cameraY = scrollY + game.height - trackImage.getHeight();
            if (cameraY < game.height - trackImage.getHeight()) {
                cameraY = game.height - trackImage.getHeight();
            } else if (cameraY > 0) {
                cameraY = 0;
            }
            // The background scrolls at one seventh of the track's horizontal speed.
            int startOffsetX = scrollX / 7;
            // The image holds four colour variants side by side, each six tiles wide, so a tile is
            // a 24th of the width and colorOffset picks the variant's column.
            int tileWidth = trackImage.getWidth() / 6 / 4;
            int tileHeight = trackImage.getHeight();
            // Two extra tiles cover partial tiles at both edges.
            int tilesToDraw = game.width / tileWidth + 2;
            int startTileIndex = Math.abs(startOffsetX) / tileWidth;
            int endTileIndex = startTileIndex + tilesToDraw;
            int clipY = cameraY;
            int clipWidth = tileWidth;
            int clipHeight = tileHeight;
            int colorOffset = colorIndex * trackImage.getWidth() / 4;
            int adjustedStartX = Math.abs(startOffsetX) % tileWidth + (startTileIndex * tileWidth);
            // destX works out to -(|offset| % tileWidth); with 40-pixel tiles and offset -95,
            // startTileIndex is 2 and drawing starts at x = -15.
            int destX = startTileIndex * tileWidth - adjustedStartX;
            for (int tileIndex = startTileIndex; tileIndex < endTileIndex; tileIndex++) {
                game.drawClipped(g, trackImage, clipWidth, clipHeight, destX, clipY,
                    colorOffset + (tileIndex % 6 * tileWidth), 0);
                destX += tileWidth;
            }
        }

        // Scaled-down overview of the track with markers
        if (game.levelScreen.state == 7) {
            int tx = baseX + scrollX / 7;
            int ty = baseY + scrollY;
            BodyPair pair = getContactGraph();
            switch (colorIndex) {
                case 0:
                    g.setColor(2, 2, 9);
                    break;
                case 1:
                    g.setColor(2, 2, 9);
                    break;
                case 2:
                    g.setColor(2,2, 9);
                    break;
                case 3:
                    g.setColor(2, 2, 9);
                    break;
            }
            for (int i = 0; i < pair.getCount(); i++) {
                g.drawLine(pair.getStart(i).xAsInt() / zoomDivisor + tx, pair.getStart(i).yAsInt()
                        / zoomDivisor + ty, pair.getEnd(i).xAsInt() / zoomDivisor + tx,
                        pair.getEnd(i).yAsInt() / zoomDivisor + ty);
            }
            // The marker image has two frames side by side: the second, at source x markerW,
            // stands on the flag position, and the first is centred on the bike and raised
            // two-thirds of its height.
            int markerW = markerImage.getWidth() / 2;
            int markerH = markerImage.getHeight();
            game.drawClipped(g, markerImage, markerW, markerH, (flagX / zoomDivisor) + tx, (flagY / zoomDivisor) - markerH + ty, markerW, 0);
            game.drawClipped(g, markerImage, markerW, markerH, (bike.getPosition().xAsInt() / zoomDivisor) + tx - markerW / 2, (bike.getPosition().yAsInt() / zoomDivisor) - (markerH << 1) / 3 + ty, 0, 0);
        }

        // Track lines in the level's colour
        if (bike != null) {
            game.levelScreen.bikeX = bike.getPosition().xAsInt();
            game.levelScreen.bikeY = bike.getPosition().yAsInt();
            g.translate(-bike.getPosition().xAsInt() + (game.width / 4), -bike.getPosition().yAsInt() + (game.height / 2));
        }
        BodyPair pair = getContactGraph();
        switch (colorIndex) {
            case 0:
                g.setColor(98, 47, 0);
                break;
            case 1:
                g.setColor(1, 59, 33);
                break;
            case 2:
                g.setColor(10, 186, 243);
                break;
            case 3:
                g.setColor(0, 68, 48);
                break;
        }
        for (int i = 0; i < pair.getCount(); i++) {
            // Each segment is drawn five times, one pixel lower each time, for a five-pixel-thick
            // line in the level's colour.
            for (int j = 0; j < 5; j++) {
                g.drawLine(pair.getStart(i).xAsInt(), pair.getStart(i).yAsInt() + j, pair.getEnd(i).xAsInt(),
                        pair.getEnd(i).yAsInt() + j);
            }
        }
        g.drawImage(flagImage, flagX, flagY, Graphics.BOTTOM | Graphics.LEFT);
        int numBodies = getBodyCount();
        unnamed.Body[] bodies = getBodies();
        g.setColor(0);
        // Shapes other than type 1 are drawn first, so the type 1 shape, drawn with the bike
        // image, is painted over the wheels.
        for (int i = 0; i < numBodies; i++) {
            unnamed.Polygon shape;
            if ((shape = bodies[i].getShape()) != null && shape.getType() != 1) {
                drawBikePart(g, bodies[i]);
            }
        }
        for (int i = 0; i < numBodies; i++) {
            unnamed.Polygon shape;
            if ((shape = bodies[i].getShape()) != null && shape.getType() == 1) {
                drawBikePart(g, bodies[i]);
            }
        }
        // The translation is stored as next frame's scroll, with Y reduced to an eighth.
        scrollY = g.getTranslateY() / 8;
        scrollX = g.getTranslateX();
        
    }

    /**
     * Shape types 0 and 2 use the 9-frame wheel image and type 1 the 45-frame bike image.
     */
    private void drawBikePart(Graphics g, unnamed.Body body) {
        switch (body.getShape().getType()) {
            case 0:
            case 2:
                drawSpinningWheel(g, wheelImage, body.getPosition().xAsInt(), body.getPosition().yAsInt(), body.getRotation(), 9);
                break;
            case 1:
                drawSpinningWheel(g, bikeImage, body.getPosition().xAsInt(), body.getPosition().yAsInt(), body.getRotation(), 45);
                break;
        }
    }

    // angle is fixed point, 105414356 being a full turn
    private static void drawSpinningWheel(Graphics g, Image img, int x, int y, int angle, int frameCount) {
        // Adding half a frame step rounds to the nearest frame; a frame step is a quarter turn
        // divided by frameCount.
        angle += 52707178 / (frameCount * 4);
        if (angle > Quantizer.TURN) {
            angle -= Quantizer.TURN;
        }
        // The image holds one quarter turn of frames; the quadrant, from a quarter turn (26353589)
        // into the angle, picks a rotation transform for the other three quarters.
        int quadrant = angle / 26353589;
        // frameOffset runs from 0 to frameCount - 1; with 9 frames the step is 2928176, so a
        // remainder of 9000000 selects frame 3.
        int frameOffset = (angle - (quadrant * 26353589)) / (52707178 / (frameCount * 2));
        int transform;
        switch (quadrant) {
            case 1:
                transform = Sprite.TRANS_ROT90;
                break;
            case 2:
                transform = Sprite.TRANS_ROT180;
                break;
            case 3:
                transform = Sprite.TRANS_ROT270;
                break;
            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        // Frames are squares as wide as the image is tall, laid left to right, and are drawn
        // centred on the body.
        g.drawRegion(img, frameOffset * img.getHeight(), 0, img.getHeight(), img.getHeight(), transform, x, y, Graphics.VCENTER | Graphics.HCENTER);
    }

    protected final void step() {
        // The solver runs first so the crash check sees this step's contacts.
        super.solve();
        try {
            boolean collision = false;
            int totalBodies = getBodyCount();
            unnamed.Body[] bodyList = getBodies();
            if (game.levelScreen.state == 7) {
                for (int i = 0; i < totalBodies; i++) {
                    if (bodyList[i] != null) {
                        unnamed.Contact[] contacts = collectContacts(bodyList[i]);
                        // The contact array from collectContacts ends at its first null entry.
                        for (int contactIndex = 0; contacts[contactIndex] != null; contactIndex++) {
                            unnamed.Body bodyA = contacts[contactIndex].getBodyA();
                            unnamed.Body bodyB = contacts[contactIndex].getBodyB();
                            unnamed.Polygon polyA = bodyA.getShape();
                            unnamed.Polygon polyB = bodyB.getShape();
                            // A type 1 body touching a non-fixed body is removed from the pool;
                            // touching only fixed bodies such as the track is allowed.
                            if (polyA != null && polyA.getType() == 1) {
                                if (!bodyB.isFixed()) {
                                    collision = true;
                                    removeBody(bodyA);
                                    break;
                                }
                            } else if (polyB != null && polyB.getType() == 1) {
                                if (!bodyA.isFixed()) {
                                    collision = true;
                                    removeBody(bodyB);
                                    break;
                                }
                            }
                        }
                        // A crash switches the level screen to state 9 with menu index 1; any
                        // exception during the check is swallowed.
                        if (collision) {
                            game.levelScreen.crashed = true;
                            game.levelScreen.menuIndex = 1;
                            game.levelScreen.state = 9;
                        }
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Keys act only once bike is set; every branch except -2 also sends a light downward force,
     * strength 1, to the wheel not being driven.
     */
    public final void handleKey(int keyCode) {
        if (this.bike != null) {
            switch (keyCode) {
                // Key -3 pushes the rear wheel backward.
                case -3:
                    if (rearRider != null) {
                        rearRider.moveBack(180, 4);
                    }
                    if (this.frontRider != null) {
                        this.frontRider.dropDown(1);
                    }
                    return;
                case -4:
                    if (this.frontRider != null) {
                        Rider rider = this.frontRider;
                        unnamed.Body body = this.bike;
                        // bike rotation converted to degrees
                        int angle = body.getRotation();
                        // The bike rotation is converted to degrees: a small offset is added, the
                        // angle wraps at a full turn, and quadrant * 90 plus the remainder in
                        // steps of 292817 gives the degrees.
                        angle += 146408;
                        if (angle > Quantizer.TURN) {
                            angle -= Quantizer.TURN;
                        }
                        int quadrant = angle / 26353589;
                        // Subtracting from 360 mirrors the direction; with rotation 0 this gives
                        // 360, and 360 - 40 = 320 degrees pushes with components 9 * unit and 7 *
                        // unit.
                        int rotatedAngle = 360 - ((angle - quadrant * 26353589) / 292817 + quadrant * 90);
                        rider.pushAtAngle(rotatedAngle - 40, 12);
                    }
                    if (rearRider != null) {
                        rearRider.dropDown(1);
                    }
                    return;
                // Key -1 lifts the front only while either wheel reports a contact above the
                // threshold in isOverloaded.
                case -1:
                    if (this.frontRider != null) {
                        if (isOverloaded(frontWheel) || isOverloaded(rearWheel)) {
                            this.frontRider.liftFront(2);
                        }
                    }
                    if (rearRider != null) {
                        rearRider.dropDown(1);
                    }
                    return;
                // Key -2 presses both wheels down with force 4.
                case -2:
                    if (this.frontRider != null) {
                        this.frontRider.dropDown(4);
                    }
                    if (rearRider != null) {
                        rearRider.dropDown(4);
                    }
                    return;
                default:
                    if (this.frontRider != null) {
                        this.frontRider.dropDown(1);
                    }
                    if (rearRider != null) {
                        rearRider.dropDown(1);
                    }
                    return;
            }
        }
    }

    /**
     * Returns false for a null body or no contacts; otherwise each contact involving the body
     * overwrites the result, so only the last one decides.
     */
    private boolean isOverloaded(unnamed.Body body) {
        boolean overloaded = false;
        if (body == null) {
            return false;
        } else {
            unnamed.Contact[] contacts = collectContacts(body);
            for (int idx = 0; contacts[idx] != null; idx++) {
                if (contacts[idx].getBodyA() == body) {
                    // As body A, the contact point's y alone is compared with the threshold.
                    overloaded = contacts[idx].getPoint().y > 49152;
                } else if (contacts[idx].getBodyB() == body) {
                    // As body B, the contact point's y minus body A's y, plus this body's y, is
                    // compared with the same threshold.
                    int delta = contacts[idx].getPoint().y - contacts[idx].getBodyA().getPosition().y + body.getPosition().y;
                    overloaded = delta > 49152;
                }
            }
            return overloaded;
        }
    }
}
