/*
 * Shows a four-page first-run guide in a ViewPager, with a row of dot indicators beneath it.
 * initPages must run before initPoints, because the number of dots comes from the page list. Page
 * changes reach selectPoint, which keeps exactly one dot enabled. The adapter gives each page its
 * image and background colour by position. The last page shows an enter button that stores false
 * under is_first_in and replaces this screen with the main one.
 */
package cnc.cad.netmaster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cnc.cad.netmaster.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener{
	/**
	 * Background colours for pages 0 to 3 in order; index 2 is also the default for any other
	 * position.
	 */
	private static final int[] colors = {0xFF57CE9C,0xFF52BEFB,0xFF26CFDE,0xFF12C7FF};
	
	private ViewPager viewPager;
	private GuidePagerAdapter adapter;
	/**
	 * The same four inflated views back both the adapter and the count of dots.
	 */
	private List<View> pages;
	private LinearLayout pointContainer;
	private ImageView[] pointViews;
	/**
	 * Index of the one enabled dot.
	 */
	private int currentIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gudie);
		
		initPages();
		initPoints();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_gudie, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void initPages(){
		LayoutInflater inflater = LayoutInflater.from(this);
		pages = new ArrayList<View>();
		// Four copies of one layout, each given its own image and colour by the adapter. Adding a
		// page needs another entry here, a new case in instantiateItem and another colour.
		pages.add(inflater.inflate(R.layout.item_guide_view, null));
		pages.add(inflater.inflate(R.layout.item_guide_view, null));
		pages.add(inflater.inflate(R.layout.item_guide_view, null));
		pages.add(inflater.inflate(R.layout.item_guide_view, null));
		adapter = new GuidePagerAdapter(pages);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
	}
	
	private void initPoints(){
		pointContainer = (LinearLayout) findViewById(R.id.ll_point_views);
		pointViews = new ImageView[pages.size()];
		for (int i = 0; i < pages.size(); i++) {
			ImageView iv = new ImageView(this);
			// Each dot is 10 dp square with a 10 dp margin on each side, converted to pixels for
			// this screen's density.
			LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(DensityUtils.dpToPx(10, this), DensityUtils.dpToPx(10, this));
			mParams.setMargins(DensityUtils.dpToPx(10, this), 0, DensityUtils.dpToPx(10, this), 0);
			iv.setLayoutParams(mParams);
			iv.setImageResource(R.drawable.sl_guide_points_view);
			pointViews[i] = iv;
			
			// All dots start disabled, and only the first is enabled after the loop, matching page
			// 0.
			pointViews[i].setEnabled(false);
			pointContainer.addView(iv);
		}
		currentIndex = 0;
		pointViews[currentIndex].setEnabled(true);
	}
	
	private void selectPoint(int position){
		// Out-of-range positions and the already current dot are ignored. Moving from page 1 to
		// page 3 enables dot 3, disables dot 1 and sets currentIndex to 3.
		if(position < 0 || position > pages.size() -1 || currentIndex == position){
			return;
		}else{
			pointViews[position].setEnabled(true);
			pointViews[currentIndex].setEnabled(false);
			currentIndex = position;
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		selectPoint(position);
	}

	private class GuidePagerAdapter extends PagerAdapter{

		private List<View> pageViews;
		
		public GuidePagerAdapter(List<View> pageViews) {
			super();
			this.pageViews = pageViews;
		}

		/**
		 * Removes the view by position, since each position always owns the same pre-inflated
		 * view.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return null != pageViews ? pageViews.size() : 0;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			int resId = R.drawable.guide_page_1;
			int color = colors[2];
			View view = pageViews.get(position);
			ImageView imageView = (ImageView) view.findViewById(R.id.page_img);
			switch(position){
				case 0:
					resId = R.drawable.guide_page_1;
					color = colors[0];
					break;
				case 1:
					resId = R.drawable.guide_page_2;
					color = colors[1];
					break;
				case 2:
					resId = R.drawable.guide_page_3;
					color = colors[2];
					break;
				case 3:
					resId = R.drawable.guide_page_4;
					color = colors[3];
					break;
				default:
					break;
			}
			imageView.setImageResource(resId);
			view.setBackgroundColor(color);
			
			// Only the last page wires up and shows the enter button; the other pages keep the
			// layout's own visibility for it.
			if(position == pageViews.size() - 1){
				TextView textView = (TextView) view.findViewById(R.id.btn_enter);
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						markFirstRun();
						enterMain();
					}
				});
				textView.setVisibility(View.VISIBLE);
			}
			
			((ViewPager) container).addView(view, 0);
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
		
	}
	
	/**
	 * finish() closes the guide, so Back from the main screen does not return here.
	 */
	private void enterMain(){
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
	
	private void markFirstRun(){
		// Written with apply, so the flag is saved in the background; the file name and key must
		// match whatever reads them to decide whether to show this guide.
		SharedPreferences sp = getSharedPreferences("SP_AppInfo", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("is_first_in", false);
		editor.apply();
	}
}
