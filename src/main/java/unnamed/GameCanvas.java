package unnamed;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the game that is also Drawable and Runnable. Almost all of its state is held in the
 * fields below, and many of them are static, so every instance shares them.
 */
public class GameCanvas extends Canvas implements Drawable, Runnable {
    /**
     * These labels are not final, so they are not compile-time constants. Callers read the current
     * value at use, and it can be replaced at runtime.
     */
    public static String gainPrefix = "\u83b7\u5f97\uff1a\n";
    public static String LOSS_LABEL = "\u5931\u53bb\uff1a\n";
    public static String silverLabel = "\u94f6\u4e24";
    public static String SKILL_LEARNED_LABEL = "\u4e60\u5f97\u6280\u80fd\uff1a\n";
    public static String removeSkillPrefix = "\u79fb\u9664\u6280\u80fd\uff1a\n";
    public static String LEVEL_UP_LABEL = "\u7b49\u7ea7\u63d0\u5347\uff1a";
    public static String EXP_GAIN_LABEL = "\u83b7\u5f97\u7ecf\u9a8c\uff1a";
    public static String SILVER_GAIN_LABEL = "\u83b7\u5f97\u94f6\u4e24\uff1a";
    public static String joinTeamText = "\u52a0\u5165\u961f\u4f0d";
    public static String leaveTeamText = "\u79bb\u5f00\u961f\u4f0d";
    public static String MUSIC_LABEL = "\u97f3\u4e50";
    public static String yesText = "\u662f";
    public static String noText = "\u5426";
    public static String emptyText = "\u7a7a";
    public static String[] MAIN_MENU_ITEMS = {"\u8bb0\u5f55", "\u8bfb\u53d6", "\u8bbe\u5b9a", "\u56de\u4e3b\u83dc\u5355",
            "\u9000\u51fa\u6e38\u620f"};
    public static String[] ITEM_MENU_ITEMS = {"\u88c5\u5907", "\u53d6\u6d88"};
    /**
     * Row 1 is row 0 without its first entry, so the same action sits one index lower in row 1
     * than in row 0.
     */
    public static String[][] EQUIP_MENU_ITEMS = {{"\u66f4\u6362\u88c5\u5907", "\u5378\u4e0b", "\u53d6\u6d88"},
            {"\u5378\u4e0b", "\u53d6\u6d88"}};
    public static String[] TASK_MENU_ITEMS = {"\u63a5\u53d7\u4efb\u52a1", "\u62d2\u7edd\u4efb\u52a1"};
    public static String[] USE_MENU_ITEMS = {"\u4f7f\u7528\u7269\u54c1", "\u53d6\u6d88"};
    public static String LANDSCAPE_UNSUPPORTED_MSG = "\u672c\u6e38\u620f\u4e0d\u652f\u6301\u6a2a\u5c4f\u64cd\u4f5c";
    TextBlock currentDialog;
    public static String[] TITLE_MENU_ITEMS = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u7cbe\u5f69\u6e38\u620f",
            "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e",
            "\u9000\u51fa\u6e38\u620f"};
    int heroIndex;
    public static byte screenState;
    public static byte screenSubState;
    public static byte nextScreenState;
    public static byte screenStep;
    byte stateStep;
    int stateTimer;
    public static Sprite2 cursorSprite;
    public int selectedIndex;
    public int selectedRow;
    public int cursorPos;
    TextBlock dialog;
    public String caption;
    private Image backgroundImage;
    private Image panelImage;
    byte menuCursor;
    public boolean autoMove;
    /**
     * Maps a cell index 0..8 of a 3x3 grid to its row, the same as index / 3. For example, index 5
     * gives row 1. Any index outside 0..8 throws.
     */
    public static final byte[] cellRowIndex = {0, 0, 0, 1, 1, 1, 2, 2, 2};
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
     * Indexes LEVEL_MILESTONE_MSGS, which has nine entries, so it must stay within 0..8.
     */
    public int milestoneIndex;
    public static final String[] STORY_INTRO_TEXTS = {"\u4ed9\u7f18-\u68a6\u5e7b\u8bdb\u4ed9\n\u9f99\u6e38\u5de5\u4f5c\u5ba4\u51fa\u54c1\n\u662f\u5b64\u72ec\u4e00\u751f\uff0c\u98de\u5347\u6210\u4ed9\uff1f\u8fd8\u662f\u7231\u6068\u7f20\u7ef5\uff0c\u7559\u604b\u4eba\u95f4\uff1f\u8131\u5374\u516d\u6b32\u7ea2\u5c18\uff0c\u96be\u79bb\u4fd7\u4e16\u4e4b\u68a6\uff01\u9a91\u795e\u9a6c\uff0c\u95ef\u5730\u5e9c\uff0c\u5c3d\u65a9\u4e09\u754c\u5389\u9b3c\uff0c\u9886\u7565\u4eba\u4ed9\u7684\u7a7f\u8d8a\u4e4b\u604b\uff01\u625b\u9f0e\u5fc5\u73a9\u5927\u4f5c\uff0c\u5e26\u4f60\u7545\u6e38\u68a6\u5e7b\u4ed9\u5883\u3002",
            "\u75af\u72c2\u9493\u9c7c2011\n\u9f99\u6e38\u5de5\u4f5c\u5ba4\u51fa\u54c1\n2010\u5e74\u5ea6\u98ce\u9761\u4e92\u8054\u7f51\u7684\u4f11\u95f2\u9493\u9c7c\u6e38\u620f\u767b\u9646\u624b\u673a\uff0c\u539f\u6c41\u539f\u5473\u7684\u75af\u72c2\u6d77\u9493\uff0c\u903c\u771f\u70ab\u7f8e\u7684\u5782\u9493\u4e16\u754c\uff01\u5347\u7ea7\u9493\u8239\uff0c\u96c7\u4f63\u4e13\u4e1a\u6f5c\u6c34\u5458\uff0c\u534e\u4e3d\u53d8\u8eab\u4e3a\u5a01\u540d\u8fdc\u626c\u7684\u6d77\u4ea7\u5bcc\u8c6a\uff01",
            "\u50b2\u4e16\u4e09\u56fd\n\u9f99\u6e38\u5de5\u4f5c\u5ba4\u51fa\u54c1\n\u4f20\u7edf\u7684RPG\u56de\u5408\u6e38\u620f\uff0c\u6e38\u620f\u4ee5\u4e09\u56fd\u672b\u671f\u4e3a\u80cc\u666f\uff0c\u8bb2\u8ff0\u4e86\u5c11\u5e74\u5c06\u519b\u4e0e\u9b54\u754c\u6297\u8861\u7684\u795e\u9b54\u6545\u4e8b\u3002\u552f\u7f8e\u7684\u5199\u5b9e\u7684\u753b\u9762\uff0c\u66f2\u6298\u7684\u5267\u60c5\uff0c\u8ba9\u4f60\u4f53\u9a8c\u4e0d\u4e00\u6837\u7684\u4e09\u56fd\u3002"};
    int introIndex;
    private Callback callbackHandler;
    private String scriptFile;
    private String baseFile;
    private byte scriptMode;
    private byte animPhaseA;
    private byte savedState;
    public static GameCanvas instance;
    Thread gameThread;
    /**
     * fontHeight and the glyph widths below are all derived from baseFont. Static initializers run
     * in textual order, so this line must stay before fontHeight.
     */
    public static Font baseFont = Fonts.defaultFont;
    public static int fontHeight = baseFont.getHeight();
    public static Stage currentMap;
    public Vector tileRecords = new Vector();
    int cameraX;
    int cameraY;
    private int savedOffsetX;
    private int savedOffsetY;
    boolean overlayActive;
    int overlayColor;
    int overlayAlpha;
    boolean flashActive;
    int flashDuration;
    int flashElapsed;
    int flashColor;
    int flashColorAlt;
    int flashAlpha;
    boolean wipeActive;
    int wipeDuration;
    int wipeElapsed;
    int pendingCount;
    int wipeBarSize;
    byte wipeDirection;
    byte wipeMode;
    boolean fadeOutActive;
    int fadeOutDuration;
    int fadeOutElapsed;
    public static ActorData[] actorDataArray;
    public static ItemData[] itemDataArray;
    public static NpcData[] npcDataArray;
    public static SkillData[] skillDataArray;
    public static QuestData[] questDataArray;
    public static Hero[] heroes;
    public static MapSpawnData[] items;
    public static TaskTemplate[] taskTemplates;
    public static StatBonus[] statBonuses;
    public Player player;
    public static Terrain mapTextStore;
    public boolean canCommand = true;
    public static Vector activeSorts = new Vector();
    public static Vector enemies = new Vector();
    public static Vector sceneObjects = new Vector();
    public static Vector drawables = new Vector();
    public String mapName;
    public String mapFile;
    public String lastMapFile;
    int cameraX2;
    byte animMode;
    int offsetY;
    int pendingIndex;
    int curX;
    int curY;
    int spareX;
    int hitX;
    int lastEvent;
    int targetX;
    int targetY;
    int pressCount;
    Unit focusedUnit;
    private Image backdrop2;
    private Image frameImage;
    private Image arrowImage;
    private Image logoImage;
    public static Sprite2 mapSprite;
    public int viewWidth;
    public int mapWidth;
    public int mapHeight;
    public int[] bannerOffsets;
    public int[] bannerDx;
    public int[] bannerWidths;
    public int[] bannerHeights;
    public boolean[] learnedFlags;
    int textLeft;
    int textTop;
    /**
     * Instance initializers run after the statics, so baseFont is already set here. The width of
     * one wide glyph sets the text spacing below.
     */
    int glyphWidth = baseFont.stringWidth("\u9f99");
    /**
     * Integer division truncates. A glyphWidth of 12 gives gapSmall 3 and fullCharWidth 6, while
     * 13 gives 3 and 6 as well.
     */
    int gapSmall = glyphWidth / 4;
    int fullCharWidth = glyphWidth / 2;
    int textAreaWidth;
    int textAreaHeight;
    int lineCount;
    int scrollOffset = 0;
    String[] lines;
    int frameTick = 0;
    int lineIndex = 0;
    int charIndex;
    /**
     * Half of glyphWidth, the same value as fullCharWidth.
     */
    int centerX = glyphWidth / 2;
    int alpha = 255;
    int fadeStep = 8;
    boolean finished = false;
    public boolean isComplete;
    public static final TextStyle defaultStyle = new TextStyle(0xffffff, 0, (byte) 0);
    int fadeTimer;
    OptionList fadeEffect;
    String dialogTitle;
    int bannerIndex;
    Image fadeImage;
    boolean iconFlipped;
    public static final TextStyle whiteStyle = new TextStyle(0xffffff, 0, (byte) 0);
    public static final TextStyle darkStyle = new TextStyle(0x220401, 0, (byte) 0);
    byte dialogStyle;
    boolean hasFooterImage;
    boolean hasTopImage;
    TextBlock currentDialog2;
    /**
     * dialogQueue and dialogFlags are separate Vectors. Keep their entries in step if they are
     * paired by index.
     */
    Vector dialogQueue = new Vector();
    Vector dialogFlags = new Vector();
    byte previousState;
    OptionMenu activeMenu;
    Vector messageQueue = new Vector();
    Vector npcList = new Vector();
    public static byte autoMode;
    Hashtable mapTexts = new Hashtable();
    boolean canFlyHere;
    boolean canUseSpell;
    boolean hasHint;
    String hint;
    private int lastTileX;
    private int lastTileY;
    public static int frameCounter = 0;
    public static boolean allowFlightUpgrade = true;
    public static boolean allowSpellA = true;
    public static boolean hintEnabled = true;
    public static boolean allowSpellB = true;
    public static int animStepA = 1;
    public static int animStepB = 1;
    public static boolean hasSaveData;
    public int extraCounter = 0;
    Vector noticeList = new Vector();
    boolean noticeVisible;
    int delayCounter;
    public static Vector buffs = new Vector();
    TaskTemplate pendingTarget;
    TextBlock pendingDialogItem;
    OptionMenu pendingMenu;
    TextBlock midDialog;
    OptionMenu midPanel;
    boolean hasChoiceMenu;
    MidiPlayer musicPlayer;
    String currentMusic;
    int moveSpeedX;
    boolean showTitle;
    /**
     * skillEnabled, slotNames and slotLevels share one index, so all three must keep the same
     * length of 3.
     */
    public boolean[] skillEnabled = new boolean[3];
    public String[] slotNames = new String[3];
    public String[] slotLevels = new String[3];
    public static int maxFrames = 100;
    boolean pendingSave;
    byte selectMode;
    int idleCounter;
    int idleLimit;
    int buttonX;
    int buttonY;
    int buttonSpacing;
    /**
     * heroSpriteX and heroSpriteY both hold 17 values and are paired by index. Adding or removing
     * a point means changing both arrays at the same position.
     */
    public static final int[] heroSpriteX = {114, 98, 132, 100, 70, 40, 159, 95, 70, 41,
            178, 169, 202, 107, 72, 131, 101};
    public static final int[] heroSpriteY = {68, 61, 70, 77, 58, 76, 74, 92, 108, 97, 64,
            32, 62, 44, 31, 117, 124};
    static int maxLevel2 = 5;
    int panelHeight = 232;
    public static final String[] HINT_TEXTS = {"\u4e0eNPC\u5bf9\u8bdd\u4f1a\u6709\u610f\u5916\u7684\u6536\u83b7\u54e6",
            "\u5b8c\u6210\u4efb\u52a1\u540e\u8bf7\u53ca\u65f6\u5b58\u6863",
            "\u4e3a\u4fdd\u8bc1\u8d22\u4ea7\u5b89\u5168\u8bf7\u53ca\u65f6\u5b58\u6863",
            "\u53ca\u65f6\u66f4\u65b0\u88c5\u5907\u53ef\u4ee5\u964d\u4f4e\u6218\u6597\u96be\u5ea6",
            "\u6218\u6597\u5546\u5e97\u53ef\u8d2d\u4e70\u9ad8\u6548\u836f\u54c1",
            "\u968f\u8eab\u5546\u5e97\u53ef\u4e70\u5230\u9ad8\u54c1\u8d28\u88c5\u5907\u548c\u836f\u54c1",
            "1\u952e\u5207\u6362\u5fa1\u846b\u82a6\u98de\u884c", "*\u952e\u4f7f\u7528\u5438\u661f\u5927\u6cd5",
            "\u5730\u56fe\u4e0a\u4f7f\u7528\u5438\u661f\u5927\u6cd5\u53ef\u79d2\u6740\u654c\u4eba\uff0c\u5e76\u83b7\u5f97\u4e00\u5b9a\u91d1\u94b1\u548c\u7ecf\u9a8c",
            "\u4e0d\u77e5\u9053\u8be5\u5e72\u4ec0\u4e48\u4e86\u5c31\u67e5\u770b\u4efb\u52a1\u63d0\u793a\u5427"};
    String[] dialogLines;
    TextBlock pendingItem;
    boolean autoSave;
    /**
     * Each entry is a distinct single bit, so directions can be OR'ed into a 4-bit mask. For
     * example, entries 0 and 3 give 8 | 1 = 9.
     */
    private static final int[] DIRECTION_BITS = {8, 4, 2, 1};
    /**
     * directionDx and directionDy are both 4 rows of 8 and are read together at [row][i]. Rows 0
     * and 1 step x by -1, -2, 1 or 2 with y alternating between 0 and -1 in row 0, or 0 and 1 in
     * row 1. Rows 2 and 3 mirror this with x and y swapped. Changing one table without the other
     * breaks the pairing.
     */
    public static final int[][] directionDx = {{-1, -1, -2, -2, 1, 1,
            2, 2}, {-1, -1, -2, -2, 1, 1, 2, 2}, {0, -1, 0, -1, 0, -1,
            0, -1}, {0, 1, 0, 1, 0, 1, 0, 1}};
    public static final int[][] directionDy = {{0, -1, 0, -1, 0, -1,
            0, -1}, {0, 1, 0, 1, 0, 1, 0, 1}, {-1, -1, -2, -2, 1, 1, 2,
            2}, {-1, -1, -2, -2, 1, 1, 2, 2}};
    /**
     * The leading slash in picDir and actionDir makes a resource name absolute to the JAR root.
     * The trailing slash lets a file name follow directly, so "/pic/" + "a" + imageSuffix gives
     * "/pic/a.png".
     */
    public static String imageSuffix = ".png";
    public static String picDir = "/pic/";
    public static String actionDir = "/action/";
    public static Sprite2 hudSprite;
    public static Image hudImage1;
    public static Image cornerImage;
    public static Image hintIcon;
    public static Image pendingIcon;
    public static Image selectImage;
    Menu menuScreen;
    public static BattleScene audio;
    public boolean dataFlag;
    public int playTime;
    int pendingActionCount;
    public static Sprite2 spriteA;
    public static Sprite2 spriteB;
    public static Sprite2 spriteC;
    byte mapMode;
    /**
     * speedLimits and speedRanges have 3 entries each and share an index. Values are bytes, so
     * none may exceed 127.
     */
    public static final byte[] speedLimits = {30, 50, 20};
    public static final byte[] speedRanges = {60, 30, 10};
    int selectionIndex;
    public String hintText;
    public static Sprite2 overlaySprite;
    public static Image[] frameImages;
    public static int dialogHeight = 100;
    public static int dialogPadding = 10;
    public static final TextStyle textStyle = new TextStyle(0xffffff, 0, (byte) 0);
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
    String sceneText;
    private boolean shakeActive;
    private int shakeDuration;
    private int shakeElapsed;
    private int shakeAmplitude;
    private byte shakeDirection;
    private int shakeDx;
    private int shakeDy;
    /**
     * Holds 7 flags, the same count as TREASURE_DESCRIPTIONS. Index i in each array refers to the
     * same treasure, so both arrays must grow or shrink together.
     */
    public static boolean[] unlockedFlags = new boolean[7];
    public static String[] TREASURE_DESCRIPTIONS = {"\u4e03\u548c\u51b0\u68f1\uff08\u5df2\u53d6\u5f97\uff09\n\u9632\u5fa1+5%",
            "\u4e03\u548c\u51b0\u68f1\uff08\u5df2\u53d6\u5f97\uff09\n\u4f53\u529b\u4e0a\u9650+10%",
            "\u4e03\u548c\u51b0\u68f1\uff08\u5df2\u53d6\u5f97\uff09\n\u653b\u51fb+5%",
            "\u4e03\u548c\u51b0\u68f1\uff08\u5df2\u53d6\u5f97\uff09\n\u771f\u6c14\u4e0a\u9650+8%",
            "\u4e03\u548c\u51b0\u68f1\uff08\u5df2\u53d6\u5f97\uff09\n\u5347\u4e00\u7ea7",
            "\u4e03\u548c\u51b0\u68f1\uff08\u5df2\u53d6\u5f97\uff09\n\u95ea\u907f+2%",
            "\u4e03\u548c\u51b0\u68f1\uff08\u5df2\u53d6\u5f97\uff09\n\u66b4\u51fb\u7387+3%"};
    public static String treasureText;
    public Vector messageLines;
    public Vector messageAges;
    public int visibleMessages;
    public int messageTick;
    int messageColor = 0xffffff;
    OptionMenu confirmDialog;
    public static String[] SHOP_MENU_ITEMS = {"\u8fdb\u5165\u968f\u8eab\u5546\u5e97"};
    public static String ABSORB_STAR_METHOD_NAME = "\u5438\u661f\u5927\u6cd5";
    public static String FEATURE_NOT_OPEN_MSG = "\u8be5\u529f\u80fd\u5c1a\u672a\u5f00\u542f\u3002";
    public static String FEATURE_PURCHASED_MSG = "\u8be5\u529f\u80fd\u5df2\u8d2d\u4e70\uff0c\u8bf7\u8fd4\u56de\u3002";
    public Image stampIcon;
    public Image cornerIcon;
    public Image barImage;
    private Image logoImage2;
    private Image logoImage3;
    private Image arrowImage2;
    Image bottomBarImage;
    Image flagImage = null;
    Image maskImage = null;
    Image iconImage = null;
    Image[] stepImages;
    public static int pendingFlag = 0;
    public static int textSpeed = 40;
    /**
     * xOffsets, offsets, yOffsets and rowOffsets have fixed lengths of 3, 7, 5 and 4. An index
     * beyond those lengths throws, so extending a layout means extending the matching array.
     */
    int[] xOffsets = {35, 88, 140};
    int[] offsets = {16, 14, 5, 1, -3, -2, 2};
    int[] yOffsets = {16, 12, 2, -8, -12};
    int[] rowOffsets = {18, 15, -2, 0};
    int panelWidth = 72;
}
