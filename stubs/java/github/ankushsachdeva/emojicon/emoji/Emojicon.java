/*
 * Stands for the emoji library's Emojicon (github.ankushsachdeva.emojicon.emoji). Small
 * replacement written from the app's callers: one emoji, kept as its text.
 */
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {

    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public static Emojicon fromCodePoint(int codePoint) {
        return new Emojicon(new String(Character.toChars(codePoint)));
    }

    public String getEmoji() {
        return emoji;
    }
}
