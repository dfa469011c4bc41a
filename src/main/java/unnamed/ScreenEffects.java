package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The whole-screen effect a script selects: 0 none, 1 rain, 2 snow, 3 a dark overlay, 4 a white
 * flash, 5 a red and white flash. Selecting one ends the overlay and flash of the one before.
 */
public class ScreenEffects {
    static final int COUNT = 40;
    static byte effect;
    static int[] px = new int[COUNT];
    static int[] py = new int[COUNT];

    public static void setEffect(byte kind) {
        effect = kind;
        GameCanvas canvas = GameCanvas.instance;
        canvas.setOverlay(kind == 3 ? 0x000000 : -1, 60);
        canvas.setFlash(kind == 4 || kind == 5 ? 0xffffff : -1, kind == 5 ? 0xff0000 : -1, 70, 20);
        for (int i = 0; i < COUNT; i++) {
            px[i] = GameUtil.random(0, 240);
            py[i] = GameUtil.random(0, 320);
        }
    }

    public static void update() {
        if (effect == 0 || effect > 2) {
            return;
        }
        for (int i = 0; i < COUNT; i++) {
            py[i] += effect == 1 ? 12 : 2;
            px[i] += effect == 1 ? -2 : GameUtil.random(-1, 2);
            if (py[i] > 320) {
                py[i] -= 320;
                px[i] = GameUtil.random(0, 260);
            }
        }
    }

    public static void draw(Graphics g) {
        if (effect == 0 || effect > 2) {
            return;
        }
        DrawUtil.resetClip(g);
        g.setColor(effect == 1 ? 0xa0c0ff : 0xffffff);
        for (int i = 0; i < COUNT; i++) {
            if (effect == 1) {
                g.drawLine(px[i], py[i], px[i] - 2, py[i] + 8);
            } else {
                g.fillRect(px[i], py[i], 2, 2);
            }
        }
    }
}
