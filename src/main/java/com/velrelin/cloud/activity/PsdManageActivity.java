/*
 * Lets a user reset or recover a password by phone or email: they pick a region, request a
 * verification code, then submit the code with a new password twice. Clicks check the form through
 * verify, which also stores the region's message-server address. The request then goes to the
 * bound service at once if the socket is connected; otherwise the pending step is saved in
 * operationType and server addresses are fetched first. Replies arrive as EventBus events, which
 * close the progress dialog, show toasts, start the code countdown run by mHandler, or finish on
 * success.
 */
package com.velrelin.cloud.activity;

import android.app.Activity;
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

import com.velrelin.cloud.DB.entity.UserEntity;
import com.velrelin.cloud.DB.sp.SystemConfigSp;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.adapter.SpinnerArrayAdapter;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.shservice.event.OtherEvent;
import com.velrelin.cloud.shservice.event.SocketEvent;
import com.velrelin.cloud.shservice.event.UserEvent;
import com.velrelin.cloud.shservice.manager.SHLoginManager;
import com.velrelin.cloud.shservice.manager.SHSocketManager;
import com.velrelin.cloud.shservice.service.SHService;
import com.velrelin.cloud.shservice.support.SHServiceConnector;
import com.velrelin.cloud.util.ResourceUtil;
import com.velrelin.cloud.util.ResoursesUIUtils;
import com.velrelin.cloud.value.Constant;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PsdManageActivity extends CustomActivity {

     private static final String TAG = "PsdManageActivity";


    //验证码倒计时时间
    private static final int VERIFY_CODE_TIME_LIMIT = 2;
    private static final int TOAST_SHOW_MESSAGE = 1;

    private EditText edtRegisterPhone = null;
    private EditText edtRegisterEmail = null;
    private EditText edtRegisterPsd1 = null;
    private EditText edtRegisterPsd2 = null;
    private EditText edtVerificationCode = null;
    private TextView tvGetVerificationCode = null;
    private TextView tvRegisterByPhone = null;
    private TextView tvRegisterByEmail = null;
    private ImageView ivPhoneLine = null;
    private ImageView ivEmailLine = null;
    private RelativeLayout rlRegisterPhone = null;
    private RelativeLayout rlRegisterEmail = null;
    private Spinner snRegisterRegion = null;
    private Button btnRegister = null;

    /**
     * 0 means the phone tab is active and 1 means the email tab. It chooses which field verify
     * requires and which contact getRegisterVerifyCode sends.
     */
    private int registerType = 0;
    /**
     * The request to replay once the socket connects: 1 fetches a code, 2 resets the password, and
     * -1 means nothing is pending. It is set only when a click finds the socket down.
     */
    private int operationType = -1;

    /**
     * Seconds left before another code may be requested; 0 means no countdown is running and the
     * get-code link is usable.
     */
    private int verifyTime = 0;
    /**
     * Starting value of verifyTime after a successful code request. One tick per second gives
     * about 90 seconds of lockout.
     */
    private int verifyTotalTime = 90;

    /**
     * Set by verify from the spinner (position 1 gives 1, position 2 gives 3); it keeps its last
     * value when validation stops early.
     */
    private int mRegionCode = 1;
    /**
     * Message-server addresses indexed by spinner position; verify copies the selected entry into
     * Constant.ACCESS_MSG_ADDRESS.
     */
    private String[] mRegionAddressUri = null;
    private InputMethodManager inputManager;
    /**
     * Null until the service connector reports a connection. The request helpers quietly do
     * nothing while it is null.
     */
    private SHService imService = null;
    /**
     * Copied from the RESET_TYPE intent extra; 1 with a live login means reset mode, any other
     * value means forgot-password mode.
     */
    private int  resetType =0;

    private SHServiceConnector shServiceConnector = new SHServiceConnector() {
        @Override
        public void onServiceDisconnected() {
            MyLog.d(TAG, "--onServiceDisconnected--");
        }

        @Override
        public void onSHServiceConnected() {
            MyLog.d(TAG, "--onSHServiceConnected--");
            // Only after this runs can getRegisterVerifyCode and doResetPsd reach the server.
            imService = shServiceConnector.getIMService();
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TOAST_SHOW_MESSAGE:
                    // The sender must put a String in msg.obj, or this cast fails.
                    String hintMessage = (String) msg.obj;
                    Toast.makeText(PsdManageActivity.this, hintMessage, Toast.LENGTH_SHORT).show();
                    break;
                case VERIFY_CODE_TIME_LIMIT:
                    // Each tick shows the remaining seconds, keeps the link disabled and dimmed,
                    // and reposts itself one second later. Starting from 90, it shows 90S down to
                    // 1S, and the 91st tick, at 0, restores the label and enables the link.
                    if (verifyTime > 0) {
                        tvGetVerificationCode.setText(verifyTime + "S");
                        tvGetVerificationCode.setEnabled(false);
                        tvGetVerificationCode.setAlpha(0.3f);
                        verifyTime--;
                        mHandler.sendEmptyMessageDelayed(VERIFY_CODE_TIME_LIMIT, 1000);
                    } else {
                        tvGetVerificationCode.setText(getString(R.string.personal_get_verification_code));
                        tvGetVerificationCode.setEnabled(true);
                        tvGetVerificationCode.setAlpha(1f);
                        verifyTime = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Callers pass 1 for a reset by a logged-in user; initData reads this value back from the
     * intent.
     */
    public  static void  launchActivity(Activity activity, int resetTyp){
          Intent intent  = new Intent();
          intent.setClass(activity,PsdManageActivity.class);
          intent.putExtra("RESET_TYPE",resetTyp);
          activity.startActivity(intent);
    }

    @Override
    protected void setContentView() {
        // Connecting to the service and registering for events here pairs with the disconnect and
        // unregister in onDestroy.
        setContentView(R.layout.activity_modify_psd, true);
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        shServiceConnector.connect(this);
        EventBus.getDefault().register(this);
        verifyTime= 0;
        // The screen opens on the email tab, so verify requires the email field until the phone
        // tab is chosen.
        registerType = 1;

    }

    @Override
    protected void initViews() {
        super.initViews();
        snRegisterRegion = (Spinner) findViewById(R.id.sn_register_region);
        edtRegisterPhone = (EditText) findViewById(R.id.edt_register_phone);
        edtRegisterEmail = (EditText) findViewById(R.id.edt_register_email);
        rlRegisterPhone = (RelativeLayout) findViewById(R.id.rl_register_phone);
        rlRegisterEmail = (RelativeLayout) findViewById(R.id.rl_register_email);
        edtRegisterPsd1 = (EditText) findViewById(R.id.edt_register_psd_1);
        edtRegisterPsd2 = (EditText) findViewById(R.id.edt_register_psd_2);
        edtVerificationCode = (EditText) findViewById(R.id.edt_verification_code);
        tvGetVerificationCode = (TextView) findViewById(R.id.tv_get_verification_code);
        tvRegisterByPhone = (TextView) findViewById(R.id.tv_register_by_phone);
        tvRegisterByEmail = (TextView) findViewById(R.id.tv_register_by_email);
        ivPhoneLine = (ImageView) findViewById(R.id.iv_phone_line);
        ivEmailLine = (ImageView) findViewById(R.id.iv_email_line);
        btnRegister = (Button) findViewById(R.id.btn_register);
        tvRegisterByPhone.setOnClickListener(onClickListener);
        tvRegisterByEmail.setOnClickListener(onClickListener);
        tvGetVerificationCode.setOnClickListener(onClickListener);
        btnRegister.setOnClickListener(onClickListener);
    }

    @Override
    protected void initData() {
        super.initData();
        mRegionAddressUri = getResources().getStringArray(R.array.RegionAddressUri);
        String[] regionStrArr = getResources().getStringArray(R.array.RegionItemArray);
        SpinnerArrayAdapter spinnerAdapter = new SpinnerArrayAdapter(this, regionStrArr);
        snRegisterRegion.setAdapter(spinnerAdapter);
        String region = ResourceUtil.getInstance(this).getCurrentRegion();
        // Regions other than US and JP select position 0, which verify rejects, so the user must
        // pick a region before either request goes out.
        if ("US".equals(region)) {
            snRegisterRegion.setSelection(1);
        } else if ("JP".equals(region)) {
            snRegisterRegion.setSelection(2);
        } else {
            snRegisterRegion.setSelection(0);
        }
        resetType=  getIntent().getIntExtra("RESET_TYPE",0);
        MyLog.d(TAG,"resetType = " + resetType);
        // Reset mode needs both the flag and a live login. The account's real name is put in the
        // email field and locked, so the user only fills in the code and passwords.
        if (resetType == 1&& isLogin()){
            UserEntity userInfo = SHLoginManager.instance().getLoginInfo();
            MyLog.d(TAG,"getRealName = " + userInfo.getRealName() + " = " + userInfo.getEmail());
            edtRegisterEmail.setText(userInfo.getRealName());
            edtRegisterEmail.setFocusable(false);
            edtVerificationCode.requestFocus();
            setToolbarTitle(R.string.ui_setting_reset_psd);
        }else{
            setToolbarTitle(R.string.ui_setting_forget_psd);
        }
        MyLog.d(TAG,"--initData--> ");
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    private void getRegisterVerifyCode(){
         // verify(1) runs again here, so the region address is stored again and the contact field
         // is checked again. This also happens when the call is replayed after a socket
         // connection.
         if(imService != null && verify(1)){
             // Only the contact for the active tab is sent and the other is left empty; the
             // country code "86" is fixed whatever region is selected.
             String phone = registerType == 0 ? edtRegisterPhone.getText().toString() : "";
             String email = registerType == 0 ? "" : edtRegisterEmail.getText().toString();
             imService.getOtherManager().reqGetVerifyCode(0, 2, registerType, "86", phone, email);
         }
    }
    private void isVerifyCode(){
         if(imService != null){
          String verfyCode  = edtVerificationCode.getText().toString();
          String phone = edtRegisterPhone.getText().toString();
          imService.getOtherManager().reqVerifyCodeIsValid(0, 0, "86",phone, "", verfyCode);
         }
    }

    private void  doResetPsd(){
        // This repeats the full form check because the call may be replayed later from the
        // socket-connected event, after the fields could have changed.
        if(!verify(2)){
            return;
        }

        if(imService != null){
            String phone = edtRegisterPhone.getText().toString();
            String email = edtRegisterEmail.getText().toString();
            String psd2 = edtRegisterPsd2.getText().toString();
            String verfyCode  = edtVerificationCode.getText().toString();
            // Both phone and email are sent together with registerType. Only the confirmation
            // password is sent, which verify has already made equal to the first.
            imService.getUserManager().reqResetPsd(0,registerType,"86",phone,email,psd2,verfyCode);
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_register_by_phone:
                    // Switching tabs clears the code and both password fields, but leaves the
                    // phone and email text as it was.
                    registerType = 0;
                    rlRegisterPhone.setVisibility(View.VISIBLE);
                    rlRegisterEmail.setVisibility(View.GONE);
                    edtVerificationCode.setText("");
                    edtRegisterPsd1.setText("");
                    edtRegisterPsd2.setText("");
                    tvRegisterByPhone.setTextColor(getResources().getColor(R.color.T1));
                    ivPhoneLine.setBackgroundColor(getResources().getColor(R.color.T1));
                    tvRegisterByEmail.setTextColor(getResources().getColor(R.color.T2));
                    ivEmailLine.setBackgroundColor(getResources().getColor(R.color.T2));
                    break;
                case R.id.tv_register_by_email:
                    registerType = 1;
                    rlRegisterPhone.setVisibility(View.GONE);
                    rlRegisterEmail.setVisibility(View.VISIBLE);
                    edtVerificationCode.setText("");
                    edtRegisterPsd1.setText("");
                    edtRegisterPsd2.setText("");
                    tvRegisterByPhone.setTextColor(getResources().getColor(R.color.T2));
                    ivPhoneLine.setBackgroundColor(getResources().getColor(R.color.T2));
                    tvRegisterByEmail.setTextColor(getResources().getColor(R.color.T1));
                    ivEmailLine.setBackgroundColor(getResources().getColor(R.color.T1));
                    break;
                case R.id.tv_get_verification_code:
                    MyLog.d(TAG,"isSocketConnect == " + SHSocketManager.instance().isSocketConnect());
                    inputManager.hideSoftInputFromWindow(tvGetVerificationCode.getWindowToken(), 0);
                    // A request is only possible while no countdown is running (verifyTime 0) and
                    // the region and contact pass. The dialog is shown before the
                    // connected/disconnected branch, so both paths rely on a later event to hide
                    // it.
                    if (verifyTime == 0 && verify(1)) {
                         showProgressDialog(getString(R.string.get_verify_code_connecting), true);
                        if (SHSocketManager.instance().isSocketConnect()) {
                            getRegisterVerifyCode();
                            return;
                        }
                        // Not connected: remember the step, then ask for server addresses; the
                        // CONNECT_MSG_SERVER_SUCCESS event replays it.
                        operationType = 1;
                        SHSocketManager.instance().reqMsgServerAddrs();
                    }
                    break;
                case R.id.btn_register:
                    inputManager.hideSoftInputFromWindow(btnRegister.getWindowToken(), 0);
                    if (verify(2)) {
                        showProgressDialog(getString(R.string.setting_modifying),true);
                        if (SHSocketManager.instance().isSocketConnect()) {
                            doResetPsd();
                            return;
                        }
                        // As with the code request, the reset is postponed until the
                        // socket-connected event calls doResetPsd.
                        operationType = 2;
                        SHSocketManager.instance().reqMsgServerAddrs();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * type 1 checks only the region and the contact field for the active tab; type 2 also needs
     * the code and two equal, non-empty passwords. The first failure shows a toast and returns
     * false.
     */
    private boolean verify(int type) {
        String phone = edtRegisterPhone.getText().toString();
        String email = edtRegisterEmail.getText().toString();
        String mPassword1 = edtRegisterPsd1.getText().toString();
        String mPassword2 = edtRegisterPsd2.getText().toString();
        String verifyCode = edtVerificationCode.getText().toString();
        MyLog.d(TAG,"registerPhone => " + phone + "    registerEmail = " + email);
         // Spinner position 0 is treated as no region chosen. It fails before any address is
         // stored or any field is checked.
         if (snRegisterRegion.getSelectedItemPosition() == 0) {
                showToast(getString(R.string.error_region_required));
                return false;
            } else if (snRegisterRegion.getSelectedItemPosition() == 1) {
                 mRegionCode = 1;
            }else if (snRegisterRegion.getSelectedItemPosition() == 2) {
                mRegionCode = 3;
            }
            // A side effect of validation: the selected server address is written to the shared
            // constant and saved in SystemConfigSp before the contact fields are checked.
            Constant.ACCESS_MSG_ADDRESS = mRegionAddressUri[snRegisterRegion.getSelectedItemPosition()];
            MyLog.d(TAG,"ACCESS_MSG_ADDRESS = " + Constant.ACCESS_MSG_ADDRESS + "  / " + snRegisterRegion.getSelectedItemPosition());
            SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, Constant.ACCESS_MSG_ADDRESS);

        if (registerType == 0) {
            if (TextUtils.isEmpty(phone)) {
                showToast(getString(R.string.error_phone_required));
                edtRegisterPhone.requestFocus();
                return false;
            }
        } else {
            if (TextUtils.isEmpty(email)) {
                showToast(getString(R.string.error_email_required));
                edtRegisterEmail.requestFocus();
                return false;
            }
        }

        // Code requests stop here, since the code and new passwords are not entered until later.
        if(type== 1){
            return  true;
        }

        if (TextUtils.isEmpty(verifyCode)) {
            showToast(getString(R.string.error_verify_code_required));
            return false;
        }

        if (TextUtils.isEmpty(mPassword1)) {
            showToast(getString(R.string.error_pwd_required));
            edtRegisterPsd1.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(mPassword2)) {
            showToast(getString(R.string.error_confirm_pwd_required));
            edtRegisterPsd2.requestFocus();
            return false;
        }

        // Exact, case-sensitive comparison; for example, "abc" and "abc " count as different.
        if (!mPassword1.equals(mPassword2)) {
            showToast(getString(R.string.error_pwd_different));
            return false;
        }

        return true;
    }

    /**
     * Any reset failure shows the same generic message; the event's detail is only logged.
     */
    private void onResetPsdFailure(UserEvent event) {
        MyLog.e(TAG,"onRegisterError -> errorCode:" + event.getEvent());
        String errorTip = getString(R.string.modify_fail);
        MyLog.d(TAG, "errorTip:" + errorTip);
        showToast(errorTip);
        hideProgressDialog();
    }

    private void onSocketFailure(SocketEvent event) {
        MyLog.e(TAG,"onLoginError -> errorCode:," + event.name());
        // ResoursesUIUtils maps the socket event to a string resource, so each failure type gets
        // its own message.
        String errorTip = getString(ResoursesUIUtils.getSocketErrorTip(event));
        MyLog.d(TAG, "errorTip:" + errorTip);
        showToast(errorTip);
        hideProgressDialog();
   }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending tick stops the handler from touching views after destroy and from
        // rescheduling itself.
        verifyTime = 0;
        if (mHandler.hasMessages(VERIFY_CODE_TIME_LIMIT)) {
            mHandler.removeMessages(VERIFY_CODE_TIME_LIMIT);
        }

        shServiceConnector.disconnect(this);
        EventBus.getDefault().unregister(this);
    }

    /**
     * -----------------------event 事件驱动 -------------------………………
     */

    @Subscribe
    @SuppressWarnings("unused")
    public void onEventMainThread(SocketEvent event) {
        // Failures to get addresses or to connect close the dialog. On success the saved step is
        // replayed once and then cleared to -1, so a later reconnect does not send it again.
        switch (event) {
            case REQ_MSG_SERVER_ADDRS_FAILED:
            case CONNECT_MSG_SERVER_FAILED:
                onSocketFailure(event);
                break;
            case CONNECT_MSG_SERVER_SUCCESS:
                MyLog.d(TAG,"operationType = " + operationType);
                if (operationType == 1) {
                    getRegisterVerifyCode();
                } else if (operationType == 2 ) {
                    doResetPsd();
                }
                operationType = -1;
                break;
            default:
                break;
        }
    }
    /**
     * Success closes the screen after the toast; failure keeps the form so the user can retry.
     */
    @Subscribe
    @SuppressWarnings("unused")
    public void onEventMainThread(UserEvent event) {
        MyLog.d(TAG,"UserEvent = " + event.getEvent());
        switch (event.getEvent()) {
            case RESET_PSD_OK:
                showToast(getString(R.string.modify_success));
                hideProgressDialog();
                finish();
                break;
            case RESET_PSD_FAIL:
                onResetPsdFailure(event);
                break;
            default:
                break;
        }
    }
    /**
     * Only GET_VERIFY_CODE_OK starts the countdown. A failure, or an account already registered,
     * hides the dialog and leaves the link usable at once.
     */
    @Subscribe
    @SuppressWarnings("unused")
    public void onEventMainThread(OtherEvent event) {
        MyLog.d(TAG,"OtherEvent = " + event.getEvent());
        switch (event.getEvent()) {
            case GET_VERIFY_CODE_OK:
                verifyTime = verifyTotalTime;
                mHandler.sendEmptyMessage(VERIFY_CODE_TIME_LIMIT);
                showToast(getString(R.string.personal_request_verify_code_success));
                hideProgressDialog();
                break;
            case GET_VERIFY_CODE_FAIL:
                showToast(getString(R.string.personal_request_verify_code_fail));
                hideProgressDialog();
                break;
            case GET_VERIFY_CODE_HAS_REGISTER:
                showToast(getString(R.string.personal_account_has_register));
                hideProgressDialog();
                break;
             default:
                break;
        }
    }

    /**
     * Needs both a connected socket and non-null login info; the first lookup is used only for
     * logging.
     */
    private boolean isLogin(){
        UserEntity userInfo = SHLoginManager.instance().getLoginInfo();
        MyLog.d(TAG,"userInfo = "+ userInfo);
        return SHSocketManager.instance().isSocketConnect() &&  SHLoginManager.instance().getLoginInfo() != null;
    }

}
