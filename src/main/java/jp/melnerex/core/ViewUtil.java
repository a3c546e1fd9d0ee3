/*
 * Removes a global layout listener by the method the running API level provides, the older name
 * below Jelly Bean and the newer one from then on; a null observer is ignored.
 */
package jp.melnerex.core;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.ViewTreeObserver;

public class ViewUtil {
	@SuppressLint("NewApi")
	public static void removeGlobalOnLayoutListener(ViewTreeObserver obs, ViewTreeObserver.OnGlobalLayoutListener listener){
		if (obs != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				obs.removeGlobalOnLayoutListener(listener);
			} else {
				obs.removeOnGlobalLayoutListener(listener);
			}
		}
	}
}
