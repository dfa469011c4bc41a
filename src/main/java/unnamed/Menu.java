/*
 * Runs one battle between a party of Actors and the foes built from encounter Items, through a
 * step machine that update() drives each frame and draw() renders. start() copies the usable
 * enemies into parallel foe arrays and scales them by level. nextMember(), choose(), strike() and
 * enemiesAct() then pass control through the command, tool, target and outcome steps, and end()
 * fixes the result. The turn, step, list and log fields are shared and rewritten by each of these
 * methods, so start() must run before update() or draw(), since draw reads list while step is
 * below 3.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle (state 20), turn based. Each living party member in turn picks 攻击, 技能 (a learned
 * skill, paid in mp), 物品 (goods from the bag) or 逃跑, then a target; when all have acted, the
 * living enemies strike back; a member's crit is its chance of double damage, its dodge its chance
 * to take none. The battle is won when every enemy is down, lost when the party is,
 * and escaped when an escape succeeds. A win gives the enemies' silver and experience; a member
 * whose experience passes a level cap (Actor.LEVEL_CAP_STEP) stays there and needsBreakthrough is
 * set.
 */
public class Menu {
    public static final int WIN = 1;
    public static final int LOSE = 2;
    static final String[] COMMANDS = {"攻击", "技能", "物品", "逃跑"};
    public static Image fightBackground;
    public static Image panImage;
    public boolean finished;
    public boolean escaped;
    public boolean needsBreakthrough;
    public int result;
    public String script;
    Actor[] party;
    NpcData[] foes;
    /**
     * Parallel to foes by index; a foe whose foeHp reaches 0 is down and is skipped everywhere.
     */
    int[] foeLevel, foeHp, foeMaxHp, foeAttack, foeDefense;
    /**
     * Index into party; start() sets it to -1 so the first increment in nextMember lands on member
     * 0.
     */
    int turn;
    /** 0 choosing a command, 1 choosing a skill or goods, 2 choosing a target, 3 showing the outcome. */
    int step;
    int command;
    /**
     * The SkillData or QuestData picked in step 1, or null for a plain attack; strike() reads it
     * to decide the damage and the log text.
     */
    Object tool;
    OptionMenu list;
    /**
     * Holds the entries in the same order as the names of the step-1 list, so the list's selected
     * index picks the matching tool.
     */
    Vector tools = new Vector();
    Vector log = new Vector();
    /**
     * Frames spent in step 3, which update() uses to end the outcome display.
     */
    int endTicks;

    public void start(Actor[] party, Item[] enemies, String background, boolean zoom, int field) {
        this.party = party;
        Vector picked = new Vector();
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemies[i].enemy != null) {
                picked.addElement(enemies[i]);
            }
        }
        int n = picked.size();
        foes = new NpcData[n];
        foeLevel = new int[n];
        foeHp = new int[n];
        foeMaxHp = new int[n];
        foeAttack = new int[n];
        foeDefense = new int[n];
        for (int i = 0; i < n; i++) {
            Item item = (Item) picked.elementAt(i);
            NpcData e = item.enemy;
            foes[i] = e;
            // A level below 1 is raised to 1. Each level above the enemy's own adds a fifth of its
            // base stats, with integer division: an hp of 50 at 2 levels over gives 50 + 100/5 =
            // 70, and at 5 over gives 100.
            foeLevel[i] = Math.max(1, item.level);
            // Below its own level an enemy is not weakened, because extra is clamped at 0.
            int extra = Math.max(0, foeLevel[i] - e.level);
            foeMaxHp[i] = foeHp[i] = e.hp + e.hp * extra / 5;
            foeAttack[i] = e.attack + e.attack * extra / 5;
            foeDefense[i] = e.defense + e.defense * extra / 5;
        }
        finished = false;
        escaped = false;
        needsBreakthrough = false;
        result = 0;
        script = null;
        log.removeAllElements();
        turn = -1;
        endTicks = 0;
        // With no foes, the end(WIN) that follows overrides the step 0 set here with step 3 and
        // gives zero silver and experience.
        nextMember();
        if (n == 0) {
            end(WIN);
        }
    }

    /** The next living member's turn; after the last one the enemies act and a new round starts. */
    void nextMember() {
        // Skips downed members. Going past the last member runs the enemies' turn, and if that
        // ended the battle (step 3) the method returns at once, so the command menu is not
        // reopened.
        do {
            turn++;
            if (turn >= party.length) {
                enemiesAct();
                if (step == 3) {
                    return;
                }
                turn = 0;
            }
        } while (party[turn].hp <= 0);
        step = 0;
        // A new command list replaces whatever list the previous member left.
        list = BattleScene.menu(COMMANDS, 80, 4);
    }

    public void update() {
        if (step == 3) {
            // The outcome stays for more than 30 frames unless a confirm comes after the fifth.
            // For example, a confirm on frame 3 is ignored and one on frame 6 sets finished.
            if (++endTicks > 30 || (endTicks > 5 && BattleScene.confirmed())) {
                finished = true;
            }
            return;
        }
        list.update();
        // Back only leaves steps 1 and 2, and the same member keeps the turn; no mp has been spent
        // yet.
        if (BattleScene.back() && step > 0) {
            step = 0;
            list = BattleScene.menu(COMMANDS, 80, 4);
        } else if (BattleScene.confirmed() && list.itemCount() > 0) {
            choose(list.getSelectedIndex());
        }
    }

    /**
     * The meaning of index depends on step: a command in step 0, a tool in step 1, and a place
     * among the living foes in step 2.
     */
    void choose(int index) {
        Actor actor = party[turn];
        if (step == 0) {
            command = index;
            if (index == 0) {
                tool = null;
                pickTarget();
            } else if (index == 3) {
                // random(0, 100) gives 0..99, so 60 of the 100 values succeed. A failed escape
                // uses up this member's turn.
                if (GameUtil.random(0, 100) < 60) {
                    say("逃跑成功");
                    escaped = true;
                    step = 3;
                } else {
                    say("逃跑失败");
                    nextMember();
                }
            } else {
                tools.removeAllElements();
                if (index == 1) {
                    for (int i = 0; i < actor.skills.size(); i++) {
                        tools.addElement(actor.skills.elementAt(i));
                    }
                } else {
                    // Read in pairs: only the even positions are used, each taken as a goods id.
                    int[] goods = GameCanvas.bag.getItems();
                    for (int i = 0; goods != null && i < goods.length; i += 2) {
                        tools.addElement(GameCanvas.findGoods(goods[i]));
                    }
                }
                String[] names = new String[tools.size()];
                for (int i = 0; i < names.length; i++) {
                    Object t = tools.elementAt(i);
                    // Skills show their mp cost, and goods show how many the bag holds.
                    names[i] = t instanceof SkillData ? ((SkillData) t).name + " " + ((SkillData) t).mpCost
                            : ((QuestData) t).name + " \u00d7" + GameCanvas.bag.count((QuestData) t);
                }
                list = BattleScene.menu(names, 120, 4);
                step = 1;
            }
        } else if (step == 1) {
            tool = tools.elementAt(index);
            // Without enough mp the step stays at 1, so another entry can be picked.
            if (tool instanceof SkillData && actor.mp < ((SkillData) tool).mpCost) {
                say("真气不足");
            } else if (tool instanceof QuestData) {
                // Goods act on the acting member at once, with no target step.
                BattleScene.use((QuestData) tool, actor);
                say(actor.info.name + "：" + ((QuestData) tool).name);
                nextMember();
            } else {
                pickTarget();
            }
        } else {
            // The list shows only living foes, so its index has to be mapped back to a foes index.
            strike(actor, targetIndex(index));
        }
    }

    void pickTarget() {
        Vector names = new Vector();
        for (int i = 0; i < foes.length; i++) {
            if (foeHp[i] > 0) {
                names.addElement(foes[i].name);
            }
        }
        String[] items = new String[names.size()];
        names.copyInto(items);
        list = BattleScene.menu(items, 80, 3);
        step = 2;
    }

    /** The enemy at the index-th place among the living. */
    int targetIndex(int index) {
        // Dead foes short-circuit before the decrement. For foeHp {0, 5, 7} and index 1, i=1
        // compares 1 and leaves 0, then i=2 matches and 2 is returned.
        for (int i = 0; i < foes.length; i++) {
            if (foeHp[i] > 0 && index-- == 0) {
                return i;
            }
        }
        return 0;
    }

    /** Twice the attack less the defense, at least 1, give or take a tenth. */
    static int damage(int attack, int defense) {
        // Attack 20 against defense 10 gives a base of 30, and a roll of 90..110 turns it into
        // 27..33. Attack 10 against defense 25 gives a base of 1, and the outer max keeps 1*90/100
        // = 0 at 1.
        int base = Math.max(1, attack * 2 - defense);
        return Math.max(1, base * GameUtil.random(90, 111) / 100);
    }

    void strike(Actor actor, int foe) {
        int attack = actor.attack;
        String how = COMMANDS[0];
        if (tool instanceof SkillData) {
            SkillData skill = (SkillData) tool;
            actor.mp -= skill.mpCost;
            // power is a percentage of attack, so 150 turns 20 into 30. The mp is paid here, once
            // the target is chosen, so backing out earlier costs nothing.
            attack = attack * skill.power / 100;
            how = skill.name;
        }
        int hurt = damage(attack, foeDefense[foe]);
        // The doubling comes after the variance roll, and the "!" marks it in the log.
        if (GameUtil.random(0, 100) < actor.crit) {
            hurt *= 2;
            how += "!";
        }
        foeHp[foe] = Math.max(0, foeHp[foe] - hurt);
        say(actor.info.name + how + "：" + foes[foe].name + " -" + hurt);
        // While any foe lives, the turn passes on; the last kill wins at once, so the remaining
        // members and the enemies do not act.
        for (int i = 0; i < foes.length; i++) {
            if (foeHp[i] > 0) {
                nextMember();
                return;
            }
        }
        end(WIN);
    }

    void enemiesAct() {
        for (int i = 0; i < foes.length; i++) {
            if (foeHp[i] <= 0) {
                continue;
            }
            // The list of living members is rebuilt for each enemy, since an earlier enemy may
            // have knocked a member down.
            Vector alive = new Vector();
            for (int m = 0; m < party.length; m++) {
                if (party[m].hp > 0) {
                    alive.addElement(party[m]);
                }
            }
            if (alive.isEmpty()) {
                break;
            }
            Actor target = (Actor) alive.elementAt(GameUtil.random(0, alive.size()));
            // A dodge takes no damage but still uses up this enemy's attack.
            if (GameUtil.random(0, 100) < target.dodge) {
                say(target.info.name + "：闪避");
                continue;
            }
            int hurt = damage(foeAttack[i], target.defense);
            target.hp = Math.max(0, target.hp - hurt);
            say(foes[i].name + "：" + target.info.name + " -" + hurt);
        }
        // The battle is lost only when every member is at 0 after all enemies have acted.
        for (int m = 0; m < party.length; m++) {
            if (party[m].hp > 0) {
                return;
            }
        }
        end(LOSE);
    }

    /** Ends the battle; a win shares out the silver and experience. */
    void end(int outcome) {
        result = outcome;
        step = 3;
        if (outcome == LOSE) {
            say("战斗失败");
            return;
        }
        int silver = 0;
        int exp = 0;
        for (int i = 0; i < foes.length; i++) {
            // The rewards scale linearly with the foe's level: gold 10 at level 3 gives 30. Each
            // member then receives the whole exp total, not a share of it.
            silver += foes[i].gold * foeLevel[i];
            exp += foes[i].exp * foeLevel[i];
        }
        GameCanvas.bag.money += silver;
        say(GameCanvas.SILVER_GAIN_LABEL + silver + "  " + GameCanvas.EXP_GAIN_LABEL + exp);
        for (int m = 0; m < party.length; m++) {
            Actor a = party[m];
            // Downed members come back at 1 hp and still gain the experience.
            if (a.hp <= 0) {
                a.hp = 1;
            }
            int before = a.level;
            a.experience += exp;
            a.levelUp();
            if (a.atCap()) {
                needsBreakthrough = true;
            }
            if (a.level > before) {
                say(a.info.name + GameCanvas.LEVEL_UP_LABEL + a.level);
            }
        }
    }

    void say(String text) {
        log.addElement(text);
        // Dropping the oldest entry keeps four lines, matching the four rows the log area in
        // draw() leaves room for.
        if (log.size() > 4) {
            log.removeElementAt(0);
        }
    }

    public void draw(Graphics g) {
        DrawUtil.fillScreen(g, 0x201010);
        if (fightBackground != null) {
            g.drawImage(fightBackground, 0, 0, GameUtil.textAnchor);
        }
        int y = 20;
        for (int i = 0; i < foes.length; i++) {
            if (foeHp[i] > 0) {
                // Only living foes are listed, one row of fontHeight+4 each from y 20.
                GameUtil.drawString(g, foes[i].name + " " + foeLevel[i] + "级  " + foeHp[i] + "/" + foeMaxHp[i],
                        20, y, 0xff8080, 0, (byte) 2);
                y += GameCanvas.fontHeight + 4;
            }
        }
        if (panImage != null) {
            g.drawImage(panImage, 0, 320 - panImage.getHeight(), GameUtil.textAnchor);
        }
        y = 120;
        for (int m = 0; m < party.length; m++) {
            Actor a = party[m];
            int color = a.hp > 0 ? 0xffffff : 0x808080;
            // The marker points at the acting member and is hidden once the outcome shows.
            GameUtil.drawString(g, (m == turn && step < 3 ? "\u25b6" : " ") + a.info.name, 10, y, color, 0, (byte) 2);
            GameUtil.drawString(g, a.hp + "/" + a.maxHp + "  " + a.mp + "/" + a.maxMp, 22, y + GameCanvas.fontHeight,
                    color, 0, (byte) 2);
            y += GameCanvas.fontHeight * 2 + 4;
        }
        // Four log rows of fontHeight+2 fit above an 8-pixel margin at the bottom of the 320-high
        // screen.
        y = 320 - 4 * (GameCanvas.fontHeight + 2) - 8;
        for (int i = 0; i < log.size(); i++) {
            GameUtil.drawString(g, (String) log.elementAt(i), 10, y, 0xffff00, 0, (byte) 2);
            y += GameCanvas.fontHeight + 2;
        }
        if (step < 3) {
            // The list is right-aligned to x 225, with a panel 25 wider and 20 taller drawn behind
            // it.
            int x = 225 - list.getWidth();
            GameCanvas.drawPanel(g, x - 10, 110, list.getWidth() + 25, list.getHeight() + 20, false);
            GameCanvas.instance.drawMenuPanel(g, list, x, 120, (byte) 0);
        }
    }
}
