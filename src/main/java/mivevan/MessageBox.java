/*
 * Word-wraps a text block into a growable array of lines and paints a heading plus as many lines
 * as fit in a fixed box, with a scroll bar when more lines exist than fit. Until setText runs,
 * lineCount is 0 and paint shows only the heading and title. paint records in visibleLines the
 * index after the last line it drew, which handleKey reads to decide whether scrolling down is
 * allowed. Layout and key actions both switch on game.state: states 1 and 4 centre the text lower
 * on the screen, and the soft-key codes toggle sound, move the game to another state or end the
 * application.
 */
package mivevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {

    private int boxBottom;
    private int maxWidth;
    private int lineHeight;
    private int textX;
    private int textY;
    private int scrollBarX;
    private int scrollBarWidth;
    private int scrollThumbHeight;
    private int lineCount;
    private int firstLine;
    private int totalLines;
    private int visibleLines;
    int pressY;
    int dragY;
    /**
     * Starts with five slots; ensureLineCapacity adds five more whenever setText needs another
     * line.
     */
    private String[] lines = { null, null, null, null, null };
    private String title = "Welcome";
    String currentText = " ";
    GameCanvas game;
    private Image boardImage;
    /**
     * lineY is the y of the first text line in the default layout and also the top of the scroll
     * bar track.
     */
    int lineY;

    public MessageBox(GameCanvas game) {
        this.game = game;
        maxWidth = 250;
        boxBottom = 180;
        textX = 20;
        lineY = 40;
        // The heading sits two font heights above the first text line.
        textY = lineY - 2 * BitmapFont.height;
        lineHeight = 18;
        scrollBarWidth = 6;
        // The scroll bar is placed two bar widths, 12 pixels, left of the right edge.
        scrollBarX = game.width - (scrollBarWidth << 1);
    }

    /**
     * Loads the board image once; a failure is swallowed and leaves boardImage null.
     */
    public final void loadBoard() {
        try {
            if (boardImage == null) {
                boardImage = Image.createImage("/board.png");
            }
        } catch (Exception exception) {
        }
    }

    public final void paint(Graphics g) {
        try {
            switch (game.state) {
                case 1:
                    // States 1 and 4 place the heading a quarter of the way down the screen; other
                    // states use textY.
                    BitmapFont.drawString(g, currentText, game.width / 2, game.height / 4 + BitmapFont.height, 17, BitmapFont.height, 5);
                    break;
                case 4:
                    BitmapFont.drawString(g, currentText, game.width / 2, game.height / 4 + BitmapFont.height, 17, BitmapFont.height, 5);
                    break;
                default:
                    BitmapFont.drawString(g, currentText, game.width / 2, textY, 17, BitmapFont.height, 5);
                    break;
            }
            // Default layout is left-aligned at textX from lineY; 20 is Graphics.TOP |
            // Graphics.LEFT and 17 is Graphics.TOP | Graphics.HCENTER.
            int lineX = textX;
            int currentY = lineY;
            int anchor = 20;
            switch (game.state) {
                case 1:
                    // States 1 and 4 start the lines a third of the way down plus three font
                    // heights and centre them; state 6 only centres them.
                    currentY = game.height / 3 + BitmapFont.height * 3;
                    lineX = game.width / 2;
                    anchor = 17;
                    break;
                case 4:
                    currentY = game.height / 3 + BitmapFont.height * 3;
                    lineX = game.width / 2;
                    anchor = 17;
                    break;
                case 6:
                    lineX = game.width / 2;
                    anchor = 17;
                    break;
            }
            // With no wrapped lines the title is drawn left-aligned at textX whatever the state.
            if (lineCount == 0) {
                BitmapFont.drawString(g, title, textX, currentY, 20, BitmapFont.height, 5);
                return;
            }
            int idx;
            // Lines are drawn from firstLine while the next line still ends above boxBottom +
            // lineY; from y = 40 with 18-pixel lines and limit 220, that is 9 lines, at y = 40 up
            // to 184.
            for (idx = firstLine; idx < lineCount && currentY + lineHeight < boxBottom + lineY; currentY += lineHeight, ++idx) {
                BitmapFont.drawString(g, lines[idx], lineX, currentY, anchor, BitmapFont.height, 5);
            }
            // visibleLines is an index, not a count: the number of lines drawn is visibleLines -
            // firstLine.
            visibleLines = idx;
            if (totalLines > visibleLines - firstLine) {
                // The track spans the drawn lines; the number of scroll positions is totalLines
                // minus the lines shown plus one.
                scrollThumbHeight = (visibleLines - firstLine - 1) * lineHeight + BitmapFont.height;
                int trackHeight = scrollThumbHeight;
                // The thumb height is rounded down to a multiple of the scroll positions; with 12
                // lines, 9 shown and a 10-pixel font, 154 becomes 152, giving 4 positions of 38
                // pixels.
                scrollThumbHeight = scrollThumbHeight / (totalLines - (visibleLines - firstLine) + 1) * (totalLines - (visibleLines - firstLine) + 1);
                g.setColor(2, 2, 2);
                // The dark track is centred inside the unrounded height, and the white segment for
                // firstLine is drawn over it.
                g.fillRect(scrollBarX, lineY + (trackHeight - scrollThumbHeight) / 2, scrollBarWidth, scrollThumbHeight);
                g.setColor(255, 255, 255);
                g.fillRect(scrollBarX, lineY + (trackHeight - scrollThumbHeight) / 2 + scrollThumbHeight / (totalLines - (visibleLines - firstLine) + 1) * firstLine, scrollBarWidth, scrollThumbHeight / (totalLines - (visibleLines - firstLine) + 1));
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Splits text into lines no wider than maxWidth + textX, breaking at spaces and at '\r' or
     * '\n', and resets scrolling to the first line.
     */
    public final void setText(String text) {
        int startIndex = 0;
        int wordWidth = 0;
        int lineWidth = 0;
        int lineHasWord = 0;
        // With the defaults the wrap limit is 250 + 20 = 270 pixels.
        int maxWidthWithMargin = maxWidth + textX;
        firstLine = 0;
        lineCount = 0;
        lines[lineCount] = "";
        // The appended space makes the space branch flush the final word into the current line.
        text = new StringBuffer().append(text).append(" ").toString();
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            // wordWidth accumulates the pending word's pixel width one character at a time.
            wordWidth += BitmapFont.charWidth(chars[i], BitmapFont.height);
            if (chars[i] == '\r' || chars[i] == '\n') {
                // Line break
                lines[lineCount] = new StringBuffer().append(lines[lineCount]).append(new String(chars, startIndex, i - startIndex)).toString();
                // A hard break ends the current line; a doubled break such as "\r\r" therefore
                // leaves one empty line.
                ++lineCount;
                ensureLineCapacity(lineCount);
                lines[lineCount] = "";
                lineWidth = 0;
                wordWidth = 0;
                startIndex = i + 1;
            } else if (chars[i] == ' ') {
                // Space
                lines[lineCount] = new StringBuffer().append(lines[lineCount]).append(new String(chars, startIndex, i - startIndex)).append(" ").toString();
                wordWidth = 0;
                lineWidth = BitmapFont.stringWidth(lines[lineCount], BitmapFont.height);
                startIndex = i + 1;
                // lineHasWord marks that the current line already holds a complete word, so a
                // later overflow can move the pending word down instead of splitting it.
                lineHasWord = 1;
            } else if (wordWidth + lineWidth > maxWidthWithMargin) {
                // Line wrapping
                if (lineHasWord != 0) {
                    // Normal wrap: the pending word's characters so far start a new line, leaving
                    // the completed words on the previous one.
                    ++lineCount;
                    ensureLineCapacity(lineCount);
                    lines[lineCount] = new String(chars, startIndex, i - startIndex);
                    lineHasWord = 0;
                } else {
                    // A single word wider than the limit is split at this character; its head ends
                    // the line and a new empty line begins.
                    lines[lineCount] = new StringBuffer().append(lines[lineCount]).append(new String(chars, startIndex, i - startIndex)).toString();
                    ++lineCount;
                    ensureLineCapacity(lineCount);
                    lines[lineCount] = "";
                }
                // The overflowing character starts the new pending word, and lineWidth is
                // remeasured from the line it now follows.
                wordWidth = BitmapFont.charWidth(chars[i], BitmapFont.height);
                lineWidth = BitmapFont.stringWidth(lines[lineCount], BitmapFont.height);
                startIndex = i;
            }
        }
        // The last line is counted here, so even empty text yields one line.
        ++lineCount;
        ensureLineCapacity(lineCount);
        totalLines = lineCount;
    }

    /**
     * Grows the array by five when the next line index would fall just past its end; setText calls
     * this after every increment, keeping lines[lineCount] valid.
     */
    private void ensureLineCapacity(int requiredLines) {
        if (requiredLines == lines.length) {
            String[] newLines = new String[lines.length + 5];
            System.arraycopy(lines, 0, newLines, 0, lines.length);
            lines = null;
            lines = newLines;
            System.gc();
        }
    }

    /**
     * Logs every key code to standard output before acting on it.
     */
    public final void handleKey(int keyCode) {
        System.out.println(new StringBuffer().append("Dataform keyPressed  ").append(keyCode).toString());
        switch (keyCode) {
            case -1:
                // Scrolling up stops at the first line.
                if (firstLine > 0) {
                    --firstLine;
                }
                break;
            case -2:
                // Scrolling down is allowed while lines remain after the last one drawn by the
                // previous paint.
                if (totalLines > visibleLines) {
                    ++firstLine;
                }
                break;
            case -6:
            case -5:
                // In state 1 the confirm keys enable sound and move to state 2; in state 4 they
                // end the application.
                switch (game.state) {
                    case 1:
                        game.midlet.soundOn = true;
                        game.state = 2;
                        break;
                    case 4:
                        game.midlet.destroyApp(true);
                        break;
                }
                break;
            case -7:
                // In state 1 this key disables sound and moves to state 2; in any other state it
                // moves to state 3 and drops the board image, which loadBoard reloads on demand.
                switch (game.state) {
                    case 1:
                        game.midlet.soundOn = false;
                        game.state = 2;
                        break;
                    default:
                        game.state = 3;
                        boardImage = null;
                        System.gc();
                        break;
                }
                break;
        }
    }
}
