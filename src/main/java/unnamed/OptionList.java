package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The text of a portrait dialog, wrapped to a width and drawn one line at a time. */
public class OptionList {
    int width;
    Font font;
    TextStyle style;
    String[] lines;

    public OptionList(String text, int width, Font font, TextStyle style, Object unused) {
        this.width = width;
        this.font = font;
        this.style = style == null ? new TextStyle(0xffffff, -1, (byte) 0) : style;
        setText(text);
    }

    public void setText(String text) {
        lines = GameUtil.wrapText(text == null ? "" : text, width, font);
    }

    public int size() {
        return lines.length;
    }

    public void drawItem(Graphics g, int line, int x, int y) {
        g.setFont(font);
        GameUtil.drawText(g, lines[line], x, y, style.color, style.border, GameUtil.textAnchor, style.style);
    }

    /** The dialog is done: its text is dropped. */
    public void finish() {
        lines = new String[0];
    }
}
