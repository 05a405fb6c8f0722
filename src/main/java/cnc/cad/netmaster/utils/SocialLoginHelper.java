/*
 * Wraps the Umeng social SDK to authorize QQ and WeChat accounts, fetch the user's profile and
 * remove authorization. The constructor builds one shared service object and creates the QQ and
 * WeChat handlers with their app credentials. doOauthVerify requests authorization and, on a
 * non-empty uid, chains into fetchUserInfo. logoutPlatform reports its status and then restarts
 * doOauthVerify for the same platform. The host Activity must forward its onActivityResult calls
 * here so the handler for each request code receives them.
 */
package cnc.cad.netmaster.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.a_2;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

public class SocialLoginHelper {
    private static final String LOG_TAG = "LoginUtils";
    //各平台的配置
    //微信
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final String WX_APP_KEY = "YOUR_WX_APP_SECRET";
    //QQ
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";

    /**
     * Shared by every request method and by onActivityResult; obtained once in the constructor
     * from the string "com.umeng.share".
     */
    private final UMSocialService shareController;
    /**
     * Hosts each request and serves as the context for the toasts shown from callbacks.
     */
    private  Activity activity;

    public SocialLoginHelper(Activity activity){
        shareController =  a_2.a("com.umeng.share");
        this.activity = activity;
        com.umeng.socialize.utils.f.a = true;
        //配置SSO
        com.umeng.socialize.sso.d qqSsoHandler = new com.umeng.socialize.sso.d(activity, QQ_APP_ID, QQ_APP_KEY);
        qqSsoHandler.i();

        // Mirrors the QQ handler, taking the same activity with WX_APP_ID and WX_APP_KEY.
        com.umeng.socialize.weixin.a.a wx = new com.umeng.socialize.weixin.a.a(activity,WX_APP_ID,WX_APP_KEY);
        wx.i();
        shareController.c().a(new com.umeng.socialize.sso.c());
    }

    public void doOauthVerify(final SHARE_MEDIA plat) {
        shareController.a(activity, plat, new SocializeListeners.UMAuthListener() {
            // The overloaded callbacks differ only by their parameters; their log text marks them
            // as start, error, complete and cancel.
            @Override
            public void a(SHARE_MEDIA share_media) {
                LogUtil.logDebug(LOG_TAG, "doOauthVerify onStart");
            }

            @Override
            public void a(SocializeException e, SHARE_MEDIA share_media) {
                LogUtil.logVerbose(LOG_TAG, "doOauthVerify onError message:" + e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void a(Bundle bundle, SHARE_MEDIA share_media) {
                LogUtil.logDebug(LOG_TAG, "doOauthVerify onComplete");

                String uid = bundle.getString("uid");

                LogUtil.logDebug(LOG_TAG, bundle.toString() + "uid=" + uid);


                // The uid decides success: a non-empty uid chains into fetchUserInfo for the
                // platform reported by the callback, while a null or empty uid shows an
                // authorization-failed toast.
                if (!TextUtils.isEmpty(uid)) {
                    fetchUserInfo(share_media);
                } else {
                    Toast.makeText(activity, "授权失败...", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void b(SHARE_MEDIA share_media) {
                LogUtil.logDebug(LOG_TAG, "doOauthVerify onCancel");
            }
        });
    }

    public void fetchUserInfo(SHARE_MEDIA plat) {
        shareController.a(activity, plat, new SocializeListeners.UMDataListener() {
            @Override
            public void a() {

            }

            @Override
            public void a(int status, Map<String, Object> info) {
                // A null info map counts as failure and only the status is logged; a non-null map
                // is logged and shown in full as a toast.
                if (info != null) {
                    LogUtil.logInfo(LOG_TAG, "[user info] " + info.toString());
                    Toast.makeText(activity, info.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    LogUtil.logVerbose(LOG_TAG, "login failed status=" + status);
                }
            }
        });
    }

    public void logoutPlatform(final SHARE_MEDIA platform) {
        shareController.a(activity, platform, new SocializeListeners.SocializeClientListener() {

            @Override
            public void a() {

            }

            @Override
            public void a(int status, com.umeng.socialize.bean.h engine) {
                String msg = null;
                // Status 200 counts as success; any other status is appended in brackets to the
                // failure message.
                if (status == 200) {
                    msg = "解除" + platform.toString() + "平台授权成功";
                } else {
                    msg = "解除" + platform.toString() + "平台授权失败[" + status + "]";
                }
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                // Runs after either outcome, so removing authorization always leads straight into
                // a new authorization for the same platform.
                doOauthVerify(platform);
            }


        });
    }


    /**
     * Must be called from the host Activity's onActivityResult; the request code selects the
     * handler, and a code with no handler (null) is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        com.umeng.socialize.sso.e ssoHandler = shareController.c()
                .a(requestCode);
        if (ssoHandler != null) {
            ssoHandler.a(requestCode, resultCode, data);
        }
    }

}
