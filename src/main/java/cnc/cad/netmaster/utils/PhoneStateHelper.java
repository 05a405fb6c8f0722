/*
 * Gates user registration behind the READ_PHONE_STATE runtime permission. Without the permission,
 * a request is raised and null is returned. With it, NetApi.registerUser runs and its result is
 * returned.
 */
package cnc.cad.netmaster.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cnc.cad.netmaster.request.NetApi;
import cnc.cad.netmaster.data.ApiResult;

public class PhoneStateHelper {

    public static final int READ_PHONE_STATE_REQUEST_CODE = 11;

    public static final ApiResult<String> getDeviceId(Context context) {
        ApiResult<String> retResult = null;

        //判断运行时权限是否允许
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {

            // The context must be an Activity for this cast. The request completes later, so
            // callers should call again after the activity receives a result for
            // READ_PHONE_STATE_REQUEST_CODE (11).
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    READ_PHONE_STATE_REQUEST_CODE);

        } else {

            NetApi netApi = new NetApi();
            retResult = netApi.registerUser(context);
        }
        return retResult;
    }
}
