/*
 * Binds a list of scene-mode entities into a RecyclerView, one row per entity, using a single row
 * type. Each row shows the entity's name and an icon chosen by its status. The first row gets a
 * highlighted background and every other row has it cleared. The list is held by reference: the
 * constructor or setData replaces it, and getItemCount and onBindViewHolder read from it directly.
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

import com.velrelin.cloud.DB.entity.SceneModeEntity;
import com.velrelin.cloud.R;
import com.velrelin.cloud.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class SimpleSceneRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


	private static final String TAG = "SimpleSceneRecyclerAdapter";// 标签
	private static final int NORMAL_VIEW = 1;// 普通类型

	private Context mContext;//上下文对象
	private View mView;
	/**
	 * Replaced whole by the constructor or setData rather than copied, so outside changes to the
	 * passed list show up in the rows.
	 */
	public List<SceneModeEntity> mDatas = new ArrayList<>();//情景模式数据列表
	private Handler mHandler = null;

	// 构造函数
	public SimpleSceneRecyclerAdapter(Context context, List<SceneModeEntity> list, Handler handler) {

		mContext = context;
		mDatas = list;
		mHandler = handler;
	}

	// 设置情景模式数据
	public void setData(List<SceneModeEntity> list) {

		mDatas = list;

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i)
	{

		SceneHolder holder = (SceneHolder) viewHolder;
		final SceneModeEntity entity = mDatas.get(i);
		// The else branch must clear the background, because a recycled holder that last showed
		// row 0 would otherwise keep the highlight.
		if(i == 0){
			holder.rl_info.setBackgroundColor(mContext.getResources().getColor(R.color.B6));
		}else{
			holder.rl_info.setBackground(null);
		}
		holder.tvSceneModeName.setText(entity.getSceneModeName());
		holder.imgSceneMode.setImageResource(getScemeIcon(entity));

		holder.rl_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		if (i== NORMAL_VIEW){
			mView = LayoutInflater.from(mContext).inflate(R.layout.scenemode_item_simple, viewGroup,false);// 传递布局
			return new SceneHolder(mView);
		}else{
			return null;
		}
	}

	@Override
	public int getItemCount() {
		return mDatas.size();
	}

	/**
	 * Status 1 resolves the hit icon name, and any other status resolves the plain icon name, both
	 * looked up by drawable name. If the lookup returns 0 or less, icon_scene_home is used, so a
	 * row always has some icon.
	 */
	private int getScemeIcon(SceneModeEntity entity){
		int resId = 0;
		if(entity.getStatus() == 1){
			resId = ResourceUtil.getInstance(mContext).getDrawableByName(entity.getHitIconName());
		}else{
			resId = ResourceUtil.getInstance(mContext).getDrawableByName(entity.getIconName());
		}
		if(resId <= 0){
			resId = R.drawable.icon_scene_home;
		}
		return resId;

	}
	// 重写返回类型的地方
	@Override
	public int getItemViewType(int position) {
		// Every position reports NORMAL_VIEW, so onCreateViewHolder always takes its inflating
		// branch.
		return NORMAL_VIEW;
	}


	// 创建viewHolder类
	public static class SceneHolder extends RecyclerView.ViewHolder {

		public RelativeLayout rl_info;
		public ImageView imgSceneMode;
		public TextView tvSceneModeName;

		/**
		 * The three views are looked up once per holder, so binding a recycled row does not search
		 * the view tree again.
		 */
		public SceneHolder(View view) {
			super(view);
			rl_info = (RelativeLayout) view.findViewById(R.id.rl_logo_info);
			imgSceneMode = (ImageView) view.findViewById(R.id.img_scene_mode);
			tvSceneModeName = (TextView) view.findViewById(R.id.tv_scene_mode_name);
		}
	}

}
