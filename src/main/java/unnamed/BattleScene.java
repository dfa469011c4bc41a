/*
 * Runs the menu as one state machine over shared fields: show() rebuilds listed and list for a
 * page, update() routes keys to the popup when one is open and otherwise to the page list, and
 * confirm() hands the chosen row to that page's handler. Each handler advances step and opens or
 * closes the popup choice, reading member, slot and picked from earlier steps. goBack() unwinds
 * the same fields one level at a time. draw() only reads that state, except that the status page
 * shows the party member at the page list's cursor. Party members, the bag and save slots all come
 * from GameCanvas statics.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game menu and the portable shop (state 8). Pages: 0 the shop, 1 the menu, 2 the party's
 * status, 3 goods, 4 equipment, 5 the system page, 6 the task log. Directions choose, fire or the
 * left soft key confirms, the right soft key goes back; back from the page it was opened on sets
 * finished, and the canvas returns to the state it came from.
 */
public class BattleScene {
    static final byte SHOP = 0, MENU = 1, STATUS = 2, GOODS = 3, EQUIPMENT = 4, SYSTEM = 5, TASKS = 6;
    static final String[] MENU_ITEMS = {"状态", "物品", "装备", "任务", "系统"};
    /**
     * Must stay in the same order as MENU_ITEMS: confirm maps the menu's selected index through
     * this array, so row 1 (物品) opens GOODS, and draw uses the same pairing to pick the page
     * title.
     */
    static final byte[] MENU_PAGES = {STATUS, GOODS, EQUIPMENT, TASKS, SYSTEM};
    /**
     * Indexed by equipment slot, so its length must match Actor.EQUIP_SLOTS (4); showSlots and
     * drawStatus read one entry per slot.
     */
    static final String[] SLOT_NAMES = {"武器", "衣服", "头饰", "饰品"};
    public boolean finished;
    Actor[] party;
    byte page;
    /**
     * The page that open() was given; going back from it sets finished instead of returning to the
     * menu.
     */
    byte firstPage;
    OptionMenu list;
    /** The menu page's list, kept so that coming back finds its cursor where it was. */
    OptionMenu menuList;
    /**
     * A popup drawn over the list; while it is non-null, update moves and confirms it instead of
     * list.
     */
    OptionMenu choice;
    /** The step of the page: what list and choice mean now. */
    int step;
    int member;
    /**
     * Holds the goods row on the goods page and the equipment slot on the equipment page.
     */
    int slot;
    /**
     * The row of listed that was chosen at equipment step 3, read again at step 4.
     */
    int picked;
    /**
     * The records behind the rows of list, in the same order, so a selected index also indexes
     * this vector.
     */
    Vector listed = new Vector();
    String message;
    int messageTicks;
    Image cursor;

    /**
     * Without this image, draw shows no cursor.
     */
    public void load() {
        cursor = GameUtil.loadImage(GameCanvas.picDir + "sword" + GameCanvas.imageSuffix);
    }

    public void release() {
        cursor = null;
    }

    public void load(Actor[] party) {
        start(party, MENU);
    }

    public void start(Actor[] party, byte page) {
        this.party = party;
        open(page, false);
    }

    /**
     * The party array is rebuilt from GameCanvas.party when it is null or its size has changed.
     * Clearing menuList makes the menu page build a new list instead of reusing one from an
     * earlier opening.
     */
    public void open(byte page, boolean unused) {
        if (party == null || party.length != GameCanvas.party.size()) {
            party = new Actor[GameCanvas.party.size()];
            GameCanvas.party.copyInto(party);
        }
        firstPage = page;
        menuList = null;
        finished = false;
        message = null;
        show(page);
    }

    /**
     * Resets step, choice and listed before building a page, so no earlier selection survives a
     * page change.
     */
    void show(byte page) {
        this.page = page;
        step = 0;
        choice = null;
        listed.removeAllElements();
        String[] items;
        switch (page) {
            case SHOP:
                addAll(GameCanvas.goodsTable);
                addAll(GameCanvas.equipmentTable);
                items = names(true);
                break;
            case MENU:
                items = MENU_ITEMS;
                break;
            case GOODS:
                int[] goods = GameCanvas.bag.getItems();
                // The bag gives pairs of id and count, so stepping by 2 reads only the ids.
                for (int i = 0; goods != null && i < goods.length; i += 2) {
                    listed.addElement(GameCanvas.findGoods(goods[i]));
                }
                items = names(false);
                break;
            case EQUIPMENT:
            case STATUS:
                items = memberNames();
                break;
            case SYSTEM:
                items = GameCanvas.MAIN_MENU_ITEMS;
                break;
            default:
                for (int i = 0; i < GameCanvas.taskEntries.size(); i++) {
                    listed.addElement(GameCanvas.taskEntries.elementAt(i));
                }
                items = new String[listed.size()];
                for (int i = 0; i < items.length; i++) {
                    Buff entry = (Buff) listed.elementAt(i);
                    // State 2 is a finished task.
                    items[i] = entry.task.name + (entry.state == 2 ? " (完成)" : "");
                }
        }
        list = menu(items, 180, 8);
        if (page == MENU) {
            // The first menu list built is kept, and later visits reuse it and discard the new
            // one, so the menu cursor stays where it was.
            list = menuList = menuList == null ? list : menuList;
        }
    }

    void addAll(Object[] records) {
        for (int i = 0; records != null && i < records.length; i++) {
            listed.addElement(records[i]);
        }
    }

    /** The listed goods and equipment, with their prices or with the counts carried. */
    String[] names(boolean prices) {
        String[] items = new String[listed.size()];
        for (int i = 0; i < items.length; i++) {
            Object o = listed.elementAt(i);
            Terrain bag = GameCanvas.bag;
            if (o instanceof QuestData) {
                QuestData q = (QuestData) o;
                items[i] = q.name + (prices ? "  " + q.rewardSilver + GameCanvas.silverLabel : " \u00d7" + bag.count(q));
            } else {
                Hero h = (Hero) o;
                items[i] = h.name + (prices ? "  " + h.cost + GameCanvas.silverLabel : " \u00d7" + bag.count(h));
            }
        }
        return items;
    }

    String[] memberNames() {
        String[] items = new String[party.length];
        for (int i = 0; i < party.length; i++) {
            items[i] = party[i].info.name;
        }
        return items;
    }

    /**
     * Each row is the font height plus 4 pixels tall.
     */
    static OptionMenu menu(String[] items, int width, int rows) {
        return new OptionMenu(items, width, GameCanvas.fontHeight + 4, rows, GameCanvas.baseFont);
    }

    static boolean confirmed() {
        return GameCanvas.isFireHeld() || DrawUtil.isKeyPressed(9, true);
    }

    static boolean back() {
        return DrawUtil.isKeyPressed(10, true);
    }

    void say(String text) {
        message = text;
        messageTicks = 25;
    }

    /**
     * The back key is checked first, so it takes priority over confirming. On the volume screen
     * (system step 3) the canvas adjusts the volume and confirm saves the settings. Anywhere else,
     * confirm does nothing on an empty list.
     */
    public void update() {
        if (messageTicks > 0) {
            messageTicks--;
        }
        OptionMenu active = choice != null ? choice : list;
        active.update();
        boolean ok = confirmed();
        if (back()) {
            goBack();
        } else if (page == SYSTEM && step == 3) {
            GameCanvas.instance.adjustVolume();
            if (ok) {
                GameCanvas.instance.saveSettings();
                step = 0;
            }
        } else if (ok && active.itemCount() > 0) {
            confirm(active.getSelectedIndex());
        }
    }

    /**
     * Unwinds one level per press. For example, after opening on MENU and picking goods, the first
     * back closes the use popup, the second returns to MENU, and the third sets finished.
     */
    void goBack() {
        if (choice != null) {
            choice = null;
            step = 0;
        } else if (page == SYSTEM && step == 3) {
            GameCanvas.instance.saveSettings();
            step = 0;
        } else if (step > 0) {
            show(page);
        } else if (page != firstPage) {
            show(MENU);
        } else {
            finished = true;
        }
    }

    /**
     * index is the popup's selection when a popup is open, otherwise the page list's.
     */
    void confirm(int index) {
        switch (page) {
            case SHOP:
                buy(listed.elementAt(index));
                break;
            case MENU:
                show(MENU_PAGES[index]);
                break;
            case GOODS:
                useGoods(index);
                break;
            case EQUIPMENT:
                equipment(index);
                break;
            case SYSTEM:
                system(index);
                break;
            case TASKS:
                Buff entry = (Buff) listed.elementAt(index);
                say(entry.task.description);
                break;
        }
    }

    /** Buys one: refused when the silver is short. */
    void buy(Object item) {
        Terrain bag = GameCanvas.bag;
        int price = item instanceof QuestData ? ((QuestData) item).rewardSilver : ((Hero) item).cost;
        if (bag.money < price) {
            say("银两不足");
            return;
        }
        bag.money -= price;
        if (item instanceof QuestData) {
            bag.add((QuestData) item, 1);
            say("购买：" + ((QuestData) item).name);
        } else {
            bag.add((Hero) item, 1);
            say("购买：" + ((Hero) item).name);
        }
    }

    /** Goods: pick one, 使用物品, pick who; it restores hp (type 0) or mp (type 1). */
    void useGoods(int index) {
        // Step 0 stores the goods row in slot, because by step 2 the index refers to the member
        // popup instead.
        if (step == 0) {
            choice = menu(GameCanvas.USE_MENU_ITEMS, 100, 2);
            slot = list.getSelectedIndex();
            step = 1;
        } else if (step == 1) {
            if (index == 0) {
                choice = menu(memberNames(), 100, 4);
                step = 2;
            } else {
                choice = null;
                step = 0;
            }
        } else {
            QuestData goods = (QuestData) listed.elementAt(slot);
            use(goods, party[index]);
            say(party[index].info.name + "：" + goods.description);
            // Rebuilding the page refreshes the counts and drops the popup. Goods whose count has
            // run out may vanish from the list.
            show(GOODS);
        }
    }

    /** Uses one of the goods from the bag: it restores hp (type 0) or mp (type 1). */
    static void use(QuestData goods, Actor target) {
        if (goods.rewardType == 1) {
            target.mp = Math.min(target.maxMp, target.mp + goods.rewardAmount);
        } else {
            target.hp = Math.min(target.maxHp, target.hp + goods.rewardAmount);
        }
        GameCanvas.bag.add(goods, -1);
    }

    /** Equipment: pick who, pick the slot, then change, remove, or put something in. */
    void equipment(int index) {
        // actor is only used from step 1 on, after step 0 has set member.
        Actor actor = party[member];
        if (step == 0) {
            member = index;
            showSlots();
        } else if (step == 1) {
            slot = index;
            collectForSlot();
            if (actor.equipment[slot] == null) {
                if (listed.isEmpty()) {
                    say("没有可用的装备");
                } else {
                    list = menu(names(false), 180, 8);
                    step = 3;
                }
            } else {
                // Row 0 of EQUIP_MENU_ITEMS is offered when fitting equipment is in the bag, and
                // row 1 when none is.
                choice = menu(GameCanvas.EQUIP_MENU_ITEMS[listed.isEmpty() ? 1 : 0], 100, 3);
                step = 2;
            }
        } else if (step == 2) {
            // The label is taken from the same arrays it is compared with, so the reference checks
            // match. Row 0's first entry means change, while row 0's second and row 1's first mean
            // remove, which returns the piece to the bag. Any other entry just shows the slots
            // again.
            String picked = GameCanvas.EQUIP_MENU_ITEMS[listed.isEmpty() ? 1 : 0][index];
            choice = null;
            if (picked == GameCanvas.EQUIP_MENU_ITEMS[0][0]) {
                list = menu(names(false), 180, 8);
                step = 3;
            } else if (picked == GameCanvas.EQUIP_MENU_ITEMS[0][1] || picked == GameCanvas.EQUIP_MENU_ITEMS[1][0]) {
                GameCanvas.bag.add(actor.equipment[slot], 1);
                actor.setEquipment(slot, null);
                showSlots();
            } else {
                showSlots();
            }
        } else if (step == 3) {
            choice = menu(GameCanvas.ITEM_MENU_ITEMS, 100, 2);
            step = 4;
            // The list at step 3 was built from names of listed, so this row indexes listed.
            picked = index;
        } else {
            choice = null;
            if (index == 0) {
                Hero item = (Hero) listed.elementAt(picked);
                GameCanvas.bag.add(item, -1);
                // equipItem puts the piece that was in the slot back into the bag, so swapping
                // pieces keeps both.
                actor.equipItem(item.id);
            }
            showSlots();
        }
    }

    /**
     * Every step of the equipment page ends here and goes back to step 1, with the popup closed.
     */
    void showSlots() {
        Actor actor = party[member];
        String[] items = new String[Actor.EQUIP_SLOTS];
        for (int i = 0; i < items.length; i++) {
            items[i] = SLOT_NAMES[i] + "：" + (actor.equipment[i] == null ? "无" : actor.equipment[i].name);
        }
        list = menu(items, 180, 8);
        choice = null;
        step = 1;
    }

    /** The equipment in the bag that fits the slot. */
    void collectForSlot() {
        listed.removeAllElements();
        int[] carried = GameCanvas.bag.getEquipments();
        for (int i = 0; carried != null && i < carried.length; i += 2) {
            Hero h = GameCanvas.findEquipment(carried[i]);
            if (h != null && h.job % Actor.EQUIP_SLOTS == slot) {
                listed.addElement(h);
            }
        }
    }

    /** 记录, 读取, 设定, 回主菜单, 退出游戏. */
    void system(int index) {
        GameCanvas canvas = GameCanvas.instance;
        if (step == 1 || step == 2) {
            if (step == 1) {
                canvas.saveGame(index);
                say("记录完成");
                step = 0;
                choice = null;
            } else if (canvas.slotUsed[index]) {
                finished = true;
                canvas.beginGame(index);
            } else {
                say(GameCanvas.emptyText);
            }
            return;
        }
        switch (index) {
            case 0:
            case 1:
                String[] slots = new String[3];
                for (int i = 0; i < 3; i++) {
                    slots[i] = canvas.slotUsed[i] ? canvas.slotNames[i] + " (" + canvas.slotTimes[i] + ")"
                            : GameCanvas.emptyText;
                }
                choice = menu(slots, 180, 3);
                step = index + 1;
                break;
            case 2:
                step = 3;
                break;
            case 3:
                canvas.stopScript();
                canvas.clearScene();
                canvas.enterMenu();
                break;
            default:
                canvas.openExitScreen();
                canvas.exitPromptMode = 98;
        }
    }

    /**
     * The title is 菜单 unless the page is the shop or one of the MENU_PAGES. The silver text is
     * drawn right-aligned so that it ends at x 228.
     */
    public void draw(Graphics g) {
        DrawUtil.fillScreen(g, 0);
        GameCanvas canvas = GameCanvas.instance;
        GameCanvas.drawPanel(g, 0, 0, 240, 320, false);
        DrawUtil.resetClip(g);
        String title = page == SHOP ? GameCanvas.SHOP_MENU_ITEMS[0] : "菜单";
        for (int i = 0; i < MENU_PAGES.length; i++) {
            if (MENU_PAGES[i] == page) {
                title = MENU_ITEMS[i];
            }
        }
        GameUtil.drawString(g, title, 12, 10, 0xffffff, 0, (byte) 2);
        String money = GameCanvas.silverLabel + "：" + GameCanvas.bag.money;
        GameUtil.drawString(g, money, 228 - GameCanvas.baseFont.stringWidth(money), 10, 0xffff00, 0, (byte) 2);
        if (page == STATUS) {
            // The member shown follows the list cursor, so moving the list switches members.
            drawStatus(g, party[list.getSelectedIndex()]);
        } else if (page == SYSTEM && step == 3) {
            canvas.drawVolumeBar(g, 20, 120);
        } else if (list.itemCount() > 0) {
            canvas.drawMenuPanel(g, list, 20, 36, (byte) 0);
        }
        if (choice != null) {
            // The popup is centered horizontally at y 200, inside a panel 20 pixels wider on each
            // side and 10 pixels taller above and below.
            int x = (240 - choice.getWidth()) / 2;
            int y = 200;
            GameCanvas.drawPanel(g, x - 20, y - 10, choice.getWidth() + 40, choice.getHeight() + 20, false);
            canvas.drawMenuPanel(g, choice, x, y, (byte) 0);
        }
        if (messageTicks > 0 && message != null) {
            TextBlock text = new TextBlock(message, 200, GameCanvas.baseFont, GameCanvas.whiteStyle, (byte) 1);
            GameCanvas.drawPanel(g, 10, 250, 220, text.getHeight() + 20, false);
            text.draw(g, 20, 260);
        }
        if (cursor != null && page != STATUS) {
            // The list is drawn from y 36, so the row times the row height puts the cursor beside
            // the selected row, even while a popup is open.
            g.drawImage(cursor, 4, 36 + list.getCursorRow() * list.getItemHeight(), GameUtil.textAnchor);
        }
    }

    /** A member's stats, equipment and skills; up and down switch members. */
    void drawStatus(Graphics g, Actor a) {
        StringBuffer sb = new StringBuffer();
        sb.append(a.info.name).append("  等级 ").append(a.level).append('\n');
        sb.append("体力 ").append(a.hp).append('/').append(a.maxHp).append("  真气 ").append(a.mp).append('/')
                .append(a.maxMp).append('\n');
        sb.append("攻击 ").append(a.attack).append("  防御 ").append(a.defense).append("  速度 ").append(a.speed)
                .append('\n');
        sb.append("经验 ").append(a.experience).append('/').append(a.maxExp).append('\n');
        for (int i = 0; i < a.equipment.length; i++) {
            sb.append(SLOT_NAMES[i]).append("：").append(a.equipment[i] == null ? "无" : a.equipment[i].name)
                    .append('\n');
        }
        sb.append("技能：");
        for (int i = 0; i < a.skills.size(); i++) {
            sb.append(((SkillData) a.skills.elementAt(i)).name).append(' ');
        }
        new TextBlock(sb.toString(), 210, GameCanvas.baseFont, GameCanvas.whiteStyle, (byte) 0).draw(g, 15, 40);
    }
}
