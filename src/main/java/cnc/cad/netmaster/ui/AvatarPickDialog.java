/*
 * Shows three full-width buttons at the bottom of the screen in a dialog built in code. The photo
 * and album buttons start an activity for a result on the owning Activity, so the picture arrives
 * in that Activity's onActivityResult under the matching request code, not in the dialog. Every
 * click, Cancel included, closes the dialog.
 */
package cnc.cad.netmaster.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import cnc.cad.netmaster.AccountActivity;
import cnc.cad.netmaster.R;

/**
 * Bottom chooser for a new avatar: take a photo, pick one from the album, or cancel. The picture
 * comes back to the Activity that opened the dialog, under AccountActivity.REQUEST_CAPTURE_PHOTO
 * (the camera's thumbnail in the "data" extra, so no EXTRA_OUTPUT is given) or
 * AccountActivity.REQUEST_PICK_PHOTO (the picked image's Uri).
 */
public class AvatarPickDialog extends Dialog implements View.OnClickListener {

	private final Activity activity;
	private final Button photoButton;
	private final Button albumButton;

	public AvatarPickDialog(Activity activity) {
		super(activity);
		this.activity = activity;
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		// The two fields let onClick tell buttons apart by identity; the Cancel button is not kept
		// and so only reaches dismiss.
		photoButton = addButton(root, R.string.take_photo);
		albumButton = addButton(root, R.string.pick_from_album);
		addButton(root, R.string.cancel);
		setContentView(root);
		Window window = getWindow();
		// The transparent background removes the default dialog frame, so only the white buttons
		// show.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(Gravity.BOTTOM);
		// Set after setContentView so the dialog spans the full width and only as tall as its
		// buttons.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private Button addButton(LinearLayout root, int textId) {
		Button button = new Button(activity);
		button.setText(textId);
		button.setTextColor(Color.BLACK);
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.LTGRAY));
		// StateListDrawable uses the first state that matches, so the catch-all empty state must
		// be added after the pressed one.
		states.addState(new int[0], new ColorDrawable(Color.WHITE));
		button.setBackground(states);
		button.setOnClickListener(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A one-pixel gap between buttons, through which the transparent window background shows
		// as a thin line.
		params.topMargin = 1;
		root.addView(button, params);
		return button;
	}

	@Override
	public void onClick(View v) {
		// Compares the clicked view by identity with the kept buttons; any other view only
		// dismisses.
		if (v == photoButton) {
			activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
					AccountActivity.REQUEST_CAPTURE_PHOTO);
		} else if (v == albumButton) {
			activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI), AccountActivity.REQUEST_PICK_PHOTO);
		}
		// Dismisses on every click; the chosen picture is delivered to the Activity after the
		// dialog is gone.
		dismiss();
	}
}
