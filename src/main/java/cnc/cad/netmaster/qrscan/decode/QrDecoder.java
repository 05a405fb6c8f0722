/*
 * Reads a QR code from a luminance plane with zxing's QRCodeReader, limited to a crop rectangle
 * clamped into the picture, and turns every failure to read into a null result.
 */
package cnc.cad.netmaster.qrscan.decode;

import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Finds and reads a QR code in a luminance plane with zxing.
 */
public final class QrDecoder {

	/**
	 * Filled once in the static block and only read afterwards, so one map serves every call.
	 */
	private static final Map<DecodeHintType, Object> HINTS = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

	static {
		// TRY_HARDER spends more time per frame in exchange for finding codes more often.
		HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
	}

	private QrDecoder() {
	}

	/**
	 * Decodes the code in data, width*height luminance bytes row by row (a camera frame's Y plane
	 * qualifies). crop limits the search to its area. A null crop searches the whole picture.
	 * Returns the code's text, or null when none is found.
	 */
	public static String decode(byte[] data, int width, int height, Rect crop) {
		int left = 0;
		int top = 0;
		int cropWidth = width;
		int cropHeight = height;
		if (crop != null) {
			// Clamps the crop into the picture: width 640, height 480 and a crop from (600,100) to
			// (800,300) give left 600, top 100, cropWidth min(200, 40) = 40 and cropHeight
			// min(200, 380) = 200.
			left = Math.max(0, Math.min(crop.left, width - 1));
			top = Math.max(0, Math.min(crop.top, height - 1));
			// The minimum of 1 keeps an empty crop, or one lying outside the picture, a valid
			// one-pixel area.
			cropWidth = Math.max(1, Math.min(crop.width(), width - left));
			cropHeight = Math.max(1, Math.min(crop.height(), height - top));
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, left, top, cropWidth,
				cropHeight, false);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
