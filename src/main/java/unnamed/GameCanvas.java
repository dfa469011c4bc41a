/*
 * Runs the whole game on one fixed 240x320 canvas. The thread started by startThread loops in run:
 * each frame it may load a pending script, then calls updateState for key handling, handleInput,
 * update for per-state logic and repaint, whose paint goes through drawCurrentState; the byte
 * screenState picks the branch of all three switches. Most script-driven screens call pauseScript
 * on entry and, on exit, set savedState to the state being left before continueScript, which
 * resumes the script only when that matches the state recorded at pause. Game data tables come
 * from .tbd resources into static arrays, play state goes to record stores through saveGame and
 * loadGame in one fixed field order, and script opcodes reach the canvas through runCommand.
 */
package unnamed;

import com.game5a.client.DoMidlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas for the game that is also Drawable and Runnable. Almost all of its state is held in the
 * fields below, and many of them are static, so every instance shares them.
 *
 * Full-screen 240x320 game canvas. It holds the shared game state and reads and writes the three
 * save slots, with headers in "XiaoAoDB" and bodies in "XiaoAoDB" plus the slot number.
 *
 * Main canvas of the game: it loads and saves play state, runs the logo, title, betting and effect
 * screens, and keeps shared tables and lists in static fields. The screen being shown is chosen by
 * screenState.
 *
 * 主游戏画布 (GameCanvas)
 *
 * <p>运行游戏主循环，执行脚本，并按当前画面状态更新逻辑。</p>
 *
 * Main game canvas. It draws the map, sprites, dialogs, backdrops and full-screen effects using
 * fixed 240x320 coordinates, so every layout below assumes that screen size.
 */
public class GameCanvas extends Canvas implements Drawable, Runnable {
    /**
     * These labels are not final, so they are not compile-time constants. Callers read the current
     * value at use, and it can be replaced at runtime.
     */
    // --- UI Text Labels ---
    /**
     * 文本常量
     */
    public static String gainPrefix = "\u83b7\u5f97\uff1a\n";
    /**
     * Prefix for negative amounts in showGainMessage, showItemMessage and showEquipmentMessage,
     * which print the absolute value after it; gainPrefix plays the same part for positive
     * amounts.
     */
    public static String LOSS_LABEL = "\u5931\u53bb\uff1a\n";
    public static String silverLabel = "\u94f6\u4e24";
    /**
     * Placed between the actor's name and the skill name by showSkillLearnMessage, so it carries
     * its own line break.
     */
    public static String SKILL_LEARNED_LABEL = "\u4e60\u5f97\u6280\u80fd\uff1a\n";
    /**
     * Placed between the actor's name and the skill name by showSkillForgetMessage, mirroring
     * SKILL_LEARNED_LABEL.
     */
    public static String removeSkillPrefix = "\u79fb\u9664\u6280\u80fd\uff1a\n";
    /** 升级标签。 */
    public static String LEVEL_UP_LABEL = "\u7b49\u7ea7\u63d0\u5347\uff1a";
    /** 获得经验标签。 */
    public static String EXP_GAIN_LABEL = "\u83b7\u5f97\u7ecf\u9a8c\uff1a";
    /** 获得银两标签。 */
    public static String SILVER_GAIN_LABEL = "\u83b7\u5f97\u94f6\u4e24\uff1a";
    public static String joinTeamText = "\u52a0\u5165\u961f\u4f0d";
    /** 离开队伍菜单项文本 */
    public static String leaveTeamText = "\u79bb\u5f00\u961f\u4f0d";
    /** 音乐标签 */
    public static String MUSIC_LABEL = "\u97f3\u4e50";
    /** 是 */
    public static String yesText = "\u662f";
    /** 否 */
    public static String noText = "\u5426";
    /** 空 */
    public static String emptyText = "\u7a7a";
    public static String[] MAIN_MENU_ITEMS = {"\u8bb0\u5f55", "\u8bfb\u53d6", "\u8bbe\u5b9a", "\u56de\u4e3b\u83dc\u5355",
            "\u9000\u51fa\u6e38\u620f"};
    public static String[] ITEM_MENU_ITEMS = {"\u88c5\u5907", "\u53d6\u6d88"};
    public static String[][] EQUIP_MENU_ITEMS = {{"\u66f4\u6362\u88c5\u5907", "\u5378\u4e0b", "\u53d6\u6d88"},
            {"\u5378\u4e0b", "\u53d6\u6d88"}};
    // --- Menu Options ---
    /** 任务提示对话框菜单选项 */
    public static String[] TASK_MENU_ITEMS = {"\u63a5\u53d7\u4efb\u52a1", "\u62d2\u7edd\u4efb\u52a1"};
    /** 物品使用对话框菜单选项 */
    public static String[] USE_MENU_ITEMS = {"\u4f7f\u7528\u7269\u54c1", "\u53d6\u6d88"};
    /**
     * Drawn centred on a black screen by the state 45 branch of drawCurrentState, which sizes
     * itself from getWidth and getHeight rather than the fixed 240x320.
     */
    public static String LANDSCAPE_UNSUPPORTED_MSG = "\u672c\u6e38\u620f\u4e0d\u652f\u6301\u6a2a\u5c4f\u64cd\u4f5c";
    /**
     * Built by showWelcome and drawn by drawTextBox in state 25; handleWelcomeKeys drops it when
     * key 22 starts the effect.
     */
    TextBlock welcomeDialog;
    /**
     * Its length, seven, sets both the wrap range of titleCursor in updateMenu and the height of
     * one cell of menuStrip in paintTitle, so adding an entry also needs a matching cell in the
     * image and a case in updateMenu's switch.
     */
    public static String[] TITLE_MENU_ITEMS = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u7cbe\u5f69\u6e38\u620f",
            "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e",
            "\u9000\u51fa\u6e38\u620f"};
    /**
     * Index of the highlighted title entry, kept in 0 to TITLE_MENU_ITEMS.length - 1 by updateMenu
     * and used by paintTitle to pick the strip cell.
     */
    int titleCursor;
    // --- State Machine Fields ---
    /** 当前画面 */
    public static byte screenState;
    /**
     * Betting phase while screenState is 22: 0 waits for fire, 1 plays the spin action, 2 shows
     * the result until fire is pressed again.
     */
    public static byte screenSubState;
    public static byte nextScreenState;
    /** 上次画面 */
    public static byte menuReturnState;
    /**
     * State 18 returns here when key 10 is pressed, after resuming the music.
     */
    byte pauseReturnState;
    /**
     * Incremented once per update call.
     */
    int updateCount;
    /**
     * Sprite set for the weapon card of state 37, built by loadWeaponSheet from "wuqiwithout" and
     * released when the card is dismissed.
     */
    public static Sprite2 weaponSheet;
    public int weaponAction;
    public int weaponFrameCount;
    public int weaponFrame;
    /**
     * Stat text of the weapon card, laid out by showWeaponCard and drawn below the separator by
     * drawDialogPanel.
     */
    TextBlock weaponCardText;
    /**
     * Equipment name shown as the centred title of the weapon card.
     */
    public String caption;
    /**
     * Loaded by showWeaponCard together with panelImage.
     */
    private Image backgroundImage;
    private Image panelImage;
    /**
     * State the weapon card returns to on dismissal; showWeaponCard records it only when the card
     * is not already up, so a second card keeps the first one's return state.
     */
    byte weaponCardReturnState;
    /**
     * Set by hideNotify; while true, run only repaints the pause screen and waits for key 10, and
     * paint draws nothing else.
     */
    public boolean gamePaused;
    /**
     * Nine entries, but paintTitle only ever indexes 0-7.
     */
    // 3x3 格子中每个下标所在的行
    public static final byte[] cellRowIndex = {0, 0, 0, 1, 1, 1, 2, 2, 2};
    /**
     * Indexed by milestoneIndex, which checkLevelMilestone sets to milestoneCount - 1; with a
     * count of 2 at level 20 entry 1 is shown, and the nine entries cover indices up to 8.
     */
    public static final String[] LEVEL_MILESTONE_MSGS = {"",
            "\u60a8\u5df2\u7ecf\u8fbe\u523020\u7ea7\uff0c\u60a8\u7684\u5bf9\u624b\u5c06\u968f\u7740\u60a8\u7b49\u7ea7\u7684\u63d0\u9ad8\u800c\u53d8\u5f3a\uff0c\u8bf7\u60a8\u53ca\u65f6\u66f4\u65b0\u88c5\u5907\uff0c\u5e76\u4f7f\u7528\u4e39\u836f\u63d0\u5347\u5c5e\u6027\u4e0a\u9650",
            "\u60a8\u5df2\u7ecf\u8fbe\u523030\u7ea7\uff0c\u60a8\u7684\u5bf9\u624b\u5c06\u968f\u7740\u60a8\u7b49\u7ea7\u7684\u63d0\u9ad8\u800c\u53d8\u5f3a\uff0c\u8bf7\u60a8\u53ca\u65f6\u66f4\u65b0\u88c5\u5907\uff0c\u5e76\u4f7f\u7528\u4e39\u836f\u63d0\u5347\u5c5e\u6027\u4e0a\u9650",
            "\u60a8\u5df2\u7ecf\u8fbe\u523040\u7ea7\uff0c\u60a8\u7684\u5bf9\u624b\u5c06\u968f\u7740\u60a8\u7b49\u7ea7\u7684\u63d0\u9ad8\u800c\u53d8\u5f3a\uff0c\u8bf7\u60a8\u53ca\u65f6\u66f4\u65b0\u88c5\u5907\uff0c\u5e76\u4f7f\u7528\u4e39\u836f\u63d0\u5347\u5c5e\u6027\u4e0a\u9650",
            "\u60a8\u5df2\u7ecf\u8fbe\u523050\u7ea7\uff0c\u60a8\u7684\u5bf9\u624b\u5c06\u968f\u7740\u60a8\u7b49\u7ea7\u7684\u63d0\u9ad8\u800c\u53d8\u5f3a\uff0c\u8bf7\u60a8\u53ca\u65f6\u66f4\u65b0\u88c5\u5907\uff0c\u5e76\u4f7f\u7528\u4e39\u836f\u63d0\u5347\u5c5e\u6027\u4e0a\u9650",
            "\u60a8\u5df2\u7ecf\u8fbe\u523060\u7ea7\uff0c\u60a8\u7684\u5bf9\u624b\u5c06\u968f\u7740\u60a8\u7b49\u7ea7\u7684\u63d0\u9ad8\u800c\u53d8\u5f3a\uff0c\u8bf7\u60a8\u53ca\u65f6\u66f4\u65b0\u88c5\u5907\uff0c\u5e76\u4f7f\u7528\u4e39\u836f\u63d0\u5347\u5c5e\u6027\u4e0a\u9650",
            "\u60a8\u5df2\u7ecf\u8fbe\u523070\u7ea7\uff0c\u60a8\u7684\u5bf9\u624b\u5c06\u968f\u7740\u60a8\u7b49\u7ea7\u7684\u63d0\u9ad8\u800c\u53d8\u5f3a\uff0c\u8bf7\u60a8\u53ca\u65f6\u66f4\u65b0\u88c5\u5907\uff0c\u5e76\u4f7f\u7528\u4e39\u836f\u63d0\u5347\u5c5e\u6027\u4e0a\u9650",
            "\u60a8\u5df2\u7ecf\u8fbe\u523080\u7ea7\uff0c\u60a8\u7684\u5bf9\u624b\u5c06\u968f\u7740\u60a8\u7b49\u7ea7\u7684\u63d0\u9ad8\u800c\u53d8\u5f3a\uff0c\u8bf7\u60a8\u53ca\u65f6\u66f4\u65b0\u88c5\u5907\uff0c\u5e76\u4f7f\u7528\u4e39\u836f\u63d0\u5347\u5c5e\u6027\u4e0a\u9650",
            "\u60a8\u5df2\u7ecf\u8fbe\u523090\u7ea7\uff0c\u60a8\u7684\u5bf9\u624b\u5c06\u968f\u7740\u60a8\u7b49\u7ea7\u7684\u63d0\u9ad8\u800c\u53d8\u5f3a\uff0c\u8bf7\u60a8\u53ca\u65f6\u66f4\u65b0\u88c5\u5907\uff0c\u5e76\u4f7f\u7528\u4e39\u836f\u63d0\u5347\u5c5e\u6027\u4e0a\u9650"};
    /**
     * Set by checkLevelMilestone just before showMilestoneMessage reads it.
     */
    public int milestoneIndex;
    public static final String[] STORY_INTRO_TEXTS = {"\u4ed9\u7f18-\u68a6\u5e7b\u8bdb\u4ed9\n\u9f99\u6e38\u5de5\u4f5c\u5ba4\u51fa\u54c1\n\u662f\u5b64\u72ec\u4e00\u751f\uff0c\u98de\u5347\u6210\u4ed9\uff1f\u8fd8\u662f\u7231\u6068\u7f20\u7ef5\uff0c\u7559\u604b\u4eba\u95f4\uff1f\u8131\u5374\u516d\u6b32\u7ea2\u5c18\uff0c\u96be\u79bb\u4fd7\u4e16\u4e4b\u68a6\uff01\u9a91\u795e\u9a6c\uff0c\u95ef\u5730\u5e9c\uff0c\u5c3d\u65a9\u4e09\u754c\u5389\u9b3c\uff0c\u9886\u7565\u4eba\u4ed9\u7684\u7a7f\u8d8a\u4e4b\u604b\uff01\u625b\u9f0e\u5fc5\u73a9\u5927\u4f5c\uff0c\u5e26\u4f60\u7545\u6e38\u68a6\u5e7b\u4ed9\u5883\u3002",
            "\u75af\u72c2\u9493\u9c7c2011\n\u9f99\u6e38\u5de5\u4f5c\u5ba4\u51fa\u54c1\n2010\u5e74\u5ea6\u98ce\u9761\u4e92\u8054\u7f51\u7684\u4f11\u95f2\u9493\u9c7c\u6e38\u620f\u767b\u9646\u624b\u673a\uff0c\u539f\u6c41\u539f\u5473\u7684\u75af\u72c2\u6d77\u9493\uff0c\u903c\u771f\u70ab\u7f8e\u7684\u5782\u9493\u4e16\u754c\uff01\u5347\u7ea7\u9493\u8239\uff0c\u96c7\u4f63\u4e13\u4e1a\u6f5c\u6c34\u5458\uff0c\u534e\u4e3d\u53d8\u8eab\u4e3a\u5a01\u540d\u8fdc\u626c\u7684\u6d77\u4ea7\u5bcc\u8c6a\uff01",
            "\u50b2\u4e16\u4e09\u56fd\n\u9f99\u6e38\u5de5\u4f5c\u5ba4\u51fa\u54c1\n\u4f20\u7edf\u7684RPG\u56de\u5408\u6e38\u620f\uff0c\u6e38\u620f\u4ee5\u4e09\u56fd\u672b\u671f\u4e3a\u80cc\u666f\uff0c\u8bb2\u8ff0\u4e86\u5c11\u5e74\u5c06\u519b\u4e0e\u9b54\u754c\u6297\u8861\u7684\u795e\u9b54\u6545\u4e8b\u3002\u552f\u7f8e\u7684\u5199\u5b9e\u7684\u753b\u9762\uff0c\u66f2\u6298\u7684\u5267\u60c5\uff0c\u8ba9\u4f60\u4f53\u9a8c\u4e0d\u4e00\u6837\u7684\u4e09\u56fd\u3002"};
    /**
     * 99 and 98 turn state 19 into a yes/no exit prompt; any other value shows the page with
     * moreGamesImage.
     */
    int exitPromptMode;
    // --- Script Execution ---
    private Callback callbackHandler;
    /** 脚本 */
    private String scriptFile;
    /**
     * Name of the script most recently handed to the interpreter; enterMap copies it into
     * lastMapFile, which saveGame stores and beginGame reruns when a slot is loaded.
     */
    private String baseFile;
    /**
     * run loads a pending script only in modes 0 and 3 and steps the interpreter otherwise while
     * on the map, and continueScript resumes only in mode 2; the value is set from outside through
     * setScriptMode.
     */
    private byte scriptMode;
    /**
     * screenState captured by pauseScript; continueScript compares savedState against it.
     */
    private byte pausedState;
    /**
     * State being left, written just before continueScript so the resume check can match it with
     * pausedState.
     */
    private byte savedState;
    // --- Global/Static Instances ---
    public static GameCanvas instance;
    /**
     * Created once by startThread.
     */
    Thread gameThread;
    public static Font baseFont = DrawUtil.defaultFont;
    /**
     * Computed once at class load from baseFont; most layouts here take line heights from it.
     */
    public static int fontHeight = baseFont.getHeight();
    /** 地图 */
    public static Stage currentMap;
    /**
     * Each entry is {tileX, tileY, 1 or 0} appended by setTile when asked to record; enterMap and
     * clearMapState empty it.
     */
    public Vector tileRecords = new Vector();
    // --- Map Scroll Variables ---
    int cameraX;
    int cameraY;
    /**
     * drawWorld's copy of the camera, taken before updateShake adds its offset and written back
     * after drawing.
     */
    private int savedOffsetX;
    private int savedOffsetY;
    /**
     * Full-screen colour overlay drawn by drawWorld; at alpha 255 drawWorld skips the map and
     * sprites entirely.
     */
    boolean overlayActive;
    int overlayColor;
    int overlayAlpha;
    /**
     * Flash effect: flashElapsed counts frames and flashDuration 0 means it runs until replaced.
     */
    boolean flashActive;
    int flashDuration;
    int flashElapsed;
    int flashColor;
    int flashColorAlt;
    int flashAlpha;
    /**
     * Letterbox bars drawn by drawWorld, grown or shrunk over wipeDuration frames.
     */
    boolean wipeActive;
    int wipeDuration;
    int wipeElapsed;
    int wipeCount;
    int wipeBarSize;
    byte wipeDirection;
    byte wipeMode;
    /**
     * Shrinks the wipe bars to nothing over fadeOutDuration frames.
     */
    boolean fadeOutActive;
    int fadeOutDuration;
    int fadeOutElapsed;
    /**
     * Tables filled by loadAllTables from .tbd resources; the find methods below scan them
     * linearly by id.
     */
    public static ActorData[] roleTable;
    public static ItemData[] npcTable;
    public static NpcData[] enemyTable;
    public static SkillData[] skillTable;
    public static QuestData[] goodsTable;
    public static Hero[] equipmentTable;
    /**
     * Reward templates used by grantBattleRewards through the template of each encounter Item.
     */
    public static MapSpawnData[] drops;
    public static TaskTemplate[] taskTemplates;
    public static StatBonus[] statBonuses;
    /** 玩家 */
    public Actor player;
    /**
     * Inventory and money; replaced with a new Terrain by initNewGame and loadGame.
     */
    public static Terrain bag;
    /**
     * updateUnitPosition moves the player only while this is true.
     */
    public boolean canCommand = true;
    /**
     * Actors in the party; initNewGame and loadGame put the player first, and applyStatBoost and
     * loadGame's player lookup rely on that.
     */
    public static Vector party = new Vector();
    /**
     * Members removed by removeMember, kept so addMember can bring back the same object with its
     * stats.
     */
    public static Vector formerMembers = new Vector();
    /**
     * Every sprite on the current map, the player included; collectDrawables updates them and
     * copies the visible ones into drawables.
     */
    public static Vector sceneObjects = new Vector();
    /**
     * Visible subset rebuilt by collectDrawables on every refresh and sorted in place by
     * drawSprites.
     */
    public static Vector drawables = new Vector();
    public String mapName;
    public String mapFile;
    public String lastMapFile;
    int loadingTicks;
    /**
     * 0 moves the view toward moveTargetX/Y, 1 moves it a fixed number of steps; read by
     * updateCameraMove in state 6.
     */
    byte moveMode;
    int moveStepX;
    int moveStepY;
    /**
     * View centre in map pixels; centerCamera sets it to the camera plus half the screen, and the
     * scripted moves change it directly.
     */
    int curX;
    int curY;
    int moveTargetX;
    int moveTargetY;
    /**
     * Earlier view centre saved when a move asks to remember it; startReturn moves back to it.
     */
    int returnX;
    int returnY;
    int moveTicks;
    int moveTotal;
    /**
     * When set, refreshSprites keeps easing the camera toward this sprite; enterMap and the
     * scripted moves clear it.
     */
    Player focusedUnit;
    private Image coverImage;
    private Image titleLogo;
    private Image titleLeftImage;
    private Image menuStrip;
    public static Sprite2 bannerSheet;
    /**
     * Horizontal positions of two copies of coverImage; scrollBackdrop wraps either one back to
     * the right once it is a full width off the left edge.
     */
    public int backdropX1;
    public int backdropX2;
    /**
     * Height of the titleLogo clip in drawBand; scrollBand grows it by 2 per frame and opens the
     * menu once it reaches the logo's height.
     */
    public int bandHeight;
    /**
     * The banner arrays each hold two entries, one per drifting banner frame; bannerWidths and
     * bannerHeights are passed as the frame's x and y.
     */
    public int[] bannerOffsets;
    public int[] bannerFrameCounts;
    public int[] bannerWidths;
    public int[] bannerHeights;
    public boolean[] bannerActive;
    /**
     * updateWait ends the wait once waitCount exceeds waitLimit, so a limit of 10 lasts 11
     * updates.
     */
    int waitCount;
    int waitLimit;
    /**
     * The width of one CJK glyph in baseFont is the unit for the vertical text layout. With a
     * 16-pixel glyph, charGap is 4 and columnGap and caretCountdown are 8, so drawStoryText steps 20
     * pixels down per character and 24 pixels left per column.
     */
    int glyphWidth = baseFont.stringWidth("\u9f99");
    /**
     * Integer division truncates. A glyphWidth of 12 gives charGap 3 and columnGap 6, while
     * 13 gives 3 and 6 as well.
     */
    int charGap = glyphWidth / 4;
    int columnGap = glyphWidth / 2;
    /**
     * Top-right anchor of the column text: storyX is the x of the first column and storyY, set to
     * 20 by showStoryText, the top of every column.
     */
    int storyX;
    int storyY;
    int lineCount;
    /**
     * Added to every column's x; updateScrollText raises it so older columns slide right and out
     * under the mask.
     */
    int scrollOffset = 0;
    String[] lines;
    /**
     * Counts ticks toward the next character; at 4 the next character is revealed and the fade
     * restarts.
     */
    int frameTick = 0;
    /**
     * Column currently being revealed; drawStoryText draws columns 0 through this one.
     */
    int lineIndex = 0;
    /**
     * Counts down from the column's length; the number of characters already revealed is length
     * minus charIndex.
     */
    int charIndex;
    /**
     * Half of glyphWidth, the same value as columnGap.
     */
    int caretCountdown = glyphWidth / 2;
    /**
     * drawStoryText shifts this into the top byte as ARGB alpha, so it must stay within 0–255. 255
     * gives an opaque 0xff000000 overlay.
     */
    int fadeAlpha = 255;
    /**
     * Fade ticks for the newest character: update lowers it 8, 7, 6, 5 and fadeAlpha follows as
     * fadeStep * 255 / 8, giving 223, 191 and 159 before the reset to 8 and 255.
     */
    int fadeStep = 8;
    boolean scrollDone = false;
    /**
     * Set by updateScrollText 20 ticks after the last character; update then goes to startIntro.
     */
    public boolean storyFinished;
    /**
     * White style for portraitText.
     */
    public static final TextStyle defaultStyle = new TextStyle(0xffffff, 0, (byte) 0);
    /**
     * First of the two option rows shown by drawPortraitDialog; updatePortraitDialog steps it by
     * 2.
     */
    int portraitRow;
    /**
     * Created once and refilled with setText on later calls, so its width of 210 is fixed at the
     * first use.
     */
    OptionList portraitText;
    String dialogTitle;
    int bannerIndex;
    /**
     * Portrait drawn above the panel; updatePortraitDialog clears it when the dialog ends, so a
     * later dialog with faceCode 0 shows none.
     */
    Image portraitImage;
    /**
     * True for a positive faceCode; the portrait is then mirrored and drawn at the left edge
     * instead of the right.
     */
    boolean iconFlipped;
    public static final TextStyle whiteStyle = new TextStyle(0xffffff, 0, (byte) 0);
    /**
     * Dark style for the weapon card text, which sits on the light fill of drawFrame.
     */
    public static final TextStyle darkStyle = new TextStyle(0x220401, 0, (byte) 0);
    /**
     * Layout used by drawDialogBox: 0 is a full-width panel, 1 a full-screen frame, 2 a panel
     * fitted to the text.
     */
    byte dialogStyle;
    /**
     * Adds the key0Icon below the text and makes key 11 the only key that closes the dialog.
     */
    boolean hasFooterImage;
    boolean quickClose;
    /**
     * Dialog shown in state 9; later showDialogFull calls queue behind it until it closes.
     */
    TextBlock modalDialog;
    /**
     * Blocks waiting behind modalDialog, in arrival order.
     */
    Vector dialogQueue = new Vector();
    // three entries per queued dialog: style, footer flag, quick-close flag
    Vector dialogFlags = new Vector();
    /**
     * State restored when the last queued dialog closes; it is recorded only when entering state
     * 9, so stacked dialogs keep the state from before the first.
     */
    byte previousState;
    /**
     * Slot picker of state 14, built by updateMenu with three entries.
     */
    OptionMenu activeMenu;
    Vector messageQueue = new Vector();
    /**
     * Items added by addEncounter; pickEncounter draws from them by weight and enterMap clears
     * them.
     */
    Vector encounters = new Vector();
    /**
     * Flight mode read by key 12 in handleActionInput: 0 does nothing, 1 flies where canFlyHere
     * allows, 2 also needs allowSpellB or shows the flight prompt.
     */
    public static byte autoMode;
    // keyed by the row-major tile index of the map
    Hashtable mapTexts = new Hashtable();
    /**
     * Per-map permissions reset to true by enterMap and changed by opcodes 83 and 112.
     */
    boolean canFlyHere;
    boolean canUseSpell;
    /**
     * hint is a script name run once when the player touches a kind-4 sprite; setHint sets hasHint
     * from whether the name is null.
     */
    boolean hasHint;
    String hint;
    /**
     * Last tile under the player's centre; enterMap sets -1 so the first tile of a new map is
     * treated as entered.
     */
    private int lastTileX;
    private int lastTileY;
    /**
     * Only carried through loadSettings and saveSettings here.
     */
    public static int frameCounter = 0;
    /**
     * These four flags are written by saveSettings, but loadSettings forces each back to true
     * after reading.
     */
    public static boolean allowFlightUpgrade = true;
    public static boolean allowSpellA = true;
    public static boolean hintEnabled = true;
    public static boolean allowSpellB = true;
    public static int animStepA = 1;
    public static int animStepB = 1;
    /**
     * Set by the first enterMenu and saved; it enables the skip key in states 38 and 39 and the
     * skip label in drawStoryText.
     */
    public static boolean titleSeen;
    /**
     * 2 makes grantBattleRewards divide by 15 instead of 30, and the spell key only opens the shop
     * while it is below 2.
     */
    public int extraCounter = 0;
    /**
     * Notices shown one at a time, scrolling along the bottom; the first element is the one on
     * screen.
     */
    Vector noticeList = new Vector();
    boolean noticeVisible;
    int noticeScroll;
    /**
     * Buff entries for tasks; getOrCreateTask inserts new ones at index 0, so the newest is first.
     */
    public static Vector taskEntries = new Vector();
    /**
     * Task offered by the dialog of state 12; accepting it adds it through getOrCreateTask.
     */
    TaskTemplate offeredTask;
    TextBlock taskDialog;
    OptionMenu taskMenu;
    /**
     * Dialog text and option list shared by states 13, 32, 35 and 46.
     */
    TextBlock midDialog;
    OptionMenu midPanel;
    /**
     * When true, key 10 cancels the choice with lastchoice -1; otherwise only fire or key 9 closes
     * it.
     */
    boolean hasChoiceMenu;
    MidiPlayer musicPlayer;
    String currentMusic;
    /**
     * 0 to 100 in steps of 20; 0 keeps music off, and playMusic only records the track name.
     */
    int musicVolume;
    /**
     * When true, run sleeps 1 ms per frame instead of the frame budget.
     */
    boolean turbo;
    /**
     * slotUsed, slotNames and slotTimes share one index, so all three must keep the same
     * length of 3.
     */
    public boolean[] slotUsed = new boolean[3];
    public String[] slotNames = new String[3];
    public String[] slotTimes = new String[3];
    /**
     * Written first in every save body; loadGame ignores a body whose first int differs.
     */
    public static int saveCheckValue = 100;
    /**
     * Set by beginGame for a loaded slot so resumeGame applies the saved position and camera once,
     * then clears it.
     */
    boolean restorePosition;
    /**
     * Position, facing and camera read from the save, applied later by resumeGame because the map
     * is not loaded yet when loadGame runs.
     */
    byte savedFacing;
    int savedX;
    int savedY;
    int savedCameraX;
    int savedCameraY;
    /**
     * Frame counter for the map title slide in drawTitleAndIcons; resumeGame resets it so the
     * title slides in on each map.
     */
    int titleSlideTick;
    public static final int[] heroSpriteX = {114, 98, 132, 100, 70, 40, 159, 95, 70, 41,
            178, 169, 202, 107, 72, 131, 101};
    public static final int[] heroSpriteY = {68, 61, 70, 77, 58, 76, 74, 92, 108, 97, 64,
            32, 62, 44, 31, 117, 124};
    static int pageSize = 5;
    int panelHeight = 232;
    /**
     * enterMap picks one entry at random and wraps it to 220 pixels into loadingHint for the
     * loading screen.
     */
    public static final String[] HINT_TEXTS = {"\u4e0eNPC\u5bf9\u8bdd\u4f1a\u6709\u610f\u5916\u7684\u6536\u83b7\u54e6",
            "\u5b8c\u6210\u4efb\u52a1\u540e\u8bf7\u53ca\u65f6\u5b58\u6863",
            "\u4e3a\u4fdd\u8bc1\u8d22\u4ea7\u5b89\u5168\u8bf7\u53ca\u65f6\u5b58\u6863",
            "\u53ca\u65f6\u66f4\u65b0\u88c5\u5907\u53ef\u4ee5\u964d\u4f4e\u6218\u6597\u96be\u5ea6",
            "\u6218\u6597\u5546\u5e97\u53ef\u8d2d\u4e70\u9ad8\u6548\u836f\u54c1",
            "\u968f\u8eab\u5546\u5e97\u53ef\u4e70\u5230\u9ad8\u54c1\u8d28\u88c5\u5907\u548c\u836f\u54c1",
            "1\u952e\u5207\u6362\u5fa1\u846b\u82a6\u98de\u884c", "*\u952e\u4f7f\u7528\u5438\u661f\u5927\u6cd5",
            "\u5730\u56fe\u4e0a\u4f7f\u7528\u5438\u661f\u5927\u6cd5\u53ef\u79d2\u6740\u654c\u4eba\uff0c\u5e76\u83b7\u5f97\u4e00\u5b9a\u91d1\u94b1\u548c\u7ecf\u9a8c",
            "\u4e0d\u77e5\u9053\u8be5\u5e72\u4ec0\u4e48\u4e86\u5c31\u67e5\u770b\u4efb\u52a1\u63d0\u793a\u5427"};
    String[] loadingHint;
    TextBlock pageText;
    /**
     * Set by opcode 45; while true, updateState and handleInput clear the keys and do nothing
     * else.
     */
    boolean inputBlocked;
    /**
     * Weights for the four samples of each side in computeDirection; they sum to 15, and the pass
     * mark of 11 needs the weight-8 sample plus either the 4 or both the 2 and the 1.
     */
    private static final int[] DIRECTION_BITS = {8, 4, 2, 1};
    /**
     * Rows are facings 0 to 3 and each holds eight tile offsets; for facings 0 and 1 the first
     * four samples lie left of the centre tile and the last four right, and for 2 and 3 the first
     * four lie above and the last four below.
     */
    public static final int[][] directionDx = {{-1, -1, -2, -2, 1, 1,
            2, 2}, {-1, -1, -2, -2, 1, 1, 2, 2}, {0, -1, 0, -1, 0, -1,
            0, -1}, {0, 1, 0, 1, 0, 1, 0, 1}};
    public static final int[][] directionDy = {{0, -1, 0, -1, 0, -1,
            0, -1}, {0, 1, 0, 1, 0, 1, 0, 1}, {-1, -1, -2, -2, 1, 1, 2,
            2}, {-1, -1, -2, -2, 1, 1, 2, 2}};
    /**
     * Path parts joined by the loaders, e.g. picDir + "sword" + imageSuffix gives
     * "/pic/sword.png".
     */
    public static String imageSuffix = ".png";
    public static String picDir = "/pic/";
    public static String actionDir = "/action/";
    public static Sprite2 faceSheet;
    public static Image swordImage;
    public static Image cornerImage;
    public static Image skipIcon;
    public static Image key0Icon;
    public static Image arrowsDownImage;
    /**
     * Runs battles in state 20; started by startBattle and polled by updateBattle.
     */
    Menu battleEngine;
    /**
     * In-game menu of state 8, loaded with the party when opened.
     */
    public static BattleScene gameMenu;
    /**
     * Turns on the absorb icon and the spell-key path in handleActionInput; kept in both the save
     * body and the settings record.
     */
    public boolean dataFlag;
    public int playTime;
    /**
     * Frames into the absorb effect of state 21; the effect ends once it passes the length of
     * action 0.
     */
    int effectTick;
    public static Sprite2 effectSheet17;
    public static Sprite2 effectSheet15;
    public static Sprite2 effectSheet12;
    /**
     * 0 picks betWeightsA, any other value betWeightsB.
     */
    byte betMode;
    /**
     * betWeightsA and betWeightsB have 3 entries each and share an index. Values are bytes, so
     * none may exceed 127.
     */
    public static final byte[] betWeightsA = {30, 50, 20};
    public static final byte[] betWeightsB = {60, 30, 10};
    /**
     * Frames into the current betting action.
     */
    int betTimer;
    public String betHint;
    public static Sprite2 bettingSheet;
    public static Image[] ballImages;
    /**
     * Strip text geometry: its panel is 100 + 2 * 10 = 120 pixels high at y 200, with the text
     * drawn at (10, 210).
     */
    public static int dialogHeight = 100;
    public static int dialogPadding = 10;
    public static final TextStyle textStyle = new TextStyle(0xffffff, 0, (byte) 0);
    TextBlock textPanel;
    /**
     * Background band drawn behind the strip text; setTint sets it and clearDialog turns it off.
     */
    boolean tintActive;
    int tintColor;
    int tintAlpha;
    /**
     * Backdrop window: the image is clipped to y 10 through 200, and scrolling starts after
     * scrollThreshold frames.
     */
    public static int topMargin = 10;
    public static int scrollThreshold = 10;
    /**
     * Image of state 10; backdropMode 0 and 1 scroll vertically and 2 and 3 horizontally.
     */
    Image backdrop;
    int backdropElapsed;
    int backdropScrollStep;
    byte backdropMode;
    /**
     * Script name run when key 10 is pressed on a later input frame; drawPendingIcon shows the
     * skip icon while it is set.
     */
    String pendingMessage;
    /**
     * Screen shake added to the camera inside drawWorld; shakeDuration 0 runs until replaced.
     */
    private boolean shakeActive;
    private int shakeDuration;
    private int shakeElapsed;
    private int shakeAmplitude;
    private byte shakeDirection;
    private int shakeDx;
    private int shakeDy;
    /**
     * One flag per applyStatBoost index, saved and loaded as seven booleans.
     */
    public static boolean[] treasureFlags = new boolean[7];
    public static String[] TREASURE_DESCRIPTIONS = {"\u4e03\u548c\u51b0\u68f1\uff08\u5df2\u53d6\u5f97\uff09\n\u9632\u5fa1+5%",
            "\u4e03\u548c\u51b0\u68f1\uff08\u5df2\u53d6\u5f97\uff09\n\u4f53\u529b\u4e0a\u9650+10%",
            "\u4e03\u548c\u51b0\u68f1\uff08\u5df2\u53d6\u5f97\uff09\n\u653b\u51fb+5%",
            "\u4e03\u548c\u51b0\u68f1\uff08\u5df2\u53d6\u5f97\uff09\n\u771f\u6c14\u4e0a\u9650+8%",
            "\u4e03\u548c\u51b0\u68f1\uff08\u5df2\u53d6\u5f97\uff09\n\u5347\u4e00\u7ea7",
            "\u4e03\u548c\u51b0\u68f1\uff08\u5df2\u53d6\u5f97\uff09\n\u95ea\u907f+2%",
            "\u4e03\u548c\u51b0\u68f1\uff08\u5df2\u53d6\u5f97\uff09\n\u66b4\u51fb\u7387+3%"};
    /**
     * Saved as an empty string when null; opcode 100 sets it.
     */
    public static String treasureText;
    /**
     * Parallel lists of reward messages and their ages; created only by loadSprites, so
     * updateMessages and drawMessages return early before a game starts.
     */
    public Vector messageLines;
    public Vector messageAges;
    /**
     * How many of messageLines are on screen; grows by one every 5 ticks.
     */
    public int visibleMessages;
    public int messageTick;
    int messageColor = 0xffffff;
    /**
     * Shop menu of state 30 built by showShopMenu.
     */
    OptionMenu confirmDialog;
    public static String[] SHOP_MENU_ITEMS = {"\u8fdb\u5165\u968f\u8eab\u5546\u5e97"};
    public static String ABSORB_STAR_METHOD_NAME = "\u5438\u661f\u5927\u6cd5";
    public static String FEATURE_NOT_OPEN_MSG = "\u8be5\u529f\u80fd\u5c1a\u672a\u5f00\u542f\u3002";
    public static String FEATURE_PURCHASED_MSG = "\u8be5\u529f\u80fd\u5df2\u8d2d\u4e70\uff0c\u8bf7\u8fd4\u56de\u3002";
    /**
     * HUD images loaded by loadSprites and drawn by drawTitleAndIcons.
     */
    public Image absorbIcon;
    public Image menuIcon;
    public Image buttonImage;
    /**
     * Exit-screen images loaded on first use by openExitScreen.
     */
    private Image promptTitleImage;
    private Image moreGamesImage;
    private Image downArrowImage;
    /**
     * Sound question art of state 1, cut into 8-pixel cells by drawBackground.
     */
    Image soundAskImage;
    /**
     * Logo frames used by drawStage; loadLogoImages fills them and unloadLogoImages drops them
     * after the logo.
     */
    Image logo51Image = null;
    Image logo52Image = null;
    Image logoBackground = null;
    Image[] logoImages;
    /**
     * Row of stageTable being shown; update advances it once per frame in state 0.
     */
    public static int logoStep = 0;
    /**
     * Sleep in milliseconds for most logo rows; it is copied into stageTable when the instance is
     * built, so changing it later has no effect on the table.
     */
    public static int frameDelay = 40;
    /**
     * logoColumnX, bodyOffsets, yOffsets and headOffsets have fixed lengths of 3, 7, 5 and 4. An index
     * beyond those lengths throws, so extending a layout means extending the matching array.
     */
    int[] logoColumnX = {35, 88, 140};
    int[] bodyOffsets = {16, 14, 5, 1, -3, -2, 2};
    int[] yOffsets = {16, 12, 2, -8, -12};
    int[] headOffsets = {18, 15, -2, 0};
    int panelWidth = 72;
    // each row: three (type, offset) pairs, then the frame delay; some rows carry an extra marker value
    int[][] stageTable = {{2, bodyOffsets[6], 0, bodyOffsets[6], 1, bodyOffsets[6], 500},
            {2, bodyOffsets[2], 0, bodyOffsets[2], 1, bodyOffsets[2], 700},
            {2, bodyOffsets[1], 0, bodyOffsets[1], 1, bodyOffsets[1], frameDelay},
            {2, bodyOffsets[0], 0, bodyOffsets[0], 1, bodyOffsets[0], frameDelay, 2},
            {-1, headOffsets[0], -1, headOffsets[0], -1, headOffsets[0], frameDelay},
            {-1, headOffsets[0], 5, headOffsets[0], -1, headOffsets[0], frameDelay},
            {-1, headOffsets[0], 5, headOffsets[1], -1, headOffsets[0], frameDelay},
            {-1, headOffsets[0], 5, headOffsets[2], -1, headOffsets[0], frameDelay},
            {-1, headOffsets[0], 5, headOffsets[3], -1, headOffsets[0], frameDelay},
            {-1, headOffsets[0], 5, headOffsets[0], -1, headOffsets[0], frameDelay},
            {-1, headOffsets[0], 5, headOffsets[1], 5, headOffsets[0], frameDelay, 1},
            {-1, headOffsets[0], 5, headOffsets[2], 5, headOffsets[1], frameDelay},
            {5, headOffsets[0], 5, headOffsets[3], 5, headOffsets[2], frameDelay},
            {5, headOffsets[1], 5, headOffsets[0], 5, headOffsets[3], frameDelay},
            {5, headOffsets[2], 5, headOffsets[1], 5, headOffsets[0], frameDelay},
            {5, headOffsets[3], 5, headOffsets[2], 5, headOffsets[1], frameDelay},
            {5, headOffsets[0], 5, headOffsets[3], 5, headOffsets[2], frameDelay},
            {5, headOffsets[1], 5, headOffsets[0], 5, headOffsets[3], frameDelay},
            {5, headOffsets[2], 2, bodyOffsets[0], 5, headOffsets[0], frameDelay},
            {5, headOffsets[3], 2, bodyOffsets[1], 5, headOffsets[1], frameDelay},
            {5, headOffsets[0], 2, bodyOffsets[2], 5, headOffsets[2], frameDelay},
            {5, headOffsets[1], 2, bodyOffsets[3], 5, headOffsets[3], frameDelay},
            {5, headOffsets[2], 2, bodyOffsets[4], 5, headOffsets[0], frameDelay},
            {5, headOffsets[3], 2, bodyOffsets[5], 5, headOffsets[1], frameDelay},
            {3, bodyOffsets[0], 2, bodyOffsets[6], 5, headOffsets[2], frameDelay},
            {3, bodyOffsets[1], 2, bodyOffsets[6], 5, headOffsets[3], frameDelay},
            {3, bodyOffsets[2], 2, bodyOffsets[6], 5, headOffsets[0], frameDelay},
            {3, bodyOffsets[3], 2, bodyOffsets[6], 5, headOffsets[1], frameDelay},
            {3, bodyOffsets[4], 2, bodyOffsets[6], 5, headOffsets[2], frameDelay},
            {3, bodyOffsets[5], 2, bodyOffsets[6], 5, headOffsets[3], frameDelay},
            {4, bodyOffsets[0], 2, bodyOffsets[6], 3, bodyOffsets[6], frameDelay},
            {4, bodyOffsets[1], 2, bodyOffsets[6], 3, bodyOffsets[6], frameDelay},
            {4, bodyOffsets[2], 2, bodyOffsets[6], 3, bodyOffsets[6], frameDelay},
            {4, bodyOffsets[6], 2, bodyOffsets[6], 3, bodyOffsets[6], 1000}};
    int colorIndex = 0;
    int highlightColor = 15852189;
    int shadowColor = 14306579;
    /**
     * Becomes true after 32 ticks in state 1; only then does drawBackground show the question and
     * updateState accept the answer.
     */
    boolean promptReady = false;
    int introTicks = 0;
    private int channelId = 131;
    private String productCode = "007";
    private String modelName = "Z600";
    /**
     * Only carried through loadSettings and saveSettings here.
     */
    byte savedOption;
    boolean busy = false;
    /**
     * Loading screen: it shows loadingHint while update keeps trying to resume the script.
     */
    private static final byte SCREEN_HINT = 4;
    /**
     * Map exploration state that most screens return to.
     */
    private static final byte SCREEN_GAME = 5;

    public GameCanvas(Display display)
    {
        // The canvas takes the whole display; all layouts below assume 240x320.
        setFullScreenMode(true);
        // Set before DrawUtil.init so code reached from here can use GameCanvas.instance.
        instance = this;
        DrawUtil.init(display,this);
        DrawUtil.setClip(0, 0, 240, 320);

        // GameUtil must be ready before loadRecords and the logo loader call into it.
        GameUtil.init();

        // Slot headers are loaded before anything else is created, which fills slotUsed,
        // slotNames and slotTimes.
        loadRecords();

        // Battle engine and in-game menu exist before loadSettings and startLogo.
        battleEngine = new Menu();

        gameMenu = new BattleScene();
        // Settings are read before the sound question: answering yes keeps a stored nonzero volume
        // and only a stored 0 becomes 60.
        loadSettings();

        // Ends in state 1, the sound question.
        startLogo();

    }

    public void startThread() {
        // A second call keeps the running thread instead of starting another loop.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    // writes the header (used flag, title, save time) of a save slot into the index store
    public void saveRecordInfo(int index) {
        // Only slots 0 to 2 have headers; the header of slot n is record n + 1 of "XiaoAoDB".
        if(index>=3) return;


        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try{
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // The in-memory flag is set together with the stored one, so the load menu reflects
            // the save at once.
            slotUsed[index] = true; //0
            dos.writeBoolean(slotUsed[index]);
            // The header title is mapFile, the name shown on the map, while the save body keeps
            // lastMapFile, the script name.
            slotNames[index] = mapFile;
            if (mapFile != null){
                dos.writeUTF(mapFile); //1
            }else{
                // writeUTF cannot take null, so a missing name is written as an empty string.
                dos.writeUTF("");
            }

            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH counts from 0, so 1 is added to get 1 to 12.
            int currentMonth = cal.get(Calendar.MONTH) + 1;
            int currentDay = cal.get(Calendar.DAY_OF_MONTH);
            int currentHour = cal.get(Calendar.HOUR_OF_DAY);
            int currentMinute = cal.get(Calendar.MINUTE);

            dos.writeInt(currentMonth);
            dos.writeInt(currentDay);
            dos.writeInt(currentHour);
            dos.writeInt(currentMinute); //2345

            // Same layout as loadRecords, with no zero padding: 3 March at 09:05 gives "3/3 9:5".
            slotTimes[index] = currentDay + "/" + currentMonth +" " + currentHour + ":" + currentMinute;

            dos.flush();
            baos.flush();
            byte[] raw = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("XiaoAoDB", true);
            // Record index + 1 must already exist; the constructor's loadRecords creates records 1
            // to 3 on first run.
            rs.setRecord(index + 1, raw, 0, raw.length);
            rs.closeRecordStore();
        }
        catch (Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(dos != null){
                    dos.close();
                }
                if(baos != null){
                    baos.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }

     public void loadRecords()
     {
         ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
         try{
            RecordStore rs = RecordStore.openRecordStore("XiaoAoDB", true);
            // An empty store gets three headers; record ids start at 1, so they land at ids 1 to 3
            // to match slot + 1.
            if (rs.getNumRecords() == 0) {
                // first run: create three empty slot headers
                for(int i = 0; i < 3; i++){
                    // An empty slot's header is just the false flag.
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);
                    slotUsed[i]=false;
                    dos.writeBoolean(slotUsed[i]);
                    dos.flush();
                    baos.flush();
                    byte[] raw = baos.toByteArray();
                    rs.addRecord(raw, 0, raw.length);
                }
            } else {
                for (int i = 0; i < 3; i++) {
                    // Headers are read as slot i at record i + 1, the layout saveRecordInfo
                    // writes.
                    byte[] datas = rs.getRecord(i + 1);
                    bais = new ByteArrayInputStream(datas);
                    dis = new DataInputStream(bais);
                    // An unused slot's header holds nothing after the flag, so reading stops
                    // there.
                    slotUsed[i] = dis.readBoolean();
                    System.out.println("bDbHasRecords[i] = " + slotUsed[i]);
                    // A title and time are read only for used slots. For an unused slot,
                    // slotNames and slotTimes keep their previous value, which is null at
                    // start.
                    if (slotUsed[i]) {
                        slotNames[i] = dis.readUTF();
                        int recordTime[] = new int[4];
                        for(int j = 0; j < recordTime.length; j++){
                            recordTime[j] = dis.readInt();
                        }
                        // Built from day, month, hour and minute in that order, matching
                        // saveRecordInfo's string.
                        slotTimes[i] = recordTime[1] + "/" + recordTime[0] +" " + recordTime[2] + ":" +recordTime[3];
                        System.out.println("recordTimes[i] = " + slotTimes[i]);
                    }
                }
            }
            rs.closeRecordStore();
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(dos != null){
                    dos.close();
                }
                if(baos != null){
                    baos.close();
                }
                if(dis != null){
                    dis.close();
                }
                if(bais != null){
                    bais.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
     }

   /**
    * Slot bodies live in a separate store per slot, "XiaoAoDB" plus the number, each holding a
    * single record.
    */
   public void io(int slot, byte[] data) {
            try {
                RecordStore store = RecordStore.openRecordStore("XiaoAoDB" + slot,
                        true);
                // The first save adds the record, which becomes id 1; later saves overwrite id 1.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                // The header is rewritten only after the body is stored; if storing throws, the
                // header keeps its old state.
                saveRecordInfo(slot);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

   public byte[] loadSlotData(int slot) {
            try {
                RecordStore store = RecordStore.openRecordStore("XiaoAoDB" + slot,
                        true);
                // Opening with create set makes an empty store for a never-saved slot, which
                // returns null here.
                if (store.getNumRecords() == 0)
                    return null;
                byte[] data = store.getRecord(1);
                store.closeRecordStore();
                return data;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

 public void saveGame(int index){
     ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try{
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // Field order from here to the end must match loadGame read for read.
            dos.writeInt(saveCheckValue);
            // flat list of (String name, Integer value) pairs
            Object[] entries = Callback.getEntries();
            // Callback.getEntries is a flat array of alternating names and Integer values, so the
            // count is half its length.
            int entryCount = entries.length / 2;
            dos.writeInt(entryCount);
            for (int i = 0; i < entryCount; i++) {
                dos.writeUTF(((String) entries[i * 2]));
                dos.writeInt(((Integer) entries[i * 2 + 1]).intValue());
            }

            // lastMapFile is the script name that beginGame reruns after a load.
            dos.writeUTF(lastMapFile);
            // Facing, position and camera are applied by resumeGame through restorePosition.
            dos.writeByte(player.direction);
            dos.writeInt(player.x);
            dos.writeInt(player.y);
            dos.writeInt(cameraX);
            dos.writeInt(cameraY);
            // Party layout per member: id, level, equipment ids, skill count and ids, experience,
            // then nine more int stats.
            int npcCount = party.size();
            dos.writeInt(npcCount);
            for (int i = 0; i < npcCount; i++) {
                Actor role = (Actor) party.elementAt(i);
                dos.writeShort(role.id);
                dos.writeShort(role.level);
                for (int j = 0; j < role.equipment.length; j++) {
                    if (role.equipment[j] == null) {
                        // -1 marks an empty equipment slot; loadGame treats any negative id as
                        // empty.
                        dos.writeShort(-1);
                    } else {
                        dos.writeShort(role.equipment[j].id);
                    }
                }
                int skillCount2 = role.skills.size();
                dos.writeInt(skillCount2);
                for (int j = 0; j < skillCount2; j++) {
                    dos.writeInt(((SkillData) role.skills.elementAt(j)).id);
                }
                dos.writeInt(role.experience);
                dos.writeInt(role.hp);
                dos.writeInt(role.mp);
                dos.writeInt(role.maxHp);
                dos.writeInt(role.maxMp);
                dos.writeInt(role.attack);
                dos.writeInt(role.defense);
                dos.writeInt(role.speed);
                dos.writeInt(role.agility);
                dos.writeInt(role.luck);
            }
            // Former members use id, equipment, then level, unlike the party above.
            int enemyCount = formerMembers.size();
            dos.writeInt(enemyCount);
            for (int i = 0; i < enemyCount; i++) {
                Actor role = (Actor) formerMembers.elementAt(i);
                dos.writeShort(role.id);
                for (int j = 0; j < role.equipment.length; j++) {
                    if (role.equipment[j] == null) {
                        dos.writeShort(-1);
                    } else {
                        dos.writeShort(role.equipment[j].id);
                    }
                }
                dos.writeShort(role.level);
                int skillCount2 = role.skills.size();
                dos.writeInt(skillCount2);
                for (int j = 0; j < skillCount2; j++) {
                    dos.writeInt(((SkillData) role.skills.elementAt(j)).id);
                }
                dos.writeInt(role.experience);
                dos.writeInt(role.hp);
                dos.writeInt(role.mp);
                dos.writeInt(role.maxHp);
                dos.writeInt(role.maxMp);
                dos.writeInt(role.attack);
                dos.writeInt(role.defense);
                dos.writeInt(role.speed);
                dos.writeInt(role.agility);
                dos.writeInt(role.luck);
            }
            dos.writeInt(bag.money);
            // getItems yields alternating id and count, so the count written is half the length
            // and loadGame reads that many pairs.
            int[] itemCounts = bag.getItems();
            if (itemCounts == null) {
                dos.writeShort(0);
            } else {
                dos.writeShort(itemCounts.length / 2);
                for (int i = 0; i < itemCounts.length; i++) {
                    dos.writeShort(itemCounts[i]);
                }
            }
            itemCounts =bag.getEquipments();
            if (itemCounts == null) {
                dos.writeShort(0);
            } else {
                dos.writeShort(itemCounts.length / 2);
                for (int i = 0; i < itemCounts.length; i++) {
                    dos.writeShort(itemCounts[i]);
                }
            }
            // Tasks are written from the last index back to the first. loadGame's getTask inserts
            // each new entry at index 0, so [A, B, C] is written C, B, A and rebuilt as [A, B, C].
            int buffCount = taskEntries.size();
            dos.writeShort(buffCount);
            if (buffCount > 0) {
                for (int i = buffCount - 1; i >= 0; i--) {
                    Buff buff = (Buff) taskEntries.elementAt(i);
                    dos.writeShort(buff.task.id);
                    dos.writeByte(buff.state);
                }
            }
            // Exactly seven flags, the length of treasureFlags.
            for (int i = 0; i < 7; i++) {
                dos.writeBoolean(treasureFlags[i]);
            }

            if (treasureText == null) {
                dos.writeUTF("");
            } else {
                dos.writeUTF(treasureText);
            }

            dos.writeBoolean(dataFlag);

            dos.writeInt(playTime);

            dos.writeByte(autoMode);

            dos.flush();
            baos.flush();
            // io stores the body and then updates the slot header.
            io(index, baos.toByteArray());
        }
        catch (Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(dos != null){
                    dos.close();
                }
                if(baos != null){
                    baos.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
 }

    public void loadGame(int slot) {
        // Any running script is stopped before the play state is replaced.
        stopScript();
        DataInputStream dataStream = null;
        ByteArrayInputStream byteStream = null;
        byte[] bytes = loadSlotData(slot); 
        // No stored body leaves every field untouched.
        if (bytes == null) {
            return;
        }
        try {
            byteStream = new ByteArrayInputStream(bytes);
            dataStream = new DataInputStream(byteStream);
            int check = dataStream.readInt();
            // the record is only read when it starts with 100
            if (check == saveCheckValue) {
                // Script variables are restored first, so the "fly" check further down sees the
                // saved value.
                int fieldCount = dataStream.readInt(); 
                for (int i = 0; i < fieldCount; i++) {
                    String varName = dataStream.readUTF(); 
                    int value = dataStream.readInt(); 
                    Callback.setVariable(varName, value); 
                }
                lastMapFile = dataStream.readUTF(); 
                // Held in saved* fields because the map is not loaded yet; beginGame sets
                // restorePosition so resumeGame applies them.
                savedFacing = dataStream.readByte(); 
                savedX = dataStream.readInt(); 
                savedY = dataStream.readInt(); 
                savedCameraX = dataStream.readInt(); 
                savedCameraY = dataStream.readInt(); 

                // Party members are rebuilt from their role templates and then overwritten with
                // the saved values.
                party.removeAllElements(); 
                for (int heroCount = dataStream.readInt(), i = 0; i < heroCount; i++) {
                    short roleId = dataStream.readShort(); 
                    Actor role = new Actor(findRole(roleId)); 
                    role.setLevel(dataStream.readShort()); 
                    // The save has no milestone count: the milestones passed follow from the level.
                    role.milestoneCount = Math.max(2, role.level / 10 + 1);
                    // One id is read per equipment slot of the new Actor, so the slot count must
                    // match what saveGame wrote.
                    for (int part = 0; part < role.equipment.length; part++) {
                        short itemid = dataStream.readShort(); 
                        if (itemid >= 0) {
                            role.equipment[part] = findEquipment(itemid);
                        } else {
                            role.equipment[part] = null;
                        }
                    }

                    for (int j = dataStream.readInt(), k = 0; k < j; k++) {
                        role.addSkill(findSkillType(dataStream.readInt())); 
                    }
                    role.experience = dataStream.readInt(); 
                    role.hp = (short) dataStream.readInt(); 
                    role.mp = dataStream.readInt(); 
                    role.maxHp = dataStream.readInt(); 
                    role.maxMp = dataStream.readInt(); 
                    role.attack = dataStream.readInt(); 
                    role.defense = dataStream.readInt(); 
                    role.speed = dataStream.readInt(); 
                    role.agility = dataStream.readInt(); 
                    role.luck = dataStream.readInt(); 
                    // recalculate runs after equipment, skills and stats are all set.
                    role.recalculate();
                    // addToParty skips a role id already present.
                    addToParty(role);
                }

                // Former members are restored in their saved order.
                formerMembers.removeAllElements(); 
                for (int k = dataStream.readInt(), i = 0; i < k; i++) {
                    short roleId = dataStream.readShort(); 
                    Actor role = new Actor(findRole(roleId)); 

                    // For former members the equipment ids come before the level, unlike the party above,
                    // where the level comes first. Both sides of the format must keep this order.
                    for (int part = 0; part < role.equipment.length; part++) {
                        short itemid = dataStream.readShort(); 
                        if (itemid >= 0) {
                            role.equipment[part] = findEquipment(itemid);
                        } else {
                            role.equipment[part] = null;
                        }
                    }

                    role.setLevel(dataStream.readShort()); 

                    for (int j = dataStream.readInt(), l = 0; l < j; l++) {
                        role.addSkill(findSkillType(dataStream.readInt())); 
                    }
                    role.experience = dataStream.readInt(); 
                    role.hp = (short) dataStream.readInt(); 
                    role.mp = dataStream.readInt(); 
                    role.maxHp = dataStream.readInt(); 
                    role.maxMp = dataStream.readInt(); 
                    role.attack = dataStream.readInt(); 
                    role.defense = dataStream.readInt(); 
                    role.speed = dataStream.readInt(); 
                    role.agility = dataStream.readInt(); 
                    role.luck = dataStream.readInt(); 
                    role.recalculate();
                    formerMembers.addElement(role);
                }

                // The first hero read is the player, so a record with no members throws here. The
                // catch below then leaves the load half applied.
                player = (Actor) party.firstElement(); 
                // Fly mode is derived from the restored script variable that setFlyMode writes.
                if (Callback.getValue("fly") == 0) {
                    setFlyMode(false);
                } else {
                    setFlyMode(true);
                }
                // beginGame cleared the scene lists before loading, so the player is added back
                // here.
                addSceneObject((Sprite) player); 
                // A new bag replaces the old one before the saved counts are added.
                bag = new Terrain(); 
                bag.money = dataStream.readInt(); 
                short bagCount = dataStream.readShort(); 

                // Each goods entry is an id followed by a count, the pairs written from getItems.
                if (bagCount > 0) {
                    for (int i = 0; i < bagCount; i++) {
                        QuestData goods = findGoods(dataStream.readShort()); 
                        short goodsNum = dataStream.readShort(); 
                        bag.add(goods, goodsNum);
                    }
                }

                short equipCount = dataStream.readShort(); 
                if (equipCount > 0) {
                    for (int i = 0; i < equipCount; i++) {
                        Hero item = findEquipment(dataStream.readShort()); 
                        short itemNum = dataStream.readShort(); 
                        bag.add(item, itemNum); 
                    }
                }
                // The task list is emptied and rebuilt through getTask, which recreates each entry
                // from its template.
                taskEntries.removeAllElements(); 

                short npcCount = dataStream.readShort(); 
                if (npcCount > 0) {
                    for (int i = 0; i < npcCount; i++) {
                        getTask(dataStream.readShort()).state = dataStream.readByte(); 
                    }
                }

                // Seven flags, then treasureText, dataFlag, playTime and autoMode close the
                // record.
                for (int i = 0; i < 7; i++) {
                    treasureFlags[i] = dataStream.readBoolean();
                }
                treasureText = dataStream.readUTF();
                if (treasureText.length() == 0) {
                    treasureText = "";
                }
                dataFlag = dataStream.readBoolean();
                playTime = dataStream.readInt(); 
                autoMode = dataStream.readByte(); 
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    void loadLogoImages() { 
        try {
            // All logo art lives under /logo/.
            promptTitleImage = GameUtil.loadImage("/logo/biaoti.png"); 
            soundAskImage = GameUtil.loadImage("/logo/soundAsk.png"); 
            logoBackground = GameUtil.loadImage("/logo/bg.png"); 

            // Six numbered frames, logo0 to logo5; stageTable types 0 to 5 index them.
            logoImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                logoImages[i] = GameUtil.loadImage("/logo/logo" + i + ".png"); 
            }

            logo51Image = GameUtil.loadImage("/logo/logo51.png"); 
            logo52Image = GameUtil.loadImage("/logo/logo52.png"); 
        } catch (Exception e) {
            // A failure is only printed, so later images stay null.
            System.out.println("there is a error when init"); 
        }
    }

    void unloadLogoImages() {
        promptTitleImage = null;
        logoBackground = null;
        logoImages = null;
        logo51Image = null;
        logo52Image = null;
        soundAskImage = null;
    }

    // draws the logo animation centred on a 176x208 area
    public void drawStage(Graphics g, int x0, int y0) {
        g.setColor(0x000000); 
        // Clears the full area before the 176x208 background is centred in it.
        g.fillRect(0, 0, x0, y0);
        // For 240x320 this places the background at (32, 56).
        g.drawImage(logoBackground, (x0 - 176) >> 1, (y0 - 208) >> 1, 0);
        int i;
        for (i = 0; i < 3; i++) {
            // A type of -1 leaves that column empty for the row.
            if (stageTable[logoStep][i * 2] != -1) {
                int n = logoColumnX[i];
                // Types 3 and 4 override the column's x with the first or last column position, 35
                // or 140.
                if (stageTable[logoStep][i * 2] == 3) {
                    n = logoColumnX[0];
                } else if (stageTable[logoStep][i * 2] == 4) {
                    n = logoColumnX[2]; 
                }

                // Type 5 rows draw a head frame chosen by comparing the offset with headOffsets:
                // 18 gives logo51, 15 gives logoImages[5], -2 gives logo52, and 0 draws nothing.
                if (stageTable[logoStep][i * 2] == 5) {
                    // This local array shadows the field and nudges columns 1 and 2 one pixel left
                    // for the head frames.
                    int[] bodyOffsets = { 0, -1, -1 };
                    if (stageTable[logoStep][i * 2 + 1] == headOffsets[0]) {
                        g.drawImage(logo51Image, ((x0 - 176) >> 1) + n + bodyOffsets[i],
                                ((y0 - 208) >> 1) + 100 - 27, Graphics.TOP | Graphics.HCENTER);
                    } else if (stageTable[logoStep][i * 2 + 1] == headOffsets[1]) {
                        g.drawImage(logoImages[stageTable[logoStep][i * 2]], ((x0 - 176) >> 1) + n,
                                ((y0 - 208) >> 1) + 100, Graphics.VCENTER | Graphics.HCENTER);
                    } else if (stageTable[logoStep][i * 2 + 1] == headOffsets[2]) {
                        g.drawImage(logo52Image, ((x0 - 176) >> 1) + n + bodyOffsets[i],
                                ((y0 - 208) >> 1) + 100 - 28, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    // Other types draw logoImages[type] centred at the column's x, 100 pixels
                    // below the background top plus the row's offset.
                    g.drawImage(logoImages[stageTable[logoStep][i * 2]],
                            ((x0 - 176) >> 1) + n, ((y0 - 208) >> 1)
                            + stageTable[logoStep][i * 2 + 1] + 100,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

    public void startLogo() 
    {
        loadLogoImages();
        // State 1 asks about sound before the logo animation of state 0 starts.
        screenState = 1; 
    }

    public void startIntro() 
    {
        // Images loaded earlier are kept, so returning from the story text does not reload them.
        if (coverImage == null) {
            coverImage = GameUtil.loadImage(picDir + "fengmian" + imageSuffix); 
        }
        if (titleLogo == null) {
            titleLogo = GameUtil.loadImage(picDir + "xiaoao" + imageSuffix); 
        }
        String[] names = { "bg_2" }; 
        bannerSheet = buildImageSet(actionDir, "bg_2", names); 

        bandHeight = 0; 
        backdropX1 = 0;
        // The second cover copy starts one image width to the right of the first for the wrap in
        // scrollBackdrop.
        backdropX2 = coverImage.getWidth();

        // bannerSheet must be built before initBanners reads its frame count.
        initBanners();
        playMusic("0"); 

        DrawUtil.clearKeys(); 

        // State 38 reveals the title logo band by band and then opens the menu.
        screenState = 38; 
    }

    public void initBanners() {
        bannerWidths = new int[2]; 
        bannerHeights = new int[2];
        bannerOffsets = new int[2]; 
        bannerFrameCounts = new int[2]; 
        bannerActive = new boolean[2]; 
        for (int i = 0; i < 2; i++) {
            bannerOffsets[i] = 0; 
            bannerFrameCounts[i] = bannerSheet.actions[0].frameCount; 
            // Banner 0 starts at (320, 320) and banner 1 at (280, 280), below and right of the
            // screen, and scrollBackdrop moves them up and left.
            bannerWidths[i] = 240 + (2 - i) * 40; 
            bannerHeights[i] = 320 - i * 40;
            bannerActive[i] = false;
        }
    }

    public void enterMenu() {
        // The image cache is cleared before the title assets load.
        DrawUtil.cache.clear(); 

        if (coverImage == null) {
            coverImage = GameUtil.loadImage(picDir + "fengmian" + imageSuffix); 
        }

        if (titleLogo == null) {
            titleLogo = GameUtil.loadImage(picDir + "xiaoao" + imageSuffix); 
        }
        if (titleLeftImage == null) {
            titleLeftImage = GameUtil.loadImage(picDir + "titleleft" + imageSuffix); 
        }
        if (menuStrip == null) {
            menuStrip = GameUtil.loadImage(picDir + "mainfont" + imageSuffix); 
        }
        if (cornerImage == null) {
            cornerImage = GameUtil.loadImage(picDir + "rect1" + imageSuffix); 
        }
        if (arrowsDownImage == null) {
            arrowsDownImage = GameUtil.loadImage(picDir + "arrows_d" + imageSuffix); 
        }
        if (skipIcon == null) {
            skipIcon = GameUtil.loadImage(picDir + "skip" + imageSuffix); 
        }
        if (key0Icon == null) {
            key0Icon = GameUtil.loadImage(picDir + "key0" + imageSuffix); 
        }
        if (faceSheet == null) {
            String[] names = { "biaoqing" };
            faceSheet = buildImageSet(actionDir, "face", names); 
        }
        if (effectSheet15 == null) {
            String[] names = { "eff15" };
            effectSheet15 = buildImageSet(actionDir, "eff15", names); 
        }
        // Battle art and the menu's resources are dropped on the title screen; loadSprites loads
        // them again when a game begins.
        Menu.fightBackground = null; 
        Menu.panImage = null;
        gameMenu.release();
        // Saved at once so later runs allow skipping states 38 and 39.
        titleSeen = true; 
        saveSettings(); 

        playMusic("0"); 

        DrawUtil.clearKeys(); 

        // State 3 is the title menu handled by updateMenu.
        screenState = 3; 
    }

    public void loadAllTables() {
        // Each loader logs its own failure, so one bad table leaves the others loaded.
        try {
            loadRoleTable("/role.tbd"); 
            loadNpcTable("/npc.tbd"); 
            loadEnemyTable("/enemy.tbd"); 
            loadSkillTable("/skill.tbd"); 
            loadGoodsTable("/item.tbd"); 
            loadEquipmentTable("/equip.tbd");
            loadDropTable("/drop.tbd"); 
            loadTaskTable("/task.tbd"); 
            loadBonusTable("/xiuwei.tbd"); 
        } catch (Exception ex) {
            GameUtil.logException(ex);
        }
    }

    public void releaseBanners() {
        // Title-only art is released before a game starts.
        bannerSheet = null; 
        titleLogo = null;
        titleLeftImage = null;
        menuStrip = null; 
        coverImage = null;
    }

    public void loadSprites() {
        // Map-time art; these loads happen on every beginGame.
        swordImage = GameUtil.loadImage(picDir + "sword" + imageSuffix); 
        absorbIcon = GameUtil.loadImage(picDir + "xixing" + imageSuffix);
        menuIcon = GameUtil.loadImage(picDir + "caidan" + imageSuffix);
        buttonImage = GameUtil.loadImage(picDir + "anniu" + imageSuffix); 
        Menu.fightBackground = GameUtil.loadImage(picDir + "fight_back" + imageSuffix);
        Menu.panImage = GameUtil.loadImage(picDir + "pan" + imageSuffix);
        gameMenu.load(); 
        String[] names = { "eff12" };
        effectSheet12 = buildImageSet(actionDir, "eff12", names);
        // The message lists are created here, turning on updateMessages and drawMessages.
        messageLines = new Vector(); 
        messageAges = new Vector(); 
        visibleMessages = 0;
        messageTick = 0;
    }

    public void clearScene() {
        // Dropping the map and the player returns to the title with no game state left.
        currentMap = null; 
        swordImage = null; 
        player = null; 
        party.removeAllElements(); 

        clearNpcLists(); 

        DrawUtil.cache.clear();
    }

    public void beginGame(int slot) { 
        // Title art is released first, then game art and tables are loaded.
        releaseBanners(); 
        loadSprites(); 

        // Tables must be loaded before loadGame or initNewGame, which look up roles, equipment,
        // goods and tasks.
        loadAllTables(); 

        clearNpcLists(); 
        // Script variables are reset before loadGame writes the saved ones.
        Callback.reset(); 
        // A negative slot starts a new game from "start.s"; any other value loads that slot and
        // reruns its saved script.
        if (slot < 0) {
            restorePosition = false;
            initNewGame(); 
            setScriptName("start.s"); 
        } else {
            restorePosition = true;
            loadGame(slot); 
            // restorePosition, set above, makes resumeGame use the saved spot instead of the
            // script's start position.
            setScriptName(lastMapFile); 
        }
    }

    public void initNewGame() {
        // A new game clears tasks, treasures, flags, play time and both member lists before
        // creating the player.
        taskEntries.removeAllElements(); 
        for (int i = 0; i < 7; i++) {
            treasureFlags[i] = false; 
        }
        treasureText = ""; 
        dataFlag = false; 
        playTime = 0; 
        formerMembers.removeAllElements(); 
        party.removeAllElements(); 
        // Like a loaded game, the player is the first entry of party.
        player = new Actor(roleTable[0]); 
        // The player is role 0 with its default setup, then joins party and the scene.
        player.initDefaults(); 
        addToParty(player); 
        addSceneObject((Sprite) player);
        bag = new Terrain(); 
        // Flight starts off for a new game.
        autoMode = 0; 
    }

    public void startBetting(String hint, byte mode) {
        // Picks the weight table used when the spin ends.
        betMode = mode; 
        // ballImages[k] is the picture for symbol k, so symbols range over 0 to 2.
        ballImages = new Image[3];
        for (int i = 0; i < ballImages.length; i++) {
            ballImages[i] = GameUtil.loadImage(picDir + "ball" + i + imageSuffix); 
        }
        // Image 0 is the machine; images 1 to 3 are the three reels, swapped in tickBetting.
        Image[] images = new Image[4]; 
        images[0] = GameUtil.loadImage(picDir + "laohuji" + imageSuffix); 
        images[1] = ballImages[0]; 
        images[2] = ballImages[1];
        images[3] = ballImages[2]; 
        // The betting sprite is built from one .a2 file and these four images.
        bettingSheet = Sprite2.load(picDir + "laohuji" + ".a2", images); 
        betTimer = 0; 
        betHint = hint;
        if (betHint == null) {
            // A null hint falls back to the default prompt.
            betHint = "确定键开始！"; 
        }
        // State 22 phase 0 waits for fire.
        screenState = 22; 
        screenSubState = 0;
    }

    public void showBetting(String hint, byte mode) {
        startBetting(hint, mode); 
        // Pausing after startBetting records state 22, the state advanceBetting reports when it
        // resumes the script.
        pauseScript();
    }

    public void tickBetting() { 
        // Nothing runs until startBetting has built the sprite.
        if (bettingSheet == null) {
            return;
        }
        betTimer++; 
        // The outcome is chosen once the spin action has played out in phase 1.
        if (screenSubState == 1 && betTimer > bettingSheet.actions[1].frameCount) {
            // pick the outcome first, then three symbols that match it
            byte[] weights = betMode == 0 ? betWeightsA : betWeightsB; 
            // The weighted result picks the outcome: 2 means three matching symbols, 1 exactly
            // two, 0 none.
            int result = GameUtil.weightedRandom(weights, true); 
            int[] results = new int[3];
            // Three of a kind: one symbol copied to all reels.
            if (result == 2) {
                int step = GameUtil.random(0, 3); 
                results[2] = step;
                results[1] = step;
                results[0] = step;
            } else if (result == 1) {
                results[0] = GameUtil.random(0, 3); 
                results[1] = GameUtil.random(0, 3); 
                // The two cases keep exactly two matching symbols.
                if (results[0] != results[1]) {
                    results[2] = results[GameUtil.random(0, 2)];
                } else {
                    results[2] = (results[0] + GameUtil.random(1, 3)) % 3; 
                }
            } else {
                // No match: each reel steps the same amount mod 3, so a step of 1 from symbol 2
                // gives 2, 0, 1.
                int step = GameUtil.random(1, 3); 
                results[0] = GameUtil.random(0, 3); 
                results[1] = (results[0] + step) % 3;
                results[2] = (results[1] + step) % 3;
            }
            // The script reads the outcome through "lastBet".
            Callback.setVariable("lastBet", result); 
            for (int i = 0; i < 3; i++) {
                // Image slot i + 1 because slot 0 is the machine.
                bettingSheet.setImage(i + 1, ballImages[results[i]]); 
            }
            // The timer restarts for the result action of phase 2.
            betTimer = 0; 
            screenSubState = 2;
        }
    }

    public void advanceBetting() { 
        // Phase 0 starts the spin on fire; phase 1 ignores keys; phase 2 closes on fire.
        if (screenSubState == 0) {
            if (isFireHeld()) {
                betTimer = 0;
                screenSubState = 1; 
            }
        } else if (screenSubState == 2) {
            if (isFireHeld()) {
                bettingSheet = null; 
                // savedState 22 matches the pause taken by showBetting, so the script resumes.
                savedState = screenState;
                screenState = SCREEN_GAME;
                continueScript();
            }
        }
    }

    public void drawBetting(Graphics g) {
        if (bettingSheet == null) {
            return;
        }
        // The map is drawn first and dimmed by the translucent black fill.
        drawWorld(g);
        DrawUtil.resetClip(g); 
        GameUtil.fillAlphaRect(g, 0x88000000, 0, 0, 240, 320); 
        // Evaluates to -1, one pixel left of the screen edge.
        int x = ((240 - 240) >> 1) - 1; 
        int y = 60;
        if (screenSubState == 0) {
            bettingSheet.drawLoop(g, 0, betTimer - 1, x, y, false); 
            // The hint blinks: it shows while betTimer mod 4 is 0 or 1.
            if ((betTimer & 0x3) < 2) {
                DrawUtil.resetClip(g);
                GameUtil.drawBorderedString(g, betHint, (240 - baseFont.stringWidth(betHint)) >> 1,
                        y + 150, 0xffff00, 0);
            }
        } else if (screenSubState == 1) {
            bettingSheet.drawFrame(g, 1, betTimer - 1, x, y, false); 
        } else if (screenSubState == 2) {
            bettingSheet.drawFrame(g, 2, betTimer - 1, x, y, false); 
            // The continue prompt waits until the result action has played once.
            if (betTimer > bettingSheet.actions[2].frameCount) { 
                DrawUtil.resetClip(g);
                GameUtil.drawBorderedStringAligned(g, "确定键继续！", (240 - baseFont.stringWidth("确定键继续！")) >> 1,
                        y + 150, 0xffff00, 0, Graphics.HCENTER); 
            }
        }
    }

    public void startEffect() 
    {
        // One sprite set with three images for the absorb effect.
        String[] names = { "eff17", "eff5", "eff6" }; 
        effectSheet17 = buildImageSet(actionDir, "eff17", names); 
        effectTick = 0; 

        // Every active kind-3 sprite with behavior 0 is pulled toward the screen point (centre x,
        // y 160).
        for (int i = 0; i < drawables.size(); i++) {
            Sprite sprite = (Sprite) drawables.elementAt(i);
            if (!sprite.removed && sprite.kind == 3) { 
                Player bullet = (Player) sprite;
                if (bullet.behavior == 0) {
                    // The move lasts as many frames as the effect's first action, so the sprites
                    // arrive when it ends.
                    bullet.moveTo(cameraX + ((240 - bullet.width) >> 1), cameraY + 160, 
                            effectSheet17.actions[0].frameCount); 
                    // pending marks the sprites tickEffect will reward and remove.
                    bullet.pending = true; 
                }
            }
        }
        // State 21 plays the effect until tickEffect ends it.
        screenState = 21;
    }

    public void enableDataFlag() {
        dataFlag = true;
    }

    public void tickEffect() 
    {
        // Sprites keep moving during the effect.
        refreshSprites();
        effectTick++; 
        // The effect ends once effectTick passes the action's frame count.
        if (effectTick > effectSheet17.actions[0].frameCount) {
            for (int i = 0; i < drawables.size(); i++) {
                Sprite sprite = (Sprite) drawables.elementAt(i);
                if (!sprite.removed && sprite.kind == 3) { 
                    Player bullet = (Player) sprite; 
                    if (bullet.pending) {
                        // Rewards are rolled once per pending sprite, so three pulled sprites give
                        // three rolls.
                        grantBattleRewards(); 
                        bullet.removed = true; 
                        bullet.pending = false; 
                    }
                }
            }
            // When the effect came from the welcome dialog, savedState is already 25 from
            // handleWelcomeKeys and stays so to match showWelcome's pause; otherwise it becomes
            // 21.
            if (savedState != 25) {
                savedState = screenState;
            }
            screenState = SCREEN_GAME;
            continueScript(); 
        }
    }

    public void drawEffect(Graphics g) {
        drawWorld(g);

        // The effect plays centred on the screen, on top of the map.
        if (effectSheet17 != null) {
            effectSheet17.drawLoop(g, 0, effectTick - 1, 240 >> 1, 320 >> 1, false);
        }
    }

    public void drawTextBox(Graphics g) { 
        final int boxWidth = 240;
        // The dialog is centred horizontally.
        int boxX = (boxWidth - welcomeDialog.getWidth()) / 2;
        // With a 16-pixel font the text starts at y 142 and the panel at 132.
        int boxY = (320 - fontHeight) / 2 - 10;

        drawPanel(g, 0, boxY - 10, boxWidth, welcomeDialog.getHeight() + 20, true);

        g.setColor(0xffffff); 

        DrawUtil.resetClip(g);

        welcomeDialog.draw(g, boxX, boxY); 
    }

    public void addEncounter(int enemyId, int level, int weight) {
        // The weight is what pickEncounter subtracts the roll against.
        Item encounter = new Item(enemyId, level, weight);
        encounters.addElement(encounter);
    }

    /**
     * Grants silver and experience rolled from a random set of drops.
     */
    public void grantBattleRewards() {
        // Silver and experience are summed over a random number of picks, scaled down, and then
        // shared out.
        int totalCoins = 0;
        int totalExp = 0;
        int dropCount;

        // A lone player gets the smaller pick range, as in startEncounterBattle.
        if (party.size() == 1)
            dropCount = GameUtil.random(1, 3);
        else
            dropCount = GameUtil.random(2, 4);

        Item[] drops = new Item[dropCount];
        for (int i = 0; i < dropCount; i++) {
            Item chosen = pickEncounter();
            drops[i] = chosen;
            // pickEncounter returns null only when encounters is empty, so the first pick decides
            // whether any reward is rolled.
            if (drops[0] == null)
                break;
            MapSpawnData template = chosen.template;
            // Silver grows by one base amount per ten player levels: base 40 at level 25 gives 40
            // * 3 = 120.
            int silver = template.silverBase * (1 + player.level / 10);
            if (template.silverRange > 0)
                silver += GameUtil.random(silver, template.silverBase + template.silverRange);
            totalCoins += silver;
            int expGain = GameUtil.random(template.expBase, template.expBase + template.expRange);
            // Experience is multiplied by the player's level: a roll of 10 at level 25 adds 250.
            totalExp += expGain * player.level;
        }
        // Totals are divided by 15 when extraCounter is 2 and by 30 otherwise, e.g. 300 becomes 20 or
        // 10. Integer division can drop small totals to 0, which also suppresses the message.
        if (extraCounter == 2) {
            totalCoins /= 15;
            totalExp /= 15;
        } else {
            totalCoins /= 30;
            totalExp /= 30;
        }
        // Messages appear only for amounts that survive the division.
        if (totalCoins > 0)
            addMessage(SILVER_GAIN_LABEL + totalCoins);
        if (totalExp > 0)
            addMessage(EXP_GAIN_LABEL + totalExp);
        // The bag gets the scaled silver.
        bag.money += totalCoins;
        boolean levelUp = false;
        // Every member receives the full experience total rather than a share.
        for (int i = 0; i < party.size(); i++) {
            Actor r = (Actor) party.elementAt(i);
            r.experience += totalExp;
            if (r.experience > r.maxExp)
                levelUp = true;
        }
        // levelUp is called once on the player when any member passes its maxExp.
        if (levelUp)
            player.levelUp();
    }

    /**
     * Picks a weighted random entry from the encounter table.
     */
    public Item pickEncounter() {
        // No table means no pick.
        if (encounters.isEmpty()) {
            return null;
        }
        // The roll is walked down the weights: with weights 30 and 50, a roll of 45 passes the
        // first (45 - 30 = 15) and lands on the second.
        int roll = GameUtil.randomRoll();
        for (int i = 0; i < encounters.size(); i++) {
            Item item = (Item) encounters.elementAt(i);
            if (roll < item.weight) {
                return item;
            }
            roll -= item.weight;
        }
        // A roll at or past the total weight falls back to a uniform pick.
        int idx = GameUtil.random(0, encounters.size());
        return (Item) encounters.elementAt(idx);
    }

    /**
     * Starts a battle with enemies picked from the encounter table.
     */
    public void startEncounterBattle() {
        // Without encounter entries touching an enemy sprite only removes it.
        if (encounters.isEmpty()) {
            return;
        }
        int enemyCount;

        // One to two enemies for a lone player, more with companions, by the same split as
        // grantBattleRewards.
        if (party.size() == 1) {
            enemyCount = GameUtil.random(1, 3);
        } else {
            enemyCount = GameUtil.random(2, 4);
        }
        Item[] enemies = new Item[enemyCount];
        for (int i = 0; i < enemyCount; i++)
            enemies[i] = pickEncounter();
        // Random battles use the default background and no script pause.
        startBattle(true, enemies, null, false, 0);
    }

    /**
     * Starts a battle with the given enemies.
     */
    public void startBattle(boolean showMap, Item[] enemies, String skyBgName, boolean zoomEnabled, int battleField) {
        // The player is told first, then the party is handed to the engine as an array copy.
        player.enterBattle();
        Actor[] members = new Actor[party.size()];
        party.copyInto(members);
        battleEngine.start(members, enemies, skyBgName, zoomEnabled, battleField);
        // Track "2" plays in battle; updateBattle switches to "1" afterwards.
        playMusic("2");
        // State 20 hands update, input and drawing to battleEngine.
        screenState = 20;
    }

    /**
     * 按给定编号生成物品并开启战斗。
     */
    public void startBattleWithIds(int id1, int id2, int id3,
                                   int level, String skyBgName, boolean zoomEnabled, int battleField) {
        // A negative id leaves that enemy out, so one to three enemies can be requested.
        Vector enemies = new Vector();
        if (id1 >= 0) {
            enemies.addElement(new Item(id1, -1, 0));
        }
        if (id2 >= 0) {
            enemies.addElement(new Item(id2, -1, 0));
        }
        if (id3 >= 0) {
            enemies.addElement(new Item(id3, -1, 0));
        }
        // All ids negative means no battle and no pause.
        if (enemies.size() == 0) {
            return;
        }
        Item[] encounters = new Item[enemies.size()];
        enemies.copyInto(encounters);

        // A non-negative level is applied to every enemy; otherwise each keeps its own.
        if (level >= 0) {
            // Every enemy gets the same level here.
            for (int i = 0; i < encounters.length; i++) {
                encounters[i].setLevel(level);
            }
        }
        // Battles started this way are script-driven, so the pause follows startBattle.
        startBattle(true, encounters, skyBgName, zoomEnabled, battleField);
        // pausedState becomes 20, which updateBattle reports when the fight is won or escaped.
        pauseScript();
    }

    /**
     * The main game loop. Handles updating game logic and rendering.
     */
    public void run() {
        // Start of the current frame, used for the sleep at the end.
        long frameStart = System.currentTimeMillis();
        // The main game loop
        while (DoMidlet.instance.running) {
            // While the canvas is not shown the loop skips the frame without sleeping.
            if (!isShown())
                continue;
            // While paused only key 10 matters; it restarts the music and clears the flag.
            if (gamePaused) {
                if (DrawUtil.isKeyPressed(10, true)) {
                    resumeMusic();
                    gamePaused = false;
                }
                repaint();
                serviceRepaints();
                continue;
            }
            // In modes 0 and 3 a pending script is loaded on its own frame; the continue skips the
            // update so the new script starts before any state logic.
            if (scriptMode == 0 || scriptMode == 3) {
                if (scriptFile != null) {
                    // The interpreter is created lazily on the first script.
                    System.out.println("Run Script: " + scriptFile);
                    if (callbackHandler == null)
                        callbackHandler = new Callback(instance);
                    // The loaded name is kept in baseFile and the pending name cleared, so the
                    // same script is not loaded twice.
                    baseFile = scriptFile;
                    scriptFile = null;
                    callbackHandler.load("/script/" + baseFile);
                    continue;
                }
            } else if (screenState == SCREEN_GAME) {
                // In other modes the script advances one step per frame, only while on the map.
                callbackHandler.step();
            }
            try {
                // Timing restarts here so script loading is not counted in the frame.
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
                // A 60 ms budget: 20 ms of work sleeps 40 ms, and 58 ms of work still sleeps the 5
                // ms floor.
                long elapsed = System.currentTimeMillis() - frameStart;
                long delay = 60L - elapsed;
                if (delay < 5)
                    delay = 5;
                try {
                    // turbo drops the budget to 1 ms.
                    if (turbo)
                        Thread.sleep(1L);
                    else
                        Thread.sleep(delay);
                } catch (InterruptedException e) {
                }
            }
        }
        // Reached once quitGame clears running.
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
        // Per-state logic; the shared updates after the switch run in every state.
        updateCount++;
        switch (screenState) {
            // The logo: each frame sleeps the current row's delay, so its timing comes from
            // stageTable.
            case 0:
                try {
                    // Index 6 of the row holds its delay in milliseconds.
                    Thread.sleep(stageTable[logoStep][6]);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                logoStep++;
                // After the last splash step, the splash is released and settings are saved before
                // the title band (38) opens, which leads to the main menu.
                if (logoStep >= stageTable.length) {
                    // Music stops and the logo art is dropped before startIntro loads the title
                    // band.
                    stopMusic();
                    unloadLogoImages();
                    saveSettings();
                    startIntro();
                }
                break;
            case 1:
                // 32 ticks before promptReady lets the sound question appear.
                introTicks++;
                if (introTicks >= 32) {
                    promptReady = true;
                }
                break;
            case 2:
                scrollBackdrop();
                break;
            case 3:
                scrollBackdrop();
                break;
            // The loading screen retries the resume each frame; it succeeds once the script paused
            // in state 4, as showLoading does when called after enterMap.
            case SCREEN_HINT: {
                loadingTicks++;
                // savedState 4 is what a pause taken on the loading screen expects.
                savedState = screenState;
                continueScript();
                break;
            }
            case SCREEN_GAME:
                updateExplore();
                // The milestone check runs every map frame; checkLevelMilestone fires at most once
                // per ten levels.
                if (checkLevelMilestone()) {
                    showMilestoneMessage();
                }
                break;
            case 6:
                updateCameraMove();
                break;
            case 7:
                refreshSprites();
                break;
            case 8:
                // The menu runs in update as well as in updateState on input frames.
                gameMenu.update();
                // When the menu closes, the state before it returns and a script paused by
                // pushState or openGameMenu resumes.
                if (gameMenu.finished) {
                    savedState = screenState;
                    screenState = menuReturnState;
                    continueScript();
                }
                break;
            case 9:
                // Map sprites keep moving behind the dialog only when it was opened from the map.
                if (modalDialog != null) {
                    if (previousState == SCREEN_GAME)
                        refreshSprites();
                    modalDialog.update();
                }
                break;
            case 10:
                advanceBackdrop();
                break;
            case 11:
                updateWait();
                break;
            case 12:
                if (taskDialog != null)
                    taskDialog.update();
                if (taskMenu != null)
                    taskMenu.update();
                break;
            case 13:
            // These four states all show midDialog and midPanel; only their key handling differs.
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
            // Help and about pages and the exit confirm share the pageText update.
            case 17:
            case 33:
                if (pageText != null)
                    pageText.update();
                break;
            case 20:
                updateBattle();
                break;
            case 21:
                tickEffect();
                break;
            case 22:
                tickBetting();
                break;
            case 30:
                if (confirmDialog != null)
                    confirmDialog.update();
                break;
            case 31:
                onPause();
                break;
            case 37:
                // weaponFrame cycles from 0 up to weaponFrameCount and then wraps back to 0.
                if (weaponFrame < weaponFrameCount)
                    weaponFrame++;
                else
                    weaponFrame = 0;
                // The card text updates while the weapon animation loops.
                if (weaponCardText != null) {
                    weaponCardText.update();
                }
                break;
            case 38:
                scrollBand();
                break;
            case 39:
                updateScrollText();
                // Once the column text finishes, the title band opens again.
                if (storyFinished) {
                    startIntro();
                }
        }

        // Strip text, notices, reward messages and screen effects advance in every state.
        updateDialog();
        updateNotices();
        updateMessages();
        ScreenEffects.update();
    }

    public void showChoiceDialog(String message, String[] options, boolean useSelect) {
        // A null or empty message leaves only the option panel.
        if (message == null) {
            midDialog = null;
        } else {
            if (message.length() == 0) {
                midDialog = null;
            } else {
                // 创建对话框
                midDialog = new TextBlock(message, 190, baseFont, textStyle, (byte) 1);
                // Laid out 100 pixels high with a 2 like the other dialogs.
                midDialog.layout(100, fontHeight, 2);
            }
        }
        // Option rows are one font height plus 5 pixels tall.
        int btnY = fontHeight + 5;
        midPanel = new OptionMenu(options, 120, btnY, 3, baseFont, true);
        hasChoiceMenu = useSelect;
        // lastchoice starts at -1, the value a cancel leaves.
        Callback.setVariable("lastchoice", -1);
        // State 13 is handled by handleChoiceMenu.
        screenState = 13;
    }

    public void showTaskInfo(int taskId, boolean allowStart) {
        // An unknown id prints a message and leaves the state unchanged.
        TaskTemplate task = findTaskById(taskId);
        if (task == null) {
            System.out.println("No Such Task: " + taskId);
            return;
        }
        // Title and description are laid out as one block, title first.
        taskDialog = new TextBlock(task.name + "\n" + task.description, 190, baseFont, textStyle, (byte) 1);
        taskDialog.layout(100, fontHeight, 2);
        int btnY = fontHeight + 5;
        String[] labels = TASK_MENU_ITEMS;
        // When true only the first option is offered, so the task cannot be declined.
        if (allowStart) {
            labels = new String[1];
            labels[0] = TASK_MENU_ITEMS[0];
        }
        taskMenu = new OptionMenu(labels, 120, btnY, labels.length, baseFont);
        // Kept until the dialog closes, when handleTaskDialog accepts it.
        offeredTask = task;
        screenState = 12;
    }

    /**
     * Queues a message for later display.
     */
    public void queueNotice(String text) {
        // Shown after the current notice finishes scrolling.
        noticeList.addElement(text);
    }

    /**
     * Clears the queued messages.
     */
    public void clearNotices() {
        // Drops the notice on screen and those waiting.
        noticeVisible = false;
        noticeScroll = 0;
        noticeList.removeAllElements();
    }

    /**
     * Updates the queued message animation.
     */
    public void updateNotices() {
        // The notice moves 8 pixels per frame and is removed once it has travelled the screen
        // width plus its own width: a 160-pixel text ends after 51 frames, when 408 exceeds 400.
        if (noticeVisible) {
            noticeScroll++;
            String txt = (String) noticeList.firstElement();
            if (noticeScroll * 8 > 240 + baseFont.stringWidth(txt)) {
                noticeVisible = false;
                noticeList.removeElementAt(0);
            }
        } else if (!noticeList.isEmpty()) {
            // The next notice starts at the right edge on the frame after the previous one ends.
            noticeVisible = true;
            noticeScroll = 0;
        }
    }

    public void updateWait() {
        // Sprites keep moving during the wait.
        waitCount++;
        refreshSprites();
        // With a limit of 10 the wait ends on the 11th update.
        if (waitCount > waitLimit) {
            // savedState 11 matches the pause taken by waitFrames.
            savedState = screenState;
            screenState = SCREEN_GAME;
            continueScript();
            DrawUtil.clearKeys();
        }
    }

    /**
     * Checks all drawables for trigger events against the player.
     */
    public void checkTriggers() {
        // A frozen player triggers nothing.
        if (player.frozen)
            return;
        for (int i = 0; i < drawables.size(); i++) {
            Sprite obj = (Sprite) drawables.elementAt(i);
            // Only kind-3 sprites are checked here.
            if (obj.removed || obj.kind != 3)
                continue;
            Player npc = (Player) obj;
            if (npc.inactive)
                continue;
            // Sprites with behavior 0 are the ones that start battles or chase.
            if (npc.behavior != 0)
                continue;
            // Touching one removes it and starts a random battle from the encounter table.
            if (player.touches(npc)) {
                npc.removed = true;
                startEncounterBattle();
                continue;
            }
            // Otherwise the sprite chases the player while it can see them and stops when it
            // cannot.
            if (player.canSee(npc))
                npc.setTarget(player);
            else
                npc.setTarget((Player) null);
        }
    }

    public void checkProximity() {
        // Nothing is checked until setHint has given a script.
        if (!hasHint)
            return;
        for (int i = 0; i < drawables.size(); i++) {
            Sprite obj = (Sprite) drawables.elementAt(i);
            // Only kind-4 sprites carry hints.
            if (obj.removed || obj.kind != 4)
                continue;
            Player npc = (Player) obj;
            if (!npc.isTouching(player))
                continue;
            // The hint fires once: hasHint and the sprite's flag are cleared before the script is
            // queued.
            hasHint = false;
            npc.hintEnabled = false;
            setScriptName(hint);
            return;
        }
    }

    public void scrollBand() {
        // The band is as tall as the title logo.
        int frameHeight = titleLogo.getHeight();
        scrollBackdrop();

        // Two pixels per frame: a 120-pixel logo is fully shown after 60 frames.
        bandHeight += 2;
        // When the band is complete the title menu opens.
        if (bandHeight >= frameHeight) {
            enterMenu();
        }
    }

    public void scrollBackdrop() {
        // Nothing moves until the cover image is loaded.
        if (coverImage == null)
            return;
        int width = coverImage.getWidth();
        // A copy that is a full width off the left edge is moved back to the right.
        if (backdropX1 <= -width)
            backdropX1 = width;
        else if (backdropX2 <= -width)
            backdropX2 = width;

        // Every 10th tick one of the two banners is set moving, if it was not already.
        if (GameUtil.tickCount % 10 == 0)
            bannerActive[GameUtil.random(0, 2)] = true;
        // Both banners are moved and reset in the same pass.
        for (int i = 0; i < 2; i++) {
            if (bannerActive[i]) {
                if (bannerOffsets[i] < bannerFrameCounts[i])
                    bannerOffsets[i]++;
                else
                    bannerOffsets[i] = 0;
                // Banner 0 moves 3 pixels per frame and banner 1 moves 2, each up and to the left.
                bannerWidths[i] -= (3 - i);
                bannerHeights[i] -= (3 - i);
            }
            // Once 20 pixels past the top or left edge a banner stops and returns to its start.
            if (bannerWidths[i] < -20 || bannerHeights[i] < -20) {
                bannerActive[i] = false;
                bannerWidths[i] = 240 + (2 - i) * 40;
                bannerHeights[i] = 320 - i * 40;
            }
        }
    }

    public void updateBattle() {
        // The engine runs every frame; the result is acted on once it reports finished.
        battleEngine.update();
        if (battleEngine.finished) {
            boolean runTask = true;
            // Escaping counts like winning: map music returns and the game goes back to state 5.
            if (battleEngine.escaped || battleEngine.result == Menu.WIN) {
                playMusic("1");
                savedState = screenState;
                screenState = SCREEN_GAME;
                // savedState 20 resumes a script paused by startBattleWithIds; a resumed script
                // takes priority over the breakthrough prompt.
                if (continueScript())
                    runTask = false;
                // A battle script replaces whatever script would have continued.
                if (battleEngine.script != null) {
                    runTask = false;
                    setScriptName(battleEngine.script);
                }
            } else if (battleEngine.result == Menu.LOSE) {
                // A loss ends the script and the game and returns to the title.
                stopScript();
                clearScene();
                enterMenu();
            }
            // The breakthrough prompt appears only when no script took over.
            if (runTask && battleEngine.needsBreakthrough) {
                showBreakthroughPrompt();
            }
        }
    }

    public void showBreakthroughPrompt() {
        // The dialog is built through showChoiceDialog and then moved to state 35, which has its
        // own key handling.
        showChoiceDialog("尚未突破内功阻隔，功力无法晋升至更高重。\n是否立刻突破内力阻隔？",
                new String[]{"突破", "放弃"}, false);
        // State 35 applies onHidden(6) when the first option is chosen.
        screenState = 35;
    }

    public void showFlightPrompt() {
        // The same pattern as the breakthrough prompt, with state 46.
        showChoiceDialog("是否开启御葫芦飞行？随心所欲，傲游江湖！附赠多倍战斗经验！",
                new String[]{"开启", "放弃"}, false);
        // State 46 applies onHidden(5) when the first option is chosen.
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
        // A pending script freezes map logic until run loads it.
        if (scriptFile != null) {
            return;
        }
        // Refresh visible sprites and follow the focused unit
        refreshSprites();

        // Check for triggers and hints
        checkTriggers();
        // Triggers come before hints, so a battle started by touch takes precedence.
        checkProximity();

        // Movement and tile scripts come after the trigger checks.
        updateUnitPosition();

        // Scroll map to follow the player
        centerCamera(player, false);
    }

    public void updateCameraMove() {
        // Set once the view reaches its target or finishes its steps.
        boolean reachedTarget = false;
        // Mode 0 moves toward the target by moveStepX on x and moveStepY on y, clamping so it
        // never overshoots. A zero step on an axis that is not yet aligned never reaches the
        // target.
        if (moveMode == 0) {
            // Step toward the target, clamping at it
            if (curX < moveTargetX) {
                // The step is clamped at the target: from 100 toward 130 in steps of 8 the view
                // goes 108, 116, 124, 130.
                curX += moveStepX;
                if (curX > moveTargetX) {
                    curX = moveTargetX;
                }
            } else if (curX > moveTargetX) {
                curX -= moveStepX;
                if (curX < moveTargetX) {
                    curX = moveTargetX;
                }
            }

            if (curY < moveTargetY) {
                curY += moveStepY;
                if (curY > moveTargetY) {
                    curY = moveTargetY;
                }
            } else if (curY > moveTargetY) {
                curY -= moveStepY;
                if (curY < moveTargetY) {
                    curY = moveTargetY;
                }
            }

            // Both axes must reach the target before the move ends.
            if (curX == moveTargetX && curY == moveTargetY) {
                reachedTarget = true;
            }
        } else if (moveMode == 1) {
            // Fixed number of constant steps
            if (moveTicks < moveTotal) {
                // Mode 1 adds the step moveTotal times regardless of the map; clampCamera keeps
                // the camera inside it.
                moveTicks++;
                curX += moveStepX;
                curY += moveStepY;
            } else {
                reachedTarget = true;
            }
        }

        // The view centre is turned into a clamped camera position.
        clampCamera(curX, curY);
        currentMap.setCamera(cameraX, cameraY);
        refreshSprites();
        // The keys pressed during the move are dropped, and a script paused by startMove,
        // startJump or startReturn in state 6 resumes.
        if (reachedTarget) {
            DrawUtil.clearKeys();
            savedState = screenState;
            screenState = SCREEN_GAME;
            continueScript();
        }
    }

    public void collectDrawables() {
        // Rebuilt from scratch each refresh, so drawables holds only this frame's visible sprites.
        drawables.removeAllElements();
        for (int i = 0; i < sceneObjects.size(); i++) {
            Sprite obj = (Sprite) sceneObjects.elementAt(i);
            if (obj == null)
                continue;
            // Every scene object is updated here before its removed flag is read, so this is also
            // where sprites advance.
            obj.update();
            if (obj.removed)
                continue;
            // A kind-1 sprite with behavior 2 follows the player when it is not near.
            if (obj.kind == 1) {
                Player p = (Player) obj;
                if (p.behavior == 2 && !player.isNear(p)) {
                    p.follow();
                }
            }
            // Only sprites overlapping the 240x320 view are drawn or used for collisions.
            if (obj.isVisible(cameraX, cameraY, 240, 320))
                drawables.addElement(obj);
        }
    }

    public void refreshSprites() {
        // The visible list is rebuilt before the camera follows focusedUnit.
        collectDrawables();
        // Without a focused unit the camera stays where it is.
        if (focusedUnit != null)
            centerCamera(focusedUnit, false);
    }

    public void quitGame() {
        // Music is stopped before the loop ends.
        stopMusic();
        // run sees this at the top of the next frame and exits the midlet.
        DoMidlet.instance.running = false;
    }

    public void adjustVolume() {
        int prev = musicVolume;
        // Volume moves in steps of 20 between 0 and 100. Left from 0 wraps to 100, and right from
        // 100 wraps to 0.
        if (isLeftHeld()) {
            // Volume moves in steps of 20: 40 left gives 20.
            if (musicVolume == 0)
                musicVolume = 100;
            else {
                musicVolume -= 20;
                if (musicVolume < 0)
                    musicVolume = 0;
            }
        } else if (isRightHeld()) {
            if (musicVolume == 100)
                musicVolume = 0;
            else {
                musicVolume += 20;
                if (musicVolume > 100)
                    musicVolume = 100;
            }
        }
        // Only a change touches the player: 0 closes it and anything else restarts the current
        // track at the new volume.
        if (prev != musicVolume) {
            if (musicVolume == 0)
                stopMusic();
            else
                resumeMusic();
        }
    }

    public void drawMenuPanel(Graphics g, OptionMenu menuList, int menuX, int menuY, byte row) {
        // An empty menu draws nothing.
        if (menuList.itemCount() <= 0) {
            return;
        }
        DrawUtil.resetClip(g);
        // Each array is text colour, outline colour and a style code, for the selected and other
        // rows.
        int[] highlight = {0xFFFFFF, 0x000000, 2};
        int[] normal = {0xF2863D, 0x000000, 2};
        // Width and height come from the menu's own layout.
        int width = menuList.getWidth();
        //菜单高度
        int height = menuList.getHeight();
        g.setColor(0x505F58);
        int optHeight = menuList.getItemHeight();
        // The highlight sits on the cursor's row: row 2 with 20-pixel items starts 40 pixels below
        // menuY.
        int marginY = menuY + menuList.getCursorRow() * optHeight;
        // An outline around the row and a fill inset by 2, slightly wider than the menu.
        g.drawRect(menuX - 5, marginY, width + 9, optHeight - 1);
        g.fillRect(menuX - 3, marginY + 2, width + 6, optHeight - 4);
        // Items are drawn over the highlight, then the scroll bar to their right.
        menuList.draw(g, menuX, menuY, highlight, normal, row);
        drawMenuBar(g, menuList, menuX, menuY, width, height);
    }

    private void drawMenuBar(Graphics g, OptionMenu menuList,
                            int menuX, int menuY, int width, int height) {
        DrawUtil.resetClip(g);
        // The bar is 6 pixels wide, placed 7 pixels right of the menu.
        int barWidth = 6;
        int scrollX = menuX + width + 7;
        GameUtil.drawBox(g, scrollX, menuY, barWidth, height, 0x361207, -1, true);

        int sliderWidth = 4;
        int sliderHeight = height - 2;
        // The slider is the track height divided by the item count, at least 3: a 60-pixel track
        // with 4 items gives 15.
        int sliderHeightMin = sliderHeight / menuList.itemCount();
        if (sliderHeightMin < 3) {
            sliderHeightMin = 3;
        }
        int sliderOffset = 1;
        // Its top is proportional to the scroll index: index 3 of 4 in a 60-pixel track gives 45.
        int sliderY = (menuList.getScrollIndex() * sliderHeight) / menuList.itemCount();
        // The slider is kept inside the track.
        if (sliderHeightMin + sliderY > sliderHeight) {
            sliderY = sliderHeight - sliderHeightMin;
        }
        GameUtil.drawBox(g, scrollX + sliderOffset, menuY + sliderY + 1,
                sliderWidth, sliderHeightMin, 0x6D7E75, -1, true);
    }

    public void drawVolumeBar(Graphics g, int x, int y) {
        DrawUtil.resetClip(g);
        // The bar spans the screen minus x on each side, so x = 1 gives 238.
        int barWidth = 240 - (x << 1);
        int barHeight = fontHeight + 20;
        this.drawPanel(g, x, y, barWidth, barHeight, true);

        DrawUtil.resetClip(g);
        int lScreenWidth = baseFont.stringWidth("100");
        // The content is the label, a 50-pixel gap and the value, whose space is the width of
        // "100".
        int midScreenWidth = baseFont.stringWidth(MUSIC_LABEL) + lScreenWidth + 60;
        int midBar = x + (barWidth - midScreenWidth) / 2;
        int midFont = y + (barHeight - fontHeight) / 2;

        GameUtil.drawString(g, MUSIC_LABEL, midBar, midFont, 0xFFFFFF, 0x000000, (byte) 2);
        // The value is centred within the width of "100" so the arrows stay still as it changes.
        midBar += baseFont.stringWidth(MUSIC_LABEL) + 50;
        GameUtil.drawString(g, String.valueOf(musicVolume), midBar + (lScreenWidth - baseFont.stringWidth(String.valueOf(musicVolume))) / 2, midFont, 0xFFFFFF, 0x000000, (byte) 2);
        // The arrow images are 12 pixels high, centred on the text line.
        int ty = midFont + (fontHeight - 12) / 2;
        // Transforms 5 and 6 turn the down arrow into the left and right arrows around the value.
        GameUtil.drawTransformed(g, arrowsDownImage, midBar - 10, ty, 5);
        GameUtil.drawTransformed(g, arrowsDownImage, midBar + lScreenWidth + 3, ty, 6);
    }

    public Actor findActorById(int id) {
        // Only party members are searched; former members are not found.
        for (int i = 0; i < party.size(); i++) {
            Actor actor = (Actor) party.elementAt(i);
            if (actor.id == id) {
                return actor;
            }
        }
        return null;
    }

    public int getActorValue(int prop) {
        // Returns the level of the party member with that id, or -1 when none is in the party.
        for (int i = 0; i < party.size(); i++) {
            Actor actor = (Actor) party.elementAt(i);
            if (actor.id == prop) {
                return actor.level;
            }
        }
        return -1;
    }

    public void handleInput() {
        // While input is blocked, the keys are still cleared so presses are not held over.
        if (inputBlocked) {
            // Keys are dropped while input is blocked so nothing runs later.
            DrawUtil.clearKeys();
            return;
        }
        // run calls this after updateState, so on the map the keys are cleared only after they
        // were handled there.
        if (DrawUtil.hasInput()) {
            if (screenState == SCREEN_GAME) {
                // Any key stops a player in move state 1.
                if (player.moveState == 1) {
                    player.setMoveState((byte) 0);
                }
                DrawUtil.clearKeys();
            }
        }
    }

    public void showShopMenu() {
        // The shop has a single entry.
        Object psList = null;
        Vector items = new Vector();
        for (int i = 0; i < SHOP_MENU_ITEMS.length; i++)
            items.addElement(SHOP_MENU_ITEMS[i]);

        // This check adds no entries.
        if (allowFlightUpgrade && extraCounter != 0) {
            if (extraCounter == 1) {
            }
        }
        String[] opts = new String[items.size()];
        items.copyInto(opts);

        // Rows are one font height plus 2 pixels.
        confirmDialog = new OptionMenu(opts, 130, baseFont.getHeight() + 2, opts.length, baseFont);
        // State 30 handles keys for the menu.
        screenState = 30;
    }

    public void paintDialog(Graphics graphics) {
        drawWorld(graphics);
        DrawUtil.resetClip(graphics);
        // The panel frames the menu with 20 pixels on each side and 10 above and below.
        int width = confirmDialog.getWidth();
        int height = confirmDialog.getHeight();
        // Parsed as (240 - width) >> 1 because - binds tighter than >>.
        int panelX = (240 - width >> 1) - 20;
        int panelY = (320 - height >> 1) - 10;
        drawPanel(graphics, panelX, panelY, width + 40, height + 20, true);
        // The menu is centred; its position matches the panel above.
        drawMenuPanel(graphics, confirmDialog, (240 - confirmDialog.getWidth()) / 2, (320 - confirmDialog.getHeight()) / 2, (byte) 0);
    }

    public void updateState() {
        // Keys are dropped while input is blocked.
        if (inputBlocked) {
            DrawUtil.clearKeys();
            return;
        }
        // Every state handler below runs only on frames with key input, and inputBlocked blocks all
        // input until saving ends.
        if (!DrawUtil.hasInput())
            return;
        // A pending message takes key 10 before any state handler sees it.
        flushPendingMessage();
        // Key handling per state; update handles the per-frame logic of the same states.
        switch (screenState) {
            case 1:
                // Keys are ignored until the prompt has appeared.
                if (promptReady) {
                    boolean answered = false;
                    // Key 9 answers yes and keeps a stored nonzero volume, or sets 60 when it was
                    // 0.
                    if (DrawUtil.isKeyPressed(9, true)) {
                        answered = true;
                        // A stored volume of 0 would leave music off after a yes, so 60 is used
                        // instead.
                        if (musicVolume == 0) {
                            musicVolume = 60;
                        }
                    } else if (DrawUtil.isKeyPressed(10, true)) {
                        answered = true;
                        musicVolume = 0;
                    }
                    // Either answer saves the volume, loads the tables and starts the logo of
                    // state 0.
                    if (answered) {
                        saveSettings();
                        // Tables are loaded here for the title screens, and beginGame loads them
                        // again when a game starts.
                        loadAllTables();
                        playMusic("sound1");
                        // The logo animation of state 0 follows the answer.
                        screenState = 0;
                    }
                }
                break;
            case 2:
                // State 2 returns to the title on any key.
                if (DrawUtil.hasInput()) {
                    DrawUtil.clearKeys();
                    returnToMain();
                }
                break;
            case 3:
                // The title menu moves the cursor and acts on confirm.
                updateMenu();
                break;
            case SCREEN_GAME:
                // Movement, talking, flight and the spell are handled before the soft keys.
                handleActionInput();
                // Both branches map key 10 to the shop and key 9 to the game menu; the swapped
                // branch tests both keys in the same frame.
                if (DrawUtil.isSoftKeySwapped())
                {
                    // Key 10 opens the shop of state 30.
                    if (DrawUtil.isKeyPressed(10,true))
                    {
                        this.showShopMenu();
                    }
                    if (DrawUtil.isKeyPressed(9,true)) {
                        // gameMenu gets a new array filled from party rather than the Vector
                        // itself. menuReturnState is recorded before switching to 8.
                        Actor[] actors = new Actor[party.size()];
                        party.copyInto(actors);
                        // The menu gets a fresh array of the current party.
                        gameMenu.load(actors);
                        player.setMotion((byte) 0);
                        menuReturnState = screenState;
                        screenState = 8;
                    }

                } else if (DrawUtil.isKeyPressed(10,true)) {
                    // Key 10 opens the shop.
                    showShopMenu();
                } else if (DrawUtil.isKeyPressed(9,true)) {
                    Actor[] actors = new Actor[party.size()];
                    party.copyInto(actors);
                    gameMenu.load(actors);
                    player.setMotion((byte) 0);
                    menuReturnState = screenState;
                    screenState = 8;
                }
                break;
            case 7:
                // Advances or closes the portrait dialog.
                updatePortraitDialog();
                break;
            case 8:
                gameMenu.update();
                break;
            case 9:
                // Closes the modal dialog or shows the next one in the queue.
                updateModalDialog();
                break;
            case 10:
                // Key 10 closes the backdrop.
                dismissBackdrop();
                break;
            case 12:
                handleTaskDialog();
                break;
            case 13:
                handleChoiceMenu();
                break;
            case 14:
                // Key 10 leaves the slot picker for the title menu.
                if (DrawUtil.isKeyPressed(10,true)) {
                    activeMenu = null;
                    screenState = 3;
                }
                // Key 10 may have just cleared the menu, so it is tested again.
                if (activeMenu != null) {
                    activeMenu.update();
                    // The selected index must be below 3, the length of slotUsed. A disabled
                    // skill swallows the confirm key.
                    if (!isFireHeld() && !DrawUtil.isKeyPressed(9,true) || !slotUsed[activeMenu.getSelectedIndex()]) {
                        break;
                    }
                    // beginGame loads the chosen slot; an empty slot does nothing.
                    beginGame(activeMenu.getSelectedIndex());
                }
                break;
            case 15:
                // Left and right change the volume until key 10 or fire closes the page.
                if (!DrawUtil.isKeyPressed(10,true) && !isFireHeld()) {
                    adjustVolume();
                    break;
                }
                // The volume is saved on leaving.
                saveSettings();
                screenState = 3;
                break;
            case 16:
            case 17:
                // Key 10 closes the help or about page.
                if (DrawUtil.isKeyPressed(10,true)) {
                    pageText = null;
                    screenState = 3;
                }
                break;
            case 18:
                // State 18 returns to pauseReturnState on key 10.
                if (DrawUtil.isKeyPressed(10,true)) {
                    resumeMusic();
                    screenState = pauseReturnState;
                }
                break;
            case 19:
                // 99 and 98 mark confirmation prompts. Cancel drops back to an ordinary message by
                // resetting exitPromptMode to 0, without leaving state 19.
                if (exitPromptMode == 99 || exitPromptMode == 98) {
                    // In the prompt, key 10 only falls back to the ordinary state 19 page.
                    if (DrawUtil.isKeyPressed(10,true)) {
                        exitPromptMode = 0;
                    } else if (DrawUtil.isKeyPressed(9,true)) {
                        // Key 9 confirms: 99 goes to the title, 98 opens game menu page 5 from the
                        // map.
                        if (exitPromptMode == 99) {
                            enterMenu();
                        }
                        if (exitPromptMode == 98) {
                            // The state is set to the map first so openGameMenu records 5 as the
                            // return state.
                            screenState = SCREEN_GAME;
                            openGameMenu((byte) 5);
                        }
                    }
                } else if (DrawUtil.isKeyPressed(10,true)) {
                    // On the plain page key 10 quits.
                    quitGame();
                } else if (DrawUtil.isKeyPressed(9,true)) {
                    // Key 9 opens the channel link before quitting.
                    DoMidlet.openUrl("   ");
                    quitGame();
                }
                break;
            case 20:
                // Battles take keys through the engine's own update.
                battleEngine.update();
                break;
            case 22:
                advanceBetting();
                break;
            case 25:
                handleWelcomeKeys();
                break;
            case 30:
                // Key 10 returns to the map; the menu is still updated in the same frame.
                if (DrawUtil.isKeyPressed(10,true)) {
                    screenState = SCREEN_GAME;
                }
                if (confirmDialog != null) {
                    confirmDialog.update();
                }
                // Nothing more happens until fire or key 9.
                if (!isFireHeld() && !DrawUtil.isKeyPressed(9,true)) {
                    break;
                }
                // Index 0, the only shop entry, opens game menu page 0.
                switch (confirmDialog.getSelectedIndex()) {
                    case 0:
                        gameMenu.open((byte) 0, false);
                        // menuReturnState is the state at this point, so closing the menu returns
                        // here.
                        menuReturnState = screenState;
                        screenState = 8;
                        return;
                    default:
                        return;
                }
            case 32: {
                // State 32 reads the sound choice from midPanel.
                if (midPanel != null) {
                    midPanel.update();
                }
                if (!isFireHeld() && !DrawUtil.isKeyPressed(9,true)) {
                    break;
                }
                // The panel must exist when confirm is pressed.
                int selection = midPanel.getSelectedIndex();
                midDialog = null;
                midPanel = null;
                // The first option calls onHidden(0).
                if (selection == 0) {
                    onHidden((byte) 0);
                } else {
                    // Any other option turns allowFlightUpgrade off through setSoundEnabled, which
                    // also returns to the map.
                    setSoundEnabled(false);
                }
                break;
            }
            case 33:
                handleSoftKeys();
                break;
            case 35: {
                if (midPanel != null) {
                    midPanel.update();
                }
                if (!isFireHeld() && !DrawUtil.isKeyPressed(9,true)) {
                    break;
                }
                // Breakthrough prompt: the dialog closes and the map returns whichever option is
                // chosen.
                int selection = midPanel.getSelectedIndex();
                midDialog = null;
                midPanel = null;
                // The map state is set before onHidden(6) runs.
                screenState = SCREEN_GAME;
                // Only the first option calls onHidden(6).
                if (selection == 0) {
                    onHidden((byte) 6);
                }
                break;
            }
            case 37:
                // Dismissing the card frees its sprite and text and returns to the saved state.
                if (isFireHeld() || DrawUtil.isKeyPressed(9,true)) {
                    weaponSheet = null;
                    weaponAction = 0;
                    weaponFrameCount = 0;
                    weaponFrame = 0;
                    weaponCardText = null;
                    savedState = screenState;
                    // weaponCardReturnState is the state showWeaponCard found on first opening.
                    screenState = weaponCardReturnState;
                    continueScript();
                }
                break;
            case 38:
                // Skipping the title band works only after the title has been seen once.
                if (DrawUtil.isKeyPressed(9,true) && titleSeen) {
                    enterMenu();
                }
                break;
            case 39:
                // Skipping the column text goes to the title.
                if (DrawUtil.isKeyPressed(9,true) && titleSeen) {
                    // The scene is cleared before the title because the text may have been shown
                    // from a game.
                    clearScene();
                    enterMenu();
                }
                break;
            case 46: {
                if (midPanel != null) {
                    midPanel.update();
                }
                if (!isFireHeld() && !DrawUtil.isKeyPressed(9,true)) {
                    break;
                }
                int selection = midPanel.getSelectedIndex();
                midDialog = null;
                midPanel = null;
                screenState = SCREEN_GAME;
                // Flight prompt: the first option calls onHidden(5).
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
        // Key handling for state 13.
        if (midPanel != null) {
            midPanel.update();
        }
        boolean chosen = false;
        // Neither fire nor key 9: only key 10 can close, and only when cancelling is allowed.
        if (!isFireHeld() && !DrawUtil.isKeyPressed(9,true)) {
            // A cancel leaves lastchoice at -1.
            if (hasChoiceMenu && DrawUtil.isKeyPressed(10,true)) {
                Callback.setVariable("lastchoice", -1);
                chosen = true;
            }
        } else {
            // Confirm stores the selected index for the script.
            Callback.setVariable("lastchoice", midPanel.getSelectedIndex());
            chosen = true;
        }
        // Closing returns to the map and resumes the script paused by showOptionDialog in state
        // 13.
        if (chosen) {
            midDialog = null;
            midPanel = null;
            savedState = screenState;
            screenState = SCREEN_GAME;
            continueScript();
        }
    }

    public void handleWelcomeKeys() {
        // Key 22 is also the spell key on the map.
        if (DrawUtil.isKeyPressed(22,true)) {
            savedState = screenState;
            welcomeDialog = null;
            startEffect();
        }
    }

    public void handleTaskDialog() {
        // The menu must exist when confirm is pressed.
        if (taskMenu != null) {
            taskMenu.update();
        }
        // Either confirm key closes the dialog, accepting or declining.
        if (isFireHeld() || DrawUtil.isKeyPressed(9,true)) {
            // Index 0 is the first option. taskMenu must be non-null when a confirm key
            // arrives.
            if (taskMenu.getSelectedIndex() == 0) {
                // Accepting adds the task; if it is already listed its entry is reused.
                getOrCreateTask(offeredTask);
            }
            // The dialog closes and the script paused in state 12 resumes.
            taskDialog = null;
            taskMenu = null;
            offeredTask = null;
            savedState = screenState;
            screenState = SCREEN_GAME;
            continueScript();
        }
    }

    public Player findAvailableUnit() {
        // The first match in drawables wins; drawSprites keeps that list ordered by depth.
        for (int i = 0; i < drawables.size(); i++) {
            Sprite sprite = (Sprite) drawables.elementAt(i);
            // Only kind-1 sprites can be talked to.
            if (sprite.kind == 1) {
                Player rhs = (Player) sprite;
                // The sprite must be visible and reachable from where the player stands.
                if (rhs.visible && player.canInteract(rhs)) {
                    return rhs;
                }
            }
        }
        return null;
    }

    public void handleActionInput() {
        // Keys move or act only while the player's state is 0.
        if (this.player.state == 0) {
            boolean moved = false;
            // The first held direction wins, in the order up, down, left, right.
            if (isUpHeld()) {
                this.player.setDirection((byte) 0);
                moved = true;
            } else if (isDownHeld()) {
                this.player.setDirection((byte) 1);
                moved = true;
            } else if (isLeftHeld()) {
                this.player.setDirection((byte) 2);
                moved = true;
            } else if (isRightHeld()) {
                moved = true;
                this.player.setDirection((byte) 3);
            }
            // A direction key starts the walk; a flying player keeps its flight sprite.
            if (moved) {
                this.player.setMotion((byte) 1);
                // Walking mode is switched on only when the player is neither flying nor already
                // walking.
                if (!this.player.flying && !this.player.walking) {
                    this.player.setWalking(true);
                }
            }
            // Fire talks to a unit only while the player stands still.
            if (isFireHeld()) {
                // A moving player cannot start a conversation.
                if (this.player.motion == 0) {
                    // The unit must be in state 0 or 2 to be talked to.
                    Player npc = findAvailableUnit();
                    // interactWith runs even when the unit has no script.
                    if (npc != null && (npc.state == 0 || npc.state == 2)){
                        this.player.interactWith(npc);
                        // A unit with a script turns toward the player and its script is queued.
                        if (npc.scriptName != null) {
                            npc.faceTowards(this.player);
                            setScriptName(npc.scriptName);
                        }
                    }
                }
            } else if (DrawUtil.isKeyPressed(12,true)) {
                // Key 12 toggles flight: a flying player lands, a grounded one takes off if
                // allowed.
                if (this.player.flying) {
                    // landing needs every tile under the player to be walkable
                    boolean ok = true;
                    // Landing needs every tile under the player's box to be walkable.
                    int px = this.player.x;
                    int py = this.player.y;
                    // With 16-pixel tiles, a box at x 40 that is 24 wide covers tiles 2 to 4,
                    // since the right edge 64 falls on tile 4.
                    int tx1 = px / currentMap.tileWidth;
                    int ty1 = py / currentMap.tileHeight;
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
                    // A blocked landing only shows a notice.
                    if (ok) {
                        setFlyMode(false);
                    } else {
                        queueNotice("\u6b64\u5904\u4e0d\u80fd\u964d\u843d");
                    }
                }
                else if (autoMode != 0) {
                    // autoMode 0 leaves key 12 doing nothing on the ground.
                    if (autoMode == 1) {
                        if (canFlyHere) {
                            setFlyMode(true);
                        } else {
                            queueNotice("\u5f53\u524d\u573a\u666f\u4e0d\u53ef\u4ee5\u98de\u884c");
                        }
                    } else if (autoMode == 2) {
                        if (canFlyHere) {
                            // Mode 2 takes off only while allowSpellB holds, which loadSettings
                            // forces true; otherwise the prompt of state 46 is shown.
                            if (allowSpellB) {
                                setFlyMode(true);
                            } else {
                                try {
                                    showFlightPrompt();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            queueNotice("\u5f53\u524d\u573a\u666f\u4e0d\u53ef\u4ee5\u98de\u884c");
                        }
                    }
                }
            } else if (DrawUtil.isKeyPressed(22,true)) {
                // Key 22 uses the spell: maps may forbid it, allowSpellA plays the effect at once.
                if (!canUseSpell) {
                    queueNotice("\u5f53\u524d\u573a\u666f\u4e0d\u53ef\u4ee5\u4f7f\u7528\u5438\u661f\u5927\u6cd5");
                } else if (allowSpellA) {
                    startEffect();
                } else if (dataFlag) {
                    if (allowFlightUpgrade) {
                        // The shop opens only while extraCounter is below 2.
                        if (extraCounter < 2) {
                            showShopMenu();
                        }
                    } else {
                        startEffect();
                    }
                }
            }
        }
    }

    // samples eight tiles ahead to find which side of an obstacle is open
    public static byte computeDirection(Player npc) {
        // The sprite's centre tile is the starting point of every sample.
        int gridWidth = currentMap.tileWidth;
        int gridHeight = currentMap.tileHeight;
        int col = (npc.x + npc.width / 2) / gridWidth;
        int row = (npc.y + npc.height / 2) / gridHeight;
        int horizontal = 0;
        int vertical = 0;
        // Eight samples: the first four score one side, the last four the other.
        for (int i = 0; i < 8; i++) {
            int tx = col + directionDx[npc.direction][i];
            int ty = row + directionDy[npc.direction][i];
            // Samples off the map or on blocked tiles score nothing.
            if (tx < 0 || ty < 0 || tx >= currentMap.columns || ty >= currentMap.rows || !currentMap.isWalkable(tx, ty))
                continue;
            if (i < 4) {
                horizontal += DIRECTION_BITS[i];
            } else {
                vertical += DIRECTION_BITS[i - 4];
            }
        }
        // Neither side scores 11, so the sprite does not slide.
        if (horizontal < 11 && vertical < 11) {
            return -1;
        }
        // Facing up or down slides left (2) or right (3); ties go left.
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

    public static void moveUnit(Player npc, int dist) {
        // The sprite slides sideways around an obstacle instead of moving forward.
        byte dir = computeDirection(npc);
        // -1 means no side is open enough.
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
            // The slide is made only if the target spot is free.
            if (canMoveTo(npc, dx, dy)) {
                npc.moveBy(dx, dy);
            }
        }
    }

    public void updateUnitPosition() {
        if (player.state == 0) {
            // canCommand off freezes walking without stopping tile scripts.
            if (player.motion == 1 && canCommand) {
                // A blocked step tries a 4-pixel slide around the obstacle.
                if (canMoveBy(player)) {
                    player.applyMove();
                } else {
                    moveUnit(player, 4);
                }
            }
            // Tile scripts fire only on the map, not during other screens.
            if (screenState == SCREEN_GAME) {
                // The tile under the player's centre decides which script fires.
                int tx = (player.x + (player.width >> 1)) / currentMap.tileWidth;
                int ty = (player.y + (player.height >> 1)) / currentMap.tileHeight;
                // A script fires on entering a tile, not each frame on it.
                if (tx != lastTileX || ty != lastTileY) {
                    lastTileX = tx;
                    lastTileY = ty;
                    // Scripts are looked up in mapTexts by the tile's row-major index.
                    String script = getMapText(tx, ty);
                    if (script != null) {
                        // The player stops before the script runs.
                        player.setPose((byte) 0, true);
                        setScriptName(script);
                    }
                }
            }
        }
    }

    public void selectUnit(int idx, boolean move, boolean immediate) {
        // Id 0 is the player and a negative id gives null.
        Player target = findNpc(idx);
        // With move set the view jumps to the unit before following it.
        if (move) {
            focusSprite(target, immediate);
        }
        // A null unit stops the camera from following anything.
        focusedUnit = target;
    }

    private void centerCamera(Player focus, boolean instant) {
        // Nothing happens before a map exists.
        if (currentMap == null) {
            return;
        }
        // The target keeps the focus's centre at screen (120, 160).
        int centerX = focus.x + (focus.width >> 1);
        int centerY = focus.y + (focus.height >> 1);
        int targetX = 0;
        int targetY = 0;
        // A map no wider than the screen keeps x at 0.
        if (currentMap.pixelWidth <= 240) {
            targetX = 0;
        } else {
            // Clamped to the map: on a 640-wide map a centre of 600 gives 480, clamped to 400.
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
        // Instant mode jumps; otherwise the camera eases.
        if (instant) {
            cameraX = targetX;
            cameraY = targetY;
        } else {
            // Without its own speed the camera moves 2 pixels per call, clamped at the target.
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
        // The view centre follows the camera, so later scripted moves start from here.
        curX = cameraX + 120;
        curY = cameraY + 160;
        // The map draws from the new camera position.
        currentMap.setCamera(cameraX, cameraY);
    }

    public void clampCamera(int worldX, int worldY) {
        // Same clamping as centerCamera, but immediate and from a given centre point.
        if (currentMap.pixelWidth <= 240) {
            cameraX = 0;
        } else {
            // The camera puts the point at screen x 120 when the map allows.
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
            // The point sits at screen y 160 when the map allows.
            cameraY = worldY - 160;
            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > currentMap.pixelHeight - 320) {
                cameraY = currentMap.pixelHeight - 320;
            }
        }
    }

    public static boolean canMoveBy(Player npc) {
        // Checks the sprite's own pending move.
        return canMoveTo(npc, npc.moveDx, npc.moveDy);
    }

    public static boolean canMoveTo(Player npc, int dx, int dy) {
        // A zero move reports blocked, which sends updateUnitPosition to the slide.
        if (dx == 0 && dy == 0) {
            return false;
        }
        if (currentMap == null) {
            return false;
        }
        int nx = npc.x + dx;
        int ny = npc.y + dy;
        // The box must stay strictly inside the map: x 0 is refused, and on a 640-wide map a
        // 24-wide sprite can reach x 615 at most.
        if (nx <= 0 || ny <= 0 || nx + npc.width >= currentMap.pixelWidth || ny + npc.height >= currentMap.pixelHeight) {
            return false;
        }
        // Sprites without collision pass any tiles and sprites.
        if (!npc.collides) {
            return true;
        }
        // Every tile under the box must be walkable.
        int startCol = nx / currentMap.tileWidth;
        int startRow = ny / currentMap.tileHeight;
        int endCol = (nx + npc.width) / currentMap.tileWidth;
        int endRow = (ny + npc.height) / currentMap.tileHeight;
        // Tiles are checked column by column, inclusive of both edges.
        for (int col = startCol; col <= endCol; col++) {
            for (int row = startRow; row <= endRow; row++) {
                if (!currentMap.isWalkable(col, row)) {
                    return false;
                }
            }
        }
        // Kind-0 sprites are also blocked by other visible solid sprites that are not kind 0.
        if (npc.kind == 0) {
            for (int i = 0; i < drawables.size(); i++) {
                Sprite other = (Sprite) drawables.elementAt(i);
                // Only overlap at the new position counts.
                if (!other.visible || !other.solid || other.kind == 0 || !GameUtil.intersects(nx, ny, npc.width, npc.height, other.x, other.y, other.width, other.height)) continue;
                return false;
            }
        }
        return true;
    }

    public void paintContinuePrompt(Graphics g) {
        DrawUtil.resetClip(g);
        // Black first so a missing cover leaves a plain background.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (coverImage != null) {
            g.drawImage(coverImage, 0, 0, 0);
        }
        int frameX = 20;
        int frameY = 10;
        if (titleLogo != null) {
            g.drawImage(titleLogo, frameX, frameY, 0);
        }
        // The prompt is centred 10 pixels above the bottom.
        GameUtil.drawText(g, "\u4efb\u610f\u952e\u7ee7\u7eed...", 240 - baseFont.stringWidth("\u4efb\u610f\u952e\u7ee7\u7eed...") >> 1, 320 - fontHeight - 10, 16777215, 0, 1, (byte) 2);
    }

    public void returnToMain() {
        // State 3 is the title menu.
        screenState = 3;
    }

    public void paintTitle(Graphics graphics) {
        // Black, then the cover, then the two drifting banners.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (coverImage != null) {
            graphics.drawImage(coverImage, 0, 0, 0);
        }
        // Banners draw only once bannerSheet is built.
        for (int i = 0; i < 2; i++) {
            if (bannerSheet != null) {
                bannerSheet.drawFrame(graphics, 0, bannerOffsets[i], bannerWidths[i], bannerHeights[i], false);
            }
        }
        DrawUtil.resetClip(graphics);
        int frameX = 20;
        int frameY = 10;
        // The logo sits at (20, 10), the same spot as the band reveal.
        if (titleLogo != null) {
            graphics.drawImage(titleLogo, frameX, frameY, 0);
        }
        if (menuStrip != null) {
            // The strip is one cell wide and seven cells tall.
            int finalWidth = menuStrip.getWidth();
            // The logo image is a vertical strip with one cell per title menu item, and titleCursor
            // picks which cell to draw.
            int finalHeight = menuStrip.getHeight() / TITLE_MENU_ITEMS.length;
            // The cell is centred horizontally.
            int centerX = (240 - menuStrip.getWidth()) >> 1;
            // It sits 10 pixels above the bottom.
            int logoY = 320 - menuStrip.getHeight() / TITLE_MENU_ITEMS.length - 10;
            // Cell titleCursor of the strip is drawn, so the image order must match
            // TITLE_MENU_ITEMS.
            GameUtil.drawFrame(graphics, menuStrip, titleCursor, finalWidth, finalHeight, 0, centerX, logoY);
            DrawUtil.resetClip(graphics);
            if (titleLeftImage != null) {
                // The side images bob: tickCount mod 8 gives rows 0, 0, 0, 1, 1, 1, 2, 2, lifting
                // them 0 to 2 pixels.
                graphics.drawImage(titleLeftImage, centerX - titleLeftImage.getWidth() - 5, logoY - 20 - cellRowIndex[GameUtil.tickCount % 8], 0);
                // Transform 2 mirrors the left image for the right side.
                GameUtil.drawTransformed(graphics, titleLeftImage, centerX + 5 + finalWidth, logoY - 20 - cellRowIndex[GameUtil.tickCount % 8], 2);
            }
        }
    }

    /**
     * 更新主菜单逻辑：
     * 处理上下键移动光标以及确认键触发的界面跳转。
     */
    public void updateMenu() {
        // Down or right moves titleCursor forward, and up or left moves it back, both wrapping. With
        // seven title entries, stepping forward from 6 gives 0 and back from 0 gives 6.
        if ((isDownHeld()) || (isRightHeld())) {
            // Wrapping follows the seven entries.
            titleCursor++;
            if (titleCursor >= TITLE_MENU_ITEMS.length) titleCursor = 0;
        } else if (isUpHeld() || isLeftHeld()) {
            titleCursor--;
            if (titleCursor < 0) titleCursor = TITLE_MENU_ITEMS.length - 1;
        }

        // The action runs when isFireHeld() or key 9 fires. Movement and confirm can happen in the
        // same call, so the action uses the index after moving.
        if (isFireHeld() || DrawUtil.isKeyPressed(9, true)) {
            // Cases 0 to 6 follow the order of TITLE_MENU_ITEMS.
            switch (titleCursor) {
                case 0:
                    // A negative slot starts a new game.
                    beginGame(-1);
                    break;

                case 1:
                    // There are always exactly three slots, matching the length-3 slotUsed,
                    // slotNames and slotTimes arrays. A disabled slot shows emptyText whatever
                    // its name holds.
                    String[] items = new String[3];
                    // A used slot shows its map name and save time.
                    for (int i = 0; i < 3; i++) {
                        if (slotUsed[i]) {
                            // 有数据的槽位：显示 "名称 (附加信息)"
                            items[i] = slotNames[i] + " (" + slotTimes[i] + ")";
                        } else {
                            // 空槽位：显示 "空"
                            items[i] = emptyText;
                        }
                    }
                    // Rows are one font height plus 5 pixels.
                    int yPos = baseFont.getHeight() + 5;
                    // State 14 handles the slot picker.
                    activeMenu = new OptionMenu(items, 190, yPos, 3, baseFont);
                    // The picker is drawn over the dimmed cover.
                    screenState = 14;
                    break;
                case 2:
                    // Opens the channel link and quits.
                    DoMidlet.openUrl("   ");
                    quitGame();
                    break;
                case 3:
                    // 设置菜单
                    screenState = 15;
                    break;
                case 4: // 帮助

                    // The help text is a fixed multi-line string with blank lines after its title.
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
                    pageText = new TextBlock(helpText, 220, baseFont, null, (byte) 1);
                    // 设置文本框尺寸和滚动行
                    pageText.layout(280, baseFont.getHeight(), 2);

                    // States 16 and 17 share one drawing branch, and only pageText's text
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

                    // Same layout as the help page.
                    pageText = new TextBlock(aboutText, 220, baseFont, null, (byte) 1);
                    pageText.layout(280, baseFont.getHeight(), 2);

                    // State 17 shares the help page's code.
                    screenState = 17;
                    break;

                case 6:
                    // loadLogoImages switches to state 19. exitPromptMode 99 then makes state 19
                    // show the quit question instead of the logo page.
                    openExitScreen();
                    // 99：在状态 19 中显示退出确认
                    exitPromptMode = 99;
                    break;
            }
        }
    }

    // 预加载图片的方法
    public void openExitScreen() {
        // State 19's logo page and drawExitConfirm dereference moreGamesImage and downArrowImage, so this
        // must run before either is drawn. Each image is loaded only on the first call and reused
        // afterwards.
        screenState = 19;
        // Each image loads once and is kept for later exit screens.
        if (moreGamesImage == null) {
            moreGamesImage = GameUtil.loadImage("/logo/last.png");
        }
        if (downArrowImage == null) {
            downArrowImage = GameUtil.loadImage("/logo/down.png");
        }
    }

    public void handleSoftKeys() {

        // 左软键确认
        if (DrawUtil.isKeyPressed(9, true)) {
            // Key 9 opens the channel link and quits.
            DoMidlet.openUrl("   ");
            quitGame();
        }
        // 右软键返回
        else if (DrawUtil.isKeyPressed(10, true)) {
            // Key 10 goes back to the title.
            returnToMain();
        }

    }

    public void drawExitConfirm(Graphics g) {
        // 1. 绘制背景 (黑色)
        g.setColor(0x000000);
        // The screen is cleared to black before the art and text.
        g.fillRect(0, 0, 240, 320);

        // 2. 绘制文字
        g.setColor(0xffffff);

        String s = "你确定要访问游戏频道";
        String s2 = "并退出游戏吗？";
        // The art is centred on the screen.
        g.drawImage(moreGamesImage, (240 - moreGamesImage.getWidth()) >> 1, (320 - moreGamesImage.getHeight()) >> 1, 0);

        // The two lines sit above and just below the centre line.
        GameUtil.drawBorderedString(g, s, (240 - baseFont.stringWidth(s)) >> 1, 160 - baseFont.getHeight(), 0xffffff, 0x000000);
        GameUtil.drawBorderedString(g, s2, (240 - baseFont.stringWidth(s2)) >> 1, 160 + 2, 0xffffff, 0x000000);
        // The arrow is centred above the soft-key labels.
        g.drawImage(downArrowImage, 240 >> 1, 320 - downArrowImage.getHeight() - baseFont.getHeight() - 10, Graphics.HCENTER | Graphics.TOP);

        // Swapped soft keys swap which side gets which label.
        if (DrawUtil.isSoftKeySwapped()) {
            // 3. 绘制软键提示
            g.drawString("确认", (240 - downArrowImage.getWidth()) >> 1, 320 - baseFont.getHeight() - 8, GameUtil.textAnchor);
            g.drawString("返回", 240 - (240 - downArrowImage.getWidth() >> 1) - baseFont.stringWidth("返回"), 320 - baseFont.getHeight() - 8, GameUtil.textAnchor);

        } else {
            g.drawString("返回", (240 - downArrowImage.getWidth()) >> 1, 320 - baseFont.getHeight() - 8, GameUtil.textAnchor);
            g.drawString("确认", 240 - (240 - downArrowImage.getWidth() >> 1) - baseFont.stringWidth("确认"), 320 - baseFont.getHeight() - 8, GameUtil.textAnchor);

        }
    }

    public void drawMainFrame(Graphics graphics) {
        // The cover is dimmed when loaded; otherwise only the frame is drawn.
        if (coverImage != null) {
            graphics.drawImage(coverImage, 0, 0, 0);
            // A translucent black fill dims the cover.
            GameUtil.fillAlphaRect(graphics, 0x88000000, 0, 0, 240, 320);

        }
        // A full-screen frame with translucent fill.
        drawPanel(graphics, 0, 0, 240, 320, true);

        DrawUtil.resetClip(graphics);
    }

    public void drawFrameOnly(Graphics graphics) {

        // 绘制复古像素风边框
        drawPanel(graphics, 0, 0, 240, 320, false);
        // The full-screen frame has an opaque black fill.
        DrawUtil.resetClip(graphics);
    }

    public static void drawPanel(Graphics graphics, int i, int j, int k, int l, boolean flag) {
        // Dark outlines at insets 0, 2 and 4 enclose a light one at 1 and a mid one at 3.
        graphics.setColor(0x300);
        graphics.drawRect(i, j, k - 1, l - 1); // 最外层 1
        graphics.drawRect(i + 2, j + 2, k - 5, l - 5); // 中间层 1
        graphics.drawRect(i + 4, j + 4, k - 9, l - 9); // 最内层 1

        // The light colour 0xe1e1ce is the same as drawSeparator's 14803406.
        graphics.setColor(0xe1e1ce);
        graphics.drawRect(i + 1, j + 1, k - 3, l - 3); // 最外层 2
        graphics.setColor(0x505f58);
        graphics.drawRect(i + 3, j + 3, k - 7, l - 7); // 中间层 2

        // The fill starts at inset 5: translucent when flag is set, solid black otherwise.
        if (flag) {
            GameUtil.fillAlphaRect(graphics, 0x88000000, i + 5, j + 5, k - 10, l - 10); // 半透明填充
        } else {
            graphics.setColor(0x000000);
            graphics.fillRect(i + 5, j + 5, k - 10, l - 10); // 纯色填充
        }

        // 角落装饰图片 (cornerImage)
        GameUtil.drawTransformed(graphics, cornerImage, i, j, 0); // 左上
        // The corners use the MIDP Sprite transforms; cornerImage must be loaded first, which
        // enterMenu does.
        GameUtil.drawTransformed(graphics, cornerImage, i + k - cornerImage.getWidth(), j, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR); // 右上
        GameUtil.drawTransformed(graphics, cornerImage, i, j + l - cornerImage.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180); // 左下
        GameUtil.drawTransformed(graphics, cornerImage, i + k - cornerImage.getWidth(), j + l - cornerImage.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_ROT180); // 右下
    }

    protected void paint(Graphics graphics) {
        // The clip is reset and the base font set before any drawing.
        DrawUtil.resetClip(graphics);
        graphics.setFont(baseFont);
        // While gamePaused is set, only the pause screen is drawn and the method returns. The state
        // screen and its overlays are skipped.
        if (gamePaused) {
            // The pause screen is drawn instead of the state screen.
            DrawUtil.resetClip(graphics);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            // 1. 绘制文本
            String textString = "游戏暂停";
            graphics.drawString(textString, (240 - baseFont.stringWidth(textString)) / 2, 160 - baseFont.getHeight(), 0);
            // Swapped soft keys put the hint on the right.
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
            // Nothing else is drawn while paused.
            return;
        }
        // Draws the current state and the common overlays.
        drawCurrentState(graphics);
        graphics.drawString(String.valueOf(Runtime.getRuntime().freeMemory()), 0, -50, 0);
    }

    // 按当前 screenState 绘制对应画面
    public void drawCurrentState(Graphics graphics) {
        switch (screenState) {
            // Logo animation on black.
            case 0:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(0, 0, 240, 320);
                drawStage(graphics, 240, 320);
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
            case SCREEN_HINT: {
                // Loading screen: black background.
                DrawUtil.fillScreen(graphics, 0);
                String s = "加载中...";
                int SCREEN_W = 240;
                int SCREEN_H = 320;
                // The loading text sits 20 pixels from the right and bottom edges.
                int x = (SCREEN_W - baseFont.stringWidth(s)) - 20;
                int y = (SCREEN_H - fontHeight) - 20;
                GameUtil.drawBorderedStringAligned(graphics, s, x, y, 255, 0xffffff, 1);
                // Before a game starts no walking sprite is drawn.
                if (player != null) {
                    int spriteDx;
                    // A wide sprite is shifted further left so it does not cover the text.
                    if (player.wideSprite) {
                        spriteDx = -60;
                    } else {
                        spriteDx = -30;
                    }
                    // Action 7 of the player's sprite plays, its frame following tickCount.
                    player.spriteSheet.drawFrame(graphics, 7, GameUtil.tickCount, x + spriteDx, (y + fontHeight - player.spriteOffsetY), false);
                }
                DrawUtil.resetClip(graphics);
                // 文字居中并在加载提示上方垂直堆叠
                int baseY = (y + fontHeight) - 60;
                int margin = 20;
                graphics.setColor(0xffffff);
                // loadingHint must be non-null in this state. Lines stack upward from 60 pixels
                // above the text's bottom edge. With a 16-pixel font, y is 284 and baseY is 240,
                // so two lines start at 198 and 214.
                int startY = (baseY - (fontHeight * loadingHint.length)) - 10;
                for (int i = 0; i < loadingHint.length; i++) {
                    int currentY = startY + (i * fontHeight);
                    // Each hint line is centred.
                    int currentX = (SCREEN_W - baseFont.stringWidth(loadingHint[i])) >> 1;
                    GameUtil.drawBorderedString(graphics, loadingHint[i], currentX, currentY, 0xffffff, -1);
                }
                break;
            }
            case SCREEN_GAME:
                drawWorld(graphics);
                break;
            case 6:
                drawWorld(graphics);
                break;
            case 7:
                drawPortraitDialog(graphics);
                break;
            case 8:
                gameMenu.draw(graphics);
                break;
            case 9:
                // A dialog opened from the map keeps the map behind it; other states get only the
                // dialog.
                if (previousState == SCREEN_GAME) {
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
                // The slot picker is drawn over the dimmed cover.
                if (coverImage != null) {
                    // 1. 直接贴上背景，它是静止的
                    graphics.drawImage(coverImage, 0, 0, 0);

                    // 2. 铺一层半透明黑色 (0x88000000 是透明度，0x000000 是黑色)
                    // 这就像给背景罩了一层薄纱，让它变灰/变暗
                    GameUtil.fillAlphaRect(graphics, 0x88000000, 0, 0, 240, 320);
                }
                // The picker is centred in a panel with 20-pixel sides.
                if (activeMenu != null) {
                    DrawUtil.resetClip(graphics); // 1. 取消裁剪，找回原始坐标系

                    // 2. 计算菜单框应该在的位置
                    int menuW = activeMenu.getWidth();
                    int menuH = activeMenu.getHeight();
                    int popupX = (240 - menuW) >> 1;
                    int popupY = (320 - menuH) >> 1;

                    // 3. 绘制边框和半透明底
                    drawPanel(graphics, popupX - 20, popupY - 10, menuW + 40, menuH + 20, true);
                    // 4. 解除裁剪
                    DrawUtil.resetClip(graphics);

                    // 5. 绘制菜单文字
                    drawMenuPanel(graphics, activeMenu, popupX, popupY, (byte) 0);
                }
                break;
            case 15:
                if (coverImage != null) {
                    // 1. 直接贴上背景，它是静止的
                    graphics.drawImage(coverImage, 0, 0, 0);

                    // 2. 铺一层半透明黑色 (0x88000000 是透明度，0x000000 是黑色)
                    // 这就像给背景罩了一层薄纱，让它变灰/变暗
                    GameUtil.fillAlphaRect(graphics, 0x88000000, 0, 0, 240, 320);
                }
                // The volume page centres its bar vertically.
                drawVolumeBar(graphics, 1, (320 - (fontHeight + 20)) >> 1);
                break;
            case 16:
            case 17:
                // 1. 绘制背景
                if (coverImage != null) {
                    // 1. 直接贴上背景，它是静止的
                    graphics.drawImage(coverImage, 0, 0, 0);

                    // 2. 铺一层半透明黑色 (0x88000000 是透明度，0x000000 是黑色)
                    // 这就像给背景罩了一层薄纱，让它变灰/变暗
                    GameUtil.fillAlphaRect(graphics, 0x88000000, 0, 0, 240, 320);
                }

                // 2. 绘制复古像素风边框
                drawPanel(graphics, 0, 0, 240, 320, true);

                // The page text starts at (10, 10), inside the frame.
                if (pageText != null) {
                    // 从 (10, 10) 开始绘制
                    pageText.draw(graphics, 10, 10);
                }

                // 3. 绘制返回提示
                String labelString = "返回";
                // The return label is drawn on the full screen.
                graphics.setClip(0, 0, 240, 320);
                // 右下角
                GameUtil.drawBorderedString(graphics, labelString, (240 - 10) - baseFont.stringWidth(labelString), 320 - fontHeight - 10, 0xffffff, -1);
                break;
            case 18:
                // State 18 is the pause page with its return hint.
                DrawUtil.resetClip(graphics); // 1. 取消裁剪，找回原始坐标系
                // 1. 绘制背景 (黑色)
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);

                // 2. 绘制文字
                graphics.setColor(0xffffff);

                String text = "游戏暂停";
                graphics.drawString(text, (240 - baseFont.stringWidth(text)) / 2, 160 - baseFont.getHeight(), 0);
                // Swapped soft keys put the hint on the right.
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
                if (exitPromptMode == 99 || exitPromptMode == 98) {
                    // The exit prompt: a centred question with yes and no soft keys.
                    DrawUtil.resetClip(graphics);
                    String[] items = new String[]{"是否退出？"};
                    DrawUtil.fillScreen(graphics, 0);
                    graphics.setColor(0);
                    // The question lines are centred vertically.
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
                // Ordinary state 19 page: art, two lines and soft keys.
                String title = "更多精彩游戏";
                String title2 = "尽在游戏频道";
                String title3 = "  ";
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // moreGamesImage must be loaded by openExitScreen before this draws.
                graphics.drawImage(moreGamesImage, (240 - moreGamesImage.getWidth()) >> 1, (320 - moreGamesImage.getHeight()) >> 1, 0);
                GameUtil.drawBorderedString(graphics, title, (240 - baseFont.stringWidth(title)) >> 1, 160 - baseFont.getHeight(), 0xffffff, 0);
                GameUtil.drawBorderedString(graphics, title2, (240 - baseFont.stringWidth(title2)) >> 1, 160 + 2, 0xffffff, 0);
                GameUtil.drawBorderedString(graphics, title3, (240 - baseFont.stringWidth(title2)) >> 1, 160 + baseFont.getHeight() + 4, 0xffffff, 0);

                graphics.drawImage(downArrowImage, 240 >> 1, 320 - downArrowImage.getHeight() - baseFont.getHeight() - 10, Graphics.HCENTER | Graphics.TOP);
                // Swapped soft keys swap the confirm and exit labels.
                if (DrawUtil.isSoftKeySwapped()) {
                    // 绘制软键提示
                    GameUtil.drawBorderedString(graphics, "确认", 240 - downArrowImage.getWidth() >> 1, 320 - baseFont.getHeight() - 5, 16777215, 0);
                    GameUtil.drawBorderedString(graphics, "退出", 240 - (240 - downArrowImage.getWidth() >> 1) - baseFont.stringWidth("退出"), 320 - baseFont.getHeight() - 5, 16777215, 0);
                } else {
                    GameUtil.drawBorderedString(graphics, "退出", 240 - downArrowImage.getWidth() >> 1, 320 - baseFont.getHeight() - 5, 16777215, 0);
                    GameUtil.drawBorderedString(graphics, "确认", 240 - (240 - downArrowImage.getWidth() >> 1) - baseFont.stringWidth("确认"), 320 - baseFont.getHeight() - 5, 16777215, 0);
                }

                break;
            case 20:
                // The battle engine draws the whole screen.
                battleEngine.draw(graphics);
                break;
            case 21:
                drawEffect(graphics);
                break;
            case 22:
                drawBetting(graphics);
                break;
            case 23:
                drawMainFrame(graphics);
                break;
            case 24:
                drawFrameOnly(graphics);
                break;
            case 25:
                drawWorld(graphics);
                drawTextBox(graphics);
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
                drawStoryText(graphics);
                break;
            case 45: {
                // Unlike the other states this one uses the canvas's actual size.
                int SCREEN_W = getWidth();
                int SCREEN_H = getHeight();
                graphics.setColor(0x000000);
                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                // The message is centred on that size.
                GameUtil.drawBorderedString(graphics, LANDSCAPE_UNSUPPORTED_MSG, (SCREEN_W - baseFont.stringWidth(LANDSCAPE_UNSUPPORTED_MSG)) >> 1, (SCREEN_H - fontHeight) >> 1, 0xffffff, -1);
                break;
            }
            default:
                break;
        }
        // Overlays are left off the pause screen.
        if (screenState != 18) {
            drawDialog(graphics);
            drawPendingIcon(graphics);
            drawNotice(graphics);
        }

    }

    // 竖排逐列显示文字，并在当前字符处绘制渐显遮罩
    public void drawStoryText(Graphics graphics) {
        // Lines 0 through lineIndex are drawn as vertical columns, right to left. Column i is at
        // storyX - i × (glyphWidth + columnGap) + scrollOffset, and each character steps
        // glyphWidth + charGap down. lineIndex must be a valid index into lines.
        DrawUtil.resetClip(graphics); // 取消裁剪，找回原始坐标系
        // The story text is drawn on black.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Columns 0 through lineIndex are drawn whole; the rectangles below hide what is not
        // revealed yet.
        for (int i = 0; i < lineIndex + 1; i++) {
            // Each character is drawn on its own.
            for (int j = 0; j < lines[i].length(); j++) {
                char ch = lines[i].charAt(j);
                GameUtil.drawBorderedString(graphics, "" + ch, storyX - (i * (glyphWidth + columnGap)) + scrollOffset, storyY + ((j % (lines[i].length())) * (glyphWidth + charGap)), 0x9d1a02, 0xffffff);
            }

        }
        // The area right of the first column is masked, so columns that scroll right vanish.
        GameUtil.drawMask(graphics, storyX + glyphWidth, 0, 240, 320, 0, 0, false);
        // A black rectangle covers the current column from just past the revealed characters down
        // to its end; caretCountdown raises its top by up to half a glyph.
        GameUtil.fillAlphaRect(graphics, 0xff000000, storyX - 2 - (lineIndex * (glyphWidth + columnGap)) + scrollOffset, storyY + ((lines[lineIndex].length() - charIndex + 1) * (glyphWidth + charGap)) - caretCountdown, (glyphWidth + charGap), ((lines[lineIndex].length() + 1) * (glyphWidth + charGap)));
        // The newest character is covered by black at fadeAlpha, which falls from 255 toward 159,
        // so it brightens before the next one.
        GameUtil.fillAlphaRect(graphics, (fadeAlpha << 24) | 0, storyX - 2 - (lineIndex * (glyphWidth + columnGap)) + scrollOffset, storyY + ((lines[lineIndex].length() - charIndex) * (glyphWidth + charGap)), (glyphWidth + charGap), (glyphWidth + charGap));
        // With titleSeen set, a skip hint is drawn in the bottom-left corner.
        if (titleSeen) {
            // The skip hint shows only after the title has been seen.
            DrawUtil.resetClip(graphics);
            GameUtil.drawBorderedString(graphics, "跳过", 5, 320 - baseFont.getHeight() - 5, 0x9d1a02, 0xffffff);

        }
    }

    private void drawBand(Graphics graphics) {
        // The band is drawn on black.
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        // 1. 绘制背景图 (backdrop)
        graphics.drawImage(coverImage, 0, 0, 0);
        // 2. 绘制两个精灵帧
        for (int i = 0; i < 2; i++) {
            // The banners drift over the cover as on the title screen.
            bannerSheet.drawFrame(graphics, 0, bannerOffsets[i], bannerWidths[i], bannerHeights[i], false);
        }
        // The clip below limits the title logo to the revealed band.
        DrawUtil.resetClip(graphics);
        // 3. 设定一个剪裁区域，防止图内容超出边框
        int windowHeight = bandHeight; // 窗口显示的高

        // 窗口在屏幕上的位置
        int windowX = 20;
        // The logo sits at (20, 10), as on the title screen.
        int windowY = 10;

        // 4. 设置剪裁区 (XY坐标, 宽度, 高度)

        graphics.setClip(windowX, windowY, titleLogo.getWidth(), windowHeight);

        // 5. 绘制 图片
        graphics.drawImage(titleLogo, windowX, windowY, 0);
        // The clip stays on the band unless the title has been seen.
        if (titleSeen) {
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
        // A 176x208 box centred on screen, at (32, 56).
        int boxH = 208;
        // Parsed as (240 - boxW) >> 1 because - binds tighter than >>.
        int x = 240 - boxW >> 1;   // 水平居中
        int y = (320 - boxH) >> 1; // 垂直居中

        // 2. 复古装饰背景
        drawFrame(g, x, y, boxW, boxH);

        // 2. 设置内部底盒子的维度
        int innerW = 166;
        // The inner window is 166 wide but drawn 148 wide, offset right of centre.
        int innerH = 88;

        // Lands at x 46 for a box at 32.
        int innerX = x + (boxW - innerW) / 2 + 9;

        // Lands at y 65 for a box at 56.
        int innerY = y + (95 - innerH) / 2 + 6;

        // 绘制底色填充与内框
        DrawUtil.resetClip(g);
        g.setColor(0x516058);
        // Mid-tone fill, then a dark outline and a dark brown window inside it.
        g.fillRect(innerX, innerY, innerW - 18, innerH);
        g.setColor(0x200);
        g.drawRect(innerX + 7, innerY + 1, innerW - 32, innerH - 3);
        g.setColor(0x361207);
        g.fillRect(innerX + 8, innerY + 2, innerW - 33, innerH - 4);

        // 盒子下方的分隔线
        drawSeparator(g, x + 5, y + 100, boxW - 10);

        // 居中绘制标题文字
        GameUtil.drawBorderedString(g, caption, (240 - boxW) / 2 + ((boxW - baseFont.stringWidth(caption)) / 2), y + (95 - innerH) / 2 + (10), 0xff00a81c, 0);
        if (weaponSheet != null) {
            // The weapon animation plays at x 110, 60 pixels below the box top.
            weaponSheet.drawFrame(g, weaponAction, weaponFrame, 110, y + 60, false);
        }
        DrawUtil.resetClip(g);
        if (weaponCardText != null) {
            // The card text starts 7 pixels in and 107 below the box top, under the separator.
            weaponCardText.draw(g, x + 7, y + 107);
        }


    }

    public void addMessage(String message) {
        // Needs loadSprites to have created the lists.
        messageLines.addElement(message);
        // Each message starts at age 0.
        messageAges.addElement(new Integer(0));
    }

    public void updateMessages() {
        // No lists before a game has started.
        if (messageLines == null) {
            return;
        }
        // With nothing left the counters reset.
        if (messageLines.isEmpty()) {
            visibleMessages = 0;
            messageTick = 0;
            return;
        }
        // A new line becomes visible every 5 ticks.
        if (messageTick % 5 == 0 && visibleMessages < messageLines.size()) {
            visibleMessages++;
        }
        // Ages advance only for visible messages.
        if (visibleMessages > 0) {
            int ttl = ((Integer) messageAges.elementAt(0)).intValue();
            // The oldest message leaves once its age reaches 25, about 26 updates after it
            // appeared.
            if (ttl >= 25) {
                messageLines.removeElementAt(0);
                messageAges.removeElementAt(0);
                visibleMessages--;
            }
            // Only the visible messages age.
            for (int i = 0; i < visibleMessages; i++) {
                int life = ((Integer) messageAges.elementAt(i)).intValue();
                messageAges.setElementAt(new Integer(life + 1), i);
            }
        }
        // The tick drives the 5-tick reveal.
        messageTick++;
    }

    public void drawMessages(Graphics g) {
        // No lists before a game has started.
        if (messageLines == null) {
            return;
        }
        if (messageLines.isEmpty()) {
            return;
        }
        DrawUtil.resetClip(g);
        int x = 3;
        // Lines stack upward from y 270: two 16-pixel lines start at 238.
        int y = 270 - fontHeight * visibleMessages;
        for (int i = 0; i < visibleMessages; i++) {
            // Messages are yellow with a black border.
            GameUtil.drawBorderedString(g, (String) messageLines.elementAt(i), x, y + fontHeight * i,
                    16776960, 0);
        }
    }

    private void drawSeparator(Graphics graphics, int x, int y, int width){
        // Dark lines at 0, 2 and 4 with light and mid lines between, the same palette as drawPanel
        // in decimal.
        graphics.setColor(0);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x, 2 + y, x + width, 2 + y);
        graphics.drawLine(x, 4 + y, x + width, 4 + y);
        graphics.setColor(14803406);
        graphics.drawLine(x, y + 1, x + width, y + 1);
        graphics.setColor(5267288);
        graphics.drawLine(x, y + 3, x + width, y + 3);
    }

    private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        // Same outlines as drawPanel, with a light solid fill instead of the black or translucent
        // one.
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
        // Transforms 0, 2, 1 and 3 are the values of the MIDP Sprite constants drawPanel names.
        GameUtil.drawTransformed(graphics, cornerImage, x, y, 0);
        GameUtil.drawTransformed(graphics, cornerImage, x + width - cornerImage.getWidth(),
                y, 2);
        GameUtil.drawTransformed(graphics, cornerImage, x, y + height - cornerImage.getHeight(),
                1);
        GameUtil.drawTransformed(graphics, cornerImage,
                x + width - cornerImage.getWidth(),
                y + height - cornerImage.getHeight(), 3);
    }

    public void showStripText(String text, byte align, int offset, byte vAlign) {
        // An offset of 0 becomes the default mode 2.
        int adjusted = offset;
        if (adjusted == 0) {
            adjusted = 2;
        }
        // The text is 220 pixels wide.
        textPanel = new TextBlock(text, 220, baseFont, textStyle, align);
        // The box is dialogHeight tall with font-height lines.
        textPanel.layout(dialogHeight, fontHeight, adjusted);
        textPanel.setVerticalAlign(vAlign);
        // The same value sets the layout's last argument and the mode.
        textPanel.setMode(adjusted);
    }

    public void setTint(int color, int alphaPercent) {
        // A negative colour turns the tint off.
        if (color < 0) {
            tintActive = false;
            return;
        }
        tintActive = true;
        // Percentages from 1 to 99 are scaled to 0-255, e.g. 50 gives 127; 0, 100 or more give
        // opaque.
        int alpha255 = 255;
        if (alphaPercent > 0 && alphaPercent < 100) {
            alpha255 = alphaPercent * 255 / 100;
        }
        tintColor = color;
        tintAlpha = alpha255;
    }

    public void clearDialog() {
        // The strip text and its tint go together.
        textPanel = null;
        tintActive = false;
    }

    public void updateDialog() {
        // The strip text updates in every state.
        if (textPanel != null) {
            textPanel.update();
        }
    }

    public void drawDialog(Graphics g) {
        // Nothing is drawn without strip text.
        if (textPanel != null) {
            DrawUtil.resetClip(g);
            if (tintActive) {
                // The tint covers the 120-pixel band at the bottom.
                int panelHeight = dialogHeight + dialogPadding * 2;
                int panelY = 320 - panelHeight;
                // Alpha in the top byte, colour in the rest.
                GameUtil.fillAlphaRect(g, tintAlpha << 24 | tintColor, 0, panelY, 240,
                        panelHeight);
            }

            // The text sits at (10, 210).
            textPanel.draw(g, 10, 320 - dialogHeight - dialogPadding);
        }
    }

    public void setPendingMessage(String text) {
        // null hides the icon and stops flushPendingMessage.
        pendingMessage = text;
    }

    public void drawPendingIcon(Graphics g) {
        // The skip icon sits in the bottom-right corner.
        if (pendingMessage != null) {
            GameUtil.drawTransformed(g, skipIcon, 240 - skipIcon.getWidth() - 5, 320 - skipIcon.getHeight() - 5, 0);
        }
    }

    public void flushPendingMessage() {
        // Key 10 runs the pending script.
        if (pendingMessage != null && DrawUtil.isKeyPressed(10, true)) {
            // The interpreter is told before the new script is queued.
            if (callbackHandler != null) {
                callbackHandler.onDismiss();
            }
            // The queued script, the cleared strip text and the cleared name end the wait
            // together.
            setScriptName(pendingMessage);
            clearDialog();
            setPendingMessage(null);
        }
    }

    public void setBackdrop(Image image, int scrollStep, byte mode) {
        // Elapsed restarts so the fade and scroll begin again.
        backdrop = image;
        backdropScrollStep = scrollStep;
        backdropMode = mode;
        backdropElapsed = 0;
        // State 10 fades the image in and waits for key 10.
        screenState = 10;
    }

    public void setBackdropFromFile(String name, int scrollStep, byte mode) {
        // The mode comes from parseDirection in runCommand, so "u", "d", "l" and "r" give modes 0
        // to 3.
        setBackdrop(GameUtil.loadImage(picDir + name + imageSuffix), scrollStep, mode);
        // Pausing records state 10, which dismissBackdrop reports.
        pauseScript();
    }

    public void advanceBackdrop() {
        // Counted only while an image is set.
        if (backdrop != null) {
            backdropElapsed++;
        }
    }

    public void dismissBackdrop() {
        // Key 10 closes the backdrop and the strip text.
        if (DrawUtil.isKeyPressed(10, true)) {
            backdrop = null;
            clearDialog();
            // savedState 10 matches the pause taken by setBackdropFromFile or showBall.
            savedState = screenState;
            screenState = SCREEN_GAME;
            continueScript();
        }
    }

    public void drawBackdrop(Graphics g) {
        // Nothing is drawn without an image.
        if (backdrop == null) {
            return;
        }

        DrawUtil.resetClip(g);
        DrawUtil.fillScreen(g, 0);
        // The bottom 120 pixels are left for the strip text.
        int panelHeight = dialogHeight + dialogPadding * 2;
        int scrollOffset = 0;
        // Scrolling starts after scrollThreshold frames: at 15 frames, threshold 10 and step 2 the
        // offset is 10.
        if (backdropElapsed > scrollThreshold) {
            scrollOffset = (backdropElapsed - scrollThreshold) * backdropScrollStep;
        }

        int targetX = 0;
        int targetY = 0;

        // modes 0/1 scroll vertically, modes 2/3 scroll horizontally
        if (backdropMode == 0 || backdropMode == 1) {
            // Vertical modes centre the image horizontally.
            targetX = (240 - backdrop.getWidth()) >> 1;
            // An image that fits the 190-pixel window is centred in it without scrolling.
            if (backdrop.getHeight() <= 320 - panelHeight - topMargin) {
                targetY = topMargin + ((320 - panelHeight - topMargin - backdrop.getHeight()) >> 1);
            } else if (backdropMode == 0) {
                // Mode 0 starts at the top and moves up until its bottom meets the window bottom
                // at y 200.
                targetY = topMargin - scrollOffset;
                // A 300-pixel image stops at y -100.
                int minY = 320 - panelHeight - backdrop.getHeight();
                if (targetY < minY) {
                    targetY = minY;
                }
            } else if (backdropMode == 1) {
                // Mode 1 starts bottom-aligned and moves down until its top meets y 10.
                targetY = 320 - panelHeight - backdrop.getHeight() + scrollOffset;
                if (targetY > topMargin) {
                    targetY = topMargin;
                }
            }
        } else if (backdropMode == 2 || backdropMode == 3) {
            // Horizontal modes centre vertically in the 200 pixels above the panel.
            targetY = (320 - panelHeight - backdrop.getHeight()) >> 1;
            // An image no wider than the screen is centred without scrolling.
            if (backdrop.getWidth() <= 240) {
                targetX = (240 - backdrop.getWidth()) >> 1;
            } else if (backdropMode == 2) {
                // Mode 2 moves left until its right edge meets the screen edge.
                targetX = -scrollOffset;
                if (targetX < 240 - backdrop.getWidth()) {
                    targetX = 240 - backdrop.getWidth();
                }
            } else if (backdropMode == 3) {
                // Mode 3 starts right-aligned and moves right until its left edge is at 0.
                targetX = 240 - backdrop.getWidth() + scrollOffset;
                if (targetX > 0) {
                    targetX = 0;
                }
            }
        }

        // The image is clipped to the window between the top margin and the panel.
        g.setClip(0, topMargin, 240, 320 - topMargin - panelHeight);

        // Alpha rises by 2 per frame, so the image is opaque from frame 128.
        int alpha = backdropElapsed * 2;
        if (alpha < 255) {
            GameUtil.drawImageAlpha(g, backdrop, targetX, targetY, 0, alpha);
        } else {
            // Once opaque the image is drawn plainly.
            GameUtil.drawTransformed(g, backdrop, targetX, targetY, 0);
        }

        DrawUtil.resetClip(g);
        // The skip icon marks key 10 as the way out.
        GameUtil.drawTransformed(g, skipIcon, 240 - skipIcon.getWidth() - 5, 320 - skipIcon.getHeight() - 5, 0);
    }

    public void showBall(int ballId, String text) {
        // Optional caption in the strip at the bottom.
        if (text != null) {
            showStripText(text, (byte) 1, 0, (byte) 0);
        }
        // The ball is drawn centred on a copy of the ball background.
        Image bg = GameUtil.loadImage(picDir + "ballbg" + imageSuffix);
        // A mutable image is needed to draw on.
        Image composite = Image.createImage(bg.getWidth(), bg.getHeight());
        Graphics g = composite.getGraphics();
        g.drawImage(bg, 0, 0, GameUtil.textAnchor);
        Image ballImage = GameUtil.loadImage(picDir + "ball" + ballId + imageSuffix);
        g.drawImage(ballImage,
                (bg.getWidth() - ballImage.getWidth()) >> 1,
                (bg.getHeight() - ballImage.getHeight()) >> 1, GameUtil.textAnchor);
        // Mode 0 with step 0 never scrolls.
        setBackdrop(composite, 0, (byte) 0);
        // Pausing records state 10, so dismissBackdrop resumes the script.
        pauseScript();
    }

    public void drawTopDialog(Graphics g) {
        // The task dialog is drawn over the map.
        drawWorld(g);
        if (taskDialog != null) {
            int dialogWidth = taskDialog.getWidth();
            int dialogHeight2 = taskDialog.getHeight();
            int dialogX = (240 - dialogWidth) >> 1;
            // Text and menu are centred together vertically.
            int dialogY = (320 - dialogHeight2 - (taskMenu == null ? 0 : taskMenu.getHeight())) / 2;
            drawPanel(g, dialogX - 10, dialogY - 10,
                    dialogWidth + 20, dialogHeight2 + 20, true);
            DrawUtil.resetClip(g);
            taskDialog.draw(g, dialogX, dialogY);
            if (taskMenu != null) {
                DrawUtil.resetClip(g);
                int menuWidth = taskMenu.getWidth();
                int menuHeight = taskMenu.getHeight();
                int menuX = (240 - menuWidth) >> 1;
                // The menu sits 25 pixels below the text.
                int menuY = dialogY + dialogHeight2 + 25;
                drawPanel(g, menuX - 20, menuY - 10, menuWidth + 40,
                        menuHeight + 20, true);
                drawMenuPanel(g, taskMenu, menuX, menuY, (byte) 0);
            }
        }
    }

    public void drawMidDialog(Graphics g) {
        // Without text the menu sits at y 80.
        int menuY = 80;
        if (midDialog != null) {
            DrawUtil.resetClip(g);
            int dialogWidth = midDialog.getWidth();
            int dialogHeight2 = midDialog.getHeight();
            int dialogX = (240 - dialogWidth) >> 1;
            // Text and menu are centred together vertically.
            int dialogY = (320 - dialogHeight2 - (midPanel == null ? 0 : midPanel.getHeight())) / 2;
            // The menu sits 25 pixels below the text.
            menuY = dialogY + dialogHeight2 + 25;
            drawPanel(g, dialogX - 10, dialogY - 10,
                    dialogWidth + 20, dialogHeight2 + 20, true);
            DrawUtil.resetClip(g);
            midDialog.draw(g, dialogX, dialogY);
        }
        // The menu gets its own panel.
        if (midPanel != null) {
            DrawUtil.resetClip(g);
            int menuWidth = midPanel.getWidth();
            int menuHeight = midPanel.getHeight();
            int menuX = (240 - menuWidth) >> 1;
            drawPanel(g, menuX - 20, menuY - 10, menuWidth + 40,
                    menuHeight + 20, true);
            drawMenuPanel(g, midPanel, menuX, menuY, (byte) 0);
        }
        if (hasChoiceMenu) {}
    }

    public void drawNotice(Graphics g) {
        // Only the first notice is drawn.
        if (noticeVisible) {
            DrawUtil.resetClip(g);
            // The band sits 10 pixels above the bottom.
            int y = 320 - fontHeight - 10;
            // A translucent black band behind the text.
            GameUtil.fillAlphaRect(g, -2013265920, 0, y - 2, 240, fontHeight + 4);
            String text = (String) noticeList.firstElement();
            // The notice enters from the right edge and moves 8 pixels left per noticeScroll step.
            int maxOffset = 240 - 8 * noticeScroll;
            // It moves 8 pixels left per noticeScroll step.
            GameUtil.drawBorderedString(g, text, maxOffset, y, 16777215, -1);
        }
    }

    public void drawDialogBox(Graphics g) {
        // Three layouts by dialogStyle.
        if (modalDialog != null) {
            int x = 0;
            int y = 0;
            DrawUtil.resetClip(g);
            // Style 1 fills the screen, text at (10, 25).
            if (dialogStyle == 1) {
                x = 10;
                y = 25;
                drawPanel(g, 0, 0, 240, 320, false);
                modalDialog.draw(g, x, y);
            } else if (dialogStyle == 2) {
                x = 10;
                // Style 2: a panel fitted to the text, centred vertically.
                y = (320 - modalDialog.getHeight()) / 2 - 10;
                // 10 pixels wider than the text.
                int panelWidth = modalDialog.getWidth() + 10;
                int panelHeight = modalDialog.getHeight() + 20;
                // The footer icon adds its height to the panel.
                if (hasFooterImage) {
                    panelHeight += key0Icon.getHeight();
                }
                drawPanel(g, (240 - panelWidth) / 2, y - 10, panelWidth,
                        panelHeight, true);
                modalDialog.draw(g, x, y);
            } else if (dialogStyle == 0) {
                x = 10;
                y = (320 - modalDialog.getHeight()) / 2 - 10;
                int panelHeight = modalDialog.getHeight() + 20;
                if (hasFooterImage) {
                    panelHeight += key0Icon.getHeight();
                }
                // Style 0 is full width at the same height.
                drawPanel(g, 0, y - 10, 240, panelHeight, true);
                modalDialog.draw(g, x, y);
            }

            // The footer icon sits 5 pixels below the text, centred.
            if (hasFooterImage) {
                int imageX = (240 - key0Icon.getWidth()) >> 1;
                int imageY = y + modalDialog.getHeight() + 5;
                GameUtil.drawTransformed(g, key0Icon, imageX, imageY, 0);
            }
        }
    }

    public void drawPortraitDialog(Graphics g) {
        // The portrait dialog is drawn over the map.
        drawWorld(g);
        // Three lines plus 10 pixels: 58 pixels for a 16-pixel font, at y 262.
        int panelHeight = fontHeight * 3 + 10;
        // The panel is anchored to the bottom.
        int panelY = 320 - panelHeight;
        drawPanel(g, 0, panelY, 240, panelHeight, true);

        if (portraitImage != null) {
            // A flipped portrait is mirrored and placed left; otherwise it is drawn right, both
            // standing on the panel.
            if (iconFlipped) {
                GameUtil.drawTransformed(g, portraitImage, 0, panelY - portraitImage.getHeight(), 2);
            } else {
                GameUtil.drawTransformed(g, portraitImage, 240 - portraitImage.getWidth(),
                        panelY - portraitImage.getHeight(), 0);
            }
        }

        DrawUtil.resetClip(g);
        // The title line is 5 pixels into the panel.
        int titleY = panelY + 5;
        GameUtil.drawString(g, dialogTitle, 10, titleY, 16777215, 255, (byte) 1);
        DrawUtil.resetClip(g);
        // Option rows start one line below the title.
        int y = titleY + fontHeight;
        // No rows are drawn without text.
        if (portraitText != null) {
            // Two option rows are shown at a time, starting at index portraitRow. Rows past the end
            // of the list are skipped.
            for (int i = 0; i < 2; i++) {
                if (portraitRow + i < portraitText.size()) {
                    portraitText.drawItem(g, portraitRow + i, 10, y + fontHeight * i);
                }
            }
        }
    }

    public void setOverlay(int color, int alphaPercent) {
        // A negative colour turns the overlay off.
        if (color < 0) {
            overlayActive = false;
            return;
        }
        overlayActive = true;
        // Same scaling as setTint: 1 to 99 percent maps to 0-255, other values give opaque.
        int alpha255 = 255;
        if (alphaPercent > 0 && alphaPercent < 100) {
            alpha255 = alphaPercent * 255 / 100;
        }
        overlayColor = color;
        overlayAlpha = alpha255;
    }

    public void setFlash(int color, int altColor, int alphaPercent, int duration) {
        // A negative colour or duration stops the flash.
        if (color < 0 || duration < 0) {
            flashActive = false;
            return;
        }
        flashColor = color;
        flashColorAlt = altColor;
        // Same alpha scaling as setTint.
        int alpha255 = 255;
        if (alphaPercent > 0 && alphaPercent < 100) {
            alpha255 = alphaPercent * 255 / 100;
        }
        flashAlpha = alpha255;
        // A duration of 0 flashes until replaced.
        flashDuration = duration;
        flashElapsed = 0;
        flashActive = true;
    }

    public void setWipe(int count, int barSize, int duration, byte direction, byte mode) {
        // A negative count turns the bars off.
        if (count < 0) {
            wipeActive = false;
            return;
        }
        // wipeCount is the top or left bar and wipeBarSize is the bottom or right bar.
        // setFadeOut reuses both values, and the direction, to shrink the bars away.
        wipeCount = count;
        wipeBarSize = barSize;
        wipeDirection = direction;
        wipeMode = mode;
        wipeDuration = duration;
        wipeElapsed = 0;
        wipeActive = true;
    }

    public void setFadeOut(int duration) {
        // Starting a fade-out ends the wipe; the fade reuses its sizes.
        wipeActive = false;
        // A duration of 0 or less cancels the fade.
        if (duration <= 0) {
            fadeOutActive = false;
            return;
        }
        fadeOutDuration = duration;
        fadeOutElapsed = 0;
        fadeOutActive = true;
    }

    public void clearEffects() {
        // Shake is not part of this reset.
        overlayActive = false;
        flashActive = false;
        wipeActive = false;
        fadeOutActive = false;
    }

    public void setShake(int duration, int amplitude, byte direction) {
        // A negative duration stops the shake.
        if (duration < 0) {
            shakeActive = false;
            return;
        }
        // A duration of 0 runs until replaced.
        shakeDuration = duration;
        shakeAmplitude = amplitude;
        shakeDirection = direction;
        shakeElapsed = 0;
        shakeActive = true;
    }

    public void updateShake() {
        // The shake stops after shakeDuration frames.
        if (shakeActive) {
            // A duration of 0 skips the end check.
            if (shakeDuration > 0 && shakeElapsed >= shakeDuration) {
                shakeActive = false;
            }
            shakeElapsed++;
        }
        // alternate the offset sign every frame
        if (shakeActive) {
            if (shakeDirection == 0) {
                // Odd frames give +amplitude and even frames -amplitude, so the view jumps both
                // ways.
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
            // No shake leaves the offsets at 0.
            shakeDx = 0;
            shakeDy = 0;
        }
        // The shake is added to the camera itself. drawWorld restores the camera after drawing, so
        // the offsets never accumulate across frames.
        cameraX += shakeDx;
        cameraY += shakeDy;
        // The shifted camera is applied to the map before it draws.
        currentMap.setCamera(cameraX, cameraY);
    }

    public void drawWorld(Graphics g) {
        // An opaque overlay hides the map, so drawing it is skipped.
        if (!overlayActive || overlayAlpha < 255) {
            if (currentMap == null) {
                return;
            }
            // The camera is saved here because updateShake moves it.
            savedOffsetX = cameraX;
            savedOffsetY = cameraY;
            // The shake applies only to this frame's drawing.
            updateShake();
            // Lower map layer, sprites, upper layer, then the player on top.
            currentMap.drawLower(g, 0, 0);
            drawSprites(g);
            currentMap.drawUpper(g, 0, 0);
            // The player is drawn last so the upper layer does not hide it.
            if (player.visible) {
                player.draw(g, cameraX, cameraY, 0, 0);
            }
            // The camera returns to its unshaken place.
            cameraX = savedOffsetX;
            cameraY = savedOffsetY;
        }
        // Screen effects and reward messages are drawn over the map.
        ScreenEffects.draw(g);
        drawMessages(g);
        // The map title and soft-key bar appear only on the map state.
        if (screenState == SCREEN_GAME) {
            drawTitleAndIcons(g);
        }
        DrawUtil.resetClip(g);
        // The overlay tints the whole screen.
        if (overlayActive) {
            GameUtil.fillAlphaRect(g, overlayAlpha << 24 | overlayColor, 0, 0, 240, 320);
        }
        // The flash ends once flashElapsed reaches its duration.
        if (flashActive) {
            if (flashDuration > 0 && flashElapsed >= flashDuration) {
                flashActive = false;
            }
            flashElapsed++;
        }
        if (flashActive) {
            // With no second colour the flash shows every other frame.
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
        // barSize is the top or left bar and barEnd the bottom or right bar.
        if (wipeActive) {
            int barSize = wipeCount;
            int barEnd = wipeBarSize;
            // A duration of 0 shows the bars at full size at once.
            if (wipeDuration > 0) {
                if (wipeElapsed < wipeDuration) {
                    // Mode 0 grows the bars from nothing: a 60-pixel bar over 30 frames is 30
                    // pixels at frame 15.
                    if (wipeMode == 0) {
                        barSize = wipeCount * wipeElapsed / wipeDuration;
                        barEnd = wipeBarSize * wipeElapsed / wipeDuration;
                    } else {
                        // Mode 1 starts with the bars meeting in the middle and shrinks them to
                        // their final size.
                        int start = 0;
                        if (wipeDirection == 0) {
                            // For 40-pixel bars vertically start is 120, so each bar starts at 160
                            // and ends at 40.
                            start = (320 - wipeCount - wipeBarSize) >> 1;
                        } else if (wipeDirection == 1) {
                            start = (240 - wipeCount - wipeBarSize) >> 1;
                        }
                        int offset = start * wipeElapsed / wipeDuration;
                        // Both bars shrink by the same amount each frame.
                        barSize = wipeCount + (start - offset);
                        barEnd = wipeBarSize + (start - offset);
                    }
                }
                // Elapsed keeps counting after the bars reach their size.
                wipeElapsed++;
            }
            g.setColor(0);
            // Direction 0 draws top and bottom bars, 1 left and right.
            if (wipeDirection == 0) {
                g.fillRect(0, 0, 240, barSize);
                g.fillRect(0, 320 - barEnd, 240, barEnd);
            } else if (wipeDirection == 1) {
                g.fillRect(0, 0, barSize, 320);
                g.fillRect(240 - barEnd, 0, barEnd, 320);
            }
        }
        // The fade shrinks the wipe's bar sizes linearly to nothing.
        if (fadeOutActive && fadeOutDuration > 0) {
            if (fadeOutElapsed < fadeOutDuration) {
                // A 40-pixel bar over 20 frames is 20 pixels at frame 10.
                int i1 = wipeCount - wipeCount * fadeOutElapsed / fadeOutDuration;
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
                // The fade ends after its duration.
                fadeOutActive = false;
            }
            fadeOutElapsed++;
        }
    }

    public void drawSprites(Graphics g) {
        // Nothing to draw or sort.
        if (drawables.isEmpty()) {
            return;
        }
        int size = drawables.size();
        // selection sort by depth key while drawing, so lower sprites are painted first
        for (int i = 0; i < size; i++) {
            // A selection sort runs while drawing: position i takes the lowest remaining depth
            // before it is drawn.
            Sprite sprite = (Sprite) drawables.elementAt(i);
            if (sprite == null) {
                continue;
            }
            // Depth is y plus depthOffset, so lower sprites draw later and overlap higher ones.
            int sortKey = sprite.y + sprite.depthOffset;
            int minIndex = i;
            // The last sprite needs no search.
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
                // The swap stays in drawables, so the next frame starts from a nearly sorted list.
                if (minIndex != i) {
                    Object swapTarget = drawables.elementAt(minIndex);
                    drawables.setElementAt(swapTarget, i);
                    drawables.setElementAt(sprite, minIndex);
                }
            }
            // The sprite now at i is drawn.
            Sprite current = (Sprite) drawables.elementAt(i);
            // While the player is visible, layer-0 sprites are left out here.
            if (player.visible && current.layer == 0) {
                continue;
            }
            // Sprites draw relative to the camera.
            current.draw(g, cameraX, cameraY, 0, 0);
        }
    }

    public void drawTitleAndIcons(Graphics g) {
        // HUD drawing on the full screen.
        DrawUtil.resetClip(g);
        int step = 2;
        int margin = 5;
        // With a 16-pixel font half is 10 frames of sliding.
        int half = (fontHeight + margin) / step;
        int textY = 0;
        boolean showText = true;
        // resumeGame resets this so the title slides in again on each map.
        titleSlideTick++;
        // slide the title in, hold it, then slide it out
        if (titleSlideTick <= half) {
            // Frames 1 to 10 slide from -14 to 4.
            textY = -fontHeight + step * titleSlideTick;
        } else if (titleSlideTick > 50) {
            // After frame 60 the title is gone.
            if (titleSlideTick > 50 + half) {
                showText = false;
            } else {
                // Frames 51 to 60 slide from 3 to -15.
                textY = margin - step * (titleSlideTick - 50);
            }
        } else {
            // Frames 11 to 50 hold at y 5.
            textY = margin;
        }

        // The title text is the map name.
        if (showText) {
            GameUtil.drawString(g, mapFile, 5, textY, 16777215, 0, (byte) 2);
        }
        // The absorb icon appears once dataFlag is set.
        if (dataFlag) {
            int iconX = 65;
            GameUtil.drawTransformed(g, absorbIcon, iconX, 304, 0);
            int textX = iconX + absorbIcon.getWidth() + 2;
            if (allowSpellA || playTime > 0) {}
        }

        // The soft-key buttons sit on the bottom edge.
        int barY = 320 - buttonImage.getHeight();
        // menuIcon holds two frames side by side, each half its width. Swapped softkeys exchange
        // which frame goes on which corner.
        if (DrawUtil.isSoftKeySwapped()) {
            // Swapped soft keys swap the two menuIcon frames.
            GameUtil.drawTransformed(g, buttonImage, 0, barY, 0);
            GameUtil.drawFrame(g, menuIcon, 1, menuIcon.getWidth() >> 1,
                    menuIcon.getHeight(), 0, 4, barY + 3);
            GameUtil.drawTransformed(g, buttonImage, 240 - buttonImage.getWidth(), barY, 0);
            GameUtil.drawFrame(g, menuIcon, 0, menuIcon.getWidth() >> 1,
                    menuIcon.getHeight(), 0, 240 - buttonImage.getWidth() + 4,
                    barY + 3);
        } else {
            // Default: frame 0 on the left button, frame 1 on the right.
            GameUtil.drawTransformed(g, buttonImage, 0, barY, 0);
            GameUtil.drawFrame(g, menuIcon, 0, menuIcon.getWidth() >> 1,
                    menuIcon.getHeight(), 0, 4, barY + 3);
            GameUtil.drawTransformed(g, buttonImage, 240 - buttonImage.getWidth(), barY, 0);
            GameUtil.drawFrame(g, menuIcon, 1, menuIcon.getWidth() >> 1,
                    menuIcon.getHeight(), 0, 240 - buttonImage.getWidth() + 4,
                    barY + 3);
        }
    }

    protected void keyPressed(int paramInt) {
        // The press is recorded by DrawUtil.
        DrawUtil.onKeyDown(paramInt);
        DrawUtil.flushKeys();
    }

    protected void keyReleased(int paramInt) {
        // The release is recorded by DrawUtil.
        DrawUtil.onKeyUp(paramInt);
    }

    // MicroEmulator reports a press as a repeat when it missed the key's release (Shift+8 comes back as 8).
    protected void keyRepeated(int paramInt) {
        // Repeats are mapped to game keys.
        int key = DrawUtil.toGameKey(paramInt);
        // Only a key not recorded as down is replayed as a press, so ordinary repeats of a held
        // key are ignored.
        if (key >= 0 && !DrawUtil.down[key]) {
            keyPressed(paramInt);
        }
    }

    public static boolean isFireHeld() {
        // Each direction helper accepts either of two DrawUtil key codes.
        return DrawUtil.isKeyPressed(4, true) || DrawUtil.isKeyPressed(16, true);
    }

    public static boolean isUpHeld() {
        // Two key codes count as up.
        return DrawUtil.isKeyPressed(0, true) || DrawUtil.isKeyPressed(13, true);
    }

    public static boolean isDownHeld() {
        return DrawUtil.isKeyPressed(1, true) || DrawUtil.isKeyPressed(19, true);
    }

    public static boolean isLeftHeld() {
        return DrawUtil.isKeyPressed(2, true) || DrawUtil.isKeyPressed(15, true);
    }

    public static boolean isRightHeld() {
        return DrawUtil.isKeyPressed(3, true) || DrawUtil.isKeyPressed(17, true);
    }

    public void hideNotify() {
        // Music stops first.
        stopMusic();
        // Hiding the canvas always stops the music. gamePaused is set to true in every state except
        // 31 and is never cleared here.
        if (screenState != 31) {
            gamePaused = true;
        }
    }

    // Parses "a,b,...;c,d,..." into a matrix indexed [column][row]
    public short[][] parseShortMatrix(String str) {
        // Each ';' group becomes one column: "1,2,3;4,5,6" gives matrix[0] = {1, 4}, matrix[1] =
        // {2, 5}, matrix[2] = {3, 6}.
        String[] rows = GameUtil.split(str, ';');
        String[] firstRow = GameUtil.split(rows[0], ',');
        // The first group's length sets how many fields each group may have.
        short[][] matrix = new short[firstRow.length][rows.length];
        for (int i = 0; i < rows.length; i++) {
            String[] cells = GameUtil.split(rows[i], ',');
            for (int j = 0; j < cells.length; j++) {
                // Transposed, so callers read field j of every group from matrix[j].
                matrix[j][i] = Short.parseShort(cells[j]);
            }
        }
        return matrix;
    }

    public short[] parseShortArray(String str) {
        // Comma-separated shorts, e.g. "3,-1,7" gives {3, -1, 7}.
        String[] parts = GameUtil.split(str, ',');
        short[] result = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Short.parseShort(parts[i]);
        }
        return result;
    }

    public byte[] parseByteArray(String str) {
        // Comma-separated bytes, each within -128 to 127.
        String[] parts = GameUtil.split(str, ',');
        byte[] result = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Byte.parseByte(parts[i]);
        }
        return result;
    }

    public void loadRoleTable(String resourcePath) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(resourcePath);
            dis = new DataInputStream(is);
            // A count, then that many records in a fixed field order.
            int count = dis.readInt();
            roleTable = new ActorData[count];
            for (int i = 0; i < count; i++) {
                roleTable[i] = new ActorData();
                roleTable[i].id = dis.readShort();
                roleTable[i].name = dis.readUTF();
                roleTable[i].description = dis.readUTF();
                // tags and frameNames are ';'-separated lists.
                roleTable[i].tags = GameUtil.split(dis.readUTF(), ';');
                roleTable[i].spriteName = dis.readUTF();
                roleTable[i].frameNames = GameUtil.split(dis.readUTF(), ';');
                roleTable[i].level = dis.readByte();
                roleTable[i].hp = dis.readShort();
                roleTable[i].mp = dis.readShort();
                roleTable[i].attack = dis.readShort();
                roleTable[i].defense = dis.readShort();
                roleTable[i].speed = dis.readShort();
                roleTable[i].growth = dis.readByte();
                roleTable[i].rank = dis.readByte();
                roleTable[i].cost = dis.readShort();
                roleTable[i].element = dis.readByte();
                roleTable[i].race = dis.readByte();
                roleTable[i].type = dis.readByte();
                roleTable[i].flag = dis.readByte();
                roleTable[i].sortOrder = dis.readByte();
                // ';'-separated skill rows, each a comma list of shorts.
                String skillData = dis.readUTF();
                String[] tokens = GameUtil.split(skillData, ';');
                // The last token is not parsed: three tokens give two skill rows.
                roleTable[i].skillRows = new short[tokens.length - 1][];
                for (int j = 0; j < tokens.length - 1; j++) {
                    roleTable[i].skillRows[j] = parseShortArray(tokens[j]);
                }
            }
        } catch (Exception e) {
            GameUtil.logException(e);
        } finally {
            // The streams are closed whatever happened above.
            try {
                if (dis != null) { dis.close(); dis = null; }
            } catch (Exception e) { GameUtil.logException(e); }
            try {
                if (is != null) { is.close(); is = null; }
            } catch (Exception e) { GameUtil.logException(e); }
        }
    }

    public void loadNpcTable(String resourcePath) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(resourcePath);
            dis = new DataInputStream(is);
            // A count, then id, name, description, tags and two bytes per record.
            int count = dis.readInt();
            npcTable = new ItemData[count];
            for (int i = 0; i < count; i++) {
                npcTable[i] = new ItemData();
                npcTable[i].id = dis.readShort();
                npcTable[i].name = dis.readUTF();
                npcTable[i].description = dis.readUTF();
                npcTable[i].tags = GameUtil.split(dis.readUTF(), ';');
                npcTable[i].category = dis.readByte();
                npcTable[i].rarity = dis.readByte();
            }
        } catch (Exception e) {
            GameUtil.logException(e);
        } finally {
            try {
                if (dis != null) { dis.close(); dis = null; }
            } catch (Exception e) { GameUtil.logException(e); }
            try {
                if (is != null) { is.close(); is = null; }
            } catch (Exception e) { GameUtil.logException(e); }
        }
    }

    public void loadEnemyTable(String resourcePath) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(resourcePath);
            dis = new DataInputStream(is);
            int count = dis.readInt();
            enemyTable = new NpcData[count];
            for (int i = 0; i < count; i++) {
                enemyTable[i] = new NpcData();
                enemyTable[i].id = dis.readShort();
                // The first string is read and not kept.
                dis.readUTF(); // read and discarded
                enemyTable[i].name = dis.readUTF();
                // ';'-separated lines for the enemy.
                String dialogue = dis.readUTF();
                enemyTable[i].lines = GameUtil.split(dialogue, ';');
                enemyTable[i].hp = dis.readShort();
                enemyTable[i].attack = dis.readShort();
                enemyTable[i].defense = dis.readShort();
                enemyTable[i].speed = dis.readShort();
                enemyTable[i].exp = dis.readShort();
                enemyTable[i].gold = dis.readShort();
                enemyTable[i].mp = dis.readShort();
                enemyTable[i].level = dis.readByte();
                enemyTable[i].element = dis.readByte();
                enemyTable[i].race = dis.readByte();
                enemyTable[i].type = dis.readByte();
                enemyTable[i].flag = dis.readByte();
                enemyTable[i].mobility = dis.readByte();
                String skillData = dis.readUTF();
                // ';'-separated "id,level" pairs, e.g. "3,1;5,2" gives ids {3, 5} and levels {1,
                // 2}.
                String[] tokens = GameUtil.split(skillData, ';');
                enemyTable[i].skillIds = new byte[tokens.length];
                enemyTable[i].skillLevels = new byte[tokens.length];
                for (int j = 0; j < tokens.length; j++) {
                    // Each pair is parsed twice, once per field.
                    enemyTable[i].skillIds[j] = parseByteArray(tokens[j])[0];
                    enemyTable[i].skillLevels[j] = parseByteArray(tokens[j])[1];
                }
                enemyTable[i].dropRate = dis.readByte();
                // Only 1 marks a boss.
                int bossFlag = dis.readByte();
                if (bossFlag == 1) {
                    enemyTable[i].boss = true;
                } else {
                    enemyTable[i].boss = false;
                }
            }
        } catch (Exception e) {
            GameUtil.logException(e);
        } finally {
            try {
                if (dis != null) { dis.close(); dis = null; }
            } catch (Exception e) { GameUtil.logException(e); }
            try {
                if (is != null) { is.close(); is = null; }
            } catch (Exception e) { GameUtil.logException(e); }
        }
    }

    public void loadSkillTable(String resourcePath) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(resourcePath);
            dis = new DataInputStream(is);
            // Field order is fixed by the resource.
            int count = dis.readInt();
            skillTable = new SkillData[count];
            for (int i = 0; i < count; i++) {
                skillTable[i] = new SkillData();
                skillTable[i].id = dis.readShort();
                skillTable[i].name = dis.readUTF();
                skillTable[i].description = dis.readUTF();
                skillTable[i].tags = GameUtil.split(dis.readUTF(), ';');
                skillTable[i].kind = dis.readByte();
                skillTable[i].target = dis.readByte();
                skillTable[i].mpCost = dis.readShort();
                skillTable[i].power = dis.readShort();
                skillTable[i].range = dis.readByte();
                skillTable[i].element = dis.readByte();
                skillTable[i].hits = dis.readByte();
                skillTable[i].accuracy = dis.readByte();
                skillTable[i].flags = dis.readByte();
                skillTable[i].duration = dis.readShort();
                skillTable[i].level = dis.readByte();
                skillTable[i].cooldown = dis.readShort();
                skillTable[i].stat1 = dis.readByte();
                skillTable[i].stat2 = dis.readByte();
                skillTable[i].value = dis.readInt();
                skillTable[i].maxLevel = dis.readByte();
                skillTable[i].sortOrder = dis.readByte();
                // A closing string is read and not kept.
                dis.readUTF(); // read and discarded
            }
        } catch (Exception e) {
            GameUtil.logException(e);
        } finally {
            try {
                if (dis != null) { dis.close(); dis = null; }
            } catch (Exception e) { GameUtil.logException(e); }
            try {
                if (is != null) { is.close(); is = null; }
            } catch (Exception e) { GameUtil.logException(e); }
        }
    }

    public void loadGoodsTable(String resourcePath) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(resourcePath);
            dis = new DataInputStream(is);
            // Field order is fixed by the resource.
            int count = dis.readInt();
            goodsTable = new QuestData[count];
            for (int i = 0; i < count; i++) {
                goodsTable[i] = new QuestData();
                goodsTable[i].id = dis.readShort();
                goodsTable[i].name = dis.readUTF();
                goodsTable[i].category = dis.readByte();
                goodsTable[i].minLevel = dis.readShort();
                goodsTable[i].npcId = dis.readByte();
                goodsTable[i].rewardExp = dis.readShort();
                goodsTable[i].rewardSilver = dis.readShort();
                goodsTable[i].rewardItem = dis.readShort();
                goodsTable[i].rewardType = dis.readByte();
                goodsTable[i].rewardAmount = dis.readShort();
                goodsTable[i].flagA = dis.readByte();
                goodsTable[i].flagB = dis.readByte();
                goodsTable[i].flagC = dis.readByte();
                // Three flag bytes: any nonzero value means true.
                if (dis.readByte() == 0) {
                    goodsTable[i].autoAccept = false;
                } else {
                    goodsTable[i].autoAccept = true;
                }
                if (dis.readByte() == 0) {
                    goodsTable[i].hidden = false;
                } else {
                    goodsTable[i].hidden = true;
                }
                if (dis.readByte() == 0) {
                    goodsTable[i].failable = false;
                } else {
                    goodsTable[i].failable = true;
                }
                goodsTable[i].stage = dis.readByte();
                goodsTable[i].description = dis.readUTF();
            }
        } catch (Exception e) {
            GameUtil.logException(e);
        } finally {
            try {
                if (dis != null) { dis.close(); dis = null; }
            } catch (Exception e) { GameUtil.logException(e); }
            try {
                if (is != null) { is.close(); is = null; }
            } catch (Exception e) { GameUtil.logException(e); }
        }
    }

    public void loadEquipmentTable(String resourcePath) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(resourcePath);
            dis = new DataInputStream(is);
            // Field order is fixed by the resource.
            int count = dis.readInt();
            equipmentTable = new Hero[count];
            for (int i = 0; i < count; i++) {
                equipmentTable[i] = new Hero();
                equipmentTable[i].id = dis.readShort();
                equipmentTable[i].name = dis.readUTF();
                equipmentTable[i].job = dis.readByte();
                equipmentTable[i].gender = dis.readByte();
                equipmentTable[i].maxHp = dis.readShort();
                equipmentTable[i].level = dis.readByte();
                equipmentTable[i].maxMp = dis.readShort();
                equipmentTable[i].attack = dis.readShort();
                equipmentTable[i].defense = dis.readShort();
                equipmentTable[i].speed = dis.readShort();
                equipmentTable[i].element = dis.readByte();
                equipmentTable[i].race = dis.readByte();
                equipmentTable[i].rank = dis.readByte();
                equipmentTable[i].growth = dis.readByte();
                equipmentTable[i].expNeeded = dis.readShort();
                equipmentTable[i].cost = dis.readShort();
                equipmentTable[i].portrait = dis.readByte();
                equipmentTable[i].introText = dis.readUTF();
            }
        } catch (Exception e) {
            GameUtil.logException(e);
        } finally {
            try {
                if (dis != null) { dis.close(); dis = null; }
            } catch (Exception e) { GameUtil.logException(e); }
            try {
                if (is != null) { is.close(); is = null; }
            } catch (Exception e) { GameUtil.logException(e); }
        }
    }

    public void loadDropTable(String resourcePath) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(resourcePath);
            dis = new DataInputStream(is);
            // Field order is fixed by the resource.
            int count = dis.readInt();
            drops = new MapSpawnData[count];
            for (int i = 0; i < count; i++) {
                drops[i] = new MapSpawnData();
                drops[i].id = dis.readShort();
                drops[i].silverBase = dis.readInt();
                drops[i].silverRange = dis.readByte();
                drops[i].expBase = dis.readShort();
                drops[i].expRange = dis.readByte();
                // "x,y;x,y" pairs: "10,20;30,40" gives spawnXs {10, 30} and spawnYs {20, 40}.
                String spawnData = dis.readUTF();
                short[][] spawnMatrix = parseShortMatrix(spawnData);
                drops[i].spawnXs = spawnMatrix[0];
                drops[i].spawnYs = spawnMatrix[1];
                // Exits use the same pair format.
                String warpData = dis.readUTF();
                short[][] warpMatrix = parseShortMatrix(warpData);
                drops[i].exitXs = warpMatrix[0];
                drops[i].exitYs = warpMatrix[1];
            }
        } catch (Exception e) {
            GameUtil.logException(e);
        } finally {
            try {
                if (dis != null) { dis.close(); dis = null; }
            } catch (Exception e) { GameUtil.logException(e); }
            try {
                if (is != null) { is.close(); is = null; }
            } catch (Exception e) { GameUtil.logException(e); }
        }
    }

    public void loadTaskTable(String path) {
        try {
            // A count, then the task records in a fixed order.
            InputStream input = this.getClass().getResourceAsStream(path);
            DataInputStream data = new DataInputStream(input);
            int count = data.readInt();
            taskTemplates = new TaskTemplate[count];

            for (int index = 0; index < count; ++index) {
                taskTemplates[index] = new TaskTemplate();
                taskTemplates[index].id = data.readShort();
                taskTemplates[index].name = data.readUTF();
                taskTemplates[index].description = data.readUTF();
                taskTemplates[index].type = data.readByte();
                // A 0 byte marks a main quest, any other value a side quest.
                if (data.readByte() == 0) {
                    taskTemplates[index].mainQuest = true;
                } else {
                    taskTemplates[index].mainQuest = false;
                }

                // Needed items as "id,count" pairs, split into ids and counts.
                short[][] matrix = this.parseShortMatrix(data.readUTF());
                taskTemplates[index].needIds = matrix[0];
                taskTemplates[index].needCounts = matrix[1];
                taskTemplates[index].rewardExp = data.readShort();
                taskTemplates[index].rewardMoney = data.readShort();
                matrix = this.parseShortMatrix(data.readUTF());
                taskTemplates[index].rewardIds = matrix[0];
                taskTemplates[index].rewardCounts = matrix[1];
                matrix = this.parseShortMatrix(data.readUTF());
                taskTemplates[index].lossIds = matrix[0];
                taskTemplates[index].lossCounts = matrix[1];
                taskTemplates[index].endText = data.readUTF();
            }

            // The streams are closed after the last record.
            data.close();
            input.close();
        } catch (Exception ex) {
            GameUtil.logException(ex);
        }

    }

    public void loadBonusTable(String path) {
        InputStream input = null;
        DataInputStream data = null;

        try {
            input = this.getClass().getResourceAsStream(path);
            data = new DataInputStream(input);
            // A count, then stat bonus records in a fixed order.
            int count = data.readInt();
            statBonuses = new StatBonus[count];

            for (int index = 0; index < count; ++index) {
                statBonuses[index] = new StatBonus();
                statBonuses[index].id = data.readShort();
                statBonuses[index].name = data.readUTF();
                statBonuses[index].hp = data.readShort();
                statBonuses[index].mp = data.readShort();
                statBonuses[index].attack = data.readShort();
                statBonuses[index].defense = data.readShort();
                statBonuses[index].speed = data.readShort();
                statBonuses[index].luck = data.readShort();
                statBonuses[index].type = data.readByte();
                statBonuses[index].target = data.readByte();
                statBonuses[index].price = data.readShort();
                statBonuses[index].description = data.readUTF();
            }
        } catch (Exception ex) {
            GameUtil.logException(ex);
        } finally {
            try {
                if (data != null) {
                    data.close();
                    data = null;
                }
            } catch (Exception ex) {
                GameUtil.logException(ex);
            }

            try {
                if (input != null) {
                    input.close();
                    input = null;
                }
            } catch (Exception ex) {
                GameUtil.logException(ex);
            }

        }

    }

    public static ActorData findRole(int id) {
        // Linear scan by id; null when the id is missing.
        for (int index = 0; index < roleTable.length; ++index) {
            if (roleTable[index].id == id) {
                return roleTable[index];
            }
        }

        return null;
    }

    public static ItemData findNpcTemplate(int id) {
        for (int index = 0; index < npcTable.length; ++index) {
            if (npcTable[index].id == id) {
                return npcTable[index];
            }
        }

        return null;
    }

    public static NpcData findEnemy(int id) {
        for (int index = 0; index < enemyTable.length; ++index) {
            if (enemyTable[index].id == id) {
                return enemyTable[index];
            }
        }

        return null;
    }

    public static SkillData findSkillType(int id) {
        for (int index = 0; index < skillTable.length; ++index) {
            if (skillTable[index].id == id) {
                return skillTable[index];
            }
        }

        return null;
    }

    public static QuestData findGoods(int id) {
        for (int index = 0; index < goodsTable.length; ++index) {
            if (goodsTable[index].id == id) {
                return goodsTable[index];
            }
        }

        return null;
    }

    public static Hero findEquipment(int id) {
        for (int index = 0; index < equipmentTable.length; ++index) {
            if (equipmentTable[index].id == id) {
                return equipmentTable[index];
            }
        }

        return null;
    }

    public static MapSpawnData findDrop(int id) {
        for (int index = 0; index < drops.length; ++index) {
            if (drops[index].id == id) {
                return drops[index];
            }
        }

        return null;
    }

    public static TaskTemplate findTaskById(int id) {
        for (int index = 0; index < taskTemplates.length; ++index) {
            if (taskTemplates[index].id == id) {
                return taskTemplates[index];
            }
        }

        return null;
    }

    public Hero addEquipment(int id, int amount) {
        // An unknown id changes nothing and returns null.
        Hero equipment = findEquipment(id);
        if (equipment != null) {
            // The amount is passed as is; showEquipmentMessage uses negative amounts for losses.
            bag.add(equipment, amount);
        }

        return equipment;
    }

    public int getEquipmentCount(int id) {
        Hero equipment = findEquipment(id);
        // An unknown id counts as 0.
        return equipment == null ? 0 : bag.count(equipment);
    }

    public QuestData addGoods(int id, int amount) {
        QuestData goods = findGoods(id);
        if (goods != null) {
            bag.add(goods, amount);
        }

        return goods;
    }

    public int getGoodsCount(int id) {
        QuestData goods = findGoods(id);
        return goods == null ? 0 : bag.count(goods);
    }

    public void changeSilver(int id) {
        // showGainMessage passes the signed silver amount here.
        bag.remove(id);
    }

    public Buff getTask(int taskId) {
        // A task id not in the templates gives null.
        TaskTemplate template = findTaskById(taskId);
        // Creates the entry if the task is not listed yet.
        return template == null ? null : this.getOrCreateTask(template);
    }

    // returns the existing entry for the task, or adds a new one at the front of the list
    public Buff getOrCreateTask(TaskTemplate template) {
        // Found by template id.
        Buff entry = null;

        for (int index = 0; index < taskEntries.size(); ++index) {
            entry = (Buff) taskEntries.elementAt(index);
            if (entry.task.id == template.id) {
                return entry;
            }
        }

        entry = new Buff(template);
        // New entries go first, which saveGame and loadGame rely on to keep the order.
        taskEntries.insertElementAt(entry, 0);
        return entry;
    }

    public void updateTask(int taskId, boolean notify) {
        // The task is listed even when no dialog is shown.
        Buff entry = this.getTask(taskId);

        // The update dialog pauses the script in state 9.
        if (notify && entry != null) {
            this.showDialog("\u66F4\u65B0\u4EFB\u52a1\uFF1A" + entry.task.name, (byte) 0, (byte) 0, false);
            this.pauseScript();
        }

    }

    public Buff takeTask(int taskId) {
        // An unknown id gives null.
        TaskTemplate template = findTaskById(taskId);
        return template == null ? null : this.removeTask(template);
    }

    public Buff removeTask(TaskTemplate template) {
        // Only the first entry with the id is removed.
        for (int index = 0; index < taskEntries.size(); ++index) {
            Buff entry = (Buff) taskEntries.elementAt(index);
            if (entry.task.id == template.id) {
                // The removed entry is returned to the caller.
                taskEntries.removeElementAt(index);
                return entry;
            }
        }

        return null;
    }

    public Buff startTask(int taskId) {
        // Only listed tasks are marked.
        Buff entry = this.findTaskEntry(taskId);
        if (entry != null) {
            // State 1 marks a started task.
            entry.state = 1;
        }

        return entry;
    }

    public Buff finishTask(int taskId) {
        Buff entry = this.findTaskEntry(taskId);
        if (entry != null) {
            // State 2 marks a finished task.
            entry.state = 2;
        }

        return entry;
    }

    public void completeTask(int taskId, boolean notify) {
        Buff entry = this.finishTask(taskId);
        // The completion dialog pauses the script in state 9.
        if (notify && entry != null) {
            this.showDialog("\u5B8C\u6210\u4EFB\u52a1\uFF1A" + entry.task.name, (byte) 0, (byte) 0, false);
            this.pauseScript();
        }

    }

    public Buff findTaskEntry(int taskId) {
        // Unlike getTask, this does not create entries.
        for (int index = 0; index < taskEntries.size(); ++index) {
            Buff entry = (Buff) taskEntries.elementAt(index);
            if (entry.task.id == taskId) {
                return entry;
            }
        }

        return null;
    }

    public byte getTaskState(int taskId) {
        Buff entry = this.findTaskEntry(taskId);
        // -1 for a task not listed.
        return entry == null ? -1 : entry.state;
    }

    public void clearNpcLists() {
        // Both lists are emptied; the player must be added back.
        drawables.removeAllElements();
        sceneObjects.removeAllElements();
    }

    public void addSceneObject(Sprite sprite) {
        // New objects join at the end; findNpc searches from there.
        sceneObjects.addElement(sprite);
    }

    public void addMember(int roleId) {
        try {
            // Checked exceptions are rethrown unchecked below.
            boolean found = false;

            // A role already in the party is not added again.
            for (int index = 0; index < party.size(); ++index) {
                if (((Actor) party.elementAt(index)).id == roleId) {
                    found = true;
                    break;
                }
            }

            // A roleId already in party is ignored, so each roleId appears at most once.
            if (!found) {
                ActorData sort = findRole(roleId);
                if (sort == null) {
                    // An unknown roleId is raised as an exception rather than silently skipped.
                    throw new Exception("No Such SortID: " + roleId);
                } else {
                    Actor role = null;
                    boolean reused = false;
                    // A role parked by removeMember is reused and taken out of the pool, so it is never
                    // in both lists at once.
                    if (!formerMembers.isEmpty()) {
                        for (int index = 0; index < formerMembers.size(); ++index) {
                            Actor candidate = (Actor) formerMembers.elementAt(index);
                            if (candidate.id == roleId) {
                                role = candidate;
                                formerMembers.removeElementAt(index);
                                reused = true;
                                break;
                            }
                        }
                    }

                    if (!reused) {
                        role = new Actor(sort);
                    }

                    party.addElement(role);
                }
            }
        } catch (Throwable thrown) {
            // Passed on through rethrowUnchecked.
            throw rethrowUnchecked(thrown);
        }
    }

    public void addToParty(Actor role) {
        // Keeps party free of duplicate ids.
        boolean found = false;

        for (int index = 0; index < party.size(); ++index) {
            if (((Actor) party.elementAt(index)).id == role.id) {
                found = true;
                break;
            }
        }

        // Duplicates are skipped silently.
        if (!found) {
            party.addElement(role);
        }

    }

    public void removeMember(int roleId) {
        // Only the first match is removed.
        boolean found = false;

        int index;
        for (index = 0; index < party.size(); ++index) {
            if (((Actor) party.elementAt(index)).id == roleId) {
                found = true;
                break;
            }
        }

        // An id not in the party changes nothing.
        if (found) {
            Actor role = (Actor) party.elementAt(index);

            // The slot count comes from the player's equipment array.
            for (int slot = 0; slot < this.player.equipment.length; ++slot) {
                if (role.equipment[slot] != null) {
                    // Each equipped piece goes back to the bag and the slot is emptied.
                    bag.add(role.equipment[slot], 1);
                    role.setEquipment(slot, null);
                }
            }

            // The removed role is parked in formerMembers rather than discarded, so addMember can bring
            // back the same object for this roleId.
            formerMembers.addElement(role);
            // The member leaves only after its equipment is returned.
            party.removeElementAt(index);
        }

    }

    public Player findNpc(int npcId) {
        // Negative ids mean no unit.
        if (npcId < 0) {
            return null;
        } else if (npcId == 0) {
            return this.player;
        } else {
            // Searched from the newest, so the last spawned sprite with a repeated id wins.
            for (int index = sceneObjects.size() - 1; index >= 0; --index) {
                Sprite sprite = (Sprite) sceneObjects.elementAt(index);
                if (sprite != null && sprite instanceof Player) {
                    Player npc = (Player) sprite;
                    if (npc.npcId == npcId) {
                        return npc;
                    }
                }
            }

            // A missing id is printed and gives null.
            System.out.println("No Such Npc: " + npcId);
            return null;
        }
    }

    public boolean spawnNpc(int npcId, int roleId, byte direction, int x, int y, String label) {
        try {
            // The template comes from npcTable.
            ItemData template = findNpcTemplate(roleId);
            if (template == null) {
                // An unknown template id is raised as an exception.
                throw new Exception("No Such SortID: " + roleId);
            } else {
                return this.spawnNpcOfSort(npcId, template, direction, x, y, label);
            }
        } catch (Throwable thrown) {
            // Passed on unchecked.
            throw rethrowUnchecked(thrown);
        }
    }

    public boolean spawnNpcOfSort(int npcId, ItemData template, byte direction, int x, int y, String label) {
        // The new sprite is placed at (x, y) facing direction.
        Player npc = new Player(npcId, template, x, y, direction);
        this.setNpcLabel(npc, label);
        this.addSceneObject(npc);
        // false makes spawnNpcOrPause pause the script.
        return npc.loaded;
    }

    public void showDialog(String text, byte align, byte style, boolean footer) {
        // Not quick-closing.
        this.showDialogFull(text, align, style, footer, false);
    }

    // shows the dialog at once, or queues it behind the one already open
    public void showDialogFull(String text, byte align, byte style, boolean footer, boolean quick) {
        // Text is laid out 220 pixels wide.
        TextBlock block = new TextBlock(text, 220, baseFont, whiteStyle, align);
        // Style 0 shows up to five lines and scrolls when there are more.
        if (style == 0) {
            int maxLines = 5;
            if (block.lineCount() <= maxLines) {
                // Up to five lines fit exactly.
                block.layout(fontHeight * block.lineCount(), fontHeight, 0);
            } else {
                // Longer text shows five lines at a time.
                block.layout(fontHeight * maxLines, fontHeight, 2);
            }
        } else if (style == 2) {
            // Style 2 fits the text up to 310 pixels, then scrolls.
            if (baseFont.getHeight() * block.lineCount() > 310) {
                block.layout(310, baseFont.getHeight(), 2);
            } else {
                block.layout(baseFont.getHeight() * block.lineCount(), baseFont.getHeight(), 0);
            }
        } else if (style == 1) {
            // Style 1 uses a fixed 270-pixel box.
            block.layout(270, fontHeight, 2);
        }

        // The first dialog shows at once.
        if (this.modalDialog == null) {
            this.modalDialog = block;
            this.dialogStyle = style;
            this.hasFooterImage = footer;
            this.quickClose = quick;
            // Quick close sets the text's mode to 2.
            if (this.quickClose) {
                this.modalDialog.setMode(2);
            }
        } else {
            // Later dialogs queue with three flags each, read back in the same order by
            // updateModalDialog.
            this.dialogQueue.addElement(block);
            this.dialogFlags.addElement(new Byte(style));
            this.dialogFlags.addElement(new Boolean(footer));
            this.dialogFlags.addElement(new Boolean(quick));
        }

        // Repeat calls keep the state from before the first dialog.
        if (screenState != 9) {
            this.previousState = screenState;
        }

        // State 9 shows the dialog.
        screenState = 9;
    }

    public void updatePortraitDialog() {
        // Each fire or down press advances two rows.
        if (this.portraitText != null && (isFireHeld() || isDownHeld())) {
            // Advances 2 per update, and only while fire or down is held. A length of 30 therefore ends
            // after 15 held updates.
            this.portraitRow += 2;
            // Once past the last row the dialog closes.
            if (this.portraitRow >= this.portraitText.size()) {
                // The portrait is cleared with the dialog.
                this.portraitImage = null;
                this.portraitText.finish();
                DrawUtil.clearKeys();
                // Same ordering as in updateModalDialog: save the state being left, switch to state 5, then
                // try to resume the script.
                this.savedState = screenState;
                screenState = SCREEN_GAME;
                this.continueScript();
            }
        }

    }

    public void updateModalDialog() {
        // Nothing happens without a dialog.
        if (this.modalDialog != null) {
            boolean closed = false;
            // With a footer icon only key 11 closes it.
            if (this.hasFooterImage) {
                // With a footer image only key 11 closes the dialog. Otherwise key 10 or holding fire
                // closes it.
                if (DrawUtil.isKeyPressed(11, true)) {
                    closed = true;
                }
            } else if (DrawUtil.isKeyPressed(10, true) || isFireHeld()) {
                closed = true;
            }

            // Closing shows the next queued dialog or returns.
            if (closed) {
                this.modalDialog = null;
                // With nothing queued the state before the dialogs returns.
                if (this.dialogQueue.isEmpty()) {
                    // savedState 9 matches the pause taken by showMessage and the notify dialogs.
                    this.savedState = screenState;
                    screenState = this.previousState;
                    this.continueScript();
                } else {
                    // The next block takes the dialog's place.
                    this.modalDialog = (TextBlock) this.dialogQueue.firstElement();
                    this.dialogQueue.removeElementAt(0);
                    // Flags come back in the order queued: style, footer, quick.
                    this.dialogStyle = (Byte) this.dialogFlags.firstElement();
                    this.dialogFlags.removeElementAt(0);
                    this.hasFooterImage = (Boolean) this.dialogFlags.firstElement();
                    this.dialogFlags.removeElementAt(0);
                    this.quickClose = (Boolean) this.dialogFlags.firstElement();
                    this.dialogFlags.removeElementAt(0);
                    // The queued quick flag sets mode 2 as for the first dialog.
                    if (this.quickClose) {
                        this.modalDialog.setMode(2);
                    }
                }
            }
        }

    }

    public Sprite2 buildImageSet(String folder, String name, String[] imageNames) {
        // The .a2 file is named after the set.
        String dataPath = folder + name + ".a2";
        String[] imagePaths = new String[imageNames.length];

        for (int index = 0; index < imagePaths.length; ++index) {
            // Images are in the same folder: "/action/" with "eff12" gives "/action/eff12.png".
            imagePaths[index] = folder + imageNames[index] + imageSuffix;
        }

        // Data and images are loaded together.
        return Sprite2.load(dataPath, imagePaths);
    }

    public void startWait(int frames) {
        // Keys are dropped so the wait is not cut short.
        DrawUtil.clearKeys();
        this.waitCount = 0;
        this.waitLimit = frames;
        // State 11 counts frames in updateWait.
        screenState = 11;
    }

    public void setMapText(int tileX, int tileY, String text) {
        // The key is the row-major tile index: on a 40-column map tile (3, 2) is 83.
        Integer key = new Integer(tileY * currentMap.columns + tileX);
        // Null or empty text removes the script.
        if (text == null) {
            this.mapTexts.remove(key);
        } else if (text.length() == 0) {
            this.mapTexts.remove(key);
        } else {
            // A later call for the same tile replaces it.
            this.mapTexts.put(key, text);
        }
    }

    public void setMapTextArea(int left, int top, int right, int bottom, String text) {
        // Both bounds are inclusive.
        for (int tileX = left; tileX <= right; ++tileX) {
            for (int tileY = top; tileY <= bottom; ++tileY) {
                this.setMapText(tileX, tileY, text);
            }
        }

    }

    public String getMapText(int tileX, int tileY) {
        // Same index as setMapText.
        Integer key = new Integer(tileY * currentMap.columns + tileX);
        return (String) this.mapTexts.get(key);
    }

    public void setNpcText(int npcId, String label) {
        // An unknown id is ignored.
        Player npc = this.findNpc(npcId);
        if (npc != null) {
            this.setNpcLabel(npc, label);
        }

    }

    public void setNpcLabel(Player npc, String label) {
        // An empty label is stored as null, so the unit has no script.
        if (label != null && label.length() == 0) {
            label = null;
        }

        // Fire runs this script when talking to the unit.
        npc.scriptName = label;
    }

    public void setNpcValue(int npcId, int value) {
        // An unknown id is ignored.
        Player npc = this.findNpc(npcId);
        if (npc != null) {
            npc.value = value;
        }

    }

    public void setTile(int tileX, int tileY, boolean flag, boolean record) {
        // Nothing happens before a map exists.
        if (currentMap != null) {
            currentMap.setTile(tileX, tileY, flag);

            // Recorded changes go into tileRecords.
            if (record) {
                int flagValue = flag ? 1 : 0;
                int[] change = new int[] { tileX, tileY, flagValue };
                this.tileRecords.addElement(change);
            }
        }

    }

    public void setTileAndRecord(int tileX, int tileY, boolean flag) {
        // Used by opcode 97.
        this.setTile(tileX, tileY, flag, true);
    }

    public void setScriptName(String name) {
        // The name is picked up by run on the next frame.
        this.scriptFile = name;
        // Names without ".s" get it appended: "town" becomes "town.s".
        if (this.scriptFile != null && this.scriptFile.indexOf(".s") < 0) {
            this.scriptFile = this.scriptFile + ".s";
        }

    }

    public boolean pauseScript() {
        // Without an interpreter nothing is paused.
        if (this.callbackHandler != null) {
            // The state at pause time is what continueScript later compares.
            this.pausedState = screenState;
            this.callbackHandler.pause();
            System.out.println("Script Pause: " + this.pausedState);
            return true;
        } else {
            return false;
        }
    }

    // resumes only when the state left matches the one the script paused in
    public boolean continueScript() {
        System.out.println("Script Continue: " + this.savedState + " - " + this.pausedState);
        // The script must be in mode 2 and the state left must be the one it paused in.
        if (this.callbackHandler != null && this.scriptMode == 2 && this.savedState == this.pausedState) {
            this.callbackHandler.resume();
            return true;
        } else {
            return false;
        }
    }

    public boolean stopScript() {
        // Without an interpreter there is nothing to stop.
        if (this.callbackHandler != null) {
            this.callbackHandler.stop();
            return true;
        } else {
            return false;
        }
    }

    public void enterMap(String mapFile) {
        // Entering a map resets all per-map state.
        DrawUtil.cache.clear();
        // Effects, notices, strip text, pending script and hint are cleared.
        this.clearEffects();
        clearNotices();
        this.clearDialog();
        this.setPendingMessage(null);
        this.setHint(null);
        this.focusedUnit = null;
        ScreenEffects.setEffect((byte) 0);
        // mapFile is shown as the map title.
        this.mapFile = mapFile;
        // The scene starts empty except for the player.
        this.clearNpcLists();
        // The player may have been removed on the previous map.
        this.player.removed = false;
        this.addSceneObject(this.player);
        // Encounters and tile scripts belong to the map, so they are cleared.
        this.encounters.removeAllElements();
        this.mapTexts.clear();
        // -1 makes the first tile count as entered.
        this.lastTileX = -1;
        this.lastTileY = -1;
        // New maps allow flying and the spell until opcodes 83 and 112 say otherwise.
        this.canFlyHere = true;
        this.canUseSpell = true;
        // Recorded tile changes are also per map.
        this.tileRecords.removeAllElements();
        this.loadingTicks = 0;
        DrawUtil.clearKeys();
        this.player.updatePosition();
        // The running script is what saveGame stores to rerun on load.
        this.lastMapFile = this.baseFile;

        // A random hint for the loading screen.
        int hintIndex = GameUtil.random(0, HINT_TEXTS.length);

        // Wrapped to 220 pixels.
        this.loadingHint = GameUtil.wrapText(HINT_TEXTS[hintIndex], 220, baseFont);

        // The loading screen waits for the script.
        screenState = SCREEN_HINT;
    }

    public void resumeGame() {
        // Keys are dropped so the map does not react to the loading screen's keys.
        DrawUtil.clearKeys();
        // The saved spot is used once after a load.
        if (this.restorePosition) {
            this.restorePosition = false;
            this.player.setDirection(this.savedFacing);
            this.player.setPosition(this.savedX, this.savedY);
            this.cameraX = this.savedCameraX;
            this.cameraY = this.savedCameraY;
        }

        this.player.setVisible(true);
        this.player.setFrozen(false);
        // The camera jumps to the player without easing.
        this.centerCamera(this.player, true);
        // The map title slides in again.
        this.titleSlideTick = 0;
        this.refreshSprites();
        // Track "1" plays on the map.
        this.playMusic("1");
        // Map play begins.
        screenState = SCREEN_GAME;
    }

    public void showLoading(String mapName) {
        // The map object is created once and reused.
        if (currentMap == null) {
            currentMap = new Stage(240, 320);
        }

        this.mapName = mapName;
        // The new map is loaded.
        currentMap.load(mapName, true);
        // Pausing here records the current state, which update's loading branch reports.
        this.pauseScript();
    }

    public void setPlayerPosition(int posX, int posY, byte direction) {
        // posX and posY are turned into a position by updatePosition.
        this.player.posX = posX;
        this.player.posY = posY;
        // Facing is set after placing.
        this.player.updatePosition();
        this.player.setDirection(direction);
    }

    public void spawnNpcOrPause(int npcId, int roleId, byte direction, int x, int y, String label) {
        // A spawn that is not loaded yet pauses the script.
        if (!this.spawnNpc(npcId, roleId, direction, x, y, label)) {
            this.pauseScript();
        }

    }

    public void startMove(int toX, int toY, int stepOffset, int stepIndex, boolean remember) {
        // Mode 0 moves the view to (toX, toY).
        this.moveMode = 0;
        this.moveTargetX = toX;
        this.moveTargetY = toY;
        this.moveStepX = stepOffset;
        this.moveStepY = stepIndex;
        // The current centre becomes the return point.
        if (remember) {
            this.returnX = this.curX;
            this.returnY = this.curY;
        }

        // Following stops so the move is not overridden.
        this.focusedUnit = null;
        // State 6 runs updateCameraMove, and the pause records 6.
        screenState = 6;
        this.pauseScript();
    }

    public void startJump(int stepOffset, int stepIndex, int steps, boolean remember) {
        // Mode 1 repeats the step steps times.
        this.moveMode = 1;
        this.moveStepX = stepOffset;
        this.moveStepY = stepIndex;
        // Counting starts at 0.
        this.moveTotal = steps;
        this.moveTicks = 0;
        if (remember) {
            this.returnX = this.curX;
            this.returnY = this.curY;
        }

        this.focusedUnit = null;
        screenState = 6;
        this.pauseScript();
    }

    public void startReturn(int stepOffset, int stepIndex, boolean remember) {
        this.moveMode = 0;
        // The target is read before the remember block overwrites returnX/returnY. The move therefore
        // goes back to the old spot, and the current spot becomes the next return point.
        this.moveTargetX = this.returnX;
        this.moveTargetY = this.returnY;
        this.moveStepX = stepOffset;
        this.moveStepY = stepIndex;
        if (remember) {
            this.returnX = this.curX;
            this.returnY = this.curY;
        }

        this.focusedUnit = null;
        screenState = 6;
        this.pauseScript();
    }

    public void showPortraitDialog(String title, String text, int banner, int faceCode) {
        // Not read elsewhere here.
        this.bannerIndex = banner;
        this.iconFlipped = false;
        // faceCode 0 keeps the previous portrait.
        if(faceCode != 0) {
            // A positive code mirrors the portrait on the left.
            if(faceCode > 0) {
                this.iconFlipped = true;
            }

            // Codes below 4 load head_ plus the absolute value: -2 and 2 both load head_2.
            if(faceCode < 4) {
                this.portraitImage = GameUtil.loadImage("/pic/head_" + Math.abs(faceCode) + GameCanvas.imageSuffix);
            }
        }

        this.dialogTitle = title;
        // The text object is created once and reused.
        if(this.portraitText == null) {
            this.portraitText = new OptionList(text, 210, baseFont, defaultStyle, null);
        } else {
            this.portraitText.setText(text);
        }

        // Rows start from the top.
        this.portraitRow = 0;
        // State 7 is advanced by updatePortraitDialog.
        screenState = 7;
        this.pauseScript();
    }

    public void showMessage(String text, byte align, byte style, boolean footer, boolean quick) {
        // Shown or queued, then paused in state 9.
        this.showDialogFull(text, align, style, footer, quick);
        // The pause records state 9.
        this.pauseScript();
    }

    public void moveCursor(int x, int y, boolean remember) {
        // Following stops so the view stays put.
        this.focusedUnit = null;
        // With remember set, the previous cursor position is kept in returnX and returnY before
        // being overwritten.
        if(remember) {
            this.returnX = this.curX;
            this.returnY = this.curY;
        }

        // The camera is clamped from the new centre.
        this.curX = x;
        this.curY = y;
        // The map uses the clamped camera.
        this.clampCamera(this.curX, this.curY);
        currentMap.setCamera(this.cameraX, this.cameraY);
    }

    public void focusSpriteById(int id, boolean follow) {
        // An unknown id does nothing.
        this.focusSprite(this.findNpc(id), follow);
    }

    public void focusSprite(Player sprite, boolean follow) {
        if(sprite != null) {
            // The view jumps to the sprite's centre; follow also saves the return point.
            this.moveCursor(sprite.x + (sprite.width >> 1), sprite.y + (sprite.height >> 1), follow);
        }

    }

    public void waitFrames(int frames) {
        // A wait is ignored while another runs (screenState 11), and the script is not paused in
        // that case.
        if(screenState != 11) {
            this.startWait(frames);
            this.pauseScript();
        }

    }

    public void setSpriteFacing(int id, byte facing) {
        // An unknown id is ignored.
        Player sprite = this.findNpc(id);
        if(sprite != null) {
            sprite.setDirection(facing);
        }

    }

    public void setSpriteVisible(int id, boolean visible) {
        Player sprite = this.findNpc(id);
        if(sprite != null) {
            // The flag is set directly.
            sprite.visible = visible;
        }

    }

    public void setSpritePosition(int id, int x, int y, byte facing) {
        // An unknown id is ignored.
        Player sprite = this.findNpc(id);
        if(sprite != null) {
            sprite.setPosition(x, y);
            sprite.setDirection(facing);
        }

    }

    public void setSpritePositionFrom(int id, int fromId, byte facing) {
        // Copies the position of fromId onto id.
        Player sprite = this.findNpc(fromId);
        if(sprite != null) {
            this.setSpritePosition(id, sprite.x, sprite.y, facing);
        }

    }

    public void setSpriteState(int id, byte facing, byte state, int frame) {
        Player sprite = this.findNpc(id);
        if(sprite != null) {
            // The state argument sets the direction and the facing argument picks the animation.
            sprite.setDirection(state);
            sprite.playAnimation(facing, true, frame);
        }

    }

    // The index packs the animation in its upper part and the direction in its lowest two bits.
    public void setSpriteFacingIndex(int id, int index, int flag) {
        // Index 9 gives animation 2 and direction 1.
        this.setSpriteState(id, (byte)(index / 4), (byte)(index % 4), flag);
    }

    public void linkSprites(int id1, int id2) {
        Player sprite1 = this.findNpc(id1);
        Player sprite2 = this.findNpc(id2);
        // Both must exist.
        if(sprite1 != null && sprite2 != null) {
            // The first sprite follows the second.
            sprite1.follow(sprite2);
        }

    }

    public void setSpriteFrame(int id, byte facing, int frame) {
        Player sprite = this.findNpc(id);
        if(sprite != null) {
            sprite.setAnimation(facing, frame);
        }

    }

    public void moveSprite(int id, int x, int y, int frame) {
        Player sprite = this.findNpc(id);
        if(sprite != null) {
            // Moves to (x, y) over frame frames.
            sprite.moveTo(x, y, frame);
        }

    }

    public void resizeSprite(int id, int x, int y, int frame) {
        Player sprite = this.findNpc(id);
        if(sprite != null) {
            // Moves by (x, y) over frame frames.
            sprite.moveBy(x, y, frame);
        }

    }

    public void showTaskDialog(int id, boolean flag) {
        // Pausing records state 12.
        this.showTaskInfo(id, flag);
        this.pauseScript();
    }

    public void showOptionDialog(String text, String[] options, boolean flag) {
        // Pausing records state 13.
        this.showChoiceDialog(text, options, flag);
        this.pauseScript();
    }

    public void showGainMessage(int amount, boolean show) {
        // Zero changes nothing and shows nothing.
        if(amount != 0) {
            this.changeSilver(amount);
            if(show) {
                String msg;
                // The sign picks the label and the number is shown without it.
                if(amount < 0) {
                    msg = LOSS_LABEL + Math.abs(amount) + silverLabel;
                } else {
                    msg = gainPrefix + amount + silverLabel;
                }

                this.showDialog(msg, (byte)0, (byte)0, false);
                this.pauseScript();
            }

        }
    }

    public void showItemMessage(int id, int amount, boolean show) {
        // An unknown id adds nothing and shows nothing.
        QuestData entry = this.addGoods(id, amount);
        if(show && entry != null) {
            String msg;
            if(amount < 0) {
                msg = LOSS_LABEL + entry.name + "  \u00d7" + Math.abs(amount);
            } else {
                msg = gainPrefix + entry.name + "  \u00d7" + amount;
            }

            this.showDialog(msg, (byte)0, (byte)0, false);
            this.pauseScript();
        }

    }

    public void showEquipmentMessage(int id, int amount, boolean show) {
        // An unknown id adds nothing and shows nothing.
        Hero equipment = this.addEquipment(id, amount);
        if(show && equipment != null) {
            String msg;
            if(amount < 0) {
                msg = LOSS_LABEL + equipment.name + "  \u00d7" + Math.abs(amount);
            } else {
                msg = gainPrefix + equipment.name + "  \u00d7" + amount;
            }

            this.showDialog(msg, (byte)0, (byte)0, false);
            this.pauseScript();
        }

    }

    public void showSkillLearnMessage(int id, int skillId, boolean show) {
        // Only party members can learn skills.
        Actor actor = this.findActorById(id);
        if(actor != null) {
            // An unknown skill adds nothing and shows nothing.
            SkillData skill = this.findSkillType(skillId);
            if(skill != null) {
                actor.addSkill(skill);
            }

            if(show && skill != null) {
                this.showDialog(actor.info.name + SKILL_LEARNED_LABEL + skill.name, (byte)0, (byte)0, false);
                this.pauseScript();
            }

        }
    }

    public void showSkillForgetMessage(int id, int skillId, boolean show) {
        Actor actor = this.findActorById(id);
        if(actor != null) {
            SkillData skill = this.findSkillType(skillId);
            if(skill != null) {
                actor.forgetSkill(skill);
            }

            if(show && skill != null) {
                this.showDialog(actor.info.name + removeSkillPrefix + skill.name, (byte)0, (byte)0, false);
                this.pauseScript();
            }

        }
    }

    public void showLevelUpMessage(int id, int level, boolean show, boolean flag) {
        // Only party members are changed.
        Actor actor = this.findActorById(id);
        if(actor != null) {
            // The flag is passed to setLevel.
            actor.setLevel(level, flag);
            if(show) {
                this.showDialog(actor.info.name + LEVEL_UP_LABEL + level, (byte)0, (byte)0, false);
                this.pauseScript();
            }

        }
    }

    public void showExpMessage(int id, int exp, boolean show) {
        // Only party members gain experience.
        Actor actor = this.findActorById(id);
        if(actor != null) {
            actor.addExp(exp);
            if(show) {
                this.showDialog(actor.info.name + EXP_GAIN_LABEL + exp, (byte)0, (byte)0, false);
                this.pauseScript();
            }

        }
    }

    public void equipMember(int id, int equipmentId) {
        Actor actor = this.findActorById(id);
        if(actor != null) {
            // The item is equipped and its stats applied.
            actor.equipItem(equipmentId);
            actor.applyEquipment();
        }
    }

    public void setFlyMode(boolean flying) {
        // Errors are printed and the mode stays partly set.
        try {
            if(flying) {
                // The old sprite is freed first.
                this.player.freeSprite();
                // Flight uses the "fei" sprite set.
                String name = "fei";
                String[] names = new String[]{"p1_f", "fei"};
                this.player.setSprite(name, names);
                this.player.loadSprite();
                this.player.setGroundMode(false);
                this.player.onGround = false;
                this.player.flying = true;
                // The "fly" variable is what loadGame reads.
                Callback.setVariable("fly", 1);
            } else {
                this.player.freeSprite();
                // Landing restores role 0's sprite.
                this.player.setSprite(roleTable[0].spriteName, roleTable[0].frameNames);
                this.player.loadSprite();
                this.player.setGroundMode(true);
                this.player.onGround = true;
                this.player.flying = false;
                // The variable keeps loads consistent.
                Callback.setVariable("fly", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void refreshParty() {
        // Each member refreshes itself.
        for(int i = 0; i < party.size(); ++i) {
            ((Actor)party.elementAt(i)).refresh();
        }

    }

    public void setHint(String text) {
        // Null clears the hint; any text turns it on.
        if(text == null) {
            this.hasHint = false;
        } else {
            this.hasHint = true;
        }

        this.hint = text;
    }

    public void pushState(byte state) {
        // The menu opens on the given page.
        gameMenu.open(state, false);
        // The state before the menu returns when it closes.
        menuReturnState = screenState;
        screenState = (byte)8;
        // Pausing records state 8.
        this.pauseScript();
    }

    /** Forgets what scripts changed on this map: tile changes, tile scripts and encounters. */
    public void clearMapState() {
        // The map's current changes are forgotten.
        this.tileRecords.removeAllElements();
        this.mapTexts.clear();
        this.encounters.removeAllElements();
    }

    /** Loads the current map afresh. */
    public void reloadMap() {
        // The map is reloaded from its file.
        currentMap.load(this.mapName, false);
    }

    public void resetMenu() {
        // The pause records the current state.
        this.onHidden((byte)0);
        this.pauseScript();
    }

    public void setSpeedLevel(byte speed) {
        // autoMode is saved with the game.
        autoMode = speed;
    }

    public void applyStatBoost(int index) {
        // index must be 0 to 6.
        treasureFlags[index] = true;
        // The boost always applies to the first entry of party, which must not be empty.
        Actor role = (Actor)party.elementAt(0);
        switch(index) {
        case 0:
            // Each bonus is a percentage of the stat, truncated by integer division, and repeated
            // calls stack. For example, defense 95 adds 95 * 5 / 100 = 4.
            role.defenseBonus += role.defense * 5 / 100;
            break;
        case 1:
            // maxHp 500 adds 50.
            role.maxHpBonus += role.maxHp * 10 / 100;
            break;
        case 2:
            // Attack 80 adds 4.
            role.attackBonus += role.attack * 5 / 100;
            break;
        case 3:
            role.maxMpBonus += role.maxMp * 10 / 100;
            break;
        case 4:
            // Level rises by one directly.
            role.level += 1;
            break;
        case 5:
            // A dodge below 50 adds nothing.
            role.dodgeBonus += role.dodge * 2 / 100;
            break;
        case 6:
            role.critBonus += role.crit * 2 / 100;
        }

        // Derived stats follow the bonus.
        role.recalculate();
    }

    // Maps a script direction token (u, d, l, r and the diagonals) to a facing code, or -1.
    private byte parseDirection(String name) {
        // Null gives -1.
        if(name == null) {
            return (byte)-1;
        } else {
            // Case-insensitive: "LU" gives 7.
            String lower = name.toLowerCase();
            if(lower.compareTo("u") == 0) {
                return (byte)0;
            } else if(lower.compareTo("d") == 0) {
                return (byte)1;
            } else if(lower.compareTo("l") == 0) {
                return (byte)2;
            } else if(lower.compareTo("r") == 0) {
                return (byte)3;
            } else if(lower.compareTo("ru") == 0) {
                return (byte)4;
            } else if(lower.compareTo("rd") == 0) {
                return (byte)5;
            } else if(lower.compareTo("ld") == 0) {
                return (byte)6;
            } else {
                // Unknown tokens give -1.
                return lower.compareTo("lu") == 0?(byte)7:(byte)-1;
            }
        }
    }

    // Dispatches a script command by opcode; the arguments are read from the script's argument list.
    public int runCommand(String[] args, int opcode) {
        // Opcodes run through this switch.
        try {
            switch(opcode) {
            // 32 to 117 are handled.
            case 32:
                this.setScriptName(Callback.getString(args, 0));
                break;
            case 33:
                // Enters the named map.
                this.enterMap(Callback.getString(args, 0));
                break;
            case 34:
                this.resumeGame();
                break;
            case 35:
                this.showLoading(Callback.getString(args, 0));
                break;
            case 36:
                // Direction letters are parsed.
                this.setPlayerPosition(Callback.getInt(args, 0), Callback.getInt(args, 1), this.parseDirection(Callback.getString(args, 2)));
                break;
            case 37:
                this.player.setDirection(this.parseDirection(Callback.getString(args, 0)));
                break;
            case 38:
                this.spawnNpcOrPause(Callback.getInt(args, 0), Callback.getInt(args, 1), this.parseDirection(Callback.getString(args, 2)), Callback.getInt(args, 3), Callback.getInt(args, 4), Callback.getString(args, 5));
                break;
            case 39:
                // Arguments: target x, y, steps, remember.
                this.startMove(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2), Callback.getInt(args, 3), Callback.getBoolean(args, 4));
                break;
            case 40:
                this.startReturn(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getBoolean(args, 2));
                break;
            case 41:
                this.moveCursor(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getBoolean(args, 2));
                break;
            case 42:
                this.waitFrames(Callback.getInt(args, 0));
                break;
            case 43:
                this.startJump(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2), Callback.getBoolean(args, 3));
                break;
            case 44:
                this.setShake(Callback.getInt(args, 0), Callback.getInt(args, 1), (byte)Callback.getInt(args, 2));
                break;
            case 45:
                // Blocks or unblocks input.
                this.inputBlocked = Callback.getBoolean(args, 0);
                break;
            case 46:
                // Title, text, banner, face code.
                this.showPortraitDialog(Callback.getString(args, 0), Callback.getString(args, 1), Callback.getInt(args, 2), Callback.getInt(args, 3));
                break;
            case 47:
                this.setMapText(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getString(args, 2));
                break;
            case 48:
                this.moveSprite(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2), Callback.getInt(args, 3));
                break;
            case 49:
                this.setSpriteFacing(Callback.getInt(args, 0), this.parseDirection(Callback.getString(args, 1)));
                break;
            case 50:
                this.setSpritePosition(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2), this.parseDirection(Callback.getString(args, 3)));
                break;
            case 51:
                this.setNpcText(Callback.getInt(args, 0), Callback.getString(args, 1));
                break;
            case 52:
                // True hides the sprite.
                this.setSpriteVisible(Callback.getInt(args, 0), !Callback.getBoolean(args, 1));
                break;
            case 53:
                this.setSpriteState(Callback.getInt(args, 0), (byte)Callback.getInt(args, 1), this.parseDirection(Callback.getString(args, 2)), Callback.getInt(args, 3));
                break;
            case 54:
                this.setSpriteFacingIndex(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2));
                break;
            case 55:
                this.linkSprites(Callback.getInt(args, 0), Callback.getInt(args, 1));
                break;
            case 56:
                this.selectUnit(Callback.getInt(args, 0), Callback.getBoolean(args, 1), Callback.getBoolean(args, 2));
                break;
            case 57:
                this.setSpriteFrame(Callback.getInt(args, 0), (byte)Callback.getInt(args, 1), Callback.getInt(args, 2));
                break;
            case 58:
                // Text, cancel flag, count, then the options.
                String text = Callback.getString(args, 0);
                boolean flag = Callback.getBoolean(args, 1);
                // The count sizes the option array.
                String[] opts = new String[Callback.getInt(args, 2)];

                for(int i = 0; i < opts.length; ++i) {
                    opts[i] = Callback.getString(args, 3 + i);
                }

                this.showOptionDialog(text, opts, flag);
                break;
            case 59:
                this.focusSpriteById(Callback.getInt(args, 0), Callback.getBoolean(args, 1));
                break;
            case 60:
                // Wrapped at 16.
                this.showStoryText(Callback.getWrappedString(args, 0, 16), Callback.getInt(args, 1));
                break;
            case 61:
                this.resizeSprite(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2), Callback.getInt(args, 3));
                break;
            case 62:
                // Both wrapped at 16.
                this.showPortraitDialog(Callback.getWrappedString(args, 0, 16), Callback.getWrappedString(args, 1, 16), Callback.getInt(args, 2), Callback.getInt(args, 3));
                break;
            case 63:
                // Count, bar, duration, direction, mode.
                this.setWipe(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2), (byte)Callback.getInt(args, 3), (byte)Callback.getInt(args, 4));
                break;
            case 64:
                this.setFadeOut(Callback.getInt(args, 0));
                break;
            case 65:
                // Text, align, style, footer, quick.
                this.showMessage(Callback.getString(args, 0), (byte)Callback.getInt(args, 1), (byte)Callback.getInt(args, 2), Callback.getBoolean(args, 3), Callback.getBoolean(args, 4));
                break;
            case 66:
                // "lastvalue" carries results back to the script.
                Callback.setVariable("lastvalue", this.getEquipmentCount(Callback.getInt(args, 0)));
                break;
            case 67:
                Callback.setVariable("lastvalue", this.getGoodsCount(Callback.getInt(args, 0)));
                break;
            case 68:
                // Adds a member by role id.
                this.addMember(Callback.getInt(args, 0));
                break;
            case 69:
                this.removeMember(Callback.getInt(args, 0));
                break;
            case 70:
                this.showGainMessage(Callback.getInt(args, 0), Callback.getBoolean(args, 1));
                break;
            case 71:
                this.showEquipmentMessage(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getBoolean(args, 2));
                break;
            case 72:
                this.showItemMessage(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getBoolean(args, 2));
                break;
            case 73:
                this.showSkillLearnMessage(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getBoolean(args, 2));
                break;
            case 74:
                this.showSkillForgetMessage(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getBoolean(args, 2));
                break;
            case 75:
                this.showLevelUpMessage(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getBoolean(args, 2), Callback.getBoolean(args, 3));
                break;
            case 76:
                this.showExpMessage(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getBoolean(args, 2));
                break;
            case 77:
                this.setFlyMode(Callback.getBoolean(args, 0));
                break;
            case 78:
                this.refreshParty();
                break;
            case 79:
                // Three enemy ids, level, sky, zoom, field.
                this.startBattleWithIds(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2), Callback.getInt(args, 3), Callback.getString(args, 4), Callback.getBoolean(args, 5), Callback.getInt(args, 6));
                break;
            case 80:
                this.setNpcValue(Callback.getInt(args, 0), Callback.getInt(args, 1));
                break;
            case 81:
                this.addEncounter(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2));
                break;
            case 82:
                this.setMapTextArea(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2), Callback.getInt(args, 3), Callback.getString(args, 4));
                break;
            case 83:
                // Whether flying is allowed here.
                this.canFlyHere = Callback.getBoolean(args, 0);
                break;
            case 84:
                this.showTaskDialog(Callback.getInt(args, 0), Callback.getBoolean(args, 1));
                break;
            case 85:
                this.updateTask(Callback.getInt(args, 0), Callback.getBoolean(args, 1));
                break;
            case 86:
                this.startTask(Callback.getInt(args, 0));
                break;
            case 87:
                this.completeTask(Callback.getInt(args, 0), Callback.getBoolean(args, 1));
                break;
            case 88:
                this.takeTask(Callback.getInt(args, 0));
                break;
            case 89:
                Callback.setVariable("lastvalue", this.getTaskState(Callback.getInt(args, 0)));
                break;
            case 90:
                // Current silver.
                Callback.setVariable("lastvalue", bag.money);
                break;
            case 91:
                // Level of a party member, or -1.
                Callback.setVariable("lastvalue", this.getActorValue(Callback.getInt(args, 0)));
                break;
            case 92:
                this.showStripText(Callback.getString(args, 0), (byte)Callback.getInt(args, 1), Callback.getInt(args, 2), (byte)Callback.getInt(args, 3));
                break;
            case 93:
                this.setTint(Callback.getInt(args, 0), Callback.getInt(args, 1));
                break;
            case 94:
                this.clearDialog();
                break;
            case 95:
                this.setPendingMessage(Callback.getString(args, 0));
                break;
            case 96:
                // Mode from direction letters: "u" 0, "d" 1, "l" 2, "r" 3.
                this.setBackdropFromFile(Callback.getString(args, 0), Callback.getInt(args, 1), this.parseDirection(Callback.getString(args, 2)));
                break;
            case 97:
                this.setTileAndRecord(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getBoolean(args, 2));
                break;
            case 98:
                this.setHint(Callback.getString(args, 0));
                break;
            case 99:
                this.equipMember(Callback.getInt(args, 0), Callback.getInt(args, 1));
                break;
            case 100:
                // Stored directly.
                treasureText = Callback.getString(args, 0);
                break;
            case 101:
                ScreenEffects.setEffect((byte)Callback.getInt(args, 0));
                break;
            case 102:
                this.enableDataFlag();
                break;
            case 103:
                this.setSpritePositionFrom(Callback.getInt(args, 0), Callback.getInt(args, 1), this.parseDirection(Callback.getString(args, 2)));
                break;
            case 104:
                this.showBetting(Callback.getString(args, 0), (byte)Callback.getInt(args, 1));
                break;
            case 105:
                // Ground mode.
                this.player.setGroundMode(Callback.getBoolean(args, 0));
                break;
            case 106:
                this.showBall(Callback.getInt(args, 0), Callback.getString(args, 1));
                break;
            case 107:
                this.applyStatBoost(Callback.getInt(args, 0));
                break;
            case 108:
                // Map state is cleared before reloading.
                this.clearMapState();
                this.reloadMap();
                break;
            case 109:
                this.pushState((byte)Callback.getInt(args, 0));
                break;
            case 110:
                this.resetMenu();
                break;
            case 111:
                // allowFlightUpgrade as 1 or 0.
                if(allowFlightUpgrade) {
                    Callback.setVariable("lastvalue", 1);
                } else {
                    Callback.setVariable("lastvalue", 0);
                }
                break;
            case 112:
                this.canUseSpell = Callback.getBoolean(args, 0);
                break;
            case 113:
                // Member, bonus, show.
                this.applyMemberBonus(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getBoolean(args, 2));
                break;
            case 114:
                this.showWelcome();
                break;
            case 115:
                this.setSpeedLevel((byte)Callback.getInt(args, 0));
                break;
            case 116:
                this.openGameMenu((byte)Callback.getInt(args, 0));
                break;
            case 117:
                this.showWeaponCard(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2));
                break;
            default:
                // An unknown opcode raises an exception with its hex value: 118 gives "0x76".
                throw new Exception("No Method..0x" + Integer.toHexString(opcode));
            }

            // 0 on success.
            return 0;
        } catch (Throwable t) {
            // Passed on unchecked.
            throw rethrowUnchecked(t);
        }
    }

    /** Hands a Throwable on unchecked: a RuntimeException or Error as it is, anything else wrapped. */
    static RuntimeException rethrowUnchecked(Throwable t) {
        // Errors are thrown directly.
        if (t instanceof Error) {
            throw (Error) t;
        }
        // Checked exceptions are wrapped with their message.
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t.toString());
    }

    // Advances the scrolling text one tick: reveals characters line by line, fades the newest glyph
    // and scrolls up once the current line nears the bottom.
    public void updateScrollText() {
        // Counts each tick.
        ++this.frameTick;
        // Once all text is shown, frameTick keeps counting without being reset. storyFinished
        // becomes true after it reaches 20.
        if(this.scrollDone) {
            if(this.frameTick >= 20) {
                this.storyFinished = true;
            }
        } else {
            // The column is done: move to the next.
            if(this.charIndex <= 0) {
                // Next column.
                ++this.lineIndex;
                // Its length starts the countdown.
                if(this.lineIndex < this.lines.length) {
                    this.charIndex = this.lines[this.lineIndex].length();
                } else {
                    // Past the last column the text is done.
                    this.scrollDone = true;
                    // lineIndex stays in range for drawing.
                    this.lineIndex = this.lines.length - 1;
                    this.charIndex = 0;
                }
            }

            // Counts down the caret offset.
            --this.caretCountdown;
            --this.fadeStep;
            // 7 * 255 / 8 = 223.
            this.fadeAlpha = this.fadeStep * 255 / 8;
            // Every 4 ticks one character more.
            if(this.frameTick >= 4) {
                this.frameTick = 0;
                this.fadeStep = 8;
                this.fadeAlpha = 255;
                // A character is revealed only when one is left.
                if(this.lineIndex < this.lines.length && this.charIndex > 0) {
                    --this.charIndex;
                    // The caret offset restarts.
                    if(this.caretCountdown <= 0) {
                        this.caretCountdown = this.glyphWidth / 2;
                    }
                }
            }

            // The view scrolls once the current column's x, storyX - lineIndex * lineHeight +
            // scrollOffset, falls below one line height. Line height is glyphWidth * 1.5, and each
            // tick adds a quarter of it. For a glyph width of 16 the line height is 24, so the text
            // moves up 6 per tick until the condition stops holding.
            if(this.storyX - this.lineIndex * (this.glyphWidth + this.columnGap) + this.scrollOffset < this.glyphWidth + this.columnGap) {
                // Scrolls by a quarter line per tick.
                this.scrollOffset += (this.glyphWidth + this.columnGap) / 4;
            }
        }

    }

    /**
     * Opens the column text (state 39): the lines of text, shown right to left from the column at
     * x. It ends the script; when the text is done the title band follows.
     */
    public void showStoryText(String text, int x) {
        // Lines are split on newlines.
        this.lines = GameUtil.split(text, '\n');
        this.lineIndex = 0;
        // The first column starts unrevealed.
        this.charIndex = this.lines[0].length();
        this.frameTick = 0;
        this.fadeStep = 8;
        this.fadeAlpha = 255;
        this.caretCountdown = this.glyphWidth / 2;
        this.scrollOffset = 0;
        this.scrollDone = false;
        this.storyFinished = false;
        this.storyX = x;
        // Columns start 20 pixels down.
        this.storyY = 20;
        // The script is stopped, not paused.
        this.stopScript();
        // State 39 plays the text.
        screenState = 39;
    }

    public void showMilestoneMessage() {
        // milestoneIndex must already have been set by checkLevelMilestone, which picks the message.
        this.showDialog(LEVEL_MILESTONE_MSGS[this.milestoneIndex], (byte)0, (byte)0, false);
    }

    // True once per ten levels: records which milestone message to show and moves to the next one.
    public boolean checkLevelMilestone() {
        boolean reached = false;
        // Fires only when level / 10 equals milestoneCount exactly. For example, level 20 with a
        // count of 2 sets milestoneIndex to 1 and the count to 3, so the next milestone is level 30.
        if(this.player.level / 10 - this.player.milestoneCount == 0) {
            // The message index.
            this.milestoneIndex = this.player.milestoneCount - 1;
            ++this.player.milestoneCount;
            reached = true;
        }

        return reached;
    }

    public void openGameMenu(byte page) {
        // Copies the actors into an array at this moment, so the menu works on that fixed set.
        Actor[] members = new Actor[party.size()];
        // The party array for the menu.
        party.copyInto(members);
        // The menu starts on the given page.
        gameMenu.start(members, page);
        // The current state is stored before switching to 8, so the state before the menu stays
        // known.
        menuReturnState = screenState;
        screenState = 8;
        // The player stops walking.
        this.player.setMotion((byte) 0);
        // Pausing records state 8.
        pauseScript();
    }

    public void showWeaponCard(int equipmentId, int amount, int weaponAction) {
        // Two backgrounds for the card.
        String pic = picDir + "bj1" + imageSuffix;

        backgroundImage = GameUtil.loadImage(pic);
        pic = picDir + "bj3" + imageSuffix;

        panelImage = GameUtil.loadImage(pic);
        // The weapon animation.
        loadWeaponSheet(weaponAction);
        int textWidth = 160;
        int textHeight = 93;
        int lineHeight = baseFont.getHeight() + 2;
        // The equipment is added to the bag; an unknown id gives null and equipment.name throws.
        Hero equipment = addEquipment(equipmentId, amount);
        // Stat text for the equipment.
        TextLayout statLayout = new TextLayout(equipment, 0);
        // The title.
        caption = equipment.name;
        String statText = statLayout.buildText();
        weaponCardText = new TextBlock(statText, textWidth, baseFont, darkStyle, (byte)1);
        // 93 high with font-height plus 2 lines.
        weaponCardText.layout(textHeight, lineHeight, 1);
        // remember the state to return to, unless the card is already showing
        if (screenState != 37) {
            this.weaponCardReturnState = screenState;
        }

        // State 37 shows the card.
        screenState = 37;
        pauseScript();
    }

    public void loadWeaponSheet(int weaponAction) {
        String[] text;
        text = new String[1];
        text[0] = "wuqi";
        // The weapon sprite set.
        weaponSheet = buildImageSet(GameCanvas.actionDir, "wuqiwithout", text);
        this.weaponAction = weaponAction;
        // The animation restarts.
        weaponFrame = 0;
        // weaponAction must be a valid action index in the loaded sprite. The card plays that
        // action's frames.
        weaponFrameCount = weaponSheet.actions[weaponAction].frameCount;
    }

    public void showWelcome() {
        // A highlighted key label then three lines.
        String welcomeText = "<c=ff0000,000000,1> * \u952e</c>" + "\u4f7f\u7528\u5438\u661f\u5927\u6cd5\n"
                + "\u77ac\u95f4\u79d2\u6740\u5730\u56fe\u654c\u4eba\n"
                + "\u76f4\u63a5\u83b7\u53d6\u5956\u52b1";
        // 220 wide.
        welcomeDialog = new TextBlock(welcomeText, 220, baseFont, whiteStyle, (byte)0);
        // Height fits all lines.
        int btextY = welcomeDialog.lineCount() * fontHeight;
        welcomeDialog.layout(btextY, baseFont.getHeight(), 2);
        // State 25 shows the welcome.
        screenState = 25;
        // Pausing records state 25.
        pauseScript();
    }

    /**
     * member indexes party and bonus indexes statBonuses. Both must be in range or
     * elementAt or the array access throws.
     */
    public void applyMemberBonus(int member, int bonus, boolean show) {
        // member must be a valid index.
        Actor actor = (Actor) party.elementAt(member);
        // The bonus is applied and stats recalculated.
        actor.applyBonus(bonus);
        actor.recalculate();

        // Optional dialog.
        if (show) {
            showDialog(actor.info.name + "\n" + describeStats(bonus), (byte) 0, (byte) 2, false);
            pauseScript();
        }
    }

    /**
     * Requires at least one nonzero field in statBonuses[bonus]. With an empty text, substring(0,
     * -1) throws.
     */
    public String describeStats(int bonus) {
        // Lines are added for each nonzero field.
        String text = "";
        // Positive adds a plus line, negative a minus line.
        if (statBonuses[bonus].hp > 0) {
            text = text + "\u751f\u547d\u4e0a\u9650<c=06c81d,3c1500,1> + " + statBonuses[bonus].hp + "</c>\n";
        } else if (statBonuses[bonus].hp < 0) {
            text = text + "\u751f\u547d\u4e0a\u9650<c=06c81d,3c1500,1> - " + -statBonuses[bonus].hp + "</c>\n";
        }

        if (statBonuses[bonus].mp > 0) {
            text = text + "\u771f\u6c14\u4e0a\u9650<c=06c81d,3c1500,1> + " + statBonuses[bonus].mp + "</c>\n";
        } else if (statBonuses[bonus].mp < 0) {
            text = text + "\u771f\u6c14\u4e0a\u9650<c=06c81d,3c1500,1> - " + -statBonuses[bonus].mp + "</c>\n";
        }

        if (statBonuses[bonus].attack > 0) {
            text = text + "\u653b\u51fb\u4e0a\u9650<c=06c81d,3c1500,1> + " + statBonuses[bonus].attack + "</c>\n";
        } else if (statBonuses[bonus].attack < 0) {
            text = text + "\u653b\u51fb\u4e0a\u9650<c=06c81d,3c1500,1> - " + -statBonuses[bonus].attack + "</c>\n";
        }

        if (statBonuses[bonus].defense > 0) {
            text = text + "\u9632\u5fa1\u4e0a\u9650<c=06c81d,3c1500,1> + " + statBonuses[bonus].defense + "</c>\n";
        } else if (statBonuses[bonus].defense < 0) {
            text = text + "\u9632\u5fa1\u4e0a\u9650<c=06c81d,3c1500,1> - " + -statBonuses[bonus].defense + "</c>\n";
        }

        if (statBonuses[bonus].speed > 0) {
            text = text + "\u9b54\u653b\u4e0a\u9650<c=06c81d,3c1500,1> + " + statBonuses[bonus].speed + "</c>\n";
        } else if (statBonuses[bonus].speed < 0) {
            text = text + "\u9b54\u653b\u4e0a\u9650<c=06c81d,3c1500,1> - " + -statBonuses[bonus].speed + "</c>\n";
        }

        if (statBonuses[bonus].luck > 0) {
            text = text + "\u9b54\u9632\u4e0a\u9650<c=06c81d,3c1500,1> + " + statBonuses[bonus].luck + "</c>\n";
        } else if (statBonuses[bonus].luck < 0) {
            text = text + "\u9b54\u9632\u4e0a\u9650<c=06c81d,3c1500,1> - " + -statBonuses[bonus].luck + "</c>\n";
        }

        if (statBonuses[bonus].type > 0) {
            text = text + "\u66b4\u51fb\u4e0a\u9650<c=06c81d,3c1500,1> + " + statBonuses[bonus].type + "</c>\n";
        } else if (statBonuses[bonus].type < 0) {
            text = text + "\u66b4\u51fb\u4e0a\u9650<c=06c81d,3c1500,1> - " + -statBonuses[bonus].type + "</c>\n";
        }

        if (statBonuses[bonus].target > 0) {
            text = text + "\u95ea\u907f\u4e0a\u9650<c=06c81d,3c1500,1> + " + statBonuses[bonus].target + "</c>\n";
        } else if (statBonuses[bonus].target < 0) {
            text = text + "\u95ea\u907f\u4e0a\u9650<c=06c81d,3c1500,1> - " + -statBonuses[bonus].target + "</c>\n";
        }

        // The last newline is dropped.
        return text.substring(0, text.length() - 1);
    }

    public void playMusic(String currentMusic) {
        // The name is kept even at volume 0.
        this.currentMusic = currentMusic;
        // Volume 0 plays nothing.
        if (musicVolume > 0) {
            // "1" gives "/mid/1.mid".
            String path = "/mid/" + currentMusic + ".mid";
            // The player is created once.
            if (musicPlayer == null) {
                musicPlayer = new MidiPlayer(path, "audio/midi", true);
            } else if (musicPlayer.path.compareTo(path) != 0) {
                musicPlayer.load(path, "audio/midi", true);
            }
            // Volume then play.
            musicPlayer.setVolume(musicVolume);
            musicPlayer.play();
        }
    }

    public void resumeMusic() {
        // Replays the last track.
        if (currentMusic != null) {
            playMusic(currentMusic);
        }
    }

    public void stopMusic() {
        // The player is closed and dropped.
        if (musicPlayer != null) {
            musicPlayer.close();
            // The next playMusic creates a new one.
            musicPlayer = null;
        }
    }

    public void onHidden(byte state) {}

    public void onPause() {

    }

    public void loadSettings() {
        // Read in the same order saveSettings writes.
        RecordStore store = null;
        ByteArrayInputStream stream = null;
        DataInputStream input = null;
        try {
            // The settings store.
            store = RecordStore.openRecordStore("XiaoAoSet", true);
            // An empty store keeps defaults.
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                stream = new ByteArrayInputStream(record);
                input = new DataInputStream(stream);
                // Volume first.
                musicVolume = input.readByte();
                frameCounter = input.readInt();
                // these stored flags are read but always forced on
                allowFlightUpgrade = input.readBoolean();
                // Forced true after reading.
                allowFlightUpgrade = true;
                allowSpellA = input.readBoolean();
                allowSpellA = true;
                hintEnabled = input.readBoolean();
                hintEnabled = true;
                // savedOption comes between the flags.
                savedOption = input.readByte();
                allowSpellB = input.readBoolean();
                allowSpellB = true;
                animStepA = input.readInt();
                animStepB = input.readInt();
                extraCounter = input.readInt();
                // titleSeen and dataFlag close the record.
                titleSeen = input.readBoolean();
                dataFlag = input.readBoolean();
                input.close();
            }
        } catch (Exception e) {
            // Errors are logged.
            GameUtil.logException(e);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (stream != null) {
                    stream.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void saveSettings() {
        RecordStore store = null;
        ByteArrayOutputStream stream = null;
        DataOutputStream output = null;
        try {
            // The settings store.
            store = RecordStore.openRecordStore("XiaoAoSet", true);
            stream = new ByteArrayOutputStream();
            output = new DataOutputStream(stream);
            // Written in the order loadSettings reads.
            output.writeByte(musicVolume);
            output.writeInt(frameCounter);
            output.writeBoolean(allowFlightUpgrade);
            output.writeBoolean(allowSpellA);
            output.writeBoolean(hintEnabled);
            output.writeByte(savedOption);
            output.writeBoolean(allowSpellB);
            output.writeInt(animStepA);
            output.writeInt(animStepB);
            output.writeInt(extraCounter);
            output.writeBoolean(titleSeen);
            output.writeBoolean(dataFlag);
            // DataOutputStream writes straight through to the byte stream, so the bytes are
            // complete before the flush.
            byte[] bs = stream.toByteArray();
            // The single record is replaced or created.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bs, 0, bs.length);
            } else {
                store.addRecord(bs, 0, bs.length);
            }
            output.flush();
            stream.flush();
        } catch (Exception e) {
            GameUtil.logException(e);
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (stream != null) {
                    stream.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void drawBackground(Graphics g) {
        // Black background.
        GameUtil.drawBox(g, 0, 0, 240, 320, 0, 0, false);
        // Anchor 17 is TOP | HCENTER.
        g.drawImage(promptTitleImage, 120, (320 - promptTitleImage.getHeight() >> 1) - 30, 17);
        // The question shows after 32 ticks.
        if (promptReady) {
            g.drawImage(soundAskImage, (240 - soundAskImage.getWidth()) / 2, 320 - soundAskImage.getHeight() - 2, 0);
            int height = soundAskImage.getHeight();
            // bottom bar assembled from 8-pixel wide frames
            GameUtil.drawFrame(g, soundAskImage, 0, 8, height, 0, 0, 320 - height - 2);
            GameUtil.drawFrame(g, soundAskImage, 1, 8, height, 0, 8, 320 - height - 2);
            GameUtil.drawFrame(g, soundAskImage, 2, 8, height, 0, 16, 320 - height - 2);
            // Cell 4 fills x 24 to 208.
            int tileCount = 27;
            // Tiling starts at column 3.
            for (int col = 3; col < tileCount; col++) {
                GameUtil.drawFrame(g, soundAskImage, 4, 8, height, 0, col * 8, 320 - height - 2);
            }
            // Cells 5 to 15 sit at x 72 to 152.
            for (int col = 5; col < 16; col++) {
                GameUtil.drawFrame(g, soundAskImage, col, 8, height, 0, 32 + col * 8, 320 - height - 2);
            }
            // Cells 19 to 21 close the bar at x 216 to 232.
            GameUtil.drawFrame(g, soundAskImage, 19, 8, height, 0, 216, 320 - height - 2);
            GameUtil.drawFrame(g, soundAskImage, 20, 8, height, 0, 224, 320 - height - 2);
            GameUtil.drawFrame(g, soundAskImage, 21, 8, height, 0, 232, 320 - height - 2);
        }
    }

    public void setSoundEnabled(boolean enabled) {
        // Saved at once.
        allowFlightUpgrade = enabled;
        saveSettings();
        // savedState set to pausedState so continueScript resumes.
        savedState = pausedState;
        // Returns to the map.
        screenState = SCREEN_GAME;
        continueScript();
    }
}
