/*
 * Drives the title menu's exit entry through the simulated phone. The cursor wraps from the first
 * entry to the last and is confirmed. The test then backs out with the left soft key and confirms
 * again. Last, it takes the path that ends the MIDlet and checks DoMidlet.instance.running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.game5a.client.DoMidlet;

public class QuitTest {
    /** 退出游戏 asks; 否 returns to the title, 是 opens the more-games page, whose confirm quits. */
    @Test
    public void exitAsksThenQuits() throws Exception {
        GameCanvas canvas = Phone.toTitle(Phone.RIGHT_SOFT);
        // Up from entry 0 wraps to 6, the last entry.
        Phone.press(Phone.UP);
        assertEquals(6, canvas.titleCursor);
        Phone.press(Phone.FIRE);
        Phone.waitForState(19, 2000);
        assertEquals(99, canvas.exitPromptMode);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(3, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(19, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        // No screen state marks the more-games page, so the test sleeps and then checks
        // exitPromptMode, which drops from 99 to 0.
        Thread.sleep(200);
        assertEquals("the more-games page", 0, canvas.exitPromptMode);
        assertTrue(DoMidlet.instance.running);
        Phone.press(Phone.LEFT_SOFT);
        // Ending the MIDlet has no state to wait on, so this polls the running flag.
        Phone.waitFor("the MIDlet to end", new Phone.Condition() {
            public boolean holds() {
                return !DoMidlet.instance.running;
            }
        });
        assertFalse(DoMidlet.instance.running);
    }
}
