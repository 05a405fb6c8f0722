/*
 * Base for the app's activities. It binds globalApp, restores the session, and uses globalApp's
 * page index as a count of live instances: one is added in onCreate and subtracted in onDestroy.
 * It forwards onResume and onPause to MobclickAgent. It also provides shared helpers for a single
 * message dialog, a loading dialog that cannot be cancelled, and one reusable toast.
 */
package cnc.cad.netmaster;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cnc.cad.netmaster.ui.ConfirmDialog;
import cnc.cad.netmaster.utils.LogUtil;

import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {

	protected ConfirmDialog messageDialog;
	protected GlobalApp globalApp;
	protected Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalApp = (GlobalApp) getApplication();
		globalApp.restoreSession();
		// Paired with the decrement in onDestroy; a subclass that skips super.onDestroy leaves the
		// count one too high.
		globalApp.setPageIndex(globalApp.getPageIndex() + 1);
		LogUtil.logDebug("GlobalApp DEBUG", "onCreate " + this.getClass().getName() + " globalapp " + globalApp.toString() + " uid=" + globalApp.getUserIdOrSession());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		globalApp.setPageIndex(globalApp.getPageIndex() - 1);
		toast = null;
	}

	public void showMessageDialog(String title, String message) {
		// Any dialog already showing is dismissed first, so only the latest message stays on
		// screen.
		if (messageDialog != null && messageDialog.isShowing()) {
			messageDialog.dismiss();
		}
		messageDialog = new ConfirmDialog(BaseActivity.this, title, message, getResources().getString(R.string.i_know), null, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}, null);
		messageDialog.show();
	}
	
	protected void showMessageDialogById(int titleId, int msgId) {
		String title = getResources().getString(titleId);
		String msg = getResources().getString(msgId);
		showMessageDialog(title, msg);
	}

	/**
	 * Callers own the returned dialog and must dismiss it themselves, because the back key and
	 * outside touches are both disabled. The spinner animation runs only while the dialog is
	 * started.
	 */
	protected Dialog createLoadingDialog(Context context, String msg) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.view_loading_dialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		tipTextView.setText(msg);// 设置加载信息

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog) {

			@Override
			protected void onStart() {
				super.onStart();
				ImageView spaceshipImage = (ImageView) this.findViewById(R.id.img);
				Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(BaseActivity.this.globalApp, R.anim.loading_animation);
				spaceshipImage.startAnimation(hyperspaceJumpAnimation);
			}

			@Override
			protected void onStop() {
				super.onStop();
				ImageView spaceshipImage = (ImageView) this.findViewById(R.id.img);
				spaceshipImage.clearAnimation();
			}

		};// 创建自定义样式dialog
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局
		return loadingDialog;
	}

	protected void showToast(String msg, int duration) {
		// Cancelling the previous toast keeps rapid messages from queuing behind each other.
		if (toast != null) {
			toast.cancel();
		}
		// A failed request leaves its message null, and a text toast without text throws on show.
		toast = Toast.makeText(getApplicationContext(), msg == null ? "" : msg, duration);
		toast.show();
	}

	protected void showShortToast(String msg) {
		showToast(msg, Toast.LENGTH_SHORT);
	}
	
	protected void showShortToastById(int msgId) {
		showToast(getResources().getString(msgId), Toast.LENGTH_SHORT);
	}

	protected void showLongToast(String msg) {
		showToast(msg, Toast.LENGTH_LONG);
	}
	
	protected void showLongToastById(int msgId) {
		showToast(getResources().getString(msgId), Toast.LENGTH_LONG);
	}
	
	protected String getStringById(int msgId) {
		return getResources().getString(msgId);
	}
}
