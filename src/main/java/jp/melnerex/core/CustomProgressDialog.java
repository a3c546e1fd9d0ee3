package jp.melnerex.core;

import android.content.Context;

import jp.melnerex.R;

/**
 * A dialog that shows only a spinning progress indicator while work runs.
 */
public class CustomProgressDialog extends CustomDialog {

	public CustomProgressDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
		setContentView(R.layout.progress);
	}
}
