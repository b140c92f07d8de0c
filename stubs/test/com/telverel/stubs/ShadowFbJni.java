package com.telverel.stubs;

import com.telverel.util.FbJni;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's native framebuffer library behind FbJni: the screen is the image file
 * named by the system property fb.image, 32 bits a pixel (blue, green, red, alpha bytes). With no
 * readable file there, the framebuffer can't be read.
 */
@Implements(FbJni.class)
public class ShadowFbJni {
	private static BufferedImage screen;
	private static ByteBuffer buffer;

	private static BufferedImage read() {
		try {
			return ImageIO.read(new File(System.getProperty("fb.image", "")));
		} catch (Exception e) {
			return null;
		}
	}

	@Implementation
	protected static synchronized int initFb() {
		screen = read();
		return screen == null ? -1 : 0;
	}

	@Implementation
	protected static synchronized int cleanUpFb() {
		buffer = null;
		return 0;
	}

	@Implementation
	protected static synchronized int getScreenWidth() {
		return screen == null ? -1 : screen.getWidth();
	}

	@Implementation
	protected static synchronized int getScreenHeight() {
		return screen == null ? -1 : screen.getHeight();
	}

	@Implementation
	protected static synchronized int getFbInfo(long[] smemLen, long[] lineLength, int[] xres, int[] yres, long[] xoffset,
			long[] yoffset, int[] bitsPerPixel, int[] roffset, int[] goffset, int[] boffset) {
		if (screen == null)
			return -1;
		xres[0] = screen.getWidth();
		yres[0] = screen.getHeight();
		lineLength[0] = xres[0] * 4L;
		smemLen[0] = lineLength[0] * yres[0];
		xoffset[0] = 0;
		yoffset[0] = 0;
		bitsPerPixel[0] = 32;
		roffset[0] = 16;
		goffset[0] = 8;
		boffset[0] = 0;
		return 0;
	}

	@Implementation
	protected static synchronized int initBuffer(ByteBuffer infoBuf) {
		buffer = infoBuf;
		return 0;
	}

	/** Copies what the screen shows now into the buffer given to initBuffer. */
	@Implementation
	protected static synchronized int updateScreen() {
		BufferedImage now = read();
		if (now == null || screen == null || buffer == null || now.getWidth() != screen.getWidth() || now.getHeight() != screen.getHeight())
			return -1;
		ByteBuffer fb = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		for (int y = 0, i = 0; y < now.getHeight(); y++)
			for (int x = 0; x < now.getWidth(); x++, i += 4)
				fb.putInt(i, now.getRGB(x, y));
		return 0;
	}
}
