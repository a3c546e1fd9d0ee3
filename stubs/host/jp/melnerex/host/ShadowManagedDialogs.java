// Stands in for the device's managed dialogs of android.app.Activity (showDialog, dismissDialog,
// removeDialog): Robolectric's ShadowActivity builds a dialog with onCreateDialog(id), without the
// bundle, and prepares it on its first show only. This hands the calls on to the framework's own
// code, which builds with onCreateDialog(id, args) and calls onPrepareDialog(id, dialog, args) before
// every show; getDialogById reads the dialogs that code keeps.
package jp.melnerex.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Framework.class, realActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(Framework.class, realActivity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(Framework.class, realActivity).removeDialog(id);
	}

	@Override
	public Dialog getDialogById(int id) {
		SparseArray<?> dialogs = reflector(Framework.class, realActivity).getManagedDialogs();
		Object managed = dialogs == null ? null : dialogs.get(id);
		return managed == null ? null : ReflectionHelpers.<Dialog>getField(managed, "mDialog");
	}

	@ForType(Activity.class)
	interface Framework {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);

		@Accessor("mManagedDialogs")
		SparseArray<?> getManagedDialogs();
	}
}
