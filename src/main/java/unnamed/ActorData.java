package unnamed;

/** A role record of /role.tbd: the player and the companions. */
public class ActorData {
    public short id;
    public String name;
    public String description;
    public String[] tags;
    /** The map sprite: its .a2 name and its image names. */
    public String spriteName;
    public String[] frameNames;
    public byte level;
    public short hp, mp, attack, defense, speed;
    public byte growth;
    public byte rank;
    public short cost;
    public byte element, race, type, flag, sortOrder;
    /** Skill rows: skill id, then the level it is learned at. */
    public short[][] skillRows;
}
