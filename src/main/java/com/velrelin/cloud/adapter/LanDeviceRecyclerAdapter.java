/*
 * Lists LAN devices found over Wi-Fi as rows with name, IP and a check image, and lets the user
 * toggle each device's selection. Selection is stored on the WifiDeviceInfo items themselves, so
 * the caller reads the chosen devices from the same list it passed in.
 */
package com.velrelin.cloud.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrelin.cloud.R;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.WifiDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class LanDeviceRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final String TAG = "LanDeviceRecyclerAdapter";
	private static final int NORMAL_VIEW = 1;
	private Context mContext;
	private View mView;
	public List<WifiDeviceInfo> mDatas = new ArrayList<WifiDeviceInfo>();
	private Handler mHandler = null;

	public LanDeviceRecyclerAdapter(Context context, List<WifiDeviceInfo> datas, Handler handler) {
		mContext = context;
		mDatas = datas;
		mHandler = handler;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		mView = LayoutInflater.from(mContext).inflate(R.layout.wifi_device_item, parent, false);
		RecyclerView.ViewHolder p = new WifiDeviceHolder(mView);
		return p;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		WifiDeviceHolder itemView = (WifiDeviceHolder) holder;
		final WifiDeviceInfo mInfo = mDatas.get(position);
		// The check image is set from the model on every bind, so recycled rows show the right
		// state.
		if (mInfo.isSelect()) {
			itemView.iv_selected.setImageResource(R.drawable.btn_check_on);
		} else {
			itemView.iv_selected.setImageResource(R.drawable.btn_check_off);
		}
		itemView.tv_wifi_name.setText(mInfo.getName() + " (" + mInfo.getIp() + ")");
		itemView.rl_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyLog.d(TAG, "info.isSelect() = " + mInfo.isSelect());
				// Flips the flag on the model, then redraws every row so the check image follows
				// it.
				mInfo.setSelect(!mInfo.isSelect());
				notifyDataSetChanged();
			}
		});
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
	 * 设备项的ViewHolder
	 */
	public static class WifiDeviceHolder extends RecyclerView.ViewHolder {

		public RelativeLayout rl_info;
		public ImageView iv_selected;
		public TextView tv_wifi_name;

		/**
		 * Looks up the row views once per holder.
		 */
		public WifiDeviceHolder(View itemView) {
			super(itemView);
			rl_info = (RelativeLayout) itemView.findViewById(R.id.rl_info);
			iv_selected = (ImageView) itemView.findViewById(R.id.iv_selected);
			tv_wifi_name = (TextView) itemView.findViewById(R.id.tv_wifi_name);
		}
	}

}
