/*
 * Gives account screens the current user, taken from saved state after recreation or else from
 * globalApp, and saves it again for the next recreation.
 */
package cnc.cad.netmaster;

import android.os.Bundle;

import cnc.cad.netmaster.data.User;

public class BaseAccountActivity extends BaseActivity {

	protected User currentUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			currentUser = savedInstanceState.getParcelable("user");
		} else {
			currentUser = globalApp.getCurrentUser();
		}
		if (currentUser == null) {
			// finish() does not stop the subclass's onCreate, which keeps running after this
			// returns.
			finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("user", currentUser);
	}
}
