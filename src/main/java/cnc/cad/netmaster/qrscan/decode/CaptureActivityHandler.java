/*
 * Drives the scan loop between the camera, a decode thread and the main thread. Its constructor
 * starts a decode thread, starts the preview and asks CameraManager for one frame, which arrives
 * on the decode handler. That handler rotates and decodes the frame, then posts success or failure
 * back to this main-thread handler. A failure asks for the next frame only while scanning is true,
 * and a success stops the loop and calls the listener. quitSynchronously ends the loop and drops
 * queued results.
 */
package cnc.cad.netmaster.qrscan.decode;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cnc.cad.netmaster.R;
import cnc.cad.netmaster.qrscan.camera.CameraManager;

/**
 * Runs the scan loop of the open camera. It starts the preview, takes one preview frame at a
 * time from CameraManager and decodes it on its own thread, within the crop area, and asks for
 * the next frame until a code is read. The text goes to the listener on the main thread, and
 * scanning then waits for a R.id.restart_preview message.
 */
public final class CaptureActivityHandler extends Handler {

	public interface ScanResultListener {
		void onResult(String result);
	}

	/**
	 * Private message codes; they share this handler's message space with R.id.restart_preview.
	 */
	private static final int DECODE = 1;
	private static final int DECODE_SUCCEEDED = 2;
	private static final int DECODE_FAILED = 3;

	private final Rect cropRect;
	private final ScanResultListener listener;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	/**
	 * True while frames are being requested; a late failure after a success or a quit then asks
	 * for nothing.
	 */
	private boolean scanning;

	public CaptureActivityHandler(Rect cropRect, ScanResultListener listener) {
		// Bound to the main looper, so the listener and restart requests are handled on the main
		// thread.
		super(Looper.getMainLooper());
		this.cropRect = cropRect;
		this.listener = listener;
		// Decoding runs on its own thread so the work on each frame does not block the main
		// thread.
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DECODE) {
					// arg1 and arg2 are the frame's landscape width and height as CameraManager
					// sends them.
					String result = decodeFrame((byte[]) msg.obj, msg.arg1, msg.arg2);
					if (result != null) {
						CaptureActivityHandler.this.obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
					} else {
						CaptureActivityHandler.this.sendEmptyMessage(DECODE_FAILED);
					}
				}
			}
		};
		// CameraManager.init and openDriver must have run before this constructor, since get() and
		// its camera are used here.
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	/**
	 * The frame comes in the camera's landscape orientation, and the crop area was measured on
	 * the portrait screen, so the luminance plane is turned a quarter clockwise before decoding.
	 */
	private String decodeFrame(byte[] data, int width, int height) {
		byte[] rotated = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// For a frame 4 wide and 2 high, pixel (x=0, y=0) goes to index 0*2+2-0-1 = 1 and
				// (0, 1) to index 0: each source column becomes a row of the result, read bottom
				// to top, which is a quarter turn clockwise.
				rotated[x * height + height - y - 1] = data[x + y * width];
			}
		}
		// After the turn the plane is height pixels wide and width pixels tall, so the two sizes
		// are passed swapped.
		return QrDecoder.decode(rotated, height, width, cropRect);
	}

	private void restartPreviewAndDecode() {
		scanning = true;
		CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.restart_preview) {
			restartPreviewAndDecode();
		} else if (message.what == DECODE_SUCCEEDED) {
			scanning = false;
			// scanning is cleared first so no failure still in the queue asks for another frame;
			// scanning resumes only on R.id.restart_preview.
			listener.onResult((String) message.obj);
		} else if (message.what == DECODE_FAILED && scanning) {
			CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		}
	}

	/** Stops the preview and the decode thread; no result is delivered afterwards. */
	public void quitSynchronously() {
		scanning = false;
		CameraManager.get().stopPreview();
		// quit stops the decode looper; join waits at most 500 ms for a decode already running to
		// finish.
		decodeThread.quit();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set for the caller rather than swallowing it.
			Thread.currentThread().interrupt();
		}
		// Drops results and restarts already queued on the main looper, so none of them reaches
		// the listener or starts a new request.
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
		removeMessages(R.id.restart_preview);
	}
}
