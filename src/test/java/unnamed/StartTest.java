package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

import com.game5a.client.DoMidlet;

public class StartTest {
    /** J1: the MIDlet opens the full-screen canvas and its loop reaches the sound prompt. */
    @Test
    public void midletStartsAndReachesTheSoundPrompt() throws Exception {
        Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system",
                "com.game5a.client.DoMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while ((GameCanvas.instance == null || !GameCanvas.instance.introDone) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull(GameCanvas.instance);
        assertTrue(DoMidlet.instance.running);
        assertEquals(1, GameCanvas.screenState);
        assertTrue("the prompt becomes ready after about 2 s", GameCanvas.instance.introDone);
        assertEquals(240, GameCanvas.instance.getWidth());
        assertEquals(320, GameCanvas.instance.getHeight());
    }
}
