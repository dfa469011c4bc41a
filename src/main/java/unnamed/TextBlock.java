/*
 * parse() splits tagged text into a plain string plus per-character colour, border and style
 * arrays. wrap() then breaks that string into lines at newlines and at the width limit, storing
 * each line as start and end offsets. update() moves the pixel scroll offset, either on its own or
 * from the held keys. draw() clips to the area, places each line by its alignment and draws each
 * stretch of characters that share colour, border and style as one call. Until layout() sets a
 * height, the area is as tall as all the lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a width, its lines aligned (0 left, 1 centre, 2 right) within that width, with
 * inline colour tags: {@code <c=rrggbb,rrggbb,n>...</c>} draws the
 * enclosed text in the first colour with the second as its border, in style n. layout() gives the
 * visible height, the line height and the mode: 0 still, 1 scrolls up by itself, 2 scrolled by the
 * up and down keys.
 */
public class TextBlock {
    String plain;
    int[] colors;
    int[] borders;
    byte[] styles;
    int[] lineStarts;
    int[] lineEnds;
    int width;
    Font font;
    byte align;
    /**
     * -1 means layout() has not run yet, so getHeight() falls back to the full text height.
     */
    int areaHeight = -1;
    int lineHeight;
    int mode;
    byte verticalAlign;
    int scroll;
    int ticks;

    public TextBlock(String text, int width, Font font, TextStyle style, byte align) {
        this.width = width;
        this.font = font;
        this.align = align;
        this.lineHeight = font.getHeight();
        if (style == null) {
            style = new TextStyle(0xffffff, -1, (byte) 0);
        }
        parse(text == null ? "" : text, style);
        wrap();
    }

    void parse(String text, TextStyle style) {
        StringBuffer sb = new StringBuffer();
        Vector runs = new Vector();
        int color = style.color;
        int border = style.border;
        byte st = style.style;
        int i = 0;
        while (i < text.length()) {
            // A tag is taken only when a '>' follows it; otherwise the "<c=" is kept as literal
            // text. Parts left out default to border -1 and style 0, not to the base style:
            // "<c=ff0000>" gives colour 0xff0000, border -1 and style 0.
            if (text.startsWith("<c=", i) && text.indexOf('>', i) > 0) {
                int end = text.indexOf('>', i);
                String[] parts = GameUtil.split(text.substring(i + 3, end), ',');
                color = Integer.parseInt(parts[0], 16);
                border = parts.length > 1 ? Integer.parseInt(parts[1], 16) : -1;
                st = parts.length > 2 ? Byte.parseByte(parts[2]) : 0;
                i = end + 1;
            } else if (text.startsWith("</c>", i)) {
                color = style.color;
                border = style.border;
                st = style.style;
                i += 4;
            } else {
                sb.append(text.charAt(i));
                // Adds one entry for each kept character, so entry k of runs belongs to character
                // k of plain.
                runs.addElement(new int[]{color, border, st});
                i++;
            }
        }
        plain = sb.toString();
        colors = new int[plain.length()];
        borders = new int[plain.length()];
        styles = new byte[plain.length()];
        for (int k = 0; k < plain.length(); k++) {
            int[] r = (int[]) runs.elementAt(k);
            colors[k] = r[0];
            borders[k] = r[1];
            styles[k] = (byte) r[2];
        }
    }

    void wrap() {
        Vector starts = new Vector();
        Vector ends = new Vector();
        int start = 0;
        int lineW = 0;
        // Runs up to plain.length() inclusive so that the last line is closed even without a
        // trailing newline; empty text gives one empty line, from 0 to 0.
        for (int i = 0; i <= plain.length(); i++) {
            if (i == plain.length() || plain.charAt(i) == '\n') {
                starts.addElement(new Integer(start));
                ends.addElement(new Integer(i));
                // The newline is in neither line: the end offset stops before it and the next
                // start skips it.
                start = i + 1;
                lineW = 0;
                continue;
            }
            int cw = font.charWidth(plain.charAt(i));
            // Breaks by character, not by word. The i > start test keeps at least one character on
            // each line, so a character wider than width sits alone on its line. With width 20 and
            // 8-pixel characters, the third character would reach 24, so it starts the next line.
            if (lineW + cw > width && i > start) {
                starts.addElement(new Integer(start));
                ends.addElement(new Integer(i));
                start = i;
                lineW = 0;
            }
            lineW += cw;
        }
        lineStarts = new int[starts.size()];
        lineEnds = new int[starts.size()];
        for (int k = 0; k < lineStarts.length; k++) {
            lineStarts[k] = ((Integer) starts.elementAt(k)).intValue();
            lineEnds[k] = ((Integer) ends.elementAt(k)).intValue();
        }
    }

    public void layout(int height, int lineH, int mode) {
        this.areaHeight = height;
        this.lineHeight = lineH;
        this.mode = mode;
        // A new layout starts again from the top.
        this.scroll = 0;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** 0 top, 1 centre, 2 bottom of the area, for text shorter than it. */
    public void setVerticalAlign(byte align) {
        verticalAlign = align;
    }

    public int lineCount() {
        return lineStarts.length;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return areaHeight >= 0 ? areaHeight : lineCount() * lineHeight;
    }

    int maxScroll() {
        // With 5 lines of 12 pixels in a 36-pixel area, the limit is 60-36 = 24.
        return Math.max(0, lineCount() * lineHeight - getHeight());
    }

    public void update() {
        ticks++;
        if (mode == 1) {
            if (ticks % 2 == 0) {
                // Mode 1 moves one pixel every second tick and jumps back to 0 once it reaches the
                // limit.
                scroll = scroll >= maxScroll() ? 0 : scroll + 1;
            }
        } else if (mode == 2) {
            if (GameCanvas.isUpHeld()) {
                // Mode 2 moves one whole line per update while the key is held, kept within 0 to
                // maxScroll().
                scroll = Math.max(0, scroll - lineHeight);
            } else if (GameCanvas.isDownHeld()) {
                scroll = Math.min(maxScroll(), scroll + lineHeight);
            }
        }
    }

    public void draw(Graphics g, int x, int y) {
        int h = getHeight();
        int top = y;
        int textH = lineCount() * lineHeight;
        // Vertical alignment only applies when the text is shorter than the area.
        if (textH < h && verticalAlign == 1) {
            top += (h - textH) / 2;
        } else if (textH < h && verticalAlign == 2) {
            top += h - textH;
        }
        g.setClip(x - 2, y, width + 4, h);
        g.setFont(font);
        for (int line = 0; line < lineCount(); line++) {
            int ly = top + line * lineHeight - scroll;
            // Skips lines that lie wholly outside the area.
            if (ly + lineHeight < y || ly > y + h) {
                continue;
            }
            int lw = font.substringWidth(plain, lineStarts[line], lineEnds[line] - lineStarts[line]);
            int lx = x;
            if (align == 1) {
                lx += (width - lw) / 2;
            } else if (align == 2) {
                lx += width - lw;
            }
            int runStart = lineStarts[line];
            // Runs up to lineEnds inclusive so that the last stretch is drawn when i reaches the
            // end. Any change of colour, border or style ends a stretch, and lx moves on by that
            // stretch's width.
            for (int i = lineStarts[line]; i <= lineEnds[line]; i++) {
                if (i == lineEnds[line] || colors[i] != colors[runStart] || borders[i] != borders[runStart]
                        || styles[i] != styles[runStart]) {
                    if (i > runStart) {
                        String run = plain.substring(runStart, i);
                        GameUtil.drawText(g, run, lx, ly, colors[runStart], borders[runStart], GameUtil.textAnchor,
                                styles[runStart]);
                        lx += font.stringWidth(run);
                    }
                    runStart = i;
                }
            }
        }
        DrawUtil.resetClip(g);
    }
}
