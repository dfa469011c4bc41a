package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene object on the map. kind: 0 the player, 1 an NPC, 3 a roaming enemy, 4 a hint. Sprites
 * are drawn sorted by y + depthOffset; layer-0 sprites (the player) are drawn over the map's upper
 * layer instead.
 */
public class Sprite {
    public int x, y;
    public int width = 12, height = 12;
    public boolean removed;
    public int kind;
    public boolean visible = true;
    public boolean solid;
    public int depthOffset;
    public int layer = 1;

    public void update() {
    }

    /** Whether any part of it lies in the view w x h at camX, camY. */
    public boolean isVisible(int camX, int camY, int w, int h) {
        return GameUtil.intersects(x, y, width, height, camX, camY, w, h);
    }

    public void draw(Graphics g, int camX, int camY, int offsetX, int offsetY) {
    }
}
