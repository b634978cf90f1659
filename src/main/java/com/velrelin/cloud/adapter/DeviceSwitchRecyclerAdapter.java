/*
 * Lists devices as swipeable rows, each showing the device name and a plug icon with an on or off
 * label. Taps are reported to the caller's handler: what 100 for a row tap and what 103 for the
 * edit button, both with the position in arg1. openList tracks rows whose SlideView is open, and
 * when a row starts opening, every tracked row is closed first, so opening one row closes the
 * others.
 */
package com.velrelin.cloud.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrelin.cloud.DB.entity.DeviceEntity;
import com.velrelin.cloud.R;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.widget.SlideView;

import java.util.ArrayList;
import java.util.List;

public class DeviceSwitchRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final String TAG = "DeviceSwitchRecyclerAdapter";
	private static final int NORMAL_VIEW = 1;
	private Context mContext;
	private View mView;
	public List<DeviceEntity> mDatas = new ArrayList<DeviceEntity>();
	private Handler mHandler = null;
	// 用来记录哪些View被Open了
	private List<SlideView> openList = new ArrayList<SlideView>();

	public DeviceSwitchRecyclerAdapter(Context context, List<DeviceEntity> datas, Handler handler) {
		mContext = context;
		mDatas = datas;
		mHandler = handler;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder p = null;

		switch (viewType) {
		case NORMAL_VIEW:
			mView = LayoutInflater.from(mContext).inflate(R.layout.layout_device_item, parent, false);
			// getItemViewType always returns NORMAL_VIEW, so this is the branch that runs.
			p = new DeviceHolder(mView);
			break;
		default:
			break;
		}

		return p;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof DeviceHolder) {
			final DeviceHolder mDeviceHolder = (DeviceHolder) holder;

			fillLightItems(mContext, mDeviceHolder, mDatas.get(position), position);

			// Swiping and the action area are enabled again on every bind, whatever state a
			// recycled holder had.
			mDeviceHolder.swipeLayout.setSwipeEnable(true);
			mDeviceHolder.operateLayout.setVisibility(View.VISIBLE);

			// A new listener on each bind replaces the one from the holder's previous row.
			mDeviceHolder.swipeLayout.setSwipeChangeListener(new SlideView.OnSwipeChangeListener() {
				@Override
				public void onOpen(SlideView swipeLayout) {
					// onOpen adds the view and onClose removes one entry of it, which keeps
					// openList equal to the rows shown open.
					openList.add(swipeLayout);
				}

				@Override
				public void onClose(SlideView swipeLayout) {
					openList.remove(swipeLayout);
				}

				@Override
				public void onStartOpen(SlideView swipeLayout) {
					// Every tracked row is closed before this one opens, then the list is emptied
					// so those rows are not closed again.
					for (SlideView layout : openList)
						layout.close();
					openList.clear();
				}

				@Override
				public void onStartClose(SlideView swipeLayout) {
				}

				@Override
				public void onDraging(SlideView swipeLayout) {
				}
			});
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
		DeviceHolder mDeviceHolder = (DeviceHolder) holder;

		mDeviceHolder.device_name.setText(mInfo.getDeviceName());

		// History status 1 means on; any other value shows the off icon and a label of the off
		// text in parentheses.
		if (mInfo.getDeviceHistoryStatusType() == 1) {
			mDeviceHolder.iv_device.setImageResource(R.drawable.icon_plug_us_on);
			mDeviceHolder.device_state.setText("(" + context.getString(R.string.device_switch_on) + ")");
		} else {
			mDeviceHolder.iv_device.setImageResource(R.drawable.icon_plug_us_off);
			mDeviceHolder.device_state.setText("(" + context.getString(R.string.device_switch_off) + ")");
		}

		// The position is captured at bind time, so it is only correct until items move without a
		// rebind.
		mDeviceHolder.rl_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyLog.d(TAG, "rl_info = " + position);
				Message message = new Message();
				message.what = 100;
				message.arg1 = position;
				mHandler.sendMessage(message);
			}
		});

		// Edit sends what 103 with the captured position, then asks RecyclerView to rebind that
		// row.
		mDeviceHolder.btnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyLog.d(TAG, "rl_info = " + position);
				Message message = new Message();
				message.what = 103;
				message.arg1 = position;
				mHandler.sendMessage(message);
				notifyItemChanged(position);
			}
		});
	}

	/**
	 * 设备项的ViewHolder
	 */
	public static class DeviceHolder extends RecyclerView.ViewHolder {

		public ImageView iv_device;

		public RelativeLayout rl_info;
		public TextView device_name;
		public TextView device_state;
		public SlideView swipeLayout;
		public Button btnEdit;
		public LinearLayout operateLayout;

		/**
		 * Looks up the row views, including the swipe container and the edit button, once per
		 * holder.
		 */
		public DeviceHolder(View itemView) {
			super(itemView);
			iv_device = (ImageView) itemView.findViewById(R.id.iv_device);
			rl_info = (RelativeLayout) itemView.findViewById(R.id.rl_logo_info);
			device_name = (TextView) itemView.findViewById(R.id.tv_device_name);
			device_state = (TextView) itemView.findViewById(R.id.tv_device_state);
			swipeLayout = (SlideView) itemView.findViewById(R.id.swipe);
			btnEdit = (Button) itemView.findViewById(R.id.btn_edit);
			operateLayout = (LinearLayout) itemView.findViewById(R.id.ll_operate);
		}

	}

}
