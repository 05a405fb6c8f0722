/*
 * Builds a fixed-width confirm dialog in code: an optional title, a centred message, a divider and
 * a row of buttons. Each button is built by the button helper, which tells its listener which
 * position was pressed and then closes the dialog. The rounded white card relies on the window
 * background being made transparent at the end of the constructor.
 */
package cnc.cad.netmaster.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cnc.cad.netmaster.utils.DensityUtils;

/**
 * A dialog with an optional title, a message and one or two buttons side by side, built in code.
 * Buttons map by position: the left one reports BUTTON_POSITIVE and the right one
 * BUTTON_NEGATIVE to its listener. A null right text leaves the left button alone, and a null
 * title hides the title. The dialog closes after a button's listener has run.
 */
public class ConfirmDialog extends Dialog {

	public ConfirmDialog(Context context, String title, String message, String leftText, String rightText,
			DialogInterface.OnClickListener leftListener, DialogInterface.OnClickListener rightListener) {
		super(context);
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Sixteen dp converted for the screen density, used for all text padding.
		int padding = DensityUtils.dpToPx(16, context);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		// The rounded corners show only because the window background is later made transparent.
		background.setCornerRadius(DensityUtils.dpToPx(6, context));
		root.setBackground(background);

		if (title != null) {
			TextView titleView = new TextView(context);
			titleView.setText(title);
			titleView.setTextSize(18);
			titleView.setTextColor(Color.BLACK);
			titleView.setGravity(Gravity.CENTER);
			titleView.setPadding(padding, padding, padding, 0);
			root.addView(titleView);
		}
		TextView messageView = new TextView(context);
		messageView.setText(message);
		messageView.setTextSize(16);
		messageView.setTextColor(Color.DKGRAY);
		messageView.setGravity(Gravity.CENTER);
		messageView.setPadding(padding, padding, padding, padding);
		root.addView(messageView);
		// A full-width line one pixel high between the message and the buttons.
		root.addView(divider(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

		LinearLayout buttons = new LinearLayout(context);
		// Width 0 with weight 1 shares the row equally: one button takes the whole 280 dp width,
		// two take about half each, less the one-pixel divider.
		buttons.addView(button(leftText, leftListener, BUTTON_POSITIVE, Color.rgb(0x1E, 0x88, 0xE5)),
				new LinearLayout.LayoutParams(0, DensityUtils.dpToPx(48, context), 1));
		if (rightText != null) {
			// A vertical divider one pixel wide, added only when there is a right button.
			buttons.addView(divider(), new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
			buttons.addView(button(rightText, rightListener, BUTTON_NEGATIVE, Color.DKGRAY),
					new LinearLayout.LayoutParams(0, DensityUtils.dpToPx(48, context), 1));
		}
		root.addView(buttons);

		// Fixes the card's width at 280 dp, converted for the screen density, and its height to
		// its content.
		setContentView(root, new ViewGroup.LayoutParams(DensityUtils.dpToPx(280, context), ViewGroup.LayoutParams.WRAP_CONTENT));
		// Removes the default window frame so the rounded white card is what the user sees.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private Button button(String text, final DialogInterface.OnClickListener listener, final int which, int textColor) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setTextColor(textColor);
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.LTGRAY));
		// The empty state set is added last as the default, since the first matching state is
		// used.
		states.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
		button.setBackground(states);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener leaves the button only closing the dialog.
				if (listener != null) {
					listener.onClick(ConfirmDialog.this, which);
				}
				// Checks isShowing because the listener may already have dismissed or cancelled
				// the dialog.
				if (isShowing()) {
					dismiss();
				}
			}
		});
		return button;
	}

	private View divider() {
		View line = new View(getContext());
		line.setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xDD));
		return line;
	}
}
