/*
 * Third step of adding a device: it shows a timed connection progress. A handler counts from 0 to
 * 100 percent on the donut view, one step every different_time milliseconds, shows the connecting
 * text while counting and the success text at 100. The count starts in onResume and is reset in
 * onStop.
 */
package com.velrelin.cloud.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.DeviceAddActivity;
import com.velrelin.cloud.log.MyLog;

public class DeviceAddStep3Fragment extends Fragment {

	private static final String TAG = "DeviceAddStep3Fragment";
	
	protected DeviceAddActivity mActivity;
	
	private static final int UPDATE_COUNT_TIME = 0;
	
	protected DonutProgress donutProgress;
	
	private View mRootView;
	
	private TextView tvDeviceConnectStatus = null;
	
	/**
	 * Length of the progress run in minutes.
	 */
	private int connect_time = 1;
	
	private int progress = 0;
	
	/**
	 * Computed once at construction: (1 * 60 * 1000) / 100 = 600 ms per step. The first tick runs
	 * at once and shows 0%, then 100 delays of 600 ms reach 100% after about 60 seconds. Changing
	 * connect_time later does not update this value.
	 */
	private int different_time = (connect_time * 60 * 1000) / 100;

	@SuppressLint("ValidFragment")
	public DeviceAddStep3Fragment(Context context) {
	}
	
	public DeviceAddStep3Fragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MyLog.d(TAG, "-onCreateView-");
		
		mActivity = (DeviceAddActivity) getActivity();
		
		mRootView = inflater.inflate(R.layout.fragment_device_add_step_3, container, false);
		
		init();
		
		return mRootView;
	}
	
	private void init() {
		donutProgress = (DonutProgress) mRootView.findViewById(R.id.dp_device_connect_progress);
		tvDeviceConnectStatus = (TextView) mRootView.findViewById(R.id.tv_device_connect_status);
	}
	
	private Handler mHandler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			
			case UPDATE_COUNT_TIME:
				// Shows the current value before incrementing it, so the first tick displays 0%
				// and the last one displays 100%.
				donutProgress.setProgress(progress);
				donutProgress.setInnerBottomText(progress + "%");
				
				// At 100 no further tick is queued, so the chain ends with the success text.
				if(progress < 100){
					progress++;
					
					tvDeviceConnectStatus.setText(R.string.device_connecting);
					
					mHandler.sendEmptyMessageDelayed(UPDATE_COUNT_TIME, different_time);
				}else{
					tvDeviceConnectStatus.setText(R.string.device_connect_success);
				}
				break;
				
			default:
				break;
			}
		};
	};
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Each resume starts a tick chain. Any pending tick is removed first, and onStop removes it, so only one chain runs at a time.
		mHandler.removeMessages(UPDATE_COUNT_TIME);
		mHandler.sendEmptyMessage(UPDATE_COUNT_TIME);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		MyLog.d(TAG, "-onStop-");
		
		// Resetting here makes the next resume after a stop start again from 0%. A resume after
		// only a pause continues from the current value.
		progress = 0;
		
		if(mHandler.hasMessages(UPDATE_COUNT_TIME))
			mHandler.removeMessages(UPDATE_COUNT_TIME);
	}
	
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
        MyLog.i(TAG, "=======onDestroyView=======");
    }
}
