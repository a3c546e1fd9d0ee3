// Stands in for android.opengl.GLUtils.texImage2D, a no-op under Robolectric: uploads the bitmap's pixels
// as RGBA, premultiplied as Android uploads them, into the texture bound in the GL stand-in's context.
package glstandin;

import android.graphics.Bitmap;
import android.opengl.GLUtils;
import java.nio.ByteBuffer;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLUtils.class)
public class ShadowStandInGLUtils {
	@Implementation
	protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
		// Read as ARGB ints: Robolectric's native bitmaps store their bytes in the host's order (BGRA).
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] argb = new int[width * height];
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);
		ByteBuffer pixels = BufferUtils.createByteBuffer(argb.length * 4);
		for (int c : argb) {
			int a = c >>> 24;
			int m = bitmap.isPremultiplied() ? a : 255;
			pixels.put((byte) ((c >> 16 & 0xff) * m / 255)).put((byte) ((c >> 8 & 0xff) * m / 255))
					.put((byte) ((c & 0xff) * m / 255)).put((byte) a);
		}
		pixels.flip();
		GL11.glTexImage2D(target, level, GL11.GL_RGBA, width, height, border, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
	}
}
