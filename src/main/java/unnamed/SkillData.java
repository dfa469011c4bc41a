/*
 * Holds one skill record as public fields with no behaviour of its own; code elsewhere fills them
 * in and reads them.
 */
package unnamed;

/** A skill record of /skill.tbd. */
public class SkillData {
    public short id;
    public String name;
    public String description;
    public String[] tags;
    public byte kind;
    public byte target;
    public short mpCost;
    public short power;
    public byte range, element, hits, accuracy, flags;
    public short duration;
    public byte level;
    public short cooldown;
    public byte stat1, stat2;
    public int value;
    public byte maxLevel;
    public byte sortOrder;
}
