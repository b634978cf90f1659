/*
 * Builds a home screen with two donut gauges for storage use, one for the device's external
 * storage and one for a wireless flash device, plus category tiles that open a storage list.
 * onCreateView inflates the layout and registers with EventBus. It then calls init, which wires
 * the views and colours the gauges by the isSmb flag. It also broadcasts a media rescan, reads the
 * local storage figures and finally calls the subclass's initData. Subclasses push wireless
 * figures through updateWirelessFlashSize, which may be called from any thread, and orientation
 * changes resize the gauges and icons in place.
 */
package com.velrelin.cloud.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.CustomCategoryActivity;
import com.velrelin.cloud.activity.FileCategoryHelper;
import com.velrelin.cloud.activity.IntentBuilder;
import com.velrelin.cloud.activity.SharedPreferencesHelper;
import com.velrelin.cloud.activity.StorageListActivity;
import com.velrelin.cloud.application.CustomApplication;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.util.DensityUtils;
import com.velrelin.cloud.util.StringUtils;
import com.velrelin.cloud.value.CustomizeInfo;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public abstract class FileHomeFragment extends CustomFragment {
	private static final String TAG = FileHomeFragment.class.getSimpleName();

	protected TextView ivMyDeviceName, ivMyDeviceSize, ivWirelessName, ivWirelessSize;
	protected ImageView ivImage, ivVideo, ivMusic, ivDocument, ivAllFile, ivCustom;
	protected DonutProgress myDeviceProgress, wirelessProgress;

	/**
	 * Chooses which gauge gets the highlight colours and whether the custom tile can be shown, and
	 * is passed to StorageListActivity as IS_SMB; it stays false until setSmb is called.
	 */
	private boolean isSmb;
	protected Activity mActivity;
	/**
	 * Assigned in onCreateView; getViewById dereferences it, so any view lookup before inflation
	 * throws NullPointerException.
	 */
	private View mRootView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.d(TAG, "--onCreateView--");
		mActivity = getActivity();
		mRootView = inflater.inflate(R.layout.file_home, container, false);
		// Paired with the unregister in onDestroyView; EventBus throws if the same subscriber
		// registers twice, so each onCreateView needs an onDestroyView before the next one.
		EventBus.getDefault().register(this);
		// Runs only after mRootView is assigned, because every view lookup in init goes through
		// it.
		init();
		return mRootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
		MyLog.d(TAG, "=======onDestroyView=======");
	}

	/**
	 * initHomeView reads the flag once during onCreateView, so a call made after that changes only
	 * the IS_SMB extra sent by gotoStorageListPage, not the colours or the custom tile.
	 */
	protected void setSmb(boolean isSmb){
		this.isSmb = isSmb;
	}

	private void initHomeView(){
		MyLog.d(TAG,"-initHomeView-isSmb =>>>>>>>>>>>> " + isSmb);
		myDeviceProgress = (DonutProgress) getViewById(R.id.mydevice_progress);
		ivMyDeviceName = (TextView) getViewById(R.id.iv_mydevice_name);
		ivMyDeviceSize = (TextView) getViewById(R.id.iv_mydevice_size);
		wirelessProgress = (DonutProgress) getViewById(R.id.wireless_progress);
		ivWirelessName = (TextView) getViewById(R.id.iv_wireless_name);
		ivWirelessSize = (TextView) getViewById(R.id.iv_wireless_size);
		ivImage = (ImageView) getViewById(R.id.iv_image);
		ivVideo = (ImageView) getViewById(R.id.iv_video);
		ivMusic = (ImageView) getViewById(R.id.iv_music);
		ivDocument = (ImageView) getViewById(R.id.iv_document);
		ivAllFile = (ImageView) getViewById(R.id.iv_all_file);
		ivCustom = (ImageView) getViewById(R.id.iv_custom);
		
		View view = getViewById(R.id.image_layout);
		view.setOnClickListener(categoryListener);
		getViewById(R.id.video_layout).setOnClickListener(categoryListener);
		getViewById(R.id.music_layout).setOnClickListener(categoryListener);
		getViewById(R.id.document_layout).setOnClickListener(categoryListener);
		getViewById(R.id.allfile_layout).setOnClickListener(categoryListener);

		// In SMB mode the wireless gauge gets the highlight colours (B6 stroke, white text) and
		// the device gauge the muted T3; the else branch swaps them.
		if(isSmb){
			// The custom tile is made visible and clickable only when CustomApplication.isCommon
			// is false; otherwise it keeps its layout visibility and gets no listener.
			if (!CustomApplication.isCommon) {
				view = getViewById(R.id.customize_layout);
				view.setVisibility(View.VISIBLE);
				view.setOnClickListener(categoryListener);
			}

			String customName = SharedPreferencesHelper.getCustomizeName(mActivity);
			myDeviceProgress.setFinishedStrokeColor(getResources().getColor(R.color.T3));
			myDeviceProgress.setInnerBottomTextColor(getResources().getColor(R.color.T3));
			ivMyDeviceName.setTextColor(getResources().getColor(R.color.T3));
			ivMyDeviceSize.setTextColor(getResources().getColor(R.color.T3));
			wirelessProgress.setFinishedStrokeColor(getResources().getColor(R.color.B6));
			wirelessProgress.setInnerBottomTextColor(getResources().getColor(R.color.B6));
			ivWirelessName.setTextColor(getResources().getColor(R.color.white));
			ivWirelessSize.setTextColor(getResources().getColor(R.color.white));
			updateCustomize(customName);
		}
		else{
			myDeviceProgress.setFinishedStrokeColor(getResources().getColor(R.color.B6));
			myDeviceProgress.setInnerBottomTextColor(getResources().getColor(R.color.B6));
			ivMyDeviceName.setTextColor(getResources().getColor(R.color.white));
			ivMyDeviceSize.setTextColor(getResources().getColor(R.color.white));
			wirelessProgress.setFinishedStrokeColor(getResources().getColor(R.color.T3));
			wirelessProgress.setInnerBottomTextColor(getResources().getColor(R.color.T3));
			ivWirelessName.setTextColor(getResources().getColor(R.color.T3));
			ivWirelessSize.setTextColor(getResources().getColor(R.color.T3));
		}
		// The rescan request is only broadcast; readSDCard then fills the device gauge
		// synchronously from StatFs.
		updataMedia();
		readSDCard();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Orientation is read from the current resources, not from newConfig, and any other
		// orientation value leaves the sizes untouched. Landscape uses 70dp gauges, 14/15sp text
		// and 50dp icons; portrait uses 100dp, 16/18sp and 70dp.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) myDeviceProgress.getLayoutParams();
			layoutParam.height = DensityUtils.dip2px(getActivity(), 70);
			layoutParam.width = DensityUtils.dip2px(getActivity(), 70);
			myDeviceProgress.setLayoutParams(layoutParam);
			myDeviceProgress.setAttributeResourceId(R.drawable.btn_mydevice_white_land);
			myDeviceProgress.setInnerBottomTextSize(DensityUtils.dip2px(getActivity(), 14));
			ivMyDeviceName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			ivMyDeviceSize.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

			LinearLayout.LayoutParams layoutParam2 = (LinearLayout.LayoutParams) wirelessProgress.getLayoutParams();
			layoutParam2.height = DensityUtils.dip2px(getActivity(), 70);
			layoutParam2.width = DensityUtils.dip2px(getActivity(), 70);
			wirelessProgress.setLayoutParams(layoutParam2);
			wirelessProgress.setAttributeResourceId(R.drawable.btn_wireless_white_land);
			wirelessProgress.setInnerBottomTextSize(DensityUtils.dip2px(getActivity(), 14));
			ivWirelessName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			ivWirelessSize.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			
			resetImageLayoutParam(ivImage, 50, 50);
			resetImageLayoutParam(ivVideo, 50, 50);
			resetImageLayoutParam(ivMusic, 50, 50);
			resetImageLayoutParam(ivDocument, 50, 50);
			resetImageLayoutParam(ivAllFile, 50, 50);
			resetImageLayoutParam(ivCustom, 50, 50);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) myDeviceProgress.getLayoutParams();
			layoutParam.height = DensityUtils.dip2px(getActivity(), 100);
			layoutParam.width = DensityUtils.dip2px(getActivity(), 100);
			myDeviceProgress.setLayoutParams(layoutParam);
			myDeviceProgress.setAttributeResourceId(R.drawable.btn_mydevice_white_port);
			myDeviceProgress.setInnerBottomTextSize(DensityUtils.dip2px(getActivity(), 18));
			ivMyDeviceName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			ivMyDeviceSize.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

			LinearLayout.LayoutParams layoutParam2 = (LinearLayout.LayoutParams) wirelessProgress.getLayoutParams();
			layoutParam2.height = DensityUtils.dip2px(getActivity(), 100);
			layoutParam2.width = DensityUtils.dip2px(getActivity(), 100);
			wirelessProgress.setLayoutParams(layoutParam2);
			wirelessProgress.setAttributeResourceId(R.drawable.btn_wireless_white_port);
			wirelessProgress.setInnerBottomTextSize(DensityUtils.dip2px(getActivity(), 18));
			ivWirelessName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			ivWirelessSize.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			
			resetImageLayoutParam(ivImage, 70, 70);
			resetImageLayoutParam(ivVideo, 70, 70);
			resetImageLayoutParam(ivMusic, 70, 70);
			resetImageLayoutParam(ivDocument, 70, 70);
			resetImageLayoutParam(ivAllFile, 70, 70);
			resetImageLayoutParam(ivCustom, 70, 70);
		}
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Mutates the view's existing params, so the view must sit in a LinearLayout or the cast
	 * throws ClassCastException; width and height are given in dp.
	 */
	private void resetImageLayoutParam(ImageView iv, int width, int height) {
		LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) iv.getLayoutParams();
		layoutParam.width = DensityUtils.dip2px(getActivity(), width);
		layoutParam.height = DensityUtils.dip2px(getActivity(), height);
		iv.setLayoutParams(layoutParam);
	}
	
	/**
	 * Looks the label up on every call and does nothing if the layout lacks it; a null or empty
	 * name falls back to the my_custom string.
	 */
	protected void updateCustomize(String customizeName){
		TextView customTextView = (TextView)getViewById(R.id.customize_textview);
		if (customTextView != null) {
			customTextView.setText(TextUtils.isEmpty(customizeName)?mActivity.getString(R.string.my_custom):customizeName);
		}
	}

	@SuppressWarnings("deprecation")
	private void updataMedia() {
		MyLog.d(TAG, "updataMedia SDK_INT : " + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT >= 19) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			MyLog.d(TAG, "updataMedia path: "
					+ Environment.getExternalStorageDirectory().getAbsolutePath());
			intent.setData(Uri.fromFile(
					new File(Environment.getExternalStorageDirectory().getAbsolutePath())));
			getActivity().sendBroadcast(intent);
		} else {
			getActivity().sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
							+ Environment.getExternalStorageDirectory())));
		}
	}

	/**
	 * Posts to the UI thread, so event handlers on any thread can call it. This gauge shows the
	 * free share, unlike readSDCard, which shows the used share: 8 GB free of 32 GB gives 25%.
	 */
	protected void updateWirelessFlashSize(final long totalSize, final long availSize) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Computed before the zero check; with totalSize 0 the float division gives NaN or
				// infinity, but the value is used only in the else branch.
				long persent = (long) ((availSize / (float) totalSize) * 100);
				// A zero total clears the progress and both texts; SDFileHomeFragment sends 0, 0
				// on wifi disconnect for exactly this.
				if (totalSize == 0) {
					wirelessProgress.setProgress(0.0F);
					wirelessProgress.setInnerBottomText("");
					ivWirelessSize.setText("");
				} else {
					wirelessProgress.setProgress(persent);
					wirelessProgress.setInnerBottomText(persent + "%");
					ivWirelessSize.setText(StringUtils.formetFileSize(availSize) + "/" + StringUtils.formetFileSize(totalSize));
				}
			}
		});
	}

    /**
     * 功能描述：读取SDCard已用容量与总容量
     */
	private void readSDCard() {
		String sdcard = Environment.getExternalStorageState();
		// Only a mounted volume is read; otherwise the device gauge keeps whatever the layout
		// shows.
		if (Environment.MEDIA_MOUNTED.equals(sdcard)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			// The block figures are widened to long before multiplying, so the byte totals of
			// large volumes do not overflow int.
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getBlockCount();
			long availCount = sf.getAvailableBlocks();
			long totalSize = blockCount * blockSize;
			long availSize = availCount * blockSize;
			// Used percentage, truncated toward zero: with 10 GB free of 40 GB, 1 - 0.25 = 0.75,
			// giving 75.
			long persent = (long) ((1.0F - (float) availSize / totalSize) * 100);
			myDeviceProgress.setProgress(persent);
			myDeviceProgress.setInnerBottomText(persent + "%");
			// Shows used over total, e.g. 30 GB/40 GB for the example above, formatted by
			// StringUtils.formetFileSize.
			ivMyDeviceSize.setText(
					StringUtils.formetFileSize(totalSize - availSize) + "/" + StringUtils.formetFileSize(totalSize));
		}        
    }

	/**
	 * Views are wired and coloured before the subclass's initData, so initData can rely on the
	 * view fields being set.
	 */
	private void init() {
		initHomeView();
		initData();
	}

	public abstract void initData();

	/**
	 * The category enum and the isSmb flag travel to StorageListActivity as the FILE_CATEGORY and
	 * IS_SMB extras.
	 */
	protected void gotoStorageListPage(FileCategoryHelper.FileCategory category) {
		Intent intent = new Intent(mActivity, StorageListActivity.class);
		intent.putExtra("FILE_CATEGORY", category);
		intent.putExtra("IS_SMB", isSmb);
		mActivity.startActivity(intent);
	}
	
	/**
	 * Shared by every tile layout and dispatched on the clicked view's id; ids not listed are
	 * ignored.
	 */
	private View.OnClickListener categoryListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_layout:
				gotoStorageListPage(FileCategoryHelper.FileCategory.Picture);
				break;
			case R.id.video_layout:
				gotoStorageListPage(FileCategoryHelper.FileCategory.Video);
				break;
			case R.id.music_layout:
				gotoStorageListPage(FileCategoryHelper.FileCategory.Music);
				break;
			case R.id.document_layout:
				gotoStorageListPage(FileCategoryHelper.FileCategory.Doc);
				break;
			case R.id.allfile_layout:
				gotoStorageListPage(FileCategoryHelper.FileCategory.All);
				break;
			// If no customize info is stored or its hasExt() is false, a toast explains and
			// CustomCategoryActivity opens so one can be defined; otherwise the Custom category
			// list opens.
			case R.id.customize_layout:
				CustomizeInfo custInfo = SharedPreferencesHelper.getCustomizeInfo(mActivity);
				if(   custInfo == null || !custInfo.hasExt() ){
					Toast.makeText(mActivity,R.string.my_custom_message,Toast.LENGTH_LONG).show();
					IntentBuilder.startActivity(mActivity, CustomCategoryActivity.class);
				}else{
					gotoStorageListPage(FileCategoryHelper.FileCategory.Custom);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Searches only inside the inflated root and returns null for ids absent from the layout.
	 */
	protected View getViewById(int id){
		return mRootView.findViewById(id);
	}
}
