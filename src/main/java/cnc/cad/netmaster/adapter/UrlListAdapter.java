/*
 * Lists the URLs enabled in the UrlListHelper singleton as centered single-line text cells,
 * followed by one extra manage cell. getCount adds one slot for that cell and getView builds a
 * fresh view for each call. Clicking the manage cell starts URLManagerActivity for a result when
 * the context is an Activity; refresh reloads the enabled URLs and redraws.
 */
package cnc.cad.netmaster.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cnc.cad.netmaster.CommandTestActivity;
import cnc.cad.netmaster.R;
import cnc.cad.netmaster.URLManagerActivity;
import cnc.cad.netmaster.WebsiteTestActivity;
import cnc.cad.netmaster.data.UrlBean;
import cnc.cad.netmaster.helper.UrlListHelper;
import cnc.cad.netmaster.ui.DrawableCenterTextView;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class UrlListAdapter extends BaseAdapter {
	private Context context;
	private UrlListHelper urlHelper;
	private List<UrlBean> urls;
	
	public UrlListAdapter(Context context) {
		this.context = context;
		urlHelper = UrlListHelper.getInstance();
		urls = urlHelper.getEnabledUrls();
	}

	@Override
	public int getCount() {
		// The extra slot is the manage cell at the last position; with no enabled URLs, it is the
		// only cell.
		return urls.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view;
		// convertView is ignored, so a new view is created for every call.
		if (position == getCount() - 1) {
			view = new DrawableCenterTextView(context);
			view.setText(R.string.manage);
			view.setTextSize(14);
			view.setTextColor(context.getResources().getColorStateList(R.color.website_test_txt_gear));
			view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sl_gear, 0, 0, 0);
			view.setBackgroundResource(R.drawable.sl_btn_gear);
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Non-Activity contexts do nothing here, because startActivityForResult needs
					// an Activity; the result goes back to the hosting activity under
					// CommandTestActivity.REQUEST_URL_MANAGER.
					if (context instanceof Activity) {
						Activity activity = (Activity) context;
						if (context instanceof WebsiteTestActivity) {
							MobclickAgent.c(activity, "WebsiteTestUrlManagement");
						}
						else if (context instanceof CommandTestActivity) {
							MobclickAgent.c(activity, "CommandTestUrlManagement");
						}
						activity.startActivityForResult(new Intent(activity, URLManagerActivity.class), CommandTestActivity.REQUEST_URL_MANAGER);
					}
				}
			});
		}
		else {
			view = new TextView(context);
			view.setText(urls.get(position).name);
			view.setTextSize(14);
			view.setSingleLine();
			view.setEllipsize(TextUtils.TruncateAt.END);
			view.setTextColor(context.getResources().getColorStateList(R.color.website_test_txt_manage));
			view.setBackgroundResource(R.drawable.sl_btn_website_test_manage);
			view.setGravity(Gravity.CENTER);
		}

		return view;
	}

	/**
	 * Re-reads the enabled URLs from the helper, then notifies the list so the cells are rebuilt.
	 */
	public void refresh() {
		urls = urlHelper.getEnabledUrls();
		notifyDataSetChanged();
	}

	/**
	 * Returns the held list without the manage entry, so its indexes match adapter positions
	 * except the last.
	 */
	public List<UrlBean> getUrls() {
		return urls;
	}
}
