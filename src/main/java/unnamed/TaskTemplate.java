/*
 * Holds one task record as public fields with no behaviour of its own; code elsewhere fills them
 * in and reads them.
 */
package unnamed;

/** A task record of /task.tbd. */
public class TaskTemplate {
    public short id;
    public String name;
    public String description;
    public byte type;
    public boolean mainQuest;
    public short[] needIds, needCounts;
    public short rewardExp;
    public short rewardMoney;
    public short[] rewardIds, rewardCounts;
    public short[] lossIds, lossCounts;
    public String endText;
}
