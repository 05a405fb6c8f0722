/*
 * Compares the user's measured speed with a competitor's speed fetched from the server and shows
 * who is faster. onCreate takes the test result from the intent and starts a match at once. While
 * the screen is resumed, a strong shake starts another match, unless the static searching flag is
 * set. CompetitorMatchTask sets that flag and shows a loading dialog, then requests a competitor
 * in the background and stores the pairing as a footprint. Back on the UI thread it shows names,
 * proportional bars, speeds and a win, tie or loss icon, and resetHandler clears the flag three
 * seconds later. AvatarLoadTask downloads a base64 avatar for either side; for the user's own
 * avatar it also saves the image to a file and records its path.
 */
package cnc.cad.netmaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.FootprintRecord;
import cnc.cad.netmaster.data.LocationRecord;
import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.helper.FootprintHelper;
import cnc.cad.netmaster.helper.UserHelper;
import cnc.cad.netmaster.request.SpeedTestRequest;
import cnc.cad.netmaster.request.UserRequest;
import cnc.cad.netmaster.utils.BitmapUtils;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.FileUtils;

import com.umeng.analytics.MobclickAgent;

public class SpeedPKActivity extends BaseAccountActivity implements View.OnClickListener {

    private static final String USER_TYPE = "user";
    private static final String PK_TYPE = "pk";

    /**
     * Static, so it is shared by every instance of this screen. It becomes true when a match
     * starts and false three seconds after its result, and shakes are ignored while it is true.
     */
    private static boolean searching = false;
    // Re-enables shake-triggered matching once the delay has passed
    private static final Handler resetHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            searching = false;
        }
    };

    private SpeedTestResult testResult;
    private SensorManager sensorManager;
    private Vibrator vibrator;
    private ShakeListener shakeListener = new ShakeListener();
    private MediaPlayer shakePlayer;

    private ImageView competitorAvatar;
    private ImageView ownAvatar;
    private ProgressBar competitorRateBar;
    private ProgressBar ownRateBar;
    private TextView competitorName;
    private TextView rateCompetitorName;
    private TextView competitorRate;

    private ImageView pkResultIcon;
    private CompetitorMatchTask matchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_pk);

        // Both values come from outside this class: the parcelable under "test_results" and
        // currentUser, which is inherited from the base activity.
        testResult = (SpeedTestResult)getIntent().getParcelableExtra("test_results");
        // Every later step reads testResult and currentUser, so the screen closes at once without
        // either.
        if (testResult == null || currentUser == null) {
            showShortToastById(R.string.data_error);
            finish();
            return;
        }
        // The result is sent to the server during matching, so it is stamped with the user's id
        // here.
        testResult.setName(currentUser.getUserId());

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        shakePlayer = MediaPlayer.create(this, R.raw.shake_sound);

        initViews();

        // The first match runs without a shake; later matches come from the shake listener.
        startPkMatch();
    }

    private void startPkMatch() {
        matchTask = new CompetitorMatchTask();
        matchTask.execute();
    }

    private void initViews() {
        ((ImageButton) findViewById(R.id.ib_title_back)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.speed_pk_title);
        findViewById(R.id.tv_title_right).setVisibility(View.GONE);

        competitorAvatar = (ImageView) findViewById(R.id.iv_competitor_avatar);
        ownAvatar = (ImageView) findViewById(R.id.iv_own_avatar);

        competitorRateBar = (ProgressBar) findViewById(R.id.pb_rate_competitor);
        ownRateBar = (ProgressBar) findViewById(R.id.pb_rate_own);

        rateCompetitorName = (TextView) findViewById(R.id.tv_rate_competitor_name);
        TextView rateOwnName = (TextView) findViewById(R.id.tv_rate_own_name);

        competitorName = (TextView) findViewById(R.id.tv_competitor_name);
        TextView ownName = (TextView) findViewById(R.id.tv_own_name);
        TextView ownRate = (TextView) findViewById(R.id.tv_pk_own_rate);
        competitorRate = (TextView) findViewById(R.id.tv_pk_competitor_rate);

        pkResultIcon = (ImageView) findViewById(R.id.iv_pk_result);

        String userName = CommonUtils.nullToEmpty(currentUser.getUserName());
        ownName.setText(userName);
        rateOwnName.setText(userName);
        // %.0f rounds to whole KB/s, so a speed of 512.6 shows as "513KB/s".
        ownRate.setText(String.format("%.0fKB/s", testResult.getSpeed()));
        String avatarPath = currentUser.getAvatarPath();
        // With no stored path, the avatar is downloaded. The USER_TYPE branch of AvatarLoadTask
        // then saves it, so later visits decode it from the file instead.
        if (avatarPath == null || avatarPath.equals("")) {
            new AvatarLoadTask().execute(currentUser.getUserId(), USER_TYPE);
        } else {
            // decodeFile returns null when the file is missing or unreadable; the layout's own
            // image then stays in place.
            Bitmap avatarBitmap = BitmapFactory.decodeFile(avatarPath);
            if (avatarBitmap != null) {
                ownAvatar.setImageBitmap(BitmapUtils.toRoundedCorners(avatarBitmap));
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_title_back:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered here and removed in onPause, so shakes count only while the
        // screen is in the foreground.
        sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(shakeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shakePlayer != null) {
            shakePlayer.release();
        }
        // A match still running shows nothing on this closed screen: its result skips
        // onPostExecute, and its loading dialog closes with the window.
        if (matchTask != null) {
            matchTask.cancel(false);
            matchTask.progressDialog.dismiss();
        }
    }

    class ShakeListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            int sensorType = event.sensor.getType();
            float[] values = event.values;

            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                // Readings are in m/s² per axis. The z limit is higher because a phone lying flat
                // already reads about 9.8 on z from gravity. For example, (14, 2, 9.8) triggers a
                // match because x exceeds 13, while (5, 5, 15) does not.
                if ((Math.abs(values[0]) > 13 || Math.abs(values[1]) > 13 || Math.abs(values[2]) > 20) && !searching) {
                    // The 200 ms vibration and the sound confirm to the user that the shake was
                    // registered.
                    vibrator.vibrate(200);
                    MobclickAgent.c(SpeedPKActivity.this, "doPK");
                    startPkMatch();
                    shakePlayer.start();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    class AvatarLoadTask extends AsyncTask<String, Void, Boolean> {

        private Bitmap avatarBitmap;
        /**
         * Set in the background from params[1] and read in onPostExecute to choose which ImageView
         * gets the bitmap.
         */
        private String avatarType;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return loadAvatar(params);
        }

        /**
         * params[0] is the id whose avatar is fetched and params[1] is USER_TYPE or PK_TYPE;
         * callers always pass both.
         */
        protected Boolean loadAvatar(String... params) {
            UserRequest request = new UserRequest();
            ApiResult<String> result = request.downloadAvatar(params[0]);
            String avatarStr = result.data;
            avatarType = params[1];
            // Null or empty data returns false, which leads showAvatar to the default user
            // drawable.
            if (avatarStr != null && !"".equals(avatarStr)) {
                byte[] decodedBytes = CommonUtils.decodeBase64(avatarStr);
                avatarBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                // Only the user's own avatar is persisted. It goes to a file named after the user
                // id, and that path goes into the local user record's "avatar" column and into the
                // app-wide user object.
                if (USER_TYPE.equals(avatarType)) {
                    String avatarPath = FileUtils.saveBitmap(currentUser.getUserId(), avatarBitmap);
                    currentUser.setAvatarPath(avatarPath);
                    UserHelper userHelper = new UserHelper();
                    ContentValues values = new ContentValues();
                    values.put("avatar", currentUser.getAvatarPath());
                    userHelper.updateUser(values, currentUser.getUserId());
                    globalApp.setUser(currentUser);
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean loadResult) {
            onAvatarLoaded(loadResult);
        }

        protected void onAvatarLoaded(Boolean loadResult) {
            super.onPostExecute(loadResult);
            // Views are left alone once the activity is finishing.
            if (!isFinishing()) {
                if (USER_TYPE.equals(avatarType)) {
                    showAvatar(loadResult, ownAvatar);
                } else if (PK_TYPE.equals(avatarType)) {
                    showAvatar(loadResult, competitorAvatar);
                }
            }
        }

        private void showAvatar(Boolean loadResult, ImageView showView) {
            // True only after avatarBitmap was decoded in loadAvatar, so the bitmap is set on this
            // path.
            if (loadResult) {
                showView.setImageBitmap(BitmapUtils.toRoundedCorners(avatarBitmap));
            } else {
                showView.setImageResource(R.drawable.user);
            }
        }
    }

    class CompetitorMatchTask extends AsyncTask<String, Void, ApiResult<LocationRecord>> {

        /**
         * Created once per task; because each shake builds a new task, each match gets its own
         * dialog. onDestroy dismisses the latest one.
         */
        Dialog progressDialog;
        SpeedTestRequest pkApi;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the request begins, so shakes that arrive during the
            // request cannot start a second match.
            searching = true;
            if (progressDialog == null) {
                progressDialog = createLoadingDialog(SpeedPKActivity.this, getStringById(R.string.to_find_competitor));
            }
            progressDialog.show();
        }

        @Override
        protected ApiResult<LocationRecord> doInBackground(String... params) {
            return requestPk(params);
        }

        @Override
        protected void onPostExecute(ApiResult<LocationRecord> result) {
            onMatchResult(result);
        }

        protected ApiResult<LocationRecord> requestPk(String... params) {
            pkApi = new SpeedTestRequest();
            ApiResult<LocationRecord> result = pkApi.fetchPkUserSpeed(testResult);
            // Code 1 is handled as a found competitor; any other code skips the footprint and
            // later shows result.message in a dialog.
            if (result.code == 1) {
                // The server record is completed with the owner's side before saving: user id, own
                // speed, current time in milliseconds, and own address, or "" when it is null.
                result.data.setName(currentUser.getUserId());
                result.data.setOwnerSpeed(testResult.getSpeed());
                result.data.setTimestamp(System.currentTimeMillis());
                result.data.setOwnerLocation(CommonUtils.nullToEmpty(testResult.getAddress()));

                FootprintHelper footprintHelper = new FootprintHelper();
                FootprintRecord footprint = footprintHelper.saveFootprint(result.data);
                // saveFootprint may return null, and only a non-null footprint is added to the
                // app-wide queue.
                if (footprint != null)
                    globalApp.footprintQueue.offer(footprint);
            }
            return result;
        }

        protected void onMatchResult(ApiResult<LocationRecord> result) {
            // After onDestroy cancels the task, this method is not reached, so these view updates
            // never touch a closed screen.
            super.onPostExecute(result);
            if (result.code == 1) {
                showCompetitor(result.data);
            } else {
                showMessageDialog(getResources().getString(R.string.prompt), result.message);
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // searching is cleared after both success and failure, so a new shake can start a
            // match no sooner than 3000 ms after this result.
            resetHandler.sendMessageDelayed(Message.obtain(), 3000);
        }

        private void showCompetitor(LocationRecord competitor) {
            String competitorNameText = CommonUtils.nullToEmpty(competitor.getCompetitorName());
            competitorName.setText(competitorNameText);
            rateCompetitorName.setText(competitorNameText);
            Double competitorRateValue = competitor.getCompetitorSpeed();
            double ownValue = testResult.getSpeed();
            // Each bar shows its side's share of the combined speed. With 300 for the competitor
            // and 100 for the user, the sum is 400 and the bars read 75 and 25. The int cast
            // truncates, so 1 and 2 give 33 and 66. When both speeds are zero, the bars are left
            // unchanged to avoid dividing by zero.
            double sum = competitorRateValue + ownValue;
            if (sum != 0) {
                competitorRateBar.setProgress((int)(competitorRateValue * 100 / sum));
                ownRateBar.setProgress((int)(ownValue * 100 / sum));
            }
            competitorRate.setText(String.format("%.0fKB/s", competitorRateValue));

            // The user wins only with a strictly higher speed, and exact equality counts as a tie;
            // the icon reflects the user's outcome.
            if (ownValue > competitorRateValue) {
                pkResultIcon.setImageResource(R.drawable.icon_pk_result_success);
            } else if (ownValue == competitorRateValue) {
                pkResultIcon.setImageResource(R.drawable.icon_pk_result_tie);
            } else {
                pkResultIcon.setImageResource(R.drawable.icon_pk_result_fail);
            }
            String competitorId = competitor.getCompetitorId();
            // A blank competitor id leaves the layout's default avatar in place.
            if (!CommonUtils.isBlank(competitorId)) {
                new AvatarLoadTask().execute(competitorId, PK_TYPE);
            }
        }
    }
}
