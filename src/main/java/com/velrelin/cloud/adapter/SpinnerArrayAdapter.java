/*
 * Supplies spinner views for a fixed string array, both for the closed spinner and for its
 * drop-down list. Each entry is drawn in the platform text1 view at size 16 in colour T2. A given
 * convertView is reused, and a platform layout is inflated only when none is given. Both methods
 * index the array stored by the constructor, which is also handed to ArrayAdapter.
 */
package com.velrelin.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velrelin.cloud.R;

public class SpinnerArrayAdapter extends ArrayAdapter<String> {
	
	private String[] mStringArray;
	private Context mContext;

	public SpinnerArrayAdapter(Context context, String[] stringArray) {
		super(context, android.R.layout.simple_spinner_item, stringArray);
		mContext = context;
		mStringArray = stringArray;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					android.R.layout.simple_spinner_dropdown_item, parent, false);
		}
		TextView textView = (TextView) convertView
				.findViewById(android.R.id.text1);
		// The text comes from the stored array by position, not from getItem, so position must
		// stay within the array's length.
		textView.setText(mStringArray[position]);

        // With the single-argument setTextSize the 16 is in scaled pixels, and it is applied on
        // every call because recycled views are reused.
        textView.setTextSize(16);
        textView.setTextColor(mContext.getResources().getColor(R.color.T2));

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					android.R.layout.simple_spinner_item, parent, false);
		}

		TextView textView = (TextView) convertView
				.findViewById(android.R.id.text1);
		textView.setText(mStringArray[position]);
        textView.setTextSize(16);
        textView.setTextColor(mContext.getResources().getColor(R.color.T2));
		return convertView;
	}


}
