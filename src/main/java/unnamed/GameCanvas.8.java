package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Screen, Runnable {

    public static String LOSS_LABEL = "失去：\n";
    public static String removeSkillPrefix = "移除技能：\n";
    public static String LEVEL_UP_LABEL = "等级提升：";
    public static String EXP_GAIN_LABEL = "获得经验：";
    public static String SILVER_GAIN_LABEL = "获得银两：";
    public static String joinTeamText = "加入队伍";
    public static String leaveTeamText = "离开队伍";
    public static String yesText = "是";
    public static String noText = "否";
    public static String[] ITEM_MENU_ITEMS = {"装备", "取消"};
    public static String[] TASK_MENU_ITEMS = {"接受任务", "拒绝任务"};
    public static String[] USE_MENU_ITEMS = {"使用物品", "取消"};
    public static byte screenState;
    public boolean autoMove;
    /**
     * This maps a cell index 0..8 of a three-by-three grid to its row, which equals index / 3. For
     * example, index 5 maps to row 1.
     */
    public static final byte[] cellRowIndex = {0, 0, 0, 1, 1, 1, 2, 2, 2};

    private Callback callbackHandler;

    public static GameCanvas instance;
    Thread gameThread;

    public static ActorData[] actorDataArray;
    public static ItemData[] itemDataArray;
    public static NpcData[] npcDataArray;
    public static SkillData[] skillDataArray;
    public static QuestData[] questDataArray;
    public static Hero[] heroes;
    public static MapSpawnData[] items;

    int cameraX2;
    int bannerIndex;

    public static int animStepB = 1;

    int idleCounter;
    int buttonY;

    int panelHeight = 232;

    protected void keyPressed(int paramInt) {
        DrawUtil.onKeyDown(paramInt);
        // Flushing comes after the key-down is recorded, so the new press is included.
        DrawUtil.flushKeys();
    }

    protected void keyReleased(int paramInt) {
        DrawUtil.onKeyUp(paramInt);
    }

    public static boolean isLeftHeld() {
        // Each direction counts as held when either of its two key codes is held.
        return DrawUtil.isHeld(4, true) || DrawUtil.isHeld(16, true);
    }

    public static boolean isFireHeld() {
        return DrawUtil.isHeld(0, true) || DrawUtil.isHeld(13, true);
    }

    public static boolean isUpHeld() {
        return DrawUtil.isHeld(1, true) || DrawUtil.isHeld(19, true);
    }

    public static boolean isDownHeld() {
        return DrawUtil.isHeld(2, true) || DrawUtil.isHeld(15, true);
    }

    public static boolean isRightHeld() {
        return DrawUtil.isHeld(3, true) || DrawUtil.isHeld(17, true);
    }

    public void hideNotify() {
        stopMusic();
        // Hiding the canvas always stops the music. autoMove is set to true in every state except
        // 31 and is never cleared here.
        if (screenState != 31) {
            autoMove = true;
        }
    }

    // Parses "a,b,...;c,d,..." into a matrix indexed [column][row]
    public short[][] parseShortMatrix(String str) {
        String[] rows = GameUtil.split(str, ';');
        String[] firstRow = GameUtil.split(rows[0], ',');
        // The matrix is sized from the first row's cell count. A later row with more cells throws
        // ArrayIndexOutOfBoundsException, and a row with fewer cells leaves zeros in the missing
        // columns. For example, "1,2;3,4;5,6" gives matrix[0] = {1,3,5} and matrix[1] = {2,4,6}.
        short[][] matrix = new short[firstRow.length][rows.length];
        for (int i = 0; i < rows.length; i++) {
            String[] cells = GameUtil.split(rows[i], ',');
            for (int j = 0; j < cells.length; j++) {
                matrix[j][i] = Short.parseShort(cells[j]);
            }
        }
        return matrix;
    }

    public short[] parseShortArray(String str) {
        // An empty part or a value outside -32768..32767 throws NumberFormatException, and the
        // caller's catch then ends that load.
        String[] parts = GameUtil.split(str, ',');
        short[] result = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Short.parseShort(parts[i]);
        }
        return result;
    }

    public byte[] parseByteArray(String str) {
        String[] parts = GameUtil.split(str, ',');
        byte[] result = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Byte.parseByte(parts[i]);
        }
        return result;
    }

    public void loadActorData(String resourcePath) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(resourcePath);
            // Reads below must follow the resource's exact byte layout: big-endian numbers, and
            // readUTF strings with a two-byte length prefix. Reordering or resizing any read
            // misaligns everything after it.
            dis = new DataInputStream(is);
            // The field array is replaced only after the count is read. A missing resource (null
            // stream) or a negative count fails before this point and leaves the previous array in
            // place. A failure partway through leaves the new array with null entries after the
            // last complete record.
            int count = dis.readInt();
            actorDataArray = new ActorData[count];
            for (int i = 0; i < count; i++) {
                actorDataArray[i] = new ActorData();
                actorDataArray[i].id = dis.readShort();
                actorDataArray[i].name = dis.readUTF();
                actorDataArray[i].description = dis.readUTF();
                actorDataArray[i].tags = GameUtil.split(dis.readUTF(), ';');
                actorDataArray[i].icon = dis.readUTF();
                actorDataArray[i].linkIds = GameUtil.split(dis.readUTF(), ';');
                actorDataArray[i].level = dis.readByte();
                actorDataArray[i].hp = dis.readShort();
                actorDataArray[i].mp = dis.readShort();
                actorDataArray[i].attack = dis.readShort();
                actorDataArray[i].defense = dis.readShort();
                actorDataArray[i].speed = dis.readShort();
                actorDataArray[i].growth = dis.readByte();
                actorDataArray[i].rank = dis.readByte();
                actorDataArray[i].cost = dis.readShort();
                actorDataArray[i].element = dis.readByte();
                actorDataArray[i].race = dis.readByte();
                actorDataArray[i].type = dis.readByte();
                actorDataArray[i].flag = dis.readByte();
                actorDataArray[i].sortOrder = dis.readByte();
                String skillData = dis.readUTF();
                String[] tokens = GameUtil.split(skillData, ';');
                // Only tokens.length - 1 rows are parsed, so the text after the last ';' is always
                // skipped. For example, "1,2;3,4;" yields two rows when the split keeps the
                // trailing empty token.
                actorDataArray[i].skillRows = new short[tokens.length - 1][];
                for (int j = 0; j < tokens.length - 1; j++) {
                    actorDataArray[i].skillRows[j] = parseShortArray(tokens[j]);
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so callers get no signal that the table is partial or stale.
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

    public void loadItemData(String resourcePath) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(resourcePath);
            dis = new DataInputStream(is);
            int count = dis.readInt();
            itemDataArray = new ItemData[count];
            for (int i = 0; i < count; i++) {
                itemDataArray[i] = new ItemData();
                itemDataArray[i].id = dis.readShort();
                itemDataArray[i].name = dis.readUTF();
                itemDataArray[i].description = dis.readUTF();
                itemDataArray[i].tags = GameUtil.split(dis.readUTF(), ';');
                itemDataArray[i].category = dis.readByte();
                itemDataArray[i].rarity = dis.readByte();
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

    public void loadNpcData(String resourcePath) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(resourcePath);
            dis = new DataInputStream(is);
            int count = dis.readInt();
            npcDataArray = new NpcData[count];
            for (int i = 0; i < count; i++) {
                npcDataArray[i] = new NpcData();
                npcDataArray[i].id = dis.readShort();
                // This read still has to happen. Removing it would shift every later field of
                // every NPC record out of alignment.
                dis.readUTF(); // read and discarded
                npcDataArray[i].name = dis.readUTF();
                String dialogue = dis.readUTF();
                npcDataArray[i].lines = GameUtil.split(dialogue, ';');
                npcDataArray[i].hp = dis.readShort();
                npcDataArray[i].attack = dis.readShort();
                npcDataArray[i].defense = dis.readShort();
                npcDataArray[i].speed = dis.readShort();
                npcDataArray[i].exp = dis.readShort();
                npcDataArray[i].gold = dis.readShort();
                npcDataArray[i].mp = dis.readShort();
                npcDataArray[i].level = dis.readByte();
                npcDataArray[i].element = dis.readByte();
                npcDataArray[i].race = dis.readByte();
                npcDataArray[i].type = dis.readByte();
                npcDataArray[i].flag = dis.readByte();
                npcDataArray[i].mobility = dis.readByte();
                String skillData = dis.readUTF();
                String[] tokens = GameUtil.split(skillData, ';');
                npcDataArray[i].skillIds = new byte[tokens.length];
                npcDataArray[i].skillLevels = new byte[tokens.length];
                for (int j = 0; j < tokens.length; j++) {
                    // Each token must be "id,level", and both values must fit a byte (-128..127).
                    // For example, "3,2;7,1" gives skillIds = {3,7} and skillLevels = {2,1}. A
                    // token with one value throws and stops loading at this NPC.
                    npcDataArray[i].skillIds[j] = parseByteArray(tokens[j])[0];
                    npcDataArray[i].skillLevels[j] = parseByteArray(tokens[j])[1];
                }
                npcDataArray[i].dropRate = dis.readByte();
                // Only the value 1 marks a boss. Every other byte, including negative ones, loads
                // as false.
                int bossFlag = dis.readByte();
                if (bossFlag == 1) {
                    npcDataArray[i].boss = true;
                } else {
                    npcDataArray[i].boss = false;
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

    public void loadSkillData(String resourcePath) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(resourcePath);
            dis = new DataInputStream(is);
            int count = dis.readInt();
            skillDataArray = new SkillData[count];
            for (int i = 0; i < count; i++) {
                skillDataArray[i] = new SkillData();
                skillDataArray[i].id = dis.readShort();
                skillDataArray[i].name = dis.readUTF();
                skillDataArray[i].description = dis.readUTF();
                skillDataArray[i].tags = GameUtil.split(dis.readUTF(), ';');
                skillDataArray[i].kind = dis.readByte();
                skillDataArray[i].target = dis.readByte();
                skillDataArray[i].mpCost = dis.readShort();
                skillDataArray[i].power = dis.readShort();
                skillDataArray[i].range = dis.readByte();
                skillDataArray[i].element = dis.readByte();
                skillDataArray[i].hits = dis.readByte();
                skillDataArray[i].accuracy = dis.readByte();
                skillDataArray[i].flags = dis.readByte();
                skillDataArray[i].duration = dis.readShort();
                skillDataArray[i].level = dis.readByte();
                skillDataArray[i].cooldown = dis.readShort();
                skillDataArray[i].stat1 = dis.readByte();
                skillDataArray[i].stat2 = dis.readByte();
                skillDataArray[i].value = dis.readInt();
                skillDataArray[i].maxLevel = dis.readByte();
                skillDataArray[i].sortOrder = dis.readByte();
                // This trailing string must still be consumed, or the next skill record would
                // start reading in the middle of it.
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

    public void loadQuestData(String resourcePath) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(resourcePath);
            dis = new DataInputStream(is);
            int count = dis.readInt();
            questDataArray = new QuestData[count];
            for (int i = 0; i < count; i++) {
                questDataArray[i] = new QuestData();
                questDataArray[i].id = dis.readShort();
                questDataArray[i].name = dis.readUTF();
                questDataArray[i].category = dis.readByte();
                // Unlike npcId below, minLevel is stored as a short, so the two widths must stay
                // as they are to match the file.
                questDataArray[i].minLevel = dis.readShort();
                questDataArray[i].npcId = dis.readByte();
                questDataArray[i].rewardExp = dis.readShort();
                questDataArray[i].rewardSilver = dis.readShort();
                questDataArray[i].rewardItem = dis.readShort();
                questDataArray[i].rewardType = dis.readByte();
                questDataArray[i].rewardAmount = dis.readShort();
                questDataArray[i].flagA = dis.readByte();
                questDataArray[i].flagB = dis.readByte();
                questDataArray[i].flagC = dis.readByte();
                // These three bytes are read in a fixed order. Any nonzero value counts as true.
                if (dis.readByte() == 0) {
                    questDataArray[i].autoAccept = false;
                } else {
                    questDataArray[i].autoAccept = true;
                }
                if (dis.readByte() == 0) {
                    questDataArray[i].hidden = false;
                } else {
                    questDataArray[i].hidden = true;
                }
                if (dis.readByte() == 0) {
                    questDataArray[i].failable = false;
                } else {
                    questDataArray[i].failable = true;
                }
                questDataArray[i].stage = dis.readByte();
                questDataArray[i].description = dis.readUTF();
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

    public void loadShopData(String resourcePath) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(resourcePath);
            dis = new DataInputStream(is);
            int count = dis.readInt();
            // Each record here ends with a readUTF. The next record's id starts right after that
            // string's bytes.
            heroes = new Hero[count];
            for (int i = 0; i < count; i++) {
                heroes[i] = new Hero();
                heroes[i].id = dis.readShort();
                heroes[i].name = dis.readUTF();
                heroes[i].job = dis.readByte();
                heroes[i].gender = dis.readByte();
                heroes[i].maxHp = dis.readShort();
                heroes[i].level = dis.readByte();
                heroes[i].maxMp = dis.readShort();
                heroes[i].attack = dis.readShort();
                heroes[i].defense = dis.readShort();
                heroes[i].speed = dis.readShort();
                heroes[i].element = dis.readByte();
                heroes[i].race = dis.readByte();
                heroes[i].rank = dis.readByte();
                heroes[i].growth = dis.readByte();
                heroes[i].expNeeded = dis.readShort();
                heroes[i].cost = dis.readShort();
                heroes[i].portrait = dis.readByte();
                heroes[i].introText = dis.readUTF();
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

    public void loadMapSpawnData(String resourcePath) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(resourcePath);
            dis = new DataInputStream(is);
            int count = dis.readInt();
            items = new MapSpawnData[count];
            for (int i = 0; i < count; i++) {
                items[i] = new MapSpawnData();
                items[i].mapId = dis.readShort();
                // The seed is the only four-byte field in a spawn record. Every other number here
                // is a short or a byte.
                items[i].seed = dis.readInt();
                items[i].mode = dis.readByte();
                items[i].width = dis.readShort();
                items[i].layer = dis.readByte();
                String spawnData = dis.readUTF();
                short[][] spawnMatrix = parseShortMatrix(spawnData);
                // Each ';' row is one point written "x,y", so "10,20;30,40" gives spawnXs =
                // {10,30} and spawnYs = {20,40}. A first row with a single value makes the [1]
                // lookup throw, which stops loading at this record.
                items[i].spawnXs = spawnMatrix[0];
                items[i].spawnYs = spawnMatrix[1];
                String warpData = dis.readUTF();
                // Warp exits use the same "x,y;x,y" layout as spawns. The number of exits comes
                // only from the number of ';' rows.
                short[][] warpMatrix = parseShortMatrix(warpData);
                items[i].exitXs = warpMatrix[0];
                items[i].exitYs = warpMatrix[1];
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

}
