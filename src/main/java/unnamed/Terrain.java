package unnamed;

import java.util.Vector;

/** The bag: silver, and the goods and equipment carried with their counts. */
public class Terrain {
    public int money;
    Vector goods = new Vector();
    Vector goodsCounts = new Vector();
    Vector equipment = new Vector();
    Vector equipmentCounts = new Vector();

    public void add(QuestData item, int n) {
        add(goods, goodsCounts, item, n);
    }

    public void add(Hero item, int n) {
        add(equipment, equipmentCounts, item, n);
    }

    public int count(QuestData item) {
        return count(goods, goodsCounts, item);
    }

    public int count(Hero item) {
        return count(equipment, equipmentCounts, item);
    }

    /** Changes the silver by amount, which may be negative; it never goes below 0. */
    public void remove(int amount) {
        money = Math.max(0, money + amount);
    }

    /** Flat (goods id, count) pairs, or null when there are none. */
    public int[] getItems() {
        return pairs(goods, goodsCounts, true);
    }

    /** Flat (equipment id, count) pairs, or null when there are none. */
    public int[] getEquipments() {
        return pairs(equipment, equipmentCounts, false);
    }

    static void add(Vector items, Vector counts, Object item, int n) {
        if (item == null || n == 0) {
            return;
        }
        int i = items.indexOf(item);
        int count = (i < 0 ? 0 : ((Integer) counts.elementAt(i)).intValue()) + n;
        if (i >= 0) {
            items.removeElementAt(i);
            counts.removeElementAt(i);
        }
        if (count > 0) {
            items.addElement(item);
            counts.addElement(new Integer(count));
        }
    }

    static int count(Vector items, Vector counts, Object item) {
        int i = items.indexOf(item);
        return i < 0 ? 0 : ((Integer) counts.elementAt(i)).intValue();
    }

    static int[] pairs(Vector items, Vector counts, boolean isGoods) {
        if (items.isEmpty()) {
            return null;
        }
        int[] result = new int[items.size() * 2];
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            result[i * 2] = isGoods ? ((QuestData) item).id : ((Hero) item).id;
            result[i * 2 + 1] = ((Integer) counts.elementAt(i)).intValue();
        }
        return result;
    }
}
