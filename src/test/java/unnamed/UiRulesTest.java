/*
 * Tests the input, text and menu helpers directly, without scripts. They cover key code mapping,
 * how presses are queued, consumed, repeated and expired, translucent fills, text wrapping, colour
 * tags and option menu scrolling. The phone starts once for the class so that the canvas and
 * default font exist. Key state in DrawUtil is static and shared, so the key tests clear it before
 * they press.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the screens rest on: keys, text wrapping and colour tags, menus. */
public class UiRulesTest {
    /**
     * Runs once before any test, because GameCanvas.instance and DrawUtil.defaultFont are used
     * afterwards.
     */
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    @Test
    public void keyCodesMapToGameKeys() {
        // Digits map in order from 11, so digit d gives 11 + d: '0' is 11, '2' is 13, '9' is 20.
        // '#' has no game key and gives -1.
        assertEquals(0, DrawUtil.toGameKey(Phone.UP));
        assertEquals(1, DrawUtil.toGameKey(Phone.DOWN));
        assertEquals(2, DrawUtil.toGameKey(Phone.LEFT));
        assertEquals(3, DrawUtil.toGameKey(Phone.RIGHT));
        assertEquals(4, DrawUtil.toGameKey(Phone.FIRE));
        assertEquals(9, DrawUtil.toGameKey(Phone.LEFT_SOFT));
        assertEquals(10, DrawUtil.toGameKey(Phone.RIGHT_SOFT));
        assertEquals(11, DrawUtil.toGameKey('0'));
        assertEquals(13, DrawUtil.toGameKey('2'));
        assertEquals(20, DrawUtil.toGameKey('9'));
        assertEquals(22, DrawUtil.toGameKey('*'));
        assertEquals(-1, DrawUtil.toGameKey('#'));
    }

    @Test
    public void aPressIsConsumedOnceAndAHeldKeyRepeats() throws Exception {
        // Presses left over from earlier tests are cleared first.
        DrawUtil.clearKeys();
        DrawUtil.onKeyDown('2');
        DrawUtil.flushKeys();
        assertTrue(DrawUtil.isKeyPressed(13, false));
        assertTrue("the digit 2 is up", GameCanvas.isUpHeld());
        assertFalse("consumed", DrawUtil.isKeyPressed(13, true));
        // Sleeping past REPEAT_DELAY makes the still-held key report a press again.
        Thread.sleep(DrawUtil.REPEAT_DELAY + 50);
        assertTrue("held long, it repeats", DrawUtil.isKeyPressed(13, true));
        DrawUtil.onKeyUp('2');
        assertFalse(DrawUtil.isKeyPressed(13, true));
        // Down then up before flushing leaves a press with no held key; '5' maps to 16, and after
        // PRESS_LIFE unread the press is gone.
        DrawUtil.onKeyDown('5');
        DrawUtil.onKeyUp('5');
        DrawUtil.flushKeys();
        Thread.sleep(DrawUtil.PRESS_LIFE + 50);
        assertFalse("a press nobody took expires", DrawUtil.isKeyPressed(16, true));
    }

    @Test
    public void aKeyReleasedUnderAnotherCodeIsLetGoAndPressedAgain() {
        GameCanvas canvas = GameCanvas.instance;
        // These calls go through the canvas handlers. Releasing '8' must let go of game key 22,
        // which '*' holds.
        canvas.keyPressed('*');
        canvas.keyReleased('8');
        assertFalse("Shift+8 is released as 8", DrawUtil.down[22]);
        canvas.keyRepeated('*');
        assertTrue("MicroEmulator's repeat of a key let go is a press", DrawUtil.down[22]);
        // Releases '*' so the key is up for later tests.
        canvas.keyReleased('*');
    }

    @Test
    public void translucentFillsBlendWithWhatIsBelow() {
        Image image = Image.createImage(4, 4);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 4, 4);
        GameUtil.fillAlphaRect(g, 0x80000000, 0, 0, 4, 4);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 1, 1, 1, 1);
        // 0x80 alpha over white leaves about 255 * 127 / 255 = 127, 0x7f, in the blue byte; the
        // delta of 2 allows for rounding.
        assertEquals("half black over white is grey", 0x7f, pixel[0] & 0xff, 2);
    }

    @Test
    public void textWrapsToItsWidthAndAtLineBreaks() {
        // w is the width of one glyph, so a width of 2w fits exactly two per line.
        int w = DrawUtil.defaultFont.stringWidth("\u9f99");
        TextBlock text = new TextBlock("\u9f99\u9f99\u9f99\u9f99\u9f99\n\u9f99", w * 2, DrawUtil.defaultFont, null, (byte) 0);
        // Five glyphs wrap into lines of 2, 2 and 1, and the line break puts the last glyph on a
        // fourth line.
        assertEquals(4, text.lineCount());
        assertEquals(w * 2, text.getWidth());
        assertEquals(4 * DrawUtil.defaultFont.getHeight(), text.getHeight());
        text.layout(20, 10, 2);
        assertEquals(20, text.getHeight());
    }

    @Test
    public void colourTagsColourTheirTextAndAreNotShown() {
        // The tag's values land per character in colors, borders and styles. b and c, indices 1
        // and 2, take red, a black border and style 1. a and d keep the style's white and its -1
        // border.
        TextBlock text = new TextBlock("a<c=ff0000,000000,1>bc</c>d", 200, DrawUtil.defaultFont,
                new TextStyle(0xffffff, -1, (byte) 0), (byte) 0);
        assertEquals("abcd", text.plain);
        assertEquals(0xffffff, text.colors[0]);
        assertEquals(0xff0000, text.colors[1]);
        assertEquals(0x000000, text.borders[2]);
        assertEquals(1, text.styles[2]);
        assertEquals(0xffffff, text.colors[3]);
        assertEquals(-1, text.borders[3]);
    }

    @Test
    public void menuCursorWrapsAndTheWindowFollowsIt() {
        // The height is 40, two visible rows of 20.
        OptionMenu menu = new OptionMenu(new String[]{"a", "b", "c", "d"}, 100, 20, 2, DrawUtil.defaultFont);
        assertEquals(40, menu.getHeight());
        press(Phone.UP);
        menu.update();
        assertEquals("up from the first wraps to the last", 3, menu.getSelectedIndex());
        // With two rows visible and the cursor on the last item, index 3, the window starts at 2,
        // and the cursor sits on its second row, 1.
        assertEquals(2, menu.getScrollIndex());
        assertEquals(1, menu.getCursorRow());
        press(Phone.DOWN);
        menu.update();
        assertEquals("down from the last wraps to the first", 0, menu.getSelectedIndex());
        assertEquals(0, menu.getScrollIndex());
    }

    /**
     * A full press: clear, then down, up and flush, so menu.update sees one press with no key
     * still held.
     */
    static void press(int keyCode) {
        DrawUtil.clearKeys();
        DrawUtil.onKeyDown(keyCode);
        DrawUtil.onKeyUp(keyCode);
        DrawUtil.flushKeys();
    }
}
