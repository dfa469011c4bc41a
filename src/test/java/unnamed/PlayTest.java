/*
 * Plays one new game through its keys on the emulated phone, in steps that run in name order. Each
 * step starts where the one before it stopped, with the same canvas, map, party, bag and tasks.
 * Keys go through Phone.press or hold, and progress is read from screenState and the canvas's
 * fields. Where walking would be slow, place puts the player straight onto a tile. If one step
 * fails, the later steps start from the wrong place.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game played through the village and the forest, in the order a player goes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Set by step01 and used by every later step.
     */
    static GameCanvas canvas;

    /**
     * Holds a key down for the given time so the player walks, where Phone.press only taps; the
     * pause after release gives the game time to act before the next check.
     */
    static void hold(int keyCode, long millis) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Puts the player on tile tx, ty facing dir, as if it had walked there. */
    static void place(int tx, int ty, int dir) throws InterruptedException {
        // posX and posY are tile coordinates, and updatePosition turns them into pixel x and y;
        // step10 expects tile 6 to be x 98, which is 6×16+2.
        canvas.player.posX = tx;
        canvas.player.posY = ty;
        canvas.player.updatePosition();
        canvas.player.setDirection((byte) dir);
        // Gives the game loop time to react to the new tile, such as running its trigger or moving
        // the camera.
        Thread.sleep(150);
    }

    /** A new game builds the player from the first role and plays start.s onto the first map. */
    @Test
    public void step01NewGame() throws Exception {
        // RIGHT_SOFT answers the sound prompt. FIRE on the title starts a new game, which passes
        // through state 7 before the village map.
        canvas = Phone.toTitle(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.waitForState(7, 5000);
        assertEquals(GameCanvas.roleTable[0].id, canvas.player.id);
        assertEquals(1, GameCanvas.party.size());
        assertEquals(1, GameCanvas.autoMode);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 5000);
        assertEquals("village", canvas.mapName);
        assertEquals("a save goes on from the village's script", "village.s", canvas.lastMapFile);
        // start.s is expected to put the player in tile column 5 of the village.
        assertEquals(5, canvas.player.posX);
        assertTrue("the map title slides in", canvas.titleSlideTick > 0);
    }

    /** The keys walk the player; a wall stops it and the camera follows it. */
    @Test
    public void step02WalkBlockedByWallsCameraFollows() throws Exception {
        int y = canvas.player.y;
        // 600 ms of DOWN must move the player more than 8 pixels.
        hold(Phone.DOWN, 600);
        assertTrue("walked down", canvas.player.y > y + 8);
        // Tile (1, 12) lies beside the wall. Holding LEFT must leave x no lower than column 1's
        // first pixel, 16, and no higher than where it began.
        place(1, 12, 2);
        int x = canvas.player.x;
        hold(Phone.LEFT, 600);
        assertTrue("the wall stops it", canvas.player.x >= 1 * 16 && canvas.player.x <= x);
        // From column 18, the camera must reach its rightmost position: the map's pixel width
        // minus the 240-pixel screen.
        place(18, 12, 3);
        Phone.waitFor("the camera to stop at the map's right edge", new Phone.Condition() {
            public boolean holds() {
                return canvas.cameraX == GameCanvas.currentMap.pixelWidth - 240;
            }
        });
    }

    /** Fire beside the elder: his portrait dialog, a choice, the task offer, the notices. */
    @Test
    public void step03TalkToTheElder() throws Exception {
        Player elder = canvas.findNpc(1);
        // One pixel to the right of the elder, facing direction 2, so FIRE talks to him; he is
        // then expected to face direction 3.
        canvas.player.setPosition(elder.x + elder.width + 1, elder.y);
        canvas.player.setDirection((byte) 2);
        Thread.sleep(150);
        Phone.press(Phone.FIRE);
        Phone.waitForState(7, 3000);
        assertEquals("the elder turns to the player", 3, elder.direction);
        Phone.press(Phone.FIRE);
        // FIRE in the choice (state 13) takes the first option, so lastchoice is 0. The task offer
        // (state 12) sets task 1 to state 1. Two notices (state 9) follow, and afterwards the bag
        // holds 3 of goods 1.
        Phone.waitForState(13, 3000);
        Phone.press(Phone.FIRE);
        assertEquals(0, Callback.getValue("lastchoice"));
        Phone.waitForState(12, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(9, 3000);
        assertEquals(1, canvas.getTaskState(1));
        Phone.press(Phone.FIRE);
        Phone.waitForState(9, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 3000);
        assertEquals(3, canvas.getGoodsCount(1));
        // The second dialog is queued behind the first: closing the first keeps state 9 for the
        // second, and a second FIRE returns to state 5.
        canvas.showDialog("a", (byte) 0, (byte) 0, false);
        canvas.showDialog("b", (byte) 0, (byte) 0, false);
        Phone.waitForState(9, 1000);
        Phone.press(Phone.FIRE);
        assertEquals("the queued dialog follows", 9, GameCanvas.screenState);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 1000);
    }

    /** Stepping onto a tile with a script runs it, once; the east road's tile changes the map. */
    @Test
    public void step04TileTriggerChangesMap() throws Exception {
        // '*' is the absorbing skill's key. In the village it is refused, so the state stays 5 and
        // a notice is shown or queued.
        Phone.press('*');
        assertEquals("the village forbids the absorbing skill", 5, GameCanvas.screenState);
        assertTrue(canvas.noticeVisible || !canvas.noticeList.isEmpty());
        Player hint = canvas.findNpc(3);
        // Standing on NPC 3's spot runs its hint, which opens a text panel and clears hasHint so
        // it does not run a second time.
        canvas.player.setPosition(hint.x, hint.y);
        Phone.waitFor("the hint", new Phone.Condition() {
            public boolean holds() {
                return canvas.textPanel != null;
            }
        });
        assertFalse("a hint runs once", canvas.hasHint);
        // Walking right from (9, 20) enters a tile that shows a notice. After it is closed and
        // half a second passes, the state must still be 5, with no second notice.
        place(9, 20, 3);
        hold(Phone.RIGHT, 300);
        Phone.waitForState(9, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 2000);
        Thread.sleep(500);
        assertEquals("the notice fires once per tile entered", 5, GameCanvas.screenState);
        // Walking right from (17, 22) reaches the east road's tile. The forest loads with the
        // player at column 1, lastMapFile forest.s and two encounter entries.
        place(17, 22, 3);
        hold(Phone.RIGHT, 900);
        Phone.waitFor("the forest", new Phone.Condition() {
            public boolean holds() {
                return "forest".equals(canvas.mapName) && GameCanvas.screenState == 5;
            }
        });
        assertEquals(1, canvas.player.posX);
        assertEquals("forest.s", canvas.lastMapFile);
        assertEquals(2, canvas.encounters.size());
    }

    /** Key 1 flies where the map allows, and lands only where every tile below is open. */
    @Test
    public void step05FlyAndLand() throws Exception {
        // Key 1 toggles flying, and the script variable fly follows it.
        Phone.press('1');
        assertTrue(canvas.player.flying);
        assertEquals(1, Callback.getValue("fly"));
        place(4, 3, 1);
        // x is set 8 pixels into the tile, so the tiles below include a tree and landing is
        // refused with a notice; at (2, 2) the player lands and fly goes back to 0.
        canvas.player.x = 4 * 16 + 8;
        Phone.press('1');
        assertTrue("a tree below: no landing", canvas.player.flying);
        assertTrue(canvas.noticeList.size() > 0 || canvas.noticeVisible);
        place(2, 2, 1);
        Phone.press('1');
        assertFalse(canvas.player.flying);
        assertEquals(0, Callback.getValue("fly"));
    }

    /** Key * pulls the roaming enemies on screen to the centre, removes them and pays. */
    @Test
    public void step06AbsorbingSkill() throws Exception {
        // After placing the player and waiting, every kind-3 sprite in drawables is collected. '*'
        // must pass through state 21 back to 5, remove each of those sprites and raise the silver.
        place(8, 6, 1);
        Thread.sleep(300);
        int silver = GameCanvas.bag.money;
        java.util.Vector onScreen = new java.util.Vector();
        for (int i = 0; i < GameCanvas.drawables.size(); i++) {
            Sprite s = (Sprite) GameCanvas.drawables.elementAt(i);
            if (s.kind == 3) {
                onScreen.addElement(s);
            }
        }
        assertTrue(onScreen.size() > 0);
        Phone.press('*');
        Phone.waitForState(21, 2000);
        Phone.waitForState(5, 5000);
        for (int i = 0; i < onScreen.size(); i++) {
            assertTrue(((Sprite) onScreen.elementAt(i)).removed);
        }
        assertTrue(GameCanvas.bag.money > silver);
    }

    /** The menu key opens the party's status, goods (used on a member), equipment and tasks. */
    @Test
    public void step07InGameMenu() throws Exception {
        Actor hero = canvas.player;
        // hp 10 leaves room to heal: using goods 1 on the hero brings it to 90 and uses up one.
        hero.hp = 10;
        Phone.press(Phone.LEFT_SOFT);
        // LEFT_SOFT opens the menu in state 8. FIRE opens the page under the cursor, and
        // RIGHT_SOFT goes back one page.
        Phone.waitForState(8, 2000);
        Phone.press(Phone.FIRE);
        assertEquals(BattleScene.STATUS, GameCanvas.gameMenu.page);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(BattleScene.MENU, GameCanvas.gameMenu.page);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(BattleScene.GOODS, GameCanvas.gameMenu.page);
        int pills = canvas.getGoodsCount(1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(90, hero.hp);
        assertEquals(pills - 1, canvas.getGoodsCount(1));
        Phone.press(Phone.RIGHT_SOFT);
        // Opcode 71 with 1, 1 is expected to add one of equipment 1 to the bag, since the count
        // drops to 0 once it is worn. 3, 1 adds equipment 3, and 1, -1 takes equipment 1 away
        // again.
        canvas.runCommand(new String[]{"1", "1", "0"}, 71);
        int attack = hero.attack;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(BattleScene.EQUIPMENT, GameCanvas.gameMenu.page);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(GameCanvas.findEquipment(1), hero.equipment[0]);
        // Equipment 1 is expected to add 10 attack.
        assertEquals(attack + 10, hero.attack);
        assertEquals(0, canvas.getEquipmentCount(1));
        canvas.runCommand(new String[]{"3", "1", "0"}, 71);
        Phone.press(Phone.FIRE);
        // With a spare item in the bag, the slot's list opens on EQUIP_MENU_ITEMS[0][0]; changing
        // to equipment 3 puts equipment 1 back in the bag.
        assertEquals(GameCanvas.EQUIP_MENU_ITEMS[0][0], GameCanvas.gameMenu.choice.items[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("changed", GameCanvas.findEquipment(3), hero.equipment[0]);
        assertEquals(1, canvas.getEquipmentCount(1));
        canvas.runCommand(new String[]{"1", "-1", "0"}, 71);
        Phone.press(Phone.FIRE);
        // With nothing left to change to, the list opens on EQUIP_MENU_ITEMS[1][0]. FIRE then
        // removes the item, restores the attack and returns equipment 3 to the bag.
        assertEquals("nothing to change to: 卸下 first", GameCanvas.EQUIP_MENU_ITEMS[1][0],
                GameCanvas.gameMenu.choice.items[0]);
        Phone.press(Phone.FIRE);
        assertEquals("removed", null, hero.equipment[0]);
        assertEquals(attack, hero.attack);
        assertEquals(1, canvas.getEquipmentCount(3));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(BattleScene.TASKS, GameCanvas.gameMenu.page);
        // Only task 1 has been taken so far, so the list has one entry.
        assertEquals(1, GameCanvas.gameMenu.list.itemCount());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5, 2000);
    }

    /** 记录 saves the game to a slot with its title and time; 读取 loads it back. */
    @Test
    public void step08SaveAndLoad() throws Exception {
        // The save is made at tile (6, 8) facing 2. The 500 silver added after saving lets the
        // load be seen restoring the earlier amount.
        place(6, 8, 2);
        int x = canvas.player.x;
        int silver = GameCanvas.bag.money;
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(8, 2000);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(BattleScene.SYSTEM, GameCanvas.gameMenu.page);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(canvas.slotUsed[0]);
        assertEquals("青松林", canvas.slotNames[0]);
        // loadRecords rereads the slot list as on a restart, and slot 0 must still be in use.
        canvas.loadRecords();
        assertTrue("the slot list after a restart", canvas.slotUsed[0]);
        GameCanvas.bag.money += 500;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the loaded game", new Phone.Condition() {
            public boolean holds() {
                // restorePosition is expected to clear once the load has put the player back where
                // it was saved.
                return GameCanvas.screenState == 5 && canvas.player != null && !canvas.restorePosition;
            }
        });
        assertEquals("forest", canvas.mapName);
        assertEquals(x, canvas.player.x);
        assertEquals(2, canvas.player.direction);
        assertEquals(silver, GameCanvas.bag.money);
        assertEquals(1, canvas.getTaskState(1));
        assertEquals(1, GameCanvas.autoMode);
    }

    /** The right soft key offers the portable shop; silver buys goods, too little is refused. */
    @Test
    public void step09PortableShop() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(30, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(8, 2000);
        assertEquals(BattleScene.SHOP, GameCanvas.gameMenu.page);
        // With 30 silver, one of goods 1 costs 20 and leaves 10; the second FIRE, with only 10,
        // buys nothing.
        GameCanvas.bag.money = 30;
        int pills = canvas.getGoodsCount(1);
        Phone.press(Phone.FIRE);
        assertEquals(pills + 1, canvas.getGoodsCount(1));
        assertEquals(10, GameCanvas.bag.money);
        Phone.press(Phone.FIRE);
        assertEquals("too little silver", pills + 1, canvas.getGoodsCount(1));
        assertEquals(10, GameCanvas.bag.money);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(30, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5, 2000);
    }

    /** The system page: 退出游戏 asks and 否 returns; 回主菜单 ends the game; 继续游戏 loads the slot. */
    @Test
    public void step10BackToTitleAndContinue() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(8, 2000);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // On the system page, UP then FIRE asks about quitting (state 19, exitPromptMode 98), and
        // LEFT_SOFT declines back to the page.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(19, 2000);
        assertEquals(98, canvas.exitPromptMode);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(8, 2000);
        assertEquals(BattleScene.SYSTEM, GameCanvas.gameMenu.page);
        // Two UPs reach the entry that ends the game; the title, state 3, has no player.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(3, 3000);
        assertEquals(null, canvas.player);
        // DOWN and FIRE on the title open the continue list (state 14). FIRE loads the slot saved
        // in step08, with the player back at x 98.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(14, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the saved game", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 5 && canvas.player != null && "forest".equals(canvas.mapName);
            }
        });
        assertEquals(6 * 16 + 2, canvas.player.x);
    }
}
