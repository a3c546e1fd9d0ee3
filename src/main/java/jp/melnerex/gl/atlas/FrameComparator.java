/*
 * Orders atlas frames by comparing names one char at a time, so the order is by char code and not
 * by number.
 */
package jp.melnerex.gl.atlas;

import java.util.Comparator;

/* フレーム名を先頭から1文字ずつ比較して昇順に並べる */
class FrameComparator implements Comparator<AtlasFrame> {
	@Override
	public int compare(AtlasFrame lhs, AtlasFrame rhs) {
		// For example, "a10" against "a2" differs at index 1 where '1' is less than '2', so "a10"
		// sorts first; a name that is a prefix of the other also sorts first.
		return larger(lhs._filename, rhs._filename, 0) ? 1 : -1;
	}
	
	private boolean larger(String str0, String str1, int index) {
		boolean ret = false;
		
		if(index <= str0.length() - 1) {
			if(index <= str1.length() - 1) {
				char c0 = str0.charAt(index);
				char c1 = str1.charAt(index);
				if(c0 == c1) {
					ret = larger(str0, str1, index + 1);
				} else {
					ret = (c0 >= c1);
				}
			} else {
				ret = true;
			}
		}
		
		return ret;
	}
}
