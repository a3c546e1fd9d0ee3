/*
 * Offers two string conversions: NFKC normalization, which among other things turns halfwidth
 * katakana into fullwidth and fullwidth Latin into ASCII, and a narrower mapping of fullwidth
 * letters only.
 */
package jp.melnerex.core;

import java.text.Normalizer;

public class StringConverter {
	public static String convertToZenKana(String str) {
		String res = Normalizer.normalize(str, Normalizer.Form.NFKC);
		return res;
	}
	
	public static String convertToHanAa(String str) {
		StringBuffer sb = new StringBuffer(str);
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            // Fullwidth a–z and A–Z run in the same order as ASCII, so subtracting the block start
            // maps U+FF43 to 'c'. Digits and all other characters are left unchanged.
            if (c >= '\uFF41' && c <= '\uFF5A') {
                sb.setCharAt(i, (char) (c - '\uFF41' + 'a'));
            } else if (c >= '\uFF21' && c <= '\uFF3A') {
                sb.setCharAt(i, (char) (c - '\uFF21' + 'A'));
            }
        }
        return sb.toString();
	}
}
