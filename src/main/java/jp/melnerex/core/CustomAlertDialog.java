/*
 * An AlertDialog that, when made non-cancelable, also swallows the search key so it cannot act on
 * the dialog.
 */
package jp.melnerex.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class CustomAlertDialog extends AlertDialog {

	protected CustomAlertDialog(Context context) {
		super(context);
	}

	@Override
	public void setCancelable(boolean flag) {
		// Making the dialog cancelable removes the key listener entirely, which also drops any
		// other listener set earlier.
		if (flag == false) {
			this.setOnKeyListener(createOnKeyListener4SearchBtn());
		} else {
			this.setOnKeyListener(null);
		}

		super.setCancelable(flag);
	}
	
	public static OnKeyListener createOnKeyListener4SearchBtn() {
		OnKeyListener l = new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the search key press; every other key passes through to
				// normal handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				} else {
					return false;
				}
			}
		};
		return l;
	}

}
