/*
 * One instance serves one activity. Each share call builds a send intent, records the media as
 * pending and starts it with REQUEST_SHARE. The activity has to forward its onActivityResult here,
 * so the pending media gets reported and cleared. After onDestroy the activity is gone: further
 * sends are ignored, and reports only log.
 */
package cnc.cad.netmaster.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Shares through Android's own ACTION_SEND in place of the share service: text and link, or a
 * report screenshot with them, to the chosen platform's app, or through the system chooser when
 * that app isn't installed. The share's result comes back through onActivityResult and is shown
 * as a toast.
 */
public class ShareUtil {

    private static final String TAG = "ShareUtil";
    /**
     * Marks results as belonging to this class; onActivityResult ignores every other request code.
     */
    public static final int REQUEST_SHARE = 0x5348;

    private Activity activity;
    /**
     * The media of the share started last and not yet reported; null when no share is waiting.
     */
    private SHARE_MEDIA pendingMedia;

    public ShareUtil(Activity activity) {
        this.activity = activity;
    }

    public void shareText(String title, String content, String url, SHARE_MEDIA media) {
        send(title, join(content, url), null, media);
    }

    public void share(String title, String text, String url, Bitmap bitmap, SHARE_MEDIA media) {
        send(title, join(text, url), bitmap, media);
    }

    public void shareImage(String title, String url, Bitmap bitmap, SHARE_MEDIA media) {
        send(title, url, bitmap, media);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no pending media is dropped, whether it was already reported or onDestroy
        // has run.
        if (requestCode != REQUEST_SHARE || pendingMedia == null) {
            return;
        }
        // Only RESULT_OK counts as shared; a cancelled result, or any other code, shows the
        // not-completed text.
        report(pendingMedia, resultCode == Activity.RESULT_OK);
        pendingMedia = null;
    }

    public void onDestroy() {
        activity = null;
        pendingMedia = null;
    }

    private void send(String title, String text, Bitmap bitmap, SHARE_MEDIA media) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The screenshot goes through the media store, which hands the receiving app a content
        // URI; a bitmap that can't be stored leaves a text share.
        String image = null;
        if (bitmap != null) {
            try {
                image = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, text);
            } catch (RuntimeException e) {
                LogUtil.logWarning(TAG, "screenshot not stored", e);
            }
        }
        // The image type and stream are set only when the media store returned a URI; the read
        // grant lets the receiving app open that URI.
        if (image != null) {
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(image));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        // An unknown media gives a null package, which leaves the intent open to any app. When the
        // named app isn't installed, resolveActivity finds nothing, and the package is cleared so
        // the chooser lists every app that can take it.
        intent.setPackage(packageOf(media));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent.setPackage(null);
            intent = Intent.createChooser(intent, title);
        }
        // Set before starting so the result can be matched to it. If no activity takes the intent,
        // it is cleared again and the failure is shown at once.
        pendingMedia = media;
        try {
            activity.startActivityForResult(intent, REQUEST_SHARE);
        } catch (ActivityNotFoundException e) {
            pendingMedia = null;
            report(media, false);
        }
    }

    private void report(SHARE_MEDIA media, boolean shared) {
        LogUtil.logInfo(TAG, media + " share result: " + shared);
        // After onDestroy the result is only logged, with no toast.
        if (activity != null) {
            Toast.makeText(activity, nameOf(media) + (shared ? " 分享成功" : " 分享未完成"), Toast.LENGTH_SHORT).show();
        }
    }

    private static String join(String text, String url) {
        if (url == null || url.isEmpty()) {
            return text;
        }
        return text == null || text.isEmpty() ? url : text + " " + url;
    }

    /**
     * Each known platform maps to its app's package; every other media maps to null, which send
     * treats as any app.
     */
    private static String packageOf(SHARE_MEDIA media) {
        switch (media) {
            case QQ:
                return "com.tencent.mobileqq";
            case WEIXIN:
            case WEIXIN_CIRCLE:
                return "com.tencent.mm";
            case SINA:
                return "com.sina.weibo";
            default:
                return null;
        }
    }

    /**
     * The name shown in the result toast; other media fall back to their enum name.
     */
    private static String nameOf(SHARE_MEDIA media) {
        switch (media) {
            case QQ:
                return "QQ";
            case WEIXIN:
                return "微信";
            case WEIXIN_CIRCLE:
                return "微信朋友圈";
            case SINA:
                return "新浪微博";
            default:
                return media.toString();
        }
    }
}
