/*
 * Builds the FAQ list from two parallel string-array resources and shows it in a vertical
 * RecyclerView. The adapter receives this Activity, the list of question/answer pairs, and
 * mHandler.
 */
package com.velrelin.cloud.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.adapter.CommonProblemRecyclerAdapter;
import com.velrelin.cloud.model.CommonProblemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 常见问题: 问题和解答来自字符串资源
 */
public class CommonProblemActivity extends CustomActivity {

    private static final String TAG = "CommonProblemActivity";

    /**
     * Filled once in initData and handed to the adapter as the same list object.
     */
    private List<CommonProblemInfo> mDatas = new ArrayList<CommonProblemInfo>();

    @Override
    protected void setContentView() {
        // The layout must be set here before initData, because initData looks up rv_common_problem
        // in it.
        setContentView(R.layout.activity_common_problem, true);
        setToolbarTitle(getString(R.string.ui_common_problem_title));
    }

    @Override
    protected void initData() {
        super.initData();

        String[] titles = getResources().getStringArray(R.array.common_problem_titles);
        String[] contents = getResources().getStringArray(R.array.common_problem_contents);
        // Titles and contents are paired by index, and the shorter array sets the count. For
        // example, 5 titles and 4 contents produce 4 entries, and the fifth title is dropped.
        for (int i = 0; i < titles.length && i < contents.length; i++) {
            mDatas.add(new CommonProblemInfo(titles[i], contents[i]));
        }

        // mHandler 在 super.initData() 中创建
        RecyclerView rvCommonProblem = (RecyclerView) findViewById(R.id.rv_common_problem);
        rvCommonProblem.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter is created after the list is filled, so it sees every entry from the start.
        rvCommonProblem.setAdapter(new CommonProblemRecyclerAdapter(this, mDatas, mHandler));
    }
}
