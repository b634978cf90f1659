/*
 * Account record with public fields. eccrypt replaces both fields in place with their
 * EncryptUtils.eccryptMD5 results, so a second call hashes the hashed values again.
 */
package com.velrelin.cloud.model;

import com.velrelin.cloud.util.EncryptUtils;

/**
 * 本地账号, 对应 user_info 表
 */
public class UserInfo {
    public String username;
    public String password;

    /** 用户名、密码换成各自的 MD5 */
    public void eccrypt() throws Exception {
        username = EncryptUtils.eccryptMD5(username);
        password = EncryptUtils.eccryptMD5(password);
    }
}
