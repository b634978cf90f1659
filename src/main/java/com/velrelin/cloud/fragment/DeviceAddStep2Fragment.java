/*
 * Second step of adding a device: it collects a Wi-Fi name and password. Tapping the select text
 * opens BridgingWifiActivity in selection mode, and a returned non-empty SSID fills the name field
 * and moves focus to the password. The next button only calls gotoNext and does not read either
 * field here.
 */
package com.velrelin.cloud.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.BridgingWifiActivity;
import com.velrelin.cloud.activity.DeviceAddActivity;
import com.velrelin.cloud.log.MyLog;

public class DeviceAddStep2Fragment extends Fragment {

	private static final String TAG = "DeviceAddStep2Fragment";
	
	protected DeviceAddActivity mActivity;
	
	private View mRootView;
	
	private Button btnDeviceAddNext = null;
	
	private TextView tvSelectWifi = null;
	
	private EditText edtWifiName = null;
	
	private EditText edtWifiPassword = null;

	/**
	 * The context argument is not read. This behaves the same as the no-argument constructor.
	 */
	@SuppressLint("ValidFragment")
	public DeviceAddStep2Fragment(Context context) {
	}
	
	public DeviceAddStep2Fragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MyLog.d(TAG, "-onCreateView-");
		
		mActivity = (DeviceAddActivity) getActivity();
		
		mRootView = inflater.inflate(R.layout.fragment_device_add_step_2, container, false);
		
		init();
		
		return mRootView;
	}
	
	private void init() {
		tvSelectWifi = (TextView) mRootView.findViewById(R.id.tv_select_wifi);
		edtWifiName = (EditText) mRootView.findViewById(R.id.edt_wifi_name);
		edtWifiPassword = (EditText) mRootView.findViewById(R.id.edt_wifi_password);
		btnDeviceAddNext = (Button) mRootView.findViewById(R.id.btn_device_add_2_next);
		
		tvSelectWifi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, BridgingWifiActivity.class);
				// IS_SELECT opens BridgingWifiActivity for choosing a network. onActivityResult
				// checks the result code 10002, not this request code 10001.
				intent.putExtra("IS_SELECT", true);
				startActivityForResult(intent, 10001);
			}
		});
		
		btnDeviceAddNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.gotoNext();
			}
		});
		
		// Focus starts on the name field so the user can type an SSID without picking one from the
		// list.
		edtWifiName.requestFocus();
	}
	
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
        MyLog.i(TAG, "=======onDestroyView=======");
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		MyLog.d(TAG, "resultCode = " + resultCode);
		// 10002: a bridging Wi-Fi was selected
		if(resultCode == 10002
				&& data != null){
			// A missing or empty SSID leaves both fields and the focus unchanged.
			String ssid = data.getStringExtra("SELECT_WIFI_SSID");
			if(!TextUtils.isEmpty(ssid)){
				edtWifiName.setText(ssid);
				edtWifiPassword.requestFocus();
			}
		}
	}
}
