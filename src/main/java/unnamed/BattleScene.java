package unnamed;

import javax.microedition.lcdui.Graphics;

/** The in-game menu and the portable shop (state 8). */
public class BattleScene {
    public boolean finished;
    Actor[] party;
    byte page;

    public void load() {
    }

    public void release() {
    }

    public void load(Actor[] party) {
        start(party, (byte) 1);
    }

    public void start(Actor[] party, byte page) {
        this.party = party;
        open(page, false);
    }

    public void open(byte page, boolean unused) {
        this.page = page;
        finished = false;
    }

    public void update() {
        if (DrawUtil.isKeyPressed(10, true)) {
            finished = true;
        }
    }

    public void draw(Graphics g) {
        DrawUtil.fillScreen(g, 0);
        GameCanvas.drawPanel(g, 0, 0, 240, 320, false);
    }
}
