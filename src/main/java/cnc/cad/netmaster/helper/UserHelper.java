/*
 * Keeps user accounts in the t_user table and brings them in line with the server. Login and
 * refresh call UserRequest and can fetch a Base64 avatar, which is stored as an image file. They
 * then update the local row with the same userid, or insert a new row, and publish the resulting
 * User to GlobalApp. Every database method opens the shared DBService database and closes it in a
 * finally block, so it is closed even when SQL throws. The lookups are built on queryUsers and
 * take its first row.
 */
package cnc.cad.netmaster.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.User;
import cnc.cad.netmaster.request.UserRequest;
import cnc.cad.netmaster.service.DBService;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.FileUtils;
import cnc.cad.netmaster.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class UserHelper {
    public static final String LOG_TAG = "UserHelper";
    /**
     * Shared database service taken from the application singleton; each method opens it and then
     * releases it through closeDatabase.
     */
    private DBService dbService = DBService.getInstance(GlobalApp.getInstance());

    /**
     * 保存用户信息
     */
    public long saveUser(User user) {
        // Stays -1 for a null user or when the insert throws, so callers can read -1 as nothing
        // saved.
        long id = -1;
        if (user != null) {
            ContentValues values = new ContentValues();
            values.put("userid", user.getUserId());
            values.put("username", user.getUserName());
            values.put("password", user.getPassword());
            values.put("nickname", user.getNickname());
            values.put("phone", user.getPhone());
            values.put("mail", user.getMail());
            values.put("social", user.getSocial());
            values.put("avatar", user.getAvatarPath());
            values.put("remark", user.getRemark());
            values.put("status", user.getStatus());
            values.put("token", user.getToken());
            values.put("emailStatus", user.getEmailStatus());
            LogUtil.logDebug(LOG_TAG, "saveUser");
            SQLiteDatabase db = dbService.openDatabase();
            try {
                // No check for an existing row with the same userid is made here; login and
                // refreshUser do that lookup first and only call saveUser when none is found.
                id = db.insert("t_user", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dbService.closeDatabase();
            }
        }
        return id;
    }

    /**
     * 按条件查询用户信息
     */
    public List<User> queryUsers(String selection, String[] selectionArgs) {
        // Created before the query and returned even on error, so callers get an empty list rather
        // than null when nothing matches or the query fails.
        List<User> userList = new ArrayList<User>();
        LogUtil.logDebug(LOG_TAG, "getUsers");
        SQLiteDatabase db = dbService.openDatabase();
        Cursor cursor = null;

        try {
            // A null column list reads every column; a null selection fetches all rows, and
            // selectionArgs fill its ? placeholders in order.
            cursor = db.query("t_user", null, selection, selectionArgs, null, null, null);
            // moveToFirst is false for an empty result, which skips the loop and leaves the list
            // empty.
            if (cursor.moveToFirst()) {
                do {
                    User user = new User();
                    user.setId(cursor.getInt(cursor.getColumnIndex("_id")));// 主键ID
                    user.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
                    user.setUserName(cursor.getString(cursor.getColumnIndex("username")));
                    user.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                    user.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
                    user.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                    user.setMail(cursor.getString(cursor.getColumnIndex("mail")));
                    user.setSocial(cursor.getString(cursor.getColumnIndex("social")));
                    user.setAvatarPath(cursor.getString(cursor.getColumnIndex("avatar")));
                    user.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
                    // status and emailStatus are read as shorts, matching the short values written
                    // elsewhere, such as 1 for a logged-in user and 0 after resetStatus.
                    user.setStatus(cursor.getShort(cursor.getColumnIndex("status")));
                    user.setToken(cursor.getString(cursor.getColumnIndex("token")));
                    user.setEmailStatus(cursor.getShort(cursor.getColumnIndex("emailStatus")));
                    userList.add(user);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure part-way through keeps the users already added, so the returned list can
            // be partial.
            e.printStackTrace();
        } finally {
            // The cursor is still null if db.query itself threw.
            if (cursor != null) {
                cursor.close();
            }
            dbService.closeDatabase();
        }
        return userList;
    }

    /**
     * 根据用户名查询用户信息
     */
    public User findUserByUsername(String username) {
        // Only the first match is used; if several rows share a username, which one comes first
        // depends on the query's row order.
        List<User> list = queryUsers(" username = ? ", new String[]{username});
        User user = null;
        if (list != null && list.size() > 0) {
            user = list.get(0);
        }
        return user;
    }

    /**
     * 更新用户信息
     */
    public void updateUser(ContentValues values, String userid) {
        LogUtil.logDebug(LOG_TAG, "updateUsers");
        SQLiteDatabase db = dbService.openDatabase();
        // Rows are matched by the server-side userid, not by the local _id; if nothing matches, no
        // row changes, and the count of updated rows is discarded.
        String whereClause = "userid=?";
        String[] whereArgs = {userid};

        try {
            // Only the columns present in values are changed; all other columns keep their stored
            // values.
            db.update("t_user", values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbService.closeDatabase();
        }
    }

    /**
     * 根据用户ID查找用户
     */
    public User getUserByUserId(String userId) {
        List<User> userList = queryUsers(" userid = ? ", new String[]{userId});
        User user = null;
        if (userList != null && userList.size() > 0) {
            user = userList.get(0);
        }
        return user;
    }

    /**
     * 根据用户名查找用户
     */
    public User getUserByUsername(String userName) {
        User user = null;
        // Unlike findUserByUsername, a null or empty name returns null without opening the
        // database.
        if (!TextUtils.isEmpty(userName)) {
            List<User> userList = queryUsers(" username = ? ", new String[]{userName});
            if (userList != null && userList.size() > 0) {
                user = userList.get(0);
            }
        }
        return user;
    }

    /**
     * 删除指定用户
     *
     * @param userId 用户ID
     */
    public int removeUser(String userId) {
        // Stays 0 when the delete throws; otherwise it holds the number of rows removed, which can
        // be above 1 if several rows share the userid.
        int effectLine = 0;
        String[] whereArgs = {userId};
        LogUtil.logDebug(LOG_TAG, "removeUser");
        SQLiteDatabase db = dbService.openDatabase();

        try {
            effectLine = db.delete("t_user", " userid = ? ", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbService.closeDatabase();
        }
        return effectLine;
    }

    /**
     * 将所有用户登录状态设置成未登录
     */
    private void resetStatus() {
        LogUtil.logDebug(LOG_TAG, "resetStatus");
        ContentValues values = new ContentValues();
        // 0 marks a user as logged out, the counterpart of the 1 written by login and refreshUser.
        values.put("status", (short) 0);
        SQLiteDatabase db = dbService.openDatabase();

        try {
            // A null whereClause makes the update apply to every row in t_user.
            db.update("t_user", values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbService.closeDatabase();
        }
    }

    /**
     * 用户信息刷新
     */
    public ApiResult<User> refreshUser(User sourceUser) {
        // Returned unchanged when sourceUser is null, so callers get an empty result and never
        // null.
        ApiResult<User> apiResult = new ApiResult<>();
        if (sourceUser != null) {
            UserRequest request = new UserRequest();
            // Logs in again using the stored userid and token; the server's reply decides whether
            // any local data is touched.
            apiResult = request.autoLogin(sourceUser.getUserId(), sourceUser.getToken());
            User user = apiResult.data;
            // A null data field leaves local storage and GlobalApp unchanged, while apiResult
            // still carries the server reply for the caller.
            if (user != null) {
                String avatar = request.downloadAvatar(user.getUserId()).data;
                String avatarPath;
                if (avatar != null && !avatar.equals("")) {
                    // The avatar arrives as Base64 text: it is decoded to bytes, turned into a
                    // bitmap and saved as a file keyed by the userid, and the returned path is
                    // what is stored.
                    byte[] bytes = CommonUtils.decodeBase64(avatar);
                    avatarPath = FileUtils.saveBitmap(user.getUserId(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                } else {
                    // An empty path is stored when there is no avatar, so an update overwrites any
                    // earlier avatar path.
                    avatarPath = "";
                }
                // The row is read again from the database so the merge starts from the stored
                // record, including its password and local _id, and not from the caller's copy.
                sourceUser = getUserByUserId(user.getUserId());
                if (sourceUser != null) {
                    sourceUser.setNickname(user.getNickname());
                    sourceUser.setMail(user.getMail());
                    sourceUser.setPhone(user.getPhone());
                    sourceUser.setToken(user.getToken());
                    sourceUser.setEmailStatus(user.getEmailStatus());
                    sourceUser.setStatus((short) 1);
                    // Only the fields refreshed from the server are written; username, password,
                    // social and remark keep their stored values.
                    ContentValues values = new ContentValues();
                    values.put("mail", user.getMail());
                    values.put("nickname", user.getNickname());
                    values.put("phone", user.getPhone());
                    values.put("token", user.getToken());
                    values.put("emailStatus", user.getEmailStatus());
                    values.put("status", (short) 1);
                    sourceUser.setAvatarPath(avatarPath);
                    values.put("avatar", avatarPath);
                    updateUser(values, sourceUser.getUserId());
                    user = sourceUser;
                } else {
                    // No local row exists for this userid, so the server's user is inserted as a
                    // new row.
                    user.setAvatarPath(avatarPath);
                    saveUser(user);
                }
                // GlobalApp gets the merged local copy after an update, or the server's object
                // after an insert.
                GlobalApp.getInstance().setUser(user);
            }
        }
        return apiResult;
    }

    /**
     * Logs in with username, password and captcha values, then merges the server's user into
     * t_user the same way refreshUser does. With saveAvatar false no avatar is downloaded: an
     * existing row keeps its stored avatar path, but a new row gets an empty one.
     */
    public ApiResult<User> login(User user, String vCode, String vCodeKey, boolean saveAvatar) {
        ApiResult<User> apiResult = new ApiResult<>();
        if (user != null) {
            UserRequest request = new UserRequest();
            apiResult = request.login(user.getUserName(), user.getPassword(), vCode, vCodeKey);
            // From here on, user is the server's reply and the caller's object is no longer used.
            user = apiResult.data;
            if (user != null) {
                //保存头像
                String avatar;
                String avatarPath;
                // The download inside the condition only runs when saveAvatar is true, because &&
                // stops at a false first operand; a null or empty download also leads to an empty
                // path.
                if (saveAvatar && !TextUtils.isEmpty(avatar = request.downloadAvatar(user.getUserId()).data)) {
                    byte[] bytes = CommonUtils.decodeBase64(avatar);
                    avatarPath = FileUtils.saveBitmap(user.getUserId(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                } else {
                    avatarPath = "";
                }
                //保存用户信息
                User sourceUser = getUserByUserId(user.getUserId());
                if (sourceUser != null) {
                    sourceUser.setNickname(user.getNickname());
                    sourceUser.setMail(user.getMail());
                    sourceUser.setPhone(user.getPhone());
                    sourceUser.setToken(user.getToken());
                    sourceUser.setEmailStatus(user.getEmailStatus());
                    sourceUser.setStatus((short) 1);
                    ContentValues values = new ContentValues();
                    values.put("mail", user.getMail());
                    values.put("nickname", user.getNickname());
                    values.put("phone", user.getPhone());
                    values.put("token", user.getToken());
                    values.put("emailStatus", user.getEmailStatus());
                    values.put("status", (short) 1);
                    // userid is written again with the same value that is used to match the row.
                    values.put("userid", user.getUserId());
                    if (saveAvatar) {
                        sourceUser.setAvatarPath(avatarPath);
                        values.put("avatar", avatarPath);
                    }
                    // Matched by the stored row's userid, which equals the server's userid because
                    // the row was found by that value.
                    updateUser(values, sourceUser.getUserId());
                    user = sourceUser;
                } else {
                    user.setAvatarPath(avatarPath);
                    saveUser(user);
                }
                GlobalApp.getInstance().setUser(user);
            }
        }
        return apiResult;
    }

    /**
     * Only forwards the call to UserRequest; the captcha is not stored.
     */
    public ApiResult<UserRequest.Captcha> fetchCaptcha(String sessionKey, int width, int height) {
        UserRequest request = new UserRequest();
        return request.getCaptcha(sessionKey, width, height);
    }

}
