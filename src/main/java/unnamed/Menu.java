package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The battle (state 20). */
public class Menu {
    public static final int WIN = 1;
    public static final int LOSE = 2;
    public static Image fightBackground;
    public static Image panImage;
    public boolean finished;
    public boolean escaped;
    public boolean needsBreakthrough;
    public int result;
    public String script;
    Actor[] party;
    Item[] enemies;

    public void start(Actor[] party, Item[] enemies, String background, boolean zoom, int field) {
        this.party = party;
        this.enemies = enemies;
        finished = false;
        escaped = false;
        needsBreakthrough = false;
        result = 0;
        script = null;
    }

    public void update() {
        if (DrawUtil.isKeyPressed(10, true)) {
            escaped = true;
            finished = true;
        }
    }

    public void draw(Graphics g) {
        DrawUtil.fillScreen(g, 0);
    }
}
