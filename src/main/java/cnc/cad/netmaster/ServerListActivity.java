/*
 * Screen where the user picks which speed-test servers to use, filtered by operator. The chosen
 * set is owned by the shared SpeedTestHelper and mirrored in two places: each ServerInfo.enabled
 * flag drives its list checkbox, and a row of removable chips in selectedContainer is tagged by
 * server name. Selecting by checkbox or by row tap asks selectServer, which can refuse at its
 * limit. Deselecting always goes through removeSelected, which drops the chip, tells the helper
 * and clears the flag. The operator dropdown swaps the servers list for one ISPTYPE and refreshes
 * the adapter. It hides when tapped again, when it loses focus or when a touch ends outside it.
 */
package cnc.cad.netmaster;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cnc.cad.netmaster.data.ServerInfo;
import cnc.cad.netmaster.helper.SpeedTestHelper;
import cnc.cad.netmaster.helper.SpeedTestHelper.ISPTYPE;
import cnc.cad.netmaster.ui.ConfirmDialog;
import cnc.cad.netmaster.utils.DensityUtils;
import cnc.cad.netmaster.utils.NetworkUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 测试服务器界面
 */
public class ServerListActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener {
	private TextView titleView;	// 标题栏（运营商名称）

	private LinearLayout selectedContainer;
	/**
	 * Mirrors the chips added to selectedContainer; each chip's tag is the server name that
	 * isSelected and removeSelected match on.
	 */
	private List<RelativeLayout> selectedViews;

	private ListView serverList;
	private ListView typeList;

	private ImageView typeArrows;
	private ServerAdapter serverAdapter;
	private List<ServerInfo> servers;
	private SpeedTestHelper speedTestHelper;
	/**
	 * Labels in the same order as typeList rows; onItemClick maps a row position back to an
	 * ISPTYPE by comparing these labels.
	 */
	String[] ispTypes;
	private Toast lastToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_list);

		speedTestHelper = SpeedTestHelper.getInstance();

		initViews();
	}

	private void initViews() {
		// 设置默认按钮
		((Button) findViewById(R.id.btn_default)).setOnClickListener(this);
		// 完成按钮
		((Button) findViewById(R.id.btn_finish)).setOnClickListener(this);
		// 标题栏
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(ISPTYPE.ALL.label);

		// 测试点列表
		serverList = (ListView) findViewById(R.id.lv_server_list);
		serverList.setDividerHeight(-1);
		// 已选测试点
		initSelectedViews();
		serverAdapter = new ServerAdapter();
		// The screen starts with the unfiltered list, matching the title set just above.
		servers = speedTestHelper.getServersByIsp(ISPTYPE.ALL);
		if (servers == null || servers.size() <= 0) {
			showToast("服务器列表为空");
		}
		serverList.setOnItemClickListener(this);
		serverList.setAdapter(serverAdapter);
		serverList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Taking focus on touch-down pulls focus from the dropdown, so onFocusChange hides
				// it; returning false still lets the list scroll and handle clicks.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.requestFocus();
				}
				return false;
			}
		});
		// 运营商选择
		typeArrows = (ImageView) findViewById(R.id.iv_server_type_arrows);

		// 运营商
		typeList = (ListView) findViewById(R.id.lv_server_type);
		ispTypes = ISPTYPE.getLabels();
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, R.layout.item_server_type_list, ispTypes);
		typeList.setAdapter(typeAdapter);
		typeList.setOnItemClickListener(this);
		typeList.setOnFocusChangeListener(this);

		((LinearLayout) findViewById(R.id.ll_title)).setOnClickListener(this);
	}

	private void initSelectedViews() {
		// 已选测试点
		selectedContainer = (LinearLayout) findViewById(R.id.ll_selected_test_point);
		HorizontalScrollView selectedView = (HorizontalScrollView) findViewById(R.id.sv_selected_test_point);
		selectedView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same focus steal as the server list, so touching the chip row also closes the
				// dropdown.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.requestFocus();
				}
				return false;
			}
		});
		selectedViews = new ArrayList<RelativeLayout>();

		List<ServerInfo> selected = new ArrayList<ServerInfo>();
		// Chips are rebuilt from the helper's current selection, so reopening the screen shows
		// what was already chosen.
		List<ServerInfo> temp = speedTestHelper.getServersForTest();
		if (temp != null) {
			selected.addAll(temp);
			for (ServerInfo server : selected) {
				addSelectedView(server);
			}
		}
	}

	private View addSelectedView(final ServerInfo server) {
		// A chip already tagged with this name means nothing is added, and callers get null.
		if (isSelected(server)) {
			return null;
		}

		RelativeLayout selected = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_selected_test_point, null);//选中的测速服务器的TextView
		// The chip is looked up by server name, though it displays the address.
		selected.setTag(server.getServerName());

		TextView serverName = (TextView) selected.findViewById(R.id.tv_isp);//选中服务器名字的TextView
		serverName.setText(server.getAddress());

		ImageButton removeBtn = (ImageButton) selected.findViewById(R.id.ib_delete);//选中服务器后面删除按钮
		removeBtn.setTag(server.getServerName());
		removeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String tag = (String) view.getTag();
				removeSelected(tag);
			}
		});

		selectedContainer.addView(selected);
		selectedViews.add(selected);
		return selected;
	}

	private boolean isSelected(ServerInfo server) {
		for (RelativeLayout selectedServer : selectedViews) {
			if (selectedServer.getTag().equals(server.getServerName())) {
				return true;
			}
		}
		return false;
	}

	private void removeSelected(String serverName) {
		for (int i = 0; i < selectedViews.size(); i++) {
			RelativeLayout selected = selectedViews.get(i);
			String tag = (String) selected.getTag();

			if (tag.equals(serverName)) {
				selectedContainer.removeView(selected);
				// 刷新布局
				selectedContainer.requestLayout();
				selectedViews.remove(selected);
			}
		}
		// The helper returns how many servers remain selected; zero or fewer prompts the user to
		// pick one.
		int testCount = speedTestHelper.deselectServer(serverName);
		if (testCount <= 0) {
			showToast("请选择测试点");
		}
		// Clears the flag only on entries of the list now shown, then refreshes so that row's
		// checkbox unticks.
		for (ServerInfo server : servers) {
			if (serverName.equals(server.getServerName())) {
				if (server.enabled) {
					server.enabled = false;
					serverAdapter.notifyDataSetChanged();
				}
			}
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_default:
			// 默认测试点
			MobclickAgent.onEvent(this, "DefaultServer");
			applyDefaultServer();
			finish();
			break;
		case R.id.btn_finish:
			int number = speedTestHelper.getSelectedCount();
			// Example: three servers selected on a mobile connection opens the confirm dialog,
			// where Sure leaves and Cancel stays. On wifi, or when the type reads as unknown, the
			// screen closes at once.
			if (number >= 2 && !NetworkUtils.getNetworkType().equals("wifi") && !NetworkUtils.getNetworkType().equals("未知")) {
				ConfirmDialog trafficWarningDialog = new ConfirmDialog(this, null,
						getResources().getString(R.string.show_will_more_traffic),
						getResources().getString(R.string.sure), getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				trafficWarningDialog.show();
			} else {
				finish();
			}
			break;
		case R.id.ll_title:
			if (typeList.getVisibility() == View.VISIBLE) {
				hideTypeList();
			} else {
				showTypeList();
				typeList.requestFocus();
			}
			break;
		}
	}

	private void applyDefaultServer() {
		speedTestHelper.pickServers();
	}

	private void showToast(String msg) {
		// Cancelling the previous toast keeps rapid messages from queuing up behind each other.
		if (lastToast != null) {
			lastToast.cancel();
		}
		lastToast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		lastToast.show();
	}

	class ServerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return servers.size();
		}

		@Override
		public Object getItem(int position) {
			return servers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pPosition, View cView, ViewGroup parent) {
			ViewHolder holder;

			if (cView == null) {
				holder = new ViewHolder();

				// 加载布局
				cView = View.inflate(getApplicationContext(), R.layout.item_server_list, null);
				// 获取控件
				holder.checkBox = (CheckBox) cView.findViewById(R.id.cb_item_select);
				holder.provinceText = (TextView) cView.findViewById(R.id.tv_nettest_province);
				holder.ispText = (TextView) cView.findViewById(R.id.tv_nettest_sp);
				cView.setTag(holder);
			} else {
				holder = (ViewHolder) cView.getTag();
			}

			// 绑定数据
			ServerInfo cData = (ServerInfo) getItem(pPosition);
			if (cData != null) {
				// The old listener is detached before setChecked, so binding a recycled row does
				// not select or deselect a server by accident.
				holder.checkBox.setOnCheckedChangeListener(null);
				holder.checkBox.setChecked(cData.enabled);
				holder.provinceText.setText(cData.getProtocol());
				holder.ispText.setText(cData.getHost());
			}

			// The position is stored on the box, so the listener reads the row this recycled view
			// now shows.
			holder.checkBox.setTag(pPosition);
			// 设置监听，控制checkbox选中状态
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int position = (Integer) buttonView.getTag();
					ServerInfo server = servers.get(position);
					//保存选中状态
					if (isChecked) {
						//勾选服务器
						boolean result = speedTestHelper.selectServer(server.getServerName());
						if (result) {
							server.enabled = true;
							addSelectedView(server);
						} else {
							//this is the maximum
							showToast("选中的测试点不得超过4项");
							// Unchecking fires this listener again with isChecked false, which
							// runs removeSelected for this server.
							buttonView.setChecked(false);
						}
					} else {
						//DESELECT
						removeSelected(server.getServerName());
					}

				}
			});

			return cView;
		}
	}

	private static class ViewHolder {
		CheckBox checkBox;
		TextView provinceText;
		TextView ispText;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pPosition, long id) {
		switch (parent.getId()) {
		case R.id.lv_server_list:
			MobclickAgent.onEvent(this, "ServerItem");
			ViewHolder holder = (ViewHolder) view.getTag();
			ServerInfo server = servers.get(pPosition);
			// The enabled flag decides whether a row tap selects or deselects.
			if (server.enabled) {
				removeSelected(server.getServerName());
			} else {
				boolean result = speedTestHelper.selectServer(server.getServerName());
				if (result) {
					server.enabled = true;
					// setChecked also fires the checkbox listener set in getView, so this server
					// can reach addSelectedView twice; the name check there keeps one chip.
					holder.checkBox.setChecked(true);
					addSelectedView(server);
				} else {
					showToast("选中的测试点不得超过4项");
				}
			}
			break;
		case R.id.lv_server_type:
			MobclickAgent.onEvent(this, "ServerType");
			// A label matching none of the branches leaves servers unchanged, but the list still
			// refreshes and the dropdown hides.
			if (ISPTYPE.ALL.label.equals(ispTypes[pPosition])) {
				//处理显示全部的数据
				servers = speedTestHelper.getServersByIsp(ISPTYPE.ALL);
				titleView.setText(ISPTYPE.ALL.label);
			} else if (ISPTYPE.CMCC.label.equals(ispTypes[pPosition])) {
				servers = speedTestHelper.getServersByIsp(ISPTYPE.CMCC);
				titleView.setText(ISPTYPE.CMCC.label);
			} else if (ISPTYPE.CTCC.label.equals(ispTypes[pPosition])) {
				servers = speedTestHelper.getServersByIsp(ISPTYPE.CTCC);
				titleView.setText(ISPTYPE.CTCC.label);
			} else if (ISPTYPE.CUCC.label.equals(ispTypes[pPosition])) {
				servers = speedTestHelper.getServersByIsp(ISPTYPE.CUCC);
				titleView.setText(ISPTYPE.CUCC.label);
			} else if (ISPTYPE.OTHER.label.equals(ispTypes[pPosition])) {
				servers = speedTestHelper.getServersByIsp(ISPTYPE.OTHER);
				titleView.setText(ISPTYPE.OTHER.label);
			}
			serverAdapter.notifyDataSetChanged();
			hideTypeList();
			break;
		}

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v.getId() == R.id.lv_server_type) {
			// Losing focus, for example to the server list or chip row on touch, closes the
			// dropdown.
			if (!hasFocus) {
				hideTypeList();
			}
		}
	}

	private void showTypeList() {
		typeList.setVisibility(View.VISIBLE);
		typeArrows.setVisibility(View.VISIBLE);
	}

	private void hideTypeList() {
		typeList.setVisibility(View.GONE);
		typeArrows.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity only sees touches no view consumed; a finger lifted outside the dropdown's
		// layout bounds closes it.
		if (MotionEvent.ACTION_UP == event.getAction()) {
			Rect rect = new Rect(typeList.getLeft(), typeList.getTop(), typeList.getRight(), typeList.getBottom());
			// 判断落点是否在指定范围内
			if (!rect.contains((int) event.getX(), (int) event.getY())) {

				hideTypeList();
			}
		}
		return super.onTouchEvent(event);
	}

}
