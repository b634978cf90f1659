/*
 * Drives the sign-in screen, where the user picks a region and logs in by phone or email, or a
 * stored identity logs in automatically. setContentView decides whether auto login is allowed,
 * binds SHService and registers for events. When the service connects and a stored identity has a
 * password, a delayed uiHandler message starts the login. A button login goes through
 * attemptLogin, which stores the region's server address and calls the login manager. Results
 * arrive as LoginEvent and SocketEvent: a message-server connection continues a button login
 * through reqLoginMsgServer, success closes the screen, and failures show a tip and close the
 * progress dialog.
 */
package com.velrelin.cloud.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velrelin.cloud.DB.sp.LoginSp;
import com.velrelin.cloud.DB.sp.SystemConfigSp;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.adapter.SpinnerArrayAdapter;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.shservice.event.LoginEvent;
import com.velrelin.cloud.shservice.event.SocketEvent;
import com.velrelin.cloud.shservice.manager.SHLoginManager;
import com.velrelin.cloud.shservice.service.SHService;
import com.velrelin.cloud.shservice.support.SHServiceConnector;
import com.velrelin.cloud.util.ResourceUtil;
import com.velrelin.cloud.util.ResoursesUIUtils;
import com.velrelin.cloud.value.Constant;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LoginActivity extends CustomActivity {

    private static final String TAG = "LoginActivity";

    /**
     * Set in onSHServiceConnected and null until the service binds; each login path checks it
     * before use.
     */
    private SHService imService;
    private EditText edtLoginPhone = null;
    private EditText edtLoginEmail = null;
    private EditText edtLoginPsd = null;
    private TextView tvToRegister = null;
    private TextView tvForgetPsd = null;
    private Button btnLogin = null;
    private TextView tvLoginByPhone = null;
    private TextView tvLoginByEmail = null;
    private ImageView ivPhoneLine = null;
    private ImageView ivEmailLine = null;
    private RelativeLayout rlLoginPhone = null;
    private RelativeLayout rlLoginEmail = null;
    private Spinner snLoginRegion = null;

    /**
     * Decided once from the launching intent, before the service connects; false when the intent
     * passes login_not_auto=true.
     */
    private boolean autoLogin = false;
    /**
     * Set on the first success event. After that, login and socket failures are ignored, so a late
     * error cannot raise a toast.
     */
    private boolean loginSuccess = false;
    /**
     * 0 means phone login and 1 means email; it chooses which name field attemptLogin reads.
     */
    private int loginType = 0;
    private InputMethodManager inputManager;

    /**
     * Holds 1 while a button-started login waits for the message-server connection. The next
     * CONNECT_MSG_SERVER_SUCCESS resets it to -1, so only that one event triggers
     * reqLoginMsgServer.
     */
    private int operationType = -1;

    /**
     * Server address for each spinner position; it must line up index by index with
     * RegionItemArray, because attemptLogin reads it with the selected position.
     */
    private String[] mRegionAddressUri = null;

    /**
     * Message codes for uiHandler: 101 runs a login with a stored identity, and 102 finishes the
     * screen after success.
     */
    private static final int LOGIN_FAIL_SHOW_LOGIN_PAGE = 101;
    private static final int LOGIN_SUCCESS = 102;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_login, true);

        setToolbarTitle(R.string.personal_login);

        // Email mode is the default on first display.
        loginType = 1;

        inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        MyLog.d(TAG, "login#onCreate--->>");
        // The config store is initialised before its first read, and a missing LOGINSERVER is
        // filled with the current Constant.ACCESS_MSG_ADDRESS.
        SystemConfigSp.instance().init(getApplicationContext());
        if (TextUtils.isEmpty(SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER))) {
            SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, Constant.ACCESS_MSG_ADDRESS);
        }

        // autoLogin must be decided before connect, because onSHServiceConnected reads it.
        initAutoLogin();
        shServiceConnector.connect(this);
        // Pairs with the unregister in onDestroy; from here on the @Subscribe methods receive
        // LoginEvent and SocketEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initViews() {
        super.initViews();

        edtLoginPhone = (EditText) findViewById(R.id.edt_login_phone);
        edtLoginEmail = (EditText) findViewById(R.id.edt_login_email);
        rlLoginPhone = (RelativeLayout) findViewById(R.id.rl_login_phone);
        rlLoginEmail = (RelativeLayout) findViewById(R.id.rl_login_email);
        edtLoginPsd = (EditText) findViewById(R.id.edt_login_psd);
        snLoginRegion = (Spinner) findViewById(R.id.sn_login_region);
        tvLoginByPhone = (TextView) findViewById(R.id.tv_login_by_phone);
        tvLoginByEmail = (TextView) findViewById(R.id.tv_login_by_email);
        ivPhoneLine = (ImageView) findViewById(R.id.iv_phone_line);
        ivEmailLine = (ImageView) findViewById(R.id.iv_email_line);
        tvToRegister = (TextView) findViewById(R.id.tv_to_register);
        tvForgetPsd = (TextView) findViewById(R.id.tv_forget_psd);
        btnLogin = (Button) findViewById(R.id.btn_login);

        tvLoginByPhone.setOnClickListener(onClickListener);
        tvLoginByEmail.setOnClickListener(onClickListener);
        tvToRegister.setOnClickListener(onClickListener);
        tvForgetPsd.setOnClickListener(onClickListener);
        btnLogin.setOnClickListener(onClickListener);
    }

    @Override
    protected void initData() {
        super.initData();

        MyLog.d(TAG, "--initData-- ");

        mRegionAddressUri = getResources().getStringArray(R.array.RegionAddressUri);
        String[] regionlist = getResources().getStringArray(R.array.RegionItemArray);// 区域列表
        SpinnerArrayAdapter spinnerArrayAdapter = new SpinnerArrayAdapter(this, regionlist);
        snLoginRegion.setAdapter(spinnerArrayAdapter);

        // Maps the device region to a spinner row: "US" gives 1, "JP" gives 2 and anything else
        // gives 0. attemptLogin rejects row 0 until the user picks a region.
        String currentRegion = ResourceUtil.getInstance(this).getCurrentRegion();
        if ("US".equals(currentRegion)) {
            snLoginRegion.setSelection(1);
        } else if ("JP".equals(currentRegion)) {
            snLoginRegion.setSelection(2);
        } else {
            snLoginRegion.setSelection(0);
        }

        // A saved login name prefills the email field and moves focus to the password.
        LoginSp.SpLoginIdentity spLoginIdentity = LoginSp.instance().getLoginIdentity();
        if (null != spLoginIdentity) {
            MyLog.d(TAG, "--spLoginIdentity-- " + spLoginIdentity.getLoginName());
            if (!TextUtils.isEmpty(spLoginIdentity.getLoginName())) {
                edtLoginEmail.setText(spLoginIdentity.getLoginName());

                edtLoginPsd.requestFocus();
            }
        }
        MyLog.d(TAG, "--initData-- " + ResourceUtil.getInstance(this).getCurrentRegion() + "/" + snLoginRegion.getSelectedItemPosition());
    }

    /**
     * Schedules LOGIN_FAIL_SHOW_LOGIN_PAGE with the identity 500 ms later; uiHandler then logs in
     * with it.
     */
    private void handleGotLoginIdentity(LoginSp.SpLoginIdentity loginIdentity) {
        MyLog.d(TAG, "login#handleGotLoginIdentity");
        Message loginMsg = new Message();
        loginMsg.what = LOGIN_FAIL_SHOW_LOGIN_PAGE;
        loginMsg.obj = loginIdentity;
        uiHandler.sendMessageDelayed(loginMsg, 500);
    }

    private void initAutoLogin() {
        MyLog.d(TAG, "login#initAutoLogin");
        autoLogin = shouldAutoLogin();
    }

    /**
     * Auto login stays on unless the intent carries login_not_auto=true; a null intent also leaves
     * it on.
     */
    private boolean shouldAutoLogin() {
        Intent intent = getIntent();
        if (intent != null) {
            boolean notAutoLogin = intent.getBooleanExtra("login_not_auto", false);
            MyLog.d(TAG, "login#notAutoLogin:" + notAutoLogin);
            if (notAutoLogin) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the service binding and the EventBus registration made in setContentView.
        shServiceConnector.disconnect(this);
        EventBus.getDefault().unregister(this);
    }

    private SHServiceConnector shServiceConnector = new SHServiceConnector() {
        @Override
        public void onServiceDisconnected() {
            MyLog.d(TAG, "onServiceDisconnected");
        }

        // Auto login needs a bound service, its login manager and store, and a stored identity
        // with a non-empty password. Otherwise at most the name is filled in and the user logs in
        // by hand.
        @Override
        public void onSHServiceConnected() {
            MyLog.d(TAG, "login#onSHServiceConnected");
            imService = shServiceConnector.getIMService();
            try {
                if (!autoLogin) {
                    return;
                }
                if (imService != null) {

                    SHLoginManager loginManager = imService.getLoginManager();
                    LoginSp loginSp = imService.getLoginSp();

                    MyLog.d(TAG, "loginManager:" + loginManager + "     loginSp::" + loginSp);
                    if (loginManager != null && loginSp != null) {
                        LoginSp.SpLoginIdentity loginIdentity = loginSp.getLoginIdentity();
                        if (loginIdentity != null) {
                            edtLoginPhone.setText(loginIdentity.getLoginName());
                            if (!TextUtils.isEmpty(loginIdentity.getPwd())) {
                                edtLoginPsd.setText(loginIdentity.getPwd());
                                MyLog.d(TAG, "--handleGotLoginIdentity--");
                                handleGotLoginIdentity(loginIdentity);
                                return;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception during the lookup is only logged and leaves the form for manual
                // entry.
                MyLog.d(TAG, "loadIdentity failed");
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.tv_login_by_phone:
                    // Switching mode shows only that mode's name field and clears the password;
                    // colour T1 marks the active tab and T2 the inactive one.
                    loginType = 0;
                    rlLoginPhone.setVisibility(View.VISIBLE);
                    rlLoginEmail.setVisibility(View.GONE);
                    edtLoginPsd.setText("");

                    tvLoginByPhone.setTextColor(getResources().getColor(R.color.T1));
                    ivPhoneLine.setBackgroundColor(getResources().getColor(R.color.T1));
                    tvLoginByEmail.setTextColor(getResources().getColor(R.color.T2));
                    ivEmailLine.setBackgroundColor(getResources().getColor(R.color.T2));
                    break;
                case R.id.tv_login_by_email:
                    loginType = 1;
                    rlLoginPhone.setVisibility(View.GONE);
                    rlLoginEmail.setVisibility(View.VISIBLE);
                    edtLoginPsd.setText("");

                    tvLoginByPhone.setTextColor(getResources().getColor(R.color.T2));
                    ivPhoneLine.setBackgroundColor(getResources().getColor(R.color.T2));
                    tvLoginByEmail.setTextColor(getResources().getColor(R.color.T1));
                    ivEmailLine.setBackgroundColor(getResources().getColor(R.color.T1));
                    break;
                case R.id.tv_to_register:
                    IntentBuilder.startActivity(LoginActivity.this, RegisterActivity.class);
                    break;
                case R.id.tv_forget_psd:
                    PsdManageActivity.launchActivity(LoginActivity.this, 0);
                    break;
                case R.id.btn_login:

                    // Hides the keyboard before the progress dialog appears.
                    inputManager.hideSoftInputFromWindow(edtLoginPsd.getWindowToken(), 0);

                    // Marks this as a user-started login so that a later
                    // CONNECT_MSG_SERVER_SUCCESS continues it.
                    operationType = 1;

                    attemptLogin();

                    break;
            }

        }
    };

    /**
     * Checks region, password and name, then hands the trimmed values to the login manager; the
     * outcome comes back later as events.
     */
    public void attemptLogin() {

        String loginPhone = edtLoginPhone.getText().toString();
        String loginEmail = edtLoginEmail.getText().toString();
        String mPassword = edtLoginPsd.getText().toString();

        MyLog.d(TAG, "loginPhone = " + loginPhone + "     loginEmail = " + loginEmail);

        // Row 0 means no region has been chosen.
        if (snLoginRegion.getSelectedItemPosition() == 0) {
            showToast(getString(R.string.error_region_required));
            return;
        }

        // 设置数据请求地务信息，以切换记忆
        Constant.ACCESS_MSG_ADDRESS = mRegionAddressUri[snLoginRegion.getSelectedItemPosition()];
        MyLog.d(TAG, "ACCESS_MSG_ADDRESS = " + Constant.ACCESS_MSG_ADDRESS + "  / " + snLoginRegion.getSelectedItemPosition());

        // The chosen address is saved to the static Constant and to the LOGINSERVER config before
        // the fields are checked, so it changes even when the login is then cancelled.
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, Constant.ACCESS_MSG_ADDRESS);

        // Each check runs and each failing one shows its own toast. The last failing field gets
        // focus, so with both fields empty the name field wins over the password.
        boolean cancel = false;
        View focusView = null;

        // 密码
        if (TextUtils.isEmpty(mPassword)) {
            focusView = edtLoginPsd;
            showToast(getString(R.string.error_pwd_required));
            cancel = true;
        }

        String mPhone = "";
        if (loginType == 0) {
            // 手机号 校验
            mPhone = loginPhone;
            if (TextUtils.isEmpty(mPhone)) {
                focusView = edtLoginPhone;
                showToast(getString(R.string.error_name_required));
                cancel = true;
            }
        } else {
            // 邮箱 校验
            mPhone = loginEmail;
            if (TextUtils.isEmpty(mPhone)) {
                focusView = edtLoginEmail;
                showToast(getString(R.string.error_name_required));
                cancel = true;
            }
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            MyLog.d(TAG, "imService = " + imService);

            // If the service is not bound yet, the click does nothing and no dialog is shown.
            if (imService != null) {
                // login
                showProgressDialog(getString(R.string.login_connecting), true);

                // 去除收尾两端的空格
                mPhone = mPhone.trim();
                mPassword = mPassword.trim();
                imService.getLoginManager().login(mPhone, mPassword);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Success events close the screen; failure events show a tip only if no success has been seen.
     */
    @Subscribe
    public void onEventMainThread(LoginEvent event) {
        MyLog.d(TAG, "LoginEvent = " + event);
        switch (event) {
            case LOGIN_OK:
            case LOCAL_LOGIN_SUCCESS:
                onLoginSuccess();
                break;
            case LOGIN_AUTH_FAILED:
            case LOGIN_INNER_FAILED:
                if (!loginSuccess) {
                    onLoginFailure(event);
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onEventMainThread(SocketEvent event) {
        switch (event) {
            case CONNECT_MSG_SERVER_FAILED:
            case REQ_MSG_SERVER_ADDRS_FAILED:
                // connect message server failed/req message server address failed, prohibit the login operation
                if (!loginSuccess) {
                    onSocketFailure(event);
                }
                break;
            case CONNECT_MSG_SERVER_SUCCESS:

                // Continues a login only when the button set operationType to 1; connections from
                // other causes go no further.
                MyLog.d(TAG, "operationType = " + operationType);
                // connect message server success, go on login process
                if (operationType == 1) {
                    SHLoginManager.instance().reqLoginMsgServer();
                }

                // Reset after every connect event, so one click drives at most one
                // reqLoginMsgServer.
                operationType = -1;

                break;
        }
    }

    private void onLoginSuccess() {
        MyLog.d(TAG, "onLoginSuccess");

        // Set before posting so that failure events arriving afterwards are ignored.
        loginSuccess = true;

        // Routed through uiHandler so the toast and finish run on the main thread, whatever thread
        // delivered the event.
        uiHandler.sendEmptyMessage(LOGIN_SUCCESS);
    }

    private void onLoginFailure(LoginEvent event) {
        MyLog.e(TAG, "onLoginError -> errorCode:" + event.name());
        // ResoursesUIUtils maps the event to a string resource id, and closing the progress dialog
        // lets the user try again.
        String errorTip = getString(ResoursesUIUtils.getLoginErrorTip(event));
        MyLog.d(TAG, "errorTip:" + errorTip);
        showToast(errorTip);
        hideProgressDialog();
    }

    private void onSocketFailure(SocketEvent event) {
        MyLog.e(TAG, "onLoginError -> errorCode:," + event.name());
        String errorTip = getString(ResoursesUIUtils.getSocketErrorTip(event));
        MyLog.d(TAG, "errorTip:" + errorTip);
        showToast(errorTip);
        hideProgressDialog();
    }

    /**
     * Created with the activity, so it runs on the main thread's looper.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOGIN_FAIL_SHOW_LOGIN_PAGE:

                    MyLog.d(TAG, "login#start auto login");
                    LoginSp.SpLoginIdentity loginIdentity = (LoginSp.SpLoginIdentity) msg.obj;
                    // Without a bound service, the delayed auto login is dropped.
                    if (imService != null) {
                        imService.getLoginManager().login(loginIdentity);
                    }

                    break;
                case LOGIN_SUCCESS:
                    Toast.makeText(LoginActivity.this, getString(R.string.ui_login_success), Toast.LENGTH_SHORT).show();

                    hideProgressDialog();
                    finish();
                    break;
            }
        }

    };
}
