/*
 * Scans QR codes with the camera in portrait mode, or decodes an image picked from the gallery,
 * and returns an accepted code to the caller. The camera opens once a preview surface exists,
 * either from surfaceCreated or from onResume when the surface survived a pause. initCamera then
 * maps the on-screen crop box into camera coordinates and starts CaptureActivityHandler with it.
 * Camera hits arrive in onScanResult and gallery decodes in DecodeImageTask, and both end in
 * handleScanResult. onPause stops the handler and closes the driver, so the next resume reopens
 * both.
 */
package cnc.cad.netmaster;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cnc.cad.netmaster.qrscan.BitmapSourceFactory;
import cnc.cad.netmaster.qrscan.camera.CameraManager;
import cnc.cad.netmaster.qrscan.camera.FlashManager;
import cnc.cad.netmaster.qrscan.camera.InactivityTimer;
import cnc.cad.netmaster.qrscan.decode.CaptureActivityHandler;
import cnc.cad.netmaster.qrscan.decode.QrDecoder;
import cnc.cad.netmaster.qrscan.decode.ScanFeedback;
import cnc.cad.netmaster.ui.ConfirmDialog;
import cnc.cad.netmaster.utils.BitmapUtils;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.LogUtil;

import java.io.IOException;

/**
 * This activity opens the camera and scans QR codes, or decodes a picture
 * chosen from the album.
 * 
 * @see CameraManager
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, android.view.View.OnClickListener {

	private static final String TAG = "CaptureActivity";

	/**
	 * Delay before the preview restarts after the user chooses to continue scanning.
	 */
	private static final int RESTART_DELAY = 1000;// ms

	private CaptureActivityHandler handler;

	/**
	 * True between surfaceCreated and surfaceDestroyed; it keeps the camera from being opened
	 * twice.
	 */
	private boolean hasSurface;
	private RelativeLayout containerLayout = null;
	private RelativeLayout cropLayout = null;

	private InactivityTimer inactivityTimer;

	private ScanFeedback feedback;
	/**
	 * Written on DecodeImageTask's background thread.
	 */
	private Bitmap scannedBitmap;
	/**
	 * Crop box in camera preview pixels, computed in initCamera and handed to the handler.
	 */
	private Rect cropRect;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_capture);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Must run before onResume or surfaceCreated reach CameraManager.get().
		CameraManager.init(getApplication());

		hasSurface = false;

		feedback = new ScanFeedback(this);

		containerLayout = (RelativeLayout) findViewById(R.id.capture_containter);
		cropLayout = (RelativeLayout) findViewById(R.id.capture_crop_layout);
		ImageView scanLine = (ImageView) findViewById(R.id.capture_scan_line);

		// The scan line slides from the top of its parent down the full parent height over 2600
		// ms, then restarts from the top.
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,

		Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,

		Animation.RELATIVE_TO_PARENT, 1.0f);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(2600);

		scanLine.startAnimation(animation);
		
		initViews();

		inactivityTimer = new InactivityTimer(this);
	}

	private void initViews() {
		findViewById(R.id.qrscan_titlebar).setBackgroundColor(Color.BLACK);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.scan);
		findViewById(R.id.ib_title_back).setOnClickListener(this);
		findViewById(R.id.tv_from_photo_album).setOnClickListener(this);
		findViewById(R.id.tv_light).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so
			// the surface still exists. Therefore
			// surfaceCreated() won't be called, so init the
			// camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated()
			// to init the camera.
			surfaceHolder.addCallback(this);
			// Newer platforms ignore this setting and set the surface type themselves.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			// The handler is stopped and dropped before the driver closes, so initCamera builds a
			// new one on resume.
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		feedback.release();
		super.onDestroy();
	}

	public void onScanResult(String result) {
		// Feedback and the inactivity timer apply only to camera results; gallery decodes go
		// straight to handleScanResult.
		feedback.playFeedback();
		inactivityTimer.onActivity();
		handleScanResult(result);
	}

	private void handleScanResult(String result) {
		LogUtil.logInfo(TAG, "QR scan result:" + result);
		// A valid code returns RESULT_OK with the text in the "taskId" extra. Otherwise the raw
		// text, if any, is toasted, and the user can resume scanning after RESTART_DELAY or leave.
		if (isValidCode(result)) {
			Intent intent = new Intent();
			intent.putExtra("taskId", result);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			if (result != null)
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
			new ConfirmDialog(this, getResources().getString(R.string.prompt), getResources().getString(R.string.scan_error), getResources().getString(R.string.continue_scan),
					getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Without a running camera (it failed to open) there is no preview to restart.
							if (handler != null)
								handler.sendEmptyMessageDelayed(R.id.restart_preview, RESTART_DELAY);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							CaptureActivity.this.finish();
						}
					}).show();
		}
	}

	private boolean isValidCode(String result) {
		// Accepts only 10-character strings that also pass isNumeric. A null from a failed
		// decode is rejected.
		if (result != null && result.length() == 10 && CommonUtils.isNumeric(result)) {
			return true;
		}
		return false;
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
			Point point = CameraManager.get().getCameraResolution();

			// The resolution's x and y are swapped to match the portrait layout.
			int surfaceWidth = point.y;
			int surfaceHeight = point.x;

			// Each crop coordinate is scaled from container pixels to camera pixels, multiplying
			// before dividing to keep integer precision. With a 1280x720 camera, a 1080x1920
			// container and a 720x720 crop box at (180, 480): x = 180*720/1080 = 120, y =
			// 480*1280/1920 = 320, width and height = 480, giving Rect(120, 320, 600, 800).
			int x = cropLayout.getLeft() * surfaceWidth / containerLayout.getWidth();
			int y = cropLayout.getTop() * surfaceHeight / containerLayout.getHeight();

			int width = cropLayout.getWidth() * surfaceWidth / containerLayout.getWidth();
			int height = cropLayout.getHeight() * surfaceHeight / containerLayout.getHeight();

			cropRect = new Rect(x, y, x + width, y + height);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		// Only one handler exists at a time; onPause clears it.
		if (handler == null) {
			handler = new CaptureActivityHandler(cropRect, new CaptureActivityHandler.ScanResultListener() {
				@Override
				public void onResult(String result) {
					onScanResult(result);
				}
			});
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_title_back:
			finish();
			break;
		case R.id.tv_light:
			FlashManager.toggleFlash();
			break;
		case R.id.tv_from_photo_album:
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// 18 is the request code that onActivityResult checks for the gallery pick.
			startActivityForResult(intent, 18);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 18) {
			switch (resultCode) {
			case RESULT_OK:
				Uri uri = data.getData();
				// A cancelled pick or a null URI starts no decode.
				if (uri != null) {
					new DecodeImageTask(uri).execute();
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * The Integer parameters are never read; execute is called without any.
	 */
	class DecodeImageTask extends AsyncTask<Integer, Void, String> {

		private Uri imageUri;

		public DecodeImageTask(Uri imageUri) {
			this.imageUri = imageUri;
		}

		@Override
		protected String doInBackground(Integer... params) {
			return decodeImage(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleDecodedResult(result);
		}

		/**
		 * Runs off the UI thread: resolves the file path, decodes the file with a target of the
		 * screen width, and runs QrDecoder over the whole image. If the file cannot be decoded it
		 * returns null, which handleScanResult rejects.
		 */
		protected String decodeImage(Integer... params) {
			String path = BitmapUtils.getRealPathFromUri(imageUri, CaptureActivity.this);
			DisplayMetrics metrics = new DisplayMetrics();
			CaptureActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int screenWidth = metrics.widthPixels;
			scannedBitmap = BitmapUtils.decodeSampledBitmap(path, screenWidth, 0);
			if (scannedBitmap != null) {
				return QrDecoder.decode(BitmapSourceFactory.fromBitmap(scannedBitmap.getWidth(), scannedBitmap.getHeight(), scannedBitmap),
						scannedBitmap.getWidth(), scannedBitmap.getHeight(), null);
			} else {
				return null;
			}
		}

		/**
		 * Back on the UI thread, the result goes through the same acceptance check as camera
		 * scans.
		 */
		protected void handleDecodedResult(String result) {
			super.onPostExecute(result);
			handleScanResult(result);
		}
	}
}
