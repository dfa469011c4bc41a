package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas of the game: it loads and saves play state, runs the logo, title, betting and effect
 * screens, and keeps shared tables and lists in static fields. The screen being shown is chosen by
 * screenState.
 */
public class GameCanvas extends Canvas implements Drawable, Runnable {
	public static String gainPrefix = "获得：\n"; 
	public static String LOSS_LABEL = "失去：\n"; 
	public static String silverLabel = "银两"; 
	public static String removeSkillPrefix = "移除技能：\n"; 
	public static String LEVEL_UP_LABEL = "等级提升："; 
	public static String EXP_GAIN_LABEL = "获得经验："; 
	public static String SILVER_GAIN_LABEL = "获得银两："; 
	public static String joinTeamText = "加入队伍"; 
	public static String leaveTeamText = "离开队伍"; 
	public static String yesText = "是"; 
	public static String noText = "否"; 
	public static String emptyText = "空"; 
	public static String[] MAIN_MENU_ITEMS = {
			"记录", "读取", "设定", "回主菜单", "退出游戏" 
	};

	public static String[][] EQUIP_MENU_ITEMS = { {"更换装备", "卸下", "取消"}, {"卸下", "取消"}};
	TextBlock currentDialog; 

	public static byte screenState;
	public static byte stepLevel; 

	public String caption; 
	byte menuCursor; 

	public static final byte[] cellRowIndex = { 0, 0, 0, 1, 1, 1, 2, 2, 2 };

	private String scriptFile;
	private String baseFile; 

	private byte pendingState; 
	private byte savedState; 

	Thread gameThread;
	public static Font baseFont = UiHelper.defaultFont;
	public static int fontHeight = baseFont.getHeight(); 

	public static MapManager currentMap; 
	int cameraX; 
	int cameraY; 

	public static RoleTemplate[] actorDataArray;
	public static NpcTemplate[] itemDataArray;
	public static EnemyTemplate[] npcDataArray;
	public static TaskTemplate[] taskTemplates; 
	public Role player; 

	public static Bag bag; 
	public static Vector activeSorts = new Vector();
	public static Vector enemies = new Vector();
	public static Vector drawables = new Vector();
	public String lastMapFile; 

	int scrollX; 
	int scrollY; 
	int scrollMaxX;
	int scrollMaxY;

	private Image backdrop2; 
	private Image frameImage; 
	private Image arrowImage; 
	private Image logoImage;

	public static SpriteSheet mapSprite; 
	public int bgOffset; 
	public int mapWidth;
	public int mapHeight; 
	public int[] bannerOffsets; 
	public int[] frameIndexes; 
	public int[] bannerWidths; 
	public int[] bannerHeights; 
	public boolean[] learnedFlags; 

	Vector npcList = new Vector();
	public static byte autoMode; 

	public static int frameCounter = 0; 

	public static int animStepA = 1; 

	public static boolean hasSaveData; 

	public int hitCount = 0;  

	public static Vector buffs = new Vector(); 

	boolean fromSave; 

	byte sceneKind; 

	int idleCounter; 
	int buttonHeight;
	int buttonX; 
	int buttonY; 

	public static String imageSuffix = ".png"; 
	public static String PIC_PATH = "/pic/"; 
	public static String ACTION_PATH = "/action/"; 
	public static SpriteSheet faceSheet; 
	public static Image swordImage;
	public static Image cornerImage; 
	public static Image hintIcon;
	public static Image pendingIcon; 
	public static Image arrowsDownImage; 
	public static BettingGame audio;
	public boolean dataFlag; 
	public int playTime; 
	int pendingActionCount;
	public static SpriteSheet effectSheet17;
	public static SpriteSheet effectSheet15; 
	public static SpriteSheet effectSheet12;
	byte betMode; 
	public static final byte[] betWeightsA = {30, 50, 20}; 
	public static final byte[] betWeightsB = {60, 30, 10}; 
	int betTimer;
	public String betHint; 
	public static SpriteSheet bettingSheet; 
	public static Image[] ballImages; 
	public static boolean[] flags = new boolean[7];
	public static String lastMessage;
	public Vector messageLines;
	public Vector messageAges;
	public int visibleMessages;
	public int messageTick; 
	public Image stampIcon;
	public Image cornerIcon;
	public Image barImage;
	private Image logoImage2;
	Image soundAskImage;

	public void loadGame(int slot) {
		// The script is stopped even when the slot turns out to be empty, so a failed load still
		// leaves it stopped.
		stopScript();
		DataInputStream dataStream = null;
		ByteArrayInputStream byteStream = null;
		byte[] bytes = readSlot(slot); 
		if (bytes == null) {
			return;
		}
		try {
			byteStream = new ByteArrayInputStream(bytes);
			dataStream = new DataInputStream(byteStream);
			// The fields below must be read in exactly the order they were written. Any change to
			// the order or width of a field breaks every existing save. A record not starting with
			// 100 is ignored, and all state is left as it was.
			int check = dataStream.readInt();
			// the record is only read when it starts with 100
			if (check == 100) {
				int fieldCount = dataStream.readInt(); 
				for (int i = 0; i < fieldCount; i++) {
					String varName = dataStream.readUTF(); 
					int value = dataStream.readInt(); 
					// Script variables are restored first, because the fly mode below is read back
					// from them.
					RecordStore2.setValue(varName, value); 
				}
				lastMapFile = dataStream.readUTF(); 
				sceneKind = dataStream.readByte(); 
				idleCounter = dataStream.readInt(); 
				buttonHeight = dataStream.readInt(); 
				buttonX = dataStream.readInt(); 
				buttonY = dataStream.readInt(); 

				activeSorts.removeAllElements(); 
				for (int heroCount = dataStream.readInt(), i = 0; i < heroCount; i++) {
					short sortId = dataStream.readShort(); 
					Role role = new Role(findSort(sortId)); 
					role.setLevel(dataStream.readShort()); 
					for (int sno = 0; sno < role.equipment.length; sno++) {
						short itemid = dataStream.readShort(); 
						// A negative id marks an empty equipment slot.
						if (itemid >= 0) {
							role.equipment[sno] = findGoodsById(itemid);
						} else {
							role.equipment[sno] = null;
						}
					}

					for (int j = dataStream.readInt(), k = 0; k < j; k++) {
						role.addSkill(findSkillType(dataStream.readInt())); 
					}
					role.experience = dataStream.readInt(); 
					// Stored as an int but cast to short, so values outside the short range wrap.
					role.currentHp = (short) dataStream.readInt(); 
					role.currentMp = dataStream.readInt(); 
					role.maxHp = dataStream.readInt(); 
					role.maxMp = dataStream.readInt(); 
					role.attack = dataStream.readInt(); 
					role.defense = dataStream.readInt(); 
					role.agility = dataStream.readInt(); 
					role.hitRate = dataStream.readInt(); 
					role.dodgeRate = dataStream.readInt(); 
					role.recalculate();
					addSortEntry(role);
				}

				enemies.removeAllElements(); 
				for (int k = dataStream.readInt(), i = 0; i < k; i++) {
					short sortId = dataStream.readShort(); 
					Role role = new Role(findSort(sortId)); 

					// For enemies the equipment ids come before the level, unlike heroes above,
					// where the level comes first. Both sides of the format must keep this order.
					for (int sno = 0; sno < role.equipment.length; sno++) {
						short itemid = dataStream.readShort(); 
						if (itemid >= 0) {
							role.equipment[sno] = findGoodsById(itemid);
						} else {
							role.equipment[sno] = null;
						}
					}

					role.setLevel(dataStream.readShort()); 

					for (int j = dataStream.readInt(), l = 0; l < j; l++) {
						role.addSkill(findSkillType(dataStream.readInt())); 
					}
					role.experience = dataStream.readInt(); 
					role.currentHp = (short) dataStream.readInt(); 
					role.currentMp = dataStream.readInt(); 
					role.maxHp = dataStream.readInt(); 
					role.maxMp = dataStream.readInt(); 
					role.attack = dataStream.readInt(); 
					role.defense = dataStream.readInt(); 
					role.agility = dataStream.readInt(); 
					role.hitRate = dataStream.readInt(); 
					role.dodgeRate = dataStream.readInt(); 
					role.recalculate();
					enemies.addElement(role);
				}

				// The first hero read is the player, so a record with no heroes throws here. The
				// catch below then leaves the load half applied.
				player = (Role) activeSorts.firstElement(); 
				if (RecordStore2.getValue("fly") == 0) {
					setFlyMode(false);
				} else {
					setFlyMode(true);
				}
				addSceneObject((Sprite) player); 
				bag = new Bag(); 
				bag.money = dataStream.readInt(); 
				short bagCount = dataStream.readShort(); 

				if (bagCount > 0) {
					for (int i = 0; i < bagCount; i++) {
						GoodsTemplate goods = findEquipType(dataStream.readShort()); 
						short goodsNum = dataStream.readShort(); 
						bag.addGoods(goods, goodsNum);
					}
				}

				short equipCount = dataStream.readShort(); 
				if (equipCount > 0) {
					for (int i = 0; i < equipCount; i++) {
						ItemTemplate item = findGoodsById(dataStream.readShort()); 
						short itemNum = dataStream.readShort(); 
						bag.addItem(item, itemNum); 
					}
				}
				// Buffs are not part of the record; a loaded game always starts with none.
				buffs.removeAllElements(); 

				short npcCount = dataStream.readShort(); 
				if (npcCount > 0) {
					for (int i = 0; i < npcCount; i++) {
						getTask(dataStream.readShort()).state = dataStream.readByte(); 
					}
				}

				// Exactly 7 flags, matching the length of flags.
				for (int i = 0; i < 7; i++) {
					flags[i] = dataStream.readBoolean();
				}
				lastMessage = dataStream.readUTF();
				if (lastMessage.length() == 0) {
					lastMessage = "";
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

	Image logo51Image = null; 
	Image logo52Image = null; 
	Image backdropImage = null; 
	Image[] logoImages; 

	public static int stageIndex = 0; 

	void loadLogoImages() { 
		try {
			// One try covers every image, so a failure leaves this image and all later ones null.
			logoImage2 = ImageUtil.loadImage("/logo/biaoti.png"); 
			soundAskImage = ImageUtil.loadImage("/logo/soundAsk.png"); 
			backdropImage = ImageUtil.loadImage("/logo/bg.png"); 

			logoImages = new Image[6];
			for (int i = 0; i < 6; i++) {
				logoImages[i] = ImageUtil.loadImage("/logo/logo" + i + ".png"); 
			}

			logo51Image = ImageUtil.loadImage("/logo/logo51.png"); 
			logo52Image = ImageUtil.loadImage("/logo/logo52.png"); 
		} catch (Exception e) {
			System.out.println("there is a error when init"); 
		}
	}

	void unloadLogoImages() {
		logoImage2 = null;
		backdropImage = null;
		logoImages = null;
		logo51Image = null;
		logo52Image = null;
		soundAskImage = null;
	}

	int[] columnX = { 35, 88, 140 }; 
	int[] rowOffsets = { 18, 15, -2, 0 }; 

	// draws the logo animation centred on a 176x208 area
	public void drawStage(Graphics g, int x0, int y0) {
		g.setColor(0x000000); 
		g.fillRect(0, 0, x0, y0);
		g.drawImage(backdropImage, (x0 - 176) >> 1, (y0 - 208) >> 1, 0);
		int i;
		for (i = 0; i < 3; i++) {
			if (stageTable[stageIndex][i * 2] != -1) {
				int n = columnX[i];
				// Entries 3 and 4 reuse the first and third column positions.
				if (stageTable[stageIndex][i * 2] == 3) {
					n = columnX[0];
				} else if (stageTable[stageIndex][i * 2] == 4) {
					n = columnX[2]; 
				}

				// For entry 5 the row value picks one of three images instead of giving a y
				// offset.
				if (stageTable[stageIndex][i * 2] == 5) {
					int[] offsets = { 0, -1, -1 };
					if (stageTable[stageIndex][i * 2 + 1] == rowOffsets[0]) {
						g.drawImage(logo51Image, ((x0 - 176) >> 1) + n + offsets[i],
								((y0 - 208) >> 1) + 100 - 27, Graphics.TOP | Graphics.HCENTER);
					} else if (stageTable[stageIndex][i * 2 + 1] == rowOffsets[1]) {
						g.drawImage(logoImages[stageTable[stageIndex][i * 2]], ((x0 - 176) >> 1) + n,
								((y0 - 208) >> 1) + 100, Graphics.VCENTER | Graphics.HCENTER);
					} else if (stageTable[stageIndex][i * 2 + 1] == rowOffsets[2]) {
						g.drawImage(logo52Image, ((x0 - 176) >> 1) + n + offsets[i],
								((y0 - 208) >> 1) + 100 - 28, Graphics.TOP | Graphics.HCENTER);
					}
				} else {
					g.drawImage(logoImages[stageTable[stageIndex][i * 2]],
							((x0 - 176) >> 1) + n, ((y0 - 208) >> 1)
							+ stageTable[stageIndex][i * 2 + 1] + 100,
							Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
	}

	public void startLogo() 
	{
		loadLogoImages();
		screenState = 1; 
	}

	public void startIntro() 
	{
		if (backdrop2 == null) {
			backdrop2 = ImageUtil.loadImage(PIC_PATH + "fengmian" + imageSuffix); 
		}
		if (frameImage == null) {
			frameImage = ImageUtil.loadImage(PIC_PATH + "xiaoao" + imageSuffix); 
		}
		String[] names = { "bg_2" }; 
		mapSprite = loadSpriteSheet(ACTION_PATH, "bg_2", names); 

		mapHeight = 0; 
		bgOffset = 0;
		mapWidth = backdrop2.getWidth();

		initBanners();
		playMusic("0"); 

		UiHelper.resetState(); 

		screenState = 38; 
	}

	public void initBanners() {
		bannerWidths = new int[2]; 
		bannerHeights = new int[2];
		bannerOffsets = new int[2]; 
		frameIndexes = new int[2]; 
		learnedFlags = new boolean[2]; 
		for (int i = 0; i < 2; i++) {
			bannerOffsets[i] = 0; 
			// Starts at the frame count of action 0 of the map sprite.
			frameIndexes[i] = mapSprite.actions[0].frameCount; 
			// i = 0 gives 320x320 and i = 1 gives 280x280.
			bannerWidths[i] = 240 + (2 - i) * 40; 
			bannerHeights[i] = 320 - i * 40;
			learnedFlags[i] = false;
		}
	}

	public void enterMenu() {
		UiHelper.cache.clear(); 

		if (backdrop2 == null) {
			backdrop2 = ImageUtil.loadImage(PIC_PATH + "fengmian" + imageSuffix); 
		}

		if (frameImage == null) {
			frameImage = ImageUtil.loadImage(PIC_PATH + "xiaoao" + imageSuffix); 
		}
		if (arrowImage == null) {
			arrowImage = ImageUtil.loadImage(PIC_PATH + "titleleft" + imageSuffix); 
		}
		if (logoImage == null) {
			logoImage = ImageUtil.loadImage(PIC_PATH + "mainfont" + imageSuffix); 
		}
		if (cornerImage == null) {
			cornerImage = ImageUtil.loadImage(PIC_PATH + "rect1" + imageSuffix); 
		}
		if (arrowsDownImage == null) {
			arrowsDownImage = ImageUtil.loadImage(PIC_PATH + "arrows_d" + imageSuffix); 
		}
		if (hintIcon == null) {
			hintIcon = ImageUtil.loadImage(PIC_PATH + "skip" + imageSuffix); 
		}
		if (pendingIcon == null) {
			pendingIcon = ImageUtil.loadImage(PIC_PATH + "key0" + imageSuffix); 
		}
		if (faceSheet == null) {
			String[] names = { "biaoqing" };
			faceSheet = loadSpriteSheet(ACTION_PATH, "face", names); 
		}
		if (effectSheet15 == null) {
			String[] names = { "eff15" };
			effectSheet15 = loadSpriteSheet(ACTION_PATH, "eff15", names); 
		}
		// Fight images are dropped on the title screen; loadSprites loads them again when a game
		// begins.
		Resources.fightBackground = null; 
		Resources.panImage = null;
		audio.release();
		hasSaveData = true; 
		saveSettings(); 

		playMusic("0"); 

		UiHelper.resetState(); 

		screenState = 3; 
	}

	public void loadAllTables() {
		try {
			// One try covers all tables, so a failing table stops the ones after it from loading.
			loadActorData("/role.tbd"); 
			loadItemData("/npc.tbd"); 
			loadNpcData("/enemy.tbd"); 
			loadSkillData("/skill.tbd"); 
			loadQuestData("/item.tbd"); 
			loadShopData("/equip.tbd");
			loadMapSpawnData("/drop.tbd"); 
			loadTaskTable("/task.tbd"); 
			loadItemTable("/xiuwei.tbd"); 
		} catch (Exception ex) {
			ImageUtil.reportError(ex);
		}
	}

	public void releaseBanners() {
		mapSprite = null; 
		frameImage = null;
		arrowImage = null;
		logoImage = null; 
		backdrop2 = null;
	}

	public void loadSprites() {
		swordImage = ImageUtil.loadImage(PIC_PATH + "sword" + imageSuffix); 
		stampIcon = ImageUtil.loadImage(PIC_PATH + "xixing" + imageSuffix);
		cornerIcon = ImageUtil.loadImage(PIC_PATH + "caidan" + imageSuffix);
		barImage = ImageUtil.loadImage(PIC_PATH + "anniu" + imageSuffix); 
		Resources.fightBackground = ImageUtil.loadImage(PIC_PATH + "fight_back" + imageSuffix);
		Resources.panImage = ImageUtil.loadImage(PIC_PATH + "pan" + imageSuffix);
		audio.load(); 
		String[] names = { "eff12" };
		effectSheet12 = loadSpriteSheet(ACTION_PATH, "eff12", names);
		messageLines = new Vector(); 
		messageAges = new Vector(); 
		visibleMessages = 0;
		messageTick = 0;
	}

	public void clearScene() {
		currentMap = null; 
		swordImage = null; 
		player = null; 
		activeSorts.removeAllElements(); 

		clearNpcLists(); 

		UiHelper.cache.clear();
	}

	public void beginGame(int slot) { 
		releaseBanners(); 
		loadSprites(); 

		// Tables must be loaded before initNewGame or loadGame, which look up roles, goods and
		// skills in them.
		loadAllTables(); 

		clearNpcLists(); 
		// Script variables are cleared first, so a new game starts empty and a loaded game holds
		// only the saved values.
		RecordStore2.reset(); 
		if (slot < 0) {
			fromSave = false;
			initNewGame(); 
			setScriptName("start.s"); 
		} else {
			fromSave = true;
			loadGame(slot); 
			// When the slot is empty or its record is rejected, lastMapFile keeps whatever value
			// it had before.
			setScriptName(lastMapFile); 
		}
	}

	public void initNewGame() {
		buffs.removeAllElements(); 
		for (int i = 0; i < 7; i++) {
			flags[i] = false; 
		}
		lastMessage = ""; 
		dataFlag = false; 
		playTime = 0; 
		enemies.removeAllElements(); 
		activeSorts.removeAllElements(); 
		// Like a loaded game, the player is the first entry of activeSorts.
		player = new Role(actorDataArray[0]); 
		player.initDefaults(); 
		addSortEntry(player); 
		addSceneObject((Sprite) player);
		bag = new Bag(); 
		autoMode = 0; 
	}

	public void startBetting(String hint, byte mode) {
		betMode = mode; 
		ballImages = new Image[3];
		for (int i = 0; i < ballImages.length; i++) {
			ballImages[i] = ImageUtil.loadImage(PIC_PATH + "ball" + i + imageSuffix); 
		}
		Image[] images = new Image[4]; 
		images[0] = ImageUtil.loadImage(PIC_PATH + "laohuji" + imageSuffix); 
		images[1] = ballImages[0]; 
		images[2] = ballImages[1];
		images[3] = ballImages[2]; 
		bettingSheet = SpriteSheet.load(PIC_PATH + "laohuji" + ".a2", images); 
		betTimer = 0; 
		betHint = hint;
		if (betHint == null) {
			betHint = "确定键开始！"; 
		}
		screenState = 22; 
		// Step 0 waits for a key, step 1 runs the spin, step 2 shows the result and waits for a
		// key to leave.
		stepLevel = 0;
	}

	public void showBetting(String hint, byte mode) {
		startBetting(hint, mode); 
		// The script stays paused until advanceBetting leaves step 2 and calls continueScript.
		pauseScript();
	}

	public void tickBetting() { 
		if (bettingSheet == null) {
			return;
		}
		betTimer++; 
		// The result is fixed only once the spin action has played all its frames.
		if (stepLevel == 1 && betTimer > bettingSheet.actions[1].frameCount) {
			// pick the outcome first, then three symbols that match it
			byte[] weights = betMode == 0 ? betWeightsA : betWeightsB; 
			int result = ImageUtil.weightedRandom(weights, true); 
			int[] results = new int[3];
			// Result 2 shows three equal symbols.
			if (result == 2) {
				int step = ImageUtil.randomInt(0, 3); 
				results[2] = step;
				results[1] = step;
				results[0] = step;
			} else if (result == 1) {
				results[0] = ImageUtil.randomInt(0, 3); 
				results[1] = ImageUtil.randomInt(0, 3); 
				// Result 1 needs exactly two equal symbols. If the first two differ, the third
				// copies one of them. If they match, the third is moved off by a nonzero step mod
				// 3.
				if (results[0] != results[1]) {
					results[2] = results[ImageUtil.randomInt(0, 2)];
				} else {
					results[2] = (results[0] + ImageUtil.randomInt(1, 3)) % 3; 
				}
			} else {
				// Result 0 shows three different symbols. Adding the same step of 1 or 2 twice mod
				// 3 gives three distinct values, e.g. start 2, step 2 gives 2, 1, 0.
				int step = ImageUtil.randomInt(1, 3); 
				results[0] = ImageUtil.randomInt(0, 3); 
				results[1] = (results[0] + step) % 3;
				results[2] = (results[1] + step) % 3;
			}
			// The outcome 0, 1 or 2 is stored as the script variable lastBet.
			RecordStore2.setValue("lastBet", result); 
			for (int i = 0; i < 3; i++) {
				// Every symbol is in 0..2, so it always indexes ballImages.
				bettingSheet.setImage(i + 1, ballImages[results[i]]); 
			}
			betTimer = 0; 
			stepLevel = 2;
		}
	}

	public void advanceBetting() { 
		if (stepLevel == 0) {
			if (isLeftHeld()) {
				betTimer = 0;
				stepLevel = 1; 
			}
		} else if (stepLevel == 2) {
			if (isLeftHeld()) {
				// Clearing the sheet makes tickBetting and drawBetting return at once.
				bettingSheet = null; 
				savedState = screenState;
				screenState = 5;
				continueScript();
			}
		}
	}

	public void drawBetting(Graphics g) {
		if (bettingSheet == null) {
			return;
		}
		drawWorld(g);
		UiHelper.setupGraphics(g); 
		ImageUtil.fillAlphaRect(g, 0x88000000, 0, 0, 240, 320); 
		// The art is 240 wide, so this comes to -1.
		int x = ((240 - 240) >> 1) - 1; 
		int y = 60;
		if (stepLevel == 0) {
			// betTimer is raised before drawing, so betTimer - 1 is the frame to show.
			bettingSheet.drawLoop(g, 0, betTimer - 1, x, y, false); 
			// The hint shows for 2 ticks out of every 4, which makes it blink.
			if ((betTimer & 0x3) < 2) {
				UiHelper.setupGraphics(g);
				ImageUtil.drawBorderedString(g, betHint, (240 - baseFont.stringWidth(betHint)) >> 1,
						y + 150, 0xffff00, 0);
			}
		} else if (stepLevel == 1) {
			bettingSheet.draw(g, 1, betTimer - 1, x, y, false); 
		} else if (stepLevel == 2) {
			bettingSheet.draw(g, 2, betTimer - 1, x, y, false); 
			if (betTimer > bettingSheet.actions[2].frameCount) { 
				UiHelper.setupGraphics(g);
				ImageUtil.drawBorderedStringAligned(g, "确定键继续！", (240 - baseFont.stringWidth("确定键继续！")) >> 1,
						y + 150, 0xffff00, 0, Graphics.HCENTER); 
			}
		}
	}

	public void startEffect() 
	{
		String[] names = { "eff17", "eff5", "eff6" }; 
		effectSheet17 = loadSpriteSheet(ACTION_PATH, "eff17", names); 
		pendingActionCount = 0; 

		for (int i = 0; i < drawables.size(); i++) {
			Sprite sprite = (Sprite) drawables.elementAt(i);
			// Only live kind 3 sprites in mode 0 take part. They move to the horizontal centre of
			// the view, 160 pixels below the camera, over the length of the effect.
			if (!sprite.removed && sprite.kind == 3) { 
				Bullet bullet = (Bullet) sprite;
				if (bullet.mode == 0) {
					bullet.startMove(cameraX + ((240 - bullet.width) >> 1), cameraY + 160, 
							effectSheet17.actions[0].frameCount); 
					bullet.pending = true; 
				}
			}
		}
		screenState = 21;
	}

	public void enableDataFlag() {
		dataFlag = true;
	}

	public void tickEffect() 
	{
		tickPhase();
		pendingActionCount++; 
		// Each pending bullet applies one hit once the effect has played out, and is then removed.
		if (pendingActionCount > effectSheet17.actions[0].frameCount) {
			for (int i = 0; i < drawables.size(); i++) {
				Sprite sprite = (Sprite) drawables.elementAt(i);
				if (!sprite.removed && sprite.kind == 3) { 
					Bullet bullet = (Bullet) sprite; 
					if (bullet.pending) {
						applyHit(); 
						bullet.removed = true; 
						bullet.pending = false; 
					}
				}
			}
			// A saved state of 25 is kept rather than overwritten by the effect screen.
			if (savedState != 25) {
				savedState = screenState;
			}
			screenState = 5;
			continueScript(); 
		}
	}

	public void drawEffect(Graphics g) {
		drawWorld(g);

		if (effectSheet17 != null) {
			effectSheet17.drawLoop(g, 0, pendingActionCount - 1, 240 >> 1, 320 >> 1, false);
		}
	} 

	public void drawTextBox(Graphics g) { 
		final int boxWidth = 240;
		int boxX = (boxWidth - currentDialog.getWidth()) / 2;
		// The box is centred on a 320 high screen and raised by 10, e.g. a 16 pixel font gives
		// 142. The panel starts 10 above that and is 20 taller than the text.
		int boxY = (320 - fontHeight) / 2 - 10;

		drawPanel(g, 0, boxY - 10, boxWidth, currentDialog.getHeight() + 20, true);

		g.setColor(0xffffff); 

		UiHelper.setupGraphics(g);

		currentDialog.draw(g, boxX, boxY); 
	} 

	public void queueMessage(int kind, int value, int type) {
		Message message = new Message(kind, value, type);
		npcList.addElement(message); 
	} 

}
