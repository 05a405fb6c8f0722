/*
 * Shares one Camera through a static instance that init creates and get returns. openDriver opens
 * the camera, picks the supported preview size nearest the screen and binds it to the surface;
 * startPreview and stopPreview then switch the preview, with the previewing flag keeping repeat
 * calls harmless. requestPreviewFrame delivers only while both camera and preview are live, and
 * closeDriver stops the preview before releasing. FlashManager reaches the open camera through the
 * package-private getCamera.
 */
package cnc.cad.netmaster.qrscan.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Owns the one camera the scan screen uses. openDriver opens it on a surface with the preview
 * size closest to the screen, and requestPreviewFrame hands the next preview frame (NV21, in
 * the camera's landscape orientation) to a handler.
 */
public final class CameraManager {

	/**
	 * Null until init runs; get() returns null before then.
	 */
	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	/** Preview size in the camera's landscape orientation: x is the long side. */
	private Point cameraResolution;
	private boolean previewing;

	/**
	 * Only the first call's context is kept; later calls change nothing.
	 */
	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		this.context = context;
	}

	/** Opens the camera and shows its preview on the surface; it fails with IOException. */
	public void openDriver(SurfaceHolder holder) throws IOException {
		// A second open while one is open returns at once, keeping the first camera, surface and
		// settings.
		if (camera != null) {
			return;
		}
		// Camera.open() returns null when the device has no back-facing camera.
		camera = Camera.open();
		if (camera == null) {
			throw new IOException("no camera");
		}
		Camera.Parameters parameters = camera.getParameters();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Measures the screen by its long and short sides so the match works whatever the current
		// orientation, since preview sizes are given landscape.
		int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
		int screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
		// Falls back to the current preview size when the camera lists no supported sizes.
		Camera.Size best = parameters.getPreviewSize();
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes != null) {
			int bestDiff = Integer.MAX_VALUE;
			for (Camera.Size size : sizes) {
				// Screen 1920x1080: a 1280x720 size scores 640+360 = 1000 and 1920x1080 scores 0,
				// so the latter wins; on a tie the strict < keeps the earlier size.
				int diff = Math.abs(size.width - screenLong) + Math.abs(size.height - screenShort);
				if (diff < bestDiff) {
					bestDiff = diff;
					best = size;
				}
			}
		}
		parameters.setPreviewSize(best.width, best.height);
		camera.setParameters(parameters);
		cameraResolution = new Point(best.width, best.height);
		// The scan screen is locked to portrait.
		camera.setDisplayOrientation(90);
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// Releases the camera so a failed open leaves camera null and a later openDriver can
			// try again.
			closeDriver();
			throw e;
		}
	}

	public void closeDriver() {
		if (camera != null) {
			// The preview is stopped before release so the one-shot callback is cleared first.
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public Point getCameraResolution() {
		return cameraResolution;
	}

	public void startPreview() {
		// The flag makes repeated calls harmless and lets stopPreview and requestPreviewFrame know
		// whether frames can come.
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// Clears a pending one-shot callback so no frame arrives after the stop.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * Sends the next preview frame to the handler as message what, with the frame's width and
	 * height as arg1 and arg2 and its bytes as obj.
	 */
	public void requestPreviewFrame(final Handler handler, final int what) {
		// With no camera or no running preview nothing is requested and the handler gets no
		// message.
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					// The one-shot callback fires once, so each call yields at most one frame; the
					// caller asks again for the next.
					handler.obtainMessage(what, cameraResolution.x, cameraResolution.y, data).sendToTarget();
				}
			});
		}
	}

	/**
	 * Package-private so FlashManager can change parameters on the camera this class has open.
	 */
	Camera getCamera() {
		return camera;
	}
}
