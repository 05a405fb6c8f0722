package cnc.cad.netmaster.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that job/FullPageLoadTest drives. It uses only WebView's own members, so this
 * class adds none; it exists so that layouts and the job can name it.
 */
public class BridgeWebView extends WebView {

	public BridgeWebView(Context context) {
		super(context);
	}

	public BridgeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
