package unnamed;

import java.util.Vector;

/**
 * A party member; the first one is the player on the map. Its stats are its own values, as the
 * save keeps them: they start from its role record, grow with each level, include what it has
 * equipped, and take the bonuses added to them when recalculate() applies those.
 */
public class Actor extends Player {
    public static final int EQUIP_SLOTS = 4;
    /** Experience alone raises no level past a multiple of this: that takes a breakthrough. */
    public static final int LEVEL_CAP_STEP = 30;
    public int id;
    public ActorData info;
    public int level = 1;
    public int experience;
    public int maxExp;
    public int hp, mp;
    public int maxHp, maxMp, attack, defense, speed;
    /** Dodge and critical chances in percent, kept (and saved) as agility and luck. */
    public int agility, luck, dodge, crit;
    /** Bonuses waiting for recalculate() to add them to their stats. */
    public int maxHpBonus, attackBonus, maxMpBonus, defenseBonus, dodgeBonus, critBonus;
    public Hero[] equipment = new Hero[EQUIP_SLOTS];
    public Vector skills = new Vector();
    /** The level / 10 at which the next milestone message shows: 2, so the first is at level 20. */
    public int milestoneCount = 2;
    public boolean frozen;
    /** 1 while a script walks the player; any key stops it. */
    public byte moveState;
    /** 1 while the keys walk the player this frame. */
    public byte motion;
    int motionAge;
    public boolean walking;
    public boolean flying;
    public boolean onGround = true;
    public int posX, posY;

    public Actor(ActorData data) {
        info = data;
        id = data.id;
        kind = 0;
        layer = 0;
        level = Math.max(1, data.level);
        maxHp = data.hp;
        maxMp = data.mp;
        attack = data.attack;
        defense = data.defense;
        speed = data.speed;
        agility = 5;
        luck = 5;
        recalculate();
        refresh();
        setSprite(data.spriteName, data.frameNames);
        loadSprite();
    }

    /** New game: full health and the skills its level has reached. */
    public void initDefaults() {
        experience = 0;
        milestoneCount = 2;
        learnSkillsUpTo(level);
        recalculate();
        refresh();
    }

    void learnSkillsUpTo(int lvl) {
        if (info.skillRows == null) {
            return;
        }
        for (int i = 0; i < info.skillRows.length; i++) {
            short[] row = info.skillRows[i];
            if (row.length > 1 && row[1] <= lvl) {
                addSkill(GameCanvas.findSkillType(row[0]));
            }
        }
    }

    /** Sets the level as a save has it: the skills come with the save. */
    public void setLevel(int level) {
        setLevel(level, false);
    }

    /**
     * Sets the level; each level up or down adds or takes a fifth of the record's stats. learn also
     * gives the skills learned by then.
     */
    public void setLevel(int level, boolean learn) {
        int levels = Math.max(1, level) - this.level;
        this.level += levels;
        maxHp += levels * Math.max(1, info.hp / 5);
        maxMp += levels * Math.max(1, info.mp / 5);
        attack += levels * Math.max(1, info.attack / 5);
        defense += levels * Math.max(1, info.defense / 5);
        speed += levels * Math.max(1, info.speed / 5);
        if (learn) {
            learnSkillsUpTo(this.level);
        }
        recalculate();
        refresh();
    }

    public void addExp(int exp) {
        experience += exp;
        levelUp();
    }

    /** Raises the level while the experience exceeds what the level needs, up to the next cap. */
    public void levelUp() {
        while (experience > maxExp && !atCap()) {
            experience -= maxExp;
            setLevel(level + 1, true);
        }
    }

    /** At a level cap with more experience than the level needs. */
    public boolean atCap() {
        return level % LEVEL_CAP_STEP == 0 && experience > maxExp;
    }

    /** Adds the waiting bonuses to their stats; the level sets the experience it needs. */
    public void recalculate() {
        maxHp += maxHpBonus;
        maxMp += maxMpBonus;
        attack += attackBonus;
        defense += defenseBonus;
        agility += dodgeBonus;
        luck += critBonus;
        maxHpBonus = maxMpBonus = attackBonus = defenseBonus = dodgeBonus = critBonus = 0;
        dodge = agility;
        crit = luck;
        maxExp = 30 + level * 20;
        hp = Math.min(hp, maxHp);
        mp = Math.min(mp, maxMp);
    }

    /** Full health and energy. */
    public void refresh() {
        hp = maxHp;
        mp = maxMp;
    }

    public void applyBonus(int index) {
        StatBonus b = GameCanvas.statBonuses[index];
        maxHpBonus += b.hp;
        maxMpBonus += b.mp;
        attackBonus += b.attack;
        defenseBonus += b.defense;
        dodgeBonus += b.speed;
        critBonus += b.luck;
    }

    /** Puts item (or nothing) in the slot; the stats lose the old piece's and gain the new one's. */
    public void setEquipment(int slot, Hero item) {
        wear(equipment[slot], -1);
        equipment[slot] = item;
        wear(item, 1);
    }

    void wear(Hero item, int sign) {
        if (item != null) {
            maxHp += sign * item.maxHp;
            maxMp += sign * item.maxMp;
            attack += sign * item.attack;
            defense += sign * item.defense;
            speed += sign * item.speed;
            hp = Math.min(hp, maxHp);
            mp = Math.min(mp, maxMp);
        }
    }

    /** Puts equipment id into its slot; what the slot held goes back to the bag. */
    public void equipItem(int equipmentId) {
        Hero item = GameCanvas.findEquipment(equipmentId);
        if (item == null) {
            return;
        }
        int slot = item.job % EQUIP_SLOTS;
        if (equipment[slot] != null && GameCanvas.bag != null) {
            GameCanvas.bag.add(equipment[slot], 1);
        }
        setEquipment(slot, item);
    }

    public void applyEquipment() {
        recalculate();
    }

    public void addSkill(SkillData skill) {
        if (skill != null && !skills.contains(skill)) {
            skills.addElement(skill);
        }
    }

    public void forgetSkill(SkillData skill) {
        skills.removeElement(skill);
    }

    public void enterBattle() {
        setMotion((byte) 0);
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean touches(Player other) {
        return !frozen && GameUtil.intersects(x, y, width, height, other.x, other.y, other.width, other.height);
    }

    /** Within 96 pixels. */
    public boolean canSee(Player other) {
        return distance(other) < 96;
    }

    public boolean isNear(Player other) {
        return distance(other) < 24;
    }

    int distance(Player other) {
        return Math.abs(other.x - x) + Math.abs(other.y - y);
    }

    /** Close enough to talk and facing it. */
    public boolean canInteract(Player other) {
        int ax = x + moveDx * 2;
        int ay = y + moveDy * 2;
        return GameUtil.intersects(ax, ay, width, height, other.x, other.y, other.width, other.height);
    }

    public void interactWith(Player other) {
        setMotion((byte) 0);
        setWalking(false);
    }

    /** A script walking the player (moveTo) sets 1; 0 stops the walk where it is. */
    public void setMoveState(byte state) {
        moveState = state;
        if (state == 0) {
            moveFrames = 0;
        }
    }

    public void moveTo(int x, int y, int frames) {
        super.moveTo(x, y, frames);
        moveState = 1;
    }

    public void setMotion(byte motion) {
        this.motion = motion;
        motionAge = 0;
    }

    public void setWalking(boolean walking) {
        this.walking = walking;
        animation = (byte) (walking ? 1 : 0);
    }

    public void applyMove() {
        moveBy(moveDx, moveDy);
        frame++;
    }

    public void setPose(byte pose, boolean stop) {
        animation = pose;
        if (stop) {
            setMotion((byte) 0);
            setWalking(false);
        }
    }

    public void setGroundMode(boolean onGround) {
        this.onGround = onGround;
        collides = onGround;
    }

    public void freeSprite() {
        spriteSheet = null;
    }

    String spriteName;
    String[] spriteImages;

    public void setSprite(String name, String[] imageNames) {
        spriteName = name;
        spriteImages = imageNames;
        loaded = false;
    }

    public void loadSprite() {
        super.setSprite(spriteName, spriteImages);
    }

    /** Puts it on the tile posX, posY of the current map. */
    public void updatePosition() {
        Stage map = GameCanvas.currentMap;
        int tw = map == null ? 16 : map.tileWidth;
        int th = map == null ? 16 : map.tileHeight;
        setPosition(posX * tw + (tw - width) / 2, posY * th + (th - height) / 2);
    }

    /** The keys set motion every frame they walk it; a frame without them stops it. */
    public void update() {
        super.update();
        if (moveFrames == 0) {
            moveState = 0;
        }
        if (motion != 0 && motionAge++ > 0) {
            motion = 0;
            setWalking(false);
        }
    }
}
