package unnamed;

import com.game5a.client.DoMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Screen, Runnable {
    public static String gainedText = "\u83b7\u5f97\uff1a\n";
    public static String lostText = "\u5931\u53bb\uff1a\n";
    public static String silverText = "\u94f6\u4e24";
    public static String skillRemovedText = "\u79fb\u9664\u6280\u80fd\uff1a\n";
    public static String levelUpText = "\u7b49\u7ea7\u63d0\u5347\uff1a";
    public static String silverGainedText = "\u83b7\u5f97\u94f6\u4e24\uff1a";
    public static String noText = "\u5426";
    public static String[] equipOptions = {"\u88c5\u5907", "\u53d6\u6d88"};
    public static String[] taskOptions = {"\u63a5\u53d7\u4efb\u52a1", "\u62d2\u7edd\u4efb\u52a1"};
    public static String[] useItemOptions = {"\u4f7f\u7528\u7269\u54c1", "\u53d6\u6d88"};
    TextBox currentDialog;
    int heroIndex;
    public static byte screenState;
    public static byte prevStateCode;
    byte returnState;
    public static Sprite2 cursorSprite;
    public int selectedIndex;
    public int selectedRow;
    public int cursorPos;
    TextBox dialog;
    public String caption;
    byte messageReturnState;
    public boolean stateFlag;
    /**
     * Nine entries, but paintTitle only ever indexes 0-7.
     */
    public static final byte[] cellRowIndex = {0, 0, 0, 1, 1, 1, 2, 2, 2};
    int pendingAction;
    private byte savedSubState;
    private byte savedState;
    public static Font baseFont = DrawUtil.defaultFont;
    public static int fontHeight = baseFont.getHeight();
    public static TileMap currentMap;
    int cameraX;
    int cameraY;
    public Actor player;
    public static ScriptTable scriptTable;
    public boolean canCommand = true;
    public static Vector activeSorts = new Vector();
    public static Vector drawables = new Vector();
    int curX;
    int curY;
    int scrollOffset;
    Player focusedUnit;
    private Image backdrop2;
    private Image frameImage;
    private Image arrowImage;
    private Image logoImage;
    public static Sprite2 mapSprite;
    public int originX;
    public int originY;
    public int[] bannerOffsets;
    public int[] bannerWidths;
    public int[] bannerHeights;
    int frameCounter;
    int charWidth = baseFont.stringWidth("\u9f99");
    int quarterCharWidth = charWidth / 4;
    int halfCharWidth = charWidth / 2;
    int boxX;
    int boxY;
    int boxWidth;
    int scrollX = 0;
    int scrollY = 0;
    int textLineCount;
    int textTopLine;
    OptionMenu activeMenu;
    public static byte autoMode;
    boolean canFlyHere;
    boolean canUseSpell;
    private int lastTileX;
    private int lastTileY;
    public static int globalCounter = 0;
    public static boolean allowFlightUpgrade = true;
    public static boolean allowSpellA = true;
    public static boolean allowSpellB = true;
    public static int gameSpeed = 1;
    public static boolean hasSaveData;
    public int hitCount = 0;
    int animFrame;
    Quest pendingTarget;
    TextBox pendingDialogItem;
    OptionMenu pendingMenu;
    TextBox midDialog;
    OptionMenu midPanel;
    boolean hasChoiceMenu;
    int soundVolume;
    public boolean[] skillEnabled = new boolean[3];
    int menuCursor;
    static int pageSize = 5;
    TextBox pendingItem;
    boolean autoSave;
    /**
     * Weights for the four samples on each side, nearest first. computeDirection relies on 8 being
     * larger than 4+2+1.
     */
    private static final int[] bitMasks = {8, 4, 2, 1};
    /**
     * Rows are indexed by facing direction (0 up, 1 down, 2 left, 3 right) and columns by sample.
     * Entries 0-3 are the negative side and 4-7 the positive side, each one or two tiles across
     * and level with the unit or one tile ahead.
     */
    public static final int[][] directionDx = {{-1, -1, -2, -2, 1, 1, 2, 2}, {-1, -1, -2, -2, 1, 1, 2, 2},
            {0, -1, 0, -1, 0, -1, 0, -1}, {0, 1, 0, 1, 0, 1, 0, 1}};
    public static final int[][] directionDy = {{0, -1, 0, -1, 0, -1, 0, -1}, {0, 1, 0, 1, 0, 1, 0, 1},
            {-1, -1, -2, -2, 1, 1, 2, 2}, {-1, -1, -2, -2, 1, 1, 2, 2}};
    SubScreen subScreen;
    public static SceneSystem audio;
    public boolean dataFlag;
    int delayCounter;
    OptionMenu confirmDialog;
    boolean promptReady = false;

    public void paintDialog(Graphics graphics) {
        drawWorld(graphics);
        DrawUtil.resetClip(graphics);
        int width = confirmDialog.getWidth();
        int height = confirmDialog.getHeight();
        // Minus binds tighter than the shift, so this is (240-width)/2. The panel is 40 wider and
        // 20 taller than the menu, and the menu is centred inside it. For example, width 100 puts
        // the panel at x 50 and the menu at x 70.
        int panelX = (240 - width >> 1) - 20;
        int panelY = (320 - height >> 1) - 10;
        drawPanel(graphics, panelX, panelY, width + 40, height + 20, true);
        drawOptionMenu(graphics, confirmDialog, (240 - confirmDialog.getWidth()) / 2, (320 - confirmDialog.getHeight()) / 2, (byte) 0);
    }

    public void updateState() {
        if (autoSave) {
            DrawUtil.updateSaving();
            return;
        }
        // Every state handler below runs only on frames with key input, and autoSave blocks all
        // input until saving ends.
        if (!DrawUtil.hasKeyInput())
            return;
        // Runs before dispatch, so each handler sees the message state already flushed.
        flushPendingMessage();
        switch (screenState) {
            case 1:
                if (promptReady) {
                    boolean answered = false;
                    if (DrawUtil.isKeyPressed(9, true)) {
                        answered = true;
                        // Confirming keeps any existing volume and restores 60 only when sound was
                        // muted. Cancelling mutes.
                        if (soundVolume == 0) {
                            soundVolume = 60;
                        }
                    } else if (DrawUtil.isKeyPressed(10, true)) {
                        answered = true;
                        soundVolume = 0;
                    }
                    if (answered) {
                        saveSettings();
                        loadResources();
                        playSound("sound1");
                        screenState = 0;
                    }
                }
                break;
            case 2:
                if (DrawUtil.hasKeyInput()) {
                    DrawUtil.clearKeys();
                    returnToMain();
                }
                break;
            case 3:
                updateMenu();
                break;
            case 5:
                handleActionInput();
                if (DrawUtil.isAltLayout())
				{
					if (DrawUtil.isKeyPressed(9,true))
					{
						this.exitMenu();
					}
                    if (DrawUtil.isKeyPressed(9,true)) {
                        // audio gets a new array filled from activeSorts rather than the Vector
                        // itself. prevStateCode is recorded before switching to 8.
                        Actor[] actors = new Actor[activeSorts.size()];
                        activeSorts.copyInto(actors);
                        audio.load(actors);
                        player.setMotion((byte) 0);
                        prevStateCode = screenState;
                        screenState = 8;
                    }
					
                } else if (DrawUtil.isKeyPressed(10,true)) {
                    exitMenu();
                } else if (DrawUtil.isKeyPressed(9,true)) {
                    Actor[] actors = new Actor[activeSorts.size()];
                    activeSorts.copyInto(actors);
                    audio.load(actors);
                    player.setMotion((byte) 0);
                    prevStateCode = screenState;
                    screenState = 8;
                }
                break;
            case 7:
                updateSceneFade();
                break;
            case 8:
                audio.update();
                break;
            case 9:
                updateCutscene();
                break;
            case 10:
                updateTransition();
                break;
            case 12:
                handleTaskDialog();
                break;
            case 13:
                handleChoiceMenu();
                break;
            case 14:
                // Cancel clears activeMenu, so the block below is skipped on the same frame.
                if (DrawUtil.isKeyPressed(10,true)) {
                    activeMenu = null;
                    screenState = 3;
                }
                if (activeMenu != null) {
                    activeMenu.update();
                    // The selected index must be below 3, the length of skillEnabled. A disabled
                    // skill swallows the confirm key.
                    if (!isLeftHeld() && !DrawUtil.isKeyPressed(9,true) || !skillEnabled[activeMenu.getSelectedIndex()]) {
                        break;
                    }
                    selectOption(activeMenu.getSelectedIndex());
                }
                break;
            case 15:
                if (!DrawUtil.isKeyPressed(10,true) && !isLeftHeld()) {
                    updateDialogInput();
                    break;
                }
                saveSettings();
                screenState = 3;
                break;
            case 16:
            case 17:
                if (DrawUtil.isKeyPressed(10,true)) {
                    pendingItem = null;
                    screenState = 3;
                }
                break;
            case 18:
                if (DrawUtil.isKeyPressed(10,true)) {
                    resumeMusic();
                    screenState = returnState;
                }
                break;
            case 19:
                // 99 and 98 mark confirmation prompts. Cancel drops back to an ordinary message by
                // resetting pendingAction to 0, without leaving state 19.
                if (pendingAction == 99 || pendingAction == 98) {
                    if (DrawUtil.isKeyPressed(10,true)) {
                        pendingAction = 0;
                    } else if (DrawUtil.isKeyPressed(9,true)) {
                        if (pendingAction == 99) {
                            stopScript();
                        }
                        if (pendingAction == 98) {
                            screenState = 5;
                            updateSkills((byte) 5);
                        }
                    }
                } else if (DrawUtil.isKeyPressed(10,true)) {
                    closeMessage();
                } else if (DrawUtil.isKeyPressed(9,true)) {
                    DoMidlet.showStatus("   ");
                    closeMessage();
                }
                break;
            case 20:
                subScreen.update();
                break;
            case 22:
                updateOverlay();
                break;
            case 25:
                handleOpenMenu();
                break;
            case 30:
                // Cancel changes the state but does not stop this frame's selection check below.
                // confirmDialog must be non-null once a confirm key arrives.
                if (DrawUtil.isKeyPressed(10,true)) {
                    screenState = 5;
                }
                if (confirmDialog != null) {
                    confirmDialog.update();
                }
                if (!isLeftHeld() && !DrawUtil.isKeyPressed(9,true)) {
                    break;
                }
                switch (confirmDialog.getSelectedIndex()) {
                    case 0:
                        audio.open((byte) 0, false);
                        prevStateCode = screenState;
                        screenState = 8;
                        return;
                    default:
                        return;
                }
            case 32: {
                if (midPanel != null) {
                    midPanel.update();
                }
                if (!isLeftHeld() && !DrawUtil.isKeyPressed(9,true)) {
                    break;
                }
                int selection = midPanel.getSelectedIndex();
                // The panel fields are cleared before onHidden, so any dialog that onHidden opens
                // is not wiped afterwards.
                midDialog = null;
                midPanel = null;
                if (selection == 0) {
                    onHidden((byte) 0);
                } else {
                    setSoundEnabled(false);
                }
                break;
            }
            case 33:
                updateStatusScreen();
                break;
            case 35: {
                if (midPanel != null) {
                    midPanel.update();
                }
                if (!isLeftHeld() && !DrawUtil.isKeyPressed(9,true)) {
                    break;
                }
                int selection = midPanel.getSelectedIndex();
                midDialog = null;
                midPanel = null;
                // State 5 is set before onHidden, so onHidden may override it.
                screenState = 5;
                if (selection == 0) {
                    onHidden((byte) 6);
                }
                break;
            }
            case 37:
                if (isLeftHeld() || DrawUtil.isKeyPressed(9,true)) {
                    cursorSprite = null;
                    selectedIndex = 0;
                    selectedRow = 0;
                    cursorPos = 0;
                    dialog = null;
                    // The state is recorded and the message return state restored before the
                    // script resumes, so the script sees the target state.
                    savedState = screenState;
                    screenState = messageReturnState;
                    continueScript();
                }
                break;
            case 38:
                if (DrawUtil.isKeyPressed(9,true) && hasSaveData) {
                    stopScript();
                }
                break;
            case 39:
                if (DrawUtil.isKeyPressed(9,true) && hasSaveData) {
                    clearScene();
                    stopScript();
                }
                break;
            case 46: {
                if (midPanel != null) {
                    midPanel.update();
                }
                if (!isLeftHeld() && !DrawUtil.isKeyPressed(9,true)) {
                    break;
                }
                int selection = midPanel.getSelectedIndex();
                midDialog = null;
                midPanel = null;
                screenState = 5;
                if (selection == 0) {
                    onHidden((byte) 5);
                }
                break;
            }
            default:
                break;
        }
    }

    public void handleChoiceMenu() {
        if (midPanel != null) {
            midPanel.update();
        }
        boolean chosen = false;
        if (!isLeftHeld() && !DrawUtil.isKeyPressed(9,true)) {
            // Cancel is only allowed when hasChoiceMenu is set, and it stores -1 so the script can
            // tell it apart from a real index starting at 0.
            if (hasChoiceMenu && DrawUtil.isKeyPressed(10,true)) {
                RecordStore2.putInt("lastchoice", -1);
                chosen = true;
            }
        } else {
            RecordStore2.putInt("lastchoice", midPanel.getSelectedIndex());
            chosen = true;
        }
        if (chosen) {
            midDialog = null;
            midPanel = null;
            savedState = screenState;
            // The state is switched to 5 before continueScript, so a script step that changes
            // screenState is not overwritten.
            screenState = 5;
            continueScript();
        }
    }

    public void handleOpenMenu() {
        if (DrawUtil.isKeyPressed(22,true)) {
            savedState = screenState;
            currentDialog = null;
            clearCaption();
        }
    }

    public void handleTaskDialog() {
        if (pendingMenu != null) {
            pendingMenu.update();
        }
        if (isLeftHeld() || DrawUtil.isKeyPressed(9,true)) {
            // Index 0 is the first option. pendingMenu must be non-null when a confirm key
            // arrives.
            if (pendingMenu.getSelectedIndex() == 0) {
                getOrCreateTask(pendingTarget);
            }
            pendingDialogItem = null;
            pendingMenu = null;
            pendingTarget = null;
            savedState = screenState;
            screenState = 5;
            continueScript();
        }
    }

    /**
     * Returns the first match in drawables order. Every kind-1 sprite must be a Player or the cast
     * fails.
     */
    public Player findAvailableUnit() {
        for (int i = 0; i < drawables.size(); i++) {
            Sprite sprite = (Sprite) drawables.elementAt(i);
            if (sprite.kind == 1) {
                Player rhs = (Player) sprite;
                if (!rhs.hidden && player.canInteract(rhs)) {
                    return rhs;
                }
            }
        }
        return null;
    }

    public void handleActionInput() {
        // Input is ignored unless the player is in state 0. Direction keys are checked in the
        // order up, down, left, right, so only one applies per frame.
        if (this.player.state == 0) {
            boolean moved = false;
            if (pressedUp()) {
                this.player.setDirection((byte) 0);
                moved = true;
            } else if (pressedDown()) {
                this.player.setDirection((byte) 1);
                moved = true;
            } else if (pressedLeft()) {
                this.player.setDirection((byte) 2);
                moved = true;
            } else if (pressedRight()) {
                moved = true;
                this.player.setDirection((byte) 3);
            }
			if (moved) {
                this.player.setMotion((byte) 1);
                if (!this.player.flying && !this.player.walking) {
                    this.player.setWalking(true);
                }
            }
            if (isLeftHeld()) {
                // Talking only starts while standing still, and only with units in state 0 or 2.
                // The unit turns to face the player only when it has a script.
                if (this.player.motion == 0) {
                    Player npc = findAvailableUnit();
                    if (npc != null && (npc.state == 0 || npc.state == 2)){
                        this.player.interactWith(npc);
                        if (npc.scriptName != null) {
                            npc.faceTowards(this.player);
                            setScriptName(npc.scriptName);
                        }
                    }
                }
            } else if (DrawUtil.isKeyPressed(12,true)) {
                if (this.player.flying) {
                    // landing needs every tile under the player to be walkable
                    boolean ok = true;
                    int px = this.player.x;
                    int py = this.player.y;
                    int tx1 = px / currentMap.tileWidth;
                    int ty1 = py / currentMap.tileHeight;
                    // The far edges are included, so a player ending on a tile boundary also needs
                    // the next row or column to be walkable.
                    int tx2 = (px + this.player.width) / currentMap.tileWidth;
                    int ty2 = (py + this.player.height) / currentMap.tileHeight;
                    label:
                    for (int tx = tx1; tx <= tx2; tx++) {
                        for (int ty = ty1; ty <= ty2; ty++) {
                            if (!currentMap.isWalkable(tx, ty)) {
                                ok = false;
                                break label;
                            }
                        }
                    }
                    if (ok) {
                        setFlyMode(false);
                    } else {
                        showNotice("\u6b64\u5904\u4e0d\u80fd\u964d\u843d");
                    }
				}
				else if (autoMode != 0) {
                    if (autoMode == 1) {
                        if (canFlyHere) {
                            setFlyMode(true);
                        } else {
                            showNotice("\u5f53\u524d\u573a\u666f\u4e0d\u53ef\u4ee5\u98de\u884c");
                        }
                    } else if (autoMode == 2) {
                        if (canFlyHere) {
                            if (allowSpellB) {
                                setFlyMode(true);
                            } else {
                                try {
                                    enterFlight();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            showNotice("\u5f53\u524d\u573a\u666f\u4e0d\u53ef\u4ee5\u98de\u884c");
                        }
                    }
                }
            } else if (DrawUtil.isKeyPressed(22,true)) {
                if (!canUseSpell) {
                    showNotice("\u5f53\u524d\u573a\u666f\u4e0d\u53ef\u4ee5\u4f7f\u7528\u5438\u661f\u5927\u6cd5");
                } else if (allowSpellA) {
                    clearCaption();
                } else if (dataFlag) {
                    if (allowFlightUpgrade) {
                        if (hitCount < 2) {
                            exitMenu();
                        }
                    } else {
                        clearCaption();
                    }
                }
            }
        }
    }

    // samples eight tiles ahead to find which side of an obstacle is open
    public static byte computeDirection(Player npc) {
        int gridWidth = currentMap.tileWidth;
        int gridHeight = currentMap.tileHeight;
        int col = (npc.x + npc.width / 2) / gridWidth;
        int row = (npc.y + npc.width / 2) / gridHeight;
        int horizontal = 0;
        int vertical = 0;
        for (int i = 0; i < 8; i++) {
            int tx = col + directionDx[npc.direction][i];
            int ty = row + directionDy[npc.direction][i];
            if (tx < 0 || ty < 0 || tx >= currentMap.columns || ty >= currentMap.rows || !currentMap.isWalkable(tx, ty))
                continue;
            if (i < 4) {
                horizontal += bitMasks[i];
            } else {
                vertical += bitMasks[i - 4];
            }
        }
        if (horizontal < 11 && vertical < 11) {
            return -1;
        }
        if (npc.direction == 0 || npc.direction == 1) {
            if (horizontal >= vertical) {
                return 2;
            }
            return 3;
        } else if (npc.direction == 2 || npc.direction == 3) {
            if (horizontal >= vertical) {
                return 0;
            }
            return 1;
        }
        return -1;
    }

    /**
     * Moves only along the axis computeDirection picks, and only if the whole step passes
     * canMoveTo. Otherwise the unit stays put.
     */
    public static void moveUnit(Player npc, int dist) {
        byte dir = computeDirection(npc);
        if (dir >= 0) {
            int dx = 0;
            int dy = 0;
            switch (dir) {
                case 0:
                    dy = -dist;
                    break;
                case 1:
                    dy = dist;
                    break;
                case 2:
                    dx = -dist;
                    break;
                case 3:
                    dx = dist;
                    break;
            }
            if (canMoveTo(npc, dx, dy)) {
                npc.moveBy(dx, dy);
            }
        }
    }

    public void updateUnitPosition() {
        if (player.state == 0) {
            if (player.motion == 1 && canCommand) {
                if (canMoveBy(player)) {
                    player.applyMove();
                } else {
                    // A blocked straight move turns into a 4-pixel sidestep toward whichever side
                    // computeDirection finds open, so the player slides around corners instead of
                    // stopping dead.
                    moveUnit(player, 4);
                }
            }
            if (screenState == 5) {
                int tx = (player.x + (player.width >> 1)) / currentMap.tileWidth;
                int ty = (player.y + (player.height >> 1)) / currentMap.tileHeight;
                // Map scripts fire only when the player's centre enters a different tile, not
                // every frame spent on it. lastTileX and lastTileY start at 0, so tile (0,0) does
                // not fire until the player leaves it and comes back.
                if (tx != lastTileX || ty != lastTileY) {
                    lastTileX = tx;
                    lastTileY = ty;
                    String script = getMapText(tx, ty);
                    if (script != null) {
                        // Only checked in state 5, and only after this frame's move.
                        player.setPose((byte) 0, true);
                        setScriptName(script);
                    }
                }
            }
        }
    }

    public void selectUnit(int idx, boolean move, boolean immediate) {
        Player target = findNpc(idx);
        if (move) {
            focusSprite(target, immediate);
        }
        // The unit is focused even when the camera is not moved to it.
        focusedUnit = target;
    }

    private void centerCamera(Player focus, boolean instant) {
        if (currentMap == null) {
            return;
        }
        int centerX = focus.x + (focus.width >> 1);
        int centerY = focus.y + (focus.height >> 1);
        int targetX = 0;
        int targetY = 0;
        // The view is 240x320. The camera centres on the unit and is clamped to [0,
        // pixelWidth-240]. For example, pixelWidth 480 and centre 400 give 280, which clamps to
        // 240. A map no wider than the screen pins to 0.
        if (currentMap.pixelWidth <= 240) {
            targetX = 0;
        } else {
            targetX = centerX - 120;
            if (targetX < 0) {
                targetX = 0;
            } else if (targetX > currentMap.pixelWidth - 240) {
                targetX = currentMap.pixelWidth - 240;
            }
        }
        if (currentMap.pixelHeight <= 320) {
            targetY = 0;
        } else {
            targetY = centerY - 160;
            if (targetY < 0) {
                targetY = 0;
            } else if (targetY > currentMap.pixelHeight - 320) {
                targetY = currentMap.pixelHeight - 320;
            }
        }
        if (instant) {
            cameraX = targetX;
            cameraY = targetY;
        } else {
            // When not instant, the camera steps 2 pixels per call, or the unit's scroll speed if
            // set, and never overshoots the target.
            int speedX = 2;
            if (focus.scrollSpeedX != 0) {
                speedX = Math.abs(focus.scrollSpeedX);
            }
            if (cameraX < targetX) {
                cameraX += speedX;
                if (cameraX > targetX) {
                    cameraX = targetX;
                }
            } else if (cameraX > targetX) {
                cameraX -= speedX;
                if (cameraX < targetX) {
                    cameraX = targetX;
                }
            }
            int speedY = 2;
            if (focus.scrollSpeedY != 0) {
                speedY = Math.abs(focus.scrollSpeedY);
            }
            if (cameraY < targetY) {
                cameraY += speedY;
                if (cameraY > targetY) {
                    cameraY = targetY;
                }
            } else if (cameraY > targetY) {
                cameraY -= speedY;
                if (cameraY < targetY) {
                    cameraY = targetY;
                }
            }
        }
        // World coordinates of the screen centre.
        curX = cameraX + 120;
        curY = cameraY + 160;
        currentMap.setViewport(cameraX, cameraY);
    }

    /**
     * Same clamping as centerCamera, but it snaps at once and leaves curX, curY and the map
     * viewport unchanged.
     */
    public void clampCamera(int worldX, int worldY) {
        if (currentMap.pixelWidth <= 240) {
            cameraX = 0;
        } else {
            cameraX = worldX - 120;
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX > currentMap.pixelWidth - 240) {
                cameraX = currentMap.pixelWidth - 240;
            }
        }
        if (currentMap.pixelHeight <= 320) {
            cameraY = 0;
        } else {
            cameraY = worldY - 160;
            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > currentMap.pixelHeight - 320) {
                cameraY = currentMap.pixelHeight - 320;
            }
        }
    }

    public static boolean canMoveBy(Player npc) {
        return canMoveTo(npc, npc.moveDx, npc.moveDy);
    }

    /**
     * A zero step returns false, so an idle unit never counts as able to move. A null map blocks
     * everything.
     */
    public static boolean canMoveTo(Player npc, int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return false;
        }
        if (currentMap == null) {
            return false;
        }
        int nx = npc.x + dx;
        int ny = npc.y + dy;
        // The bounds are strict, so a unit can never reach x or y of 0 or touch the far map edge.
        // Non-colliding units are checked against these bounds only.
        if (nx <= 0 || ny <= 0 || nx + npc.width >= currentMap.pixelWidth || ny + npc.height >= currentMap.pixelHeight) {
            return false;
        }
        if (!npc.collides) {
            return true;
        }
        int startCol = nx / currentMap.tileWidth;
        int startRow = ny / currentMap.tileHeight;
        // The far edge is included, so a box ending exactly on a tile boundary also tests the next
        // tile over. For example, x 0 and width 16 on 16-pixel tiles checks columns 0 and 1.
        int endCol = (nx + npc.width) / currentMap.tileWidth;
        int endRow = (ny + npc.height) / currentMap.tileHeight;
        for (int col = startCol; col <= endCol; col++) {
            for (int row = startRow; row <= endRow; row++) {
                if (!currentMap.isWalkable(col, row)) {
                    return false;
                }
            }
        }
        // Only kind-0 units are blocked by other sprites, and only by ones that are visible, solid
        // and not themselves kind 0.
        if (npc.kind == 0) {
            for (int i = 0; i < drawables.size(); i++) {
                Sprite other = (Sprite) drawables.elementAt(i);
                if (other.hidden || !other.solid || other.kind == 0 || !GameUtil.intersects(nx, ny, npc.width, npc.height, other.x, other.y, other.width, other.height)) continue;
                return false;
            }
        }
        return true;
    }

    public void paintContinuePrompt(Graphics g) {
        DrawUtil.resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (backdrop2 != null) {
            g.drawImage(backdrop2, 0, 0, 0);
        }
        int frameX = 20;
        int frameY = 10;
        if (frameImage != null) {
            g.drawImage(frameImage, frameX, frameY, 0);
        }
        // The x is (240-textWidth)/2, again because the shift binds after the subtraction.
        GameUtil.drawText(g, "\u4efb\u610f\u952e\u7ee7\u7eed...", 240 - baseFont.stringWidth("\u4efb\u610f\u952e\u7ee7\u7eed...") >> 1, 320 - fontHeight - 10, 16777215, 0, 1, (byte) 2);
    }

    public void returnToMain() {
        screenState = 3;
    }

    public void paintTitle(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (backdrop2 != null) {
            graphics.drawImage(backdrop2, 0, 0, 0);
        }
        for (int i = 0; i < 2; i++) {
            if (mapSprite != null) {
                mapSprite.drawFrame(graphics, 0, bannerOffsets[i], bannerWidths[i], bannerHeights[i], false);
            }
        }
        DrawUtil.resetClip(graphics);
        int frameX = 20;
        int frameY = 10;
        if (frameImage != null) {
            graphics.drawImage(frameImage, frameX, frameY, 0);
        }
        if (logoImage != null) {
            int finalWidth = logoImage.getWidth();
            // The logo image is a vertical strip with one cell per title menu item, and heroIndex
            // picks which cell to draw.
            int finalHeight = logoImage.getHeight() / TITLE_MENU_ITEMS.length;
            int centerX = (240 - logoImage.getWidth()) >> 1;
            int logoY = 320 - logoImage.getHeight() / TITLE_MENU_ITEMS.length - 10;
            GameUtil.drawCell(graphics, logoImage, heroIndex, finalWidth, finalHeight, 0, centerX, logoY);
            DrawUtil.resetClip(graphics);
            if (arrowImage != null) {
                // Both arrows bob through cellRowIndex, so over each 8 ticks they rise
                // 0,0,0,1,1,1,2,2 pixels.
                graphics.drawImage(arrowImage, centerX - arrowImage.getWidth() - 5, logoY - 20 - cellRowIndex[GameUtil.tick % 8], 0);
                GameUtil.drawTransformed(graphics, arrowImage, centerX + 5 + finalWidth, logoY - 20 - cellRowIndex[GameUtil.tick % 8], 2);
            }
        }
    }
}
