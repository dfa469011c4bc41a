package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.game5a.client.DoMidlet;

/** The screens before play, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /** The full-screen canvas shows the sound prompt; confirm turns the music on and stores it. */
    @Test
    public void step1SoundPromptTurnsMusicOnAndStoresIt() throws Exception {
        final GameCanvas canvas = Phone.start();
        assertTrue(DoMidlet.instance.running);
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        assertEquals(1, GameCanvas.screenState);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("keys are ignored until the prompt is ready", 1, GameCanvas.screenState);
        Phone.waitFor("the prompt", new Phone.Condition() {
            public boolean holds() {
                return canvas.promptReady;
            }
        });
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(0, 2000);
        assertEquals(60, canvas.musicVolume);
        RecordStore store = RecordStore.openRecordStore("XiaoAoSet", false);
        assertEquals(60, store.getRecord(1)[0]);
        store.closeRecordStore();
    }

    /** The logo rows play in turn, then the title band leads to the title menu. */
    @Test
    public void step2LogoRowsThenTitleBandThenMenu() throws Exception {
        final Vector rows = new Vector();
        Phone.waitFor("the title band", new Phone.Condition() {
            public boolean holds() {
                Integer row = new Integer(GameCanvas.logoStep);
                if (!rows.contains(row)) {
                    rows.addElement(row);
                }
                return GameCanvas.screenState == 38;
            }
        }, 20000);
        assertTrue("rows seen: " + rows, rows.size() > 10);
        Phone.waitForState(3, 20000);
    }

    /** The direction keys cycle the seven entries both ways; confirm opens one. */
    @Test
    public void step3TitleMenuCyclesAndOpens() throws Exception {
        GameCanvas canvas = GameCanvas.instance;
        assertEquals(0, canvas.titleCursor);
        Phone.press(Phone.UP);
        assertEquals(6, canvas.titleCursor);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, canvas.titleCursor);
        Phone.press(Phone.FIRE);
        Phone.waitForState(14, 2000);
    }

    /** The slot list shows the three empty slots, refuses them, and back returns. */
    @Test
    public void step4ContinueListRefusesEmptySlots() throws Exception {
        GameCanvas canvas = GameCanvas.instance;
        assertEquals(3, canvas.activeMenu.itemCount());
        assertEquals(GameCanvas.emptyText, canvas.activeMenu.items[2]);
        Phone.press(Phone.FIRE);
        Thread.sleep(200);
        assertEquals(14, GameCanvas.screenState);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(3, 2000);
    }

    /** The volume steps by 20 and wraps; leaving saves it. */
    @Test
    public void step5SettingsStepWrapAndSave() throws Exception {
        GameCanvas canvas = GameCanvas.instance;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(3, canvas.titleCursor);
        Phone.press(Phone.FIRE);
        Phone.waitForState(15, 2000);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(100, canvas.musicVolume);
        Phone.press(Phone.RIGHT);
        assertEquals(0, canvas.musicVolume);
        Phone.press(Phone.LEFT);
        assertEquals(100, canvas.musicVolume);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(3, 2000);
        canvas.musicVolume = 0;
        canvas.loadSettings();
        assertEquals(80, canvas.musicVolume);
    }

    /** Help and about show their pages and back returns to the title. */
    @Test
    public void step6HelpAndAboutPages() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(16, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(3, 2000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(17, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(3, 2000);
    }

    /** Hiding the canvas pauses the game; the back key resumes it. */
    @Test
    public void step7PauseAndResume() throws Exception {
        GameCanvas canvas = GameCanvas.instance;
        canvas.hideNotify();
        assertTrue(canvas.gamePaused);
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(400);
        assertTrue("only the back key resumes", canvas.gamePaused);
        Phone.press(Phone.RIGHT_SOFT);
        final GameCanvas paused = canvas;
        Phone.waitFor("the game to resume", new Phone.Condition() {
            public boolean holds() {
                return !paused.gamePaused;
            }
        });
        Thread.sleep(200);
        assertEquals("a key pressed while paused does not act later", 3, GameCanvas.screenState);
    }
}
