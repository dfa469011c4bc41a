/*
 * Checks the game's rules by calling the running canvas directly rather than by pressing keys. The
 * @BeforeClass method boots the headless phone once, loads the tables and starts a new game. The
 * tests then share that canvas and its static party, bag and tables. Tests that change shared
 * state, such as the party, the encounter list or the NPC table, put it back afterwards. The
 * nested Recorder stands in for the canvas so the script engine can be driven on its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game rests on: saving, levels and bonuses, tables, the script engine, maps, battles. */
public class GameRulesTest {
    /**
     * Set once in game() and shared by every test in the class.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void game() throws Exception {
        // Phone.start boots the emulator only on its first call in the JVM, so a phone started by
        // another test class is reused.
        canvas = Phone.start();
        canvas.loadAllTables();
        // Resets the script engine's state before the new game is built.
        Callback.reset();
        canvas.initNewGame();
    }

    /**
     * Fills most saved fields with distinctive values, saves to slot 2, wipes everything with a
     * reset and a new game, loads slot 2, and checks each value.
     */
    @Test
    public void aSavedGameLoadsBackEqual() {
        canvas.addMember(2);
        Actor hero = canvas.player;
        Actor second = (Actor) GameCanvas.party.elementAt(1);
        hero.setLevel(25, true);
        hero.experience = 33;
        hero.hp = 50;
        hero.setEquipment(0, GameCanvas.findEquipment(1));
        second.setLevel(5, false);
        second.addSkill(GameCanvas.findSkillType(2));
        second.setEquipment(1, GameCanvas.findEquipment(2));
        // Member 2 leaves after being levelled and equipped; after the load he is expected in
        // formerMembers with his equipment in the bag.
        canvas.removeMember(2);
        GameCanvas.bag.money = 321;
        GameCanvas.bag.add(GameCanvas.findGoods(2), 4);
        GameCanvas.bag.add(GameCanvas.findEquipment(3), 1);
        canvas.getTask(2);
        canvas.getTask(1);
        canvas.startTask(1);
        GameCanvas.treasureFlags[3] = true;
        GameCanvas.treasureText = "x";
        canvas.dataFlag = true;
        canvas.playTime = 9;
        GameCanvas.autoMode = 1;
        Callback.setVariable("k", 42);
        hero.setDirection((byte) 3);
        hero.setPosition(100, 120);
        canvas.cameraX = 16;
        canvas.cameraY = 24;
        canvas.lastMapFile = "forest.s";
        canvas.mapFile = "title";
        // Captured before saving so the load can be checked against stats derived from level and
        // equipment, which the test never sets directly.
        int attack = hero.attack;
        int secondHp = second.maxHp;
        canvas.saveGame(2);

        Callback.reset();
        canvas.initNewGame();
        // Cleared before loading, so "forest.s" afterwards can only have come from the save.
        canvas.lastMapFile = null;
        canvas.loadGame(2);

        hero = canvas.player;
        assertEquals(1, GameCanvas.party.size());
        assertEquals("the member who left is kept", 1, GameCanvas.formerMembers.size());
        second = (Actor) GameCanvas.formerMembers.elementAt(0);
        assertEquals(25, hero.level);
        // The check is expected false at level 25 and true at 30, so a milestone lies above 25 and
        // at most at 30.
        assertFalse("the level-20 milestone is passed", canvas.checkLevelMilestone());
        hero.level = 30;
        assertTrue(canvas.checkLevelMilestone());
        assertEquals(33, hero.experience);
        assertEquals(50, hero.hp);
        assertEquals(attack, hero.attack);
        assertEquals(GameCanvas.findEquipment(1), hero.equipment[0]);
        assertEquals(5, second.level);
        assertEquals(secondHp, second.maxHp);
        assertTrue(second.skills.contains(GameCanvas.findSkillType(2)));
        assertEquals(321, GameCanvas.bag.money);
        assertEquals(4, canvas.getGoodsCount(2));
        assertEquals(1, canvas.getEquipmentCount(3));
        assertEquals("the equipment of who left is in the bag", 1, canvas.getEquipmentCount(2));
        assertEquals(1, canvas.getTaskState(1));
        assertEquals(0, canvas.getTaskState(2));
        // Task 2 was taken before task 1, yet task 1 is expected first in taskEntries after the
        // load, and task 2 reads back as state 0.
        assertEquals("the log keeps its order", 1, ((Buff) GameCanvas.taskEntries.elementAt(0)).task.id);
        assertTrue(GameCanvas.treasureFlags[3]);
        assertEquals("x", GameCanvas.treasureText);
        assertTrue(canvas.dataFlag);
        assertEquals(9, canvas.playTime);
        assertEquals(1, GameCanvas.autoMode);
        assertEquals(42, Callback.getValue("k"));
        assertEquals("forest.s", canvas.lastMapFile);
        // The saved facing, position and camera are read from the canvas's saved fields, not from
        // the player or the camera.
        assertEquals(3, canvas.savedFacing);
        assertEquals(100, canvas.savedX);
        assertEquals(120, canvas.savedY);
        assertEquals(16, canvas.savedCameraX);
        assertEquals(24, canvas.savedCameraY);
    }

    /**
     * Going from level 1 to 2 needs more than maxExp. Each level adds a fifth of the role's base
     * hp to maxHp, so a base of 60 adds 12, and heals to full. From just below LEVEL_CAP_STEP, a
     * large gain stops at the cap.
     */
    @Test
    public void levelsGrowTheStatsAndStopAtTheCap() {
        Actor a = new Actor(GameCanvas.roleTable[0]);
        a.initDefaults();
        int hp = a.maxHp;
        a.addExp(a.maxExp + 1);
        assertEquals(2, a.level);
        assertEquals(hp + a.info.hp / 5, a.maxHp);
        assertEquals("healed on level up", a.maxHp, a.hp);
        a.setLevel(Actor.LEVEL_CAP_STEP - 1, false);
        a.addExp(100000);
        assertEquals(Actor.LEVEL_CAP_STEP, a.level);
        assertTrue(a.atCap());
        assertTrue(a.skills.contains(GameCanvas.findSkillType(2)));
    }

    @Test
    public void bonusesApplyOnceWhenRecalculated() {
        Actor a = new Actor(GameCanvas.roleTable[0]);
        int hp = a.maxHp;
        // applyBonus alone leaves maxHp unchanged; the bonus shows only after recalculate, and a
        // second recalculate does not add it again.
        a.applyBonus(0);
        assertEquals(hp, a.maxHp);
        a.recalculate();
        assertEquals(hp + GameCanvas.statBonuses[0].hp, a.maxHp);
        a.recalculate();
        assertEquals("a bonus counts once", hp + GameCanvas.statBonuses[0].hp, a.maxHp);
        // applyStatBoost acts on the party, so the actor is put in at index 0 and taken out at the
        // end to leave the shared party as it was.
        GameCanvas.party.insertElementAt(a, 0);
        int defense = a.defense;
        canvas.applyStatBoost(0);
        // Boost 0 adds 5% of defense with integer division: 40 becomes 42, and 19 stays 19.
        assertEquals(defense + defense * 5 / 100, a.defense);
        int level = a.level;
        canvas.applyStatBoost(4);
        assertEquals(level + 1, a.level);
        GameCanvas.party.removeElementAt(0);
    }

    /**
     * Putting new equipment in a slot removes the old item's attack before adding the new one's;
     * null empties the slot back to the base attack.
     */
    @Test
    public void equippingAddsAndRemovingTakesTheStats() {
        Actor a = new Actor(GameCanvas.roleTable[0]);
        int attack = a.attack;
        Hero sword = GameCanvas.findEquipment(3);
        a.setEquipment(0, sword);
        assertEquals(attack + sword.attack, a.attack);
        a.setEquipment(0, GameCanvas.findEquipment(1));
        assertEquals(attack + GameCanvas.findEquipment(1).attack, a.attack);
        a.setEquipment(0, null);
        assertEquals(attack, a.attack);
    }

    /**
     * Loads an NPC table whose file ends partway through a record. The array keeps length 3: the
     * first record is whole, the second has its id but a null description, and the third stays
     * null. The original table is restored afterwards.
     */
    @Test
    public void aTableCutShortKeepsItsWholeRecords() {
        ItemData[] before = GameCanvas.npcTable;
        canvas.loadNpcTable("/short-npc.tbd");
        assertEquals(3, GameCanvas.npcTable.length);
        assertEquals(7, GameCanvas.npcTable[0].id);
        assertEquals("甲", GameCanvas.npcTable[0].name);
        assertEquals("npc", GameCanvas.npcTable[0].description);
        assertEquals("the record it stopped in", 8, GameCanvas.npcTable[1].id);
        assertNull(GameCanvas.npcTable[1].description);
        assertNull(GameCanvas.npcTable[2]);
        GameCanvas.npcTable = before;
    }

    /** A canvas that records the commands the engine hands it; opcode 41 pauses the script. */
    static class Recorder implements Drawable {
        byte mode;
        Vector ran = new Vector();
        /**
         * Set after construction, because the Callback constructor needs the Recorder itself.
         */
        Callback engine;

        /**
         * Records each command's first argument. Opcode 41 pauses the engine from inside the
         * command, which is what stops the branch script.
         */
        public int runCommand(String[] args, int opcode) {
            ran.addElement(args[0]);
            if (opcode == 41) {
                engine.pause();
            }
            return 0;
        }

        public byte getScriptMode() {
            return mode;
        }

        public void setScriptMode(byte mode) {
            this.mode = mode;
        }
    }

    /**
     * branch.s is expected to run three ticks, set n to 3 and reach the pausing command, leaving
     * mode 2. A step() while paused runs nothing; resume() runs the rest and leaves mode 3.
     */
    @Test
    public void scriptsBranchOnVariablesPauseAndResume() {
        Recorder canvas = new Recorder();
        canvas.engine = new Callback(canvas);
        canvas.engine.load("/script/branch.s");
        assertEquals("[tick, tick, tick, paused here]", canvas.ran.toString());
        assertEquals(3, Callback.getValue("n"));
        assertEquals(2, canvas.mode);
        canvas.engine.step();
        assertEquals("a paused script does not step", 4, canvas.ran.size());
        canvas.engine.resume();
        assertEquals("[tick, tick, tick, paused here, after]", canvas.ran.toString());
        assertEquals(3, canvas.mode);
    }

    @Test
    public void wallsAndSolidSpritesBlockAndCornersSlide() {
        // The village map with an empty sprite list, so at first only the map's walls can block.
        GameCanvas.currentMap = new Stage(240, 320);
        GameCanvas.currentMap.load("village", true);
        Actor p = canvas.player;
        GameCanvas.drawables.removeAllElements();
        // x 17 is one pixel into column 1, so a step of 4 to the left would land at 13 in column
        // 0, which is expected to be wall.
        p.setPosition(17, 40);
        assertFalse("the wall at column 0", GameCanvas.canMoveTo(p, -4, 0));
        assertTrue(GameCanvas.canMoveTo(p, 4, 0));
        Player npc = new Player(9, GameCanvas.npcTable[0], 40, 40, (byte) 1);
        GameCanvas.drawables.addElement(npc);
        // From x 26, a 4-pixel step right is expected to run into the solid NPC at x 40, until
        // that NPC is hidden.
        p.setPosition(26, 40);
        assertFalse("a solid NPC", GameCanvas.canMoveTo(p, 4, 0));
        npc.visible = false;
        assertTrue("a hidden one does not block", GameCanvas.canMoveTo(p, 4, 0));
        GameCanvas.drawables.removeAllElements();
        // Two pixels into tile (3, 5), facing direction 0, with a wall expected above; moveUnit is
        // expected to slide 4 pixels left instead of stopping.
        p.setPosition(3 * 16 + 2, 5 * 16 + 2);
        p.setDirection((byte) 0);
        assertFalse("the house's wall above", GameCanvas.canMoveBy(p));
        int x = p.x;
        GameCanvas.moveUnit(p, 4);
        assertEquals("slid sideways round the corner", x - 4, p.x);
    }

    @Test
    public void aChasingEnemyWalksTillItTouchesThePlayer() {
        GameCanvas.currentMap = new Stage(240, 320);
        GameCanvas.currentMap.load("village", true);
        Actor p = canvas.player;
        p.setPosition(200, 100);
        ItemData bandit = new ItemData();
        bandit.category = 3;
        // Starts 3 pixels to the right of the player and must touch it within 10 updates; from
        // (274, 120) it has 200 updates to get round an obstacle.
        Player enemy = new Player(9, bandit, p.x + p.width + 3, p.y, (byte) 2);
        enemy.setTarget(p);
        for (int i = 0; i < 10; i++) {
            enemy.update();
        }
        assertTrue("close enough to start the battle", p.touches(enemy));
        enemy.setPosition(274, 120);
        for (int i = 0; i < 200; i++) {
            enemy.update();
        }
        assertTrue("round the rock in its way", p.touches(enemy));
    }

    @Test
    public void theCameraStaysInsideTheMap() {
        GameCanvas.currentMap = new Stage(240, 320);
        GameCanvas.currentMap.load("village", true);
        // The 240 by 320 view is centred on the point and kept inside the 320 by 384 map. (0,0)
        // gives 0,0; (1000,1000) gives 80,64; (150,190) gives 150-120=30 and 190-160=30.
        canvas.clampCamera(0, 0);
        assertEquals(0, canvas.cameraX);
        assertEquals(0, canvas.cameraY);
        canvas.clampCamera(1000, 1000);
        assertEquals(320 - 240, canvas.cameraX);
        assertEquals(384 - 320, canvas.cameraY);
        canvas.clampCamera(150, 190);
        assertEquals(30, canvas.cameraX);
        assertEquals(30, canvas.cameraY);
    }

    @Test
    public void encountersAreDrawnByWeight() {
        canvas.encounters.removeAllElements();
        // With weights 0 and 100, entry 2 must be picked every time. When only the weight-0 entry
        // is left, the draw passes all weights and still returns it.
        canvas.addEncounter(1, -1, 0);
        canvas.addEncounter(2, -1, 100);
        for (int i = 0; i < 20; i++) {
            assertEquals(2, canvas.pickEncounter().enemy.id);
        }
        canvas.encounters.removeElementAt(1);
        assertEquals("past all weights, any entry", 1, canvas.pickEncounter().enemy.id);
        canvas.encounters.removeAllElements();
    }

    @Test
    public void damageIsTwiceTheAttackLessTheDefense() {
        for (int i = 0; i < 20; i++) {
            // 2×50−40 = 60, and 54 to 66 is 60 ±10%. damage(1, 100) would go below 1, so it is
            // expected to be held at 1.
            int d = Menu.damage(50, 40);
            assertTrue(d >= 54 && d <= 66);
            assertEquals("at least 1", 1, Menu.damage(1, 100));
        }
    }

    @Test
    public void aBattleTakesTurnsAndPaysItsEnemies() {
        Actor a = new Actor(GameCanvas.roleTable[0]);
        a.crit = 0;
        a.dodge = 0;
        Actor b = new Actor(GameCanvas.roleTable[1]);
        b.hp = 0;
        Menu battle = new Menu();
        // The null foe slot is dropped, leaving one foe, whose maxHp is expected to be 60 + 60/5 =
        // 72. b starts at 0 hp, so turns pass it by.
        battle.start(new Actor[]{a, b}, new Item[]{new Item(1, 2, 0), null}, null, false, 0);
        assertEquals(1, battle.foes.length);
        assertEquals("a level above its own grows it", 60 + 60 / 5, battle.foeMaxHp[0]);
        assertEquals(0, battle.turn);
        int silver = GameCanvas.bag.money;
        a.attack = 1;
        // Two choose(0) calls make one attack. With attack 1 the foe survives and hits back; with
        // 1000 the battle is won, paying 10×2 silver and 20×2 experience and raising b to 1 hp.
        battle.choose(0);
        battle.choose(0);
        assertEquals("the fallen member is skipped and the enemy acted", 0, battle.turn);
        assertTrue(a.hp < a.maxHp);
        a.attack = 1000;
        battle.choose(0);
        battle.choose(0);
        assertEquals(Menu.WIN, battle.result);
        assertEquals(silver + 10 * 2, GameCanvas.bag.money);
        assertEquals(20 * 2, a.experience);
        assertEquals("a fallen member gets up", 1, b.hp);
    }

    @Test
    public void absorbedEnemiesPayLessUnlessTheSkillIsBought() {
        canvas.encounters.removeAllElements();
        canvas.addEncounter(1, -1, 100);
        canvas.messageLines = new Vector();
        canvas.messageAges = new Vector();
        int total15 = 0;
        int total30 = 0;
        // Each of the 40 rounds pays once with extraCounter 2 and once with 0, on a single
        // weight-100 encounter; the runs with 2 are expected to earn more in total.
        for (int i = 0; i < 40; i++) {
            int before = GameCanvas.bag.money;
            canvas.extraCounter = 2;
            canvas.grantBattleRewards();
            total15 += GameCanvas.bag.money - before;
            before = GameCanvas.bag.money;
            canvas.extraCounter = 0;
            canvas.grantBattleRewards();
            total30 += GameCanvas.bag.money - before;
        }
        assertTrue(total15 + " vs " + total30, total15 > total30);
        canvas.encounters.removeAllElements();
    }
}
