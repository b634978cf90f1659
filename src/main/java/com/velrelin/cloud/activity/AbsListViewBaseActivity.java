/*
 * Base for screens built on an AbsListView. Subclasses assign listView and implement
 * startImagePagerActivity to open the item at a given position.
 */
package com.velrelin.cloud.activity;

import android.widget.AbsListView;

/**
 * 列表/网格图片浏览页的基类: 子类设置 listView, 点击某项时打开大图浏览
 */
public abstract class AbsListViewBaseActivity extends BaseActivity {

    protected AbsListView listView;

    public abstract void startImagePagerActivity(int position);
}
