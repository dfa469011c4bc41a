package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.game5a.client.DoMidlet;

public class MoreGamesTest {
    /** 精彩游戏 hands the game-channel address to the MIDlet and quits; muting is stored too. */
    @Test
    public void moreGamesQuits() throws Exception {
        GameCanvas canvas = Phone.toTitle(Phone.RIGHT_SOFT);
        assertEquals("back at the sound prompt mutes", 0, canvas.musicVolume);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", new Phone.Condition() {
            public boolean holds() {
                return !DoMidlet.instance.running;
            }
        });
    }
}
