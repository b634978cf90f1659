/*
 * Drives a registration screen where the user picks a region, enters a phone number or an email
 * address, requests a verification code, and then submits two passwords with that code. Clicks
 * validate input through verify. They then either call the bound SHService managers at once or,
 * when the socket is down, record the pending step in operationType and ask SHSocketManager for
 * server addresses, so that CONNECT_MSG_SERVER_SUCCESS replays it later. Results arrive as
 * EventBus events on the onEventMainThread methods, which show toasts, close the progress dialog,
 * start the 90-second resend countdown driven by mHandler, or finish the activity. setContentView
 * binds the service and registers for events, and onDestroy undoes both.
 */
package com.velrelin.cloud.activity;

import android.content.Context;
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

import com.velrelin.cloud.DB.sp.SystemConfigSp;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.adapter.SpinnerArrayAdapter;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.shservice.event.OtherEvent;
import com.velrelin.cloud.shservice.event.SocketEvent;
import com.velrelin.cloud.shservice.event.UserEvent;
import com.velrelin.cloud.shservice.manager.SHSocketManager;
import com.velrelin.cloud.shservice.service.SHService;
import com.velrelin.cloud.shservice.support.SHServiceConnector;
import com.velrelin.cloud.util.ResourceUtil;
import com.velrelin.cloud.util.ResoursesUIUtils;
import com.velrelin.cloud.value.Constant;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RegisterActivity extends CustomActivity {
	private static final String TAG = "RegisterActivity";

	/**
	 * Message codes for mHandler: a toast whose text travels in msg.obj, and one tick of the
	 * resend countdown.
	 */
	private static final int TOAST_SHOW_MESSAGE = 0x01;
	private static final int VERIFY_CODE_TIME_LIMIT = 0x02;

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
	private TextView tvToLogin = null;
	private Button btnRegister = null;

	/**
	 * The initial 0 is replaced by 1 in setContentView, so the screen opens in email mode until a
	 * tab is clicked; this value goes out as the mode argument of every request.
	 */
	private int registerType = 0; // 0 手机注册, 1 邮箱注册
	/**
	 * -1 means nothing is waiting; it is set only when a click finds the socket down, and it is
	 * cleared after one replay.
	 */
	private int operationType= -1; // 1: 注册验证码，2：注册操作
	/**
	 * A value above zero makes the click handler ignore taps on the get-code label.
	 */
	private int verifyTime = 0; // 验证码倒计时剩余秒数
	private int verifyTotalTime = 90; // 验证时间为90秒
	/**
	 * Region code sent with registration; verify sets it from the spinner, where position 1 gives
	 * 1 and position 2 gives 3.
	 */
	private int mRegionCode = 1;
	/**
	 * Server addresses indexed by spinner position; verify copies the selected entry into
	 * Constant.ACCESS_MSG_ADDRESS.
	 */
	private String[] mRegionAddressUri = null;

	private InputMethodManager inputManager;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_register, true);
		setToolbarTitle(R.string.personal_register);

		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Both registrations are undone in onDestroy; imService stays null until the connector
		// reports the service bound.
		shServiceConnector.connect(this);
		EventBus.getDefault().register(this);

		verifyTime = 0;
		registerType = 1; // 默认是邮箱注册
	}

	@Override
	protected void initViews() {
		super.initViews();

		edtRegisterPhone = (EditText) findViewById(R.id.edt_register_phone);
		edtRegisterEmail = (EditText) findViewById(R.id.edt_register_email);

		rlRegisterPhone = (RelativeLayout) findViewById(R.id.rl_register_phone);
		rlRegisterEmail = (RelativeLayout) findViewById(R.id.rl_register_email);

		snRegisterRegion = (Spinner)findViewById(R.id.sn_register_region);

		edtRegisterPsd1 = (EditText) findViewById(R.id.edt_register_psd_1);
		edtRegisterPsd2 = (EditText) findViewById(R.id.edt_register_psd_2);

		edtVerificationCode = (EditText) findViewById(R.id.edt_verification_code);
		tvGetVerificationCode = (TextView) findViewById(R.id.tv_get_verification_code);

		tvRegisterByPhone = (TextView) findViewById(R.id.tv_register_by_phone);
		tvRegisterByEmail = (TextView) findViewById(R.id.tv_register_by_email);
		ivPhoneLine = (ImageView) findViewById(R.id.iv_phone_line);
		ivEmailLine = (ImageView) findViewById(R.id.iv_email_line);

		tvToLogin = (TextView) findViewById(R.id.tv_to_login);

		btnRegister = (Button) findViewById(R.id.btn_register);

		tvRegisterByPhone.setOnClickListener(onClickListener);
		tvRegisterByEmail.setOnClickListener(onClickListener);
		tvGetVerificationCode.setOnClickListener(onClickListener);

		tvToLogin.setOnClickListener(onClickListener);

		btnRegister.setOnClickListener(onClickListener);
	}

	// 初始化数据
	@Override
	protected void initData() {
		super.initData();
		MyLog.d(TAG, "--initData--> ");
		// verify indexes this array with the same spinner position that picks an item from
		// RegionItemArray, so the two arrays must line up entry for entry.
		mRegionAddressUri = getResources().getStringArray(R.array.RegionAddressUri);
		String[] enumRegionArray = getResources().getStringArray(R.array.RegionItemArray);

		SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(RegisterActivity.this,enumRegionArray);
		snRegisterRegion.setAdapter(adapter);

		String mTmpCurrentRegion = ResourceUtil.getInstance(this).getCurrentRegion();

		// Any other device region leaves position 0, which verify rejects, so the user has to pick
		// a region by hand.
		if ("US".equals(mTmpCurrentRegion)) {
			snRegisterRegion.setSelection(1);
		}else if ("JP".equals(mTmpCurrentRegion)) {
			snRegisterRegion.setSelection(2);
		}else {
			snRegisterRegion.setSelection(0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// 请求获取注册验证码
	private void getRegisterVerifyCode() {
		// Returns without a request while the service is not yet bound; verify(1) checks only the
		// region and the active contact field.
		if (imService == null || !verify(1))
			return;

		// Phone mode sends the phone field as the telephone, email mode the email field.
		String phone = registerType == 0 ? edtRegisterPhone.getText().toString() : "";
		String mau = registerType == 0 ? "" : edtRegisterEmail.getText().toString();
		imService.getOtherManager().reqGetVerifyCode(0, 3, registerType, "86", phone, mau);
	}

	// 验证验证码是否有效
	private void isVerifyCode() {
		if (imService != null) {
			String verifyCode = edtVerificationCode.getText().toString();
			String phone = registerType == 0 ? edtRegisterPhone.getText().toString() : "";
			String mau = registerType == 0 ? "" : edtRegisterEmail.getText().toString();
			imService.getOtherManager().reqVerifyCodeIsValid(0, registerType, "86", phone, mau, verifyCode);
		}
	}

	// 发送注册请求
	private void doRegister() {
		String registerPhone = edtRegisterPhone.getText().toString();
		String registerMail = edtRegisterEmail.getText().toString();

		String mPassword1 = edtRegisterPsd1.getText().toString();
		String mPassword2 = edtRegisterPsd2.getText().toString();

		String verifyCode = edtVerificationCode.getText().toString();

		// Checked again here because doRegister is also called from the socket-connected event,
		// and the fields may have changed since the click.
		if (!verify(2))
			return;

		if (imService != null) {
			// Both the phone and email text are sent whatever the mode, and registerType tells
			// which one counts; the region code goes as a string, e.g. "3" for spinner position 2.
			imService.getUserManager().reqUserRegister(0, registerType, mRegionCode + "",
					registerPhone, registerMail, mPassword1,verifyCode);
		}
	}

	// 验证各输入框输入内容是否正确
	private boolean verify(int isRequestVerifyCode) {
		// Checks run in a fixed order and stop at the first failure with a toast: region, then the
		// contact field for the current mode; with 1 it stops there, otherwise it goes on to the
		// code, both passwords and their equality. Once a region is chosen it also updates
		// mRegionCode, Constant.ACCESS_MSG_ADDRESS and the stored login server, even if a later
		// check fails.
		String registerPhone = edtRegisterPhone.getText().toString();
		String registerMail = edtRegisterEmail.getText().toString();

		String mPassword1 = edtRegisterPsd1.getText().toString();
		String mPassword2 = edtRegisterPsd2.getText().toString();

		String verifyCode = edtVerificationCode.getText().toString();

		MyLog.d(TAG, "registerPhone => " + registerPhone + "    registerEmail = " + registerMail);

		// 第 0 项表示未选择区域
		if (snRegisterRegion.getSelectedItemPosition() == 0) {
			showToast(getString(R.string.error_region_required));
			return false;
		}

		// Position 0 has already returned above, so only 1 and 2 are mapped; any higher position
		// keeps the previous mRegionCode.
		if (snRegisterRegion.getSelectedItemPosition() == 1) {
			mRegionCode = 1;
		}else if (snRegisterRegion.getSelectedItemPosition() == 2) {
			mRegionCode = 3;
		}

		// This write comes before the field checks, so a submission rejected for an empty field
		// still switches the server address.
		Constant.ACCESS_MSG_ADDRESS = mRegionAddressUri[snRegisterRegion.getSelectedItemPosition()];
		MyLog.d(TAG, "ACCESS_MSG_ADDRESS = " + Constant.ACCESS_MSG_ADDRESS + "  / " + snRegisterRegion.getSelectedItemPosition());
		SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, Constant.ACCESS_MSG_ADDRESS);

		if (registerType == 0) {
			if (TextUtils.isEmpty(registerPhone)) {
				showToast(getString(R.string.error_phone_required));
				edtRegisterPhone.requestFocus();
				return false;
			}

		} else {
			if (TextUtils.isEmpty(registerMail)) {
				showToast(getString(R.string.error_email_required));
				edtRegisterEmail.requestFocus();
				return false;
			}

		}

		if (isRequestVerifyCode == 1) {
			return true;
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

		// Compared exactly, so a trailing space in one field makes the passwords differ.
		if (!mPassword1.equals(mPassword2)) {
			showToast(getString(R.string.error_pwd_different));
			return false;
		}

		return true;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tv_get_verification_code:
					MyLog.d(TAG, "isSocketConnect == " + SHSocketManager.instance().isSocketConnect());
					inputManager.hideSoftInputFromWindow(tvGetVerificationCode.getWindowToken(), 0); // 强制隐藏键盘

					// During the countdown verifyTime is above zero, so taps are ignored with no
					// toast.
					if (verifyTime == 0 && verify(1)) {
						showProgressDialog(getString(R.string.get_verify_code_connecting),true);
						// When connected the request goes out now; otherwise operationType
						// remembers it until CONNECT_MSG_SERVER_SUCCESS arrives.
						if (SHSocketManager.instance().isSocketConnect()) {
							getRegisterVerifyCode();
						} else {
							operationType = 1;
							SHSocketManager.instance().reqMsgServerAddrs();
						}
					}
					break;

				case R.id.btn_register:
					inputManager.hideSoftInputFromWindow(btnRegister.getWindowToken(), 0); // 强制隐藏键盘
					if (verify(2)) {
						showProgressDialog(getString(R.string.register_connecting),true);
						if (SHSocketManager.instance().isSocketConnect()) {
							MyLog.d(TAG, "doRegister - 2");
							doRegister();
						} else {
							operationType = 2;
							SHSocketManager.instance().reqMsgServerAddrs();
						}
					}
					break;

				case R.id.tv_register_by_phone:
					// Switching mode clears the code and both passwords but keeps the phone and
					// email text, and swaps the T1 and T2 colors between the two tabs.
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

				case R.id.tv_to_login:
					finish();
					break;
				default:
					break;
			}
		}
	};

	// 注册失败
	private void onRegisterFailure(UserEvent e) {
		String errorTip = "";
		MyLog.e(TAG, "onRegisterError" + " -> " + "errorCode" + ":" + e.getEvent());
		// ResoursesUIUtils maps the event to a string resource id, which is resolved here for the
		// toast.
		errorTip = getString(ResoursesUIUtils.getRegisterErrorTip(e));
		MyLog.d(TAG, "errorTip" + ":" + errorTip);
		showToast(errorTip);
		hideProgressDialog();
	}

	// 连接失败提示
	private void onSocketFailure(SocketEvent e){
		String errorTip = "";
		MyLog.e(TAG, "onLoginError" + " -> " + "errorCode" + ":," + e.name());
		errorTip = getString(ResoursesUIUtils.getSocketErrorTip(e));
		MyLog.d(TAG, "errorTip" + ":" + errorTip);
		showToast(errorTip);
		hideProgressDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		verifyTime = 0;
		// Removing queued ticks keeps the countdown from touching the views after the activity is
		// gone.
		if(mHandler.hasMessages(VERIFY_CODE_TIME_LIMIT)){
			mHandler.removeMessages(VERIFY_CODE_TIME_LIMIT);
		}
		shServiceConnector.disconnect(this);
		EventBus.getDefault().unregister(this);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case TOAST_SHOW_MESSAGE: {
					String errorTip = (String) msg.obj;
					Toast.makeText(RegisterActivity.this, errorTip, Toast.LENGTH_SHORT).show();
				}
				break;

				case VERIFY_CODE_TIME_LIMIT: {

					// Each tick shows the current value, decrements it and reposts after 1000 ms:
					// from 90 the label reads 90S, 89S, down to 1S, and the tick after 1S restores
					// the original label, about 91 seconds in all.
					if (verifyTime > 0) {
						tvGetVerificationCode.setText(verifyTime + "S");
						tvGetVerificationCode.setBackgroundColor(getResources().getColor(R.color.T2));
						verifyTime--;
						mHandler.sendEmptyMessageDelayed(VERIFY_CODE_TIME_LIMIT, 1000);

					} else {
						tvGetVerificationCode.setText(getString(R.string.personal_get_verification_code));
						tvGetVerificationCode.setBackgroundColor(getResources().getColor(R.color.B6));

						verifyTime = 0;
					}
				}
				break;

				default:
					break;
			}
		}
	};

	private SHService imService = null;
	private SHServiceConnector shServiceConnector = new SHServiceConnector() {
		@Override
		public void onServiceDisconnected() {
			MyLog.d(TAG, "--onServiceDisconnected--");
		}

		@Override
		public void onSHServiceConnected() {
			MyLog.d(TAG, "--onSHServiceConnected--");
			// Until this runs, imService is null and every request method returns without sending
			// anything.
			imService = shServiceConnector.getIMService();
		}
	};

	@Subscribe
	public void onEventMainThread(SocketEvent socketStatusEvent) {

		switch (socketStatusEvent) {
			// No action is taken on address success; the pending step runs on
			// CONNECT_MSG_SERVER_SUCCESS.
			case REQ_MSG_SERVER_ADDRS_SUCCESS:
				break;
			case REQ_MSG_SERVER_ADDRS_FAILED:
				onSocketFailure(socketStatusEvent);
				break;

			case CONNECT_MSG_SERVER_FAILED:
				onSocketFailure(socketStatusEvent);
				break;

			case CONNECT_MSG_SERVER_SUCCESS:
				MyLog.d(TAG,"operationType = "+operationType);
				if (operationType == 1) {
					getRegisterVerifyCode();
				} else if (operationType == 2) {
					MyLog.d(TAG, "doRegister - 1");
					doRegister();
				}
				// Cleared after one replay so that a later reconnect does not resend the same
				// request.
				operationType = -1;
				break;
		}
	}

	@Subscribe
	public void onEventMainThread(UserEvent loginEvent) {
		MyLog.d(TAG, "UserEvent = " + loginEvent.getEvent());
		switch (loginEvent.getEvent()) {
		case REGISTER_OK: // 注册成功
			showToast(getString(R.string.personal_register_success));
			hideProgressDialog();

			// Posting queues finish behind the work already waiting on the main thread instead of
			// finishing inside this event handler.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			});
			break;
			// These three cases fall through to one shared failure path.
			case REGISTER_FAIL:
			// 注册失败
			case REGISTER_HAS_REGISTER:
			case REGISTER_VERIFY_CODE_EXPIRED:
				onRegisterFailure(loginEvent);
				break;
			default:
				break;
		}
	}

	@Subscribe
	public void onEventMainThread(OtherEvent otherEvent) {

		MyLog.d(TAG, "OtherEvent = " + otherEvent.getEvent());
		switch (otherEvent.getEvent()) {

		// 请求获取验证码失败
		case GET_VERIFY_CODE_FAIL:
			showToast(getString(R.string.personal_request_verify_code_fail));
			hideProgressDialog();
			break;

		// 请求获取验证码成功
		case GET_VERIFY_CODE_OK:
			// Starts the resend countdown; the first tick is sent with no delay.
			verifyTime = verifyTotalTime;
			mHandler.sendEmptyMessage(VERIFY_CODE_TIME_LIMIT);
			showToast(getString(R.string.personal_request_verify_code_success));
			hideProgressDialog();
			break;

		case GET_VERIFY_CODE_HAS_REGISTER: // 用户已注册
			showToast(getString(R.string.personal_account_has_register));
			hideProgressDialog();
			break;
		default:
			break;
		}
	}
}
