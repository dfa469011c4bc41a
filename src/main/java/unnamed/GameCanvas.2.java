package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen 240x320 game canvas. It holds the shared game state and reads and writes the three
 * save slots, with headers in "XiaoAoDB" and bodies in "XiaoAoDB" plus the slot number.
 */
public class GameCanvas extends Canvas implements Drawable, Runnable{
    public static String gainedText = "获得：\n";

    public static String lostText = "失去：\n";

    public static String removedSkillText = "移除技能：\n";

    public static String joinedPartyText = "加入队伍";

    public static String emptyText = "空";

    public static String[] systemMenuItems = {"记录", "读取", "设定", "回主菜单", "退出游戏"};

    public static String[][] equipMenuItems = {{"更换装备", "卸下", "取消"}, {"卸下", "取消"}};

    private byte state;

    public static GameCanvas instance = null;

    Thread thread;

    int mapX;

    int mapY;

    public Role player;

    public static Bag bag;

    public static Vector partyRoles = new Vector();

    public static Vector otherRoles = new Vector();

    public String recordTitle;

    public String mapName;

    int step;

    public static byte stage = 0;

    public static Vector buffs = new Vector();

    public boolean[] bDbHasRecords=new boolean[3];

    public String[] recordNames=new String[3];
    public String recordTimes[]=new String[3];
    public static int maxDistance=100;

    int selectedIndex;

    Resources resources;

    public static BettingGame bettingGame;

    public boolean storyFlag;

    public int storyValue;

    public static boolean[] switches = new boolean[7];

    public static String savedNote;

    int[] bodyOffsets = {16, 14, 5, 1, -3, -2, 2};

    int[] headOffsets = {18, 15, -2, 0};

    // each row: three (type, offset) pairs, then the frame delay; some rows carry an extra marker value
    int[][] animationFrames = {{2, bodyOffsets[6], 0, bodyOffsets[6], 1, bodyOffsets[6], 500},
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

    boolean highlighted = false;

    int animTick = 0;

    private int channelId = 131;

    private String productCode = "007";

    private String modelName = "Z600";

    byte pendingAction;

    boolean busy = false;

    public GameCanvas(Display display)
    {
        setFullScreenMode(true);
        // instance is set before the helpers below run, so they see this canvas through
        // GameCanvas.instance.
        instance = this;
        ScreenManager.init(display,this);
        ScreenManager.setClip(0, 0, 240, 320);

        MiniMap.init();

        // Slot headers are loaded before anything else is created, which fills bDbHasRecords,
        // recordNames and recordTimes.
        loadRecords();

        resources = new Resources();

        bettingGame = new BettingGame();
        loadSettings();

        initGame();
        
    }

    public void startThread() {
        // Only the first call starts a thread. Later calls do nothing while the field is non-null.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    // writes the header (used flag, title, save time) of a save slot into the index store
    public void saveRecordInfo(int index) {
        // Only the upper bound is checked. Slots 0 to 2 map to record IDs 1 to 3 of the index
        // store, and a negative index reaches setRecord with an ID below 1.
        if(index>=3) return;


        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try{
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // Header layout is a boolean flag, a UTF title, then four ints: month, day, hour,
            // minute. loadRecords reads the same fields in this order.
            bDbHasRecords[index] = true; //0
            dos.writeBoolean(bDbHasRecords[index]);
            recordNames[index] = recordTitle;
            if (recordTitle != null){
                dos.writeUTF(recordTitle); //1
            }else{
                // A null title is stored as an empty string, because writeUTF cannot take null.
                dos.writeUTF("");
            }

            Calendar cal = Calendar.getInstance();
			// Calendar months start at 0, so 1 is added to store January as 1.
			int currentMonth = cal.get(Calendar.MONTH) + 1;
			int currentDay = cal.get(Calendar.DAY_OF_MONTH);
			int currentHour = cal.get(Calendar.HOUR_OF_DAY);
			int currentMinute = cal.get(Calendar.MINUTE);

            dos.writeInt(currentMonth);
            dos.writeInt(currentDay);
            dos.writeInt(currentHour);
            dos.writeInt(currentMinute); //2345

            // The display text is day/month hour:minute with no zero padding. For example, 5 March
            // at 09:07 becomes "5/3 9:7".
            recordTimes[index] = currentDay + "/" + currentMonth +" " + currentHour + ":" + currentMinute;

            dos.flush();
            baos.flush();
            byte[] raw = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("XiaoAoDB", true);
            // setRecord needs the record to exist already. loadRecords creates records 1 to 3 on
            // first run.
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
            // An empty index store means first run. addRecord on a fresh store hands out IDs 1, 2,
            // 3, which matches the i + 1 lookups below.
            if (rs.getNumRecords() == 0) {
                // first run: create three empty slot headers
                for(int i = 0; i < 3; i++){
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);
                    bDbHasRecords[i]=false;
                    dos.writeBoolean(bDbHasRecords[i]);
                    dos.flush();
                    baos.flush();
                    byte[] raw = baos.toByteArray();
                    rs.addRecord(raw, 0, raw.length);
                }
            } else {
                for (int i = 0; i < 3; i++) {
                    byte[] datas = rs.getRecord(i + 1);
                    bais = new ByteArrayInputStream(datas);
                    dis = new DataInputStream(bais);
                    bDbHasRecords[i] = dis.readBoolean();
                    System.out.println("bDbHasRecords[i] = " + bDbHasRecords[i]);
                    // A title and time are read only for used slots. For an unused slot,
                    // recordNames and recordTimes keep their previous value, which is null at
                    // start.
                    if (bDbHasRecords[i]) {
                        recordNames[i] = dis.readUTF();
                        int recordTime[] = new int[4];
                        for(int j = 0; j < recordTime.length; j++){
                            recordTime[j] = dis.readInt();
                        }
                        // Stored order is month, day, hour, minute, so indexes 1 and 0 are swapped
                        // to show day/month like saveRecordInfo.
                        recordTimes[i] = recordTime[1] + "/" + recordTime[0] +" " + recordTime[2] + ":" +recordTime[3];
                        System.out.println("recordTimes[i] = " + recordTimes[i]);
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
    * Each slot has its own store, named "XiaoAoDB" plus the slot number, and record 1 holds the
    * whole save. The first write adds the record, and later writes overwrite it.
    */
   public void io(int slot, byte[] data) {
			try {
				RecordStore store = RecordStore.openRecordStore("XiaoAoDB" + slot,
						true);
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
                // The header is refreshed after the body is written. For slot 3 or higher the body
                // is still stored, but saveRecordInfo returns without writing a header.
                saveRecordInfo(slot);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

   /**
    * Returns null when the slot store has no record yet or when any exception is thrown. The store
    * is created if it did not exist.
    */
   public byte[] loadSlotData(int slot) {
			try {
				RecordStore store = RecordStore.openRecordStore("XiaoAoDB" + slot,
						true);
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


 /**
  * The field order below is the save format. Reordering, adding or removing a field changes every
  * offset after it. Any exception, such as a null mapName passed to writeUTF, is only printed, and
  * then nothing is stored.
  */
 public void saveGame(int index){
     ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try{
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeInt(maxDistance);
            // flat list of (String name, Integer value) pairs
            Object[] entries = RecordStore2.getEntries();
            int entryCount = entries.length / 2;
            dos.writeInt(entryCount);
            for (int i = 0; i < entryCount; i++) {
                dos.writeUTF(((String) entries[i * 2]));
                dos.writeInt(((Integer) entries[i * 2 + 1]).intValue());
            }

            dos.writeUTF(mapName);
            dos.writeByte(player.direction);
            dos.writeInt(player.x);
            dos.writeInt(player.y);
            dos.writeInt(mapX);
            dos.writeInt(mapY);
            int npcCount = partyRoles.size();
            dos.writeInt(npcCount);
            for (int i = 0; i < npcCount; i++) {
                Role role = (Role) partyRoles.elementAt(i);
                // writeShort keeps only the low 16 bits, so IDs and levels outside the short range
                // do not round-trip.
                dos.writeShort(role.id);
                dos.writeShort(role.level);
                for (int j = 0; j < role.equipment.length; j++) {
                    if (role.equipment[j] == null) {
                        // An empty equipment slot is saved as -1, and each role writes one short
                        // per equipment slot.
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
            int enemyCount = otherRoles.size();
            dos.writeInt(enemyCount);
            for (int i = 0; i < enemyCount; i++) {
                Role role = (Role) otherRoles.elementAt(i);
                // For these roles, equipment comes before level, which is the reverse of the party
                // layout above.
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
            int[] itemCounts = bag.getItems();
            if (itemCounts == null) {
                dos.writeShort(0);
            } else {
                // The count written is the number of pairs, length / 2, but every element is then
                // written. A count of n is followed by 2n shorts. A null array writes a count of 0
                // and nothing else.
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
            int buffCount = buffs.size();
            dos.writeShort(buffCount);
            if (buffCount > 0) {
                // Buffs are written last-to-first, so the stored order is the reverse of the
                // vector order.
                for (int i = buffCount - 1; i >= 0; i--) {
                    Buff buff = (Buff) buffs.elementAt(i);
                    dos.writeShort(buff.effect.id);
                    // writeByte keeps only the low 8 bits of the turn count.
                    dos.writeByte(buff.turns);
                }
            }
            // Exactly seven flags are always written, matching the size of switches.
            for (int i = 0; i < 7; i++) {
                dos.writeBoolean(switches[i]);
            }

            if (savedNote == null) {
                dos.writeUTF("");
            } else {
                dos.writeUTF(savedNote);
            }

            dos.writeBoolean(storyFlag);

            dos.writeInt(storyValue);

            dos.writeByte(stage);

            dos.flush();
            baos.flush();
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
    
}
