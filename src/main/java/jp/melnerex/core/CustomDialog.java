/*
 * Gives plain Dialogs the same search-key blocking as CustomAlertDialog when set non-cancelable,
 * reusing its listener factory.
 */
package jp.melnerex.core;

import android.app.Dialog;
import android.content.Context;

public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomDialog(Context context) {
		super(context);
	}

	@Override
	public void setCancelable(boolean flag) {
		if (flag == false) {
			this.setOnKeyListener(CustomAlertDialog.createOnKeyListener4SearchBtn());
		} else {
			this.setOnKeyListener(null);
		}

		super.setCancelable(flag);
	}
}
