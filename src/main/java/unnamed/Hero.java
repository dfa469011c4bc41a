package unnamed;

/** An equipment record of /equip.tbd. */
public class Hero {
    public short id;
    public String name;
    /** The equipment slot it goes in. */
    public byte job;
    public byte gender;
    public short maxHp;
    public byte level;
    public short maxMp, attack, defense, speed;
    public byte element, race, rank, growth;
    public short expNeeded;
    public short cost;
    public byte portrait;
    public String introText;
}
