/*
 * Hosts a two-page ViewPager of file browsers. onCreateView inflates the layout, keeps the host
 * activity and then builds the pager. The pager's adapter adds a local-storage home page and an
 * SMB home page, hands each the file category from the activity's launch intent, and opens on the
 * first page.
 */
package com.velrelin.cloud.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.FileCategoryHelper;
import com.velrelin.cloud.activity.MyMainActivity;
import com.velrelin.cloud.adapter.FileTabAdapter;
import com.velrelin.cloud.log.MyLog;

import java.io.Serializable;

public class StorageFragment extends Fragment {
	private static final String TAG = "StorageFragment";
	
	/**
	 * Set in onCreateView before initTabPager runs, because that method reads the intent from it
	 * and casts it.
	 */
	protected Activity mActivity;
	private View mRootView;
	private FileTabAdapter tabAdapter;
	private ViewPager tabPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MyLog.d(TAG, "-onCreateView-");
		mActivity = getActivity();
		mRootView = inflater.inflate(R.layout.fragment_storage, container, false);
		initTabPager();
		return mRootView;
	}
	
	private void initTabPager() {
		tabPager = (ViewPager) mRootView.findViewById(R.id.tab_pager);
		// With only two tabs, a limit of 2 keeps both pages alive while swiping.
		tabPager.setOffscreenPageLimit(2);

		// 获得category
		Serializable category;
		Intent intent = mActivity.getIntent();
		// Falls back to All only when there is no intent; an intent without the FileCategory extra
		// yields null.
		category = intent != null ? intent
				.getSerializableExtra("FileCategory")
				: FileCategoryHelper.FileCategory.All;
		Serializable category2;
		category2 = intent != null ? intent
				.getSerializableExtra("FileCategory")
				: FileCategoryHelper.FileCategory.All;

		Bundle args = new Bundle();
		args.putSerializable("FileCategory", category);
		// Each tab gets its own Bundle, so the two fragments never share one arguments object.
		Bundle args2 = new Bundle();
		args2.putSerializable("FileCategory", category2);

		// Throws ClassCastException unless the host is MyMainActivity, whose support fragment
		// manager owns the tab fragments.
		MyMainActivity activity = ((MyMainActivity)mActivity);
		tabAdapter = new FileTabAdapter(activity.getSupportFragmentManager(),
				mActivity, tabPager);
		tabAdapter.addTab(SDFileHomeFragment.class, args);
		tabAdapter.addTab(SmbFileHomeFragment.class, args2);

		// 设置默认显示哪页
		tabAdapter
				.onDefaultPageSelected(0);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MyLog.d(TAG, "-onDestroyView-");
	}

}
