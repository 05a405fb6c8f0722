/*
 * Adds a new entry to the URL list or changes an existing one, and reports the outcome to the
 * calling list screen through the activity result. The caller passes the whole list under "list"
 * and, for an edit, the entry's index under "position". onCreate reads these before initViews,
 * which picks the mode from whether a title was found. saveUrl normalizes the input and rejects an
 * empty or already-listed URL via findDuplicateUrl. It then returns title, url, isSelect and, when
 * editing, position in the result Intent.
 */
package cnc.cad.netmaster;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cnc.cad.netmaster.data.UrlBean;
import cnc.cad.netmaster.utils.UrlUtils;

import java.util.List;

/**
 * URL编辑界面,包括添加与修改
 */
public class URLEditActivity extends BaseActivity implements OnClickListener {
	private EditText titleEdit, urlEdit;
	// 是否是添加模式,如果不是,则是修改模式
	private boolean addMode = true;
	private boolean longPressed = false;
	// 初始值,有可能会增大
	private int suffixCounter = 1;
	private String candidateTitle;
	private String title;
	private String url;
	/**
	 * Enabled flag of the edited entry, sent back unchanged as isSelect; it stays false in add
	 * mode, so a new entry starts disabled.
	 */
	private boolean selected;
	// 修改状态,标注的URL条目位置
	private int position;
	private List<UrlBean> urlList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_url_edit);
		Intent intent = getIntent();
		// 程序中保存的链接列表
		urlList = intent.getParcelableArrayListExtra("list");
		// 如果是修改,就获取到position、title、url、isSelect
		position = intent.getIntExtra("position", -1);
		// A position of -1, the default when the caller passes none, means adding; any other value
		// indexes urlList to load the entry being edited.
		if (-1 != position) {
			title = urlList.get(position).name;
			url = urlList.get(position).url;
			selected = urlList.get(position).enabled;
		}
		initViews();
	}

	private void initViews() {
		((ImageButton) findViewById(R.id.ib_title_back)).setOnClickListener(this);
		TextView titleTextView = (TextView) findViewById(R.id.tv_title);
		Button rightBtn = (Button) findViewById(R.id.btn_title_right);
		rightBtn.setOnClickListener(this);
		rightBtn.setText(R.string.finish);
		rightBtn.setVisibility(View.VISIBLE);
		titleEdit = (EditText) findViewById(R.id.et_title);
		urlEdit = (EditText) findViewById(R.id.et_url_content);
		// 已有标题时为修改模式
		if (null != title) {
			titleEdit.setText(title);
			addMode = false;
		}
		// 默认为添加模式
		if (addMode) {
			titleTextView.setText(R.string.url_add);
		} else {
			titleTextView.setText(R.string.url_edit);
			urlEdit.setText(UrlUtils.toDisplayUrl(url));
		}
		titleEdit.requestFocus();
		// Keeps the soft keyboard showing so the title field, focused just above, can be typed
		// into at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		urlEdit.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				longPressed = true;
				return false;
			}
		});
		urlEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Prefills the scheme only when all of these hold: adding, gaining focus, a blank
				// field and no preceding long press. Every other focus change clears the
				// long-press flag, so a long press affects at most one focus event.
				if (addMode && hasFocus
						&& ("").equals(urlEdit.getText().toString().trim())
						&& !longPressed) {
					urlEdit.setText("http://");// 默认前缀
					urlEdit.requestFocus();
				} else {
					longPressed = false;
				}
			}
		});
		urlEdit.setOnClickListener(this);
	}

	private String makeUniqueTitle(String title) {
		candidateTitle = title + suffixCounter;
		boolean hasRepeat;
		UrlBean urlBean;
		for (int i = 0; i < urlList.size(); i++) {
			urlBean = urlList.get(i);
			hasRepeat = candidateTitle.equals(urlBean.name);
			if (hasRepeat && (addMode || i != position)) {
				suffixCounter++;
				makeUniqueTitle(title);
				break;
			}
		}
		return candidateTitle;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_right:
			saveUrl();
			break;
		case R.id.ib_title_back:
			setResult(URLManagerActivity.RESULT_CANCELED);
			finish();
			break;
		case R.id.et_url_content:
			if (urlEdit.getText().toString().equals("")) {
				urlEdit.setText("http://");
				// Puts the cursor after the 7 characters of the prefix so typing continues after
				// it.
				urlEdit.setSelection("http://".length());
			}
		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			setResult(URLManagerActivity.RESULT_CANCELED);
			finish();
		}
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 保存URL条目
	 */
	public void saveUrl() {
		String newTitle = titleEdit.getText().toString().trim();

		String newUrl = urlEdit.getText().toString().trim();
		if (("").equals(newTitle)) {
			newTitle = getResources().getString(R.string.personal_collection);
		}

		if (!addMode && !newUrl.startsWith("http")) {
			if (url.startsWith("https://")) {
				newUrl = "https://" + newUrl;
			}
		}
		newUrl = UrlUtils.normalizeUrl(newUrl);

		// A null or empty result from normalizeUrl keeps the screen open with an error toast
		// instead of returning a result.
		if (newUrl == null || newUrl.equals("")) {
			Toast.makeText(URLEditActivity.this,
					getResources().getString(R.string.show_when_url_error),
					Toast.LENGTH_LONG).show();
		} else {

			// 免于重复
			if (findDuplicateUrl(newTitle, newUrl) == R.string.the_same_url) {
				Toast.makeText(URLEditActivity.this,
						getResources().getString(R.string.the_same_url),
						Toast.LENGTH_LONG).show();
			} else {
				Intent data = new Intent();
				data.putExtra("title", newTitle);
				data.putExtra("url", newUrl);
				data.putExtra("isSelect", selected);

				// The list screen appends on RESULT_ADDED and replaces the entry at position on
				// RESULT_EDITED.
				if (addMode) {
					URLEditActivity.this.setResult(URLManagerActivity.RESULT_ADDED,
							data);
				} else {
					data.putExtra("position", position);
					URLEditActivity.this.setResult(URLManagerActivity.RESULT_EDITED,
							data);
				}
				finish();

			}
		}

	}

	/**
	 * Returns R.string.the_same_url as a marker when url equals the url of another entry, or 0
	 * otherwise; the title argument takes no part. In edit mode the entry's own index is skipped,
	 * so saving an unchanged URL is not a duplicate.
	 */
	private int findDuplicateUrl(String title, String url) {
		int result = 0;

		// Compare with the whole arraylist
		UrlBean item = null;
		for (int i = 0; i < urlList.size(); i++) {
			item = urlList.get(i);
			// Exception for myself
			if (!addMode && i == position) {
				continue;
			}
			if (url.equals(item.url)) {
				result = R.string.the_same_url;
				break;
			}
		}

		return result;
	}
}
