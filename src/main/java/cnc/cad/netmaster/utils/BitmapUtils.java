package cnc.cad.netmaster.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * 图片处理的工具类
 */
public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /**
     * 生成圆角图片
     *
     * @param bitmap 需要修改的图片
     */
    public static Bitmap toRoundedCorners(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        float roundPx;
        float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
        // Crops to a centered square whose side is min(w, h). With a corner radius of half the
        // side, the result is a circle. Example: 300x200 gives left=50, src (50,0,250,200), a
        // 200x200 output and roundPx=100. w / 2 is integer division, so a side of 101 gives a
        // radius of 50.
        if (w <= h) {
            roundPx = w / 2;
            left = 0;
            top = 0;
            right = w;
            bottom = w;

            dst_left = 0;
            dst_top = 0;
            dst_right = w;
            dst_bottom = w;
            h = w;
        } else {
            roundPx = h / 2;

            left = (w - h) / 2;
            top = 0;
            right = w - left;
            bottom = h;
            dst_left = 0;
            dst_top = 0;
            dst_right = h;
            dst_bottom = h;
            w = h;
        }

        // 创建目标位图
        output = Bitmap.createBitmap(w,
                h, Bitmap.Config.ARGB_8888);
        // 创建画布
        final Canvas canvas = new Canvas(output);

        final Rect src = new Rect((int) left, (int) top, (int) right,
                (int) bottom);
        final Rect dst = new Rect((int) dst_left, (int) dst_top,
                (int) dst_right, (int) dst_bottom);
        final RectF rectF = new RectF(dst);

        final Paint paint = new Paint();

        paint.setAntiAlias(true);

        // Clears to transparent so that only the mask drawn next is opaque.
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(0xff424242);

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the rounded mask was drawn, so the mask must be
        // drawn before the bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, src, dst, paint);
        //回收
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return output;

    }

    /**
     * 根据Bitmap生成圆形图片
     *
     * @param bitmap    图片
     * @param width 生成圆形图片的宽
     * @param height 生成圆形图片的高
     * @param backgroup 生成圆形图片的背景色
     * @return
     */
    public static Bitmap toCircleWithBorder(Bitmap bitmap, int width,
                                             int height, int backgroup) {
        if (bitmap == null) {
            return null;
        }
        Bitmap dstBmp = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBmp);
        // 圆形
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The image circle has radius min/2-8 and the background circle min/2-4, which leaves a
        // 4px ring. Example: 100x80 gives a center of (50,40), an image radius of 32 and a ring
        // radius of 36.
        int maxCircleWidth = width > height ? height : width;
        canvas.drawCircle(width / 2, height / 2, maxCircleWidth / 2 - 8,
                paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Bitmap sourceBitmap = Bitmap.createScaledBitmap(bitmap,
                maxCircleWidth, maxCircleWidth, true);
        canvas.drawBitmap(sourceBitmap, 0, 0, paint);
        // 边缘
        Bitmap dstBmp1 = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(dstBmp1);
        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint1.setColor(backgroup);
        canvas1.drawCircle(width / 2, height / 2, maxCircleWidth / 2 - 4,
                paint1);
        paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        canvas1.drawBitmap(dstBmp, 0, 0, paint1);
        //回收
        bitmap.recycle();
        dstBmp.recycle();
        sourceBitmap.recycle();
        return dstBmp1;
    }

    private static final int MAX_SIZE_KB = 100;

    /**
     * 压缩图片, 直到数据不超过100KB或质量降到0
     *
     * @param bitmap
     * @return
     */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        long startTime = System.currentTimeMillis();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        int options = 100;

        // The size is compared in whole KB using integer division, so anything under 101*1024
        // bytes passes. A PNG over the limit is encoded again as JPEG, whose quality steps are
        // 100, 90, ... 0, so there are at most 11 re-encodes, and the result can still be over
        // the limit.
        while (stream.toByteArray().length / 1024 > MAX_SIZE_KB && options >= 0) {
            stream.reset(); //重置stream即让下一次的写入覆盖之前的内容
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, stream);//这里压缩options%，把压缩后的数据存放到stream中
            options -= 10;//每次都减少10
        }
        // Returns a newly decoded bitmap; the input is not recycled.
        Bitmap resultBmp = BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()), null, null);
        LogUtil.logInfo(TAG, String.format("image compress OK use %d ms", (System.currentTimeMillis() - startTime)));
        return resultBmp;
    }

    /**
     * 根据图片地址获取真实路径
     *
     * @param uri     图片地址
     * @param activity Activity
     * @return
     */
    @SuppressLint("NewApi")
    public static String getRealPathFromUri(Uri uri, Activity activity) {
        int sdkVersion = Build.VERSION.SDK_INT;
        // Document URIs on API 19+ are resolved through their media ID, and give "" when they are
        // not the media provider's. All other URIs query the DATA column directly.
        if (sdkVersion >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(activity, uri)) { // api >= 19
            return getRealPathFromUriAboveApi19(uri, activity);
        } else { // api < 19 或非document类型的uri
            return getRealPathFromUriBelowAPI19(uri, activity);
        }
    }

    /**
     * 适配api19以下(不包括api19)或非document类型的uri,根据uri获取图片的绝对路径
     *
     * @param uri
     * @param activity
     * @return 如果找不到，返回空字符串
     */
    private static String getRealPathFromUriBelowAPI19(Uri uri, Activity activity) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);
        if (cursor == null) return "";
        // Throws if the provider has no DATA column. The method returns "" when the query returns
        // no cursor or no row.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String realPath = cursor.moveToFirst() ? cursor.getString(column_index) : "";
        cursor.close();
        return realPath;
    }

    /**
     * 适配api19及以上的document类型uri,根据uri获取图片的绝对路径
     *
     * @param uri
     * @param activity
     * @return 如果找不到，返回空字符串
     */
    @SuppressLint("NewApi")
    private static String getRealPathFromUriAboveApi19(Uri uri, Activity activity) {
        String realPath = "";
        String wholeID;
        String id;
        // 通过document id来进行处理
        wholeID = DocumentsContract.getDocumentId(uri);
        // Only the media provider's ids, such as "image:42", name a row of the images table.
        if (!"com.android.providers.media.documents".equals(uri.getAuthority())) {
            return realPath;
        }
        // 解析出id
        id = wholeID.substring(wholeID.indexOf(':') + 1);
        String column = MediaStore.Images.Media.DATA;
        String sel = MediaStore.Images.Media._ID + "=?";

        String[] proj = {column};
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = activity.getContentResolver().query(contentUri, proj, sel, new String[]{id}, null);
        if (cursor == null) return "";
        int columnIndex = cursor.getColumnIndex(proj[0]);
        if (cursor.moveToFirst()) {
            realPath = cursor.getString(columnIndex);
        }
        cursor.close();
        return realPath;
    }

    /**
     * 按最大宽度采样解码图片文件
     *
     * @param filePath    文件路径名称
     * @param maxSize     最大宽度
     * @param sampleShift 采样率的附加值
     * @return 解码后的图片, 失败返回null
     */
    public static Bitmap decodeSampledBitmap(String filePath,
                                             int maxSize, int sampleShift) {
        Bitmap bitmap = null;
        // An empty or blank path returns null before the file is touched.
        if (TextUtils.isEmpty(filePath) || filePath.trim().equals("")) {
            return bitmap;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            int old_w = options.outWidth;
            if (old_w > maxSize) {
                // Example: width 4000, maxSize 1080, sampleShift 0 gives 3+1+0=4. A maxSize of 0
                // throws ArithmeticException, which is caught below, so the method returns null.
                options.inSampleSize = (old_w / maxSize) + 1 + sampleShift;
                options.outWidth = maxSize;
                options.outHeight = options.outHeight / options.inSampleSize;
            }

            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;

            bitmap = BitmapFactory.decodeFile(filePath, options);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
