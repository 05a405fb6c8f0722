/*
 * Collects a feedback message and a contact, which must be either a number or an email address,
 * and submits both through NetApi on a background task. The contact field is prefilled from the
 * "feedback_contact" entry in the SP_AppInfo preferences. After every submission, whether it
 * succeeded or failed, the task writes the current contact back to that entry. Before sending, the
 * message passes through TextSanitizer, which drops characters outside the accepted XML ranges. A
 * result code of 1 closes the screen; any other code shows a failure toast and leaves the input in
 * place.
 */
package cnc.cad.netmaster;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.request.NetApi;
import cnc.cad.netmaster.utils.CommonUtils;

import java.util.regex.Pattern;

public class FeedbackActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Opened in initViews and read again in onPostExecute to save the contact.
	 */
	private SharedPreferences prefs;
	private EditText contentEdit;
	private EditText contactEdit;
	// 匹配数字的正则表达式
	private static final String NUMBER_REGEX = "^[0-9]*$";
	// 匹配email的正则表达式
	private static final String EMAIL_REGEX = "^([-_]?[a-zA-Z0-9]+([-_][a-zA-Z0-9]+)*)?@[-_]?[a-zA-Z0-9]+([-_][a-zA-Z0-9]+)*[\\.][A-Za-z]{2,3}([\\.][A-Za-z]{2})?$";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feedback);
		initViews();
	}

	protected void initViews() {
		((ImageButton) findViewById(R.id.btn_speed_title_back)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_speed_test_title)).setText(R.string.feedback);
		Button sendBtn = (Button) findViewById(R.id.btn_test_point);
		sendBtn.setText(R.string.send);
		sendBtn.setOnClickListener(this);
		contentEdit = (EditText) findViewById(R.id.et_feedback_content);
		contactEdit = (EditText) findViewById(R.id.et_feedback_contact);
		prefs = getSharedPreferences("SP_AppInfo", Context.MODE_PRIVATE);
		String contact = prefs.getString("feedback_contact", "");
		if(contact != null && !contact.equals("")){
			contactEdit.setText(contact);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_speed_title_back:
				finish();
				break;
			case R.id.btn_test_point:
				if(validateInput()){
					// Passes the text as it stands at click time: the content at index 0 and the
					// contact at index 1.
					new SubmitFeedbackTask().execute(contentEdit.getText().toString(),
							contactEdit.getText().toString());
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Shows one toast for the first rule that fails. A digits-only contact must be 6–11 long, and
	 * if it is 11 long it must start with "1": "12345" fails on length, and "23456789012" fails on
	 * the leading digit. Any other contact must match EMAIL_REGEX.
	 */
	private boolean validateInput(){
		boolean isValid = false;
		
		String content = contentEdit.getText().toString();
		if(content == null || content.equals("")){
			Toast.makeText(this, R.string.enter_feedback_content, Toast.LENGTH_LONG).show();
		}else{
			String contact = contactEdit.getText().toString();
			if(contact == null || contact.equals("")){
				Toast.makeText(this, R.string.enter_contact, Toast.LENGTH_LONG).show();
			}else{
				if(matches(NUMBER_REGEX, contact)){
					if(contact.length() < 6 || contact.length() > 11){
						Toast.makeText(this, R.string.enter_qq_phone_num, Toast.LENGTH_LONG).show();
					}else{
						if(contact.length() == 11 && !contact.startsWith("1")){
							Toast.makeText(this, R.string.enter_phone_num, Toast.LENGTH_LONG).show();
						}else{
							isValid = true;
						}
					}
				}else {
					if(!matches(EMAIL_REGEX, contact)){
						Toast.makeText(this, R.string.enter_right_contact, Toast.LENGTH_LONG).show();
					}else{
						isValid = true;
					}
				}
				
			}
		}
		
		return isValid;
	}
	
	/**
	 * Uses find, but both patterns are anchored with ^ and $, so the whole input must match. A new
	 * Pattern is compiled on every call.
	 */
	private static boolean matches(String regex, String input) {
		return Pattern.compile(regex).matcher(input).find();
	}
	
	public static class TextSanitizer {
		
		/**
		 * Returns true at the first accepted character; null or blank input gives false.
		 */
		public static boolean containsValidXmlChar(String s) {
			if (CommonUtils.isBlank(s)) {
				return false;
			}
			for (int i = 0, n = s.length(); i < n; i++) {
				char c = s.charAt(i);
				if (isValidXmlChar(c)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Accepts space through 0xD7FF, NUL, tab, LF, CR and 0xE000–0xFFFD. Other control
		 * characters such as 0x01 and the surrogate range 0xD800–0xDFFF are rejected.
		 */
		private static boolean isValidXmlChar(char c) {
			if (c >= 32 && c <= 0xD7FF) {
				return true;
			}
			if (c == 0 || c == 9 || c == 10 || c == 13) {
				return true;
			}
			if (c >= 0xE000 && c <= 0xFFFD) {
				return true;
			}
			if (c >= 0x10000 && c <= 0x10FFFF) {
				return true;
			}
			return false;
		}

		/**
		 * <p>
		 * Removes invalid XML characters from input.
		 * </p>
		 * 
		 * @return input with invalid XML characters removed
		 */
		public static String stripInvalidXmlChars(String xml) {
			if (containsValidXmlChar(xml)) {
				StringBuilder sb = null;
				int n = xml.length();
				for (int i = 0; i < n; i++) {
					char c = xml.charAt(i);
					if (isValidXmlChar(c)) {
						if (sb == null) {
							sb = new StringBuilder(xml.length());
						}
						sb.append(c);
					}
				}
				if (sb != null) {
					if (sb.length() != n) {
						return sb.toString();
					}
				}
			}
			return xml;
		}
	}
	
	class SubmitFeedbackTask extends AsyncTask<String, Void, ApiResult<Boolean>>{
		private Dialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = createLoadingDialog(FeedbackActivity.this,
					getResources().getString(R.string.feedbacking));
			progressDialog.show();
		}
		@Override
		protected ApiResult<Boolean> doInBackground(String... contentAndContact) {
			NetApi api = new NetApi();
			// Only the content is cleaned; the contact is sent exactly as typed.
			String content = TextSanitizer.stripInvalidXmlChars(contentAndContact[0]);
			return api.sendFeedback(content, contentAndContact[1]);
		}
		
		@Override
		protected void onPostExecute(ApiResult<Boolean> result) {
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Saves the contact before the result is checked, so a failed send still remembers it
			// for the next visit.
			if(prefs != null){
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("feedback_contact", contactEdit.getText().toString());
				editor.apply();
			}
			
			// The server's code 1 counts as success.
			if(result.code == 1){
				showShortToastById(R.string.feedback_success);
				finish();
			}else{
				showShortToastById(R.string.feedback_failed);
			}
			super.onPostExecute(result);
		}
	}
	
}
