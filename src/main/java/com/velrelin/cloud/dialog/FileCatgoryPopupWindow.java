/*
 * Shows a drop-down of four sort options (name, size, time and type) under an anchor view, marking
 * the active one with an ascending or descending icon. showWindow inflates a fresh menu layout on
 * each call. Each option's click dismisses the popup and forwards the clicked view to the listener
 * from setWindownListener, which can tell the options apart by view id.
 */
package com.velrelin.cloud.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.FileCategoryHelper;
import com.velrelin.cloud.value.FileSort;

/**
 * 文件排序弹出窗: 按名称/大小/时间/类型排序, 点击交给 setWindownListener 设置的监听
 */
public class FileCatgoryPopupWindow extends PopupWindow {

    private static final String TAG = "FileCatgoryPopupWindow";

    private Activity mActivity;
    private View.OnClickListener mListener;

    public FileCatgoryPopupWindow(Activity activity) {
        // Wrap-content size. It is focusable and touchable outside, and a non-null background is
        // set so a tap outside or the back key dismisses it.
        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mActivity = activity;
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setWindownListener(View.OnClickListener listener) {
        mListener = listener;
    }

    /**
     * 在 anchor 下方显示, 当前排序项显示升序/降序图标
     *
     * @param category 当前文件分类 (排序项对所有分类相同)
     */
    public void showWindow(View anchor, FileCategoryHelper.FileCategory category, FileSort fileSort) {
        // A new view each time, so the pressed state and icons from a previous showing do not
        // carry over.
        View window = mActivity.getLayoutInflater().inflate(R.layout.menu_window, null);
        // match tells whether this option is the active sort method, and isAsc picks its icon.
        // Example: sorted by size descending, only sort_size gets icon_sort_size_des and the
        // pressed state, while the other items keep their layout defaults.
        setupItem(window, R.id.sort_name, fileSort.match(FileSort.SortMethod.name), fileSort.isAsc(),
                R.drawable.icon_sort_name_asc, R.drawable.icon_sort_name_des);
        setupItem(window, R.id.sort_size, fileSort.match(FileSort.SortMethod.size), fileSort.isAsc(),
                R.drawable.icon_sort_size_asc, R.drawable.icon_sort_size_des);
        setupItem(window, R.id.sort_time, fileSort.match(FileSort.SortMethod.date), fileSort.isAsc(),
                R.drawable.icon_sort_time_asc, R.drawable.icon_sort_time_des);
        setupItem(window, R.id.sort_type, fileSort.match(FileSort.SortMethod.type), fileSort.isAsc(),
                R.drawable.icon_sort_type_asc, R.drawable.icon_sort_type_des);
        setContentView(window);
        showAsDropDown(anchor);
    }

    private void setupItem(View window, int id, boolean current, boolean asc, int ascRes, int desRes) {
        View view = window.findViewById(id);
        // An id missing from the layout is skipped instead of failing.
        if (view == null) {
            return;
        }
        if (current) {
            ((ImageView) view).setImageResource(asc ? ascRes : desRes);
            view.setPressed(true);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before forwarding, so the listener runs with the popup already closed.
                dismiss();
                if (mListener != null) {
                    mListener.onClick(v);
                }
            }
        });
    }
}
