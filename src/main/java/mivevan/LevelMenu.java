/*
 * Keeps a vertical list of menu buttons, a selection index and a scrolling window of at most four
 * visible rows, with a side scroll bar when the list is longer than the window. The constructor
 * measures the button image and sizes the bar. Every change to selected (constructor, handleKey,
 * setSelected) is followed by updateWindow, so firstVisible and lastVisible match the selection
 * before paint runs. paint draws only the window's rows, taking each label from the game's menu
 * controller by the same item index, and itemAt maps a pointer position back to an item index.
 */
package mivevan;

import javax.microedition.lcdui.Graphics;

public final class LevelMenu {

    private GameCanvas game;
    private int centerX;
    private int top;
    private int itemWidth;
    private int itemHeight;
    private int rowHeight;
    /**
     * selected is an absolute item index, while firstVisible (inclusive) and lastVisible
     * (exclusive) bound the rows currently drawn.
     */
    private int selected;
    private int firstVisible;
    private int lastVisible;
    private int visibleCount;
    private int itemCount;
    private int drawIndex;
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private int anchor;

    public LevelMenu(GameCanvas game, int count) {
        this.game = game;
        this.itemCount = count;
        // centerX is the horizontal middle of every button, top is the y of the first visible row,
        // and rowHeight is the step between rows.
        centerX = 160;
        top = 100;
        rowHeight = 33;
        barWidth = 10;
        visibleCount = 4;
        itemWidth = game.buttonSelect.getWidth();
        itemHeight = game.buttonSelect.getHeight();
        // 17 is Graphics.TOP | Graphics.HCENTER, so each button and label is centred on centerX
        // and hangs down from its row's y.
        anchor = 17;
        drawIndex = 0;
        selected = 0;
        // With fewer items than four, the window shrinks to the whole list; for example 3 items
        // give visibleCount 3, and paint then never draws the scroll bar.
        if (itemCount < visibleCount) {
            visibleCount = itemCount;
        }
        // The bar sits centerX / 2 = 80 pixels left of the screen's right edge.
        barX = game.width - centerX / 2;
        barY = top;
        // The bar spans the visible rows: with 4 rows and a 30-pixel button, 3 * 33 + 30 = 129.
        barHeight = (visibleCount - 1) * rowHeight + itemHeight;
        // Integer division rounds the height down to a multiple of itemCount, so that barHeight /
        // itemCount in paint is exact; with 10 items, 129 becomes 120 and each thumb segment is 12
        // pixels.
        barHeight = barHeight / itemCount * itemCount;
        updateWindow();
    }

    /**
     * Recomputes the window from the new selection and the previous window, scrolling by one row
     * when the selection steps just past either edge.
     */
    private void updateWindow() {
        // Whole list visible or selection at the first item: the window starts at 0.
        if (visibleCount == itemCount || selected == 0) {
            firstVisible = 0;
            lastVisible = visibleCount;
        } else if (selected == itemCount - 1) {
            firstVisible = itemCount - visibleCount;
            lastVisible = itemCount;
        } else if (selected == lastVisible) {
            lastVisible = selected + 1;
            firstVisible = lastVisible - visibleCount;
        } else if (selected == firstVisible - 1) {
            firstVisible = selected;
            lastVisible = firstVisible + visibleCount;
        } else if (lastVisible >= itemCount) {
            lastVisible = itemCount;
            firstVisible = lastVisible - visibleCount;
        } else {
            // Otherwise firstVisible is kept and lastVisible is re-derived from it.
            lastVisible = firstVisible + visibleCount;
        }
    }

    /**
     * Each visible row is drawn at top + (index - firstVisible) * rowHeight, with its label
     * lowered by (itemHeight - BitmapFont.height) / 2 so it sits vertically centred on the button.
     */
    public final void paint(Graphics g) {
        for (drawIndex = firstVisible; drawIndex < lastVisible; ++drawIndex) {
            if (drawIndex == selected) {
                // Without pointer input the highlighted button always shows on the selected row;
                // with pointer input it shows only while the menu controller is active.
                if (!game.pointerEnabled) {
                    g.drawImage(game.buttonSelect, centerX, top + (drawIndex - firstVisible) * rowHeight, anchor);
                    BitmapFont.drawString(g, game.menuController.labels[drawIndex], centerX, top + (itemHeight - BitmapFont.height) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, BitmapFont.height, 3);
                    BitmapFont.drawString(g, game.menuController.labels[drawIndex], centerX, top + (itemHeight - BitmapFont.height) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, BitmapFont.height, 3);
                    BitmapFont.drawString(g, game.menuController.labels[drawIndex], centerX, top + (itemHeight - BitmapFont.height) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, BitmapFont.height, 3);
                    BitmapFont.drawString(g, game.menuController.labels[drawIndex], centerX, top + (itemHeight - BitmapFont.height) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, BitmapFont.height, 3);
                } else if (game.menuController.active) {
                    g.drawImage(game.buttonSelect, centerX, top + (drawIndex - firstVisible) * rowHeight, anchor);
                    BitmapFont.drawString(g, game.menuController.labels[drawIndex], centerX, top + (itemHeight - BitmapFont.height) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, BitmapFont.height, 3);
                    BitmapFont.drawString(g, game.menuController.labels[drawIndex], centerX, top + (itemHeight - BitmapFont.height) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, BitmapFont.height, 3);
                    BitmapFont.drawString(g, game.menuController.labels[drawIndex], centerX, top + (itemHeight - BitmapFont.height) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, BitmapFont.height, 3);
                    BitmapFont.drawString(g, game.menuController.labels[drawIndex], centerX, top + (itemHeight - BitmapFont.height) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, BitmapFont.height, 3);
                } else {
                    g.drawImage(game.buttonUnselect, centerX, top + (drawIndex - firstVisible) * rowHeight, anchor);
                    BitmapFont.drawString(g, game.menuController.labels[drawIndex], centerX, top + (itemHeight - BitmapFont.height) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, BitmapFont.height, 3);
                    BitmapFont.drawString(g, game.menuController.labels[drawIndex], centerX, top + (itemHeight - BitmapFont.height) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, BitmapFont.height, 3);
                    BitmapFont.drawString(g, game.menuController.labels[drawIndex], centerX, top + (itemHeight - BitmapFont.height) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, BitmapFont.height, 3);
                    BitmapFont.drawString(g, game.menuController.labels[drawIndex], centerX, top + (itemHeight - BitmapFont.height) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, BitmapFont.height, 3);
                }
            } else {
                g.drawImage(game.buttonUnselect, centerX, top + (drawIndex - firstVisible) * rowHeight, anchor);
                BitmapFont.drawString(g, game.menuController.labels[drawIndex], centerX, top + (itemHeight - BitmapFont.height) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, BitmapFont.height, 3);
                BitmapFont.drawString(g, game.menuController.labels[drawIndex], centerX, top + (itemHeight - BitmapFont.height) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, BitmapFont.height, 3);
                BitmapFont.drawString(g, game.menuController.labels[drawIndex], centerX, top + (itemHeight - BitmapFont.height) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, BitmapFont.height, 3);
                BitmapFont.drawString(g, game.menuController.labels[drawIndex], centerX, top + (itemHeight - BitmapFont.height) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, BitmapFont.height, 3);
            }
        }
        // The bar appears only when some items lie outside the window.
        if (itemCount > visibleCount) {
            g.setColor(0, 0, 0);
            g.fillRect(barX, barY, barWidth, barHeight);
            g.setColor(255, 255, 255);
            g.drawRect(barX, barY, barWidth, barHeight);
            // The white thumb is one barHeight / itemCount segment placed at the selected index;
            // with a 120-pixel bar, 10 items and selection 3, it starts 36 pixels below barY.
            g.fillRect(barX, barY + barHeight / itemCount * selected, barWidth, barHeight / itemCount);
        }
    }

    /**
     * Key code -1 moves the selection back and -2 moves it forward, both wrapping around the list;
     * other codes are ignored.
     */
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case -1:
                // Stepping back from the first item wraps to the last, which updateWindow handles
                // by showing the final window.
                if (selected == 0) {
                    selected = itemCount - 1;
                } else {
                    --selected;
                }
                updateWindow();
                break;
            case -2:
                // Stepping forward from the last item wraps to 0, which resets the window to the
                // top.
                if (selected == itemCount - 1) {
                    selected = 0;
                } else {
                    ++selected;
                }
                updateWindow();
                break;
        }
    }

    /**
     * Returns the item under a pointer position, or -1 outside the button column or below the last
     * visible row.
     */
    public final int itemAt(int x, int y) {
        if (x >= centerX - itemWidth / 2 && x <= centerX + itemWidth / 2 && y >= top && y <= top + (lastVisible - firstVisible) * rowHeight) {
            // The row is |top - rowHeight / 5 - y| / rowHeight; with top 100 and rowHeight 33 the
            // offset is 6, so y = 140 gives 46 / 33 = 1, the second visible row.
            return firstVisible + Math.abs(top - rowHeight / 5 - y) / rowHeight;
        }
        return -1;
    }

    public final int getSelected() {
        return selected;
    }

    /**
     * Only indices below itemCount are accepted; any other leaves the selection and window
     * unchanged.
     */
    public final void setSelected(int index) {
        if (index < itemCount) {
            selected = index;
            updateWindow();
        }
    }
}
