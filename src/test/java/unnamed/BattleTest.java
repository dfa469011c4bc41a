package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles in the forest: touched, scripted, won, escaped, capped and lost. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static GameCanvas canvas;

    /** A new game, carried to the forest by its road. */
    static void toForest() throws Exception {
        canvas = Phone.toTitle(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.waitForState(7, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 5000);
        canvas.setScriptName("toforest");
        Phone.waitFor("the forest", new Phone.Condition() {
            public boolean holds() {
                return "forest".equals(canvas.mapName) && GameCanvas.screenState == 5;
            }
        });
    }

    /** Attacks the first enemy until the battle ends. */
    static void fight() throws Exception {
        for (int i = 0; i < 60 && !GameCanvas.instance.battleEngine.finished; i++) {
            Phone.press(Phone.FIRE);
        }
    }

    /** Touching a roaming enemy starts a battle from the encounter table; a win pays. */
    @Test
    public void step1TouchAnEnemyAndWin() throws Exception {
        toForest();
        Player enemy = null;
        for (int i = 0; i < GameCanvas.drawables.size(); i++) {
            Sprite s = (Sprite) GameCanvas.drawables.elementAt(i);
            if (s.kind == 3) {
                enemy = (Player) s;
            }
        }
        int silver = GameCanvas.bag.money;
        int exp = canvas.player.experience;
        canvas.player.attack = 500;
        canvas.player.setPosition(enemy.x, enemy.y);
        Phone.waitForState(20, 3000);
        assertTrue(enemy.removed);
        int mp = canvas.player.mp;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("a skill costs mp", mp - GameCanvas.findSkillType(1).mpCost, canvas.player.mp);
        fight();
        assertEquals(Menu.WIN, canvas.battleEngine.result);
        Phone.waitForState(5, 5000);
        assertTrue(GameCanvas.bag.money > silver);
        assertTrue(canvas.player.experience > exp || canvas.player.level > 1);
    }

    /** 逃跑 leaves the battle back to the map. */
    @Test
    public void step2Escape() throws Exception {
        canvas.player.refresh();
        canvas.startEncounterBattle();
        Phone.waitForState(20, 3000);
        for (int i = 0; i < 20 && !canvas.battleEngine.finished; i++) {
            Phone.press(Phone.UP);
            Phone.press(Phone.FIRE);
        }
        assertTrue(canvas.battleEngine.escaped);
        Phone.waitForState(5, 5000);
    }

    /** A win that meets a level cap shows the breakthrough prompt; choosing it buys nothing. */
    @Test
    public void step3BreakthroughPrompt() throws Exception {
        canvas.player.setLevel(Actor.LEVEL_CAP_STEP, false);
        canvas.player.refresh();
        canvas.player.experience = canvas.player.maxExp;
        canvas.startEncounterBattle();
        Phone.waitForState(20, 3000);
        fight();
        Phone.waitForState(35, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 2000);
        assertEquals(Actor.LEVEL_CAP_STEP, canvas.player.level);
    }

    /** The chief's script starts a battle; a loss returns to the title. */
    @Test
    public void step4ScriptedBattleLost() throws Exception {
        canvas.player.hp = 1;
        canvas.player.defense = 0;
        canvas.player.attack = 1;
        canvas.setScriptName("chief");
        Phone.waitForState(7, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(20, 3000);
        assertEquals("the chief", 3, canvas.battleEngine.foes[0].id);
        fight();
        assertEquals(Menu.LOSE, canvas.battleEngine.result);
        Phone.waitForState(3, 5000);
    }
}
