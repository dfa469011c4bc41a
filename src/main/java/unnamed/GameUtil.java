package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Images, random numbers, the frame counter, text splitting and the drawing helpers. */
public class GameUtil {
    public static int tickCount;
    public static int textAnchor = Graphics.TOP | Graphics.LEFT;
    static Random rnd = new Random();

    public static void init() {
        rnd = new Random(System.currentTimeMillis());
        tickCount = 0;
    }

    public static void tick() {
        tickCount++;
    }

    /** Loads an image from the jar once; later calls take it from the cache. Null when it fails. */
    public static Image loadImage(String path) {
        Image image = (Image) DrawUtil.cache.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
                DrawUtil.cache.put(path, image);
            } catch (Exception e) {
                System.out.println("No image: " + path);
                return null;
            }
        }
        return image;
    }

    /** A text file of the jar, read as UTF-8; null when it is missing. */
    public static String readText(String path) throws IOException {
        InputStream in = GameUtil.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = reader.read()) >= 0) {
            sb.append((char) c);
        }
        reader.close();
        return sb.toString();
    }

    /** A number from min up to, not including, maxExcl. */
    public static int random(int min, int maxExcl) {
        if (maxExcl <= min) {
            return min;
        }
        return min + (rnd.nextInt() & 0x7fffffff) % (maxExcl - min);
    }

    /** 0..99. */
    public static int randomRoll() {
        return random(0, 100);
    }

    /** An index into weights, each picked in proportion to its weight. */
    public static int weightedRandom(byte[] weights, boolean unused) {
        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            total += weights[i];
        }
        int roll = random(0, total);
        for (int i = 0; i < weights.length; i++) {
            if (roll < weights[i]) {
                return i;
            }
            roll -= weights[i];
        }
        return weights.length - 1;
    }

    /** Splits at each separator and keeps the empty pieces, the last one too: "a;b;" gives a, b and "". */
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int at;
        while ((at = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, at));
            start = at + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Breaks text into lines no wider than width, at each '\n' too. */
    public static String[] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        String[] paragraphs = split(text, '\n');
        for (int p = 0; p < paragraphs.length; p++) {
            String rest = paragraphs[p];
            do {
                int n = 1;
                while (n < rest.length() && font.stringWidth(rest.substring(0, n + 1)) <= width) {
                    n++;
                }
                if (rest.length() == 0) {
                    n = 0;
                }
                lines.addElement(rest.substring(0, n));
                rest = rest.substring(n);
            } while (rest.length() > 0);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void logException(Exception e) {
        e.printStackTrace();
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Fills a rectangle, cut to the clip, with a colour whose top byte is its opacity. */
    public static void fillAlphaRect(Graphics g, int argb, int x, int y, int w, int h) {
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        x = Math.max(x, g.getClipX());
        y = Math.max(y, g.getClipY());
        w = right - x;
        h = bottom - y;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        // An image with alpha, as MicroEmulator's drawRGB copies the pixels without blending them.
        Image line = Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++) {
            g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A box filled with fill and outlined with border (-1 for none); rounded leaves out its corners. */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border, boolean rounded) {
        g.setColor(fill);
        if (rounded) {
            g.fillRect(x + 1, y, w - 2, h);
            g.fillRect(x, y + 1, w, h - 2);
        } else {
            g.fillRect(x, y, w, h);
        }
        if (border != -1) {
            g.setColor(border);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /** Draws a whole image at x, y, mirrored or rotated by a Sprite TRANS_ value. */
    public static void drawTransformed(Graphics g, Image image, int x, int y, int trans) {
        if (image != null) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), trans, x, y, textAnchor);
        }
    }

    public static void drawImageAlpha(Graphics g, Image image, int x, int y, int trans, int alpha) {
        if (image == null) {
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++) {
            int a = ((argb[i] >>> 24) * alpha) / 255;
            argb[i] = (a << 24) | (argb[i] & 0xffffff);
        }
        Image faded = Image.createRGBImage(argb, w, h, true);
        drawTransformed(g, faded, x, y, trans);
    }

    /** Draws cell number cell of a horizontal strip of cellW x cellH cells. */
    public static void drawFrame(Graphics g, Image image, int cell, int cellW, int cellH, int trans, int x, int y) {
        if (image == null || cellW <= 0) {
            return;
        }
        int columns = Math.max(1, image.getWidth() / cellW);
        int sx = (cell % columns) * cellW;
        int sy = (cell / columns) * cellH;
        if (sx + cellW > image.getWidth() || sy + cellH > image.getHeight()) {
            return;
        }
        g.drawRegion(image, sx, sy, cellW, cellH, trans, x, y, textAnchor);
    }

    /** Covers a rectangle with color, opaque or at the given alpha. */
    public static void drawMask(Graphics g, int x, int y, int w, int h, int color, int alpha, boolean translucent) {
        if (translucent) {
            fillAlphaRect(g, (alpha << 24) | color, x, y, w, h);
        } else {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        }
    }

    public static void drawBorderedString(Graphics g, String text, int x, int y, int color, int border) {
        drawText(g, text, x, y, color, border, textAnchor, (byte) 2);
    }

    public static void drawBorderedStringAligned(Graphics g, String text, int x, int y, int color, int border, int anchor) {
        drawText(g, text, x, y, color, border, anchor | Graphics.TOP, (byte) 2);
    }

    public static void drawString(Graphics g, String text, int x, int y, int color, int border, byte style) {
        drawText(g, text, x, y, color, border, textAnchor, style);
    }

    /** Text with a border colour (-1 for none): style 1 a shadow to the lower right, 2 an outline. */
    public static void drawText(Graphics g, String text, int x, int y, int color, int border, int anchor, byte style) {
        if (text == null) {
            return;
        }
        if (border != -1 && style != 0) {
            g.setColor(border);
            g.drawString(text, x + 1, y + 1, anchor);
            if (style == 2) {
                g.drawString(text, x - 1, y, anchor);
                g.drawString(text, x + 1, y, anchor);
                g.drawString(text, x, y - 1, anchor);
                g.drawString(text, x, y + 1, anchor);
            }
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
