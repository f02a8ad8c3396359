/*
 * Flags text whose UTF-16 chars fall outside the listed allowed ranges. Since each char is tested
 * alone, surrogate halves (0xD800–0xDFFF, used by emoji above U+FFFF), 0xFFFE, 0xFFFF, and control
 * chars below 0x20 other than tab, LF and CR count as emoji.
 */
package com.talvavia.fun.utils;

public class EmojiUtil {

    public static boolean isEmojiCharacter(char codePoint) {
        return !((codePoint == 0x0) ||
                (codePoint == 0x9) ||
                (codePoint == 0xA) ||
                (codePoint == 0xD) ||
                ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) ||
                ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF)));
    }

    /**
     * Stops at the first match. An empty string returns false, and a null string throws
     * NullPointerException.
     */
    public static boolean containsEmoji(String str) {
        boolean result = false;
        char[] chars = str.toCharArray();
        for (char aChar : chars) {
            if (isEmojiCharacter(aChar)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
