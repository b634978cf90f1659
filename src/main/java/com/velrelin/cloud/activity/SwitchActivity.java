/*
 * Switches the connected device between PC mode and wireless mode through HTTP requests, then
 * closes itself. The two click handlers check that a wireless connection exists. If the device is
 * already in the requested mode they only close; otherwise they send setCardwork with 0 or 1.
 * Status 1 is followed by a 2-second wait before the local mode is set to 1. Status 0 triggers a
 * mount-status poll every 2 seconds until it succeeds, after which the mode is set to 0. Every
 * path that ends the flow closes the activity through a 250 ms delayed finish on the inherited
 * handler.
 */
package com.velrelin.cloud.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.cloud.R;
import com.velrelin.cloud.http.HttpConnection;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.util.AndroidUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class SwitchActivity extends BaseActivity {
	static final String TAG = "SwitchActivity";

	private TextView wifiDeviceTip;
	private View pcView, wifiView;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switch);
		
		pcView = findViewById(R.id.mode_pc);
		wifiView = findViewById(R.id.mode_wifi);
		wifiDeviceTip = (TextView) findViewById(R.id.mode_wifi_device_tip);
		// Both options are clickable only when connected; the handlers check the same flag again.
		pcView.setClickable(MyMainActivity.getGlobalConfig().connectedWireless);
		wifiView.setClickable(MyMainActivity.getGlobalConfig().connectedWireless);
		
		String productName = MyMainActivity.FILE_LIST.getProductName();
		// With no product name, the tip keeps its layout text.
		if(productName != null){
			wifiDeviceTip.setText(getString(R.string.mode_wifi_device_tip, productName));
		}
	}

	/**
	 * Only closes; the index passed to onTabView is ignored.
	 */
	public void onMyDevice(View v){
		onTabView(0);
	}
	
	public void onWifiDevice(View v){
		if(MyMainActivity.getGlobalConfig().connectedWireless){
    		// From PC mode the request sends 0; otherwise the device is already in wireless mode
    		// and the screen just closes.
    		if(MyMainActivity.getGlobalConfig().isPcMode()){
    			setCardwork(0);
    		}else{
    			onTabView(1);    			
    		}
    	}else{
    		showMessage(getString(R.string.device_unavailable));
    	}
	}
	
	public void onPcDevice(View v){
		if(MyMainActivity.getGlobalConfig().connectedWireless){
			// From wireless mode the request sends 1; otherwise the device is already in PC mode
			// and the screen just closes.
			if(MyMainActivity.getGlobalConfig().isWirelessMode()){
				setCardwork(1);
    		}else{
    			onTabView(1);    			
    		}
    	}else{
    		showMessage(getString(R.string.device_unavailable));
    	}
	}
	
	private void showMessage(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.message);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.confirm_know,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void onBack(View v) {
		onBack();
	}

	private void onBack() {
		// Closing is delayed 250 ms and runs on the handler inherited from BaseActivity.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				SwitchActivity.this.finish();
			}
		}, 250);
	}

	/**
	 * index is not used; every call closes the screen.
	 */
	private void onTabView(int index) {
		onBack();
	}
	
	private void onSwitchMode(int mode){
		// Updates the shared global config, then closes.
		MyMainActivity.getGlobalConfig().switchMode(mode);
		onTabView(1);
	}
	
	
	private void setCardwork(final int status) {
		// When a TF card is expected but absent, a toast is shown and no request is sent.
		if(MyMainActivity.getGlobalConfig().isTfcard && !MyMainActivity.getGlobalConfig().existTfcard){
			AndroidUtils.showCenterToast(getApplicationContext(), R.string.enable_sd_card);
			return;
		}
		
		try {
			HttpConnection.setCardwork(this, status, new AsyncHttpResponseHandler() {
				// Set in onSuccess and read in onFinish, which the library calls after either
				// onSuccess or onFailure.
				boolean isSuccess = false;
				@Override
				public void onStart() {
					super.onStart();
					showProgressDialog(R.string.switching);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String response = new String(responseBody);
					MyLog.d(TAG, "setCardwork onSuccess response" + response);
					try {
						JSONObject json = new JSONObject(response);
						int status = json.getInt("status");
						
						// Only "status": 0 counts as success; a parse error or any other value
						// leaves isSuccess false.
						if (status == 0) {
							isSuccess = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					MyLog.d(TAG, "setCardwork onFailure, statusCode:" + statusCode + " " + error.getMessage());
				}

				@Override
				public void onFinish() {
					MyLog.d(TAG, "setCardwork onFinish");
					if(isSuccess){
						// This status is the method parameter captured by the callback, not the
						// JSON field, which is local to onSuccess.
						if(status == 1){
							SwitchActivity.this.handler.postDelayed(new Runnable(){
								@Override
								public void run() {
									hideProgressDialog();
									onSwitchMode(1);
								}
							}, 2000);
						}else{
							// The progress dialog stays up while the mount status is polled.
							checkMountStatus();
						}
					}else{
						// Reached on an HTTP failure, a nonzero status or a response that cannot
						// be parsed.
						hideProgressDialog();
						AndroidUtils.showToast(SwitchActivity.this, R.string.switch_fail);
					}
				}
			});
		
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 获取sd卡的挂载状态，未成功时每2秒重试
	 */
	private void checkMountStatus() {
		try {
			// Each attempt gets a new handler, so isSuccess starts out false on every retry.
			HttpConnection.getMountStatus(this, new AsyncHttpResponseHandler() {
				private boolean isSuccess = false;

				@Override
				public void onStart() {
					MyLog.d(TAG, "getMountStatus onStart");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String response = new String(responseBody);
					MyLog.d(TAG, "getMountStatus onSuccess response" + response);
					try {
						JSONObject json = new JSONObject(response);
						int status = json.getInt("status");
						if (status == 0) {
							isSuccess = true;
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					MyLog.d(TAG, "getMountStatus onFailure, statusCode:" + statusCode + " " + error.getMessage());
				}

				@Override
				public void onFinish() {
					if (isSuccess) {
						onSwitchMode(0);
					} else {
						// Retries continue every 2 seconds with no count until the server reports
						// status 0.
						SwitchActivity.this.handler.postDelayed(new Runnable(){
							@Override
							public void run() {
								checkMountStatus();
							}
						}, 2000);
					}
				}
			});
		} catch (Exception e) {
			// An exception while starting the request ends polling, because no retry is scheduled
			// here.
			e.printStackTrace();
			MyLog.e(TAG, "getMountStatus exception " + e.getMessage());
		}
	}

}
