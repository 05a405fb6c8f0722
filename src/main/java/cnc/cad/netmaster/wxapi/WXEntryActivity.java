/*
 * Activity that inherits all its behaviour unchanged from WXCallbackActivity.
 */
package cnc.cad.netmaster.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
    
}
