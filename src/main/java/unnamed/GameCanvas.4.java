package unnamed;

import com.game5a.client.DoMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主游戏画布 (GameCanvas)
 *
 * <p>运行游戏主循环，执行脚本，并按当前画面状态更新逻辑。</p>
 */
public class GameCanvas extends Canvas implements Drawable, Runnable {

    // --- UI Text Labels ---
    public static String gainPrefix = "获得：\n";
    public static String LOSS_LABEL = "失去：\n";
    public static String silverLabel = "银两";

    /** 升级标签。 */
    public static String LEVEL_UP_LABEL = "等级提升：";
    /** 获得经验标签。 */
    public static String EXP_GAIN_LABEL = "获得经验：";
    /** 获得银两标签。 */
    public static String SILVER_GAIN_LABEL = "获得银两：";

    /** 离开队伍菜单项文本 */
    public static String leaveTeamText = "离开队伍";
    /** 音乐标签 */
    public static String MUSIC_LABEL = "音乐";
    /** 是 */
    public static String yesText = "是";
    /** 否 */
    public static String noText = "否";
    /** 空 */
    public static String emptyText = "空";

    // --- Menu Options ---
    /** 任务提示对话框菜单选项 */
    public static String[] TASK_MENU_ITEMS = {"接受任务", "拒绝任务"};
    /** 物品使用对话框菜单选项 */
    public static String[] USE_MENU_ITEMS = {"使用物品", "取消"};

    TextBlock currentDialog;

    int heroIndex;

    // --- State Machine Fields ---
    /** 当前画面 */
    public static byte screenState;
    /** 上次画面 */
    public static byte prevStateCode;
    int frameCount;

    public int selectedRow;
    public int cursorPos;
    TextBlock dialog;
    byte menuCursor;

    public boolean autoMove;

    // --- Script Execution ---
    private Callback callbackHandler;
    /** 脚本 */
    private String scriptFile;
    private String baseFile;
    private byte scriptMode;
    private byte stateFlag;
    private byte savedState;

    // --- Global/Static Instances ---
    public static GameCanvas instance;
    public static Font baseFont = UiHelper.font;
    public static int fontHeight = baseFont.getHeight();
    /** 地图 */
    public static Stage currentMap;

    // --- Map Scroll Variables ---
    int cameraX;
    int cameraY;
    int pendingCount;
    int fadeOutElapsed;

    public static QuestData[] questDataArray;

    /** 玩家 */
    public Actor player;

    public static Terrain mapTextStore;

    public static Vector activeSorts = new Vector();
    public static Vector sceneObjects = new Vector();
    public static Vector drawables = new Vector();

    int cameraX2;
    byte moveMode;
    int offsetY;
    int pendingIndex;
    int curX, curY, targetX, targetY, spareX;
    int moveTicks, moveTotal;
    Player focusedUnit;
    private Image backdrop2;
    private Image frameImage;
    public int bgX1, bgX2, bgY;

    public int[] bannerOffsets;
    public int[] bannerMax;

    public int[] bannerWidths;

    public int[] bannerHeights;
    public boolean[] learnedFlags;

    int waitCount, waitLimit;

    int glyphWidth = baseFont.stringWidth("龙");
    int menuWidth;
    int centerX = glyphWidth / 2;

    int fadeStep = 8;
    public boolean isComplete;
    int fadeTimer;
    int bannerIndex;
    TextBlock currentDialog2;

    byte previousState;
    OptionMenu activeMenu;
    Vector npcList = new Vector();
    boolean hasHint;
    String hint;

    public static boolean allowFlightUpgrade = true;
    public static int animStepA = 1;

    public int hitCount = 0;

    Vector noticeList = new Vector();
    boolean noticeVisible;
    int delayCounter;
    TaskTemplate pendingTarget;
    TextBlock pendingDialogItem;
    OptionMenu pendingMenu;
    TextBlock midDialog;
    OptionMenu midPanel;
    boolean hasChoiceMenu;

    int moveSpeedX;
    boolean turbo;

    int idleCounter;
    int buttonX;
    int buttonY;

    static int maxLevel2 = 5;

    int panelHeight = 232;

    TextBlock pendingItem;

    boolean autoSave;

    public static Image iconImage;

    Menu gameEngine;

    public static BattleScene audio;
    int selectionIndex;
    int pendingActionCount;
    public static final TextStyle whiteTextStyle = new TextStyle(0xFFFFFF, 0x000000, (byte) 0);
    OptionMenu confirmDialog;

    public static String[] SHOP_MENU_ITEMS = {
            "进入随身商店"
    };

    public static int stageStep = 0;
    boolean introDone = false;
    int introTicks = 0;

    /**
     * Grants silver and experience rolled from a random set of drops.
     */
    public void grantBattleRewards() {
        int totalCoins = 0;
        int totalExp = 0;
        int dropCount;

        // A party of one gets a smaller drop count range than a larger party.
        if (activeSorts.size() == 1)
            dropCount = GameUtil.random(1, 3);
        else
            dropCount = GameUtil.random(2, 4);

        Item[] drops = new Item[dropCount];
        for (int i = 0; i < dropCount; i++) {
            Item chosen = pickRandomItem();
            drops[i] = chosen;
            // Only happens when the enemy list is empty; no drops means no silver, experience or
            // level-up check.
            if (drops[0] == null)
                break;
            MapSpawnData template = chosen.template;
            // Silver grows by one base amount per ten player levels, e.g. silverBase 20 at level
            // 25 gives 20 * (1 + 2) = 60.
            int silver = template.silverBase * (1 + player.level / 10);
            if (template.silverRange > 0)
                silver += GameUtil.random(silver, template.silverBase + template.silverRange);
            totalCoins += silver;
            int expGain = GameUtil.random(template.expBase, template.expBase + template.expRange);
            // Experience is scaled by the player's level, not by each party member's level.
            totalExp += expGain * player.level;
        }
        // Totals are divided by 15 when hitCount is 2 and by 30 otherwise, e.g. 300 becomes 20 or
        // 10. Integer division can drop small totals to 0, which also suppresses the message.
        if (hitCount == 2) {
            totalCoins /= 15;
            totalExp /= 15;
        } else {
            totalCoins /= 30;
            totalExp /= 30;
        }
        if (totalCoins > 0)
            addMessage(SILVER_GAIN_LABEL + totalCoins);
        if (totalExp > 0)
            addMessage(EXP_GAIN_LABEL + totalExp);
        mapTextStore.money += totalCoins;
        boolean levelUp = false;
        // Every party member gets the full experience total; there is no split.
        for (int i = 0; i < activeSorts.size(); i++) {
            Actor r = (Actor) activeSorts.elementAt(i);
            r.exp += totalExp;
            if (r.exp > r.maxExp)
                levelUp = true;
        }
        // Only the player's levelUp is called, even when another member is the one over maxExp.
        if (levelUp)
            player.levelUp();
    }

    /**
     * Picks a weighted random item from the enemy list.
     */
    public Item pickRandomItem() {
        if (npcList.isEmpty()) {
            return null;
        }
        int roll = GameUtil.randomRoll();
        for (int i = 0; i < npcList.size(); i++) {
            Item item = (Item) npcList.elementAt(i);
            // Weighted pick: the roll is reduced by each weight in turn, so an item's chance is
            // proportional to its weight.
            if (roll < item.weight) {
                return item;
            }
            roll -= item.weight;
        }
        // If the roll is larger than the sum of all weights, it falls back to a uniform pick from
        // the list.
        int idx = GameUtil.random(0, npcList.size());
        return (Item) npcList.elementAt(idx);
    }

    /**
     * Starts a battle with randomly picked items.
     */
    public void startItemBattle() {
        // No enemies are defined for this area, so no battle starts.
        if (npcList.isEmpty()) {
            return;
        }
        int dropCount;

        if (activeSorts.size() == 1) {
            dropCount = GameUtil.random(1, 3);
        } else {
            dropCount = GameUtil.random(2, 4);
        }
        Item[] items = new Item[dropCount];
        for (int i = 0; i < dropCount; i++)
            items[i] = pickRandomItem();
        startBattle(true, items, null, false, 0);
    }

    /**
     * Starts a battle with the provided items.
     */
    public void startBattle(boolean showMap, Item[] items, String skyBgName, boolean zoomEnabled, int battleField) {
        player.enterBattle();
        // The battle gets an array copy of the current party, not the shared vector.
        Actor[] recruits = new Actor[activeSorts.size()];
        activeSorts.copyInto(recruits);
        gameEngine.start(recruits, items, skyBgName, zoomEnabled, battleField);
        playMusic("2");
        screenState = 20;
    }

    /**
     * 按给定编号生成物品并开启战斗。
     */
    public void startBattleWithIds(int id1, int id2, int id3,
                                   int battleField, String skyBgName, boolean zoomEnabled, int count) {
        Vector items = new Vector();
        // Negative ids mean an empty slot and are skipped.
        if (id1 >= 0) {
            items.addElement(new Item(id1, -1, 0));
        }
        if (id2 >= 0) {
            items.addElement(new Item(id2, -1, 0));
        }
        if (id3 >= 0) {
            items.addElement(new Item(id3, -1, 0));
        }
        // When all three ids are negative, no battle is started and the script is not paused.
        if (items.size() == 0) {
            return;
        }
        Item[] arr = new Item[items.size()];
        items.copyInto(arr);

        // A non-negative battleField is applied as the level of every spawned item. The count
        // argument is what goes on to startBattle in the battle-field position.
        if (battleField >= 0) {
            for (int i = 0; i < arr.length; i++) {
                arr[i].setLevel(battleField);
            }
        }
        startBattle(true, arr, skyBgName, zoomEnabled, count);
        // The script is paused after the battle starts; the battle end path resumes it through
        // continueScript.
        pauseScript();
    }

    /**
     * The main game loop. Handles updating game logic and rendering.
     */
    public void run() {
        // Taken once before the loop so the first frame's pacing has a start time; it is taken
        // again at the top of every pass through the try block.
        long frameStart = System.currentTimeMillis();
        // The main game loop
        while (DoMidlet.instance.running) {
            // While the canvas is hidden the loop spins without sleeping and without updating any
            // state.
            if (!isShown())
                continue;
            // Auto-move mode only repaints until key 10 is pressed, which turns music back on and
            // returns control to the normal frame.
            if (autoMove) {
                if (UiHelper.isKeyPressed(10, true)) {
                    resumeMusic();
                    autoMove = false;
                }
                repaint();
                serviceRepaints();
                continue;
            }
            if (scriptMode == 0 || scriptMode == 3) {
                // The pending name is cleared before loading so each script is loaded only once,
                // and the pass restarts so the new script's first frame goes through the checks
                // above.
                if (scriptFile != null) {
                    System.out.println("Run Script: " + scriptFile);
                    // The handler is created lazily on the first script run and reused afterwards.
                    if (callbackHandler == null)
                        callbackHandler = new Callback(instance);
                    baseFile = scriptFile;
                    scriptFile = null;
                    callbackHandler.load("/script/" + baseFile);
                    continue;
                }
            } else if (screenState == 5) {
                callbackHandler.step();
            }
            // Catching Throwable keeps one failing frame from ending the game loop; the finally
            // block still paces the next frame.
            try {
                frameStart = System.currentTimeMillis();
                updateState();
                //根据用户输入处理游戏逻辑
                handleInput();
                GameUtil.tick();
                //更新模块的状态
                update();
                //通知系统重绘画面
                repaint();
                //等待系统绘制完成
                serviceRepaints();
            } catch (Throwable t) {
                //捕获所有错误
                t.printStackTrace();
            } finally {
                long elapsed = System.currentTimeMillis() - frameStart;
                // Targets about 60 ms per frame. A 20 ms frame sleeps 40 ms, and a frame slower
                // than 55 ms still sleeps 5 ms so other threads can run.
                long delay = 60L - elapsed;
                if (delay < 5)
                    delay = 5;
                try {
                    // Turbo mode ignores the frame budget and sleeps 1 ms.
                    if (turbo)
                        Thread.sleep(1L);
                    else
                        Thread.sleep(delay);
                } catch (InterruptedException e) {
                }
            }
        }
        DoMidlet.instance.exit();
    }

    public byte getScriptMode() {
        return scriptMode;
    }

    public void setScriptMode(byte mode) {
        this.scriptMode = mode;
    }

    /**
     * 根据当前游戏状态更新游戏逻辑。
     * <p>
     * 这是游戏每一帧的核心更新方法，根据 {@link #screenState} 的不同，执行相应状态下的逻辑更新。
     */
    public void update() {
        frameCount++;
        switch (screenState) {
            case 0:
                try {
                    // Each splash step blocks the game thread for the time stored in column 6 of
                    // its row.
                    Thread.sleep(stageTable[stageStep][6]);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                stageStep++;
                // After the last splash step, the splash is released and settings are saved before
                // the main menu opens.
                if (stageStep >= stageTable.length) {
                    stopMusic();
                    releaseSplash();
                    saveSettings();
                    endScene();
                    showMainMenu();
                }
                break;
            case 1:
                introTicks++;
                // The intro counts as done after 32 frames, about 2 seconds at the 60 ms frame
                // target.
                if (introTicks >= 32) {
                    introDone = true;
                }
                break;
            case 2:
                scrollBackdrop();
                break;
            case 3:
                scrollBackdrop();
                break;
            case 4: {
                cameraX2++;
                // savedState records which state handed control back to the script before
                // continueScript runs.
                savedState = screenState;
                continueScript();
                break;
            }
            case 5:
                updateExplore();
                if (advanceIfReady()) {
                    showFrame();
                }
                break;
            case 6:
                updateCameraMove();
                break;
            case 7:
                refreshSprites();
                break;
            case 8:
                audio.update();
                if (audio.finished) {
                    savedState = screenState;
                    // When the effect finishes, control returns to the screen that was active
                    // before it.
                    screenState = prevStateCode;
                    continueScript();
                }
                break;
            case 9:
                if (currentDialog2 != null) {
                    if (previousState == 5)
                        refreshSprites();
                    currentDialog2.update();
                }
                break;
            case 10:
                advanceBackdrop();
                break;
            case 11:
                updateWait();
                break;
            case 12:
                if (pendingDialogItem != null)
                    pendingDialogItem.update();
                if (pendingMenu != null)
                    pendingMenu.update();
                break;
            case 13:
            // These states share one dialog-plus-menu update; the prompts differ only in how their
            // choice is handled.
            case 32:
            case 35:
            case 46:
                // 更新系统/提示菜单
                if (midDialog != null)
                    midDialog.update();
                if (midPanel != null)
                    midPanel.update();
                break;
            case 14:
                //更新选项菜单的状态
                if (activeMenu != null)
                    activeMenu.update();
                break;
            case 16:
            case 17:
            case 33:
                if (pendingItem != null)
                    pendingItem.update();
                break;
            case 20:
                updateBattle();
                break;
            case 21:
                updateScreen21();
                break;
            case 22:
                updateScreen22();
                break;
            case 30:
                if (confirmDialog != null)
                    confirmDialog.update();
                break;
            case 31:
                onPause();
                break;
            case 37:
                // cursorPos cycles from 0 up to selectedRow and then wraps back to 0.
                if (cursorPos < selectedRow)
                    cursorPos++;
                else
                    cursorPos = 0;
                if (dialog != null) {
                    dialog.update();
                }
                break;
            case 38:
                scrollBand();
                break;
            case 39:
                tickTextScroll();
                if (isComplete) {
                    endScene();
                }
        }

        // These run every frame, whatever the state, so queued notices and effects keep animating
        // during menus and battles.
        updateDialog();
        updateMessageQueue();
        updateMessages();
        ScreenEffects.update();
    }

    public void showChoiceDialog(String message, String[] options, boolean useSelect) {
        // A null or empty message shows only the option list, with no text block above it.
        if (message == null) {
            midDialog = null;
        } else {
            if (message.length() == 0) {
                midDialog = null;
            } else {
                // 创建对话框
                midDialog = new TextBlock(message, 190, baseFont, whiteTextStyle, (byte) 1);
                midDialog.layout(100, fontHeight, 2);
            }
        }
        int btnY = fontHeight + 5;
        midPanel = new OptionMenu(options, 120, btnY, 3, baseFont, true);
        hasChoiceMenu = useSelect;
        // lastchoice is reset to -1 so a script reading it before the player answers sees no
        // choice.
        Callback.setVar("lastchoice", -1);
        // Callers that need a different handler overwrite this state right after the call, as the
        // breakthrough and flight prompts do.
        screenState = 13;
    }

    public void showTaskInfo(int taskId, boolean allowStart) {
        TaskTemplate task = findTaskById(taskId);
        if (task == null) {
            System.out.println("No Such Task: " + taskId);
            return;
        }
        pendingDialogItem = new TextBlock(task.title + "\n" + task.description, 190, baseFont, whiteTextStyle, (byte) 1);
        pendingDialogItem.layout(100, fontHeight, 2);
        int btnY = fontHeight + 5;
        String[] labels = TASK_MENU_ITEMS;
        // When allowStart is set, only the accept option is offered, so the task cannot be
        // refused.
        if (allowStart) {
            labels = new String[1];
            labels[0] = TASK_MENU_ITEMS[0];
        }
        pendingMenu = new OptionMenu(labels, 120, btnY, labels.length, baseFont);
        pendingTarget = task;
        screenState = 12;
    }

    /**
     * Queues a message for later display.
     */
    public void queueMessage(String text) {
        noticeList.addElement(text);
    }

    /**
     * Clears the queued messages.
     */
    public void clearMessageQueue() {
        noticeVisible = false;
        delayCounter = 0;
        noticeList.removeAllElements();
    }

    /**
     * Updates the queued message animation.
     */
    public void updateMessageQueue() {
        if (noticeVisible) {
            delayCounter++;
            String txt = (String) noticeList.firstElement();
            // A notice stays up until it has scrolled 8 px per frame past the 240 px screen plus
            // its own width. A 80 px text needs 320 / 8, so it is removed on frame 41.
            if (delayCounter * 8 > 240 + baseFont.stringWidth(txt)) {
                noticeVisible = false;
                noticeList.removeElementAt(0);
            }
        } else if (!noticeList.isEmpty()) {
            noticeVisible = true;
            delayCounter = 0;
        }
    }

    public void updateWait() {
        waitCount++;
        refreshSprites();
        // The wait ends after waitLimit + 1 frames. Keys are cleared so presses made during the
        // wait do not act on the explore screen.
        if (waitCount > waitLimit) {
            savedState = screenState;
            screenState = 5;
            continueScript();
            UiHelper.clearKeys();
        }
    }

    /**
     * Checks all drawables for trigger events against the player.
     */
    public void checkTriggers() {
        // A frozen player neither starts battles nor updates enemy targets.
        if (player.frozen)
            return;
        for (int i = 0; i < drawables.size(); i++) {
            Sprite obj = (Sprite) drawables.elementAt(i);
            // Only type 3 sprites with behavior 0 are treated as roaming enemies.
            if (obj.removed || obj.type != 3)
                continue;
            Player npc = (Player) obj;
            if (npc.inactive)
                continue;
            if (npc.behavior != 0)
                continue;
            if (player.touches(npc)) {
                // The touched enemy is removed before the battle starts so it cannot trigger again
                // on return.
                npc.removed = true;
                startItemBattle();
                continue;
            }
            // Enemies chase only while the player can see them; otherwise their target is cleared.
            if (player.canSee(npc))
                npc.setTarget(player);
            else
                npc.setTarget((Player) null);
        }
    }

    public void checkProximity() {
        if (!hasHint)
            return;
        for (int i = 0; i < drawables.size(); i++) {
            Sprite obj = (Sprite) drawables.elementAt(i);
            if (obj.removed || obj.type != 4)
                continue;
            Player npc = (Player) obj;
            if (!npc.isTouching(player))
                continue;
            // The hint fires once: the flag is cleared and only the first touching type 4 sprite
            // runs the hint script.
            hasHint = false;
            npc.hintEnabled = false;
            setScriptName(hint);
            return;
        }
    }

    public void scrollBand() {
        int frameHeight = frameImage.getHeight();
        scrollBackdrop();

        // The band scrolls 2 px per frame and opens the main menu once it has moved a full frame
        // image height.
        bgY += 2;
        if (bgY >= frameHeight) {
            showMainMenu();
        }
    }

    public void scrollBackdrop() {
        if (backdrop2 == null)
            return;
        int width = backdrop2.getWidth();
        // The two backdrop copies leapfrog: whichever has scrolled fully off the left is moved to
        // the right edge. Only one is moved per frame.
        if (bgX1 <= -width)
            bgX1 = width;
        else if (bgX2 <= -width)
            bgX2 = width;

        // Every 10 ticks one of the two banners is switched on at random.
        if (GameUtil.tickCount % 10 == 0)
            learnedFlags[GameUtil.random(0, 2)] = true;
        for (int i = 0; i < 2; i++) {
            if (learnedFlags[i]) {
                if (bannerOffsets[i] < bannerMax[i])
                    bannerOffsets[i]++;
                else
                    bannerOffsets[i] = 0;
                // Banner 0 shrinks by 3 per frame and banner 1 by 2.
                bannerWidths[i] -= (3 - i);
                bannerHeights[i] -= (3 - i);
            }
            if (bannerWidths[i] < -20 || bannerHeights[i] < -20) {
                learnedFlags[i] = false;
                // Reset sizes are 280 x 320 for banner 0 and 240 x 280 for banner 1 once either
                // side falls below -20.
                bannerWidths[i] = 240 + (2 - i) * 40;
                bannerHeights[i] = 320 - i * 40;
            }
        }
    }

    public void updateBattle() {
        gameEngine.update();
        if (gameEngine.finished) {
            boolean runTask = true;
            // An escape counts like a win for returning to the map.
            if (gameEngine.escaped || gameEngine.result == Menu.WIN) {
                playMusic("1");
                savedState = screenState;
                screenState = 5;
                // The breakthrough prompt is skipped when the script resumed or the battle carries
                // its own follow-up script.
                if (continueScript())
                    runTask = false;
                if (gameEngine.script != null) {
                    runTask = false;
                    setScriptName(gameEngine.script);
                }
            } else if (gameEngine.result == Menu.LOSE) {
                // Losing a battle ends the session and returns to the main menu.
                stopScript();
                clearGame();
                showMainMenu();
            }
            if (runTask && gameEngine.needsBreakthrough) {
                showBreakthroughPrompt();
            }
        }
    }

    public void showBreakthroughPrompt() {
        showChoiceDialog("尚未突破内功阻隔，功力无法晋升至更高重。\n是否立刻突破内力阻隔？",
                new String[]{"突破", "放弃"}, false);
        screenState = 35;
    }

    public void showFlightPrompt() {
        showChoiceDialog("是否开启御葫芦飞行？随心所欲，傲游江湖！附赠多倍战斗经验！",
                new String[]{"开启", "放弃"}, false);
        screenState = 46;
    }

    /**
     * <p>此方法在 {@link #update()} 中被调用。如果当前没有待执行的脚本 ({@link #scriptFile} 为 null)，
     * 它会：</p>
     * <ul>
     * <li>刷新可见对象 (通过 {@link #refreshSprites()})。</li>
     * <li>检查玩家是否触发了地图上的事件 (通过 {@link #checkTriggers()})。</li>
     * <li>检查玩家是否接近了带有提示的对象 (通过 {@link #checkProximity()})。</li>
     * <li>让镜头跟随玩家。</li>
     * </ul>
     */
    public void updateExplore() {
        if (scriptFile != null) {
            return;
        }
        // Refresh visible sprites and follow the focused unit
        refreshSprites();

        // Check for triggers and hints
        checkTriggers();
        checkProximity();

        updateNpcs();

        // Scroll map to follow the player
        centerCamera(player, false);
    }

    public void updateCameraMove() {
        boolean reachedTarget = false;
        // Mode 0 moves toward the target by offsetY on x and pendingIndex on y, clamping so it
        // never overshoots. A zero step on an axis that is not yet aligned never reaches the
        // target.
        if (moveMode == 0) {
            // Step toward the target, clamping at it
            if (curX < targetX) {
                curX += offsetY;
                if (curX > targetX) {
                    curX = targetX;
                }
            } else if (curX > targetX) {
                curX -= offsetY;
                if (curX < targetX) {
                    curX = targetX;
                }
            }

            if (curY < targetY) {
                curY += pendingIndex;
                if (curY > targetY) {
                    curY = targetY;
                }
            } else if (curY > targetY) {
                curY -= pendingIndex;
                if (curY < targetY) {
                    curY = targetY;
                }
            }

            if (curX == targetX && curY == targetY) {
                reachedTarget = true;
            }
        } else if (moveMode == 1) {
            // Fixed number of constant steps
            if (moveTicks < moveTotal) {
                moveTicks++;
                curX += offsetY;
                curY += pendingIndex;
            } else {
                reachedTarget = true;
            }
        }

        clampCamera(curX, curY);
        currentMap.setCamera(cameraX, cameraY);
        refreshSprites();
        if (reachedTarget) {
            UiHelper.clearKeys();
            savedState = screenState;
            screenState = 5;
            continueScript();
        }
    }

    public void collectDrawables() {
        // The draw list is rebuilt every frame. Every scene object is updated, even off-screen,
        // and only those inside the 240 x 320 view are drawn.
        drawables.removeAllElements();
        for (int i = 0; i < sceneObjects.size(); i++) {
            Sprite obj = (Sprite) sceneObjects.elementAt(i);
            if (obj == null)
                continue;
            obj.update();
            if (obj.removed)
                continue;
            if (obj.type == 1) {
                Player p = (Player) obj;
                // Type 1 sprites with behavior 2 move after the player only while they are not
                // already near.
                if (p.behavior == 2 && !player.isNear(p)) {
                    p.follow();
                }
            }
            if (obj.isVisible(cameraX, cameraY, 240, 320))
                drawables.addElement(obj);
        }
    }

    public void refreshSprites() {
        collectDrawables();
        if (focusedUnit != null)
            centerCamera(focusedUnit, false);
    }

    public void quitGame() {
        stopMusic();
        DoMidlet.instance.running = false;
    }

    public void adjustVolume() {
        int prev = moveSpeedX;
        // Volume moves in steps of 20 between 0 and 100. Down from 0 wraps to 100, and right from
        // 100 wraps to 0.
        if (isDownHeld()) {
            if (moveSpeedX == 0)
                moveSpeedX = 100;
            else {
                moveSpeedX -= 20;
                if (moveSpeedX < 0)
                    moveSpeedX = 0;
            }
        } else if (isRightHeld()) {
            if (moveSpeedX == 100)
                moveSpeedX = 0;
            else {
                moveSpeedX += 20;
                if (moveSpeedX > 100)
                    moveSpeedX = 100;
            }
        }
        // Music is touched only when the value changed: stopped at 0 and resumed otherwise.
        if (prev != moveSpeedX) {
            if (moveSpeedX == 0)
                stopMusic();
            else
                resumeMusic();
        }
    }

    public void drawMenuPanel(Graphics g, OptionMenu menuList, int x, int y, byte row) {
        // An empty menu draws nothing, which also keeps drawMenuBar from dividing by a zero item
        // count.
        if (menuList.itemCount() <= 0) {
            return;
        }
        UiHelper.resetClip(g);
        int[] highlight = {0xFFFFFF, 0x000000, (byte) 2};
        int[] normal = {0xF2863D, 0x000000, (byte) 2};
        int width = menuList.getWidth();
        //菜单高度
        int height = menuList.getHeight();
        int menuX = x;
        int menuY = y;
        g.setColor(0x505F58);
        int optHeight = menuList.getItemHeight();
        int marginY = menuY + menuList.getCursorRow() * optHeight;
        g.drawRect(menuX - 5, marginY, width + 9, optHeight - 1);
        g.fillRect(menuX - 3, marginY + 2, width + 6, optHeight - 4);
        menuList.draw(g, menuX, menuY, highlight, normal, row);
        drawMenuBar(g, menuList, menuX, menuY, width, height);
    }

    private void drawMenuBar(Graphics g, OptionMenu menuList,
                            int menuX, int menuY, int width, int height) {
        UiHelper.resetClip(g);
        int barWidth = 6;
        int barHeight = height;
        int scrollX = menuX + width + 7;
        int scrollY = menuY;
        GameUtil.drawBox(g, scrollX, scrollY, barWidth, barHeight, 0x361207, -1, true);

        int sliderWidth = 4;
        int sliderHeight = barHeight - 2;
        // The slider height is an even share of the track with a 3 px minimum, e.g. a 60 px bar
        // with 10 items gives 58 / 10 = 5.
        int sliderHeightMin = sliderHeight / menuList.itemCount();
        if (sliderHeightMin < 3) {
            sliderHeightMin = 3;
        }
        int sliderOffset = 1;
        int sliderY = (menuList.getScrollIndex() * sliderHeight) / menuList.itemCount();
        // The slider is clamped so the minimum height never pushes it past the bottom of the
        // track.
        if (sliderHeightMin + sliderY > sliderHeight) {
            sliderY = sliderHeight - sliderHeightMin;
        }
        GameUtil.drawBox(g, scrollX + sliderOffset, scrollY + sliderY + 1,
                sliderWidth, sliderHeightMin, 0x6D7E75, -1, true);
    }

    public void drawVolumeBar(Graphics g, int x, int y) {
        UiHelper.resetClip(g);
        // The panel is centered with equal margins, e.g. x = 20 gives a width of 200 on the 240 px
        // screen.
        int barWidth = 240 - (x << 1);
        int barHeight = fontHeight + 20;
        this.drawPanel(g, x, y, barWidth, barHeight, true);

        UiHelper.resetClip(g);
        int lScreenWidth = baseFont.stringWidth("100");
        int midScreenWidth = baseFont.stringWidth(MUSIC_LABEL) + lScreenWidth + 60;
        int midBar = x + (barWidth - midScreenWidth) / 2;
        int midFont = y + (barHeight - fontHeight) / 2;

        GameUtil.drawString(g, MUSIC_LABEL, midBar, midFont, 0xFFFFFF, 0x000000, (byte) 2);
        midBar += baseFont.stringWidth(MUSIC_LABEL) + 50;
        // The value is centered within the width of "100" so the arrows on either side do not move
        // as the digits change.
        GameUtil.drawString(g, String.valueOf(moveSpeedX), midBar + (lScreenWidth - baseFont.stringWidth(String.valueOf(moveSpeedX))) / 2, midFont, 0xFFFFFF, 0x000000, (byte) 2);
        int ty = midFont + (fontHeight - 12) / 2;
        GameUtil.drawFrame(g, iconImage, midBar - 10, ty, 5);
        GameUtil.drawFrame(g, iconImage, midBar + lScreenWidth + 3, ty, 6);
    }

    public Actor findActorById(int id) {
        for (int i = 0; i < activeSorts.size(); i++) {
            Actor actor = (Actor) activeSorts.elementAt(i);
            if (actor.id == id) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Returns the party member's level for the given id, or -1 when that id is not in the party.
     */
    public int getActorValue(int prop) {
        for (int i = 0; i < activeSorts.size(); i++) {
            Actor actor = (Actor) activeSorts.elementAt(i);
            if (actor.id == prop) {
                return actor.level;
            }
        }
        return -1;
    }

    public void handleInput() {
        // During auto-save, key state is still polled so presses are not held over.
        if (autoSave) {
            UiHelper.updateKeys();
            return;
        }
        if (UiHelper.hasInput()) {
            // On the explore screen, any input stops an auto-walk in move state 1, and the keys
            // are consumed.
            if (screenState == 5) {
                if (player.moveState == 1) {
                    player.setMoveState((byte) 0);
                }
                UiHelper.clearKeys();
            }
        }
    }

    public void showShopMenu() {
        Object psList = null;
        Vector items = new Vector();
        for (int i = 0; i < SHOP_MENU_ITEMS.length; i++)
            items.addElement(SHOP_MENU_ITEMS[i]);

        if (allowFlightUpgrade && hitCount != 0) {
            if (hitCount == 1) {
            }
        }
        String[] opts = new String[items.size()];
        items.copyInto(opts);

        confirmDialog = new OptionMenu(opts, 130, baseFont.getHeight() + 2, opts.length, baseFont);
        screenState = 30;
    }
}
