/*
 * Keeps a cursor and a scroll offset over a fixed array of item strings. Each update() call reads
 * the held up or down key once and moves the cursor one step, wrapping between the first and last
 * item. It then shifts scrollIndex so that the cursor stays inside the window of visibleRows rows.
 * draw() paints only the rows in that window, giving the cursor's item the selected style.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of items with a cursor that the up and down keys move, wrapping at both ends,
 * and a window of visibleRows items that scrolls to keep the cursor in view.
 */
public class OptionMenu {
    String[] items;
    int width;
    int itemHeight;
    int visibleRows;
    Font font;
    boolean centered;
    int cursor;
    int scrollIndex;

    public OptionMenu(String[] items, int width, int itemHeight, int visibleRows, Font font) {
        this(items, width, itemHeight, visibleRows, font, false);
    }

    public OptionMenu(String[] items, int width, int itemHeight, int visibleRows, Font font, boolean centered) {
        this.items = items;
        this.width = width;
        this.itemHeight = itemHeight;
        // Clamped to at least 1, because with 0 the test cursor >= scrollIndex + visibleRows would
        // always be true and nothing would ever be drawn.
        this.visibleRows = Math.max(1, visibleRows);
        this.font = font;
        this.centered = centered;
    }

    public void update() {
        // An empty list returns early, so the wrap arithmetic never sets cursor to -1.
        if (items.length == 0) {
            return;
        }
        if (GameCanvas.isUpHeld()) {
            cursor = cursor == 0 ? items.length - 1 : cursor - 1;
        } else if (GameCanvas.isDownHeld()) {
            cursor = cursor == items.length - 1 ? 0 : cursor + 1;
        }
        // Keeps the cursor in view. With 10 items and 3 rows, moving down onto item 3 from
        // scrollIndex 0 gives scrollIndex 3-3+1 = 1. Wrapping up from 0 to item 9 gives
        // scrollIndex 9-3+1 = 7.
        if (cursor < scrollIndex) {
            scrollIndex = cursor;
        } else if (cursor >= scrollIndex + visibleRows) {
            scrollIndex = cursor - visibleRows + 1;
        }
    }

    public int getSelectedIndex() {
        return cursor;
    }

    public int itemCount() {
        return items.length;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        // A list shorter than the window is only as tall as its items.
        return Math.min(visibleRows, items.length) * itemHeight;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public int getCursorRow() {
        return cursor - scrollIndex;
    }

    public int getScrollIndex() {
        return scrollIndex;
    }

    /** Each style is {colour, border colour, text style}; the selected item takes the first. */
    public void draw(Graphics g, int x, int y, int[] selectedStyle, int[] style, byte unused) {
        g.setFont(font);
        for (int row = 0; row < visibleRows && scrollIndex + row < items.length; row++) {
            int i = scrollIndex + row;
            int[] s = i == cursor ? selectedStyle : style;
            // Centres the font's height within the item's row height.
            int ty = y + row * itemHeight + (itemHeight - font.getHeight()) / 2;
            int tx = x;
            if (centered) {
                tx += (width - font.stringWidth(items[i])) / 2;
            }
            GameUtil.drawString(g, items[i], tx, ty, s[0], s[1], (byte) s[2]);
        }
    }
}
