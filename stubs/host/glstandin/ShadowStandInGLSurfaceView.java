// Stands in for the GL thread of android.opengl.GLSurfaceView, which Robolectric never runs: once the
// view is laid out, its renderer gets onSurfaceCreated and onSurfaceChanged with the GL10 stand-in, then
// onDrawFrame on the main looper about every 16 ms (continuous rendering) until the view is detached.
package glstandin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(GLSurfaceView.class)
public class ShadowStandInGLSurfaceView extends ShadowGLSurfaceView {
	@RealObject
	private GLSurfaceView view;
	private final StandInGL standIn = new StandInGL();
	private final Handler main = new Handler(Looper.getMainLooper());
	private GLSurfaceView.Renderer renderer;
	private int width;
	private int height;
	private volatile Thread ticker;
	private volatile boolean framePending;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
		view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			int w = right - left;
			int h = bottom - top;
			if (w == 0 || h == 0 || (w == width && h == height)) {
				return;
			}
			boolean created = width > 0;
			width = w;
			height = h;
			if (!created) {
				view.surfaceCreated(view.getHolder());
			}
			view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, w, h);
		});
	}

	@Implementation
	protected void surfaceCreated(SurfaceHolder holder) {
		standIn.makeCurrent(width, height);
		renderer.onSurfaceCreated(standIn.gl, null);
	}

	@Implementation
	protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		standIn.makeCurrent(w, h);
		renderer.onSurfaceChanged(standIn.gl, w, h);
		if (ticker == null) {
			Object application = RuntimeEnvironment.getApplication();
			Thread thread = new Thread(() -> {
				// Ends with the surface, or when a later test has its own application.
				while (ticker == Thread.currentThread() && application == RuntimeEnvironment.getApplication()) {
					if (!framePending) {
						framePending = true;
						main.post(this::drawFrame);
					}
					try {
						Thread.sleep(16);
					} catch (InterruptedException e) {
						return;
					}
				}
			}, "GLStandIn frames");
			thread.setDaemon(true);
			ticker = thread;
			thread.start();
		}
	}

	private void drawFrame() {
		framePending = false;
		if (ticker != null) {
			standIn.makeCurrent();
			renderer.onDrawFrame(standIn.gl);
		}
	}

	@Implementation
	protected void surfaceDestroyed(SurfaceHolder holder) {
		ticker = null;
		standIn.destroy();
		width = 0;
		height = 0;
	}

	@Implementation
	protected void queueEvent(Runnable r) {
		main.post(r);
	}

	@Implementation
	protected void onDetachedFromWindow() {
		if (width > 0) {
			view.surfaceDestroyed(view.getHolder());
		}
		reflector(GLSurfaceViewReflector.class, view).onDetachedFromWindow();
	}

	@ForType(GLSurfaceView.class)
	interface GLSurfaceViewReflector {
		@Direct
		void onDetachedFromWindow();
	}
}
