/*
 * Runs a three-step device-adding flow inside one container, showing one step fragment at a time.
 * initViews adds step 1. gotoNext and the overridden onBack move one step forward or back by
 * checking the type of mCurrentFragment, then reuse the fragment kept in mFragmentCache under that
 * step number or create and cache a new one. loadFragment hides the current fragment and either
 * adds or shows the target, so visited steps stay attached but hidden. Back from step 1 falls
 * through to the base class's onBack.
 */
package com.velrelin.cloud.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.fragment.DeviceAddStep1Fragment;
import com.velrelin.cloud.fragment.DeviceAddStep2Fragment;
import com.velrelin.cloud.fragment.DeviceAddStep3Fragment;
import com.velrelin.cloud.log.MyLog;

import java.util.LinkedHashMap;

/**
 * 
 * @description 添加设备activity
 * 
 */
public class DeviceAddActivity extends CustomActivity {
    private static final String TAG = "DeviceAddActivity";

    private static final int DEVICE_ADD_STEP_1 = 1;
    private static final int DEVICE_ADD_STEP_2 = 2;
    private static final int DEVICE_ADD_STEP_3 = 3;

    /**
     * 当前显示的fragment
     */
    private Fragment mCurrentFragment;

    private FragmentManager mFragmentManager;
    /**
     * Used only for the transaction that adds step 1; later switches open their own transaction in
     * loadFragment.
     */
    private FragmentTransaction mFragmentTransaction;

    /*
     * 添加设备的流程共三步，需要缓存当前所处步骤的fragment
     */
    private LinkedHashMap<Integer, Fragment> mFragmentCache =
            new LinkedHashMap<Integer, Fragment>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_device_add, true);
        setToolbarTitle(R.string.device_add);
        // Kept for initViews, which begins the first transaction with it.
        mFragmentManager = getFragmentManager();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // 添加第一步的fragment
        mFragmentTransaction = mFragmentManager.beginTransaction();
        DeviceAddStep1Fragment step1 = new DeviceAddStep1Fragment();
        mFragmentTransaction.add(R.id.rl_device_add_content, step1);
        mFragmentTransaction.commit();

        mCurrentFragment = step1;
        // Step 1 is cached at once so that going back from step 2 reuses this instance instead of
        // creating a new one.
        mFragmentCache.put(DEVICE_ADD_STEP_1, step1);

    }

    /**
     * Advances from step 1 to 2 or from step 2 to 3; at step 3 nothing happens. The cache is
     * checked twice: the first check picks a cached or new fragment, and the second stores a new
     * one under its step number so the next visit reuses it.
     */
    public void gotoNext() {
        Fragment target = null;
        if (mCurrentFragment instanceof DeviceAddStep1Fragment) {
            if (mFragmentCache.containsKey(DEVICE_ADD_STEP_2)) {
                target = mFragmentCache.get(DEVICE_ADD_STEP_2);
            } else {
                target = new DeviceAddStep2Fragment();
            }

            if (!mFragmentCache.containsKey(DEVICE_ADD_STEP_2)) {
                mFragmentCache.put(DEVICE_ADD_STEP_2, target);
            }

            loadFragment(target);
        } else if (mCurrentFragment instanceof DeviceAddStep2Fragment) {
            if (mFragmentCache.containsKey(DEVICE_ADD_STEP_3)) {
                target = mFragmentCache.get(DEVICE_ADD_STEP_3);
            } else {
                target = new DeviceAddStep3Fragment();
            }

            if (!mFragmentCache.containsKey(DEVICE_ADD_STEP_3)) {
                mFragmentCache.put(DEVICE_ADD_STEP_3, target);
            }

            loadFragment(target);
        }
    }

    /**
     * 跳转到当前步骤的前一步
     */
    private void gotoForword() {
        Fragment target = null;
        if (mCurrentFragment instanceof DeviceAddStep3Fragment) {
            if (mFragmentCache.containsKey(DEVICE_ADD_STEP_2)) {
                target = mFragmentCache.get(DEVICE_ADD_STEP_2);
            } else {
                target = new DeviceAddStep2Fragment();
            }

            if (!mFragmentCache.containsKey(DEVICE_ADD_STEP_2)) {
                mFragmentCache.put(DEVICE_ADD_STEP_2, target);
            }

            loadFragment(target);
        } else if (mCurrentFragment instanceof DeviceAddStep2Fragment) {
            if (mFragmentCache.containsKey(DEVICE_ADD_STEP_1)) {
                target = mFragmentCache.get(DEVICE_ADD_STEP_1);
            } else {
                target = new DeviceAddStep1Fragment();
            }

            if (!mFragmentCache.containsKey(DEVICE_ADD_STEP_1)) {
                mFragmentCache.put(DEVICE_ADD_STEP_1, target);
            }

            loadFragment(target);
        } else if (mCurrentFragment instanceof DeviceAddStep1Fragment) {
            // Step 1 has no previous step, so back leaves the flow through the base class.
            super.onBack();
        }
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onBack() {
        // Back walks the steps in reverse instead of closing the activity straight away.
        gotoForword();
    }

    /**
     * fragment 切换
     * 
     * @param target 要显示的fragment
     */
    private void loadFragment(Fragment target) {
        // A transaction is committed in either branch, so each call opens a fresh one.
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();

        MyLog.d(TAG, "targetFragment.isAdded()--->" + !target.isAdded());
        if (!target.isAdded()) {
            // A fragment not yet added (first visit to a step) is added to the container while the
            // current one is hidden. A cached fragment that was added before is shown again and
            // has onResume called directly. In both branches the outgoing fragment has onStop
            // called directly.
            mCurrentFragment.onStop();
            transaction.hide(mCurrentFragment)
                    .add(R.id.rl_device_add_content, target).commit();
        } else {
            mCurrentFragment.onStop();
            target.onResume();
            transaction.hide(mCurrentFragment).show(target)
                    .commit();
        }
        // Updated last, so later gotoNext and gotoForword calls branch on the step now visible.
        mCurrentFragment = target;
    }
}
