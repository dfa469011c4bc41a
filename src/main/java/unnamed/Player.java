package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A character on the map, with an animation sheet whose actions are the animation times four plus
 * the direction (0 up, 1 down, 2 left, 3 right): 0-3 standing, 4-7 walking. NPCs, roaming enemies
 * and hints are made from an ItemData record.
 */
public class Player extends Sprite {
    public int npcId;
    public String scriptName;
    public int value;
    public boolean loaded;
    /** 0 stands or roams (a roaming enemy chases a player it sees), 2 follows the player. */
    public int behavior;
    public boolean pending;
    public boolean inactive;
    public boolean hintEnabled = true;
    /** 0 or 2: can be talked to; for the player, 0 takes the keys. */
    public byte state;
    public byte direction = 1;
    public int moveDx, moveDy;
    public boolean collides = true;
    public int scrollSpeedX, scrollSpeedY;
    public Sprite2 spriteSheet;
    public boolean wideSprite;
    public int spriteOffsetY;
    public int step = 4;
    byte animation;
    int frame;
    boolean loopAnimation = true;
    Player target;
    Player leader;
    int moveFrames;
    int moveToX, moveToY;
    int roamTicks;
    byte detour = -1;

    protected Player() {
    }

    public Player(int npcId, ItemData template, int x, int y, byte direction) {
        this.npcId = npcId;
        this.kind = template.category;
        this.behavior = template.rarity;
        this.solid = kind == 1;
        this.step = kind == 3 ? 1 : 2;
        this.x = x;
        this.y = y;
        setDirection(direction);
        setSprite(template.description, template.tags);
    }

    /** Loads the sheet GameCanvas.actionDir + name + ".a2" with its images; missing art leaves none. */
    public void setSprite(String name, String[] imageNames) {
        spriteSheet = name == null ? null
                : GameCanvas.instance.buildImageSet(GameCanvas.actionDir, name, imageNames);
        loaded = true;
    }

    public void setDirection(byte direction) {
        if (direction < 0) {
            return;
        }
        if (direction > 3) {
            direction = (byte) (direction == 4 || direction == 5 ? 3 : 2);
        }
        this.direction = direction;
        moveDx = direction == 2 ? -step : direction == 3 ? step : 0;
        moveDy = direction == 0 ? -step : direction == 1 ? step : 0;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        moveFrames = 0;
    }

    public void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public void moveBy(int dx, int dy, int frames) {
        moveTo(x + dx, y + dy, frames);
    }

    /** Walks to x, y over the given number of frames. */
    public void moveTo(int x, int y, int frames) {
        moveToX = x;
        moveToY = y;
        moveFrames = Math.max(1, frames);
        animation = 1;
    }

    public void playAnimation(byte animation, boolean loop, int frame) {
        this.animation = animation;
        this.loopAnimation = loop;
        this.frame = frame;
    }

    public void setAnimation(byte animation, int frame) {
        playAnimation(animation, true, frame);
    }

    public void setTarget(Player target) {
        this.target = target;
    }

    /** Follows the player. */
    public void follow() {
        stepToward(GameCanvas.instance.player);
    }

    /** Keeps following the leader from now on. */
    public void follow(Player leader) {
        this.leader = leader;
    }

    public boolean isTouching(Player other) {
        return GameUtil.intersects(x - 2, y - 2, width + 4, height + 4, other.x, other.y, other.width, other.height);
    }

    public void faceTowards(Player other) {
        int dx = other.x - x;
        int dy = other.y - y;
        if (Math.abs(dx) > Math.abs(dy)) {
            setDirection((byte) (dx < 0 ? 2 : 3));
        } else {
            setDirection((byte) (dy < 0 ? 0 : 1));
        }
    }

    /** One step toward other along the longer axis, or the other where that is blocked, till the two overlap. */
    void stepToward(Player other) {
        if (other == null || GameUtil.intersects(x, y, width, height, other.x, other.y, other.width, other.height)) {
            return;
        }
        faceTowards(other);
        if (GameCanvas.canMoveBy(this)) {
            detour = -1;
        } else {
            // Blocked on the longer axis: steps along the other, one way, go round the obstacle.
            if (detour < 0) {
                detour = (byte) (moveDx != 0 ? (other.y < y ? 0 : 1) : (other.x < x ? 2 : 3));
            }
            setDirection(detour);
            if (!GameCanvas.canMoveBy(this)) {
                return;
            }
        }
        moveBy(moveDx, moveDy);
        frame++;
    }

    public void update() {
        if (moveFrames > 0) {
            x += (moveToX - x) / moveFrames;
            y += (moveToY - y) / moveFrames;
            moveFrames--;
            frame++;
            if (moveFrames == 0) {
                animation = 0;
            }
        } else if (leader != null && !leader.removed) {
            if (!isTouching(leader)) {
                stepToward(leader);
            }
        } else if (target != null && kind == 3) {
            stepToward(target);
        } else if (kind == 3 && behavior == 0 && !inactive) {
            roam();
        }
    }

    void roam() {
        if (roamTicks-- <= 0) {
            roamTicks = GameUtil.random(20, 60);
            setDirection((byte) GameUtil.random(0, 4));
        }
        if (roamTicks % 2 == 0 && GameCanvas.canMoveBy(this)) {
            moveBy(moveDx, moveDy);
            frame++;
        }
    }

    public void draw(Graphics g, int camX, int camY, int offsetX, int offsetY) {
        if (!visible || spriteSheet == null) {
            return;
        }
        int action = animation * 4 + direction;
        int sx = x - camX + offsetX;
        int sy = y - camY + offsetY - spriteOffsetY;
        if (loopAnimation) {
            spriteSheet.drawLoop(g, action, frame, sx, sy, false);
        } else {
            spriteSheet.drawFrame(g, action, frame, sx, sy, false);
        }
    }
}
