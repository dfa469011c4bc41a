package unnamed;

/** Colour, border colour (-1 for none) and style (0 plain, 1 shadow, 2 outline) of drawn text. */
public class TextStyle {
    public int color;
    public int border;
    public byte style;

    public TextStyle(int color, int border, byte style) {
        this.color = color;
        this.border = border;
        this.style = style;
    }
}
