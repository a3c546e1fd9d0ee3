/*
 * Runs the native ImageFilter operations on small PNGs that image() writes into a temporary
 * folder. It then reads the outputs back with ImageIO to check their sizes and the colours of
 * chosen pixels.
 */
package jp.melnerex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native library can be bound to one class loader per JVM only, so this runs in the same
 * Robolectric sandbox as the app's own loadLibrary call.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageFilterTest {
	/**
	 * Opaque ARGB values; getRGB on these images returns alpha 0xff, so equality checks match.
	 */
	private static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREY = 0xff808080, YELLOW = 0xffffff00;

	@Rule
	public TemporaryFolder _dir = new TemporaryFolder();

	@Before
	public void setUp() {
		System.loadLibrary("melnerex");
	}

	/** An image whose left half is one colour and right half another. */
	private String image(String name, int w, int h, int left, int right) throws Exception {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Columns below w/2 take the left colour. For w=80, columns 0 to 39 are left and
				// 40 to 79 are right.
				b.setRGB(x, y, x < w / 2 ? left : right);
			}
		}
		File f = new File(_dir.getRoot(), name);
		ImageIO.write(b, "png", f);
		return f.getPath();
	}

	private BufferedImage read(String name) throws Exception {
		return ImageIO.read(new File(_dir.getRoot(), name));
	}

	@Test
	public void rotateResizeTurnsClockwiseAndScales() throws Exception {
		String src = image("src.png", 80, 40, RED, BLUE);
		// The 80x40 source becomes 40x80 once turned, then is scaled to 30x60.
		ImageFilter.rotateResize(src, _dir.getRoot() + "/r90.png", ImageFilter.ROTATE_90, 30, 60);
		ImageFilter.rotateResize(src, _dir.getRoot() + "/r270.png", ImageFilter.ROTATE_270, 30, 60);

		BufferedImage r90 = read("r90.png");
		assertEquals(30, r90.getWidth());
		assertEquals(60, r90.getHeight());
		// Turned clockwise, the red left half ends up on top and the blue half below. ROTATE_270
		// gives the opposite, so blue is on top.
		assertEquals(RED, r90.getRGB(15, 5));
		assertEquals(BLUE, r90.getRGB(15, 55));
		assertEquals(BLUE, read("r270.png").getRGB(15, 5));
	}

	@Test
	public void trimmingPlacesThePictureOnTheFrame() throws Exception {
		String src = image("src.png", 80, 40, RED, BLUE);
		// the picture shown 40x20 at (0, 10) in a 40x40 frame
		ImageFilter.trimming(src, _dir.getRoot() + "/trim.png", 0, 10, 40, 20, 40, 40);

		BufferedImage t = read("trim.png");
		assertEquals(40, t.getWidth());
		assertEquals(40, t.getHeight());
		// The picture spans rows 10 to 29 of the frame, red on the left and blue on the right.
		assertEquals(RED, t.getRGB(5, 20));
		assertEquals(BLUE, t.getRGB(35, 20));
		// Row 3 lies above the placed picture, so the frame there stays black.
		assertEquals(0xff000000, t.getRGB(20, 3));
	}

	@Test
	public void n01ChangesPixelsUnderItsMasksOnly() throws Exception {
		String src = image("photo.png", 60, 80, GREY, GREY);
		String layer = image("layer.png", 60, 80, YELLOW, YELLOW);
		String mask = image("mask.png", 60, 80, 0xffffffff, 0xff000000);
		// Each of the four layer and mask pairs uses the same yellow layer and a mask that is
		// white on the left and black on the right.
		ImageFilter.filterN01Electrical(src, _dir.getRoot() + "/n01.png", layer, mask, layer, mask, layer, mask, layer, mask);

		BufferedImage out = read("n01.png");
		assertEquals(60, out.getWidth());
		assertEquals(80, out.getHeight());
		// x=10 lies in the white half of the mask and changes; x=50 lies in the black half and
		// keeps the grey.
		assertNotEquals(GREY, out.getRGB(10, 40));
		assertEquals(GREY, out.getRGB(50, 40));
	}
}
