/*
 * Links a list of fragment tabs to a ViewPager. The constructor makes this object the pager's
 * adapter and page-change listener, addTab appends a fragment class with its arguments, and each
 * fragment is created on demand and cached in its TabInfo. On a page selection it prepares a slide
 * animation a quarter of the screen wide. Unless the selection came from onDefaultPageSelected, it
 * asks the shown CustomFragment to refresh its tab view, and it then passes the position to an
 * optional listener.
 */
package com.velrelin.cloud.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.velrelin.cloud.fragment.CustomFragment;
import com.velrelin.cloud.log.MyLog;

import java.util.ArrayList;

/**
 * 自定义页面切换适配器。
 *
 */
public class FileTabAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

	private final String TAG_LOG = "TabAdapter";

    private final Context context;
    private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
    private final ViewPager viewPager;
    protected OnPageSelectedListener onPageSelectedListener;

    /**
     * True only between onDefaultPageSelected and the next onPageSelected call.
     */
    private boolean setDefault;

    /**
     * A quarter of the screen width in pixels and the distance the animation moves; for example, a
     * 1080 px wide screen gives 270.
     */
    private int tabWidth;
    
    private Animation animation = null;
    /**
     * Start x of the animation for page 1; it is not changed here, so it stays 0.
     */
    private int tabStart = 0;

    public FileTabAdapter(FragmentManager fm, Activity activity, ViewPager viewPager) {
        super(fm);
        context = activity;
        this.viewPager = viewPager;
        viewPager.setAdapter(this);
        viewPager.setOnPageChangeListener(this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        tabWidth = displayMetrics.widthPixels / 4;
    }

    public void addTab(Class<?> tag, Bundle args) {
        TabInfo info = new TabInfo(tag, args);
        tabs.add(info);
        // Tells the pager the count has grown so the new page can be shown.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo tabInfo = tabs.get(position);
        // Each tab is created once, and later calls return the cached instance.
        if (tabInfo.fragment == null) {
        	tabInfo.fragment = Fragment.instantiate(context, tabInfo.clazz.getName(), tabInfo.args);
        }
        
        return tabInfo.fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The FragmentManager may hand back a fragment it restored instead of calling getItem, so
        // the returned instance is stored to keep the cache on the live fragment.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        tabs.get(position).fragment = fragment;
        return fragment;
    }

    /**
     * Marks the next page selection as programmatic so that updateTabView is skipped. ViewPager
     * fires no selection when position is already current, so the flag is then left clear.
     */
    public void onDefaultPageSelected(int position) {
        MyLog.v(TAG_LOG, " onDefaultPageSelected >> " + position);
        setDefault = viewPager.getCurrentItem() != position;
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        final int index = position;
        MyLog.v(TAG_LOG, " onPageSelected >> " + index);
        // Negative positions are ignored before any animation or callback.
        if (index < 0) {
            return;
        }
        
        // Page 0 slides from tabWidth to 0 and page 1 from tabStart to tabWidth, for example 0 to
        // 270.
        switch (index) {
        case 0:
        	animation = new TranslateAnimation(tabWidth, 0, 0, 0);
        	break;
        case 1:
        	animation = new TranslateAnimation(tabStart, tabWidth, 0, 0);
        	break;
        }
        
        animation.setFillAfter(true);
        animation.setDuration(200);
        
        // Only selections not made through onDefaultPageSelected refresh the fragment, and the
        // cached fragment must be a CustomFragment.
        if (!setDefault) {            
            CustomFragment fragment = (CustomFragment) getItem(index);
            fragment.updateTabView();
        }
        // Reset here so that at most one selection is skipped.
        setDefault = false;
        if (onPageSelectedListener != null) {
            onPageSelectedListener.onPageSelected(index);
        }
    }

    public void setOnPageSelectedListener(OnPageSelectedListener selectedListener) {
        onPageSelectedListener = selectedListener;
    }

    /**
     * 当手动滚动页面切换时，页面跳转至某一页的回调接口。
     */
    public interface OnPageSelectedListener {
        /**
         * 进入新页面时回调。
         *
         * @param pageId 当前页面位置
         */
        public void onPageSelected(int pageId);
    }

    /**
     * Holds a tab's fragment class, its arguments and the fragment once it has been created or
     * restored.
     */
    static final class TabInfo {
    	
        private final Class<?> clazz;
        private final Bundle args;
        private Fragment fragment;

        TabInfo(Class<?> clzz, Bundle args) {
            this.clazz = clzz;
            this.args = args;
        }

		public TabInfo getTag() {
			return null;
		}
    }

}
