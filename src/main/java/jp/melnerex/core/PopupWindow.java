/*
 * Dialog in the PopupWindow style that also stores a page number, which stays 0 until setPage is
 * called.
 */
package jp.melnerex.core;

import android.content.Context;

import jp.melnerex.R;

public class PopupWindow extends CustomDialog {
	private int _page = 0;

	public PopupWindow(Context context) {
		super(context, R.style.PopupWindow);
	}

	public void setPage(int page) {
		_page = page;
	}

	public int getPage() {
		return _page;
	}
}
