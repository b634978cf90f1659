// Replacement of the com.mjs library's ViewHolder, written from this app's calls; not the original.
package com.mjs.library.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** One row of a CustomAdapter: its view and the child views looked up by id, kept for reuse. */
public class ViewHolder {

    private final SparseArray<View> mViews = new SparseArray<View>();
    private final View mConvertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    /** Reuses the holder of a recycled row, or inflates a new row. */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            return (ViewHolder) convertView.getTag();
        }
        return new ViewHolder(context, parent, layoutId);
    }

    public View getConvertView() {
        return mConvertView;
    }

    public View getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return view;
    }

    public void setText(int viewId, String text) {
        ((TextView) getView(viewId)).setText(text);
    }

    public void setImageResource(int viewId, int drawableRes) {
        ((ImageView) getView(viewId)).setImageResource(drawableRes);
    }

    /** Sets a level-list drawable and picks its level (for example a Wi-Fi signal strength). */
    public void setImageResourceAndLevel(int viewId, int drawableRes, int level) {
        ImageView imageView = (ImageView) getView(viewId);
        imageView.setImageResource(drawableRes);
        imageView.setImageLevel(level);
    }

    public void setVisibility(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
    }
}
