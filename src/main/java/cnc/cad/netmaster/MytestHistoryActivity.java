/*
 * Shows saved test records in a list with swipe-to-delete and returns the chosen record's task id
 * to the calling screen. onCreate starts LoadHistoryTask, which fetches records off the main
 * thread through a MytestHelper and hands them to HistoryAdapter.setData. The resulting
 * historyList is the state shared by the adapter, which reads it, and the two delete tasks, which
 * shrink it. Swiping a row and tapping its only menu item runs DeleteItemTask for that position.
 * The title's right button asks for confirmation before DeleteAllTask asks a helper to delete all
 * records. Tapping a row puts its task id in the result intent and finishes.
 */
package cnc.cad.netmaster;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cnc.cad.netmaster.data.MytestResult;
import cnc.cad.netmaster.helper.MytestHelper;
import cnc.cad.netmaster.ui.ConfirmDialog;
import cnc.cad.netmaster.ui.MenuCreator;
import cnc.cad.netmaster.ui.SwipeMenu;
import cnc.cad.netmaster.ui.SwipeMenuItem;
import cnc.cad.netmaster.ui.SwipeMenuListView;
import cnc.cad.netmaster.utils.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MytestHistoryActivity  extends  BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{


    private SwipeMenuListView historyListView;
    private HistoryAdapter historyAdapter;
    /**
     * Backing list for the adapter. It stays null until LoadHistoryTask delivers a non-null
     * result, and getCount and getItem treat null as an empty list.
     */
    private List<MytestResult> historyList;

    /**
     * Created in LoadHistoryTask.doInBackground and reused by DeleteItemTask. DeleteAllTask builds
     * its own MytestHelper instead.
     */
    private MytestHelper historyHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mytest_history);
        // The load task starts before setupViews creates the adapter. Its onPostExecute is posted
        // to the main thread and runs only after onCreate returns, so historyAdapter is already
        // set when setData is called.
        new LoadHistoryTask().execute();
        setupViews();
    }

    private void setupViews() {
        // The title is hidden and then shown again with the history text, so it ends up visible.
        findViewById(R.id.tv_title).setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(R.string.mytest_history);
        title.setVisibility(View.VISIBLE);

        TextView rightBtn = (TextView) findViewById(R.id.tv_title_right);
        rightBtn.setText(R.string.clear);
        rightBtn.setOnClickListener(this);

        findViewById(R.id.ib_title_back).setOnClickListener(this);

        historyListView = (SwipeMenuListView) findViewById(R.id.lv_mytest_history);
        historyAdapter = new HistoryAdapter();
        historyListView.setAdapter(historyAdapter);
        historyListView.setOnItemClickListener(this);

        // Each row's swipe menu gets one item, at index 0: a red delete button 90dp wide.
        // onMenuItemClick relies on that index.
        MenuCreator creator = new MenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x3B,
                        0x2F)));
                deleteItem.setWidth(DensityUtils.dpToPx(90,
                        MytestHistoryActivity.this));
                deleteItem.setTitle(getResources().getString(R.string.delete));
                deleteItem.setTitleColor(getResources().getColor(
                        R.color.actionbar_title));
                deleteItem.setTitleSize(17);
                menu.addMenuItem(deleteItem);
            }
        };

        historyListView.setMenuCreator(creator);
        historyListView
                .setOnMenuItemClickListener(new SwipeMenuListView.MenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position, SwipeMenu menu,
                                                      int index) {
                        // Index 0 is the only item the creator adds, so it is the delete action.
                        // position is the row's index in historyList, which is passed on to
                        // DeleteItemTask.
                        switch (index) {
                            case 0:
                                new DeleteItemTask().execute(position);
                                break;
                            default:
                                break;
                        }

                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen. The right title button opens a confirm dialog whose confirm
        // handler starts DeleteAllTask and whose cancel handler only dismisses.
        switch (v.getId()) {
            case R.id.ib_title_back:
                finish();
                break;
            case R.id.tv_title_right:
                new ConfirmDialog(this, getResources().getString(R.string.prompt),
                        getResources().getString(R.string.delete_all),
                        getResources()
                                .getString(R.string.confirm), getResources()
                        .getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The delete runs in the background while the dialog closes at
                                // once. The list changes later, in onPostExecute.
                                new DeleteAllTask().execute();
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();// 关闭dialog
                    }
                }).show();
                break;
            default:
                break;
        }
    }

    /**
     * Loads records off the main thread and binds them on the main thread. A null result leaves
     * the adapter showing nothing.
     */
    class LoadHistoryTask extends AsyncTask<Void, Void, List<MytestResult>>{

        @Override
        protected List<MytestResult> doInBackground(Void... params) {
            historyHelper = new MytestHelper();
            return historyHelper.getTaskRecords();
        }

        @Override
        protected void onPostExecute(List<MytestResult> list) {
            super.onPostExecute(list);
            if (list!=null){
                historyAdapter.setData(list);
            }
        }
    }

    class DeleteAllTask extends AsyncTask<Void,Void,Integer>{

        @Override
        protected Integer doInBackground(Void... params) {
            return new MytestHelper().deleteAll();
        }

        @Override
        protected void onPostExecute(Integer deletedCount) {
            super.onPostExecute(deletedCount);
            // The adapter's list is cleared and refreshed on the main thread, and only when the
            // helper reports deleted rows, so a failed delete leaves the list as it was.
            if(deletedCount > 0) {
                // Clearing the same list object the adapter reads keeps data and view in step
                // without another setData call.
                historyList.clear();
                historyAdapter.notifyDataSetChanged();
            }
        }
    }

    class DeleteItemTask extends AsyncTask<Integer,Void,Integer>{
        /**
         * Saved in doInBackground so that onPostExecute removes the same row whose record was
         * deleted.
         */
        private int position;

        @Override
        protected Integer doInBackground(Integer... params) {
            // The task receives the list position of the swiped row. Its task id is used
            // for the delete.
            position = params[0];
            MytestResult r = historyList.get(position);
            return historyHelper.deleteByTaskId(r.getTaskId());
        }

        @Override
        protected void onPostExecute(Integer deletedCount) {
            super.onPostExecute(deletedCount);

            // The row leaves the adapter's list, on the main thread, only if the helper deleted at
            // least one record.
            if (deletedCount>0){
                // remove(int) drops the row at that index and shifts later rows up. Deleting
                // position 2 of 5 leaves 4 rows, with the old row 3 now at 2.
                historyList.remove(position);
                historyAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the activity's historyList directly rather than keeping its own copy. setData swaps
     * that reference and refreshes the list.
     */
    class HistoryAdapter extends BaseAdapter{

        public void setData(List<MytestResult> result){
            historyList = result;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return historyList == null ? 0 : historyList.size();
        }

        @Override
        public Object getItem(int position) {
            return historyList==null ? null : historyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when rows above are removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            // A new row is inflated and its three TextViews are cached in its tag. A recycled row
            // takes the cached holder from its tag, which avoids repeated findViewById calls.
            if (convertView==null){

                convertView = View.inflate(getApplicationContext(),R.layout.item_mytest_history,null);
                viewHolder = new ViewHolder();
                viewHolder.tvId = (TextView) convertView.findViewById(R.id.tv_id);
                viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
                viewHolder.tvSiteName = (TextView) convertView.findViewById(R.id.tv_siteNaame);

                convertView.setTag(viewHolder);
            }else {

                viewHolder = (ViewHolder) convertView.getTag();
            }

            MytestResult r = historyList.get(position);

            viewHolder.tvId.setText(r.getTaskId());

            viewHolder.tvSiteName.setText(r.getSiteName());

            viewHolder.tvDate.setText(formatDate(r.getTimestamp()));
            return convertView;
        }
    }


    /**
     * Caches the three row views that getView stores in each row's tag.
     */
    public static class ViewHolder{
        public TextView tvId;
        public TextView tvSiteName;
        public TextView tvDate;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The intent names MytestReportActivity but is not started here. It only carries the
        // result given to setResult.
        Intent intent = new Intent(this,MytestReportActivity.class);
        // The task id is sent back as "taskId", and the caller gets it through onActivityResult.
        // This screen closes after one pick.
        intent.putExtra("taskId",historyList.get(position).getTaskId());
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * A new SimpleDateFormat is built on each call, using the default locale and time zone. The
     * pattern puts the date on the first line and hour:minute on the second.
     */
    public static String formatDate(long timeInMills) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd\nHH:mm");
        return format.format(new Date(timeInMills));
    }
}
