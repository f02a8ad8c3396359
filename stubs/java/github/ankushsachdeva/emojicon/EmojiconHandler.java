/*
 * Stands for the emoji library's EmojiconHandler, reduced to the one member the app calls:
 * isEmojicon tells whether a text is exactly one emoji (the big text is then drawn twice as large).
 * Written from the caller; the code point ranges are the Unicode emoji blocks.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;

public class EmojiconHandler {

    private static final int ZWJ = 0x200D;
    private static final int KEYCAP = 0x20E3;

    /**
     * True when text (after trimming) is a single emoji: one pictograph, a flag (two regional
     * indicators), a keycap (0-9, # or * with U+20E3), each optionally followed by variation
     * selectors, skin tone modifiers or tags, or several of these joined by zero width joiners.
     */
    public static boolean isEmojicon(Context context, String text) {
        if (text == null) {
            return false;
        }
        text = text.trim();
        int n = text.length();
        if (n == 0) {
            return false;
        }
        int i = 0;
        while (true) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (isRegionalIndicator(cp)) {
                if (i >= n || !isRegionalIndicator(text.codePointAt(i))) {
                    return false;
                }
                i += 2;
            } else if ((cp >= '0' && cp <= '9') || cp == '#' || cp == '*') {
                if (i < n && text.charAt(i) == 0xFE0F) {
                    i++;
                }
                if (i >= n || text.charAt(i) != KEYCAP) {
                    return false;
                }
                i++;
            } else if (!isPictograph(cp)) {
                return false;
            }
            while (i < n && isModifier(text.codePointAt(i))) {
                i += Character.charCount(text.codePointAt(i));
            }
            if (i < n && text.codePointAt(i) == ZWJ && i + 1 < n) {
                i++;
                continue;
            }
            return i == n;
        }
    }

    private static boolean isRegionalIndicator(int cp) {
        return cp >= 0x1F1E6 && cp <= 0x1F1FF;
    }

    private static boolean isModifier(int cp) {
        return cp == 0xFE0E || cp == 0xFE0F || cp == KEYCAP
                || (cp >= 0x1F3FB && cp <= 0x1F3FF)
                || (cp >= 0xE0020 && cp <= 0xE007F);
    }

    private static boolean isPictograph(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF)
                || (cp >= 0x2600 && cp <= 0x27BF)
                || (cp >= 0x2300 && cp <= 0x23FF)
                || (cp >= 0x2B00 && cp <= 0x2BFF)
                || (cp >= 0x2190 && cp <= 0x21FF)
                || (cp >= 0x25A0 && cp <= 0x25FF)
                || cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049
                || cp == 0x2122 || cp == 0x2139 || cp == 0x24C2 || cp == 0x2934 || cp == 0x2935
                || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299;
    }
}
