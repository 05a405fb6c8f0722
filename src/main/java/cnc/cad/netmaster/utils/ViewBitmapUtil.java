package cnc.cad.netmaster.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.ScrollView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ViewBitmapUtil {

	private static final String TAG = "ViewToPicUtil";

	/**
	 * ARGB_4444 stores two bytes per pixel, half of ARGB_8888, at the cost of colour depth.
	 */
	private static Bitmap.Config CONFIG = Bitmap.Config.ARGB_4444;
	private final static int MAX_SIZE_KB = 100;
	
	/**
	 * Capture specific view to bitmap wrapper.
	 * @param view
	 * @return If the view is a ListView or ScrollView, the bitmap is its whole
	 * content. Otherwise, the bitmap is the view wrapper's content.
	 */
	public static Bitmap captureView(View view) {
		Bitmap ret = null;
		
		if (null == view) {
			LogUtil.logVerbose(TAG, "the view is null");
			return ret;
		}
		
		if (view instanceof ViewGroup) {
			if (view instanceof ListView) {
				ret = captureListView((ListView)view);
			} else if (view instanceof ScrollView) {
				ret = captureScrollView((ScrollView)view);
			} else { // for other view group wrapper, use drawViewToBitmap
				ret = drawViewToBitmap(view);
			}
		} else { // for other leaf view wrapper, use drawViewToBitmap
			ret = drawViewToBitmap(view);
		}
		
		return ret;
	}

	/**
	 * Uses the view's current laid-out size; createBitmap throws IllegalArgumentException if width
	 * or height is 0, as before layout.
	 */
	private static Bitmap drawViewToBitmap(View view) {
		Bitmap bitmap = Bitmap.createBitmap(
				view.getWidth(), view.getHeight(), CONFIG);			
		view.draw(new Canvas(bitmap));

		return bitmap;
	}
	
	/**
	 * Capture scroll view.
	 * @param scrollView
	 * @return whole scroll view bitmap
	 */
	public static Bitmap captureScrollView(ScrollView scrollView) {		
		// The children's heights are summed so content scrolled out of sight is included, while
		// the width stays the viewport width.
		int h = 0;
		for (int i = 0; i < scrollView.getChildCount(); i++) {
			h += scrollView.getChildAt(i).getHeight();
		}
		
		Bitmap bitmap = Bitmap.createBitmap(scrollView.getWidth(),h, CONFIG);			
		scrollView.draw(new Canvas(bitmap));

		return bitmap;
	}
	
	/**
	 * Capture list view.
	 * @param listView
	 * @return whole list view bitmap
	 */
	private static Bitmap captureListView(ListView listView) {
		Bitmap ret = null;
		// With no attached child there is no sample row to take the height from, so null is
		// returned.
		if (listView.getChildCount() <= 0) {
			return ret;
		}
		
		int itemCount = listView.getCount();
		int left = listView.getPaddingLeft();
		Adapter adapter = listView.getAdapter();
		View sampleCell = listView.getChildAt(0);
		// Every row is assumed to be as tall as the first visible one, e.g. 20 items of 60 px give
		// a 1200 px bitmap.
		int cellHeight = sampleCell.getHeight();
		Bitmap viewBitmap = Bitmap.createBitmap(
				listView.getWidth(), cellHeight * itemCount, CONFIG);
		Canvas canvas = new Canvas(viewBitmap);

		Bitmap bmp;
		View itemView;
		for (int k = 0; k < itemCount; k++) {
			// The first visible child is offered as the view to reuse, so no new row views need
			// inflating.
			itemView = adapter.getView(k, listView.getChildAt(0), listView);
			bmp = Bitmap.createBitmap(listView.getWidth(), cellHeight,
					CONFIG);
			itemView.draw(new Canvas(bmp));
			if(null == bmp) {
				LogUtil.logInfo(TAG, "childBitmap is null");
			} else {
				// 此处左边距增加一个子子控件的左边距
				canvas.drawBitmap(bmp, left + itemView.getLeft(), k * cellHeight, new Paint());
				// Each row bitmap is freed once drawn, so only one row is held besides the result.
				bmp.recycle();
			}
		}
		
		// Rebind the first visible cell with position 0
		adapter.getView(0, listView.getChildAt(0), listView);
		ret = viewBitmap;
		
		return ret;
	}
	
	private static Bitmap getViewBitmap2(View view) {
		view.clearFocus();
		view.setPressed(false);
		
		// get old status
		boolean willNotCache = view.willNotCacheDrawing();
		view.setWillNotCacheDrawing(false);
		int cacheColor = view.getDrawingCacheBackgroundColor();
		
		// reset
		view.setDrawingCacheBackgroundColor(Color.WHITE);
		// The cache is destroyed so that the rebuild picks up the white background set above.
		if (cacheColor != Color.TRANSPARENT) { // reset cache color
			view.destroyDrawingCache();
		}		
		view.buildDrawingCache();
		
		Bitmap bitmap = view.getDrawingCache();
		Bitmap viewBmp;
		if (null == bitmap) {			
			LogUtil.logVerbose(TAG, "failed getViewBitmap(" + view + ")", new RuntimeException());
			viewBmp = null;			
		} else {
			viewBmp = Bitmap.createBitmap(bitmap); // clone the bitmap

			// restore
			view.destroyDrawingCache();
			view.setWillNotCacheDrawing(willNotCache);
			view.setDrawingCacheBackgroundColor(cacheColor);
		}

		return viewBmp;
	}
	
	/**
	    * 图片的压缩
	    * @param bitmap 原图
	    * @return 限制大小的新图，或者为NULL
	    */
	private static Bitmap compressBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}

		long startTime = System.currentTimeMillis();
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
		int options = 100;
		// Integer division means output passes once under 101 * 1024 = 103424 bytes; a PNG over it
		// is encoded again as JPEG at quality 100, 90, ... 0 before the loop stops.
		while (((ostream.toByteArray().length) / 1024) > MAX_SIZE_KB) {//循环判断如果压缩后图片是否大于一定值,大于继续压缩
			ostream.reset();//重置outputStream
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, ostream);//以options质量重新压缩，把压缩后的数据存入到ostream中
			options -= 10;// 每次都减小10
			if (options< 0) break;
		}

		Bitmap retBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(ostream.toByteArray()), null, null);
		LogUtil.logInfo(TAG, String.format("image compress OK use %d ms", System.currentTimeMillis() - startTime));

		return retBitmap;
	}
}
