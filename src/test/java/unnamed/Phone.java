package unnamed;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless phone (fresh in every test JVM) and presses its keys. */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    static boolean started;

    static GameCanvas start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system",
                    "com.game5a.client.DoMidlet"});
            waitFor("the canvas", new Condition() {
                public boolean holds() {
                    return GameCanvas.instance != null;
                }
            });
        }
        return GameCanvas.instance;
    }

    /** Answers the sound prompt with the given soft key and waits for the title menu. */
    static GameCanvas toTitle(int answer) throws Exception {
        final GameCanvas canvas = start();
        waitFor("the sound prompt", new Condition() {
            public boolean holds() {
                return canvas.promptReady;
            }
        });
        press(answer);
        waitForState(3, 30000);
        return canvas;
    }

    /** Presses and releases a key, then waits till the game took it (or let it lapse) and a frame more. */
    static void press(int keyCode) throws InterruptedException {
        int key = DrawUtil.toGameKey(keyCode);
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(90);
        GameCanvas.instance.keyReleased(keyCode);
        long end = System.currentTimeMillis() + 2000;
        while (DrawUtil.pressed[key] && System.currentTimeMillis() - DrawUtil.downAt[key] < DrawUtil.PRESS_LIFE
                && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Thread.sleep(100);
    }

    static void waitForState(final int state, long millis) throws InterruptedException {
        waitFor("state " + state + " (now " + GameCanvas.screenState + ")", new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == state;
            }
        }, millis);
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        waitFor(what, condition, 10000);
    }

    static void waitFor(String what, Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("waited for " + what, condition.holds());
    }
}
