package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The script interpreter and the script variables.
 *
 * <p>A script (/script/NAME.s) is UTF-8 text, one command a line: its opcode number, then its
 * arguments, separated by spaces; an argument with spaces is put in double quotes, and \n in it is
 * a line break. A line starting with '#' is a comment, and ":NAME" marks a label, which jumps name
 * with or without its colon. Opcodes 32-117
 * are the game's commands (GameCanvas.runCommand). The engine's own:</p>
 * <pre>
 * 1 NAME VALUE               set a variable
 * 2 NAME VALUE               add to a variable
 * 3 NAME OP VALUE LABEL      jump when the variable compares: OP is = != &lt; &gt; &lt;= &gt;=
 * 4 LABEL                    jump
 * 5                          end
 * </pre>
 * <p>Commands run one after another until one pauses the script (a screen that waits for the
 * player) or the script ends; resume() goes on from there. Script modes: 1 running, 2 paused,
 * 3 ended.</p>
 */
public class Callback {
    static Hashtable variables = new Hashtable();
    Drawable canvas;
    Vector commands = new Vector();
    Hashtable labels = new Hashtable();
    int pc;
    boolean running;

    public Callback(Drawable canvas) {
        this.canvas = canvas;
    }

    public void load(String path) {
        commands.removeAllElements();
        labels.clear();
        pc = 0;
        try {
            String[] lines = GameUtil.split(GameUtil.readText(path), '\n');
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.startsWith(":")) {
                    labels.put(line.substring(1), new Integer(commands.size()));
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    commands.addElement(parse(line));
                }
            }
        } catch (Exception e) {
            System.out.println("Cannot load script " + path + ": " + e);
        }
        canvas.setScriptMode((byte) 1);
        step();
    }

    static String[] parse(String line) {
        Vector words = new Vector();
        int i = 0;
        while (i < line.length()) {
            char ch = line.charAt(i);
            if (ch == ' ' || ch == '\t') {
                i++;
            } else if (ch == '"') {
                StringBuffer sb = new StringBuffer();
                i++;
                while (i < line.length() && line.charAt(i) != '"') {
                    if (line.charAt(i) == '\\' && i + 1 < line.length()) {
                        i++;
                        sb.append(line.charAt(i) == 'n' ? '\n' : line.charAt(i));
                    } else {
                        sb.append(line.charAt(i));
                    }
                    i++;
                }
                i++;
                words.addElement(sb.toString());
            } else {
                int start = i;
                while (i < line.length() && line.charAt(i) != ' ' && line.charAt(i) != '\t') {
                    i++;
                }
                words.addElement(line.substring(start, i));
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    /** Runs commands until one pauses the script or it ends; a loop yields after 500 commands. */
    public void step() {
        if (running) {
            return;
        }
        running = true;
        try {
            for (int budget = 500; budget > 0 && canvas.getScriptMode() == 1; budget--) {
                if (pc >= commands.size()) {
                    canvas.setScriptMode((byte) 3);
                    break;
                }
                String[] command = (String[]) commands.elementAt(pc++);
                String[] args = new String[command.length - 1];
                System.arraycopy(command, 1, args, 0, args.length);
                execute(Integer.parseInt(command[0]), args);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            canvas.setScriptMode((byte) 3);
        } finally {
            running = false;
        }
    }

    void execute(int opcode, String[] args) {
        switch (opcode) {
            case 1:
                setVariable(args[0], getInt(args, 1));
                break;
            case 2:
                setVariable(args[0], getValue(args[0]) + getInt(args, 1));
                break;
            case 3:
                if (compare(getValue(args[0]), args[1], getInt(args, 2))) {
                    jump(args[3]);
                }
                break;
            case 4:
                jump(args[0]);
                break;
            case 5:
                canvas.setScriptMode((byte) 3);
                break;
            default:
                canvas.runCommand(args, opcode);
        }
    }

    static boolean compare(int a, String op, int b) {
        if (op.equals("=")) {
            return a == b;
        } else if (op.equals("!=")) {
            return a != b;
        } else if (op.equals("<")) {
            return a < b;
        } else if (op.equals(">")) {
            return a > b;
        } else if (op.equals("<=")) {
            return a <= b;
        } else if (op.equals(">=")) {
            return a >= b;
        }
        throw new IllegalArgumentException("No such comparison: " + op);
    }

    void jump(String label) {
        Integer at = (Integer) labels.get(label.startsWith(":") ? label.substring(1) : label);
        if (at == null) {
            throw new IllegalArgumentException("No such label: " + label);
        }
        pc = at.intValue();
    }

    public void pause() {
        if (canvas.getScriptMode() == 1) {
            canvas.setScriptMode((byte) 2);
        }
    }

    public void resume() {
        canvas.setScriptMode((byte) 1);
        step();
    }

    public void stop() {
        canvas.setScriptMode((byte) 3);
    }

    /** The player dismissed the pending message: this script gives way to the message's. */
    public void onDismiss() {
        stop();
    }

    public static void setVariable(String name, int value) {
        variables.put(name, new Integer(value));
    }

    public static int getValue(String name) {
        Integer value = (Integer) variables.get(name);
        return value == null ? 0 : value.intValue();
    }

    public static void reset() {
        variables.clear();
    }

    /** Flat (String name, Integer value) pairs. */
    public static Object[] getEntries() {
        Object[] entries = new Object[variables.size() * 2];
        int i = 0;
        for (Enumeration e = variables.keys(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            entries[i++] = name;
            entries[i++] = variables.get(name);
        }
        return entries;
    }

    public static String getString(String[] args, int i) {
        return i < args.length ? args[i] : null;
    }

    public static int getInt(String[] args, int i) {
        return i < args.length ? Integer.parseInt(args[i]) : 0;
    }

    public static boolean getBoolean(String[] args, int i) {
        return i < args.length && (args[i].equals("1") || args[i].equals("true"));
    }

    /** The argument with a line break after every n characters of each line. */
    public static String getWrappedString(String[] args, int i, int n) {
        String text = getString(args, i);
        if (text == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int column = 0;
        for (int k = 0; k < text.length(); k++) {
            char ch = text.charAt(k);
            if (ch == '\n') {
                column = 0;
            } else if (column == n) {
                sb.append('\n');
                column = 0;
            }
            if (ch != '\n') {
                column++;
            }
            sb.append(ch);
        }
        return sb.toString();
    }
}
