/*
 * Builds the stat text for an equipment record: one labelled line for each non-zero stat of the
 * Hero, then its intro text when there is any.
 */
package unnamed;

/** The stat text of an equipment record, one coloured line per stat it changes. */
public class TextLayout {
    Hero hero;
    int level;

    public TextLayout(Hero hero, int level) {
        this.hero = hero;
        this.level = level;
    }

    public String buildText() {
        StringBuffer sb = new StringBuffer();
        line(sb, "\u751f\u547d", hero.maxHp);
        line(sb, "\u771f\u6c14", hero.maxMp);
        line(sb, "\u653b\u51fb", hero.attack);
        line(sb, "\u9632\u5fa1", hero.defense);
        line(sb, "\u901f\u5ea6", hero.speed);
        if (hero.introText != null && hero.introText.length() > 0) {
            sb.append(hero.introText);
        }
        return sb.toString();
    }

    /**
     * Zero values add nothing. Other values add the label, a colour tag, a sign, the magnitude and
     * a newline, so -5 gives "- 5" and 12 gives "+ 12".
     */
    void line(StringBuffer sb, String label, int value) {
        if (value != 0) {
            sb.append(label).append("<c=06c81d,3c1500,1> ").append(value > 0 ? "+ " : "- ").append(Math.abs(value))
                    .append("</c>\n");
        }
    }
}
