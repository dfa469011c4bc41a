package unnamed;

import com.game5a.client.DoMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas implements Screen, Runnable {

    /**
     * 文本常量
     */
    public static String gainPrefix = "获得：\n";
    public static String LOSS_LABEL = "失去：\n";
    public static String silverLabel = "银两";
    public static String removeSkillPrefix = "移除技能：\n";
    public static String LEVEL_UP_LABEL = "等级提升：";
    public static String EXP_GAIN_LABEL = "获得经验：";
    public static String SILVER_GAIN_LABEL = "获得银两：";
    public static String joinTeamText = "加入队伍";
    public static String leaveTeamText = "离开队伍";
    public static String noText = "否";
    public static String emptyText = "空";
    public static String[] ITEM_MENU_ITEMS = {"装备", "取消"};
    public static String[] TASK_MENU_ITEMS = {"接受任务", "拒绝任务"};
    public static String[] USE_MENU_ITEMS = {"使用物品", "取消"};
    public static String LANDSCAPE_UNSUPPORTED_MSG = "本游戏不支持横屏操作";

    // 3x3 格子中每个下标所在的行
    public static final byte[] CELL_ROWS = {0, 0, 0, 1, 1, 1, 2, 2, 2};

    /**
     * This is static, so every instance and caller shares one current screen. Values handled here
     * are 0–25, 30, 32, 33, 35, 37–39, 45 and 46. Any other value draws only the overlays.
     */
    public static byte screenState;

    public static Font baseFont = DrawUtil.gameFont;
    public static int fontHeight = baseFont.getHeight();
    public static SpriteSheet cursorSprite;
    public static BattleScene audio;
    public static SpriteSheet mapSprite;
    public static Image cornerImage;
    public int selectedIndex;
    public int cursorPos;
    public String caption;
    int pendingAction;
    public boolean autoMove;
    private byte phaseByte;
    private byte savedState;
    int heroIndex;
    int pendingCount;
    int pendingIndex;
    int cameraX2;
    int offsetY;
    public int mapWidth;
    public int mapHeight;
    public int[] bannerOffsets;
    public int[] bannerWidths;
    public int[] bannerHeights;
    TextBlock dialog;
    TextBlock pendingItem;
    byte previousState;
    public boolean[] skillEnabled = new boolean[3];
    public String[] slotNames = new String[3];
    public String[] slotLevels = new String[3];
    public static boolean hasSaveData;
    int idleCounter;
    Menu gameEngine;
    String[] dialogLines;
    private Image backdrop2;
    private Image frameImage;
    private Image logoImage3;
    private Image arrowImage2;
    /**
     * The width of one CJK glyph in baseFont is the unit for the vertical text layout. With a
     * 16-pixel glyph, gapSmall is 4 and fullCharWidth and centerX are 8, so drawMapView steps 20
     * pixels down per character and 24 pixels left per column.
     */
    int glyphWidth = baseFont.stringWidth("龙");
    int gapSmall = glyphWidth / 4;
    int fullCharWidth = glyphWidth / 2;
    int menuX;
    int menuY;
    int scrollOffset = 0;
    String[] lines;
    int frameTick = 0;
    int lineIndex = 0;
    int charIndex;
    int centerX = glyphWidth / 2;
    /**
     * drawMapView shifts this into the top byte as ARGB alpha, so it must stay within 0–255. 255
     * gives an opaque 0xff000000 overlay.
     */
    int alpha = 255;
    public Role player;
    OptionMenu activeMenu;

    /**
     * 更新主菜单逻辑：
     * 处理上下键移动光标以及确认键触发的界面跳转。
     */
    public void updateMenu() {
        // Up or right moves heroIndex forward, and fire or down moves it back, both wrapping. With
        // seven title entries, stepping forward from 6 gives 0 and back from 0 gives 6.
        if ((isUpHeld()) || (isRightHeld())) {
            heroIndex++;
            if (heroIndex >= TITLE_MENU_ITEMS.length) heroIndex = 0;
        } else if (isFireHeld() || isDownHeld()) {
            heroIndex--;
            if (heroIndex < 0) heroIndex = TITLE_MENU_ITEMS.length - 1;
        }

        // The action runs when isLeftHeld() or key 9 fires. Movement and confirm can happen in the
        // same call, so the action uses the index after moving.
        if (isLeftHeld() || DrawUtil.isKeyPressed(9, true)) {
            switch (heroIndex) {
                case 0:
                    setMenuState(-1);
                    break;

                case 1:
                    // There are always exactly three slots, matching the length-3 skillEnabled,
                    // slotNames and slotLevels arrays. A disabled slot shows emptyText whatever
                    // its name holds.
                    String[] items = new String[3];
                    for (int i = 0; i < 3; i++) {
                        if (skillEnabled[i]) {
                            // 有数据的槽位：显示 "名称 (附加信息)"
                            items[i] = slotNames[i] + " (" + slotLevels[i] + ")";
                        } else {
                            // 空槽位：显示 "空"
                            items[i] = emptyText;
                        }
                    }
                    int yPos = baseFont.getHeight() + 5;
                    activeMenu = new OptionMenu(items, 190, yPos, 3, baseFont);
                    // State 14 centers this menu on the screen over the dimmed backdrop.
                    screenState = 14;
                    break;
                case 2:
                    DoMidlet.openUrl("   ");
                    exitGame();
                    break;
                case 3:
                    // 设置菜单
                    screenState = 15;
                    break;
                case 4: // 帮助

                    String helpText =
                            "《游戏帮助》\n\n" +
                                    "移动：方向键及2,4,6,8键\n" +
                                    "NPC对话：确认键及5键\n" +
                                    "菜单,确定：左软键\n" +
                                    "返回,随身商店：右软键\n" +
                                    "飞行：1键\n" +
                                    "吸星大法：*键\n" +
                                    "关闭特殊提示：0键";

                    // 创建文本块，宽度220
                    pendingItem = new TextBlock(helpText, 220, baseFont, null, (byte) 1);
                    // 设置文本框尺寸和滚动行
                    pendingItem.setBounds(280, baseFont.getHeight(), 2);

                    // States 16 and 17 share one drawing branch, and only pendingItem's text
                    // differs.
                    screenState = 16;
                    break;

                case 5: // 关于
                    String aboutText =
                            "《游戏关于》\n\n" +
                                    "游戏名称：笑傲江湖-电影版\n" +
                                    "游戏版本：V1.0.0\n\n" +
                                    "内容提供商：\n" +
                                    "Example Works\n" +
                                    "示例游戏开发组\n" +
                                    "示例传媒代理发行\n" +
                                    "客服电话：4000000000\n" +
                                    "客服邮箱：support@publisher.example";

                    pendingItem = new TextBlock(aboutText, 220, baseFont, null, (byte) 1);
                    pendingItem.setBounds(280, baseFont.getHeight(), 2);

                    screenState = 17;
                    break;

                case 6:
                    // loadLogoImages switches to state 19. pendingAction 99 then makes state 19
                    // show the quit question instead of the logo page.
                    loadLogoImages();
                    // 99：在状态 19 中显示退出确认
                    pendingAction = 99;
                    break;
            }
        }
    }

    // 预加载图片的方法
    public void loadLogoImages() {
        // State 19's logo page and drawExitConfirm dereference logoImage3 and arrowImage2, so this
        // must run before either is drawn. Each image is loaded only on the first call and reused
        // afterwards.
        screenState = 19;
        if (logoImage3 == null) {
            logoImage3 = GameUtil.loadImage("/logo/last.png");
        }
        if (arrowImage2 == null) {
            arrowImage2 = GameUtil.loadImage("/logo/down.png");
        }
    }

    /**
     * Key 9 opens the URL and exits, and key 10 goes back. Any other key leaves the state
     * unchanged. Key 9 is checked first, so it wins if both are pressed.
     */
    public void handleSoftKeys() {

        // 左软键确认
        if (DrawUtil.isKeyPressed(9, true)) {
            DoMidlet.openUrl("   ");
            exitGame();
        }
        // 右软键返回
        else if (DrawUtil.isKeyPressed(10, true)) {
            goBack();
        }

    }

    public void drawExitConfirm(Graphics g) {
        // 1. 绘制背景 (黑色)
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);

        // 2. 绘制文字
        g.setColor(0xffffff);

        String s = "你确定要访问游戏频道";
        String s2 = "并退出游戏吗？";
        // The logo is centered on the screen. The two text lines sit just above and just below the
        // vertical center at y 160.
        g.drawImage(logoImage3, (240 - logoImage3.getWidth()) >> 1, (320 - logoImage3.getHeight()) >> 1, 0);

        GameUtil.drawBorderedString(g, s, (240 - baseFont.stringWidth(s)) >> 1, 160 - baseFont.getHeight(), 0xffffff, 0x000000);
        GameUtil.drawBorderedString(g, s2, (240 - baseFont.stringWidth(s2)) >> 1, 160 + 2, 0xffffff, 0x000000);
        g.drawImage(arrowImage2, 240 >> 1, 320 - arrowImage2.getHeight() - baseFont.getHeight() - 10, Graphics.HCENTER | Graphics.TOP);

        // The two hints sit at the left and right edges of the centered arrow image. With a
        // 40-pixel-wide arrow, the left label starts at x 100 and the right label ends at x 140.
        // Swapped soft keys swap which side reads confirm.
        if (DrawUtil.isSoftKeySwapped()) {
            // 3. 绘制软键提示
            g.drawString("确认", (240 - arrowImage2.getWidth()) >> 1, 320 - baseFont.getHeight() - 8, GameUtil.textAnchor);
            g.drawString("返回", 240 - (240 - arrowImage2.getWidth() >> 1) - baseFont.stringWidth("返回"), 320 - baseFont.getHeight() - 8, GameUtil.textAnchor);

        } else {
            g.drawString("返回", (240 - arrowImage2.getWidth()) >> 1, 320 - baseFont.getHeight() - 8, GameUtil.textAnchor);
            g.drawString("确认", 240 - (240 - arrowImage2.getWidth() >> 1) - baseFont.stringWidth("确认"), 320 - baseFont.getHeight() - 8, GameUtil.textAnchor);

        }
    }

    public void drawMainFrame(Graphics graphics) {
        if (backdrop2 != null) {
            graphics.drawImage(backdrop2, 0, 0, 0);
            GameUtil.fillAlphaRect(graphics, 0x88000000, 0, 0, 240, 320);

        }
        drawPanel(graphics, 0, 0, 240, 320, true);

        DrawUtil.resetClip(graphics);
    }

    public void drawFrameOnly(Graphics graphics) {

        // 绘制复古像素风边框
        drawPanel(graphics, 0, 0, 240, 320, false);
        DrawUtil.resetClip(graphics);
    }

    /**
     * k and l are width and height. drawRect(w - 1) covers exactly w pixels, so for a width of 240
     * the outer ring spans x 0–239. The rings step in one pixel each up to inset 4, and the fill
     * covers inset 5, x 5–234. cornerImage must be loaded before any call.
     */
    public static void drawPanel(Graphics graphics, int i, int j, int k, int l, boolean flag) {
        graphics.setColor(0x300);
        graphics.drawRect(i, j, k - 1, l - 1); // 最外层 1
        graphics.drawRect(i + 2, j + 2, k - 5, l - 5); // 中间层 1
        graphics.drawRect(i + 4, j + 4, k - 9, l - 9); // 最内层 1

        graphics.setColor(0xe1e1ce);
        graphics.drawRect(i + 1, j + 1, k - 3, l - 3); // 最外层 2
        graphics.setColor(0x505f58);
        graphics.drawRect(i + 3, j + 3, k - 7, l - 7); // 中间层 2

        // true shows whatever was drawn beneath through a translucent black. false paints an
        // opaque black interior.
        if (flag) {
            GameUtil.fillAlphaRect(graphics, 0x88000000, i + 5, j + 5, k - 10, l - 10); // 半透明填充
        } else {
            graphics.setColor(0x000000);
            graphics.fillRect(i + 5, j + 5, k - 10, l - 10); // 纯色填充
        }

        // 角落装饰图片 (cornerImage)
        GameUtil.drawTransformed(graphics, cornerImage, i, j, 0); // 左上
        // One corner image serves all four corners through mirroring and rotation, each aligned to
        // its own corner of the panel.
        GameUtil.drawTransformed(graphics, cornerImage, i + k - cornerImage.getWidth(), j, Sprite.TRANS_MIRROR); // 右上
        GameUtil.drawTransformed(graphics, cornerImage, i, j + l - cornerImage.getHeight(), Sprite.TRANS_MIRROR_ROT180); // 左下
        GameUtil.drawTransformed(graphics, cornerImage, i + k - cornerImage.getWidth(), j + l - cornerImage.getHeight(), Sprite.TRANS_ROT180); // 右下
    }

    protected void paint(Graphics graphics) {
        DrawUtil.resetClip(graphics);
        graphics.setFont(baseFont);
        // While autoMove is set, only the pause screen is drawn and the method returns. The state
        // screen and its overlays are skipped.
        if (autoMove) {
            DrawUtil.resetClip(graphics);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            // 1. 绘制文本
            String textString = "游戏暂停";
            graphics.drawString(textString, (240 - baseFont.stringWidth(textString)) / 2, 160 - baseFont.getHeight(), 0);
            // The back hint goes on the side of the back soft key: right when the keys are
            // swapped, left otherwise.
            if (DrawUtil.isSoftKeySwapped()) {
                String text2 = "按右软键返回";
                graphics.drawString(text2, (240 - baseFont.stringWidth(text2)) / 2, 160, 0);
                // 绘制“返回”软键提示
                graphics.drawString("返回", 240 - baseFont.stringWidth("返回") - 5, 320 - baseFont.getHeight() - 5, 0);
            } else {
                String text = "按左软键返回";
                graphics.drawString(text, (240 - baseFont.stringWidth(text)) / 2, 160, 0);
                // 绘制“返回”软键提示
                graphics.drawString("返回", 5, 320 - baseFont.getHeight() - 5, 0);
            }
            return;
        }
        drawCurrentState(graphics);
        graphics.drawString(String.valueOf(Runtime.getRuntime().freeMemory()), 0, -50, 0);
    }

    // 按当前 screenState 绘制对应画面
    public void drawCurrentState(Graphics graphics) {
        switch (screenState) {
            case 0:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(0, 0, 240, 320);
                drawFullScreen(graphics, 240, 320);
                break;
            case 1:
                drawBackground(graphics);
                break;
            case 2:
                paintContinuePrompt(graphics);
                break;
            case 3:
                paintTitle(graphics);
                break;
            case 4: {
                DrawUtil.fillScreen(graphics, 0);
                String s = "加载中...";
                int SCREEN_W = 240;
                int SCREEN_H = 320;
                // The loading text sits 20 pixels from the right and bottom edges. The player
                // sprite is drawn to its left, 60 pixels for a wide sprite and 30 otherwise,
                // lifted by spriteOffsetY.
                int x = (SCREEN_W - baseFont.stringWidth(s)) - 20;
                int y = (SCREEN_H - fontHeight) - 20;
                GameUtil.drawStyledString(graphics, s, x, y, 255, 0xffffff, 1);
                if (player != null) {
                    int grx2 = 0x00000000;
                    if (player.wideSprite) {
                        grx2 = -60;
                    } else {
                        grx2 = -30;
                    }
                    int gry = player.spriteOffsetY;
                    player.spriteSheet.drawFrame(graphics, 7, GameUtil.animFrame, x + grx2, (y + fontHeight - gry), false);
                }
                DrawUtil.resetClip(graphics);
                // 文字居中并在加载提示上方垂直堆叠
                int baseY = (y + fontHeight) - 60;
                int margin = 20;
                graphics.setColor(0xffffff);
                // dialogLines must be non-null in this state. Lines stack upward from 60 pixels
                // above the text's bottom edge. With a 16-pixel font, y is 284 and baseY is 240,
                // so two lines start at 198 and 214.
                int startY = (baseY - (fontHeight * dialogLines.length)) - 10;
                for (int i = 0; i < dialogLines.length; i++) {
                    int currentY = startY + (i * fontHeight);
                    int currentX = (SCREEN_W - baseFont.stringWidth(dialogLines[i])) >> 1;
                    GameUtil.drawBorderedString(graphics, dialogLines[i], currentX, currentY, 0xffffff, -1);
                }
                break;
            }
            case 5:
                drawWorld(graphics);
                break;
            case 6:
                drawWorld(graphics);
                break;
            case 7:
                drawOptions(graphics);
                break;
            case 8:
                audio.draw(graphics);
                break;
            case 9:
                // The world shows behind the dialog only when it was entered from state 5. From
                // any other state, the dialog box is drawn alone.
                if (previousState == 5) {
                    drawWorld(graphics);
                }
                drawDialogBox(graphics);
                break;
            case 10:
                drawBackdrop(graphics);
                break;
            case 11:
                drawWorld(graphics);
                break;
            case 12:
                drawTopDialog(graphics);
                break;
            case 13:
                drawMidDialog(graphics);
                break;
            case 14:
                if (backdrop2 != null) {
                    // 1. 直接贴上背景，它是静止的
                    graphics.drawImage(backdrop2, 0, 0, 0);

                    // 2. 铺一层半透明黑色 (0x88000000 是透明度，0x000000 是黑色)
                    // 这就像给背景罩了一层薄纱，让它变灰/变暗
                    GameUtil.fillAlphaRect(graphics, 0x88000000, 0, 0, 240, 320);
                }
                if (activeMenu != null) {
                    DrawUtil.resetClip(graphics); // 1. 取消裁剪，找回原始坐标系

                    // 2. 计算菜单框应该在的位置
                    int menuW = activeMenu.getWidth();
                    int menuH = activeMenu.getHeight();
                    // The popup is centered on the screen. The panel reaches 20 pixels left and
                    // right of the menu and 10 above and below.
                    int popupX = (240 - menuW) >> 1;
                    int popupY = (320 - menuH) >> 1;

                    // 3. 绘制边框和半透明底
                    drawPanel(graphics, popupX - 20, popupY - 10, menuW + 40, menuH + 20, true);
                    // 4. 解除裁剪
                    DrawUtil.resetClip(graphics);

                    // 5. 绘制菜单文字
                    drawOptionMenu(graphics, activeMenu, popupX, popupY, (byte) 0);
                }
                break;
            case 15:
                if (backdrop2 != null) {
                    // 1. 直接贴上背景，它是静止的
                    graphics.drawImage(backdrop2, 0, 0, 0);

                    // 2. 铺一层半透明黑色 (0x88000000 是透明度，0x000000 是黑色)
                    // 这就像给背景罩了一层薄纱，让它变灰/变暗
                    GameUtil.fillAlphaRect(graphics, 0x88000000, 0, 0, 240, 320);
                }
                // The choice box is vertically centered for one text line plus 20 pixels of
                // padding.
                drawChoiceBox(graphics, 1, (320 - (fontHeight + 20)) >> 1);
                break;
            case 16:
            case 17:
                // 1. 绘制背景
                if (backdrop2 != null) {
                    // 1. 直接贴上背景，它是静止的
                    graphics.drawImage(backdrop2, 0, 0, 0);

                    // 2. 铺一层半透明黑色 (0x88000000 是透明度，0x000000 是黑色)
                    // 这就像给背景罩了一层薄纱，让它变灰/变暗
                    GameUtil.fillAlphaRect(graphics, 0x88000000, 0, 0, 240, 320);
                }

                // 2. 绘制复古像素风边框
                drawPanel(graphics, 0, 0, 240, 320, true);

                if (pendingItem != null) {
                    // 从 (10, 10) 开始绘制
                    pendingItem.draw(graphics, 10, 10);
                }

                // 3. 绘制返回提示
                String labelString = "返回";
                // The full-screen clip is restored here so that no clip left by the text block
                // limits the back label in the bottom-right corner.
                graphics.setClip(0, 0, 240, 320);
                // 右下角
                GameUtil.drawBorderedString(graphics, labelString, (240 - 10) - baseFont.stringWidth(labelString), 320 - fontHeight - 10, 0xffffff, -1);
                break;
            case 18:
                DrawUtil.resetClip(graphics); // 1. 取消裁剪，找回原始坐标系
                // 1. 绘制背景 (黑色)
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);

                // 2. 绘制文字
                graphics.setColor(0xffffff);

                String text = "游戏暂停";
                graphics.drawString(text, (240 - baseFont.stringWidth(text)) / 2, 160 - baseFont.getHeight(), 0);
                if (DrawUtil.isSoftKeySwapped()) {
                    // 3. 绘制软键提示
                    String text2 = "按右软键返回";
                    graphics.drawString(text2, (240 - baseFont.stringWidth(text2)) / 2, 160, 0);
                    // 绘制“返回”软键提示
                    graphics.drawString("返回", 240 - baseFont.stringWidth("返回") - 5, 320 - baseFont.getHeight() - 5, GameUtil.textAnchor);

                } else {
                    // 3. 绘制软键提示
                    String text2 = "按左软键返回";
                    graphics.drawString(text2, (240 - baseFont.stringWidth(text2)) / 2, 160, 0);
                    graphics.drawString("返回", 5, 320 - baseFont.getHeight() - 5, GameUtil.textAnchor);
                }
                break;
            case 19:
                // 99/98：退出确认
                if (pendingAction == 99 || pendingAction == 98) {
                    DrawUtil.resetClip(graphics);
                    String[] items = new String[]{"是否退出？"};
                    DrawUtil.fillScreen(graphics, 0);
                    graphics.setColor(0);
                    int itemY = (320 - baseFont.getHeight() * items.length) >> 1;

                    for (int i = 0; i < items.length; i++) {
                        // 水平居中绘制文字
                        GameUtil.drawBorderedString(graphics, items[i], (240 - baseFont.stringWidth(items[i])) >> 1, itemY + (baseFont.getHeight() * i), 16777215, 0);
                    }
                    // 处理底部的“是/否”选项
                    if (DrawUtil.isSoftKeySwapped()) {
                        GameUtil.drawBorderedString(graphics, "否", 5, 320 - baseFont.getHeight() - 5, 16777215, 0);
                        String textx = "是";
                        GameUtil.drawBorderedString(graphics, textx, 240 - baseFont.stringWidth(textx) - 5, 320 - baseFont.getHeight() - 5, 16777215, 0);

                    } else {
                        GameUtil.drawBorderedString(graphics, "是", 5, 320 - baseFont.getHeight() - 5, 16777215, 0);
                        String textx = "否";
                        GameUtil.drawBorderedString(graphics, textx, 240 - baseFont.stringWidth(textx) - 5, 320 - baseFont.getHeight() - 5, 16777215, 0);
                    }
                    break;
                }
                String title = "更多精彩游戏";
                String title2 = "尽在游戏频道";
                String title3 = "  ";
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(logoImage3, (240 - logoImage3.getWidth()) >> 1, (320 - logoImage3.getHeight()) >> 1, 0);
                GameUtil.drawBorderedString(graphics, title, (240 - baseFont.stringWidth(title)) >> 1, 160 - baseFont.getHeight(), 0xffffff, 0);
                GameUtil.drawBorderedString(graphics, title2, (240 - baseFont.stringWidth(title2)) >> 1, 160 + 2, 0xffffff, 0);
                GameUtil.drawBorderedString(graphics, title3, (240 - baseFont.stringWidth(title2)) >> 1, 160 + baseFont.getHeight() + 4, 0xffffff, 0);

                graphics.drawImage(arrowImage2, 240 >> 1, 320 - arrowImage2.getHeight() - baseFont.getHeight() - 10, Graphics.HCENTER | Graphics.TOP);
                if (DrawUtil.isSoftKeySwapped()) {
                    // 绘制软键提示
                    GameUtil.drawBorderedString(graphics, "确认", 240 - arrowImage2.getWidth() >> 1, 320 - baseFont.getHeight() - 5, 16777215, 0);
                    GameUtil.drawBorderedString(graphics, "退出", 240 - (240 - arrowImage2.getWidth() >> 1) - baseFont.stringWidth("退出"), 320 - baseFont.getHeight() - 5, 16777215, 0);
                } else {
                    GameUtil.drawBorderedString(graphics, "退出", 240 - arrowImage2.getWidth() >> 1, 320 - baseFont.getHeight() - 5, 16777215, 0);
                    GameUtil.drawBorderedString(graphics, "确认", 240 - (240 - arrowImage2.getWidth() >> 1) - baseFont.stringWidth("确认"), 320 - baseFont.getHeight() - 5, 16777215, 0);
                }

                break;
            case 20:
                gameEngine.draw(graphics);
                break;
            case 21:
                drawStatus(graphics);
                break;
            case 22:
                drawIntro(graphics);
                break;
            case 23:
                drawMainFrame(graphics);
                break;
            case 24:
                drawFrameOnly(graphics);
                break;
            case 25:
                drawWorld(graphics);
                drawOverlay(graphics);
                break;
            case 30:
                paintDialog(graphics);
                break;
            case 32:
            case 35:
            case 46:
                // 先绘制背景（防止之前的拖影残留）
                drawWorld(graphics);
                drawMidDialog(graphics);
                break;
            case 33:
                // 退出确认界面
                drawExitConfirm(graphics);
                break;
            case 37:
                drawDialogPanel(graphics);
                break;
            case 38:
                drawBand(graphics);
                break;
            case 39:
                drawMapView(graphics);
                break;
            case 45: {
                // This uses the canvas's real size rather than the fixed 240×320 used elsewhere,
                // so the message is centered whatever the screen's shape.
                int SCREEN_W = getWidth();
                int SCREEN_H = getHeight();
                graphics.setColor(0x000000);
                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                GameUtil.drawBorderedString(graphics, LANDSCAPE_UNSUPPORTED_MSG, (SCREEN_W - baseFont.stringWidth(LANDSCAPE_UNSUPPORTED_MSG)) >> 1, (SCREEN_H - fontHeight) >> 1, 0xffffff, -1);
                break;
            }
            default:
                break;
        }
        // The pause screen (18) is drawn without the dialog, pending icon and notice overlays.
        // Every other state gets them on top.
        if (screenState != 18) {
            drawDialog(graphics);
            drawPendingIcon(graphics);
            drawNotice(graphics);
        }

    }

    // 竖排逐列显示文字，并在当前字符处绘制渐显遮罩
    public void drawMapView(Graphics graphics) {
        // Lines 0 through lineIndex are drawn as vertical columns, right to left. Column i is at
        // menuX - i × (glyphWidth + fullCharWidth) + scrollOffset, and each character steps
        // glyphWidth + gapSmall down. lineIndex must be a valid index into lines.
        DrawUtil.resetClip(graphics); // 取消裁剪，找回原始坐标系
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        for (int i = 0; i < lineIndex + 1; i++) {
            for (int j = 0; j < lines[i].length(); j++) {
                char ch = lines[i].charAt(j);
                GameUtil.drawBorderedString(graphics, "" + ch, menuX - (i * (glyphWidth + fullCharWidth)) + scrollOffset, menuY + ((j % (lines[i].length())) * (glyphWidth + gapSmall)), 0x9d1a02, 0xffffff);
            }

        }
        GameUtil.drawMask(graphics, menuX + glyphWidth, 0, 240, 320, 0, 0, false);
        // In the current column, rows from length - charIndex + 1 downward (starting half a glyph
        // higher) are covered with opaque black, so they stay hidden.
        GameUtil.fillAlphaRect(graphics, 0xff000000, menuX - 2 - (lineIndex * (glyphWidth + fullCharWidth)) + scrollOffset, menuY + ((lines[lineIndex].length() - charIndex + 1) * (glyphWidth + gapSmall)) - centerX, (glyphWidth + gapSmall), ((lines[lineIndex].length() + 1) * (glyphWidth + gapSmall)));
        // Row length - charIndex gets a black overlay at the current alpha, so lowering alpha
        // fades that character in.
        GameUtil.fillAlphaRect(graphics, (alpha << 24) | 0, menuX - 2 - (lineIndex * (glyphWidth + fullCharWidth)) + scrollOffset, menuY + ((lines[lineIndex].length() - charIndex) * (glyphWidth + gapSmall)), (glyphWidth + gapSmall), (glyphWidth + gapSmall));
        // With hasSaveData set, a skip hint is drawn in the bottom-left corner.
        if (hasSaveData) {
            DrawUtil.resetClip(graphics);
            GameUtil.drawBorderedString(graphics, "跳过", 5, 320 - baseFont.getHeight() - 5, 0x9d1a02, 0xffffff);

        }
    }

    private void drawBand(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        // 1. 绘制背景图 (backdrop)
        graphics.drawImage(backdrop2, 0, 0, 0);
        // 2. 绘制两个精灵帧
        for (int i = 0; i < 2; i++) {
            // bannerOffsets, bannerWidths and bannerHeights each need at least two entries.
            mapSprite.drawFrame(graphics, 0, bannerOffsets[i], bannerWidths[i], bannerHeights[i], false);
        }
        DrawUtil.resetClip(graphics);
        // 3. 设定一个剪裁区域，防止图内容超出边框
        int windowHeight = mapHeight; // 窗口显示的高

        // 窗口在屏幕上的位置
        int windowX = 20;
        int windowY = 10;

        // 4. 设置剪裁区 (XY坐标, 宽度, 高度)

        graphics.setClip(windowX, windowY, frameImage.getWidth(), windowHeight);

        // 5. 绘制 图片
        graphics.drawImage(frameImage, windowX, windowY, 0);
        // The clip is cleared here only when there is save data. Otherwise it stays on the window
        // for whatever is drawn next.
        if (hasSaveData) {
            // 取消裁剪，坐标系回到屏幕左上角 (0,0)
            DrawUtil.resetClip(graphics);
        }
    }

    /**
     * 纯原版风格的对话框，全手绘
     */
    private void drawDialogPanel(Graphics g) {
        // 1. 尺寸定义
        int boxW = 176;
        int boxH = 208;
        // 240 - boxW >> 1 parses as (240 - 176) >> 1, which puts the box at x 32. y is (320 - 208)
        // >> 1 = 56.
        int x = 240 - boxW >> 1;   // 水平居中
        int y = (320 - boxH) >> 1; // 垂直居中

        // 2. 复古装饰背景
        drawFrame(g, x, y, boxW, boxH);

        // 2. 设置内部底盒子的维度
        int innerW = 166;
        int innerH = 88;

        // The inner box sits at x 32 + 5 + 9 = 46 and y 56 + 3 + 6 = 65. It is filled 148 wide and
        // 88 tall.
        int innerX = x + (boxW - innerW) / 2 + 9;

        int innerY = y + (95 - innerH) / 2 + 6;

        // 绘制底色填充与内框
        DrawUtil.resetClip(g);
        g.setColor(0x516058);
        g.fillRect(innerX, innerY, innerW - 18, innerH);
        g.setColor(0x200);
        g.drawRect(innerX + 7, innerY + 1, innerW - 32, innerH - 3);
        g.setColor(0x361207);
        g.fillRect(innerX + 8, innerY + 2, innerW - 33, innerH - 4);

        // 盒子下方的分隔线
        drawSeparator(g, x + 5, y + 100, boxW - 10);

        // 居中绘制标题文字
        GameUtil.drawBorderedString(g, caption, (240 - boxW) / 2 + ((boxW - baseFont.stringWidth(caption)) / 2), y + (95 - innerH) / 2 + (10), 0xff00a81c, 0);
        // The cursor frame is drawn at a fixed x of 110, 60 pixels below the box top (y 116).
        if (cursorSprite != null) {
            cursorSprite.drawFrame(g, selectedIndex, cursorPos, 110, y + 60, false);
        }
        DrawUtil.resetClip(g);
        // Dialog text starts at (39, 163), below the separator at y 156.
        if (dialog != null) {
            dialog.draw(g, x + 7, y + 107);
        }


    }

}
