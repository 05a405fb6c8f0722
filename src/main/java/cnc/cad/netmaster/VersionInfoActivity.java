/*
 * Shows the change log and release date of one version, first from the "version", "modifyLog" and
 * "modifyTime" extras that UpdateActivity sends, then on refresh from the server through
 * VersionInfoTask. Both paths end in showVersionInfo, and a refresh always asks for the version
 * string read at start-up.
 */
package cnc.cad.netmaster;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.request.NetApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class VersionInfoActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = "VersionInfoActivity";
    private SimpleDateFormat dateFormat;
    private TextView versionText;
    private TextView  timeText;
    private TextView resultText;
    private String version;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_info);
        // Dates appear as year-month-day with a four-digit year, in the default locale and time
        // zone.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        initViews();
    }

    private void initViews()
    {
        ((ImageButton) findViewById(R.id.ib_title_back)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(getResources().getString(
                R.string.version_info));
        ImageButton refreshButton = (ImageButton) findViewById(R.id.ib_title_refresh);
        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setOnClickListener(this);
        versionText = ((TextView) findViewById(R.id.tv_version));
        timeText = (TextView) findViewById(R.id.tv_version_time);
        resultText = (TextView) findViewById(R.id.tv_version_result);
        Intent intent = getIntent();
        version = intent.getStringExtra("version");
        showVersionInfo(version, intent.getStringExtra("modifyLog"),
                intent.getStringExtra("modifyTime"));
    }

    private void showVersionInfo(String version, String modifyLog, String modifyTime)
    {
        versionText.setText("V" + version);
        resultText.setText(modifyLog);
        if (modifyTime != null)
        {
            try
            {
                // modifyTime is read as milliseconds since the epoch; a non-numeric value throws
                // NumberFormatException, which is caught and leaves the previous time text
                // unchanged, while a null value skips this entirely.
                String timeStr = dateFormat.format(new Date(Long.parseLong(modifyTime)));
                timeText.setText(timeStr);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ib_title_back:
                VersionInfoActivity.this.finish();
                break;
            case R.id.ib_title_refresh:
                // The one-element array reaches doInBackground unchanged, so the String[] cast
                // there holds.
                new VersionInfoTask().execute(new String[]{version});
                break;
            default:
                break;
        }
    }
    
    /**
     * Raw AsyncTask that re-fetches the version detail behind a loading dialog; params and result
     * travel as Object and are cast back.
     */
    private class VersionInfoTask extends AsyncTask
    {
        Dialog progressDialog;
        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchVersionInfo((String[])params);
        }
    
        @Override
        protected void onPostExecute(Object result)
        {
            handleResult((ApiResult<Map<String,String>>) result);
        }
    
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = createLoadingDialog(VersionInfoActivity.this, getResources().getString(
                    R.string.getting_version_info));
            progressDialog.show();
        }
    
        protected void handleResult(ApiResult<Map<String, String>> result)
        {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Code 1 is the success value, as in UpdateActivity; any other code shows the server's
            // message.
            if (result != null && result.code == 1)
            {
                // Only the log and the time are refreshed; the version header keeps the value from
                // the intent.
                showVersionInfo(version, result.data.get("modifyLog"), result.data.get("modifyTime"));
            }
            else
            {
                showShortToast(result.message);
            }
        }
    
        protected ApiResult<Map<String, String>> fetchVersionInfo(String ... params)
        {
            NetApi netApi = new NetApi();
            return netApi.getVersionDetail(params[0]);
        }
        
    }

}
