package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Screen, Runnable
{
    public static String gainPrefix = "\u83b7\u5f97\uff1a\n";
    public static String LOSS_LABEL = "\u5931\u53bb\uff1a\n";
    public static String silverLabel = "\u94f6\u4e24";
    public static String removeSkillPrefix = "\u79fb\u9664\u6280\u80fd\uff1a\n";
    public static String SILVER_GAIN_LABEL = "\u83b7\u5f97\u94f6\u4e24\uff1a";
    public static String joinTeamText = "\u52a0\u5165\u961f\u4f0d";
    public static String yesText = "\u662f";
    TextBlock dialog;
    public static byte screenState;
    public static byte prevStateCode;
    public static Sprite2 cursorSprite;
    public int selectedIndex;
    public int selectedPosition;
    public int selectedObj;
    TextBlock currentDialog;
    public String caption;
    private Image backgroundImage;
    private Image panelImage;
    byte menuCursor;
    private byte baseState;
    private byte savedState;
    public static Font baseFont = DrawUtil.defaultFont;
    public static int fontHeight = baseFont.getHeight();
    int mapIndex;
    public static Hero[] heroes;
    public static StatBonus[] statBonuses;
    public Actor player;
    public static Vector activeSorts = new Vector();
    int scrollPos;
    public boolean[] learnedFlags;
    int scrollOffset = 0;
    public final static TextStyle whiteStyle = new TextStyle(0xffffff, 0, (byte)0);
    public final static TextStyle darkStyle = new TextStyle(0x220401, 0, (byte)0);
    public static int frameCounter = 0;
    public static boolean allowFlightUpgrade = true;
    public static boolean allowSpellA = true;
    public static boolean hintEnabled = true;
    public static boolean allowSpellB = true;
    public static int animStepA = 1;
    public static int animStepB = 1;
    public static boolean hasSaveData;
    public int hitCount = 0;
    MidiPlayer musicPlayer;
    String currentMusic;
    int musicVolume;
    int centerX;
    int centerY;
    static int maxLevel2 = 5;
    int panelHeight = 232;
    public static String imageSuffix = ".png";
    public static String PIC_PATH = "/pic/";
    public static String ACTION_PATH = "/action/";
    public static BattleScene audio;
    public boolean dataFlag;
    public int danYao;
    int qianNeng;
    int selectionIndex;
    private Image logoImage2;
    Image bottomBarImage;
    boolean paused = false;
    byte savedOption;

    public void updateSkills(byte flag) {
        // Copies the actors into an array at this moment, so the battle works on that fixed set.
        Actor[] sort0 = new Actor[activeSorts.size()];
        activeSorts.copyInto(sort0);
        audio.start(sort0, flag);
        // The current state is stored before switching to 8, so the state before the battle stays
        // known.
        prevStateCode = screenState;
        screenState = 8;
        this.player.setAction((byte) 0);
        pauseScript();
    }

    public void showHeroIntro(int heroIndex, int istate, int iaccomplish) {
        String imgPath = PIC_PATH;
        String pic = imgPath + "bj1" + imageSuffix;

        backgroundImage = GameUtil.loadImage(pic);
        pic = PIC_PATH + "bj3" + imageSuffix;

        panelImage = GameUtil.loadImage(pic);
        cursorSprite_selectWeapon(iaccomplish);
        int xfont = 160;
        int yfont = 93;
        // Line spacing is the font height plus 2 pixels.
        int deltayfont = baseFont.getHeight() + 2;
        Hero newHero = equipGoods(heroIndex, istate);
        TextLayout pendingStat = new TextLayout(newHero, 0);
        caption = newHero.name;
        String pendingStatText = pendingStat.buildText();
        currentDialog = new TextBlock(pendingStatText, xfont, baseFont, darkStyle, (byte)1);
        currentDialog.place(yfont, deltayfont, 1);
        // remember the state to return to, unless the intro is already showing
        if (screenState != 37) {
            this.menuCursor = screenState;
        }

        screenState = 37;
        pauseScript();
    }

    public void cursorSprite_selectWeapon(int iaccomplish) {
        String[] text;
        text = new String[1];
        text[0] = "wuqi";
        cursorSprite = buildImageSet(GameCanvas.ACTION_PATH, "wuqiwithout", text);
        this.selectedIndex = iaccomplish;//weapon-selected
        selectedObj = 0;
        // iaccomplish must be a valid action index in the loaded sprite. The selection starts at
        // that action's first frame.
        selectedPosition = cursorSprite.actions[iaccomplish].firstFrame;
    }

    public void showWelcome() {
        String welcomeText = "<c=ff0000,000000,1> * \u952e</c>" + "\u4f7f\u7528\u5438\u661f\u5927\u6cd5\n"
                + "\u77ac\u95f4\u79d2\u6740\u5730\u56fe\u654c\u4eba\n"
                + "\u76f4\u63a5\u83b7\u53d6\u5956\u52b1";
        dialog = new TextBlock(welcomeText, 220, baseFont, whiteStyle, (byte)0);
        // The text's top y equals its own height in pixels, line count times font height.
        int btextY = dialog.lineCount() * fontHeight;
        dialog.place(btextY, baseFont.getHeight(), 2);
        screenState = 25;
        pauseScript();
    }

    /**
     * skill indexes activeSorts and skillLevel indexes statBonuses. Both must be in range or
     * elementAt or the array access throws.
     */
    public void levelUpSkill(int skill, int skillLevel, boolean currentFlightUpgrade) {
        Actor sort0 = (Actor) activeSorts.elementAt(skill);
        sort0.applyBonus(skillLevel);
        // This runs after applyBonus, so the refreshed stats include the new bonus.
        sort0.refreshStats();

        if (currentFlightUpgrade) {
            showDialog(sort0.hero.name + "\n" + describeStats(skillLevel), (byte) 0, (byte) 2, false);
            pauseScript();
        }
    }

    /**
     * Requires at least one nonzero field in statBonuses[skill]. With an empty text, substring(0,
     * -1) throws.
     */
    public String describeStats(int skill) {
        String text = "";
        if (statBonuses[skill].maxHp > 0) {
            text = text + "\u751f\u547d\u4e0a\u9650<c=06c81d,3c1500,1> + " + statBonuses[skill].maxHp + "</c>\n";
        } else if (statBonuses[skill].maxHp < 0) {
            text = text + "\u751f\u547d\u4e0a\u9650<c=06c81d,3c1500,1> - " + statBonuses[skill].maxHp + "</c>\n";
        }

        if (statBonuses[skill].maxMp > 0) {
            text = text + "\u771f\u6c14\u4e0a\u9650<c=06c81d,3c1500,1> + " + statBonuses[skill].maxMp + "</c>\n";
        } else if (statBonuses[skill].maxMp < 0) {
            text = text + "\u771f\u6c14\u4e0a\u9650<c=06c81d,3c1500,1> - " + statBonuses[skill].maxMp + "</c>\n";
        }

        if (statBonuses[skill].attack > 0) {
            text = text + "\u653b\u51fb\u4e0a\u9650<c=06c81d,3c1500,1> + " + statBonuses[skill].attack + "</c>\n";
        } else if (statBonuses[skill].attack < 0) {
            text = text + "\u653b\u51fb\u4e0a\u9650<c=06c81d,3c1500,1> - " + statBonuses[skill].attack + "</c>\n";
        }

        if (statBonuses[skill].defense > 0) {
            text = text + "\u9632\u5fa1\u4e0a\u9650<c=06c81d,3c1500,1> + " + statBonuses[skill].defense + "</c>\n";
        } else if (statBonuses[skill].defense < 0) {
            text = text + "\u9632\u5fa1\u4e0a\u9650<c=06c81d,3c1500,1> - " + statBonuses[skill].defense + "</c>\n";
        }

        if (statBonuses[skill].magicAttack > 0) {
            text = text + "\u9b54\u653b\u4e0a\u9650<c=06c81d,3c1500,1> + " + statBonuses[skill].magicAttack + "</c>\n";
        } else if (statBonuses[skill].magicAttack < 0) {
            text = text + "\u9b54\u653b\u4e0a\u9650<c=06c81d,3c1500,1> - " + statBonuses[skill].magicAttack + "</c>\n";
        }

        if (statBonuses[skill].magicDefense > 0) {
            text = text + "\u9b54\u9632\u4e0a\u9650<c=06c81d,3c1500,1> + " + statBonuses[skill].magicDefense + "</c>\n";
        } else if (statBonuses[skill].magicDefense < 0) {
            text = text + "\u9b54\u9632\u4e0a\u9650<c=06c81d,3c1500,1> - " + statBonuses[skill].magicDefense + "</c>\n";
        }

        if (statBonuses[skill].critical > 0) {
            text = text + "\u66b4\u51fb\u4e0a\u9650<c=06c81d,3c1500,1> + " + statBonuses[skill].critical + "</c>\n";
        } else if (statBonuses[skill].critical < 0) {
            text = text + "\u66b4\u51fb\u4e0a\u9650<c=06c81d,3c1500,1> - " + statBonuses[skill].critical + "</c>\n";
        }

        if (statBonuses[skill].dodge > 0) {
            text = text + "\u95ea\u907f\u4e0a\u9650<c=06c81d,3c1500,1> + " + statBonuses[skill].dodge + "</c>\n";
        } else if (statBonuses[skill].dodge < 0) {
            text = text + "\u95ea\u907f\u4e0a\u9650<c=06c81d,3c1500,1> - " + statBonuses[skill].dodge + "</c>\n";
        }

        // Drops the trailing newline of the last stat line.
        return text.substring(0, text.length() - 1);
    }

    /**
     * The track name is remembered even at volume 0, so resumeMusic can start it later. Nothing
     * plays while the volume is 0.
     */
    public void playMusic(String currentMusic) {
        this.currentMusic = currentMusic;
        if (musicVolume > 0) {
            // For example, the name "x" gives "/mid/x.mid".
            String path = "/mid/" + currentMusic + ".mid";
            if (musicPlayer == null) {
                musicPlayer = new MidiPlayer(path, "audio/midi", true);
            } else if (musicPlayer.path.compareTo(path) != 0) {
                musicPlayer.load(path, "audio/midi", true);
            }
            musicPlayer.setVolume(musicVolume);
            musicPlayer.play();
        }
    }

    public void resumeMusic() {
        if (currentMusic != null) {
            playMusic(currentMusic);
        }
    }

    public void stopMusic() {
        if (musicPlayer != null) {
            musicPlayer.close();
            // Clearing the field makes the next playMusic build a new player instead of using the
            // closed one.
            musicPlayer = null;
        }
    }

    public void onHidden(byte state) {}

    public void onPause() {

    }

    public void loadSettings() {
        RecordStore store = null;
        ByteArrayInputStream stream = null;
        DataInputStream input = null;
        try {
            store = RecordStore.openRecordStore("XiaoAoSet", true);
            // An empty store leaves every field at its default. If a read fails partway, the
            // fields already read keep their new values and the error is only reported.
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                stream = new ByteArrayInputStream(record);
                input = new DataInputStream(stream);
                musicVolume = input.readByte();
                frameCounter = input.readInt();
                // these stored flags are read but always forced on
                allowFlightUpgrade = input.readBoolean();
                allowFlightUpgrade = true;
                allowSpellA = input.readBoolean();
                allowSpellA = true;
                hintEnabled = input.readBoolean();
                hintEnabled = true;
                savedOption = input.readByte();
                allowSpellB = input.readBoolean();
                allowSpellB = true;
                animStepA = input.readInt();
                animStepB = input.readInt();
                hitCount = input.readInt();
                hasSaveData = input.readBoolean();
                dataFlag = input.readBoolean();
                input.close();
            }
        } catch (Exception e) {
            GameUtil.reportError(e);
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

    /**
     * The write order must match loadSettings field for field. Together the fields make a 24-byte
     * record: 1 + 4 + 3 + 1 + 1 + 12 + 2.
     */
    public void saveSettings() {
        RecordStore store = null;
        ByteArrayOutputStream stream = null;
        DataOutputStream output = null;
        try {
            store = RecordStore.openRecordStore("XiaoAoSet", true);
            stream = new ByteArrayOutputStream();
            output = new DataOutputStream(stream);
            output.writeByte(musicVolume);
            output.writeInt(frameCounter);
            output.writeBoolean(allowFlightUpgrade);
            output.writeBoolean(allowSpellA);
            output.writeBoolean(hintEnabled);
            output.writeByte(savedOption);
            output.writeBoolean(allowSpellB);
            output.writeInt(animStepA);
            output.writeInt(animStepB);
            output.writeInt(hitCount);
            output.writeBoolean(hasSaveData);
            output.writeBoolean(dataFlag);
            byte[] bs = stream.toByteArray();
            // All settings live in record 1. On a fresh store addRecord creates it, since record
            // IDs start at 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bs, 0, bs.length);
            } else {
                store.addRecord(bs, 0, bs.length);
            }
            output.flush();
            stream.flush();
        } catch (Exception e) {
            GameUtil.reportError(e);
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
        GameUtil.drawBox(g, 0, 0, 240, 320, 0, 0, false);
        // The y term parses as ((320 - h) >> 1) - 30, since shift binds looser than minus: a
        // 100-pixel logo sits at y = 110 - 30 = 80. Anchor 17 is HCENTER | TOP, so x = 120 centres
        // it on the 240-pixel screen.
        g.drawImage(logoImage2, 120, (320 - logoImage2.getHeight() >> 1) - 30, 17);
        if (paused) {
            g.drawImage(bottomBarImage, (240 - bottomBarImage.getWidth()) / 2, 320 - bottomBarImage.getHeight() - 2, 0);
            int height = bottomBarImage.getHeight();
            // bottom bar assembled from 8-pixel wide frames
            GameUtil.drawFrame(g, bottomBarImage, 0, 8, height, 0, 0, 320 - height - 2);
            GameUtil.drawFrame(g, bottomBarImage, 1, 8, height, 0, 8, 320 - height - 2);
            GameUtil.drawFrame(g, bottomBarImage, 2, 8, height, 0, 16, 320 - height - 2);
            int tileCount = 27;
            // Frame 4 fills columns 3 to 26, x = 24 to 215. This loop must run before the next
            // one, which draws over part of this fill.
            for (int col = 3; col < tileCount; col++) {
                GameUtil.drawFrame(g, bottomBarImage, 4, 8, height, 0, col * 8, 320 - height - 2);
            }
            // Frames 5 to 15 are drawn at x = 32 + col * 8, so x = 72 to 152, on top of the tiled
            // fill.
            for (int col = 5; col < 16; col++) {
                GameUtil.drawFrame(g, bottomBarImage, col, 8, height, 0, 32 + col * 8, 320 - height - 2);
            }
            // The right cap, frames 19 to 21, covers x = 216 to 239 and ends exactly at the screen
            // edge.
            GameUtil.drawFrame(g, bottomBarImage, 19, 8, height, 0, 216, 320 - height - 2);
            GameUtil.drawFrame(g, bottomBarImage, 20, 8, height, 0, 224, 320 - height - 2);
            GameUtil.drawFrame(g, bottomBarImage, 21, 8, height, 0, 232, 320 - height - 2);
        }
    }

    /**
     * Stores the flag and saves it at once, then moves to state 5 from the remembered base state.
     */
    public void setSoundEnabled(boolean enabled) {
        allowFlightUpgrade = enabled;
        saveSettings();
        savedState = baseState;
        screenState = 5;
        continueScript();
    }
}
