/*
 * Lists devices as rows that show a socket label with the MAC address and an on or off plug icon.
 * Tapping a row sends message what 100 to the caller's handler with the row position in arg1, and
 * the caller decides what to do. setData swaps in a new backing list; RecyclerView redraws only
 * after the adapter is notified.
 */
package com.velrelin.cloud.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrelin.cloud.DB.entity.DeviceEntity;
import com.velrelin.cloud.R;
import com.velrelin.cloud.log.MyLog;

import java.util.ArrayList;
import java.util.List;

public class DeviceRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final String TAG = "DeviceRecyclerAdapter";
	private static final int NORMAL_VIEW = 1;
	private Context mContext;
	private View mView;
	public List<DeviceEntity> mDatas = new ArrayList<DeviceEntity>();
	private Handler mHandler = null;

	public DeviceRecyclerAdapter(Context context, List<DeviceEntity> datas, Handler handler) {
		mContext = context;
		mDatas = datas;
		mHandler = handler;
	}

	public void setData(List<DeviceEntity> datas) {
		mDatas = datas;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder p = null;

		switch (viewType) {
			case NORMAL_VIEW :
				mView = LayoutInflater.from(mContext).inflate(R.layout.device_item, parent, false);
				// getItemViewType always returns NORMAL_VIEW, so this is the branch that runs.
				p = new LightHolder(mView);
				break;
			default :
				break;
		}

		return p;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The type check guards the cast in fillLightItems.
		if (holder instanceof LightHolder) {
			fillLightItems(mContext, holder, mDatas.get(position), position);
		}
	}

	@Override
	public int getItemCount() {
		return mDatas.size();
	}

	@Override
	public int getItemViewType(int position) {
		return NORMAL_VIEW;
	}

	/**
	 * 填充设备项的显示内容
	 *
	 * @param holder
	 */
	public void fillLightItems(Context context, RecyclerView.ViewHolder holder, DeviceEntity mInfo, final int position) {
		LightHolder itemView = (LightHolder) holder;

		// For example, MAC AA:BB shows the socket label followed by (AA:BB).
		itemView.device_name.setText(context.getString(R.string.ui_common_socket) + "(" + mInfo.getMac() + ")");

		MyLog.d(TAG, "Mac = " + mInfo.getMac() + " WorkStatusType = " + mInfo.getDeviceWorkStatusType());

		// Work status 1 shows the powered icon, and any other value shows the off icon.
		if (mInfo.getDeviceWorkStatusType() == 1) {
			itemView.iv_device.setImageResource(R.drawable.icon_power_plug);
		} else {
			itemView.iv_device.setImageResource(R.drawable.icon_power_plug_off);
		}
		// Cleared on each bind so a recycled holder keeps no text from another row.
		itemView.device_state.setText("");
		// A new listener is set on every bind so it captures this row's position. The position is
		// fixed at bind time and is out of date if items move without a rebind.
		itemView.rl_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Message message = new Message();
				message.what = 100;
				message.arg1 = position;
				mHandler.sendMessage(message);
			}

		});
	}

	/**
	 * 设备项的ViewHolder
	 */
	public static class LightHolder extends RecyclerView.ViewHolder {

		public ImageView iv_device;

		public RelativeLayout rl_info;
		public TextView device_name;
		public TextView device_state;

		/**
		 * Looks up the row views once, so binding does not search the view tree again.
		 */
		public LightHolder(View itemView) {
			super(itemView);
			iv_device = (ImageView) itemView.findViewById(R.id.iv_device);
			rl_info = (RelativeLayout) itemView.findViewById(R.id.rl_logo_info);
			device_name = (TextView) itemView.findViewById(R.id.tv_device_name);
			device_state = (TextView) itemView.findViewById(R.id.tv_device_state);
		}
	}

}
