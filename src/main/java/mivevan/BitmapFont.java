package mivevan;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    // text size in pixels
    static int height;
    private static Font smallFont;
    private static Font mediumFont;
    private static Font largeFont;

    public static void init() {
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    // the largest font that is no taller than size, else the small one
    private static Font fontFor(int size) {
        if (smallFont == null) {
            init();
        }
        if (largeFont.getHeight() <= size) {
            return largeFont;
        }
        if (mediumFont.getHeight() <= size) {
            return mediumFont;
        }
        return smallFont;
    }

    // style 3 is light text on the game screens, 5 dark text on the boards
    public static void drawString(Graphics g, String s, int x, int y, int anchor, int size, int style) {
        if (s == null) {
            return;
        }
        Font font = fontFor(size);
        g.setFont(font);
        if (style == 5) {
            g.setColor(40, 24, 8);
        } else {
            g.setColor(255, 255, 255);
        }
        // text takes no VCENTER anchor: centre it from the top
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= font.getHeight() / 2;
        }
        g.drawString(s, x, y, anchor);
    }

    public static int charWidth(char c, int size) {
        return fontFor(size).charWidth(c);
    }

    public static int stringWidth(String s, int size) {
        return fontFor(size).stringWidth(s);
    }
}
