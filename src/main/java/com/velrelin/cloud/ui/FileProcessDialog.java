/*
 * Shows a progress dialog for one file operation, with a bar, a percentage, the file name, and
 * speed and size text. A caller reports progress through onUpdate, which stores the counts and
 * posts PROCESSING to the handler, so the views are touched only on the handler's thread. onFinish
 * and showError post the closing messages the same way. The cancel button sets a flag that the
 * caller reads through onCancel, and onProcessStart resets the counters and the speed clock before
 * a new run.
 */
package com.velrelin.cloud.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrelin.cloud.R;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.util.StringUtils;

public class FileProcessDialog extends AlertDialog {

	private static final String TAG = "FileProcessDialog";

	private static final int PROCESS_START = 0; // 文件开始处理
	private static final int PROCESSING = 1; // 文件处理中
	private static final int PROCESS_FINISH = 2; // 文件处理完成
	private static final int PROCESS_ERROR = 3; // 文件处理失败

	private Context context;

	private TextView fileNameView;
	private TextView percentageView;
	private TextView fileSizeView;
	private ProgressBar progressBar;
	private View view;

	private long fileSize = 0;
	private long currentSize = 0;
	private long progressSize = 0;
	/**
	 * Speed is sampled between calls to getSpeed: startTime and progressSize hold the time and
	 * byte count of the previous sample.
	 */
	private long startTime, currentTime;
	private long speed;
	private float usedTime = 0f;

	private String fileName;

	private boolean cancelStatus = false;

	public FileProcessDialog(Context context) {
		super(context);
		this.context = context;
		this.isUpdate = true;

	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case PROCESS_START:

				break;
			case PROCESSING:
				updateProgress();
				break;
			case PROCESS_FINISH:
				// Clearing both counts makes updateProgress return early for any PROCESSING
				// message handled later with no new onUpdate.
				fileSize = 0;
				currentSize = 0;
				dismiss();
				break;
			case PROCESS_ERROR:
				Toast t = Toast.makeText(context, R.string.operation_file_fail,
						Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				fileSize = 0;
				currentSize = 0;
				dismiss();
				break;

			default:
				break;
			}

		}

	};

	private boolean isUpdate = false;

	private Runnable cancelRunnable = new Runnable() {

		@Override
		public void run() {
			Log.i(TAG, ">>>>>>>>>>> sendEmptyMessage");
		}
	};

	private void updateProgress() {
		// Both counts at zero means no data has arrived since the last reset or finish, so nothing
		// is drawn.
		if (currentSize == 0 && fileSize == 0) {
			return;
		}
		progressBar.setProgress(getProgressValue());
		final long speed = getSpeed();
		// When no bytes arrived since the last sample, getSpeed returns 0 and only the bar moves;
		// the texts keep their previous values.
		if (speed > 0) {
			StringBuffer sb = new StringBuffer();
			MyLog.d(TAG, "speed = " + speed + " / "
					+ StringUtils.formetFileSize(speed) + "  currentSize = "
					+ currentSize + "/" + fileSize + "\t\tprogress = "
					+ getProgressValue());
			sb.append(StringUtils.formetFileSize(speed)).append("/s  ")
					.append(StringUtils.formetFileSize(currentSize)).append("/")
					.append(StringUtils.formetFileSize(fileSize));
			updateText(StringUtils.formetPercent(currentSize, fileSize),
					fileName, sb.toString());
		}

	}

	public void init(String fileName, long fileSize) {
		// The text is set through the handler, so it runs on the handler's thread. The Runnable
		// reads the parameters and leaves the fileName and fileSize fields unchanged.
		handler.post(new Runnable() {

			@Override
			public void run() {
				StringBuffer sb = new StringBuffer()
						.append(StringUtils.formetFileSize(0)).append("/s  ")
						.append(StringUtils.formetFileSize(0)).append("/")
						.append(StringUtils.formetFileSize(fileSize));
				updateText("", fileName, sb.toString());
			}
		});

	}

	/**
	 * Returns bytes per second since the previous sample and then moves the sample to now. For
	 * example, 3,000,000 bytes now against 1,000,000 before, 2000 ms apart, gives 2,000,000 / 2.0
	 * = 1,000,000.
	 */
	private long getSpeed() {
		if (currentSize > progressSize) {
			currentTime = System.currentTimeMillis();
			usedTime = (float) (currentTime - startTime) / 1000f;
			usedTime = usedTime > 0 ? usedTime : 1; // Prevent divide by zero
			speed = (long) ((currentSize - progressSize) / usedTime);
			progressSize = currentSize;
			startTime = currentTime;
			return speed > 0 ? speed : 0;
		}

		return 0;
	}

	private int getProgressValue() {
		// Integer percent of fileSize, so 250 of 1000 bytes gives 25; a zero fileSize gives 0.
		// Multiplying before dividing keeps fractions below the total from truncating to 0.
		return (int) (fileSize != 0 ? (currentSize * 100) / fileSize : 0);
	}

	private void updateText(String percentage, String fileName, String fileSize) {
		// Exceptions from the text views are printed rather than thrown.
		try {
			percentageView.setText(percentage);
			fileNameView.setText(fileName);
			fileSizeView.setText(fileSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cancel() {
		super.cancel();
		isUpdate = false;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		isUpdate = false;
	}

	@Override
	public void hide() {
		super.hide();
		isUpdate = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		view = getLayoutInflater().inflate(R.layout.file_process_dialog, null);

		setView(view);
		// Because the dialog is not cancelable, the back key and outside taps leave it open; the
		// user can close it only with the cancel button.
		setCancelable(false);
		setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag only records the request; the work itself stops only if the
						// caller polls onCancel.
						cancelStatus = true;
						dismiss();
					}
				});
		// setView and setButton come before super.onCreate, where AlertDialog builds its content
		// from them.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The views are looked up here, after onCreate has inflated the layout, so the view fields
		// are set only once the dialog has started.
		init();
	}

	public boolean onCancel() {
		return cancelStatus;
	}

	public void showError() {
		handler.sendEmptyMessage(PROCESS_ERROR);
	}

	public void initData() {
		fileSize = 0;
		currentSize = 0;
		progressSize = 0;
		// Restarting the clock here makes the first speed sample cover the time since this reset.
		startTime = System.currentTimeMillis();
	}

	public void onProcessStart() {
		initData();
		if (currentSize < 1024 * 1024 / 2 || currentSize >= fileSize) {
			return;
		}
		currentSize = fileSize;
		handler.sendEmptyMessage(PROCESSING);
	}

	public void onUpdate(String fileName, long currentSize, long fileSize) {
		this.currentSize = currentSize;
		this.fileSize = fileSize;
		this.fileName = fileName;
		handler.sendEmptyMessage(PROCESSING);
	}

	public void onFinish() {
		// The dialog closes one second later, so the last progress update stays on screen until
		// then.
		handler.sendEmptyMessageDelayed(PROCESS_FINISH, 1000);
	}

	private void init() {
		progressBar = (ProgressBar) view.findViewById(R.id.progess_bar);
		percentageView = (TextView) view.findViewById(R.id.percentage_view);
		fileNameView = (TextView) view.findViewById(R.id.file_name_view);
		fileSizeView = (TextView) view.findViewById(R.id.file_size_view);
	}

}
