// Stands in for the camera device behind android.hardware.Camera: Robolectric's ShadowCamera hands
// takePicture's JPEG callback no bytes and never ends an autofocus; this one hands it the photo the
// run supplies (setPhoto) and reports focus done on the main looper, as a device does.
package jp.melnerex.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPhotoCamera extends ShadowCamera {
	private static byte[] photo;

	@RealObject
	private Camera camera;

	/** The JPEG bytes the next pictures are taken as. */
	public static void setPhoto(byte[] jpeg) {
		photo = jpeg;
	}

	@Implementation
	@Override
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onAutoFocus(true, camera));
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(photo, camera);
		}
	}

	@Resetter
	public static void reset() {
		photo = null;
	}
}
