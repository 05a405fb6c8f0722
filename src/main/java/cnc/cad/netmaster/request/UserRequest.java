/*
 * Wraps the account web service: each public method builds a map of request fields, posts it to
 * one endpoint through buildPost and execute, and turns the JSON reply into an ApiResult. Most
 * methods replace the inherited params field with a new map before posting, which drops the
 * previous call's map; modifyUserInfo and getCaptcha post a map of their own instead. Each reply
 * is read the same way, with errorMsg and status going into message and code, and data is only
 * filled when status is 1 and a result object is present. A null reply from execute leaves the
 * ApiResult as it was constructed. Errors met while reading a reply are printed and swallowed, not
 * thrown.
 */
package cnc.cad.netmaster.request;

import android.graphics.Bitmap;

import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.User;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRequest extends ApiClient {

    private final String tag = "UserRequest";

    /**
     * Asks the server to send a verification code to phone. Only code and message are filled, and
     * data stays unset.
     */
    public ApiResult<String> requestVerificationCode(String phone) {
        params = new HashMap<String, Object>();
        params.put("phone", nullToEmpty(phone));

        JSONObject object = execute(buildPost("https://api.nettest.example/wstApi/V3GetVerificationCode", params));
        ApiResult<String> result = new ApiResult<String>();
        if (null != object) {
            try {
                // errorMsg is read before status here and in most methods below, so a reply
                // without errorMsg throws at this line and code keeps whatever value ApiResult
                // started with.
                result.message = object.getString("errorMsg");
                result.code = object.getInt("status");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Like requestVerificationCode, but it also sends the user's id and token. user is
     * dereferenced before any try block, so a null user throws straight to the caller.
     */
    public ApiResult<String> requestBindVerificationCode(User user, String phone) {
        params = new HashMap<String, Object>();
        params.put("phone", nullToEmpty(phone));
        params.put("userId", user.getUserId());
        params.put("token", user.getToken());

        JSONObject object = execute(buildPost("https://api.nettest.example/wstApi/V3GetBindVerificationCode", params));
        ApiResult<String> result = new ApiResult<String>();
        if (null != object) {
            try {
                result.message = object.getString("errorMsg");
                result.code = object.getInt("status");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * phone, password and checkCode are sent exactly as passed, without the nullToEmpty wrapping
     * that the verification-code requests apply.
     */
    public ApiResult<User> register(String phone, String password, String verificationCode) {
        params = new HashMap<String, Object>();
        params.put("phone", phone);
        params.put("password", password);
        params.put("checkCode", verificationCode);

        JSONObject object = execute(buildPost("https://api.nettest.example/wstApi/V3RegFormalUser", params));

        ApiResult<User> result = new ApiResult<User>();
        if (null != object) {
            try {
                result.message = object.getString("errorMsg");
                result.code = object.getInt("status");
                // Both conditions are needed: a reply with status 1 but no result key keeps code 1
                // and leaves data null, so callers must check data as well as code.
                if (result.code == 1 && object.has("result")) {

                    JSONObject json = object.getJSONObject("result");

                    User user = new User();
                    user.setMail(getJsonString(json, "email"));        /* 用户邮箱 */
                    user.setNickname(getJsonString(json, "nickname"));   /* 用户昵称 */
                    user.setPhone(getJsonString(json, "phone"));          /* 用户手机号 */
                    user.setRemark(getJsonString(json, "remark"));        /* 用户备注 */
                    // The server token is kept through setToken. logout, modifyPassword,
                    // bindEmail and requestBindVerificationCode read it back with getToken, so
                    // both sides must change together.
                    user.setToken(getJsonString(json, "token"));        /* 用户token */
                    user.setUserId(getJsonString(json, "userId"));     /* 用户Id */
                    user.setUserName(getJsonString(json, "loginName"));  /* loginName */

                    // The password comes from the argument, not from the reply, so the returned
                    // user holds what the caller typed.
                    user.setPassword(password);                     /* 登录密码 */
                    // register always leaves email status at 0 and, unlike login and autoLogin,
                    // does not read emailStatus.
                    user.setEmailStatus((short) 0);                      /* 邮箱绑定状态 */

                    result.data = user;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The whole image goes to the server as one base64 string field. Only the string's length is
     * logged, never its content.
     */
    public ApiResult<String> uploadAvatar(String userId, Bitmap bm) {
        /* bitmap编码为base64 */
        byte[] imgBytes = CommonUtils.bitmapToBytes(bm);
        String submitAvatarString = CommonUtils.encodeBase64(imgBytes);

        LogUtil.logDebug("submitAvatarString", "length:" + submitAvatarString.length());

        params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("avatar", submitAvatarString);

        JSONObject object = execute(buildPost("https://api.nettest.example/wstApi/V3UserAvatarUpload", params));

        ApiResult<String> result = new ApiResult<String>();
        if (null != object) {
            try {
                result.message = object.getString("errorMsg");
                result.code = object.getInt("status");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * On success data holds the avatar as base64 text. In every early-return path code stays 1 and
     * data stays null.
     */
    public ApiResult<String> downloadAvatar(String userId) {
        params = new HashMap<String, Object>();
        params.put("userId", userId);
        JSONObject jsonObject = execute(buildPost("https://api.nettest.example/wstApi/V3UserAvatarDownload", params));

        ApiResult<String> result = new ApiResult<String>();
        if (null != jsonObject) {
            try {
                result.message = jsonObject.getString("errorMsg");
                result.code = jsonObject.getInt("status");

                if (result.code == 1 && jsonObject.has("result")) {
                    JSONObject json = jsonObject.getJSONObject("result");

                    // An empty result object ends the call here with code 1 and no data.
                    if(json == null || json.length() == 0){
                        return result;
                    }

                    String avatarString = getJsonString(json, "avatar");
                    // An empty avatar string also returns early without data, so an empty string
                    // is never handed back.
                    if(!avatarString.equals("")){
                        // Base64 text never contains a space but can contain '+', so each space is
                        // turned back into '+', for example "ab cd" becomes "ab+cd".
                        avatarString = avatarString.replace(" ","+");   /* 空格还原为 + 号 */
                    } else {
                        return result;
                    }

                    result.data = avatarString;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Opens a session from a stored userId and token, with no password. On success it builds the
     * same user fields that login builds.
     */
    public ApiResult<User> autoLogin(String userId, String token) {
        params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("token", token);

        JSONObject object = execute(buildPost("https://api.nettest.example/wstApi/V3AutoLogin", params));

        ApiResult<User> result = new ApiResult<User>();
        if (null != object) {
            try {
                result.message = object.getString("errorMsg");
                result.code = object.getInt("status");
                if (result.code == 1 && object.has("result")) {

                    JSONObject json = object.getJSONObject("result");

                    User user = new User();
                    user.setMail(getJsonString(json, "email"));        /* 用户邮箱 */
                    user.setNickname(getJsonString(json, "nickname"));   /* 用户昵称 */
                    user.setPhone(getJsonString(json, "phone"));          /* 用户手机号 */
                    user.setRemark(getJsonString(json, "remark"));        /* 用户备注 */
                    user.setToken(getJsonString(json, "token"));        /* 用户token */
                    user.setUserId(getJsonString(json, "userId"));     /* 用户Id */
                    user.setUserName(getJsonString(json, "loginName"));  /* 用于登入名 */
                    user.setEmailStatus((short) 0);                      /* 邮箱绑定状态 */
                    // The server's emailStatus replaces the 0 set above. An exception here is
                    // caught below and leaves data null with code already 1.
                    user.setEmailStatus(parseShort(getJsonString(json, "emailStatus")).shortValue()); /* 邮箱认证状态 */

                    result.data = user;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The four credentials go under the keys username, password, verificationCode and sessionId,
     * exactly as passed.
     */
    public ApiResult<User> login(String userName, String password, String verificationCode, String sessId) {
        params = new HashMap<String, Object>();
        params.put("username", userName);
        params.put("password", password);
        params.put("verificationCode", verificationCode);
        params.put("sessionId", sessId);

        JSONObject object = execute(buildPost("https://api.nettest.example/wstApi/V3UserLogin", params));

        ApiResult<User> result = new ApiResult<User>();
        if (null != object) {
            try {
                result.message = object.getString("errorMsg");
                result.code = object.getInt("status");
                // The user built on success mirrors autoLogin's.
                if (result.code == 1 && object.has("result")) {

                    JSONObject json = object.getJSONObject("result");

                    User user = new User();
                    user.setMail(getJsonString(json, "email"));        /* 用户邮箱 */
                    user.setNickname(getJsonString(json, "nickname"));   /* 用户昵称 */
                    user.setPhone(getJsonString(json, "phone"));          /* 用户手机号 */
                    user.setRemark(getJsonString(json, "remark"));        /* 用户备注 */
                    user.setToken(getJsonString(json, "token"));        /* 用户token */
                    user.setUserId(getJsonString(json, "userId"));     /* 用户Id */
                    user.setUserName(getJsonString(json, "loginName"));  /* 用于登入名 */
                    user.setEmailStatus((short) 0);                      /* 邮箱绑定状态 */
                    user.setEmailStatus(parseShort(getJsonString(json, "emailStatus")).shortValue()); /* 邮箱认证状态 */

                    result.data = user;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * user must be non-null, because its id and token are read before the request is sent. Only
     * code and message come back.
     */
    public ApiResult<String> logout(User user) {
        params = new HashMap<String, Object>();
        params.put("userId", user.getUserId());
        params.put("token", user.getToken());

        JSONObject object = execute(buildPost("https://api.nettest.example/wstApi/V3UserLogout", params));
        ApiResult<String> result = new ApiResult<String>();

        if (null != object) {
            try {
                result.message = object.getString("errorMsg");
                result.code = object.getInt("status");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Posts the caller's map unchanged and leaves the params field alone, so every field the
     * server needs, credentials included, must already be in param.
     */
    public ApiResult<String> modifyUserInfo(HashMap<String, Object> param) {
        JSONObject object = execute(buildPost("https://api.nettest.example/wstApi/V3UserModifyInfo", param));

        ApiResult<String> result = new ApiResult<String>();
        if (null != object) {
            try {
                result.message = object.getString("errorMsg");
                result.code = object.getInt("status");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Sends the stored userId and token together with both passwords. user must be non-null.
     */
    public ApiResult<String> modifyPassword(User user, String oldPassword, String newPassword) {
        params = new HashMap<String, Object>();
        params.put("userId", user.getUserId());
        params.put("token", user.getToken());
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);

        JSONObject object = execute(buildPost("https://api.nettest.example/wstApi/V3UserModifyPassword", params));
        ApiResult<String> result = new ApiResult<String>();

        if (null != object) {
            try {
                result.message = object.getString("errorMsg");
                result.code = object.getInt("status");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The user built here carries only mail, nickname, phone, userId and email status. It has no
     * token, remark or user name, so a caller that needs the token for later requests must keep it
     * from a login result.
     */
    public ApiResult<User> queryUserInfo(String userId, String token) {
        params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("token", token);

        JSONObject object = execute(buildPost("https://api.nettest.example/wstApi/V3UserInfoQuery", params));

        ApiResult<User> result = new ApiResult<User>();
        if (null != object) {
            try {
                result.message = object.getString("errorMsg");
                result.code = object.getInt("status");
                if (result.code == 1 && object.has("result")) {
                    JSONObject json = object.getJSONObject("result");

                    User user = new User();
                    user.setMail(getJsonString(json, "email"));        /* 用户邮箱 */
                    user.setNickname(getJsonString(json, "nickname"));   /* 用户昵称 */
                    user.setPhone(getJsonString(json, "phone"));          /* 用户手机号 */
                    user.setUserId(getJsonString(json, "userId"));     /* 用户Id */
                    // No default of 0 is set first, so if parseShort or shortValue throws, data
                    // stays null while code is already 1.
                    user.setEmailStatus(parseShort(getJsonString(json, "emailStatus")).shortValue()); /* 邮箱认证状态 */

                    result.data = user;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * On success data is the curBindEmail value from the reply, not the email argument.
     */
    public ApiResult<String> bindEmail(User user, String email) {
        params = new HashMap<String, Object>();
        params.put("email", email);
        params.put("userId", user.getUserId());
        params.put("token", user.getToken());

        JSONObject object = execute(buildPost("https://api.nettest.example/wstApi/V3GetBindEmail", params));

        ApiResult<String> result = new ApiResult<String>();
        if (null != object) {
            try {
                result.message = object.getString("errorMsg");
                result.code = object.getInt("status");

                if (result.code == 1 && object.has("result")) {
                    JSONObject json = object.getJSONObject("result");
                    result.data = getJsonString(json, "curBindEmail");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The first step of a reset by phone. Only code and message are filled.
     */
    public ApiResult<String> requestResetVerificationCode(String phone) {
        params = new HashMap<String, Object>();
        params.put("phone", nullToEmpty(phone));

        JSONObject object = execute(buildPost("https://api.nettest.example/wstApi/V3ResetGetVerification", params));
        ApiResult<String> result = new ApiResult<String>();
        if (null != object) {
            try {
                result.message = object.getString("errorMsg");
                result.code = object.getInt("status");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * On success data is the userId from the reply, which is the kind of id resetPassword takes.
     */
    public ApiResult<String> getResetAccountUid(String phone, String code) {
        params = new HashMap<String, Object>();
        params.put("phone", nullToEmpty(phone));
        params.put("code", nullToEmpty(code));

        JSONObject object = execute(buildPost("https://api.nettest.example/wstApi/V3GetResetAccountUid", params));

        ApiResult<String> result = new ApiResult<String>();
        if (null != object) {
            try {
                result.message = object.getString("errorMsg");
                result.code = object.getInt("status");

                if (result.code == 1 && object.has("result")) {
                    JSONObject json = object.getJSONObject("result");
                    result.data = getJsonString(json, "userId");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Both values are wrapped with nullToEmpty before they are sent. Only code and message are
     * filled.
     */
    public ApiResult<String> resetPassword(String userId, String newPassword) {
        params = new HashMap<String, Object>();
        params.put("userId", nullToEmpty(userId));
        params.put("newPassword", nullToEmpty(newPassword));

        JSONObject object = execute(buildPost("https://api.nettest.example/wstApi/V3ResetPassword", params));

        ApiResult<String> result = new ApiResult<String>();
        if (null != object) {
            try {
                result.message = object.getString("errorMsg");
                result.code = object.getInt("status");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same as requestResetVerificationCode, but keyed by email.
     */
    public ApiResult<String> requestResetVerificationByMail(String email) {
        params = new HashMap<String, Object>();
        params.put("email", nullToEmpty(email));

        JSONObject object = execute(buildPost("https://api.nettest.example/wstApi/V3ResetGetVerificationByMail", params));

        ApiResult<String> result = new ApiResult<String>();
        if (null != object) {
            try {
                result.message = object.getString("errorMsg");
                result.code = object.getInt("status");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * A non-static inner class, so each Captcha holds a reference to the UserRequest that created
     * it, and code outside this class needs such an instance to create one.
     */
    public class Captcha{
        public String sessionId;
        public String captchaImg;
    }

    /**
     * Uses a local map rather than params, so the params field is left as the last call set it.
     * imgWidth and imgHeight are sent as integers.
     */
    public ApiResult<Captcha> getCaptcha(String userId, int imgWidth, int imgHeight) {
        Map<String, Object> map = new HashMap<>();
        map.put("userId", userId);
        map.put("imgWidth", imgWidth);
        map.put("imgHeight", imgHeight);

        JSONObject object = execute(buildPost("https://api.nettest.example/wstApi/V3GetCaptcha", map));
        ApiResult<Captcha> result = new ApiResult<Captcha>();
        if (object != null) {
            // optInt gives 0 and optString gives "" when a key is missing, so a reply without
            // status or errorMsg cannot throw here and simply fails the status check below.
            result.code = object.optInt("status");
            result.message = object.optString("errorMsg");

            if (result.code == 1 && object.has("result")) {
                try {
                    JSONObject jsonres = object.getJSONObject("result");
                    jsonres.getString("captchaImg");   /* 缺少 captchaImg 时抛出 JSONException */

                    Captcha captcha = new Captcha();
                    // captchaImg is known to exist at this point, and sessionId is read whatever
                    // its value.
                    captcha.sessionId = getJsonString(jsonres, "sessionId");
                    captcha.captchaImg = getJsonString(jsonres, "captchaImg");

                    result.data = captcha;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}
