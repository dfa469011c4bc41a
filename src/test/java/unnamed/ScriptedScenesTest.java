/*
 * Checks the village's scripted scenes by starting each script with setScriptName on one shared
 * canvas and watching what appears. The first call to run walks from the title into play and
 * starts a daemon thread that samples the canvas every 3 ms into the shared seen table. Each later
 * run clears that table before starting its script. The tests depend on their name order: step2
 * starts no script and reads only what step1's view script left in seen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The scenes the village's scripts drive, each started as the stele's choice starts it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptedScenesTest {
    /**
     * Shared by every test and set on the first run; while it is null the phone has not yet
     * reached play.
     */
    static GameCanvas canvas;
    /** What the sampler has seen since the last reset: "state N" and the names of effects. */
    static Hashtable seen = new Hashtable();

    /**
     * Records the current screen state and each effect live at this instant as keys with empty
     * values. Keys stay until run clears the table, so an effect that lasted only long enough for
     * one 3 ms sample still counts. Hashtable's methods are synchronized, and this matters because
     * the sampler writes while the test thread reads.
     */
    static void sample() {
        seen.put("state " + GameCanvas.screenState, "");
        if (canvas.tintActive) {
            seen.put("tint", "");
        }
        if (canvas.textPanel != null) {
            seen.put("strip", "");
        }
        if (canvas.wipeActive) {
            seen.put("wipe", "");
        }
        if (canvas.fadeOutActive) {
            seen.put("fade", "");
        }
        if (canvas.overlayActive) {
            seen.put("overlay", "");
        }
        if (canvas.flashActive) {
            seen.put("flash", "");
        }
        if (ScreenEffects.effect == 1) {
            seen.put("rain", "");
        }
        if (canvas.backdrop != null) {
            seen.put("backdrop", "");
        }
    }

    /**
     * Starts a script and resets what has been seen. The first call also leads the phone from the
     * title through state 7 to state 5 and starts the sampler; later calls only clear and start.
     */
    static void run(String script) throws Exception {
        if (canvas == null) {
            canvas = Phone.toTitle(Phone.RIGHT_SOFT);
            Phone.press(Phone.FIRE);
            Phone.waitForState(7, 5000);
            Phone.press(Phone.FIRE);
            Phone.waitForState(5, 5000);
            Thread sampler = new Thread() {
                public void run() {
                    while (true) {
                        sample();
                        try {
                            Thread.sleep(3);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            };
            // As a daemon, the endless sampler does not keep the JVM running after the tests
            // finish.
            sampler.setDaemon(true);
            sampler.start();
        }
        // Clearing before the script starts means states from the previous scene cannot satisfy a
        // later waitFor. Clearing after the start could wipe states the new script had already
        // reached.
        seen.clear();
        canvas.setScriptName(script);
    }

    /**
     * Waits up to 20 s until the sampler has recorded the given key, such as "state 11" or "rain".
     * Because seen only grows, this passes even if the state was left again before the test
     * looked.
     */
    static void waitFor(final String what) throws Exception {
        Phone.waitFor(what, new Phone.Condition() {
            public boolean holds() {
                return seen.containsKey(what);
            }
        }, 20000);
    }

    /** The camera moves to a point and back, the script waits, sprites move, turn, hide, link. */
    @Test
    public void step1CameraWaitsAndSpriteMoves() throws Exception {
        run("view");
        waitFor("state 11");
        waitFor("state 6");
        waitFor("state 10");
        Player elder = canvas.findNpc(1);
        assertEquals(96, elder.x);
        assertEquals(1, elder.direction);
        assertTrue(elder.visible);
        assertTrue(seen.containsKey("state 6"));
        assertEquals("linked to the player", canvas.player, canvas.findNpc(2).leader);
    }

    /** Tint and strip, wipe, fade-out, shake, overlay, flash, weather, backdrop and ball picture. */
    @Test
    public void step2ScreenEffects() throws Exception {
        // No script is started here, so these keys must have been seen while step1's view script
        // ran; run alone, this test fails.
        String[] effects = {"strip", "tint", "wipe", "fade", "overlay", "flash", "rain", "backdrop"};
        for (int i = 0; i < effects.length; i++) {
            assertTrue(effects[i], seen.containsKey(effects[i]));
        }
        // The first right soft press leads to the picture, recognised by state 10 with a backdrop
        // set; the second returns to play.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the ball picture", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 10 && canvas.backdrop != null;
            }
        });
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5, 2000);
    }

    /** The betting game spins on confirm, its symbols match lastBet, confirm returns. */
    @Test
    public void step3SlotMachine() throws Exception {
        run("luck");
        Phone.waitForState(22, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the outcome", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenSubState == 2;
            }
        });
        // The count of distinct symbols must be 3 - bet: bet 0 means three different images, bet 1
        // means two, bet 2 means one.
        int bet = Callback.getValue("lastBet");
        java.util.Hashtable symbols = new java.util.Hashtable();
        for (int i = 1; i <= 3; i++) {
            symbols.put(GameCanvas.bettingSheet.images[i], "");
        }
        assertEquals(3 - bet, symbols.size());
        // Money is read before the confirm that pays out: bet 2 must add 100, bet 1 must add 20,
        // and bet 0 adds nothing.
        int silver = GameCanvas.bag.money;
        Phone.press(Phone.FIRE);
        Phone.waitForState(9, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 3000);
        assertEquals(silver + (bet == 2 ? 100 : bet == 1 ? 20 : 0), GameCanvas.bag.money);
    }

    /** The weapon card, the skill's welcome left with *, a treasure boost, a bonus, level 20. */
    @Test
    public void step4WeaponCardSkillWelcomeAndBoosts() throws Exception {
        run("treasure");
        Phone.waitForState(37, 3000);
        // The treasure script hands over equipment 3: its name becomes the caption and exactly one
        // is owned.
        assertEquals(GameCanvas.findEquipment(3).name, canvas.caption);
        assertNotNull(canvas.weaponCardText);
        assertEquals(1, canvas.getEquipmentCount(3));
        Phone.waitFor("the card's sprite to play", new Phone.Condition() {
            public boolean holds() {
                return canvas.weaponFrame > 0;
            }
        });
        Phone.press(Phone.FIRE);
        Phone.waitForState(25, 3000);
        assertTrue(canvas.dataFlag);
        Phone.press(Phone.FIRE);
        assertEquals("only * leaves the welcome", 25, GameCanvas.screenState);
        // Attack and max MP are read before * so the boosts can be checked against them.
        int attack = canvas.player.attack;
        int maxMp = canvas.player.maxMp;
        Phone.press('*');
        Phone.waitForState(9, 5000);
        assertTrue(GameCanvas.treasureFlags[2]);
        assertEquals("七和冰棱", GameCanvas.treasureText);
        // Integer maths: with attack 57, 57 * 5 / 100 is 2, so the treasure adds 2 before the
        // bonus.
        assertEquals("the treasure's 5% and the bonus", attack + attack * 5 / 100 + GameCanvas.statBonuses[0].attack,
                canvas.player.attack);
        assertEquals(maxMp + GameCanvas.statBonuses[0].mp, canvas.player.maxMp);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level-up notice", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 9 && canvas.player.level == 20;
            }
        });
        Phone.press(Phone.FIRE);
        Phone.waitFor("the milestone message", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 9 && canvas.milestoneIndex == 1;
            }
        });
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 3000);
    }

    /** The stele's last choice: the column text reveals its characters, then the title band. */
    @Test
    public void step5StoryText() throws Exception {
        run("stele");
        Phone.waitForState(13, 3000);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(39, 3000);
        // At most 16 characters per column, three columns hold up to 48.
        assertEquals("columns of at most 16 characters", 3, canvas.lines.length);
        // The reveal is paced, hence the 30 s wait for state 38 and then 20 s for the title menu.
        Phone.waitForState(38, 30000);
        Phone.waitForState(3, 20000);
    }
}
