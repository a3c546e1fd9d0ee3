package jp.melnerex.core;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import jp.melnerex.R;

/**
 * A sheet of buttons that slides up from the bottom of the screen across its full width. The
 * caller sets its layout with setContentView and wires the buttons. The style's window animation
 * (ActionSheetAnim) slides it in and out.
 */
public class ActionSheet extends CustomDialog {

	public ActionSheet(Context context) {
		super(context, R.style.ActionSheet);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
