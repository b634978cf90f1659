/*
 * Polls the server for the current download every 3 seconds while the screen is visible and shows
 * it as a one-row list with name, sizes, speed and a state control. updateRunnable starts each
 * poll. The response handler builds a DownloadInfo, and onFinish passes it to updateListView on
 * the UI thread and schedules the next poll. mPollGeneration is bumped in both onResume and
 * onPause, so a reply that lands after a pause ends the chain instead of starting a second one.
 * Row taps send stop or start operations through operationDownLoad, which shows a toast when the
 * server does not report status 1.
 */
package com.velrelin.cloud.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mjs.library.adapter.CustomAdapter;
import com.mjs.library.adapter.ViewHolder;
import com.velrelin.cloud.R;
import com.velrelin.cloud.http.HttpConnection;
import com.velrelin.cloud.icon.FileIconHelper;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.util.AndroidUtils;
import com.velrelin.cloud.util.MimeUtils;
import com.velrelin.cloud.util.StringUtils;
import com.velrelin.cloud.value.DownloadInfo;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class DownloadListActivity extends BaseActivity {

	static final String TAG = "DownloadListActivity";
	
	/**
	 * Poll interval in milliseconds, used in onFinish.
	 */
	private static final int UPDAT_TIME = 3000;

	private ListView mListView;
	private View progressView;
	private ArrayList<DownloadInfo> mDownloadList = new ArrayList<DownloadInfo>();
	private CustomAdapter<DownloadInfo> mAdapter;
	/**
	 * Example: onResume sets this to 1 and a poll captures 1. onPause then raises it to 2, so that
	 * poll's onFinish sees 1 ≠ 2 and does not repost. The next onResume starts a fresh chain at 3.
	 */
	private int mPollGeneration = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_list);

		progressView = findViewById(R.id.progress_view);
		
		mListView = (ListView) findViewById(R.id.download_list);
		mAdapter = new CustomAdapter<DownloadInfo>(this,
				R.layout.download_list_item, mDownloadList) {

			@Override
			public void convert(ViewHolder holder, int position,
					final DownloadInfo info) {
				holder.setImageResource(
						R.id.download_icon,
						FileIconHelper.getDownloadIcon(StringUtils
								.getExtFromFilename(info.fileName)));
				holder.setText(R.id.download_filename, info.fileName);
				holder.setText(R.id.download_statistic,
						StringUtils.formetFileSizeForK(info.downloadSize) + "/"
								+ StringUtils.formetFileSizeForK(info.fileSize));
				String speed = "";
				// Speed is shown only while downloading and only when the server sent a value.
				if(info.state == 1 && !info.downloadSpeed.equals(""))speed = info.downloadSpeed+"/s";
				holder.setText(R.id.download_speed,
						speed);
				
				ImageView stateImage = (ImageView) holder.getView(R.id.download_state_image);
				TextView stateText = (TextView) holder.getView(R.id.download_state_text);
				// state 0: finished, 1: downloading, -4: failed
				if(info.state == 0){
					stateImage.setVisibility(View.GONE);
					stateText.setVisibility(View.VISIBLE);
					stateText.setText("下载完毕");
				}else{
					stateText.setVisibility(View.GONE);
					stateImage.setVisibility(View.VISIBLE);
					// Shows the pause icon while downloading and the play icon in any other
					// unfinished state.
					stateImage.setImageResource(info.state == 1 ? R.drawable.ic_pause : R.drawable.ic_play);
					stateImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only state -4 restarts and only state 1 stops; a tap in state -3
							// does nothing.
							if(info.state == -4){
								startDownload(info.fileName);
							}else if(info.state == 1){
								stopDownload(info.fileName);
							}
							
						}
					});
				}

			}
		};
		mListView.setAdapter(mAdapter);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPollGeneration++;
		// Removes a poll that is already queued; a request still in flight is stopped by the
		// generation check instead.
		handler.removeCallbacks(updateRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPollGeneration++;
		// Polls at once instead of waiting a full interval.
		handler.post(updateRunnable);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(updateRunnable);
	}

	public void onBack(View v) {
		finish();
	}

	private void updateListView(final DownloadInfo info) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The list holds at most one entry; a null info empties it.
				mDownloadList.clear();
				if (info != null)
					mDownloadList.add(info);
				progressView.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			getDownloadList();
		}
	};

	private void getDownloadList() {
		MyLog.d(TAG, "getDownloadList >>>>>>>>>>>>>>>>>");
		// Captured so that onFinish can tell whether a pause or resume happened while this request
		// was running.
		final int generation = mPollGeneration;
		try {
			HttpConnection.getDownloadList(this, new AsyncHttpResponseHandler() {
				private DownloadInfo info = null;

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String response = new String(responseBody);
					MyLog.d(TAG, "getDownloadList onSuccess response"
							+ response);

					try {
						JSONObject responseJson = new JSONObject(response);
						int status = responseJson.getInt("status");
						// Any other status leaves info null, so the list is emptied on this poll.
						if (status == 1
								|| status == -4
								|| status == -3) {
							info = new DownloadInfo();
							info.fileName = responseJson.optString("fileName",
									"UNKNOW");
							info.fileSize = responseJson.optLong("totalSize");
							info.downloadSize = responseJson.optLong("partSize");
							info.downloadSpeed = responseJson.optString("speed", "");
							// Equal sizes mark the download finished. If both fields are missing,
							// optLong returns 0 for each and the state is also 0.
							if(info.fileSize == info.downloadSize)info.state = 0;
							else info.state = status;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
						Throwable error) {
					MyLog.d(TAG, "getDownloadList onFailure, statusCode:"
							+ statusCode + " " + error.getMessage());

				}

				@Override
				public void onFinish() {
					MyLog.d(TAG, "getDownloadList onFinish");
					// Runs after both success and failure, so a failed poll clears the list and
					// hides the progress view.
					updateListView(info);
					if (generation == mPollGeneration)
						handler.postDelayed(updateRunnable, UPDAT_TIME);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.e(TAG, "getDownloadList exception " + e.getMessage());
		}
	}

	private void stopDownload(String name){
		operationDownLoad(name,1);
	}
	
	void deleteDownload(String name){
		operationDownLoad(name,2);
	}
	
	private void startDownload(String name) {
		operationDownLoad(name,3);
	}
	
	/**
	 * op codes: 1 stops, 2 deletes and 3 starts the named download.
	 */
	private void operationDownLoad(String name , final int op){
		try {
			HttpConnection.postDownloadOperation(this, name, op, new AsyncHttpResponseHandler() {

				boolean status = false;
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String response = new String(responseBody);
					MyLog.d(TAG, "postDownloadOperation onSuccess"
							+ response);

					try {
						JSONObject responseJson = new JSONObject(response);
						// Only a status of exactly 1 counts as success; a parse error leaves the
						// flag false.
						status = responseJson.getInt("status") == 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
						Throwable error) {
					MyLog.d(TAG, "postDownloadOperation onFailure, statusCode:"
							+ statusCode + " " + error.getMessage());

				}

				@Override
				public void onFinish() {
					// The flag stays false after a network failure too, so that case also shows
					// the failure toast for the operation.
					if(!status){
						if(op == 1)AndroidUtils.showCenterToast(getApplicationContext(), "暂时下载失败！");
						else if(op == 2)AndroidUtils.showCenterToast(getApplicationContext(), "删除下载失败！");
						else if(op == 3)AndroidUtils.showCenterToast(getApplicationContext(), "开始下载失败！");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
