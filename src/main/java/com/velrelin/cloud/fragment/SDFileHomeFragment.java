/*
 * Concrete home fragment that leaves initData and updateTabView empty and fills the wireless gauge
 * from EventBus events. Flash size events pass their totals straight to updateWirelessFlashSize,
 * while a wifi disconnect clears the gauge by sending zero sizes.
 */
package com.velrelin.cloud.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrelin.cloud.event.FirmWareEvent;
import com.velrelin.cloud.event.FlashSizeEvent;
import com.velrelin.cloud.log.MyLog;

import org.greenrobot.eventbus.Subscribe;

public class SDFileHomeFragment extends FileHomeFragment {
	private static final String TAG = SDFileHomeFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void initData() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void updateTabView() {
	}

    /**
     * Delivered through the base class's registration; only WIFI_DISCONNECT is acted on, and the
     * 0, 0 pair makes the base clear the gauge.
     */
    @Subscribe
    public void onEventMainThread(FirmWareEvent event) {
        MyLog.d(TAG, "event = " + event.getEvent() + "  this = " + this);
        if (event.getEvent() == FirmWareEvent.Event.WIFI_DISCONNECT) {
            updateWirelessFlashSize(0, 0);
        }
    }

    @Subscribe
    public void onEventMainThread(FlashSizeEvent event) {
        // Null events are skipped before the sizes are read.
        if (event != null) {
            MyLog.d(TAG, "event.totalSize == " + event.totalSize + "  event.availSize = " + event.availSize);
            updateWirelessFlashSize(event.totalSize, event.availSize);
        }
    }
}
