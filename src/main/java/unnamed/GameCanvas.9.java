package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Drawable, Runnable {
  public static String gainPrefix = "\u83b7\u5f97\uff1a\n";
  public static String LOSS_LABEL = "\u5931\u53bb\uff1a\n";
  public static String silverLabel = "\u94F6\u4e24";
  public static String LEVEL_UP_LABEL = "\u7B49\u7EA7\u63D0\u5347\uff1A";
  public static String EXP_GAIN_LABEL = "\u83B7\u5F97\u7ECF\u9A8C\uFF1A";
  public static String SILVER_GAIN_LABEL = "\u83B7\u5F97\u94F6\u4E24\uFF1A";
  public static String joinTeamText = "\u52a0\u5165\u961f\u4f0d";
  public static String yesText = "\u662F";
  public static String noText = "\u5426";
  public static String emptyText = "\u7A7A";
  public static String[][] EQUIP_MENU_ITEMS = { { "\u66f4\u6362\u88c5\u5907", "\u5378\u4E0B", "\u53D6\u6D88" },
                                                { "\u5378\u4E0B", "\u53D6\u6D88" } };
  public static String[] TASK_MENU_ITEMS = { "\u63A5\u53D7\u4EFB\u52A1", "\u62D2\u7EDD\u4EFB\u52A1" };
  public static byte screenState;
  public static byte subState;
  public static byte menuState;
  public static byte menuIndex;
  byte returnState;
  int scrollIndex;
  public int selectedIndex;
  public String caption;
  byte menuCursor;
  private static final byte SCREEN_HINT = 4;
  private static final byte SCREEN_GAME = 5;
  /**
   * Each entry is its index divided by 3, for example 5 maps to 1, for indexes 0 to 8.
   */
  public static final byte[] cellRowIndex = { 0, 0, 0, 1, 1, 1, 2, 2, 2 };
  private RecordStore2 callbackHandler;
  private String scriptFile;
  private String baseFile;
  private byte scriptMode;
  private byte animPhaseA;
  private byte savedState;
  public static Font baseFont = UiHelper.defaultFont;
  /**
   * Computed once from baseFont at class load. If baseFont is reassigned, this value goes stale,
   * while code that calls baseFont.getHeight() directly does not.
   */
  public static int fontHeight = baseFont.getHeight();
  public static MapManager currentMap;
  public Vector tileRecords = new Vector();
  int cameraX;
  int cameraY;
  int pendingCount;
  public static StatOverride[] actorDataArray;
  public static NpcTemplate[] itemDataArray;
  public static EnemyTemplate[] npcDataArray;
  public static SkillData[] skillDataArray;
  public static GoodsTemplate[] questDataArray;
  public static ItemTemplate[] heroes;
  public static MapSpawnData[] items;
  public static TaskTemplate[] taskTemplates;
  public static StatBonus[] statBonuses;
  public Role player;
  public static Bag mapTextStore;
  public static Vector activeSorts = new Vector();
  public static Vector enemies = new Vector();
  public static Vector sceneObjects = new Vector();
  public static Vector drawables = new Vector();
  public String mapName;
  public String mapFile;
  public String lastMapFile;
  int cameraX2;
  byte moveType;
  int offsetY;
  int pendingIndex;
  int curX;
  int curY;
  int targetX;
  int targetY;
  int lastEvent;
  int prevY;
  int moveCounter;
  int moveSteps;
  Bullet focusedUnit;
  int scrollPos;
  int scrollStep;
  int alpha = 255;
  int fadeTimer;
  OptionList fadeEffect;
  int bannerIndex;
  Image fadeImage;
  public static final TextStyle whiteStyle = new TextStyle(16777215, 0, (byte) 0);
  byte dialogStyle;
  boolean hasFooterImage;
  boolean quickClose;
  TextBlock currentDialog2;
  Vector dialogQueue = new Vector();
  // three entries per queued dialog: style, footer flag, quick-close flag
  Vector dialogFlags = new Vector();
  byte previousState;
  Vector npcList = new Vector();
  // keyed by the row-major tile index of the map
  Hashtable mapTexts = new Hashtable();
  boolean canFlyHere;
  boolean canUseSpell;
  private int lastTileX;
  private int lastTileY;
  public static int animStepA = 1;
  public static int animStepB = 1;
  public int hitCount = 0;
  int delayCounter;
  public static Vector buffs = new Vector();
  int moveSpeedX;
  public static int maxFrames = 100;
  boolean repositionPending;
  byte savedFacing;
  int idleCounter;
  int buttonHeight;
  int buttonX;
  int buttonY;
  int buttonGap;
  String[] dialogLines;
  public static String imageSuffix = ".png";

  public void loadTaskTable(String path) {
    try {
      InputStream input = this.getClass().getResourceAsStream(path);
      DataInputStream data = new DataInputStream(input);
      // Fields are read strictly in file order, so this sequence must match the data layout
      // exactly. On a read error the exception is logged and the remaining slots stay null.
      int count = data.readInt();
      taskTemplates = new TaskTemplate[count];

      for (int index = 0; index < count; ++index) {
        taskTemplates[index] = new TaskTemplate();
        taskTemplates[index].id = data.readShort();
        taskTemplates[index].name = data.readUTF();
        taskTemplates[index].description = data.readUTF();
        taskTemplates[index].type = data.readByte();
        // A stored byte of 0 marks a main quest; any other value does not.
        if (data.readByte() == 0) {
          taskTemplates[index].mainQuest = true;
        } else {
          taskTemplates[index].mainQuest = false;
        }

        // Row 0 holds ids and row 1 holds counts, paired by index.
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

      data.close();
      input.close();
    } catch (Exception ex) {
      ImageUtil.printError(ex);
    }

  }

  public void loadItemTable(String path) {
    InputStream input = null;
    DataInputStream data = null;

    try {
      input = this.getClass().getResourceAsStream(path);
      data = new DataInputStream(input);
      int count = data.readInt();
      // The record layout is read field by field in this fixed order. Any error is logged, and the
      // finally blocks close both streams whether or not reading succeeded.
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
      ImageUtil.printError(ex);
    } finally {
      try {
        if (data != null) {
          data.close();
          data = null;
        }
      } catch (Exception ex) {
        ImageUtil.printError(ex);
      }

      try {
        if (input != null) {
          input.close();
          input = null;
        }
      } catch (Exception ex) {
        ImageUtil.printError(ex);
      }

    }

  }

  /**
   * Linear search; the first matching id wins and null means no match. The table must already be
   * loaded. The other find methods follow the same rule.
   */
  public static StatOverride findSort(int id) {
    for (int index = 0; index < actorDataArray.length; ++index) {
      if (actorDataArray[index].id == id) {
        return actorDataArray[index];
      }
    }

    return null;
  }

  public static NpcTemplate findSortById(int id) {
    for (int index = 0; index < itemDataArray.length; ++index) {
      if (itemDataArray[index].id == id) {
        return itemDataArray[index];
      }
    }

    return null;
  }

  public static EnemyTemplate findMonsterType(int id) {
    for (int index = 0; index < npcDataArray.length; ++index) {
      if (npcDataArray[index].id == id) {
        return npcDataArray[index];
      }
    }

    return null;
  }

  public static SkillData findSkillType(int id) {
    for (int index = 0; index < skillDataArray.length; ++index) {
      if (skillDataArray[index].id == id) {
        return skillDataArray[index];
      }
    }

    return null;
  }

  public static GoodsTemplate findEquipType(int id) {
    for (int index = 0; index < questDataArray.length; ++index) {
      if (questDataArray[index].id == id) {
        return questDataArray[index];
      }
    }

    return null;
  }

  public static ItemTemplate findGoodsById(int id) {
    for (int index = 0; index < heroes.length; ++index) {
      if (heroes[index].id == id) {
        return heroes[index];
      }
    }

    return null;
  }

  public static MapSpawnData findBuffType(int id) {
    for (int index = 0; index < items.length; ++index) {
      if (items[index].id == id) {
        return items[index];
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

  public ItemTemplate equipGoods(int id, int amount) {
    ItemTemplate goods = findGoodsById(id);
    // An unknown id adds nothing and returns null.
    if (goods != null) {
      mapTextStore.add(goods, amount);
    }

    return goods;
  }

  public int getGoodsCount(int id) {
    ItemTemplate goods = findGoodsById(id);
    // An unknown id counts as 0 rather than failing.
    return goods == null ? 0 : mapTextStore.count(goods);
  }

  public GoodsTemplate equipSkill(int id, int amount) {
    GoodsTemplate equip = findEquipType(id);
    if (equip != null) {
      mapTextStore.add(equip, amount);
    }

    return equip;
  }

  public int getSkillCount(int id) {
    GoodsTemplate equip = findEquipType(id);
    return equip == null ? 0 : mapTextStore.count(equip);
  }

  public void removeSortItem(int id) {
    mapTextStore.remove(id);
  }

  public Buff getTask(int taskId) {
    TaskTemplate template = findTaskById(taskId);
    return template == null ? null : this.getOrCreateTask(template);
  }

  // returns the existing entry for the task, or adds a new one at the front of the list
  public Buff getOrCreateTask(TaskTemplate template) {
    Buff entry = null;

    for (int index = 0; index < buffs.size(); ++index) {
      entry = (Buff) buffs.elementAt(index);
      if (entry.task.id == template.id) {
        return entry;
      }
    }

    entry = new Buff(template);
    // New entries go to the front, so the list runs from most recently added to oldest.
    buffs.insertElementAt(entry, 0);
    return entry;
  }

  public void updateTask(int taskId, boolean notify) {
    // getTask creates the entry if it is missing, even when notify is false.
    Buff entry = this.getTask(taskId);

    if (notify && entry != null) {
      this.showDialog("\u66F4\u65B0\u4EFB\u52a1\uFF1A" + entry.task.name, (byte) 0, (byte) 0, false);
      this.pauseScript();
    }

  }

  public Buff takeTask(int taskId) {
    TaskTemplate template = findTaskById(taskId);
    return template == null ? null : this.removeTask(template);
  }

  public Buff removeTask(TaskTemplate template) {
    for (int index = 0; index < buffs.size(); ++index) {
      Buff entry = (Buff) buffs.elementAt(index);
      if (entry.task.id == template.id) {
        buffs.removeElementAt(index);
        return entry;
      }
    }

    return null;
  }

  public Buff startTask(int taskId) {
    Buff entry = this.findTaskEntry(taskId);
    if (entry != null) {
      entry.state = 1;
    }

    return entry;
  }

  public Buff finishTask(int taskId) {
    Buff entry = this.findTaskEntry(taskId);
    if (entry != null) {
      entry.state = 2;
    }

    return entry;
  }

  public void completeTask(int taskId, boolean notify) {
    Buff entry = this.finishTask(taskId);
    if (notify && entry != null) {
      this.showDialog("\u5B8C\u6210\u4EFB\u52a1\uFF1A" + entry.task.name, (byte) 0, (byte) 0, false);
      this.pauseScript();
    }

  }

  public Buff findTaskEntry(int taskId) {
    for (int index = 0; index < buffs.size(); ++index) {
      Buff entry = (Buff) buffs.elementAt(index);
      if (entry.task.id == taskId) {
        return entry;
      }
    }

    return null;
  }

  public byte getTaskState(int taskId) {
    Buff entry = this.findTaskEntry(taskId);
    // -1 means there is no entry. startTask sets 1 and finishTask sets 2; neither creates a
    // missing entry.
    return entry == null ? -1 : entry.state;
  }

  public void clearNpcLists() {
    drawables.removeAllElements();
    sceneObjects.removeAllElements();
  }

  public void addSceneObject(Sprite sprite) {
    sceneObjects.addElement(sprite);
  }

  public void addSortToList(int sortId) {
    try {
      boolean found = false;

      for (int index = 0; index < activeSorts.size(); ++index) {
        if (((Role) activeSorts.elementAt(index)).sortId == sortId) {
          found = true;
          break;
        }
      }

      // A sortId already in activeSorts is ignored, so each sortId appears at most once.
      if (!found) {
        StatOverride sort = findSort(sortId);
        if (sort == null) {
          // An unknown sortId is raised as an exception rather than silently skipped.
          throw new Exception("No Such SortID: " + sortId);
        } else {
          Role role = null;
          boolean reused = false;
          // A role parked by removeSortEntry is reused and taken out of the pool, so it is never
          // in both lists at once.
          if (!enemies.isEmpty()) {
            for (int index = 0; index < enemies.size(); ++index) {
              Role candidate = (Role) enemies.elementAt(index);
              if (candidate.sortId == sortId) {
                role = candidate;
                enemies.removeElementAt(index);
                reused = true;
                break;
              }
            }
          }

          if (!reused) {
            role = new Role(sort);
          }

          activeSorts.addElement(role);
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public void addSortEntry(Role role) {
    boolean found = false;

    for (int index = 0; index < activeSorts.size(); ++index) {
      if (((Role) activeSorts.elementAt(index)).sortId == role.sortId) {
        found = true;
        break;
      }
    }

    if (!found) {
      activeSorts.addElement(role);
    }

  }

  public void removeSortEntry(int sortId) {
    boolean found = false;

    int index;
    for (index = 0; index < activeSorts.size(); ++index) {
      if (((Role) activeSorts.elementAt(index)).sortId == sortId) {
        found = true;
        break;
      }
    }

    if (found) {
      Role role = (Role) activeSorts.elementAt(index);

      // Bounded by the player's equipment length while indexing the role's array, so both arrays
      // are expected to have the same length.
      for (int slot = 0; slot < this.player.equipment.length; ++slot) {
        if (role.equipment[slot] != null) {
          role.setEquipment(slot, null);
          mapTextStore.add(role.equipment[slot], 1);
        }
      }

      // The removed role is parked in enemies rather than discarded, so addSortToList can bring
      // back the same object for this sortId.
      enemies.addElement(role);
      activeSorts.removeElementAt(index);
    }

  }

  public Bullet findNpc(int npcId) {
    // Negative ids never match. Id 0 always means the player, without searching the list.
    if (npcId < 0) {
      return null;
    } else if (npcId == 0) {
      return this.player;
    } else {
      // Searched from the newest object backwards, so when two NPCs share an id the most recently
      // added one is returned.
      for (int index = sceneObjects.size() - 1; index >= 0; --index) {
        Sprite sprite = (Sprite) sceneObjects.elementAt(index);
        if (sprite != null && sprite instanceof Bullet) {
          Bullet npc = (Bullet) sprite;
          if (npc.npcId == npcId) {
            return npc;
          }
        }
      }

      System.out.println("No Such Npc: " + npcId);
      return null;
    }
  }

  public boolean spawnNpc(int npcId, int sortId, byte direction, int x, int y, String label) {
    try {
      NpcTemplate template = findSortById(sortId);
      if (template == null) {
        throw new Exception("No Such SortID: " + sortId);
      } else {
        return this.spawnNpcOfSort(npcId, template, direction, x, y, label);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public boolean spawnNpcOfSort(int npcId, NpcTemplate template, byte direction, int x, int y, String label) {
    Bullet npc = new Bullet(npcId, template, x, y, direction);
    this.setNpcLabel(npc, label);
    this.addSceneObject(npc);
    // The NPC is added to the scene even when not loaded; spawnNpcOrPause uses this result to
    // pause the script.
    return npc.loaded;
  }

  public void showDialog(String text, byte align, byte style, boolean footer) {
    this.showDialogFull(text, align, style, footer, false);
  }

  // shows the dialog at once, or queues it behind the one already open
  public void showDialogFull(String text, byte align, byte style, boolean footer, boolean quick) {
    // Dialog text is wrapped to a width of 220. Style 0 sizes the area to the text up to 5 lines;
    // past 5 it clamps to 5 lines with mode 2. With fontHeight 16, 3 lines gives 48, and 8 lines
    // gives 80. Style 2 caps at 310. Style 1 is fixed at 270. Any other style leaves the area as
    // built.
    TextBlock block = new TextBlock(text, 220, baseFont, whiteStyle, align);
    if (style == 0) {
      int maxLines = 5;
      if (block.lineCount() <= maxLines) {
        block.setArea(fontHeight * block.lineCount(), fontHeight, 0);
      } else {
        block.setArea(fontHeight * maxLines, fontHeight, 2);
      }
    } else if (style == 2) {
      if (baseFont.getHeight() * block.lineCount() > 310) {
        block.setArea(310, baseFont.getHeight(), 2);
      } else {
        block.setArea(baseFont.getHeight() * block.lineCount(), baseFont.getHeight(), 0);
      }
    } else if (style == 1) {
      block.setArea(270, fontHeight, 2);
    }

    if (this.currentDialog2 == null) {
      this.currentDialog2 = block;
      this.dialogStyle = style;
      this.hasFooterImage = footer;
      this.quickClose = quick;
      if (this.quickClose) {
        this.currentDialog2.setMode(2);
      }
    } else {
      this.dialogQueue.addElement(block);
      this.dialogFlags.addElement(new Byte(style));
      this.dialogFlags.addElement(new Boolean(footer));
      this.dialogFlags.addElement(new Boolean(quick));
    }

    // Only a state other than 9 is remembered. Queuing a second dialog while one is open therefore
    // keeps the state to return to, instead of overwriting it with 9.
    if (screenState != 9) {
      this.previousState = screenState;
    }

    screenState = 9;
  }

  public void updateSceneFade() {
    if (this.fadeEffect != null && (isLeftHeld() || isUpHeld())) {
      // Advances 2 per update, and only while left or up is held. A length of 30 therefore ends
      // after 15 held updates.
      this.fadeTimer += 2;
      if (this.fadeTimer >= this.fadeEffect.getLength()) {
        this.fadeImage = null;
        this.fadeEffect.finish();
        UiHelper.clearKeys();
        // Same ordering as in updateDialog2: save the state being left, switch to state 5, then
        // try to resume the script.
        this.savedState = screenState;
        screenState = 5;
        this.continueScript();
      }
    }

  }

  public void updateDialog2() {
    if (this.currentDialog2 != null) {
      boolean closed = false;
      if (this.hasFooterImage) {
        // With a footer image only key 11 closes the dialog. Otherwise key 10 or holding left
        // closes it.
        if (UiHelper.isKeyPressed(11, true)) {
          closed = true;
        }
      } else if (UiHelper.isKeyPressed(10, true) || isLeftHeld()) {
        closed = true;
      }

      if (closed) {
        this.currentDialog2 = null;
        if (this.dialogQueue.isEmpty()) {
          // The state being left must be stored before screenState changes, because continueScript
          // compares it with the paused state.
          this.savedState = screenState;
          screenState = this.previousState;
          this.continueScript();
        } else {
          this.currentDialog2 = (TextBlock) this.dialogQueue.firstElement();
          this.dialogQueue.removeElementAt(0);
          // The three flags are read back in the order showDialogFull wrote them (style, footer,
          // quick), removing three per dialog. This keeps dialogFlags aligned with dialogQueue;
          // any change to the write order must change both sides.
          this.dialogStyle = (Byte) this.dialogFlags.firstElement();
          this.dialogFlags.removeElementAt(0);
          this.hasFooterImage = (Boolean) this.dialogFlags.firstElement();
          this.dialogFlags.removeElementAt(0);
          this.quickClose = (Boolean) this.dialogFlags.firstElement();
          this.dialogFlags.removeElementAt(0);
          if (this.quickClose) {
            this.currentDialog2.setMode(2);
          }
        }
      }
    }

  }

  public SpriteSheet buildImageSet(String folder, String name, String[] imageNames) {
    String dataPath = folder + name + ".a2";
    String[] imagePaths = new String[imageNames.length];

    for (int index = 0; index < imagePaths.length; ++index) {
      // Paths are plain concatenation, so folder must end with its separator. Folder "/a/" with
      // name "b" gives "/a/b.a2".
      imagePaths[index] = folder + imageNames[index] + imageSuffix;
    }

    return SpriteSheet.load(dataPath, imagePaths);
  }


  public void enterState(int step) {
    UiHelper.clearKeys();
    this.scrollPos = 0;
    this.scrollStep = step;
    screenState = 11;
  }

  public void setMapText(int tileX, int tileY, String text) {
    // Row-major key. With 20 columns, tile (3, 2) gives 2*20+3 = 43. tileX must stay below
    // columns, or (20, 0) would share a key with (0, 1).
    Integer key = new Integer(tileY * currentMap.columns + tileX);
    // Null and empty text both remove the entry, so getMapText returns null in either case.
    if (text == null) {
      this.mapTexts.remove(key);
    } else if (text.length() == 0) {
      this.mapTexts.remove(key);
    } else {
      this.mapTexts.put(key, text);
    }
  }

  public void setMapTextArea(int left, int top, int right, int bottom, String text) {
    // Both bounds are inclusive. If left > right or top > bottom, nothing changes.
    for (int tileX = left; tileX <= right; ++tileX) {
      for (int tileY = top; tileY <= bottom; ++tileY) {
        this.setMapText(tileX, tileY, text);
      }
    }

  }

  public String getMapText(int tileX, int tileY) {
    Integer key = new Integer(tileY * currentMap.columns + tileX);
    return (String) this.mapTexts.get(key);
  }

  public void setNpcText(int npcId, String label) {
    Bullet npc = this.findNpc(npcId);
    if (npc != null) {
      this.setNpcLabel(npc, label);
    }

  }

  public void setNpcLabel(Bullet npc, String label) {
    // An empty label is stored as null, so a single null check means "no label".
    if (label != null && label.length() == 0) {
      label = null;
    }

    npc.label = label;
  }

  public void setNpcValue(int npcId, int value) {
    Bullet npc = this.findNpc(npcId);
    if (npc != null) {
      npc.value = value;
    }

  }

  public void setTile(int tileX, int tileY, boolean flag, boolean record) {
    // Without a current map this does nothing, and no record is kept either.
    if (currentMap != null) {
      currentMap.setTile(tileX, tileY, flag);

      if (record) {
        // Each record is {x, y, 0 or 1} in the order applied. The list is emptied on enterMap.
        int flagValue = flag ? 1 : 0;
        int[] change = new int[] { tileX, tileY, flagValue };
        this.tileRecords.addElement(change);
      }
    }

  }

  public void setTileAndRecord(int tileX, int tileY, boolean flag) {
    this.setTile(tileX, tileY, flag, true);
  }

  public void setScriptName(String name) {
    this.scriptFile = name;
    // ".s" is appended only when it appears nowhere in the name: "intro" becomes "intro.s", while
    // "a.sx" is left unchanged.
    if (this.scriptFile != null && this.scriptFile.indexOf(".s") < 0) {
      this.scriptFile = this.scriptFile + ".s";
    }

  }

  public boolean pauseScript() {
    if (this.callbackHandler != null) {
      // Records the state current at the moment of pausing, so callers must switch screenState
      // before calling this. startMove sets state 6 first, so 6 is the state a later
      // continueScript must report as left.
      this.animPhaseA = screenState;
      this.callbackHandler.pause();
      System.out.println("Script Pause: " + this.animPhaseA);
      return true;
    } else {
      return false;
    }
  }

  // resumes only when the state left matches the one the script paused in
  public boolean continueScript() {
    System.out.println("Script Continue: " + this.savedState + " - " + this.animPhaseA);
    // Resumes only in scriptMode 2 and only when savedState equals the state captured by
    // pauseScript. For example, updateTask opens a dialog (state 9) and then pauses, recording 9.
    // Closing the last dialog sets savedState to 9 before calling here, so the script resumes.
    if (this.callbackHandler != null && this.scriptMode == 2 && this.savedState == this.animPhaseA) {
      this.callbackHandler.resume();
      return true;
    } else {
      return false;
    }
  }

  public boolean stopScript() {
    if (this.callbackHandler != null) {
      this.callbackHandler.stop();
      return true;
    } else {
      return false;
    }
  }

  public void enterMap(String mapFile) {
    UiHelper.imageCache.clear();
    this.clearEffects();
    resetView();
    this.clearDialog();
    this.setPendingMessage((String) null);
    this.setHint((String) null);
    this.focusedUnit = null;
    ScreenEffects.setEffect((byte) 0);
    this.mapFile = mapFile;
    this.clearNpcLists();
    this.player.removed = false;
    // The scene lists were just cleared, so the player becomes the first scene object of the new
    // map.
    this.addSceneObject(this.player);
    this.npcList.removeAllElements();
    this.mapTexts.clear();
    // -1 means no tile position has been recorded yet on this map.
    this.lastTileX = -1;
    this.lastTileY = -1;
    this.canFlyHere = true;
    this.canUseSpell = true;
    this.tileRecords.removeAllElements();
    this.cameraX2 = 0;
    UiHelper.clearKeys();
    this.player.updatePosition();
    this.lastMapFile = this.baseFile;

    int hintIndex = ImageUtil.random(0, HINT_TEXTS.length);

    this.dialogLines = ImageUtil.wrapText(HINT_TEXTS[hintIndex], 220, baseFont);

    screenState = SCREEN_HINT;
  }

  public void resumeGame() {
    UiHelper.clearKeys();
    // The stored facing, position and camera are applied once, then the flag is cleared.
    if (this.repositionPending) {
      this.repositionPending = false;
      this.player.setDirection(this.savedFacing);
      this.player.setPosition(this.idleCounter, this.buttonHeight);
      this.cameraX = this.buttonX;
      this.cameraY = this.buttonY;
    }

    this.player.setVisible(true);
    this.player.setFrozen(false);
    this.centerCamera(this.player, true);
    this.buttonGap = 0;
    this.refreshLayout();
    this.playMusic("1");
    screenState = SCREEN_GAME;
  }

  public void showLoading(String mapName) {
    if (currentMap == null) {
      // Created on first load at 240x320 and reused for later maps.
      currentMap = new MapManager(240, 320);
    }

    this.mapName = mapName;
    currentMap.load(mapName, true);
    this.pauseScript();
  }

  public void setPlayerPosition(int posX, int posY, byte direction) {
    this.player.posX = posX;
    this.player.posY = posY;
    this.player.updatePosition();
    this.player.setDirection(direction);
  }

  public void spawnNpcOrPause(int npcId, int sortId, byte direction, int x, int y, String label) {
    if (!this.spawnNpc(npcId, sortId, direction, x, y, label)) {
      this.pauseScript();
    }

  }

  public void startMove(int toX, int toY, int stepOffset, int stepIndex, boolean remember) {
    this.moveType = 0;
    this.targetX = toX;
    this.targetY = toY;
    this.offsetY = stepOffset;
    this.pendingIndex = stepIndex;
    if (remember) {
      // Stores the current position so a later startReturn can head back to it.
      this.lastEvent = this.curX;
      this.prevY = this.curY;
    }

    this.focusedUnit = null;
    screenState = 6;
    this.pauseScript();
  }

  public void startJump(int stepOffset, int stepIndex, int steps, boolean remember) {
    this.moveType = 1;
    this.offsetY = stepOffset;
    this.pendingIndex = stepIndex;
    this.moveSteps = steps;
    // The step counter restarts for every jump.
    this.moveCounter = 0;
    if (remember) {
      this.lastEvent = this.curX;
      this.prevY = this.curY;
    }

    this.focusedUnit = null;
    screenState = 6;
    this.pauseScript();
  }

  public void startReturn(int stepOffset, int stepIndex, boolean remember) {
    this.moveType = 0;
    // The target is read before the remember block overwrites lastEvent/prevY. The move therefore
    // goes back to the old spot, and the current spot becomes the next return point.
    this.targetX = this.lastEvent;
    this.targetY = this.prevY;
    this.offsetY = stepOffset;
    this.pendingIndex = stepIndex;
    if (remember) {
      this.lastEvent = this.curX;
      this.prevY = this.curY;
    }

    this.focusedUnit = null;
    screenState = 6;
    this.pauseScript();
  }

}
