/*
 * Lets the user position an image inside a clip border, crop it, and upload the crop as the
 * account avatar. initViews loads the image from the intent's data URI, or else from a "bitmap"
 * parcelable extra, and gives the zoom view and the border view the same padding. Tapping the clip
 * button crops into clippedBitmap and starts UploadAvatarTask. The task shrinks the crop, uploads
 * it, saves it to a file and records the path for the current user, then returns the path to the
 * caller.
 */
package cnc.cad.netmaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cnc.cad.netmaster.helper.UserHelper;
import cnc.cad.netmaster.request.UserRequest;
import cnc.cad.netmaster.ui.ClipImageBorderView;
import cnc.cad.netmaster.ui.ClipZoomImageView;
import cnc.cad.netmaster.utils.BitmapUtils;
import cnc.cad.netmaster.utils.FileUtils;

public class AvatarActivity extends BaseAccountActivity implements View.OnClickListener {

	private ClipZoomImageView zoomImageView;
	/**
	 * Set on the UI thread just before the upload task starts and read by that task in the
	 * background. It is recycled either by the thumbnail step or in onDestroy.
	 */
	private Bitmap clippedBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatar);
		initViews();
	}

	private void initViews() {
		findViewById(R.id.avatar_titlebar).setBackgroundColor(Color.BLACK);
		((ImageButton) findViewById(R.id.ib_title_back)).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(R.string.move_and_scale);

		zoomImageView = (ClipZoomImageView) findViewById(R.id.cz_avatar);
		ClipImageBorderView borderView = (ClipImageBorderView) findViewById(R.id.cb_avatar);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		// Both views take the same padding so the crop area matches the drawn border; on a
		// 1080-pixel-wide screen that is 135 pixels on each side.
		int horizontalPadding = screenWidth / 8;
		zoomImageView.setHorizontalPadding(horizontalPadding);
		borderView.setHorizontalPadding(horizontalPadding);
		Uri uri = getIntent().getData();
		Bitmap bitmap = null;
		if (uri != null) {
			String path = BitmapUtils.getRealPathFromUri(uri, this);
			// An image from a URI is decoded with a target of half the screen width, for example
			// 540 pixels on a 1080-pixel screen.
			bitmap = BitmapUtils.decodeSampledBitmap(path, screenWidth / 2, 0);
		} else {
			bitmap = getIntent().getParcelableExtra("bitmap");
		}
		// If neither source yields a bitmap, the view stays empty but the clip button is still
		// wired.
		if (bitmap != null) {
			zoomImageView.setImageBitmap(bitmap);
		}
		((Button) findViewById(R.id.btn_clip)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.ib_title_back:
			this.finish();
			break;
		case R.id.btn_clip:
			clippedBitmap = zoomImageView.clip();
			new UploadAvatarTask().execute();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The isRecycled check is needed because ThumbnailUtils with OPTIONS_RECYCLE_INPUT may
		// already have recycled this bitmap during upload.
		if (clippedBitmap != null && !clippedBitmap.isRecycled()) {
			clippedBitmap.recycle();
		}
	}

	class UploadAvatarTask extends AsyncTask<Void, Void, Boolean> {

		Dialog loadingDialog;
		/**
		 * Carries the saved file path from the background step to handleResult.
		 */
		String avatarPath;

		@Override
		protected Boolean doInBackground(Void... params) {
			return uploadAvatar(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handleResult(result);
		}

		protected Boolean uploadAvatar(Void... params) {
			// Scales and center-crops the clip to 186 by 186 pixels. The recycle option frees
			// clippedBitmap once a new bitmap is produced.
			Bitmap bitmap = ThumbnailUtils.extractThumbnail(clippedBitmap, 186, 186, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			// The file is written and the database updated only after the server answers with code
			// 1. A null or empty saved path also counts as failure.
			if (new UserRequest().uploadAvatar(currentUser.getUserId(), bitmap).code == 1) {
				avatarPath = FileUtils.saveBitmap(currentUser.getUserId(), bitmap);
				if (avatarPath != null && !avatarPath.equals("")) {
					UserHelper hp = new UserHelper();
					currentUser.setAvatarPath(avatarPath);
					ContentValues values = new ContentValues();
					values.put("avatar", avatarPath);
					hp.updateUser(values, currentUser.getUserId());
					globalApp.setUser(currentUser);
					return true;
				}
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (loadingDialog == null) {
				loadingDialog = createLoadingDialog(AvatarActivity.this, getResources().getString(R.string.please_wait));
			}
			loadingDialog.show();
		}

		protected void handleResult(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				Intent data = new Intent();
				// The "bitmap" extra carries the saved file path, not the image, under
				// RESULT_AVATAR_UPDATED.
				data.putExtra("bitmap", avatarPath);
				setResult(AccountActivity.RESULT_AVATAR_UPDATED, data);
				showLongToastById(R.string.change_photo_success);
			} else {
				showLongToastById(R.string.change_photo_fail);
			}
			finish();
			// The loading dialog is dismissed after finish() has been called, so it closes as the
			// activity goes away.
			loadingDialog.dismiss();
		}
	}
}
