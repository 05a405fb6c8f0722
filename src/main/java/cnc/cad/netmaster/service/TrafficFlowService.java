/*
 * Background service that checks mobile data use about every five minutes, starting five seconds
 * after each start. At most once per calendar month, when mobile traffic in the current
 * TrafficHelper reading is above 50 MB, it shows a system-level alert. Showing the alert stores
 * the month under "month" in SP_AppInfo, and that stored month is what blocks any further reminder
 * that month.
 */
package cnc.cad.netmaster.service;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.WindowManager;

import cnc.cad.netmaster.R;
import cnc.cad.netmaster.TrafficActivity;
import cnc.cad.netmaster.helper.TrafficHelper;
import cnc.cad.netmaster.ui.ConfirmDialog;

import java.util.Calendar;

public class TrafficFlowService extends Service {

    private static final int MSG_CHECK = 0x01;
    /**
     * Five minutes in milliseconds, measured from the end of one check to the start of the next.
     */
    private static final int CHECK_INTERVAL_MS =  5 * 60 * 1000;
    private static final String TAG = "TrafficFlowService";
    private TrafficHelper trafficHelper;
    private SharedPreferences prefs;
    private boolean shouldRemind;
    private int currentMonth;

    @Override
    public void onCreate() {
        super.onCreate();
        trafficHelper = TrafficHelper.getInstance(getApplication());
        prefs = getSharedPreferences("SP_AppInfo", Context.MODE_PRIVATE);
        // Calendar.MONTH is zero-based, so the default 0 matches January: with no saved month,
        // nothing is shown in January.
        int lastMonth = prefs.getInt("month", 0);
        // Taken again by each check, so a service that stays alive into a new month reminds again.
        currentMonth = Calendar.getInstance().get(Calendar.MONTH);
        if (currentMonth != lastMonth) {
            shouldRemind = true;
        } else {
            shouldRemind = false;

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts the check loop; handleMessage reschedules each later check itself.
        handler.sendEmptyMessageDelayed(MSG_CHECK, 1000 * 5);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the pending check so the loop stops, then runs one final check.
        handler.removeMessages(MSG_CHECK);
        checkMonthlyTraffic();
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_CHECK:
                    checkMonthlyTraffic();
                    handler.sendEmptyMessageDelayed(MSG_CHECK, CHECK_INTERVAL_MS);
                    break;
            }
        }
    };

    private void checkMonthlyTraffic() {
        currentMonth = Calendar.getInstance().get(Calendar.MONTH);
        // The reminder flag is worked out again on every check from the saved month, so a new
        // month allows one more alert.
        shouldRemind = currentMonth != prefs.getInt("month", 0);
        trafficHelper.updateCurrentTraffic();
        // warn once the mobile traffic exceeds 50 MB
        if (shouldRemind && trafficHelper.getMobileTraffic() > 52428800L) {
            String traffic = String.format("%.2f M",
                    trafficHelper.getMobileTraffic() / 1024f / 1024f);
            String format = getResources().getString(R.string.show_traffic_month);
            // Adds one to the zero-based month, giving 1 to 12 for display.
            String tip = String.format(format, currentMonth + 1, traffic);
            Dialog dialog = new ConfirmDialog(this, null, tip,
                    getResources().getString(R.string.see),
                    getResources().getString(R.string.i_know),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getApplicationContext(), TrafficActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            // A dialog raised from a Service has no activity window, so it is given the
            // system-alert window type; this needs the system-alert-window permission.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
            shouldRemind = false;
            // Saved only after the alert is shown, so a month that stays under 50 MB keeps being
            // checked.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("month", currentMonth);
            editor.commit();
        }
    }
}
