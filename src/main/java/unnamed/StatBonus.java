package unnamed;

/** A cultivation bonus of /xiuwei.tbd: what it adds to a party member's stats. */
public class StatBonus {
    public short id;
    public String name;
    public short hp, mp, attack, defense, speed, luck;
    public byte type, target;
    public short price;
    public String description;
}
