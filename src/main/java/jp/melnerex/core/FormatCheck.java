/*
 * Checks whether a string consists only of, or contains anything outside, a union of character
 * ranges. Each constant is the body of a regex character class, and the formats are joined into
 * one bracket: isMatches("ab1", ALPHA, NUMBER) tests ^[a-zA-Z0-9]+$ and returns true.
 */
package jp.melnerex.core;

public class FormatCheck {
	// 半角
	public static final String ALPHA = "a-zA-Z";
	public static final String NUMBER = "0-9";

	// 全角英数字
	public static final String ZEN_ALPHA = "\\uff21-\\uff3a\\uff41-\\uff5a";
	public static final String ZEN_NUMBER = "\\uff10-\\uff19";

	// カタカナ
	public static final String KATAKANA = "\\u30A0-\\u30FF";

	// 半角カナ
	public static final String HANKANA = "\\uFF65-\\uFF9F";

	// ひらがな
	public static final String HIRAGANA = "\\u3040-\\u309F";

	private static String toMatchRegex(String users) {
		// The + needs at least one character, so an empty target never matches.
		return "^[" + users + "]+$";
	}

	private static String toNotMatchRegex(String users) {
		// True as soon as any single character lies outside the joined ranges.
		return ".*[^" + users + "].*";
	}

	public static boolean isMatches(String target, String... formats) {
		String codes = "";
		for (String code : formats) {
			codes += code;
		}
		Debug.log("codes = " + codes);
		return target.matches(toMatchRegex(codes));
	}

	public static boolean isNotMatches(String target, String... formats) {
		String codes = "";
		for (String code : formats) {
			codes += code;
		}
		return target.matches(toNotMatchRegex(codes));
	}

}
