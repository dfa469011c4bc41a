package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game font, the key state, the screen clip and the image cache.
 *
 * <p>Game key numbers: 0 up, 1 down, 2 left, 3 right, 4 fire, 9 left soft key (menu, confirm), 10
 * right soft key (back, shop), 11-20 the digits 0-9, 22 '*'. A press stays until it is consumed,
 * the keys are cleared, or PRESS_LIFE has passed unseen, so that a key pressed while the game
 * waits (paused, loading) does not act later. A key held longer than REPEAT_DELAY counts as
 * pressed on every frame, so holding a direction walks and scrolls.</p>
 */
public class DrawUtil {
    public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Hashtable cache = new Hashtable();
    static final int KEY_COUNT = 23;
    static final long REPEAT_DELAY = 200;
    static final long PRESS_LIFE = 300;
    static boolean[] down = new boolean[KEY_COUNT];
    static long[] downAt = new long[KEY_COUNT];
    static boolean[] arrived = new boolean[KEY_COUNT];
    static boolean[] pressed = new boolean[KEY_COUNT];
    static int lastDown = -1;
    static Canvas canvas;
    static int clipX, clipY, clipW = 240, clipH = 320;

    public static void init(Display display, GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }

    public static void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    public static void resetClip(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void fillScreen(Graphics g, int color) {
        resetClip(g);
        g.setColor(color);
        g.fillRect(clipX, clipY, clipW, clipH);
    }

    /** Soft keys as the help text has them: confirm on the left, back on the right. */
    public static boolean isSoftKeySwapped() {
        return true;
    }

    /** The game key of a phone key code, or -1. */
    public static int toGameKey(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return 11 + keyCode - '0';
        }
        switch (keyCode) {
            case '*':
                return 22;
            case -6:
                return 9;
            case -7:
                return 10;
        }
        int action = 0;
        try {
            action = canvas == null ? 0 : canvas.getGameAction(keyCode);
        } catch (Exception e) {
            return -1;
        }
        switch (action) {
            case Canvas.UP:
                return 0;
            case Canvas.DOWN:
                return 1;
            case Canvas.LEFT:
                return 2;
            case Canvas.RIGHT:
                return 3;
            case Canvas.FIRE:
                return 4;
        }
        return -1;
    }

    public static synchronized void onKeyDown(int keyCode) {
        int key = toGameKey(keyCode);
        if (key >= 0) {
            lastDown = key;
            down[key] = true;
            downAt[key] = System.currentTimeMillis();
            arrived[key] = true;
        }
    }

    /** A release under a code that is not held is the last press's: a PC's Shift+8 gives '*' and then releases '8'. */
    public static synchronized void onKeyUp(int keyCode) {
        int key = toGameKey(keyCode);
        if (key < 0 || !down[key]) {
            key = lastDown;
        }
        if (key >= 0) {
            down[key] = false;
        }
    }

    /** Makes the presses that arrived since the last call visible to the game. */
    public static synchronized void flushKeys() {
        for (int i = 0; i < KEY_COUNT; i++) {
            if (arrived[i]) {
                pressed[i] = true;
                arrived[i] = false;
            }
        }
    }

    static boolean repeating(int key) {
        return down[key] && System.currentTimeMillis() - downAt[key] >= REPEAT_DELAY;
    }

    /** True once for each press of the key (consumed when asked), and on every frame it is held long. */
    public static synchronized boolean isKeyPressed(int key, boolean consume) {
        boolean result = pressed[key] && System.currentTimeMillis() - downAt[key] < PRESS_LIFE || repeating(key);
        if (consume) {
            pressed[key] = false;
        }
        return result;
    }

    public static synchronized boolean hasInput() {
        for (int i = 0; i < KEY_COUNT; i++) {
            if (pressed[i] || down[i]) {
                return true;
            }
        }
        return false;
    }

    /** Drops the presses not yet consumed; keys still held stay held. */
    public static synchronized void clearKeys() {
        for (int i = 0; i < KEY_COUNT; i++) {
            pressed[i] = false;
            arrived[i] = false;
        }
    }
}
