/*
 * Support-library Fragment base requiring updateTabView; the other three hooks do nothing unless a
 * subclass overrides them.
 */
package com.velrelin.cloud.fragment;

import android.support.v4.app.Fragment;

public abstract class CustomFragment extends Fragment {
    public abstract void updateTabView();

    public void setExistTfcard(boolean layout) {

    }

    public void setWorkMode(int layout) {

    }

    public void resetSmbConnect(){

    }
}
