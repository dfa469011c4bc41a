package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas
   extends Canvas
   implements Screen , Runnable {

   /**
    * Message prefixes are joined directly to names and amounts by the notice methods below.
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
   public static String yesText = "\u662f";
   public static String noText = "\u5426";
   public static String emptyText = "\u7a7a";
   public static String[][] EQUIP_MENU_ITEMS = new String[][]{{"\u66f4\u6362\u88c5\u5907", "\u5378\u4e0b", "\u53d6\u6d88"}, {"\u5378\u4e0b", "\u53d6\u6d88"}};
   int heroIndex;
   public static byte screenState;
   public static byte stepLevel;
   public static byte stepAxis;
   /**
    * Holds the screen state saved by pushState.
    */
   public static byte prevStateCode;
   int scrollIndex;
   public static Sprite2 cursorSprite;
   public int selectedIndex;
   public String caption;
   byte menuCursor;
   public int frameIndex;
   private byte animPhaseA;
   private byte savedState;
   public static Font baseFont = DrawUtil.font;
   public static Stage currentMap;
   int cameraX;
   int cameraY;
   public static ActorData[] actorDataArray;
   public static Hero[] heroes;
   public static MapSpawnData[] items;
   public static StatBonus[] statBonuses;
   public Actor player;
   public static Terrain mapTextStore;
   public static Vector activeSorts = new Vector();
   int curX;
   int curY;
   int lastEvent;
   int prevY;
   Player focusedUnit;
   public int[] bannerOffsets;
   /**
    * The width of one baseFont glyph is the unit for the scrolling text layout. Line spacing and
    * the caret delay are each half of it.
    */
   int glyphWidth = baseFont.stringWidth("\u9f99");
   int lineSpacing = glyphWidth / 2;
   int textTop;
   int scrollOffset = 0;
   String[] scrollLines;
   int tickCounter = 0;
   int lineIndex = 0;
   int charsRemaining;
   int caretCountdown = glyphWidth / 2;
   int fadeAlpha = 255;
   int fadeStep = 8;
   boolean scrollDone = false;
   public boolean scrollFinished;
   public static final TextStyle defaultStyle = new TextStyle(16777215, 0, (byte)0);
   int fadeTimer;
   OptionList fadeEffect;
   String dialogTitle;
   int bannerIndex;
   Image fadeImage;
   boolean iconFlipped;
   public static byte autoMode;
   boolean canFlyHere;
   boolean canUseSpell;
   boolean hasHint;
   String hint;
   public static boolean allowFlightUpgrade = true;
   public static int minPercent = 1;
   public static int maxPercent = 100;
   int idleCounter;
   int buttonHeight;
   int buttonX;
   int buttonY;
   int buttonGap;
   boolean autoSave;
   public static String imageSuffix = ".png";
   public static BattleScene audio;
   /**
    * One flag per applyStatBoost index, 0 to 6.
    */
   public static boolean[] flags = new boolean[7];
   public static String lastMessage;


   public void showDialog(String title, String text, int banner, int faceCode) {
      this.bannerIndex = banner;
      this.iconFlipped = false;
      // A faceCode of 0 leaves the previous portrait image in place. A positive code flips the
      // portrait.
      if(faceCode != 0) {
         if(faceCode > 0) {
            this.iconFlipped = true;
         }

         // Only codes below 4 load an image, using the absolute value. For example, -2 loads
         // "/pic/head_2.png" unflipped, while 2 loads the same file flipped.
         if(faceCode < 4) {
            this.fadeImage = GameUtil.loadImage("/pic/head_" + Math.abs(faceCode) + GameCanvas.imageSuffix);
         }
      }

      this.dialogTitle = title;
      // The text box is created once at width 210 and reused afterwards, so later dialogs only
      // replace its text.
      if(this.fadeEffect == null) {
         this.fadeEffect = new OptionList(text, 210, baseFont, defaultStyle, null);
      } else {
         this.fadeEffect.setText(text);
      }

      this.fadeTimer = 0;
      // The state is switched before pauseScript, so the script stops with the dialog already
      // active.
      screenState = 7;
      this.pauseScript();
   }

   public void showMessage(String text, byte arg1, byte arg2, boolean flag1, boolean flag2) {
      this.showDialogFull(text, arg1, arg2, flag1, flag2);
      this.pauseScript();
   }

   public void moveCursor(int x, int y, boolean remember) {
      // Moving the cursor explicitly drops any focused unit.
      this.focusedUnit = null;
      // With remember set, the previous cursor position is kept in lastEvent and prevY before
      // being overwritten.
      if(remember) {
         this.lastEvent = this.curX;
         this.prevY = this.curY;
      }

      this.curX = x;
      this.curY = y;
      // The camera is clamped from the new cursor position before the map scrolls to it.
      this.clampCamera(this.curX, this.curY);
      currentMap.scrollTo(this.cameraX, this.cameraY);
   }

   public void focusSpriteById(int id, boolean follow) {
      // An unknown id makes findNpc's result go to focusSprite, which ignores null.
      this.focusSprite(this.findNpc(id), follow);
   }

   public void focusSprite(Player sprite, boolean follow) {
      if(sprite != null) {
         // Focuses on the sprite's centre. For example, x 40 with width 24 gives 52.
         this.moveCursor(sprite.x + (sprite.width >> 1), sprite.y + (sprite.height >> 1), follow);
      }

   }

   public void processInput(int key) {
      // Input commands are ignored while screenState is 11, and the script is not paused in that
      // case.
      if(screenState != 11) {
         this.enterState(key);
         this.pauseScript();
      }

   }

   public void setSpriteFacing(int id, byte facing) {
      Player sprite = this.findNpc(id);
      if(sprite != null) {
         sprite.setFacing(facing);
      }

   }

   public void setSpriteVisible(int id, boolean visible) {
      Player sprite = this.findNpc(id);
      if(sprite != null) {
         sprite.visible = visible;
      }

   }

   public void setSpritePosition(int id, int x, int y, byte facing) {
      Player sprite = this.findNpc(id);
      if(sprite != null) {
         sprite.setPosition(x, y);
         sprite.setFacing(facing);
      }

   }

   public void setSpritePositionFrom(int id, int fromId, byte facing) {
      Player sprite = this.findNpc(fromId);
      if(sprite != null) {
         this.setSpritePosition(id, sprite.x, sprite.y, facing);
      }

   }

   public void setSpriteState(int id, byte facing, byte state, int frame) {
      Player sprite = this.findNpc(id);
      if(sprite != null) {
         sprite.setFacing(state);
         sprite.playAnimation(facing, true, frame);
      }

   }

   // The index packs the animation in its upper part and the direction in its lowest two bits.
   public void setSpriteFacingIndex(int id, int index, int flag) {
      // For example, index 9 gives animation 2 and direction 1.
      this.setSpriteState(id, (byte)(index / 4), (byte)(index % 4), flag);
   }

   public void linkSprites(int id1, int id2) {
      Player sprite1 = this.findNpc(id1);
      Player sprite2 = this.findNpc(id2);
      // Nothing is linked unless both ids resolve.
      if(sprite1 != null && sprite2 != null) {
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
         sprite.moveTo(x, y, frame);
      }

   }

   public void resizeSprite(int id, int x, int y, int frame) {
      Player sprite = this.findNpc(id);
      if(sprite != null) {
         sprite.moveBy(x, y, frame);
      }

   }

   public void updateSprite(int id, boolean flag) {
      this.runNpcAction(id, flag);
      this.pauseScript();
   }

   public void showOptionDialog(String text, String[] options, boolean flag) {
      this.openOptionMenu(text, options, flag);
      this.pauseScript();
   }

   public void showGainMessage(int amount, boolean show) {
      // An amount of 0 does nothing. Otherwise the signed amount is applied first, and a notice
      // follows only if show is set.
      if(amount != 0) {
         this.removeSortItem(amount);
         if(show) {
            String msg;
            if(amount < 0) {
               // A loss is shown as its absolute value under LOSS_LABEL. For example, -30 shows 30
               // followed by silverLabel.
               msg = new StringBuffer().append(LOSS_LABEL).append(Math.abs(amount)).append(silverLabel).toString();
            } else {
               msg = new StringBuffer().append(gainPrefix).append(amount).append(silverLabel).toString();
            }

            this.showNotice(msg, (byte)0, (byte)0, false);
            this.pauseScript();
         }

      }
   }

   public void showItemMessage(int id, int amount, boolean show) {
      // The change is applied whether or not show is set. The notice is skipped when no entry is
      // returned.
      QuestData entry = this.equipSkill(id, amount);
      if(show && entry != null) {
         String msg;
         if(amount < 0) {
            msg = new StringBuffer().append(LOSS_LABEL).append(entry.name).append("  \u00d7").append(Math.abs(amount)).toString();
         } else {
            msg = new StringBuffer().append(gainPrefix).append(entry.name).append("  \u00d7").append(amount).toString();
         }

         this.showNotice(msg, (byte)0, (byte)0, false);
         this.pauseScript();
      }

   }

   public void showSkillMessage(int id, int amount, boolean show) {
      Hero hero = this.equipGoods(id, amount);
      if(show && hero != null) {
         String msg;
         if(amount < 0) {
            msg = new StringBuffer().append(LOSS_LABEL).append(hero.name).append("  \u00d7").append(Math.abs(amount)).toString();
         } else {
            msg = new StringBuffer().append(gainPrefix).append(hero.name).append("  \u00d7").append(amount).toString();
         }

         this.showNotice(msg, (byte)0, (byte)0, false);
         this.pauseScript();
      }

   }

   public void showEquipAddMessage(int id, int skillId, boolean show) {
      Actor actor = this.findActor(id);
      // An unknown actor id changes nothing and shows nothing.
      if(actor != null) {
         SkillData skill = this.findSkillType(skillId);
         if(skill != null) {
            actor.learnSkill(skill);
         }

         // No notice is shown for an unknown skill id, even when show is set.
         if(show && skill != null) {
            this.showNotice((new StringBuffer()).append(actor.info.name).append(SKILL_LEARNED_LABEL).append(skill.name).toString(), (byte)0, (byte)0, false);
            this.pauseScript();
         }

      }
   }

   public void showEquipRemoveMessage(int id, int skillId, boolean show) {
      Actor actor = this.findActor(id);
      if(actor != null) {
         SkillData skill = this.findSkillType(skillId);
         if(skill != null) {
            actor.forgetSkill(skill);
         }

         if(show && skill != null) {
            this.showNotice((new StringBuffer()).append(actor.info.name).append(removeSkillPrefix).append(skill.name).toString(), (byte)0, (byte)0, false);
            this.pauseScript();
         }

      }
   }

   public void showLevelUpMessage(int id, int level, boolean show, boolean flag) {
      Actor actor = this.findActor(id);
      if(actor != null) {
         // The level is set before the notice, so the notice shows the level as it was passed in.
         actor.setLevel(level, flag);
         if(show) {
            this.showNotice((new StringBuffer()).append(actor.info.name).append(LEVEL_UP_LABEL).append(level).toString(), (byte)0, (byte)0, false);
            this.pauseScript();
         }

      }
   }

   public void showExpMessage(int id, int exp, boolean show) {
      Actor actor = this.findActor(id);
      if(actor != null) {
         actor.addExp(exp);
         if(show) {
            this.showNotice((new StringBuffer()).append(actor.info.name).append(EXP_GAIN_LABEL).append(exp).toString(), (byte)0, (byte)0, false);
            this.pauseScript();
         }

      }
   }

   public void equipHeroItem(int id, int skillId) {
      Actor actor = this.findActor(id);
      if(actor != null) {
         actor.equipItem(skillId);
         // Equipment effects are applied right after the item is equipped.
         actor.applyEquipment();
      }
   }

   public void setFlyMode(boolean flying) {
      // Any exception here is printed and not rethrown. Because "fly" is set last, the script
      // variable only changes when the sprite swap got that far.
      try {
         if(flying) {
            // The old sprite is freed before the new one is set and loaded.
            this.player.freeSprite();
            String name = "fei";
            String[] names = new String[]{"p1_f", "fei"};
            this.player.setSprite(name, names);
            this.player.loadSprite();
            this.player.setGroundMode(false);
            this.player.onGround = false;
            this.player.flying = true;
            Callback.setVariable("fly", 1);
         } else {
            this.player.freeSprite();
            // Landing restores the sprite named by the first ActorData entry.
            this.player.setSprite(actorDataArray[0].spriteName, actorDataArray[0].frameNames);
            this.player.loadSprite();
            this.player.setGroundMode(true);
            this.player.onGround = true;
            this.player.flying = false;
            Callback.setVariable("fly", 0);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void refreshAllHeroes() {
      for(int i = 0; i < activeSorts.size(); ++i) {
         ((Actor)activeSorts.elementAt(i)).refresh();
      }

   }

   public void setHint(String text) {
      // hasHint always matches whether hint is non-null.
      if(text == null) {
         this.hasHint = false;
      } else {
         this.hasHint = true;
      }

      this.hint = text;
   }

   public void pushState(byte state) {
      audio.open(state, false);
      // The current state is saved before it is overwritten with 8. Swapping these two lines would
      // lose the state to return to.
      prevStateCode = screenState;
      screenState = (byte)8;
      this.pauseScript();
   }

   public void resetMenu() {
      this.onHidden((byte)0);
      this.pauseScript();
   }

   public void setSpeedLevel(byte speed) {
      autoMode = speed;
   }

   public void applyStatBoost(int index) {
      // index must be 0 to 6. flags has exactly seven entries, so any other value throws before
      // any stat changes.
      flags[index] = true;
      // The boost always applies to the first entry of activeSorts, which must not be empty.
      Actor role = (Actor)activeSorts.elementAt(0);
      switch(index) {
      case 0:
         // Each bonus is a percentage of the stat, truncated by integer division, and repeated
         // calls stack. For example, maxHp 95 adds 95 * 5 / 100 = 4.
         role.maxHpBonus += role.maxHp * 5 / 100;
         break;
      case 1:
         role.attackBonus += role.attack * 10 / 100;
         break;
      case 2:
         role.maxMpBonus += role.maxMp * 5 / 100;
         break;
      case 3:
         role.defenseBonus += role.defense * 10 / 100;
         break;
      case 4:
         role.level += 1;
         break;
      case 5:
         role.hitBonus += role.hit * 2 / 100;
         break;
      case 6:
         role.dodgeBonus += role.dodge * 2 / 100;
      }

      // Bonuses only take effect once stats are recalculated.
      role.recalculateStats();
   }

   // Maps a script direction token (u, d, l, r and the diagonals) to a facing code, or -1.
   private byte parseDirection(String name) {
      if(name == null) {
         return (byte)-1;
      } else {
         String lower = name.toLowerCase();
         // Matching is case-insensitive, so "RU" and "ru" both give 4. Null or any unknown token
         // gives -1.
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
            return lower.compareTo("lu") == 0?(byte)7:(byte)-1;
         }
      }
   }

   // Dispatches a script command by opcode; the arguments are read from the script's argument list.
   public int runCommand(String[] args, int opcode) {
      try {
         switch(opcode) {
         case 32:
            this.setScriptName(Callback.getString(args, 0));
            break;
         case 33:
            this.enterMap(Callback.getString(args, 0));
            break;
         case 34:
            this.resumeGame();
            break;
         case 35:
            this.showLoading(Callback.getString(args, 0));
            break;
         case 36:
            this.setPlayerPosition(Callback.getInt(args, 0), Callback.getInt(args, 1), this.parseDirection(Callback.getString(args, 2)));
            break;
         case 37:
            this.player.setFacing(this.parseDirection(Callback.getString(args, 0)));
            break;
         case 38:
            this.spawnNpcOrPause(Callback.getInt(args, 0), Callback.getInt(args, 1), this.parseDirection(Callback.getString(args, 2)), Callback.getInt(args, 3), Callback.getInt(args, 4), Callback.getString(args, 5));
            break;
         case 39:
            this.startMove(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2), Callback.getInt(args, 3), Callback.getBoolean(args, 4));
            break;
         case 40:
            this.startReturn(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getBoolean(args, 2));
            break;
         case 41:
            this.moveCursor(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getBoolean(args, 2));
            break;
         case 42:
            this.processInput(Callback.getInt(args, 0));
            break;
         case 43:
            this.startJump(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2), Callback.getBoolean(args, 3));
            break;
         case 44:
            this.setShake(Callback.getInt(args, 0), Callback.getInt(args, 1), (byte)Callback.getInt(args, 2));
            break;
         case 45:
            this.autoSave = Callback.getBoolean(args, 0);
            break;
         case 46:
            this.showDialog(Callback.getString(args, 0), Callback.getString(args, 1), Callback.getInt(args, 2), Callback.getInt(args, 3));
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
            // The script argument means hidden, so it is inverted before being passed on as
            // visibility.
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
            String text = Callback.getString(args, 0);
            boolean flag = Callback.getBoolean(args, 1);
            // Argument 2 is the option count, and the options themselves start at argument 3. A
            // count of 0 gives an empty option list.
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
            this.showBanner(Callback.getWrappedString(args, 0, 16), Callback.getInt(args, 1));
            break;
         case 61:
            this.resizeSprite(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2), Callback.getInt(args, 3));
            break;
         case 62:
            this.showDialog(Callback.getWrappedString(args, 0, 16), Callback.getWrappedString(args, 1, 16), Callback.getInt(args, 2), Callback.getInt(args, 3));
            break;
         case 63:
            this.setWipe(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2), (byte)Callback.getInt(args, 3), (byte)Callback.getInt(args, 4));
            break;
         case 64:
            this.setFadeOut(Callback.getInt(args, 0));
            break;
         case 65:
            this.showMessage(Callback.getString(args, 0), (byte)Callback.getInt(args, 1), (byte)Callback.getInt(args, 2), Callback.getBoolean(args, 3), Callback.getBoolean(args, 4));
            break;
         case 66:
            // Query commands return their result through the script variable "lastvalue" rather
            // than through the return value, which is always 0.
            Callback.setVariable("lastvalue", this.getGoodsCount(Callback.getInt(args, 0)));
            break;
         case 67:
            Callback.setVariable("lastvalue", this.getSkillCount(Callback.getInt(args, 0)));
            break;
         case 68:
            this.addSortToList(Callback.getInt(args, 0));
            break;
         case 69:
            this.removeSortEntry(Callback.getInt(args, 0));
            break;
         case 70:
            this.showGainMessage(Callback.getInt(args, 0), Callback.getBoolean(args, 1));
            break;
         case 71:
            this.showSkillMessage(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getBoolean(args, 2));
            break;
         case 72:
            this.showItemMessage(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getBoolean(args, 2));
            break;
         case 73:
            this.showEquipAddMessage(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getBoolean(args, 2));
            break;
         case 74:
            this.showEquipRemoveMessage(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getBoolean(args, 2));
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
            this.refreshAllHeroes();
            break;
         case 79:
            this.addMapEvent(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2), Callback.getInt(args, 3), Callback.getString(args, 4), Callback.getBoolean(args, 5), Callback.getInt(args, 6));
            break;
         case 80:
            this.setNpcValue(Callback.getInt(args, 0), Callback.getInt(args, 1));
            break;
         case 81:
            this.setTile(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2));
            break;
         case 82:
            this.setMapTextArea(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2), Callback.getInt(args, 3), Callback.getString(args, 4));
            break;
         case 83:
            this.canFlyHere = Callback.getBoolean(args, 0);
            break;
         case 84:
            this.updateSprite(Callback.getInt(args, 0), Callback.getBoolean(args, 1));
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
            Callback.setVariable("lastvalue", mapTextStore.amount);
            break;
         case 91:
            Callback.setVariable("lastvalue", this.lookupValue(Callback.getInt(args, 0)));
            break;
         case 92:
            this.showTimedMessage(Callback.getString(args, 0), (byte)Callback.getInt(args, 1), Callback.getInt(args, 2), (byte)Callback.getInt(args, 3));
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
            this.setBackdropFromFile(Callback.getString(args, 0), Callback.getInt(args, 1), this.parseDirection(Callback.getString(args, 2)));
            break;
         case 97:
            this.setTileAndRecord(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getBoolean(args, 2));
            break;
         case 98:
            this.setHint(Callback.getString(args, 0));
            break;
         case 99:
            this.equipHeroItem(Callback.getInt(args, 0), Callback.getInt(args, 1));
            break;
         case 100:
            lastMessage = Callback.getString(args, 0);
            break;
         case 101:
            ScreenEffects.play((byte)Callback.getInt(args, 0));
            break;
         case 102:
            this.openMenu();
            break;
         case 103:
            this.setSpritePositionFrom(Callback.getInt(args, 0), Callback.getInt(args, 1), this.parseDirection(Callback.getString(args, 2)));
            break;
         case 104:
            this.showPopup(Callback.getString(args, 0), (byte)Callback.getInt(args, 1));
            break;
         case 105:
            this.player.setGroundMode(Callback.getBoolean(args, 0));
            break;
         case 106:
            this.showBall(Callback.getInt(args, 0), Callback.getString(args, 1));
            break;
         case 107:
            this.applyStatBoost(Callback.getInt(args, 0));
            break;
         case 108:
            // The map state is cleared before the reload.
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
            if(allowFlightUpgrade) {
               // Reports allowFlightUpgrade to the script as 1 or 0.
               Callback.setVariable("lastvalue", 1);
            } else {
               Callback.setVariable("lastvalue", 0);
            }
            break;
         case 112:
            this.canUseSpell = Callback.getBoolean(args, 0);
            break;
         case 113:
            this.levelUpSkill(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getBoolean(args, 2));
            break;
         case 114:
            this.showWelcome();
            break;
         case 115:
            this.setSpeedLevel((byte)Callback.getInt(args, 0));
            break;
         case 116:
            this.updateSkills((byte)Callback.getInt(args, 0));
            break;
         case 117:
            this.showHeroIntro(Callback.getInt(args, 0), Callback.getInt(args, 1), Callback.getInt(args, 2));
            break;
         default:
            // Opcodes run from 32 to 117. Any other value ends up here.
            throw new Exception("No Method..0x" + Integer.toHexString(opcode));
         }

         return 0;
      } catch (Throwable t) {
         // Every failure is handed to rethrowUnchecked and thrown from here, including the
         // Exception for an unknown opcode and anything raised by a handler.
         throw rethrowUnchecked(t);
      }
   }

   // Advances the scrolling text one tick: reveals characters line by line, fades the newest glyph
   // and scrolls up once the current line nears the bottom.
   public void updateScrollText() {
      ++this.tickCounter;
      // Once all text is shown, tickCounter keeps counting without being reset. scrollFinished
      // becomes true after it reaches 20.
      if(this.scrollDone) {
         if(this.tickCounter >= 20) {
            this.scrollFinished = true;
         }
      } else {
         // When the current line is used up the next line is loaded. Past the last line, lineIndex
         // is held at the last index so the scroll check below never indexes beyond the array.
         if(this.charsRemaining <= 0) {
            ++this.lineIndex;
            if(this.lineIndex < this.scrollLines.length) {
               this.charsRemaining = this.scrollLines[this.lineIndex].length();
            } else {
               this.scrollDone = true;
               this.lineIndex = this.scrollLines.length - 1;
               this.charsRemaining = 0;
            }
         }

         --this.caretCountdown;
         --this.fadeStep;
         // fadeStep counts down from 8 and is reset on every fourth tick. The newest glyph's alpha
         // therefore runs 223, 191, 159 and then back to 255 when the next character is revealed.
         this.fadeAlpha = this.fadeStep * 255 / 8;
         // One character is revealed every four ticks. The fade and the tick counter restart with
         // each reveal.
         if(this.tickCounter >= 4) {
            this.tickCounter = 0;
            this.fadeStep = 8;
            this.fadeAlpha = 255;
            if(this.lineIndex < this.scrollLines.length && this.charsRemaining > 0) {
               --this.charsRemaining;
               if(this.caretCountdown <= 0) {
                  // The caret countdown is only refilled, to half a glyph width, on a reveal tick
                  // after it has run out.
                  this.caretCountdown = this.glyphWidth / 2;
               }
            }
         }

         // The view scrolls once the current line's top, textTop - lineIndex * lineHeight +
         // scrollOffset, falls below one line height. Line height is glyphWidth * 1.5, and each
         // tick adds a quarter of it. For a glyph width of 16 the line height is 24, so the text
         // moves up 6 per tick until the condition stops holding.
         if(this.textTop - this.lineIndex * (this.glyphWidth + this.lineSpacing) + this.scrollOffset < this.glyphWidth + this.lineSpacing) {
            this.scrollOffset += (this.glyphWidth + this.lineSpacing) / 4;
         }
      }

   }

   public void showMilestoneMessage() {
      // frameIndex must already have been set by checkLevelMilestone, which picks the message.
      this.showNotice(milestoneMessages[this.frameIndex], (byte)0, (byte)0, false);
   }

   // True once per ten levels: records which milestone message to show and moves to the next one.
   public boolean checkLevelMilestone() {
      boolean reached = false;
      // Fires only when level / 10 equals milestoneCount exactly. For example, level 20 with a
      // count of 2 sets frameIndex to 1 and the count to 3, so the next milestone is level 30.
      if(this.player.level / 10 - this.player.milestoneCount == 0) {
         this.frameIndex = this.player.milestoneCount - 1;
         ++this.player.milestoneCount;
         reached = true;
      }

      return reached;
   }
}
