/*
 * String checks and an ordering. isCharacter tests whether a string starts with an ASCII letter,
 * and isUserNameValid builds on it to vet account names. compare orders strings position by
 * position, treating every non-letter as "#" and sorting it after letters.
 */
package com.talvavia.fun.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * 参数首字符是否是字母
	 * @param word
	 * @return 首字符为英文字母时返回true
	 */
	public static boolean isCharacter(String word) {

		// Null or empty input returns false.
		if (TextUtils.isEmpty(word)) { // 是空字符串
			return false;
		} else {
			char c = word.charAt(0);
			int i = c;
			// Only the ASCII letters A–Z (65–90) and a–z (97–122) count; accented letters and
			// other scripts return false.
			if ((i >= 65 && i <= 90) // 大写字母
					|| (i >= 97 && i <= 122)) { // 小写字母
				return true;
			} else { // 非字母
				return false;
			}
		}
	}

	/**
	 * 判断账号名的合法性
	 * @param username 英文开头 字母数字下划线或连字符 至少6位
	 * @return 是否合法
	 */
	public static boolean isUserNameValid(String username) {
		boolean flag = false;
		// username must not be null, since length() is called on it.
		if (username.length() >= 6) {
			String first = username.substring(0, 1);
			if (isCharacter(first)) {
				String regFormat = "[0-9a-zA-Z-_]*";
				Pattern p = Pattern.compile(regFormat);
				// For example, "abc_12" passes, while "abc" is too short and "1abcde" starts with
				// a digit.
				flag = p.matcher(username).matches();
			}
		}
		return flag;
	}


	/**
	 * 字符串自定义大小规则，非字母字符视为"#"并排在字母之后
	 * @param o1
	 * @param o2
	 * @return 比较结果
	 */
	public static int compare(String o1, String o2) {
		int l1 = o1.length();
		int l2 = o2.length();
		int l = Math.max(l1, l2);
		for (int i = 0; i < l; i++) {
			// A position past the end of a string leaves "", which isCharacter rejects, so that
			// position also becomes "#".
			String s1 = "";
			String s2 = "";
			if (i < l1) {
				s1 = String.valueOf(o1.charAt(i));
			}
			if (i < l2) {
				s2 = String.valueOf(o2.charAt(i));
			}
			if (!StringUtil.isCharacter(s1)) {
				s1 = "#";
			}
			if (!StringUtil.isCharacter(s2)) {
				s2 = "#";
			}
			if (!s1.equals(s2)) {
				// Letters sort before "#", and against each other by String.compareTo, so
				// uppercase comes before lowercase. For example, "ab" vs "a1" gives -1, "a" vs
				// "ab" gives 1, and "a1" vs "a2" gives 0 because both map to "a#".
				return s2.equals("#") ? -1 : (s1.equals("#") ? 1 : s1.compareTo(s2));
			}
		}

		return 0;
	}
}
