/*
 * Stores the last login's name, password and login id in the private preferences file login.ini,
 * through a singleton created eagerly. init must be called with a Context before setLoginInfo or
 * getLoginIdentity, because both use the preferences field that init assigns.
 */
package com.velrelin.cloud.DB.sp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 上一次登录的账号、密码和 loginId; 退出登录时密码被清空
 */
public class LoginSp {

    private static final String FILE_NAME = "login.ini";
    private static final String KEY_LOGIN_NAME = "loginName";
    private static final String KEY_PWD = "pwd";
    private static final String KEY_LOGIN_ID = "loginId";

    private static LoginSp loginSp = new LoginSp();

    private SharedPreferences sharedPreferences;

    public static LoginSp instance() {
        return loginSp;
    }

    public void init(Context ctx) {
        sharedPreferences = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * apply writes all three values in one edit, commits them in memory at once and saves them to
     * disk in the background. A null pwd removes that key.
     */
    public void setLoginInfo(String userName, String pwd, long loginId) {
        sharedPreferences.edit()
                .putString(KEY_LOGIN_NAME, userName)
                .putString(KEY_PWD, pwd)
                .putLong(KEY_LOGIN_ID, loginId)
                .apply();
    }

    /**
     * 没有保存过账号时返回 null; 密码可能为空
     */
    public SpLoginIdentity getLoginIdentity() {
        // A missing or empty login name means no saved login, and the method returns null.
        String userName = sharedPreferences.getString(KEY_LOGIN_NAME, null);
        if (TextUtils.isEmpty(userName)) {
            return null;
        }
        // The password comes back null when it was never stored or was removed, and the login id
        // falls back to 0 when it is absent.
        return new SpLoginIdentity(userName, sharedPreferences.getString(KEY_PWD, null),
                sharedPreferences.getLong(KEY_LOGIN_ID, 0));
    }

    /**
     * An immutable snapshot of the three stored values; it does not change if the file is updated
     * later.
     */
    public static class SpLoginIdentity {
        private String loginName;
        private String pwd;
        private long loginId;

        public SpLoginIdentity(String loginName, String pwd, long loginId) {
            this.loginName = loginName;
            this.pwd = pwd;
            this.loginId = loginId;
        }

        public String getLoginName() {
            return loginName;
        }

        public String getPwd() {
            return pwd;
        }

        public long getLoginId() {
            return loginId;
        }
    }
}
