/*
 * Feeds a ListView with footprint records drawn as a vertical timeline, where each row gets an
 * icon, a summary line and a detail line built from the record's JSON content according to its
 * report type. getView reuses rows through a RecordHolder kept in the view tag, and bindRecord
 * fills that holder, including the normal and pressed icon resources used later for highlighting.
 * Touch events passed to onTouch create a TimeLineSelector that recolors the pressed row and the
 * touching line halves of its neighbours; ACTION_UP or clearSelection restores them. setRecords
 * must be called before the list asks for its count, since records starts out null.
 */
package cnc.cad.netmaster.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.R;
import cnc.cad.netmaster.data.FootprintRecord;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.UrlUtils;

import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestRecordAdapter extends BaseAdapter {
    private static final String TAG = "XListViewAdapter";
    /**
     * Null until setRecords is called; getCount, getItem and getView all dereference it, and the
     * adapter holds the caller's list itself rather than its own copy.
     */
    private List<FootprintRecord> records;
    private LayoutInflater inflater;

    /**
     * Pools of canned detail messages loaded once in the constructor; bindRecord picks one at
     * random according to the test type and its outcome. Each array must be non-empty, because
     * picking from an empty pool makes Random.nextInt throw.
     */
    private String[] tracerouteAbnormal;
    private String[] tracerouteNormal;
    private String[] digAbnormal;
    private String[] digNormal;
    private String[] pingNormal;
    private String[] singleFileShort;
    private String[] singleFileLong;
    private String[] fullPageShort;
    private String[] fullPageLong;
    private String[] mytestAbnormal;
    private String[] mytestNormal;
    private String[] mytestTracerouteAbnormal;
    /**
     * The pressed row's highlight state, or null when nothing is pressed or the press landed
     * outside an eligible row.
     */
    private TimeLineSelector selection;

    /**
     * Only the inflater uses the given context; every string array is read from the
     * application-wide resources through getAppResources.
     */
    public SpeedTestRecordAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        pingNormal = getAppResources().getStringArray(R.array.ping_normal);
        digNormal = getAppResources().getStringArray(R.array.dig_normal);
        digAbnormal = getAppResources().getStringArray(R.array.dig_abnormal);
        tracerouteNormal = getAppResources().getStringArray(R.array.traceroute_normal);
        tracerouteAbnormal = getAppResources().getStringArray(R.array.traceroute_abnormal);
        singleFileShort = getAppResources().getStringArray(R.array.single_file_test_short_time);
        singleFileLong = getAppResources().getStringArray(R.array.single_file_test_long_time);
        fullPageShort = getAppResources().getStringArray(R.array.full_pageload_test_short_time);
        fullPageLong = getAppResources().getStringArray(R.array.full_pageload_test_long_time);
        mytestNormal = getAppResources().getStringArray(R.array.mytest_website_normal);
        mytestAbnormal = getAppResources().getStringArray(R.array.mytest_website_abnormal);
        mytestTracerouteAbnormal = getAppResources().getStringArray(R.array.mytest_traceroute_abnormal);
    }

    /**
     * Does not notify the list, so the caller has to call notifyDataSetChanged for the new records
     * to appear.
     */
    public void setRecords(List<FootprintRecord> records) {
        this.records = records;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when records are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is built once per inflated row and stored as the view tag, so recycled rows
        // skip the findViewById lookups; TimeLineSelector also relies on this tag to find rows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_speed_test_record, null);
            RecordHolder holder = new RecordHolder();
            holder.detailIcon = (ImageView) convertView.findViewById(R.id.iv_test_detial);
            holder.bottomLine = convertView.findViewById(R.id.v_bottomLine);
            holder.centerPoint = (ImageView) convertView.findViewById(R.id.iv_centerPoint);
            holder.topLine = convertView.findViewById(R.id.v_topLine);
            holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);
        }
        FootprintRecord record = records.get(position);
        // 设置足迹记录
        RecordHolder holder = (RecordHolder) convertView.getTag();
        // Hidden first because a recycled row may have shown it for another type; bindRecord makes
        // it visible again only for types 1, 2, 3 and 8.
        holder.detailIcon.setVisibility(View.GONE);
        bindRecord(record, holder, record.getReportType());
        // 根据position配置线的可见性
        holder.topLine.setVisibility(View.VISIBLE);
        holder.bottomLine.setVisibility(View.VISIBLE);
        if (position == 0) {
            holder.topLine.setVisibility(View.INVISIBLE);
            if (position == getCount() - 1) {
                holder.bottomLine.setVisibility(View.INVISIBLE);
            }
        } else if (position == getCount() - 1) {
            holder.bottomLine.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * 设置一项足迹记录
     * 
     * @param type
     *            记录类型, 决定图标和文字
     */
    private void bindRecord(FootprintRecord record, RecordHolder holder, int type) {
        // Builds content (shown in tv_content) and detail (shown in tv_time) from the record's
        // JSON. Both start empty, so an unknown type or a JSONException, such as a missing key,
        // leaves empty texts, although icon settings made before the failing key remain.
        Random random = new Random();
        String content = "";
        String detail = "";
        try {
            JSONObject result = new JSONObject(record.getContent());
            switch (type) {
            case 4: {
                holder.clickIconRes = R.drawable.icon_record_p_click;
                holder.normalIconRes = R.drawable.icon_record_p_normal;
                holder.centerPoint.setImageResource(holder.normalIconRes);
                int packetLoss = result.getInt("packetLoss");
                double delay = result.getDouble("avgRTT");
                content = "ping  " + formatUrl(result);
                // Any -1 marker or a loss of 100 counts as failure; for example, packetLoss 100
                // with avgRTT 0 takes the failure branch.
                if (packetLoss == -1 || delay == -1 || packetLoss == 100) {
                    content += getAppResources().getString(R.string.footprint_traceroute_fail);
                    detail = pickRandom(random, tracerouteAbnormal);
                } else {
                    content += getAppResources().getString(R.string.footprint_normal);
                    // The format string receives the average delay first and the loss second.
                    detail = getAppResources().getString(R.string.footprint_ping_delay_loss, delay, packetLoss);
                }
                break;
            }
            case 5: {
                holder.clickIconRes = R.drawable.icon_record_d_click;
                holder.normalIconRes = R.drawable.icon_record_d_normal;
                holder.centerPoint.setImageResource(holder.normalIconRes);
                int queryTime = result.getInt("queryTime");
                content = "dig  " + formatUrl(result);
                // -1 marks a failed query; otherwise, for example, 35 gives "dig  host 35ms".
                if (queryTime == -1) {
                    detail = pickRandom(random, digAbnormal);
                    content += getAppResources().getString(R.string.footprint_dig_fail);
                } else {
                    detail = pickRandom(random, digNormal);
                    content += queryTime + "ms";
                }
                break;
            }
            case 6: {
                holder.clickIconRes = R.drawable.icon_record_t_click;
                holder.normalIconRes = R.drawable.icon_record_t_normal;
                holder.centerPoint.setImageResource(holder.normalIconRes);
                int hops = result.getInt("hops");
                content = "traceroute  " + formatUrl(result);
                // -1 marks a failed trace; otherwise, for example, 12 gives "traceroute  host
                // 12hops".
                if (hops == -1) {
                    content += getAppResources().getString(R.string.footprint_traceroute_fail);
                    detail = pickRandom(random, tracerouteAbnormal);
                } else {
                    detail = pickRandom(random, tracerouteNormal);
                    content += hops + "hops";
                }
                break;
            }
            case 1: {
                holder.clickIconRes = R.drawable.icon_record_speed_test_click;
                holder.normalIconRes = R.drawable.icon_record_speed_test_normal;
                holder.centerPoint.setImageResource(holder.normalIconRes);
                holder.detailIcon.setVisibility(View.VISIBLE);
                String isp = result.getString("isp");
                String accessType = result.getString("accessType");
                double speed = result.getDouble("speedDown");
                int rate = result.getInt("rate");
                // A rate of -1 is shown as "**"; otherwise, for example, 80 becomes "80%".
                String rateTxt = rate == -1 ? "**" : (rate + "%");
                // For Wi-Fi only the label is shown; other connections join the ISP and access
                // type with no separator.
                if ("wifi".equals(accessType)) {
                    content = "Wi-Fi";
                } else {
                    content = isp + accessType;
                }
                // Speed is rounded to no decimals, so 512.6 becomes "513KB/s".
                content += "  " + String.format("%.0fKB/s", speed);
                detail = getAppResources().getString(R.string.footprint_speed_test_rate, rateTxt);
                break;
            }
            case 2: {
                holder.clickIconRes = R.drawable.icon_record_single_file_click;
                holder.normalIconRes = R.drawable.icon_record_single_file_noraml;
                holder.centerPoint.setImageResource(holder.normalIconRes);
                holder.detailIcon.setVisibility(View.VISIBLE);
                double speed = result.getDouble("speed");
                content = formatUrl(result) + String.format("%.0fKB/s", speed);
                // Strictly above 100 KB/s selects the short-time pool; exactly 100 selects the
                // long-time pool.
                if (speed > 100) {
                    detail = pickRandom(random, singleFileShort);
                } else {
                    detail = pickRandom(random, singleFileLong);
                }
                break;
            }
            case 3: {
                holder.clickIconRes = R.drawable.icon_record_fullpage_click;
                holder.normalIconRes = R.drawable.icon_record_fullpage_normal;
                holder.centerPoint.setImageResource(holder.normalIconRes);
                holder.detailIcon.setVisibility(View.VISIBLE);
                double speed = result.getDouble("speed");
                content = formatUrl(result) + String.format("%.0fKB/s", speed);
                if (speed > 100) {
                    detail = pickRandom(random, fullPageShort);
                } else {
                    detail = pickRandom(random, fullPageLong);
                }
                break;
            }
            case 7: {
                holder.clickIconRes = R.drawable.icon_record_pk_click;
                holder.normalIconRes = R.drawable.icon_record_pk_normal;
                holder.centerPoint.setImageResource(holder.normalIconRes);
                String nickname = result.getString("pkNickname");
                double speedOfUser = result.getDouble("userSpeed");
                double speedOfPk = result.getDouble("pkSpeed");
                int expressID = -1;
                // The tie is decided by exact double equality. This case only sets content, so the
                // detail line stays empty.
                if (speedOfUser == speedOfPk) {
                    // 平局
                    expressID = R.string.footprint_pk_tie;
                } else if (speedOfUser > speedOfPk) {
                    expressID = R.string.footprint_pk_success;
                } else {
                    expressID = R.string.footprint_pk_fail;
                }
                content = getAppResources().getString(expressID, nickname);
                break;
            }
            case 8: {
                holder.clickIconRes = R.drawable.icon_record_mytest_click;
                holder.normalIconRes = R.drawable.icon_record_mytest_normal;
                holder.centerPoint.setImageResource(holder.normalIconRes);
                holder.detailIcon.setVisibility(View.VISIBLE);
                String id = result.getString("id");
                content = "ID: " + id;
                int tracerouteCode = result.getInt("mtrCode");
                int pollCode = result.getInt("pollCode");
                // A pollCode of 0 selects the abnormal pool whatever mtrCode holds; otherwise an
                // mtrCode of 0 selects the traceroute-abnormal pool, and anything else selects the
                // normal pool.
                if (pollCode == 0) {
                    detail = pickRandom(random, mytestAbnormal);
                } else {
                    if (tracerouteCode == 0) {
                        detail = pickRandom(random, mytestTracerouteAbnormal);
                    } else {
                        detail = pickRandom(random, mytestNormal);
                    }
                }
                break;
            }
            default:
                break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Set after the try block so that even on failure the row's old text from recycling is
        // replaced.
        holder.contentText.setText(content);
        holder.timeText.setText(detail);
    }

    /**
     * Shortens the simplified URL to 15 characters plus an ellipsis. A 20-character host keeps its
     * first 15 characters followed by "…", while shorter ones get a trailing space so the value
     * appended next is not glued on.
     */
    private String formatUrl(JSONObject result) throws JSONException {
        String url = result.getString("url");
        url = UrlUtils.simplifyUrl(url);
        if (url.length() > 15) {
            url = url.substring(0, 15) + "…";
        } else {
            url = url + " ";
        }
        return url;
    }

    /**
     * Draws a uniform index in 0..length-1, so every message in the pool is equally likely.
     */
    private String pickRandom(Random random, String[] msgArr) {
        int index = new Random().nextInt(msgArr.length);
        return msgArr[index];
    }

    /**
     * Acts only on the records list. On ACTION_DOWN, a press outside any row (-1) or on position 0
     * leaves no selection; any other row is highlighted. On ACTION_UP the highlight is undone.
     * Other actions leave the selection as it is.
     */
    public void onTouch(View v, MotionEvent ev) {
        if (v.getId() == R.id.lv_speed_test_records) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ListView lv = (ListView) v;
                int selectItemIndex = lv.pointToPosition((int) ev.getX(), (int) ev.getY());
                if (-1 == selectItemIndex || selectItemIndex == 0) {
                    selection = null;
                    return;
                }
                selection = new TimeLineSelector(lv, ev);
                selection.highlight();
                break;
            case MotionEvent.ACTION_UP:
                if (selection != null) {
                    selection.unhighlight();
                    selection = null;
                }
                break;
            }
        }
    }

    /**
     * Resources come from the GlobalApp singleton rather than the constructor's context, so they
     * are available in the inner selector too.
     */
    private Resources getAppResources() {
        return GlobalApp.getInstance().getResources();
    }

    public TimeLineSelector getSelection() {
        return selection;
    }

    public void setSelection(TimeLineSelector selection) {
        this.selection = selection;
    }

    /**
     * Restores the colors of any current selection and forgets it; does nothing when there is
     * none.
     */
    public void clearSelection() {
        if (selection != null) {
            selection.unhighlight();
            selection = null;
        }
    }

    /**
     * Views of one row plus its two center-icon resources; bindRecord sets the icons and
     * TimeLineSelector reads them to switch between normal and pressed.
     */
    public final static class RecordHolder {
        View topLine;
        View bottomLine;
        ImageView centerPoint;
        int normalIconRes;
        int clickIconRes;

        ImageView detailIcon;
        TextView contentText;
        TextView timeText;
    }

    // 点亮被按下的记录及其相邻的时间线
    private class TimeLineSelector {
        /**
         * Each holder stays null when that row is off screen, out of range, or not tagged with a
         * RecordHolder; highlight and unhighlight skip null holders.
         */
        private RecordHolder prevHolder;
        private RecordHolder currentHolder;
        private RecordHolder nextHolder;

        public TimeLineSelector(ListView listView, MotionEvent ev) {
            // pointToPosition gives an adapter position, while getChildAt needs an index among
            // visible children. For example, with first visible 10 and a press on position 12, the
            // index is 2 and the neighbours are children 1 and 3.
            int selectItemIndex = listView.pointToPosition((int) ev.getX(), (int) ev.getY()) - listView.getFirstVisiblePosition();
            LogUtil.logInfo(TAG, "selectItemIndex:" + selectItemIndex);
            View prev = listView.getChildAt(selectItemIndex - 1);
            if (prev != null && prev.getTag() instanceof RecordHolder) {
                prevHolder = (RecordHolder) prev.getTag();
            }
            View current = listView.getChildAt(selectItemIndex);
            if (current != null && current.getTag() instanceof RecordHolder) {
                currentHolder = (RecordHolder) current.getTag();
            }
            View next = listView.getChildAt(selectItemIndex + 1);
            if (next != null && next.getTag() instanceof RecordHolder) {
                nextHolder = (RecordHolder) next.getTag();
            }
        }

        /**
         * Colors the pressed row's lines, texts, icon and arrow, plus the previous row's bottom
         * line and the next row's top line, so the whole timeline segment around the pressed point
         * lights up.
         */
        public void highlight() {
            int color = getAppResources().getColor(R.color.time_line_selected);
            if (currentHolder != null) {
                currentHolder.topLine.setBackgroundColor(color);
                currentHolder.centerPoint.setImageResource(currentHolder.clickIconRes);
                currentHolder.bottomLine.setBackgroundColor(color);
                currentHolder.contentText.setTextColor(color);
                currentHolder.timeText.setTextColor(color);
                currentHolder.detailIcon.setImageResource(R.drawable.icon_test_record_list_arrow_choosed);
            }
            if (prevHolder != null) {
                prevHolder.bottomLine.setBackgroundColor(color);
            }
            if (nextHolder != null) {
                nextHolder.topLine.setBackgroundColor(color);
            }
        }

        /**
         * Reverses highlight: lines go back to the unselected color, the icon and arrow return to
         * normal, content text becomes black and the detail text gray.
         */
        public void unhighlight() {
            int color = getAppResources().getColor(R.color.time_line_unselected);
            int timeTextColor = getAppResources().getColor(R.color.gray_report_other_time_txt);
            if (currentHolder != null) {
                currentHolder.topLine.setBackgroundColor(color);
                currentHolder.centerPoint.setImageResource(currentHolder.normalIconRes);
                currentHolder.bottomLine.setBackgroundColor(color);
                currentHolder.contentText.setTextColor(color);
                currentHolder.detailIcon.setImageResource(R.drawable.icon_test_record_list_arrow_unchoosed);
                currentHolder.contentText.setTextColor(getAppResources().getColor(R.color.black));
                currentHolder.timeText.setTextColor(timeTextColor);
            }
            if (prevHolder != null) {
                prevHolder.bottomLine.setBackgroundColor(color);
            }
            if (nextHolder != null) {
                nextHolder.topLine.setBackgroundColor(color);
            }
        }
    }
}
