/*
 * Converts a bitmap's pixels to one grey byte each, in the row-by-row form the QR decoder takes.
 */
package cnc.cad.netmaster.qrscan;

import android.graphics.Bitmap;

/**
 * Turns a picture into the luminance plane that QrDecoder reads, the same form as the Y plane at
 * the start of a camera preview frame.
 */
public final class BitmapSourceFactory {

	private BitmapSourceFactory() {
	}

	/** Returns width*height luminance bytes, row by row, of the bitmap's top left area. */
	public static byte[] fromBitmap(int width, int height, Bitmap bitmap) {
		int[] pixels = new int[width * height];
		// The stride equals width, so rows lie back to back; width and height must fit inside the
		// bitmap, or getPixels throws.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] luminance = new byte[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int pixel = pixels[i];
			// Alpha in the top byte is dropped; opaque red 0xFFFF0000 gives r=255, g=b=0 and
			// (255+0+0)>>2 = 63.
			int r = (pixel >> 16) & 0xff;
			int g = (pixel >> 8) & 0xff;
			int b = pixel & 0xff;
			// Green counts twice, as it does for the eye; (r + 2g + b) / 4.
			luminance[i] = (byte) ((r + 2 * g + b) >> 2);
		}
		// The cast keeps the low eight bits, so values above 127 are negative as Java bytes but
		// hold the right unsigned level.
		return luminance;
	}
}
