package unnamed;

/** A drop record of /drop.tbd: the silver and experience an enemy gives. */
public class MapSpawnData {
    public short id;
    public int silverBase;
    public byte silverRange;
    public short expBase;
    public byte expRange;
    public short[] spawnXs, spawnYs;
    public short[] exitXs, exitYs;
}
