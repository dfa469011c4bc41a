package unnamed;

/** What the script interpreter calls back on the canvas. */
public interface Drawable {
    /** Runs script command opcode (32..117) with its arguments. */
    int runCommand(String[] args, int opcode);

    /** 0 idle, 1 running, 2 paused, 3 finished. */
    byte getScriptMode();

    void setScriptMode(byte mode);
}
