/*
 * Paints a full-screen backdrop chosen by the canvas state. In state 2 it draws the overlay image
 * centred. In state 0 it clears to white and centres the background image. Any other state draws
 * nothing.
 */
package mivevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Backdrop
{
    GameCanvas canvas;
    Image overlayImage;
    Image backgroundImage;
    int frame;
    int timer;
    
    public Backdrop(final GameCanvas canvas) {
        this.canvas = canvas;
        this.frame = 0;
        this.timer = 60;
    }
    
    public final void paint(final Graphics graphics) {
        switch (this.canvas.state) {
            case 2: {
                if (this.overlayImage != null) {
                    // Anchor 3 is HCENTER | VCENTER, so the image's centre lands on the screen
                    // centre.
                    graphics.drawImage(this.overlayImage, this.canvas.width / 2, this.canvas.height / 2, 3);
                    break;
                }
                break;
            }
            case 0: {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, this.canvas.width, this.canvas.height);
                if (this.backgroundImage != null) {
                    graphics.drawImage(this.backgroundImage, this.canvas.width / 2, this.canvas.height / 2, 3);
                    break;
                }
                break;
            }
        }
    }
}
