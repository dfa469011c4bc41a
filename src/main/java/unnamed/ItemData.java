package unnamed;

/** A map NPC template of /npc.tbd: its sprite and what kind of sprite it makes. */
public class ItemData {
    public short id;
    public String name;
    /** The .a2 name of its sprite. */
    public String description;
    /** The image names of its sprite. */
    public String[] tags;
    /** The sprite kind: 1 NPC, 3 roaming enemy, 4 hint. */
    public byte category;
    /** The behaviour: 0 stands or roams, 2 follows the player. */
    public byte rarity;
}
