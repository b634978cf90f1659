/*
 * Runs user login and logout against the message server and holds the session state, publishing
 * each step as a sticky LoginEvent. login(userName, pwd) reuses the identity saved in LoginSp when
 * name and password match. Otherwise it stores the new credentials and marks them as changed. Both
 * paths, and relogin, end by asking the socket manager for server addresses. reqLoginMsgServer
 * sends the stored name and the MD5 of the stored password, so those must be set first. Its reply
 * goes through onRepMsgServerLogin to onLoginOk, which sets the session flags and persists
 * credentials only when they changed. logOut and onKickout end the session.
 */
package com.velrelin.cloud.shservice.manager;

import android.text.TextUtils;

import com.google.protobuf.CodedInputStream;
import com.velrelin.cloud.DB.DBInterface;
import com.velrelin.cloud.DB.entity.UserEntity;
import com.velrelin.cloud.DB.sp.LoginSp;
import com.velrelin.cloud.application.CustomApplication;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.protobuf.SHBaseDefine;
import com.velrelin.cloud.protobuf.SHLogin;
import com.velrelin.cloud.protobuf.helper.ProtoBuf2JavaBean;
import com.velrelin.cloud.shservice.callback.Packetlistener;
import com.velrelin.cloud.shservice.event.LoginEvent;
import com.velrelin.cloud.util.MD5Util;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class SHLoginManager extends SHManager {

    private String loginRegion;
    private String loginUserName;
    private String loginPwd;
    /**
     * Set to -1 by reset. It is replaced by the cached entity's peer id in login(identity) and by
     * the server's user id on a successful login.
     */
    private long loginId;
    private UserEntity loginInfo;

    //flag
    private boolean identityChanged  = false;
    private boolean isKickout = false;
    private boolean isPcOnline = false;
    /**
     * True after a cached local login or a server login success; cleared by logOut, by relogin
     * with missing credentials, and by reset.
     */
    private boolean everLogined = false;
    /**
     * Selects which success event onLoginOk posts; kept across relogin, cleared by logOut and
     * reset.
     */
    private boolean isLocalLogin = false;

    //event
    private LoginEvent loginStatus = LoginEvent.NONE;

    // reference
    SHSocketManager imSocketManager = SHSocketManager.instance();

    /**
     * Eagerly created shared instance returned by instance().
     */
    private static SHLoginManager inst = new SHLoginManager();

    public static SHLoginManager instance() {
        return inst;
    }

    public SHLoginManager() {
        MyLog.d("SHLoginManager", "login#creating SHLoginManager");
    }

    /**
     * Clears credentials, ids, flags and the recorded status without posting any event;
     * loginRegion is not touched.
     */
    @Override
    public void reset() {
        loginUserName=null;
        loginPwd=null;
        loginId=-1;
        loginInfo=null;
        identityChanged = false;
        isKickout = false;
        isPcOnline = false;
        everLogined = false;

        loginStatus = LoginEvent.NONE;
        isLocalLogin = false;
    }

    @Override
    public void doOnStart(){};

    /**
     * 登录事件
     */
    public void triggerEvent(LoginEvent event) {
        // Stores the event as the current login status, then posts it sticky so later subscribers
        // still see the last state.
        this.loginStatus = event;
        EventBus.getDefault().postSticky(event);
    }

    /**
     * Flags are cleared before the request, so a kickout or relogin after this point starts from a
     * logged-out state.
     */
    public void logOut() {
        MyLog.d("SHLoginManager", "login#logOut");
        MyLog.d("SHLoginManager", "login#stop reconnecting");
        everLogined = false;
        isLocalLogin = false;
        reqLoginOut(loginId);
    }

    private void reqLoginOut(long userId) {
        SHLogin.SHLogoutReq logoutReq = SHLogin.SHLogoutReq.newBuilder()
                .setUserId(userId)
                .setLogoutType(SHBaseDefine.UserStatType.USER_STATUS_OFFLINE)
                .build();
        // The logout request has no listener; any exception from sending is only logged.
        try {
            imSocketManager.sendRequest(logoutReq, 1, 261);
        } catch (Exception e) {
            MyLog.e("SHLoginManager", "#reqLoginOut#sendRequest error,cause by" + e.toString());
        }finally {
            // The finally block always runs. It keeps the saved name and id but stores a null
            // password, so the saved-identity shortcut in login(userName, pwd) no longer matches,
            // and it posts LOGIN_OUT even if sending failed.
            LoginSp.instance().setLoginInfo(loginUserName, null, loginId);
            MyLog.d("SHLoginManager", "login#send logout finish message");
            triggerEvent(LoginEvent.LOGIN_OUT);
        }
    }

    public void onRepLoginOut(SHLogin.SHLogoutRsp loginoutRsp) {
        loginoutRsp.getResultCode();
        MyLog.d("SHLoginManager", "login#send logout finish message");
    }


    /**
     *
     * 重新登录
     *
     */
    public void relogin() {
        // Relogin needs both name and password in memory. If either is empty, it posts
        // LOGIN_AUTH_FAILED and makes no network request.
        if (TextUtils.isEmpty(loginUserName) || TextUtils.isEmpty(loginPwd)) {
            MyLog.d("SHLoginManager", "reconnect#login#userName or loginPwd is null!!");
            everLogined = false;
            triggerEvent(LoginEvent.LOGIN_AUTH_FAILED);
        } else {
            MyLog.d("SHLoginManager", "reconnect#login#relogin");
            // 获取msf地址列表
            imSocketManager.reqMsgServerAddrs();
        }
    }

    /**
     *
     * 用户本地登录
     *
     */
    public void login(LoginSp.SpLoginIdentity loginIdentity) {
        // With no saved identity, it posts LOGIN_AUTH_FAILED and does not contact the server.
        if (loginIdentity == null) {
            triggerEvent(LoginEvent.LOGIN_AUTH_FAILED);
            return;
        }

        loginUserName= loginIdentity.getLoginName();
        loginPwd = loginIdentity.getPwd();

        // The identity came from storage, so a successful login has nothing new to persist.
        identityChanged = false;
        final long userId = loginIdentity.getLoginId();
        // The per-user database must be initialised with the Context from onStartIMManager before
        // the cached user can be read.
        DBInterface.instance().initDbHelp(ctx, userId);
        UserEntity local = DBInterface.instance().getByLoginId(userId);
        // On a cache hit, the app is declared logged in at once (LOCAL_LOGIN_SUCCESS), and loginId
        // comes from the cached entity's peer id. The server login still follows. On a miss,
        // loginId keeps its previous value until the server replies.
        if (local != null) {
            loginInfo= local;
            loginId = loginInfo.getPeerId();
            isLocalLogin = true;
            everLogined = true;
            triggerEvent(LoginEvent.LOCAL_LOGIN_SUCCESS);
        }
        //获取连接IM
        imSocketManager.reqMsgServerAddrs();
    }

    public void login(String userName, String pwd) {
        MyLog.d("SHLoginManager", "login#login -> userName: " + userName);
        LoginSp.SpLoginIdentity loginIdentity = LoginSp.instance().getLoginIdentity();
        // The shortcut is used only when the saved password is non-empty and both strings match
        // exactly. For example, with "user1"/"pw1" saved, login("user1", "pw2") falls through to
        // the new-credentials path.
        if ((loginIdentity != null) && (!TextUtils.isEmpty(loginIdentity.getPwd()))) {
            MyLog.d("SHLoginManager", "login#login -> userName: " + userName);
            if (loginIdentity.getPwd().equals(pwd) && loginIdentity.getLoginName().equals(userName)) {
                MyLog.d("SHLoginManager", "login#login -> userName:: " + userName);
                login(loginIdentity);
                return;
            }
        }
        MyLog.d("SHLoginManager", "login#login -> userName:> " + userName);
        // New credentials are held in memory; identityChanged makes onLoginOk write them to
        // LoginSp after the server accepts them.
        loginUserName= userName;
        loginPwd = pwd;
        identityChanged = true;
        // 获取msf地址列表
        imSocketManager.reqMsgServerAddrs();
    }

    public void reqLoginMsgServer() {
        triggerEvent(LoginEvent.LOGINING);
        // Only the MD5 digest is sent. The plain password stays in loginPwd for relogin and for
        // persisting.
        String desPwd = MD5Util.string2MD5(loginPwd);
        MyLog.d("SHLoginManager", "reqLoginMsgServer loginUserName:: "+loginUserName);
        SHLogin.SHLoginReq loginReq = SHLogin.SHLoginReq.newBuilder()
                .setUserName(loginUserName)
                .setPassword(desPwd)
                .setOnlineStatus(SHBaseDefine.UserStatType.USER_STATUS_ONLINE)
                .setClientType(SHBaseDefine.ClientType.CLIENT_TYPE_ANDROID)
                .setClientVersion("1.0.0")
                .build();
        // Parse errors, onFailed and onTimeout all post LOGIN_INNER_FAILED, which is kept separate
        // from the auth failure posted for rejected credentials.
        imSocketManager.sendRequest(loginReq, 1, 259, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                SHLogin.SHLoginRes loginResponse;
                try {
                    MyLog.d("SHLoginManager", "login success, " + response);
                    loginResponse = SHLogin.SHLoginRes.parseFrom((CodedInputStream) response);
                    onRepMsgServerLogin(loginResponse);
                } catch (IOException e) {
                    triggerEvent(LoginEvent.LOGIN_INNER_FAILED);
                    MyLog.e("SHLoginManager", "login failed,cause by " + e.getCause());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d("SHLoginManager", "login onFailed ");
                triggerEvent(LoginEvent.LOGIN_INNER_FAILED);
            }

            @Override
            public void onTimeout() {
                MyLog.d("SHLoginManager", "login onTimeout ");
                triggerEvent(LoginEvent.LOGIN_INNER_FAILED);
            }

        });
    }

    public void onRepMsgServerLogin(SHLogin.SHLoginRes loginResponse) {
        MyLog.d("SHLoginManager", "login#onRepMsgServerLogin loginRes: " + loginResponse);
        // Guard for a missing response, reported as an auth failure.
        if (null == loginResponse) {
            MyLog.e("SHLoginManager", "login#decode LoginResponse failed");
            triggerEvent(LoginEvent.LOGIN_AUTH_FAILED);
            return;
        }

        // 其余均定为：服务端错误
        SHBaseDefine.ResultType code = loginResponse.getResultCode();
        MyLog.d("SHLoginManager", "login#onRepMsgServerLogin code: " + code);
        switch (code) {
            // On success, the server's user info replaces loginId and loginInfo, overriding any
            // values taken from the local cache.
            case REFUSE_REASON_NONE: {
                loginResponse.getOnlineStatus();
                SHBaseDefine.UserInfo userInfo = loginResponse.getUserInfo();
                MyLog.d("SHLoginManager", "userInfo----1 : " + userInfo.getAvatarUrl());
                loginId = userInfo.getUserId();
                loginInfo= ProtoBuf2JavaBean.getUserEntity(userInfo);
                onLoginOk();
            }
            break;
            // Only this code maps to LOGIN_AUTH_FAILED; every other code falls to the default
            // branch and posts LOGIN_INNER_FAILED.
            case REFUSE_REASON_DB_VALIDATE_FAILED: {
                MyLog.e("SHLoginManager", "login#login msg server failed, result: " + code);
                triggerEvent(LoginEvent.LOGIN_AUTH_FAILED);
            }
            break;
            default: {
                MyLog.e("SHLoginManager", "login#login msg server inner failed, result: " + code);
                triggerEvent(LoginEvent.LOGIN_INNER_FAILED);
            }
        }
    }

    /**
     * Clears isKickout, so a new login ends a kicked-out state.
     */
    public void onLoginOk() {
        MyLog.d("SHLoginManager", "login#onLoginOk");
        everLogined = true;
        isKickout = false;

        MyLog.d("SHLoginManager","onLoginOk isLocalLogin = "+isLocalLogin);
        // If a cached local login was already announced, or an earlier server login in this
        // session set isLocalLogin, it posts LOCAL_LOGIN_MSG_SERVICE. Otherwise it posts LOGIN_OK
        // and sets the flag. So a first full login gives LOGIN_OK, and a later relogin without
        // logOut gives LOCAL_LOGIN_MSG_SERVICE.
        if (isLocalLogin) {
            triggerEvent(LoginEvent.LOCAL_LOGIN_MSG_SERVICE);
        } else {
            isLocalLogin = true;
            triggerEvent(LoginEvent.LOGIN_OK);
        }


        //更新缓存本次登录的用户信息
        if (identityChanged) {
            // The flag is cleared after saving, so later successes with the same credentials do
            // not rewrite LoginSp.
            LoginSp.instance().setLoginInfo(loginUserName, loginPwd, loginId);
            identityChanged = false;
        }
    }

    /**
     * 被踢
     */
    public void onKickout(SHLogin.SHKickUser shKickUser) {
        // isKickout is set first and survives logOut, since logOut does not clear it. The socket
        // is then disconnected, logOut still attempts its request and posts LOGIN_OUT, and finally
        // the application is notified through ctx, which onStartIMManager must already have set.
        MyLog.d("SHLoginManager", "login#onKickout-");
        shKickUser.getUserId();
        shKickUser.getKickReason();
        isKickout = true;
        imSocketManager.onMsgServerDisconn();
        SHLoginManager.instance().logOut();
        ((CustomApplication) ctx.getApplicationContext()).onKickout();
    }

    private void reqDeviceToken() {}


    public long getLoginId() {
        return loginId;
    }

    public void setLoginId(long loginId) {
        MyLog.d("SHLoginManager", "login#setLoginId -> loginId:" + loginId);
        this.loginId = loginId;
    }

    public boolean isEverLogined() {
        return everLogined;
    }

    public void setEverLogined(boolean everLogined) {
        this.everLogined = everLogined;
    }

    public UserEntity getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(UserEntity userInfo) {
        this.loginInfo = userInfo;
    }

    /**
     * The last event passed to triggerEvent, or NONE after reset.
     */
    public LoginEvent getLoginStatus() {
        return loginStatus;
    }

    public boolean isKickout() {
        return isKickout;
    }

    public void setKickout(boolean kickout) {
        this.isKickout = kickout;
    }


    public boolean isPcOnline() {
        return isPcOnline;
    }

    public void setPcOnline(boolean pcOnline) {
        this.isPcOnline = pcOnline;
    }

}
