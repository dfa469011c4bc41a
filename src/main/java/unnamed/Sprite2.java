package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation sheet: NAME.a2 with its images.
 *
 * <p>The .a2 file is plain text, one entry a line; a line starting with '#' is a comment.
 * {@code frame IMG DX DY [IMG DX DY ...]} adds a frame made of pieces: image number IMG (an index
 * into the images given) drawn with its top left at DX, DY from the point the frame is drawn at.
 * {@code action F F ...} adds an action, the frames it plays in order, by their numbers.</p>
 */
public class Sprite2 {
    public Action[] actions;
    Image[] images;
    int[][] frames;

    /** One action of a sheet: the frames it plays. */
    public static class Action {
        public int frameCount;
        int[] frames;
    }

    public static Sprite2 load(String a2Path, String[] imagePaths) {
        Image[] images = new Image[imagePaths.length];
        for (int i = 0; i < imagePaths.length; i++) {
            images[i] = GameUtil.loadImage(imagePaths[i]);
        }
        return load(a2Path, images);
    }

    /** Null when the .a2 file is missing or unreadable. */
    public static Sprite2 load(String a2Path, Image[] images) {
        try {
            String text = GameUtil.readText(a2Path);
            if (text == null) {
                System.out.println("No sprite data: " + a2Path);
                return null;
            }
            Sprite2 sheet = new Sprite2();
            sheet.images = images;
            Vector frames = new Vector();
            Vector actions = new Vector();
            String[] lines = GameUtil.split(text, '\n');
            for (int i = 0; i < lines.length; i++) {
                String[] words = words(lines[i]);
                if (words.length == 0 || words[0].startsWith("#")) {
                    continue;
                }
                int[] numbers = new int[words.length - 1];
                for (int k = 1; k < words.length; k++) {
                    numbers[k - 1] = Integer.parseInt(words[k]);
                }
                if (words[0].equals("frame")) {
                    frames.addElement(numbers);
                } else if (words[0].equals("action")) {
                    Action action = new Action();
                    action.frames = numbers;
                    action.frameCount = numbers.length;
                    actions.addElement(action);
                }
            }
            sheet.frames = new int[frames.size()][];
            frames.copyInto(sheet.frames);
            sheet.actions = new Action[actions.size()];
            actions.copyInto(sheet.actions);
            return sheet;
        } catch (Exception e) {
            GameUtil.logException(e);
            return null;
        }
    }

    static String[] words(String line) {
        Vector words = new Vector();
        String[] parts = GameUtil.split(line.replace('\t', ' ').replace('\r', ' '), ' ');
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                words.addElement(parts[i]);
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    public void setImage(int index, Image image) {
        images[index] = image;
    }

    /** Draws frame number frame of the action, held at the last frame past its end. */
    public void drawFrame(Graphics g, int action, int frame, int x, int y, boolean flip) {
        Action a = actions[action % actions.length];
        if (a.frameCount == 0) {
            return;
        }
        drawPieces(g, a.frames[Math.max(0, Math.min(frame, a.frameCount - 1))], x, y, flip);
    }

    /** Draws frame number frame of the action, wrapping around its end. */
    public void drawLoop(Graphics g, int action, int frame, int x, int y, boolean flip) {
        Action a = actions[action % actions.length];
        if (a.frameCount == 0) {
            return;
        }
        drawPieces(g, a.frames[((frame % a.frameCount) + a.frameCount) % a.frameCount], x, y, flip);
    }

    void drawPieces(Graphics g, int frameNo, int x, int y, boolean flip) {
        int[] pieces = frames[frameNo];
        for (int p = 0; p + 2 < pieces.length; p += 3) {
            Image image = images[pieces[p]];
            if (image == null) {
                continue;
            }
            if (flip) {
                GameUtil.drawTransformed(g, image, x - pieces[p + 1] - image.getWidth(), y + pieces[p + 2], 2);
            } else {
                g.drawImage(image, x + pieces[p + 1], y + pieces[p + 2], GameUtil.textAnchor);
            }
        }
    }
}
