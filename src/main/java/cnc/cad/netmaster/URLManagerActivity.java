/*
 * Shows the stored test URLs in a swipeable list where the user can enable entries, delete them
 * from a swipe menu, and open URLEditActivity to add or change one. The list is read from
 * UrlListHelper once in onCreate. Every change, including results the editor returns to
 * onActivityResult, goes to the in-memory urlList. It is written back through saveUrls only when
 * the title-right text or the back key closes the screen. selectedCount holds the number of
 * enabled entries and is kept in step by the checkbox, delete and editor paths, with updateCount
 * refreshing the header after each.
 */
package cnc.cad.netmaster;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cnc.cad.netmaster.data.UrlBean;
import cnc.cad.netmaster.helper.UrlListHelper;
import cnc.cad.netmaster.ui.SwipeMenuListView;
import cnc.cad.netmaster.ui.SwipeMenu;
import cnc.cad.netmaster.ui.SwipeMenuItem;
import cnc.cad.netmaster.ui.MenuCreator;
import cnc.cad.netmaster.utils.DensityUtils;
import cnc.cad.netmaster.utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理测试点
 */
public class URLManagerActivity extends BaseActivity implements OnClickListener {
    /**
     * Custom result codes shared with URLEditActivity, which sets them explicitly; RESULT_CANCELED
     * here hides the framework constant of the same name, so inside this class it means 19, not 0.
     */
    public static final int RESULT_ADDED = 18;
    public static final int RESULT_EDITED = 17;
    public static final int RESULT_CANCELED = 19;
    public static final int REQUEST_CODE_EDIT = 16;
    private List<UrlBean> urlList;
    private UrlAdapter adapter;
    private SwipeMenuListView listView;
    private UrlListHelper urlHelper;
    private TextView countView;
    /**
     * Adjusted by hand rather than recounted, so every path that changes an enabled flag or
     * removes an entry must update it before calling updateCount.
     */
    private int selectedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_list);
        // loadUrls must run first because initViews reads both urlHelper and urlList.
        loadUrls();
        initViews();
    }

    private void loadUrls() {
        urlHelper = UrlListHelper.getInstance();
        urlList = urlHelper.loadUrls();
    }

    private void initViews() {
    /* 管理测试点标题 */
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.url_manager);
        ((TextView) findViewById(R.id.tv_title_right)).setOnClickListener(this);
        /* 添加测试点 */
        ((LinearLayout) findViewById(R.id.ll_url_add_btn)).setOnClickListener(this);

        findViewById(R.id.ib_title_back).setVisibility(View.GONE);
        countView = ((TextView) findViewById(R.id.tv_title_count));
        countView.setVisibility(View.VISIBLE);
        // Seeds the enabled count from the helper's enabled list instead of counting urlList.
        selectedCount = urlHelper.getEnabledUrls().size();
        updateCount();

        listView = (SwipeMenuListView) findViewById(R.id.lv_url_list);
        adapter = new UrlAdapter();
        listView.setAdapter(adapter);
        //侧滑菜单
        MenuCreator creator = new MenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF,
                        0x3B, 0x2F)));
                deleteItem.setWidth(DensityUtils.dpToPx(90, URLManagerActivity.this));
                deleteItem.setTitle(getResources().getString(R.string.delete));
                //操作菜单的内容字体颜色
                deleteItem.setTitleColor(getResources().getColor(R.color.actionbar_title));
                //内容位置
                deleteItem.setTitleSize(Gravity.CENTER);
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.MenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // Index 0 is the only menu item, the delete button built above. An enabled
                        // entry lowers the count before removal, while the item can still be read.
                        if (urlList.get(position).enabled) {
                            selectedCount--;
                        }
                        urlList.remove(position);
                        adapter.notifyDataSetChanged();
                        listView.closeMenu(position);
                        updateCount();
                        break;
                }
            }
        });
        listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                // Hides the row's edit button while it is swiped, and onMenuClose shows it again;
                // both reach the ViewHolder through the row tag set in getView.
                View view = listView.getChildAt(position);
                if (view != null) {
                    ViewHolder vh = (ViewHolder) view.getTag();
                    if (vh != null) {
                        vh.editButton.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onSwipeEnd(int position) {
            }

            @Override
            public void onMenuOpen(View swipe) {
            }

            @Override
            public void onMenuClose(View swipe) {
                ViewHolder vh = (ViewHolder) swipe.getTag();
                if (vh != null) {
                    vh.editButton.setVisibility(View.VISIBLE);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                Toast.makeText(getApplicationContext(), position + " long click", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
    }

    /**
     * The header shows the enabled count over the smaller of list size and 8, the enable limit;
     * e.g. 2 enabled of 5 entries shows "(2/5)", and 3 enabled of 12 shows "(3/8)".
     */
    private void updateCount() {
        int max;
        int size = urlList.size();
        if (size <= 8) {
            max = size;
        } else {
            max = 8;
        }
        countView.setText("(" + selectedCount + "/" + max + ")");
    }

    /**
     * Row views cached on each row through setTag, so findViewById runs only when a row is first
     * inflated, not when it is recycled.
     */
    public static class ViewHolder {
        public ImageButton editButton;
        public TextView titleView;
        public TextView urlView;
        public CheckBox checkBox;
    }

    class UrlAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return urlList.size();
        }

        @Override
        public Object getItem(int position) {
            return urlList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (null == convertView) {
                convertView = View.inflate(getApplicationContext(), R.layout.item_list_url, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.urlView = (TextView) convertView.findViewById(R.id.tv_url);
                holder.editButton = (ImageButton) convertView.findViewById(R.id.im_edit);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_item_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Listeners are set again on every bind because they capture this row's position and
            // item; a recycled row would otherwise act on its old entry.
            final UrlBean item = (UrlBean) getItem(position);
            // 编辑
            holder.editButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(URLManagerActivity.this,
                            URLEditActivity.class);

                    // The editor gets the whole list for its duplicate check, plus this index,
                    // which puts it in edit mode; the cast needs urlList to be an ArrayList at
                    // runtime.
                    i.putParcelableArrayListExtra("list", (ArrayList<? extends Parcelable>) urlList);
                    i.putExtra("position", position);

                    startActivityForResult(i, REQUEST_CODE_EDIT);
                }
            });
            holder.titleView.setText(item.name);
            holder.urlView.setText(UrlUtils.toDisplayUrl(item.url));
            holder.checkBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    // The click has already toggled the box, so isChecked is the new state.
                    // Checking a ninth entry while 8 are enabled undoes the toggle and shows the
                    // limit dialog, while unchecking is always allowed.
                    if (selectedCount >= 8 && cb.isChecked()) {
                        cb.setChecked(false);
                        showMaxTestPointTip();
                    } else {
                        item.enabled = cb.isChecked();
                        if (cb.isChecked()) {
                            selectedCount++;
                        } else {
                            selectedCount--;
                        }
                        updateCount();
                        urlList.set(position, item);
                    }
                }
            });
            // setChecked does not fire the click listener, so binding a row never changes
            // selectedCount.
            holder.checkBox.setChecked(item.enabled);
            return convertView;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_url_add_btn:
                Intent i = new Intent(this, URLEditActivity.class);
                // No position extra is added, so the editor reads -1 and runs in add mode.
                i.putParcelableArrayListExtra("list", (ArrayList<UrlBean>) urlList);
                startActivityForResult(i, REQUEST_CODE_EDIT);
                break;
            case R.id.tv_title_right:
                // Finishing through the title-right text persists the list and reports
                // RESULT_EDITED to this screen's caller.
                urlHelper.saveUrls(urlList);
                URLManagerActivity.this.setResult(RESULT_EDITED);
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {

                // The back key saves and reports the same way as the finish text, so leaving by
                // back also keeps the edits.
                urlHelper.saveUrls(urlList);
                URLManagerActivity.this.setResult(RESULT_EDITED);
                finish();
            }
            break;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showMaxTestPointTip() {
        showMessageDialog(null, getResources().getString(R.string.max_test_point));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE_EDIT == requestCode) {
            // A null Intent covers the editor ending without one of its own results, such as the
            // framework default code 0.
            if (RESULT_CANCELED == resultCode || data == null) {
                return;
            }

            // isSelect carries the edited entry's original flag, or false for a new entry, so
            // neither branch changes how many are enabled and selectedCount stays correct.
            boolean select = data.getBooleanExtra("isSelect", false);
            String title = data.getStringExtra("title");
            String url = data.getStringExtra("url");
            UrlBean urlBean = new UrlBean(select, title, url);

            if (RESULT_ADDED == resultCode) {
                urlList.add(urlBean);
            } else if (RESULT_EDITED == resultCode) {
                int editPosition = data.getIntExtra("position", -1);
                // Replaces the entry at the index the editor was launched with, which the editor
                // echoed back.
                urlList.set(editPosition, urlBean);
            }
            adapter.notifyDataSetChanged();
            updateCount();
        }
    }
}
