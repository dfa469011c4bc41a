package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas. It draws the map, sprites, dialogs, backdrops and full-screen effects using
 * fixed 240x320 coordinates, so every layout below assumes that screen size.
 */
public class GameCanvas extends Canvas implements Screen, Runnable {

    public static byte screenState =0;
    private byte savedState;
    private byte animPhaseA;
    private Callback callbackHandler;

    public static String gainPrefix = "\u83b7\u5f97\uff1a\n";
    public static String LOSS_LABEL = "\u5931\u53bb\uff1a\n";
    public static String silverLabel = "\u94f6\u4e24";
    public static String removeSkillPrefix = "\u79fb\u9664\u6280\u80fd\uff1a\n";
    
    int cameraX;
    int cameraY;
    private int savedOffsetX;
    private int savedOffsetY;
    
    boolean overlayActive;
    int overlayColor;
    int overlayAlpha;
    
    boolean flashActive;
    int flashColor;
    int flashAlpha;
    int flashDuration;
    int flashElapsed;
    int flashColorAlt;
    
    boolean wipeActive;
    int wipeBarSize;
    int pendingCount;
    int wipeDuration;
    int wipeElapsed;
    byte wipeDirection;
    byte wipeMode;
    
    boolean fadeOutActive;
    int fadeOutDuration;
    int fadeOutElapsed;
    
    public static Vector drawables = new Vector();
    int alpha = 255;
    public String mapFile;
    public String caption;
    public static boolean allowSpellA = true;
    public static int frameCounter = 0;
    public static Stage currentMap;
    public Actor player;
    int centerX = screenWidth / 2;
    public Image cornerIcon;
    public Image barImage;
    public Image stampIcon;
    int fadeStep = 8;
    
    int fadeTimer = 0;
    OptionList fadeEffect;
    String dialogTitle;

    int bannerIndex;
    boolean iconFlipped;
    public static int animStepA = 1;
    public static int animStepB = 1;
    public static Font baseFont = DrawUtil.defaultFont;
    public static int fontHeight = baseFont.getHeight();
    int delayCounter;
    TextBlock currentDialog2;
    TextBlock pendingDialogItem;
    OptionMenu pendingMenu;
    TextBlock midDialog;
    OptionMenu midPanel;
    boolean hasChoiceMenu;
    byte dialogStyle;
    byte menuCursor;
    boolean hasFooterImage;
    Vector noticeList = new Vector();
    boolean noticeVisible;
    Image portrait;
    public boolean dataFlag;
    public int playTime;
    public static int dialogHeight = 100;
    public static int dialogPadding = 10;
    public static final TextStyle whiteTextStyle = new TextStyle(16777215, 0, (byte)0);
    TextBlock textPanel;
    boolean tintActive;
    int tintColor;
    int tintAlpha;
    public static int topMargin = 10;
    public static int scrollThreshold = 10;
    Image backdrop;
    int backdropElapsed;
    int scrollStep2;
    byte backdropMode;
    int centerY;
    String pendingMessage;
    public static String yesText = "\u662f";
    public static String noText = "\u5426";
    public static String emptyText = "\u7a7a";
    public  static String imageSuffix = ".png";
    public  static String PIC_PATH = "/pic/";
    
    private boolean shakeActive;
    private int shakeDuration;
    private int shakeElapsed;
    private int shakeAmplitude;
    private byte shakeDirection;
    private int shakeDx;
    private int shakeDy;
    
    public static Image cornerImage;
    public static Image hintIcon;
    public static Image pendingIcon;
    
    public int messageTick;
    public int visibleMessages;
    public Vector messageLines;
    public Vector messageAges;

    int buttonGap;

    /**
     * The text and its age are pushed as a pair. messageLines and messageAges must stay the same
     * length, because every other method indexes both with the same position.
     */
    public void addMessage(String message) {
        messageLines.addElement(message);
        messageAges.addElement(new Integer(0));
    }

    public void updateMessages() {
        if (messageLines == null) {
            return;
        }
        // Resetting the tick here keeps the 5-tick reveal in step with the first line of the next
        // batch.
        if (messageLines.isEmpty()) {
            visibleMessages = 0;
            messageTick = 0;
            return;
        }
        // One more queued line becomes visible every 5 ticks, so lines added together appear at
        // ticks 0, 5, 10 and so on.
        if (messageTick % 5 == 0 && visibleMessages < messageLines.size()) {
            visibleMessages++;
        }
        // Only the oldest line can expire, and only after 25 increments. Lines that are not yet
        // visible do not age, so each line stays 25 ticks from the moment it shows.
        if (visibleMessages > 0) {
            int ttl = ((Integer) messageAges.elementAt(0)).intValue();
            if (ttl >= 25) {
                messageLines.removeElementAt(0);
                messageAges.removeElementAt(0);
                visibleMessages--;
            }
            for (int i = 0; i < visibleMessages; i++) {
                int life = ((Integer) messageAges.elementAt(i)).intValue();
                messageAges.setElementAt(new Integer(life + 1), i);
            }
        }
        messageTick++;
    }

    public void drawMessages(Graphics g) {
        if (messageLines == null) {
            return;
        }
        if (messageLines.isEmpty()) {
            return;
        }
        DrawUtil.resetClip(g);
        int x = 3;
        // Lines stack upward from y=270. For example, a fontHeight of 16 with 3 visible lines
        // starts the first line at 222.
        int y = 270 - fontHeight * visibleMessages;
        for (int i = 0; i < visibleMessages; i++) {
            GameUtil.drawString(g, (String) messageLines.elementAt(i), x, y + fontHeight * i,
                    16776960, 0);
        }
    }
    
    /**
     * Draws a 5-pixel-tall band of alternating lines in three colours.
     */
    private void drawSeparator(Graphics graphics, int x, int y, int width){
        graphics.setColor(0);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x, 2 + y, x + width, 2 + y);
        graphics.drawLine(x, 4 + y, x + width, 4 + y);
        graphics.setColor(14803406);
        graphics.drawLine(x, y + 1, x + width, y + 1);
        graphics.setColor(5267288);
        graphics.drawLine(x, y + 3, x + width, y + 3);
    }

    /**
     * Draws nested rectangle borders 5 pixels deep, fills the inside, then places cornerImage in
     * all four corners with a different final argument for each.
     */
    private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(768);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
        graphics.drawRect(x + 4, y + 4, width - 9, height - 9);
        graphics.setColor(14803406);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.setColor(5267288);
        graphics.drawRect(x + 3, y + 3, width - 7, height - 7);
        graphics.setColor(14864546);
        graphics.fillRect(x + 5, y + 5, width - 10, height - 10);
        GameUtil.drawImage(graphics, cornerImage, x, y, 0);
        GameUtil.drawImage(graphics, cornerImage, x + width - cornerImage.getWidth(),
                y, 2);
        GameUtil.drawImage(graphics, cornerImage, x, y + height - cornerImage.getHeight(),
                1);
        GameUtil.drawImage(graphics, cornerImage,
                x + width - cornerImage.getWidth(),
                y + height - cornerImage.getHeight(), 3);
    }

    public void showDialog(String text, byte align, int offset, byte vAlign) {
        int adjusted = offset;
        // An offset of 0 is replaced by 2 before it reaches both configure and setMode.
        if (adjusted == 0) {
            adjusted = 2;
        }
        textPanel = new TextBlock(text, 220, baseFont, whiteTextStyle, align);
        textPanel.configure(dialogHeight, fontHeight, adjusted);
        textPanel.setVerticalAlign(vAlign);
        textPanel.setMode(adjusted);
    }

    public void setTint(int color, int alphaPercent) {
        // A negative colour means "off". The stored colour is later ORed under the alpha byte, so
        // it must fit in 24 bits.
        if (color < 0) {
            tintActive = false;
            return;
        }
        tintActive = true;
        int alpha255 = 255;
        // Converts a percentage to 0–255. For example, 50 gives 127. A value of 0 or anything 100
        // or above stays fully opaque at 255.
        if (alphaPercent > 0 && alphaPercent < 100) {
            alpha255 = alphaPercent * 255 / 100;
        }
        tintColor = color;
        tintAlpha = alpha255;
    }
    
    public void clearDialog() {
        textPanel = null;
        tintActive = false;
    }

    public void updateDialog() {
        if (textPanel != null) {
            textPanel.update();
        }
    }

    public void drawDialog(Graphics g) {
        if (textPanel != null) {
            DrawUtil.resetClip(g);
            if (tintActive) {
                // The tinted strip spans the dialog plus padding above and below. With the
                // defaults it is 100 + 2*10 = 120 pixels tall, starting at y=200.
                int panelHeight = dialogHeight + dialogPadding * 2;
                int panelY = 320 - panelHeight;
                GameUtil.fillAlphaRect(g, tintAlpha << 24 | tintColor, 0, panelY, 240,
                        panelHeight);
            }

            textPanel.draw(g, 10, 320 - dialogHeight - dialogPadding);
        }
    }

    public void setPendingMessage(String text) {
        pendingMessage = text;
    }
    
    public void drawPendingIcon(Graphics g) {
        if (pendingMessage != null) {
            GameUtil.drawImage(g, hintIcon, 240 - hintIcon.getWidth() - 5, 320 - hintIcon.getHeight() - 5, 0);
        }
    }

    public void flushPendingMessage() {
        // The callback runs before the pending script name is applied. The message is cleared
        // last, so a second key press finds nothing to flush.
        if (pendingMessage != null && DrawUtil.isKeyPressed(10, true)) {
            if (callbackHandler != null) {
                callbackHandler.onDismiss();
            }
            setScriptName(pendingMessage);
            clearDialog();
            setPendingMessage((String) null);
        }
    }

    public void setBackdrop(Image image, int scrollStep, byte mode) {
        backdrop = image;
        scrollStep2 = scrollStep;
        backdropMode = mode;
        backdropElapsed = 0;
        // Showing a backdrop switches the canvas into screen state 10. dismissBackdrop remembers
        // that state and moves to 5.
        screenState = 10;
    }
    
    public void setBackdropFromFile(String name, int scrollStep, byte mode) {
        setBackdrop(GameUtil.loadImage(PIC_PATH + name + imageSuffix), scrollStep, mode);
        pauseScript();
    }
    
    public void advanceBackdrop() {
        if (backdrop != null) {
            backdropElapsed++;
        }
    }
    
    public void dismissBackdrop() {
        if (DrawUtil.isKeyPressed(10, true)) {
            backdrop = null;
            clearDialog();
            savedState = screenState;
            screenState = 5;
            continueScript();
        }
    }
    
    public void drawBackdrop(Graphics g) {
        if (backdrop == null) {
            return;
        }

        DrawUtil.resetClip(g);
        DrawUtil.fillScreen(g, 0);
        int panelHeight = dialogHeight + dialogPadding * 2;
        int scrollOffset = 0;
        // Scrolling starts only after scrollThreshold frames. For example, a threshold of 10, a
        // step of 2 and 15 elapsed frames give an offset of 10.
        if (backdropElapsed > scrollThreshold) {
            scrollOffset = (backdropElapsed - scrollThreshold) * scrollStep2;
        }

        int targetX = 0;
        int targetY = 0;

        // modes 0/1 scroll vertically, modes 2/3 scroll horizontally
        if (backdropMode == 0 || backdropMode == 1) {
            targetX = (240 - backdrop.getWidth()) >> 1;
            // An image that fits between topMargin and the dialog strip is centred and never
            // scrolls.
            if (backdrop.getHeight() <= 320 - panelHeight - topMargin) {
                targetY = topMargin + ((320 - panelHeight - topMargin - backdrop.getHeight()) >> 1);
            } else if (backdropMode == 0) {
                // Mode 0 starts at the top and moves up until the image bottom meets the dialog
                // strip.
                targetY = topMargin - scrollOffset;
                int minY = 320 - panelHeight - backdrop.getHeight();
                if (targetY < minY) {
                    targetY = minY;
                }
            } else if (backdropMode == 1) {
                // Mode 1 starts with the image bottom on the dialog strip and moves down until its
                // top reaches topMargin.
                targetY = 320 - panelHeight - backdrop.getHeight() + scrollOffset;
                if (targetY > topMargin) {
                    targetY = topMargin;
                }
            }
        } else if (backdropMode == 2 || backdropMode == 3) {
            targetY = (320 - panelHeight - backdrop.getHeight()) >> 1;
            if (backdrop.getWidth() <= 240) {
                targetX = (240 - backdrop.getWidth()) >> 1;
            } else if (backdropMode == 2) {
                // Modes 2 and 3 are the horizontal versions. They are clamped so that no gap opens
                // at the left or right edge.
                targetX = -scrollOffset;
                if (targetX < 240 - backdrop.getWidth()) {
                    targetX = 240 - backdrop.getWidth();
                }
            } else if (backdropMode == 3) {
                targetX = 240 - backdrop.getWidth() + scrollOffset;
                if (targetX > 0) {
                    targetX = 0;
                }
            }
        }

        // The clip keeps the image out of the top margin and the dialog strip.
        g.setClip(0, topMargin, 240, 320 - topMargin - panelHeight);

        // The backdrop fades in at 2 alpha steps per frame and is drawn opaque from frame 128 on.
        int alpha = backdropElapsed * 2;
        if (alpha < 255) {
            GameUtil.drawImageAlpha(g, backdrop, targetX, targetY, 0, alpha);
        } else {
            GameUtil.drawImage(g, backdrop, targetX, targetY, 0);
        }

        GameUtil.drawImage(g, hintIcon, 240 - hintIcon.getWidth() - 5, 320 - hintIcon.getHeight() - 5, 0);
    }
    
    public void showBall(int ballId, String text) {
        if (text != null) {
            showDialog(text, (byte) 1, 0, (byte) 0);
        }
        Image bg = GameUtil.loadImage(PIC_PATH + "ballbg" + imageSuffix);
        // The ball is composed onto a mutable copy of the background, so the backdrop code handles
        // a single image. A scroll step of 0 keeps it still.
        Image composite = Image.createImage(bg.getWidth(), bg.getHeight());
        Graphics g = composite.getGraphics();
        g.drawImage(bg, 0, 0, GameUtil.defaultAnchor);
        Image ballImage = GameUtil.loadImage(PIC_PATH + "ball" + ballId + imageSuffix);
        g.drawImage(ballImage,
                (bg.getWidth() - ballImage.getWidth()) >> 1,
                (bg.getHeight() - ballImage.getHeight()) >> 1, GameUtil.defaultAnchor);
        setBackdrop(composite, 0, (byte) 0);
        pauseScript();
    }
    
    public void drawTopDialog(Graphics g) {
        drawWorld(g);
        if (pendingDialogItem != null) {
            int dialogWidth = pendingDialogItem.getWidth();
            int dialogHeight2 = pendingDialogItem.getHeight();
            int dialogX = (240 - dialogWidth) >> 1;
            // The text box and the menu below it are centred together as one block.
            int dialogY = (320 - dialogHeight2 - pendingMenu.getHeight()) / 2;
            drawPanel(g, dialogX - 10, dialogY - 10,
                    dialogWidth + 20, dialogHeight2 + 20, true);
            DrawUtil.resetClip(g);
            pendingDialogItem.draw(g, dialogX, dialogY);
            if (pendingMenu != null) {
                DrawUtil.resetClip(g);
                int menuWidth = pendingMenu.getWidth();
                int menuHeight = pendingMenu.getHeight();
                int menuX = (240 - menuWidth) >> 1;
                // The gap of 25 leaves room for the text panel's 10-pixel border plus spacing
                // before the menu panel.
                int menuY = dialogY + dialogHeight2 + 25;
                drawPanel(g, menuX - 20, menuY - 10, menuWidth + 40,
                        menuHeight + 20, true);
                drawMenu(g, pendingMenu, menuX, menuY, (byte) 0);
            }
        }
    }
    
    public void drawMidDialog(Graphics g) {
        // Without a text block, the menu is placed at y=80.
        int menuY = 80;
        if (midDialog != null) {
            DrawUtil.resetClip(g);
            int dialogWidth = midDialog.getWidth();
            int dialogHeight2 = midDialog.getHeight();
            int dialogX = (240 - dialogWidth) >> 1;
            int dialogY = (320 - dialogHeight2 - midPanel.getHeight()) / 2;
            menuY = dialogY + dialogHeight2 + 25;
            drawPanel(g, dialogX - 10, dialogY - 10,
                    dialogWidth + 20, dialogHeight2 + 20, true);
            DrawUtil.resetClip(g);
            midDialog.draw(g, dialogX, dialogY);
        }
        if (midPanel != null) {
            DrawUtil.resetClip(g);
            int menuWidth = midPanel.getWidth();
            int menuHeight = midPanel.getHeight();
            int menuX = (240 - menuWidth) >> 1;
            drawPanel(g, menuX - 20, menuY - 10, menuWidth + 40,
                    menuHeight + 20, true);
            drawMenu(g, midPanel, menuX, menuY, (byte) 0);
        }
        if (hasChoiceMenu) {}
    }
    
    public void drawNotice(Graphics g) {
        if (noticeVisible) {
            DrawUtil.resetClip(g);
            int y = 320 - fontHeight - 10;
            GameUtil.fillAlphaRect(g, -2013265920, 0, y - 2, 240, fontHeight + 4);
            String text = (String) noticeList.firstElement();
            // The notice enters from the right edge and moves 8 pixels left per delayCounter step.
            int maxOffset = 240 - 8 * delayCounter;
            GameUtil.drawString(g, text, maxOffset, y, 16777215, -1);
        }
    }

    public void drawDialogBox(Graphics g) {
        if (currentDialog2 != null) {
            int x = 0;
            int y = 0;
            DrawUtil.resetClip(g);
            // Style 1 fills the whole screen. Style 2 uses a box sized to the text. Style 0 uses a
            // full-width strip centred vertically. All three grow to fit the footer icon when
            // there is one.
            if (dialogStyle == 1) {
                x = 10;
                y = 25;
                drawPanel(g, 0, 0, 240, 320, false);
                currentDialog2.draw(g, x, y);
            } else if (dialogStyle == 2) {
                x = 10;
                y = (320 - currentDialog2.getHeight()) / 2 - 10;
                int panelWidth = currentDialog2.getWidth() + 10;
                int panelHeight = currentDialog2.getHeight() + 20;
                if (hasFooterImage) {
                    panelHeight += pendingIcon.getHeight();
                }
                drawPanel(g, (240 - panelWidth) / 2, y - 10, panelWidth,
                        panelHeight, true);
                currentDialog2.draw(g, x, y);
            } else if (dialogStyle == 0) {
                x = 10;
                y = (320 - currentDialog2.getHeight()) / 2 - 10;
                int panelHeight = currentDialog2.getHeight() + 20;
                if (hasFooterImage) {
                    panelHeight += pendingIcon.getHeight();
                }
                drawPanel(g, 0, y - 10, 240, panelHeight, true);
                currentDialog2.draw(g, x, y);
            }

            if (hasFooterImage) {
                int imageX = (240 - pendingIcon.getWidth()) >> 1;
                int imageY = y + currentDialog2.getHeight() + 5;
                GameUtil.drawImage(g, pendingIcon, imageX, imageY, 0);
            }
        }
    }

    public void drawOptions(Graphics g) {
        drawWorld(g);
        int panelHeight = fontHeight * 3 + 10;
        int panelY = 320 - panelHeight;
        drawPanel(g, 0, panelY, 240, panelHeight, true);

        if (portrait != null) {
            if (iconFlipped) {
                GameUtil.drawImage(g, portrait, 0, panelY - portrait.getHeight(), 2);
            } else {
                GameUtil.drawImage(g, portrait, 240 - portrait.getWidth(),
                        panelY - portrait.getHeight(), 0);
            }
        }

        DrawUtil.resetClip(g);
        int titleY = panelY + 5;
        GameUtil.drawStringStyled(g, dialogTitle, 10, titleY, 16777215, 255, (byte) 1);
        DrawUtil.resetClip(g);
        int y = titleY + fontHeight;
        if (fadeEffect != null) {
            // Two option rows are shown at a time, starting at index fadeTimer. Rows past the end
            // of the list are skipped.
            for (int i = 0; i < 2; i++) {
                if (fadeTimer + i < fadeEffect.size()) {
                    fadeEffect.drawItem(g, fadeTimer + i, 10, y + fontHeight * i);
                }
            }
        }
    }

    public void setOverlay(int color, int alphaPercent) {
        if (color < 0) {
            overlayActive = false;
            return;
        }
        overlayActive = true;
        int alpha255 = 255;
        if (alphaPercent > 0 && alphaPercent < 100) {
            alpha255 = alphaPercent * 255 / 100;
        }
        overlayColor = color;
        overlayAlpha = alpha255;
    }

    public void setFlash(int color, int altColor, int alphaPercent, int duration) {
        // A duration of 0 means the flash runs until it is replaced or cleared, because expiry is
        // checked only for durations above 0.
        if (color < 0 || duration < 0) {
            flashActive = false;
            return;
        }
        flashColor = color;
        flashColorAlt = altColor;
        int alpha255 = 255;
        if (alphaPercent > 0 && alphaPercent < 100) {
            alpha255 = alphaPercent * 255 / 100;
        }
        flashAlpha = alpha255;
        flashDuration = duration;
        flashElapsed = 0;
        flashActive = true;
    }

    public void setWipe(int count, int barSize, int duration, byte direction, byte mode) {
        if (count < 0) {
            wipeActive = false;
            return;
        }
        // pendingCount is the top or left bar and wipeBarSize is the bottom or right bar.
        // setFadeOut reuses both values, and the direction, to shrink the bars away.
        pendingCount = count;
        wipeBarSize = barSize;
        wipeDirection = direction;
        wipeMode = mode;
        wipeDuration = duration;
        wipeElapsed = 0;
        wipeActive = true;
    }

    public void setFadeOut(int duration) {
        // Fading out replaces the wipe. Both would otherwise paint the same bars.
        wipeActive = false;
        if (duration <= 0) {
            fadeOutActive = false;
            return;
        }
        fadeOutDuration = duration;
        fadeOutElapsed = 0;
        fadeOutActive = true;
    }

    public void clearEffects() {
        overlayActive = false;
        flashActive = false;
        wipeActive = false;
        fadeOutActive = false;
    }

    public void setShake(int duration, int amplitude, byte direction) {
        if (duration < 0) {
            shakeActive = false;
            return;
        }
        shakeDuration = duration;
        shakeAmplitude = amplitude;
        shakeDirection = direction;
        shakeElapsed = 0;
        shakeActive = true;
    }

    public void updateShake() {
        if (shakeActive) {
            // A duration of 0 shakes until it is replaced. The elapsed counter keeps advancing
            // either way.
            if (shakeDuration > 0 && shakeElapsed >= shakeDuration) {
                shakeActive = false;
            }
            shakeElapsed++;
        }
        // alternate the offset sign every frame
        if (shakeActive) {
            if (shakeDirection == 0) {
                shakeDx = (-1 + (shakeElapsed & 1) * 2) * shakeAmplitude;
                shakeDy = 0;
            } else if (shakeDirection == 1) {
                shakeDx = 0;
                shakeDy = (-1 + (shakeElapsed & 1) * 2) * shakeAmplitude;
            } else {
                shakeDx = (-1 + (shakeElapsed & 1) * 2) * shakeAmplitude;
                shakeDy = (-1 + (shakeElapsed & 1) * 2) * shakeAmplitude;
            }
        } else {
            shakeDx = 0;
            shakeDy = 0;
        }
        // The shake is added to the camera itself. drawWorld restores the camera after drawing, so
        // offsets never accumulate across frames.
        cameraX += shakeDx;
        cameraY += shakeDy;
        currentMap.setView(cameraX, cameraY);
    }

    public void drawWorld(Graphics g) {
        // The world is skipped when a fully opaque overlay would hide it anyway.
        if (!overlayActive || overlayAlpha < 255) {
            if (currentMap == null) {
                return;
            }
            // The camera is saved before the shake changes it and restored after the player is
            // drawn.
            savedOffsetX = cameraX;
            savedOffsetY = cameraY;
            updateShake();
            currentMap.drawLower(g, 0, 0);
            drawSprites(g);
            currentMap.drawUpper(g, 0, 0);
            if (player.visible) {
                player.draw(g, cameraX, cameraY, 0, 0);
            }
            cameraX = savedOffsetX;
            cameraY = savedOffsetY;
        }
        ScreenEffects.draw(g);
        drawMessages(g);
        if (screenState == 5) {
            drawTitleAndIcons(g);
        }
        DrawUtil.resetClip(g);
        if (overlayActive) {
            GameUtil.fillAlphaRect(g, overlayAlpha << 24 | overlayColor, 0, 0, 240, 320);
        }
        if (flashActive) {
            if (flashDuration > 0 && flashElapsed >= flashDuration) {
                flashActive = false;
            }
            flashElapsed++;
        }
        if (flashActive) {
            // With no alternate colour, the flash shows on every even frame. With one, it runs a
            // 4-frame cycle: the main colour on frame 0, the alternate on frame 2, and nothing on
            // frames 1 and 3.
            if (flashColorAlt < 0) {
                if ((flashElapsed & 1) == 0) {
                    GameUtil.fillAlphaRect(g, flashAlpha << 24 | flashColor, 0, 0, 240, 320);
                }
            } else if ((flashElapsed & 3) == 0) {
                GameUtil.fillAlphaRect(g, flashAlpha << 24 | flashColor, 0, 0, 240, 320);
            } else if ((flashElapsed & 3) == 2) {
                GameUtil.fillAlphaRect(g, flashAlpha << 24 | flashColorAlt, 0, 0, 240, 320);
            }
        }
        if (wipeActive) {
            int barSize = pendingCount;
            int barEnd = wipeBarSize;
            // A duration of 0 draws the bars at their final size at once.
            if (wipeDuration > 0) {
                if (wipeElapsed < wipeDuration) {
                    if (wipeMode == 0) {
                        // Mode 0 grows both bars from 0 to their final sizes.
                        barSize = pendingCount * wipeElapsed / wipeDuration;
                        barEnd = wipeBarSize * wipeElapsed / wipeDuration;
                    } else {
                        int start = 0;
                        if (wipeDirection == 0) {
                            // The other modes start with the bars meeting in the middle and
                            // retreat to their final sizes. For example, direction 0 with both
                            // sizes at 40 gives start=120, so each bar begins at 160 and ends at
                            // 40.
                            start = (320 - pendingCount - wipeBarSize) >> 1;
                        } else if (wipeDirection == 1) {
                            start = (240 - pendingCount - wipeBarSize) >> 1;
                        }
                        int offset = start * wipeElapsed / wipeDuration;
                        barSize = pendingCount + (start - offset);
                        barEnd = wipeBarSize + (start - offset);
                    }
                }
                wipeElapsed++;
            }
            g.setColor(0);
            if (wipeDirection == 0) {
                g.fillRect(0, 0, 240, barSize);
                g.fillRect(0, 320 - barEnd, 240, barEnd);
            } else if (wipeDirection == 1) {
                g.fillRect(0, 0, barSize, 320);
                g.fillRect(240 - barEnd, 0, barEnd, 320);
            }
        }
        if (fadeOutActive && fadeOutDuration > 0) {
            if (fadeOutElapsed < fadeOutDuration) {
                // Both bars shrink linearly from their wipe sizes to 0 over the duration. For
                // example, 40 at half the duration becomes 20.
                int i1 = pendingCount - pendingCount * fadeOutElapsed / fadeOutDuration;
                int i2 = wipeBarSize - wipeBarSize * fadeOutElapsed / fadeOutDuration;
                g.setColor(0);
                if (wipeDirection == 0) {
                    g.fillRect(0, 0, 240, i1);
                    g.fillRect(0, 320 - i2, 240, i2);
                } else if (wipeDirection == 1) {
                    g.fillRect(0, 0, i1, 320);
                    g.fillRect(240 - i2, 0, i2, 320);
                }
            } else {
                fadeOutActive = false;
            }
            fadeOutElapsed++;
        }
    }

    public void drawSprites(Graphics g) {
        if (drawables.isEmpty()) {
            return;
        }
        int size = drawables.size();
        // selection sort by depth key while drawing, so lower sprites are painted first
        for (int i = 0; i < size; i++) {
            Sprite sprite = (Sprite) drawables.elementAt(i);
            if (sprite == null) {
                continue;
            }
            int sortKey = sprite.y + sprite.depthOffset;
            int minIndex = i;
            if (i < size - 1) {
                Object unused = null;
                for (int j = i + 1; j < size; j++) {
                    Sprite other = (Sprite) drawables.elementAt(j);
                    if (other == null) {
                        continue;
                    }
                    int otherKey = other.y + other.depthOffset;
                    if (otherKey < sortKey) {
                        sortKey = otherKey;
                        minIndex = j;
                    }
                }
                if (minIndex != i) {
                    Object swapTarget = drawables.elementAt(minIndex);
                    drawables.setElementAt(swapTarget, i);
                    drawables.setElementAt(sprite, minIndex);
                }
            }
            Sprite current = (Sprite) drawables.elementAt(i);
            // While the player is visible, layer-0 sprites are left undrawn.
            if (player.visible && current.layer == 0) {
                continue;
            }
            current.draw(g, cameraX, cameraY, 0, 0);
        }
    }

    public void drawTitleAndIcons(Graphics g) {
        DrawUtil.resetClip(g);
        int step = 2;
        int margin = 5;
        // The title slides in at 2 pixels per frame, holds until frame 50, then slides back up.
        // For example, a fontHeight of 16 gives half=10: it enters over frames 1–10 (reaching
        // y=4), sits at y=5 through frame 50, leaves over frames 51–60 and is hidden afterwards.
        int half = (fontHeight + margin) / step;
        int textY = 0;
        boolean showText = true;
        buttonGap++;
        // slide the title in, hold it, then slide it out
        if (buttonGap <= half) {
            textY = -fontHeight + step * buttonGap;
        } else if (buttonGap > 50) {
            if (buttonGap > 50 + half) {
                showText = false;
            } else {
                textY = margin - step * (buttonGap - 50);
            }
        } else {
            textY = margin;
        }

        if (showText) {
            GameUtil.drawStringStyled(g, mapFile, 5, textY, 16777215, 0, (byte) 2);
        }
        if (dataFlag) {
            int iconX = 65;
            GameUtil.drawImage(g, stampIcon, iconX, 304, 0);
            int textX = iconX + stampIcon.getWidth() + 2;
            if (allowSpellA || playTime > 0) {}
        }

        int barY = 320 - barImage.getHeight();
        // cornerIcon holds two frames side by side, each half its width. Swapped softkeys exchange
        // which frame goes on which corner.
        if (DrawUtil.isSoftkeySwapped()) {
            GameUtil.drawImage(g, barImage, 0, barY, 0);
            GameUtil.drawImageFrame(g, cornerIcon, 1, cornerIcon.getWidth() >> 1,
                    cornerIcon.getHeight(), 0, 4, barY + 3);
            GameUtil.drawImage(g, barImage, 240 - barImage.getWidth(), barY, 0);
            GameUtil.drawImageFrame(g, cornerIcon, 0, cornerIcon.getWidth() >> 1,
                    cornerIcon.getHeight(), 0, 240 - barImage.getWidth() + 4,
                    barY + 3);
        } else {
            GameUtil.drawImage(g, barImage, 0, barY, 0);
            GameUtil.drawImageFrame(g, cornerIcon, 0, cornerIcon.getWidth() >> 1,
                    cornerIcon.getHeight(), 0, 4, barY + 3);
            GameUtil.drawImage(g, barImage, 240 - barImage.getWidth(), barY, 0);
            GameUtil.drawImageFrame(g, cornerIcon, 1, cornerIcon.getWidth() >> 1,
                    cornerIcon.getHeight(), 0, 240 - barImage.getWidth() + 4,
                    barY + 3);
        }
    }
}
