package unnamed;

/** An enemy record of /enemy.tbd. */
public class NpcData {
    public short id;
    public String name;
    public String[] lines;
    public short hp, attack, defense, speed, exp, gold, mp;
    public byte level, element, race, type, flag, mobility;
    public byte[] skillIds;
    public byte[] skillLevels;
    /** The id of its record in /drop.tbd. */
    public byte dropRate;
    public boolean boss;
}
