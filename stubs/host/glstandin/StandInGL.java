// Stands in for the device's OpenGL ES 1.x behind GLSurfaceView (javax.microedition.khronos.opengles.GL10):
// each GL10 call that the app makes is handed on to desktop OpenGL through LWJGL, on Mesa's software
// renderer, drawing into an EGL pbuffer of the view's size. GL10 calls the app never makes throw
// UnsupportedOperationException.
package glstandin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import javax.microedition.khronos.opengles.GL10;
import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL10;
import org.lwjgl.egl.EGL12;
import org.lwjgl.egl.EGL14;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

public class StandInGL implements InvocationHandler {
	private static long display;
	private static long config;
	private static long context;
	private static boolean capabilities;

	/** The GL10 that the renderer is given. */
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, this);

	private long surface;
	private int width;
	private int height;
	// Held while GL may read them, as Android's GL10 does.
	private Buffer vertexPointer;
	private Buffer colorPointer;
	private Buffer texCoordPointer;

	/** Makes a pbuffer of this size current; the one OpenGL context is made on first use. */
	void makeCurrent(int w, int h) {
		if (context == 0) {
			display = EGL10.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
			EGL10.eglInitialize(display, new int[1], new int[1]);
			EGL12.eglBindAPI(EGL14.EGL_OPENGL_API);
			PointerBuffer configs = BufferUtils.createPointerBuffer(1);
			EGL10.eglChooseConfig(display, new int[] {EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
					EGL12.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_BIT, EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
					EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE},
					configs, new int[1]);
			config = configs.get(0);
			context = EGL10.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, (int[]) null);
			if (context == 0) {
				throw new IllegalStateException("no EGL OpenGL context, EGL error 0x" + Integer.toHexString(EGL10.eglGetError()));
			}
		}
		if (surface == 0 || w != width || h != height) {
			destroy();
			surface = EGL10.eglCreatePbufferSurface(display, config, new int[] {EGL10.EGL_WIDTH, w, EGL10.EGL_HEIGHT, h, EGL10.EGL_NONE});
			width = w;
			height = h;
		}
		EGL10.eglMakeCurrent(display, surface, surface, context);
		if (!capabilities) {
			GL.createCapabilities();
			capabilities = true;
		}
	}

	void makeCurrent() {
		makeCurrent(width, height);
	}

	void destroy() {
		if (surface != 0) {
			EGL10.eglDestroySurface(display, surface);
			surface = 0;
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Method call;
		try {
			call = StandInGL.class.getMethod(method.getName(), method.getParameterTypes());
		} catch (NoSuchMethodException e) {
			throw new UnsupportedOperationException("GL10." + method.getName());
		}
		try {
			return call.invoke(this, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	// The GL10 calls the app makes, with GL10's signatures.

	public void glBindTexture(int target, int texture) { GL11.glBindTexture(target, texture); }
	public void glBlendFunc(int sfactor, int dfactor) { GL11.glBlendFunc(sfactor, dfactor); }
	public void glClear(int mask) { GL11.glClear(mask); }
	public void glColor4f(float red, float green, float blue, float alpha) { GL11.glColor4f(red, green, blue, alpha); }
	public void glDisable(int cap) { GL11.glDisable(cap); }
	public void glDisableClientState(int array) { GL11.glDisableClientState(array); }
	public void glDrawArrays(int mode, int first, int count) { GL11.glDrawArrays(mode, first, count); }
	public void glEnable(int cap) { GL11.glEnable(cap); }
	public void glEnableClientState(int array) { GL11.glEnableClientState(array); }
	public void glFrontFace(int mode) { GL11.glFrontFace(mode); }
	public void glHint(int target, int mode) { GL11.glHint(target, mode); }
	public void glLoadIdentity() { GL11.glLoadIdentity(); }
	public void glMatrixMode(int mode) { GL11.glMatrixMode(mode); }
	public void glPopMatrix() { GL11.glPopMatrix(); }
	public void glPushMatrix() { GL11.glPushMatrix(); }
	public void glRotatef(float angle, float x, float y, float z) { GL11.glRotatef(angle, x, y, z); }
	public void glScalef(float x, float y, float z) { GL11.glScalef(x, y, z); }
	public void glShadeModel(int mode) { GL11.glShadeModel(mode); }
	public void glTexParameterf(int target, int pname, float param) { GL11.glTexParameterf(target, pname, param); }
	public void glTranslatef(float x, float y, float z) { GL11.glTranslatef(x, y, z); }
	public void glViewport(int x, int y, int width, int height) { GL11.glViewport(x, y, width, height); }

	public void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar) {
		GL11.glOrtho(left, right, bottom, top, zNear, zFar);
	}

	public void glMultMatrixf(float[] m, int offset) {
		GL11.glMultMatrixf(Arrays.copyOfRange(m, offset, offset + 16));
	}

	public void glGenTextures(int n, int[] textures, int offset) {
		for (int i = 0; i < n; i++) {
			textures[offset + i] = GL11.glGenTextures();
		}
	}

	public void glDeleteTextures(int n, int[] textures, int offset) {
		for (int i = 0; i < n; i++) {
			GL11.glDeleteTextures(textures[offset + i]);
		}
	}

	// Client arrays: the app passes direct buffers (Graphics.makeFloatBuffer).
	public void glVertexPointer(int size, int type, int stride, Buffer pointer) {
		vertexPointer = pointer;
		GL11.nglVertexPointer(size, type, stride, MemoryUtil.memAddress(pointer));
	}

	public void glColorPointer(int size, int type, int stride, Buffer pointer) {
		colorPointer = pointer;
		GL11.nglColorPointer(size, type, stride, MemoryUtil.memAddress(pointer));
	}

	public void glTexCoordPointer(int size, int type, int stride, Buffer pointer) {
		texCoordPointer = pointer;
		GL11.nglTexCoordPointer(size, type, stride, MemoryUtil.memAddress(pointer));
	}

	// The app reads into a wrapped byte array, which GL cannot write to directly.
	public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
		ByteBuffer read = BufferUtils.createByteBuffer(pixels.remaining());
		GL11.glReadPixels(x, y, width, height, format, type, read);
		((ByteBuffer) pixels).duplicate().put(read);
	}
}
