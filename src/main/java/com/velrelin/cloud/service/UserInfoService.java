/*
 * Registers and checks user accounts: it passes a UserInfo through its eccrypt step, then queries
 * or writes UserInfoDao and closes the DAO's database afterwards.
 */
package com.velrelin.cloud.service;

import android.content.Context;

import com.velrelin.cloud.dao.UserInfoDao;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.UserInfo;

public class UserInfoService {
	
	static final String TAG = "UserInfoService";
	private UserInfoDao userInfoDao;

	public UserInfoService(Context context) {
		userInfoDao = new UserInfoDao(context);
	}

	public boolean save(UserInfo userInfo) {
		try {
			userInfo.eccrypt();
		} catch (Exception e) {
			return false;
		}
		// The duplicate check uses the username as eccrypt left it; a match closes the database
		// and refuses the save.
		if (userInfoDao.checkUsername(userInfo.username)){
			close();
			return false;
		}
		boolean flag = userInfoDao.saveInfo(userInfo);
		close();
		return flag;
	}

	public boolean login(UserInfo userInfo) {
		MyLog.v(TAG, "eccrypt before >> "+userInfo.username);
		try {
			userInfo.eccrypt();
		} catch (Exception e) {
			return false;
		}
		MyLog.v(TAG, "eccrypt after >> "+userInfo.username);
		boolean flag = userInfoDao.isHasInfo(userInfo.username,
				userInfo.password);
		close();
		return flag;
	}

	private void close() {
		userInfoDao.closeDb();
	}
}
