package unnamed;

/** An entry of the task log: the task and its state (0 offered, 1 started, 2 finished). */
public class Buff {
    public TaskTemplate task;
    public byte state;

    public Buff(TaskTemplate task) {
        this.task = task;
    }
}
