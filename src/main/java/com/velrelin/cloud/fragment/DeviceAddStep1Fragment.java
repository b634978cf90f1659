/*
 * Drives the first step of adding a device: it shows whether the device's wireless link is up,
 * polling a global flag every second until it is, and makes the next button usable only then. Next
 * either advances the activity directly or, when a bridging SSID is configured, fetches the
 * device's Wi-Fi MAC over HTTP and asks the gateway manager to send it with the logged-in user's
 * peer and room ids. Gateway results arrive as EventBus events and are passed to mHandler, which
 * hides the progress dialog, shows a toast and closes the activity on success. The service
 * connector, connected in onCreateView and disconnected in onDestroyView, supplies the service and
 * user entity that the bind step needs.
 */
package com.velrelin.cloud.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.cloud.DB.entity.UserEntity;
import com.velrelin.cloud.DB.sp.LoginSp;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.DeviceAddActivity;
import com.velrelin.cloud.activity.MyMainActivity;
import com.velrelin.cloud.http.HttpConnection;
import com.velrelin.cloud.listener.OnFinishListener;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.shservice.event.DeviceEvent;
import com.velrelin.cloud.shservice.event.GatewayEvent;
import com.velrelin.cloud.shservice.manager.SHLoginManager;
import com.velrelin.cloud.shservice.service.SHService;
import com.velrelin.cloud.shservice.support.SHServiceConnector;
import com.velrelin.cloud.util.AndroidUtils;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class DeviceAddStep1Fragment extends Fragment {

	private static final String TAG = "DeviceAddStep1Fragment";
	
	protected DeviceAddActivity mActivity;
	
	/**
	 * Message codes for mHandler: CHECK_DEVICE_CONNECT_STATUS is the polling tick, and the other
	 * three carry the MAC lookup result and the bind outcome.
	 */
	private static final int CHECK_DEVICE_CONNECT_STATUS = 1;
	
	private static final int GET_WIFI_MAC_FINISH = 2;
	
	private static final int BIND_MAC_SUCCESS = 3;
	
	private static final int BIND_MAC_FAIL = 4;
	
	private View mRootView;
	
	private TextView tvDeviceAddNext = null;
	
	private TextView tvDeviceLightStatusHelp = null;
	
	private TextView tvDeviceConnectStatus = null;
	
	private UserEntity userEntity = null;
	
	private SHService imService;
	
	/**
	 * Makes sure checkProductInfo is requested at most once per fragment instance, even though
	 * setDeviceStatus runs both from init and from a later poll tick.
	 */
	private boolean hasCheckSSID = false;
	
    /**
     * Delay in milliseconds between polls of the connectedWireless flag.
     */
    private final int CHECK_DIFF_TIME = 1000;

	/**
	 * The context argument is not read, so this constructor leaves every field at the same
	 * defaults as the no-argument one.
	 */
	@SuppressLint("ValidFragment")
	public DeviceAddStep1Fragment(Context context) {
	}
	
	public DeviceAddStep1Fragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MyLog.d(TAG, "-onCreateView-");
		
		mActivity = (DeviceAddActivity) getActivity();
		
		mRootView = inflater.inflate(R.layout.fragment_device_add_step_1, container, false);
		
		// Connecting is asynchronous: imService and userEntity stay null until
		// onSHServiceConnected runs, so a bind tried before then takes the else branch of
		// doBindGatewayMac. The EventBus registration is paired with the unregister in
		// onDestroyView.
		shServiceConnector.connect(mActivity);
		EventBus.getDefault().register(this);
		
		init();
		
		return mRootView;
	}
	
	private void init() {
		tvDeviceAddNext = (TextView) mRootView.findViewById(R.id.tv_device_add_1_next);
		tvDeviceLightStatusHelp = (TextView) mRootView.findViewById(R.id.tv_device_light_status_help);
		
		tvDeviceConnectStatus = (TextView) mRootView.findViewById(R.id.tv_device_connect_status);
		
		tvDeviceAddNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With a bridging SSID the progress dialog is shown here and hidden later by
				// mHandler once the lookup or bind finishes. Without one the flow moves straight
				// to the next step.
				if(!TextUtils.isEmpty(MyMainActivity.getGlobalConfig().bridgingSSID)){
					mActivity.showProgressDialog(R.string.loading);
					getDeviceWifiMacAddress();
				}else{
					mActivity.gotoNext();
				}
			}
		});		
		
		tvDeviceLightStatusHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyLog.d(TAG, "-tvDeviceLightStatusHelp-" + String.valueOf(userEntity));
			}
		});
		
		// Draws the initial status. When the link is not up yet, a single delayed tick starts the
		// polling chain.
		setDeviceStatus(MyMainActivity.getGlobalConfig().connectedWireless);
		
		if(!MyMainActivity.getGlobalConfig().connectedWireless)
			mHandler.sendEmptyMessageDelayed(CHECK_DEVICE_CONNECT_STATUS, CHECK_DIFF_TIME);
	}
	
	private Handler mHandler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			
			case CHECK_DEVICE_CONNECT_STATUS:
				MyLog.d(TAG, "connectedWireless = " + MyMainActivity.getGlobalConfig().connectedWireless);
				// Once connected, the status is redrawn, which also makes the next button
				// clickable. No new tick is queued, so the chain stops.
				if(MyMainActivity.getGlobalConfig().connectedWireless)
					setDeviceStatus(MyMainActivity.getGlobalConfig().connectedWireless);
				else
					mHandler.sendEmptyMessageDelayed(CHECK_DEVICE_CONNECT_STATUS, CHECK_DIFF_TIME);
				break;
				
			// The lookup may finish after this view is gone, so texts come from the activity.
			case GET_WIFI_MAC_FINISH:
				String wifiMac = (String) msg.obj;
				// The HTTP handler sends "" when the request fails or the JSON lacks a MAC, and
				// that ends here in the failure toast.
				if(!TextUtils.isEmpty(wifiMac))
					doBindGatewayMac(wifiMac);
				else{
					mActivity.hideProgressDialog();
					AndroidUtils.showToast(
							mActivity, 
							mActivity.getString(R.string.ui_add_get_mac_fail)
					);
				}
				break;
			case BIND_MAC_SUCCESS:
				mActivity.hideProgressDialog();
				AndroidUtils.showToast(
						mActivity, 
						mActivity.getString(R.string.ui_add_bind_success)
				);
				// Success closes the whole add-device activity instead of moving to a later step.
				mActivity.finish();
				break;
			case BIND_MAC_FAIL:
				mActivity.hideProgressDialog();
				AndroidUtils.showToast(
						mActivity, 
						mActivity.getString(R.string.ui_add_bind_fail)
				);
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Builds "<state label> : <status>" with only the status part coloured. For example, a
	 * 10-character prefix and a 9-character status give a span from 10 to 19.
	 */
	private void setDeviceStatus(boolean is_found) {
		SpannableStringBuilder style = new SpannableStringBuilder();
		String status_title = getString(R.string.item_device_state) + " : ";
		String title = "";
		ForegroundColorSpan span = null;
		if(is_found){
			title = getString(R.string.device_status_connected);
			span = new ForegroundColorSpan(getResources().getColor(R.color.T4));
			
			// Product info is requested only when connected and no bridging SSID is known yet. The
			// listener only logs and returns false.
			if(TextUtils.isEmpty(MyMainActivity.getGlobalConfig().bridgingSSID) && !hasCheckSSID){
				hasCheckSSID = true;
				MyMainActivity.FILE_LIST.checkProductInfo(
						new OnFinishListener() {
							
							@Override
							public boolean onFinish(String... results) {
								MyLog.d(TAG, "hasCheckSSID finish");
								return false;
							}
						}
				);
			}
		}else{
			title = getString(R.string.device_status_disconnect);
			span = new ForegroundColorSpan(Color.RED);
		}
		style.append(status_title);
		style.append(title);
		// The start offset is the prefix length, so the colour covers only the status word.
		style.setSpan(span, status_title.length(), (status_title + title).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		tvDeviceConnectStatus.setText(style);
		
		setEnabledView(tvDeviceAddNext, is_found);
	}
	
    /**
     * A disabled look means 20% alpha and not clickable. The view's enabled state itself is not
     * changed.
     */
    private void setEnabledView(View v, boolean isEnabled) {
    	MyLog.d(TAG, "isEnabled == " + isEnabled);
    	if(isEnabled)
    		v.setAlpha(1.0f);
    	else
    		v.setAlpha(0.2f);
    	v.setClickable(isEnabled);
    }
    
    /**
     * Sends a suit-mount request with the user's peer id and the given MAC. It does nothing while
     * the service or the user is not yet available.
     */
    private void doSuitMount(String mac){
    	MyLog.d(TAG, "doSuitMount userEntity = " + userEntity);
    	if(imService != null && userEntity != null)
    		imService.getDeviceManager().reqSuitMount(userEntity.getPeerId(), 0, mac, 0);
    }
    
    /**
     * When the request is sent, the dialog stays up until a SEND_MAC_OK or SEND_MAC_FAIL gateway
     * event arrives. Otherwise it is hidden here without a toast.
     */
    private void doBindGatewayMac(String mac) {
    	MyLog.d(TAG, "doBindGatewayMac userEntity = " + userEntity);
    	if(imService != null && userEntity != null)
    		imService.getGatewayManager()
    		.doSendMac(userEntity.getPeerId(), userEntity.getInRoomId(), mac);
    	else
    		mActivity.hideProgressDialog();
    }
    
    @Subscribe
	public void onEventMainThread(DeviceEvent event) {
		MyLog.d(TAG, "event = " + event);
		switch (event.getEvent()) {
		default:
			break;
		}
	}
    
    @Subscribe
	public void onEventMainThread(GatewayEvent event) {
		MyLog.d(TAG, "event = " + event);
		switch (event.getEvent()) {
		
		case SEND_MAC_OK:
			mHandler.sendEmptyMessage(BIND_MAC_SUCCESS);
			break;
			
		case SEND_MAC_FAIL:
			mHandler.sendEmptyMessage(BIND_MAC_FAIL);
			break;
		default:
			break;
		}
	}
	
    @Override
	public void onResume() {
    	super.onResume();
	}
    
    @Override
    public void onDestroyView() {
    	// Stops the polling chain before the service connection and EventBus registration made in
    	// onCreateView are undone.
    	if(mHandler.hasMessages(CHECK_DEVICE_CONNECT_STATUS))
    		mHandler.removeMessages(CHECK_DEVICE_CONNECT_STATUS);
    	
    	shServiceConnector.disconnect(mActivity);
        EventBus.getDefault().unregister(this);
        
        super.onDestroyView();
        MyLog.i(TAG, "=======onDestroyView=======");
    }
    
    private SHServiceConnector shServiceConnector = new SHServiceConnector() {

        @Override
        public void onServiceDisconnected() {
        	MyLog.d(TAG, "onServiceDisconnected");
        }

        @Override
        public void onSHServiceConnected() {
        	MyLog.d(TAG, "onSHServiceConnected");
        	// Both fields are filled only here. The bind and suit-mount helpers check them for
        	// null until this callback has run.
        	imService = shServiceConnector.getIMService();
        	if (imService != null) {
        		userEntity = imService.getLoginManager().getLoginInfo();
        		MyLog.d(TAG, "getDeviceManager = " + imService.getDeviceManager());
        		SHLoginManager loginManager = imService.getLoginManager();
        		LoginSp loginSp = imService.getLoginSp();
        		MyLog.d(TAG, "loginManager:"+loginManager+"     loginSp::"+loginSp.getLoginIdentity());
        	}
        }
    };
    
	/**
	 * get wifi mac address
	 */
	private void getDeviceWifiMacAddress() {
		try {
			// The loopj handler calls onSuccess or onFailure and then onFinish, so onFinish always
			// posts whatever mac holds at that point.
			HttpConnection.getDeviceWifiMacAddress(getActivity(), new AsyncHttpResponseHandler() {
				
				// Holds the parsed MAC for this single request. It starts as "" so a failed
				// request or a bad parse reaches the handler as empty.
				private String mac = "";
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
					// Decodes the body with the platform default charset before parsing it as
					// JSON.
					String responseString = new String(binaryData);
					MyLog.d(TAG, "getMac onSuccess response :: " + responseString);
					try {
						JSONObject jsonMac = new JSONObject(responseString);
						this.mac = jsonMac.optString("MAC", "");
					} catch (Exception e) {
						MyLog.e(TAG, "getMac Exception : " + e.getMessage());
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
					MyLog.d(TAG, "getMac onFailure, statusCode:" + statusCode + " " + error.getMessage());
				}
				
				public void onFinish() 
				{
					MyLog.d(TAG, "mac = " + mac);
					Message msg = new Message();
					msg.what = GET_WIFI_MAC_FINISH;
					msg.obj = mac;
					mHandler.sendMessage(msg);
				}
			});
		} catch (Exception e) {
			// An exception while starting the request is only logged, and no GET_WIFI_MAC_FINISH
			// message is sent in that case.
			MyLog.e(TAG,"getMac connect Exception : " + e.getMessage());
		}
	}
}
