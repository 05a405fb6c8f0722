/*
 * Edits two options for the command tests, a DNS server address and a hop count, and keeps them in
 * the "command_option" preferences. It also returns them to the caller as "dns" and "hops" extras
 * with result code RESULT_OPTION. The two check boxes act as an exclusive pair tracked by
 * useDefault: default mode clears and disables the DNS field, and custom mode enables it and
 * toggles the keyboard. Seek bar progress runs from 0 to 59, and the stored and returned hop count
 * is progress plus one, so 1 to 60. Finish checks that the DNS is a dotted IPv4 address before
 * saving, while the default button resets to an empty DNS and 30 hops.
 */
package cnc.cad.netmaster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cnc.cad.netmaster.utils.CommonUtils;

import com.umeng.analytics.MobclickAgent;

/**
 * 命令行测试选项
 * 
 */
public class CommandOptionActivity extends BaseActivity implements
		OnClickListener, OnCheckedChangeListener, OnSeekBarChangeListener {
	private SharedPreferences prefs;
	/**
	 * CommandTestActivity compares against this code in onActivityResult before it reads the
	 * extras.
	 */
	public static final int RESULT_OPTION = 49;
	private CheckBox defaultSelectBox, optionSelectBox;
	private EditText dnsInput;
	private TextView hopsText;
	private SeekBar hopsSeekBar;
	/**
	 * While true, saveOptions ignores the DNS field and saves an empty string.
	 */
	private boolean useDefault = true;
	private String dns = "";
	/**
	 * After loading and in onProgressChanged this holds the hop count. In the two save paths it
	 * holds the raw progress, which persistOptions and the extras then raise by one.
	 */
	private int hops = 0;
	private InputMethodManager inputManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_command_option);
		// CommandTestActivity reads this same file at start-up, so the keys "dns" and "hops" must
		// match on both sides.
		prefs = getSharedPreferences("command_option", Context.MODE_PRIVATE);
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
	}

	private void initViews() {
		initButtons();
		defaultSelectBox = (CheckBox) findViewById(R.id.cb_default_select);
		defaultSelectBox.setOnCheckedChangeListener(this);
		optionSelectBox = (CheckBox) findViewById(R.id.cb_option_select);
		optionSelectBox.setOnCheckedChangeListener(this);
		dnsInput = (EditText) findViewById(R.id.et_dns);
		hopsText = (TextView) findViewById(R.id.tv_hops);
		hopsSeekBar = (SeekBar) findViewById(R.id.sb_hops);
		hopsSeekBar.setOnSeekBarChangeListener(this);
		dns = prefs.getString("dns", "");
		// An empty stored DNS means default mode. Checking the default box here fires
		// onCheckedChanged, which does nothing because useDefault is already true.
		if (dns == null || dns.equals("")) {
			defaultSelectBox.setChecked(true);
			dnsInput.setText("");
			dnsInput.setEnabled(false);
			hopsText.setText("30hops");
			useDefault = true;
		} else {
			// This fires onCheckedChanged while useDefault is still true, which unchecks the
			// default box, enables the field and toggles the keyboard.
			optionSelectBox.setChecked(true);
			dnsInput.setText(dns);
			useDefault = false;
		}
		// A maximum of 59 gives progress 0 to 59, which maps to 1 to 60 hops.
		hopsSeekBar.setMax(59);
		// 保存左移一位
		hops = prefs.getInt("hops", 30);
		// The stored value is the hop count, so progress is one less: a stored 30 gives progress
		// 29. A stored 1 leaves progress at 0 and fires no change, so the label is set here too.
		hopsSeekBar.setProgress(hops - 1);
		hopsText.setText(hops + "hops");
	}

	private void initButtons() {
		Button defaultButton = (Button) findViewById(R.id.btn_default);
		defaultButton.setOnClickListener(this);
		Button finishButton = (Button) findViewById(R.id.btn_finish);
		finishButton.setOnClickListener(this);
	}

	private void resetToDefault() {
		defaultSelectBox.setChecked(true);
		dnsInput.setText("");
		dnsInput.setEnabled(false);
		useDefault = true;
		// Progress 29 means 30 hops. If the progress changes, setProgress fires onProgressChanged,
		// which sets hops to 30, so the next assignment must come after this call.
		hopsSeekBar.setProgress(29);
		// 与进度条一致，保存和返回时+1
		hops = 29;
		dns = "";
		persistOptions();
		Intent backOption = new Intent();
		backOption.putExtra("dns", dns);
		// The caller receives an empty DNS and 30 hops.
		backOption.putExtra("hops", hops + 1);
		setResult(RESULT_OPTION, backOption);
	}

	/**
	 * Returns false and keeps the screen open when custom mode holds an invalid address. Otherwise
	 * it persists the options, sets the result Intent and returns true.
	 */
	private boolean saveOptions() {
		boolean saved = true;
		if (!useDefault) {
			String input = dnsInput.getText().toString();
			if (!isValidIp(input)) {
				Toast.makeText(this, R.string.dns_error, Toast.LENGTH_LONG)
						.show();
				return false;
			}
			dns = input;
		} else
			dns = "";
		// +1,因为命令行如果输入hops为0,会报参数错误
		hops = hopsSeekBar.getProgress();
		persistOptions();
		Intent backOption = new Intent();
		backOption.putExtra("dns", dns);
		backOption.putExtra("hops", hops + 1);
		setResult(RESULT_OPTION, backOption);
		return saved;
	}

	private void persistOptions() {
		Editor editor = prefs.edit();
		editor.putString("dns", dns);
		// Callers must set hops to the progress value before calling this, because the value is
		// stored plus one.
		editor.putInt("hops", hops + 1);
		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}

	private boolean isValidIp(String ip) {
		boolean isValid = false;
		// trim()函数去除空字符
		String ipNumbers[] = ip.trim().split("\\.");
		if (ipNumbers.length == 4) {
			for (int i = 0; i < ipNumbers.length; i++) {
				if (!CommonUtils.isNumeric(ipNumbers[i]))
					return isValid;
				int num = Integer.parseInt(ipNumbers[i]);
				if (num < 0 || num > 255)
					return isValid;
			}
			isValid = true;
		} else
			return isValid;
		return isValid;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 恢复默认选项
		case R.id.btn_default:
			MobclickAgent.c(this, "DefaultSetting");
			// The result is set before finish so the caller receives it.
			resetToDefault();
			finish();
			break;

		case R.id.btn_finish:
			// On an invalid DNS a toast has already been shown and the screen stays open.
			if (saveOptions())
				finish();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.cb_default_select:
			// The useDefault guards end the cascade: unchecking the other box fires this listener
			// again with isChecked false, and that call does nothing.
			if (!useDefault && isChecked) {
				optionSelectBox.setChecked(false);
				dnsInput.setEnabled(false);
				useDefault = true;
			}
			break;
		case R.id.cb_option_select:
			if (useDefault && isChecked) {
				defaultSelectBox.setChecked(false);
				dnsInput.setEnabled(true);
				inputManager.toggleSoftInputFromWindow(
						dnsInput.getWindowToken(), 0, 0);
				useDefault = false;
			}
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress 0 shows "1hops".
		if (R.id.sb_hops == seekBar.getId()) {
			// +1,因为命令行如果输入hops为0,会报参数错误
			hops = progress + 1;
			hopsText.setText(hops + "hops");
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity close the keyboard opened for the DNS field.
		inputManager.hideSoftInputFromWindow(
				dnsInput.getWindowToken(), 0);
		return super.onTouchEvent(event);
	}

}
