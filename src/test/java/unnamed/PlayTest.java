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
    static GameCanvas canvas;

    static void hold(int keyCode, long millis) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Puts the player on tile tx, ty facing dir, as if it had walked there. */
    static void place(int tx, int ty, int dir) throws InterruptedException {
        canvas.player.posX = tx;
        canvas.player.posY = ty;
        canvas.player.updatePosition();
        canvas.player.setDirection((byte) dir);
        Thread.sleep(150);
    }

    /** J4: a new game builds the player from the first role and plays start.s onto the first map. */
    @Test
    public void j04NewGame() throws Exception {
        canvas = Phone.toTitle(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.waitForState(7, 5000);
        assertEquals(GameCanvas.actorDataArray[0].id, canvas.player.id);
        assertEquals(1, GameCanvas.activeSorts.size());
        assertEquals(1, GameCanvas.autoMode);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5, 5000);
        assertEquals("village", canvas.mapName);
        assertEquals(5, canvas.player.posX);
        assertTrue("the map title slides in", canvas.buttonSpacing > 0);
    }

    /** J10: the keys walk the player; a wall stops it and the camera follows it. */
    @Test
    public void j10WalkBlockedByWallsCameraFollows() throws Exception {
        int y = canvas.player.y;
        hold(Phone.DOWN, 600);
        assertTrue("walked down", canvas.player.y > y + 8);
        place(1, 12, 2);
        int x = canvas.player.x;
        hold(Phone.LEFT, 600);
        assertTrue("the wall stops it", canvas.player.x >= 1 * 16 && canvas.player.x <= x);
        place(18, 12, 3);
        Phone.waitFor("the camera to stop at the map's right edge", new Phone.Condition() {
            public boolean holds() {
                return canvas.cameraX == GameCanvas.currentMap.pixelWidth - 240;
            }
        });
    }

    /** J11: fire beside the elder: his portrait dialog, a choice, the task offer, the notices. */
    @Test
    public void j11TalkToTheElder() throws Exception {
        Player elder = canvas.findNpc(1);
        canvas.player.setPosition(elder.x + elder.width + 1, elder.y);
        canvas.player.setDirection((byte) 2);
        Thread.sleep(150);
        Phone.press(Phone.FIRE);
        Phone.waitForState(7, 3000);
        assertEquals("the elder turns to the player", 3, elder.direction);
        Phone.press(Phone.FIRE);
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
        assertEquals(3, canvas.getSkillCount(1));
    }
}
