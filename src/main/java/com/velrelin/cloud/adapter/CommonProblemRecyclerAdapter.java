/*
 * Shows a list of common questions, one row per CommonProblemInfo with its title and content text.
 * The list passed to the constructor is kept by reference, so the caller's changes appear after a
 * notify call, and every row uses the same layout and view type.
 */
package com.velrelin.cloud.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrelin.cloud.R;
import com.velrelin.cloud.model.CommonProblemInfo;

import java.util.ArrayList;
import java.util.List;

public class CommonProblemRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final String TAG = "CommonProblemRecyclerAdapter";
	private static final int NORMAL_VIEW = 1;
	private Context mContext;
	private View mView;
	public List<CommonProblemInfo> mDatas = new ArrayList<CommonProblemInfo>();
	private Handler mHandler = null;

	public CommonProblemRecyclerAdapter(Context context, List<CommonProblemInfo> datas, Handler handler) {
		mContext = context;
		mDatas = datas;
		mHandler = handler;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated against parent without attaching it, so the row gets the parent's layout params
		// and RecyclerView adds it itself.
		mView = LayoutInflater.from(mContext).inflate(R.layout.common_problem_item, parent, false);
		RecyclerView.ViewHolder p = new CommonProblemHolder(mView);
		return p;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		CommonProblemHolder itemView = (CommonProblemHolder) holder;
		// position must be within mDatas, and views from a recycled holder are overwritten here.
		CommonProblemInfo mInfo = mDatas.get(position);
		itemView.tvTitle.setText(mInfo.getTitle());
		itemView.tvContent.setText(mInfo.getContent());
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
	 * 常见问题项的ViewHolder
	 */
	public static class CommonProblemHolder extends RecyclerView.ViewHolder {

		public RelativeLayout rl_info;
		public TextView tvTitle;
		public TextView tvContent;

		/**
		 * Looks up the row views once, so binding does not search the view tree again.
		 */
		public CommonProblemHolder(View itemView) {
			super(itemView);
			rl_info = (RelativeLayout) itemView.findViewById(R.id.rl_info);
			tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
			tvContent = (TextView) itemView.findViewById(R.id.tv_content);
		}
	}

}
