package com.game5a.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: shows the game canvas once and runs its thread. The game loop ends when running is
 * cleared, and then calls exit().
 */
public class DoMidlet extends MIDlet {
    public static DoMidlet instance;
    /** Volatile: the game loop polls it, and the canvas state it reads after it, while it waits. */
    public volatile boolean running;
    private GameCanvas canvas;

    public DoMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            running = true;
            canvas = new GameCanvas(Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Hands the address to the phone, which opens it after the MIDlet ends. */
    public static void openUrl(String url) {
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
