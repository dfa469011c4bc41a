package unnamed;

/** A goods record of /item.tbd: what it restores or gives when used, and its price. */
public class QuestData {
    public short id;
    public String name;
    public byte category;
    public short minLevel;
    public byte npcId;
    public short rewardExp, rewardSilver, rewardItem;
    public byte rewardType;
    public short rewardAmount;
    public byte flagA, flagB, flagC;
    public boolean autoAccept, hidden, failable;
    public byte stage;
    public String description;
}
