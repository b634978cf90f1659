/*
 * Backs up the device's calendar events to JSON files in one SMB directory, lists those backup
 * files, and restores or deletes a chosen one. A backup reads events from the calendar provider
 * and writes them as one JSON array to a file named by time and event count, then reloads the
 * list. A restore reads such a file and inserts each event back into the provider. Network and
 * provider work runs as tasks on MyMainActivity.FILE_LIST. List results reach the adapter-backed
 * infos list only through runOnUiThread, which also uses the views looked up in initViews.
 */
package com.velrelin.cloud.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mjs.library.adapter.CustomAdapter;
import com.mjs.library.adapter.ViewHolder;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.filter.SmbDbFileFilter;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarActivity extends CustomActivity {

	static final String TAG = "CalendarActivity";

	private static final String ENCODING = "UTF-8";

	/**
	 * Gives the leading part of each backup file name; getEventFileInfo later stores the text
	 * before the underscore as fileName.
	 */
	@SuppressLint("SimpleDateFormat")
	static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Backing list for mAdapter. It is changed only inside updateListView's UI-thread runnable and
	 * is sorted before the adapter is notified.
	 */
	private ArrayList<EventFileInfo> infos = new ArrayList<>();
	private CustomAdapter<EventFileInfo> mAdapter;
	private PullToRefreshListView mListView;
	private SmbDbFileFilter fileFilter;

	private View progressView;
	private View emptyView;

	@Override
	protected void setContentView() {
		// The code below relies on this layout having the listview, empty_view and progress_view
		// ids.
		setContentView(R.layout.activity_contact, true);
		setToolbarTitle(R.string.item_calendars);
	}

	@Override
	protected void initViews() {
		super.initViews();
		emptyView = findViewById(R.id.empty_view);
		progressView = findViewById(R.id.progress_view);
		// The progress view stays visible until the first load finishes in updateListView.
		progressView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initData() {
		super.initData();
		fileFilter = new SmbDbFileFilter();
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		mListView.setOnRefreshListener(refreshListener);
		// Each row shows its file's modification time and binds restore and delete to that row's
		// info. Both actions go through a confirmation dialog first.
		mAdapter = new CustomAdapter<EventFileInfo>(this, R.layout.calendar_item, infos) {

			@Override
			public void convert(ViewHolder holder, int index, EventFileInfo info) {
				holder.setText(R.id.backup_time, StringUtils.formatDateString(CalendarActivity.this, info.modifiedDate));
				final TextView restoreView = (TextView) holder.getView(R.id.operation_restore);
				restoreView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						onRestoreCalendar(info);
					}
				});
				final TextView deleteView = (TextView) holder.getView(R.id.operation_delete);
				deleteView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						onRemoveCalendar(info);
					}
				});
			}
		};
		mListView.setAdapter(mAdapter);
		initListView();
		// Pull-to-refresh is switched off by initListView and turned back on by sortCurrentList
		// once a load completes.
		loadCalendars();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.backup_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_backup) {
			// onBackup ignores its View argument, so null is fine here.
			onBackup(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showEmptyView(boolean show) {
		emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void onRestoreCalendar(final EventFileInfo info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.calendar_restore_confirm);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				doRestore(info.filePath);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void onRemoveCalendar(final EventFileInfo info) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.operation_delete_confirm_message);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				doRemoveCalendar(info.filePath);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void doRemoveCalendar(final String filepath) {
		showProgressDialog(R.string.operation_deleting);
		// Deletion runs on the executor thread. The list is reloaded whether or not the file still
		// existed, so a file already gone just drops out of the list with no toast.
		MyMainActivity.FILE_LIST.execute(new Runnable() {

			@Override
			public void run() {
				try {
					SmbFile file = SmbBuilder.getSmbFile(filepath);
					if (file != null && file.exists()) {
						file.delete();
						showToast(R.string.delete_success);
					}
					loadCalendars();
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.e(TAG, e.getMessage());
					showToast(R.string.delete_fail);
				} finally {
					// The finally clears the dialog in all three cases: on success, on a missing
					// file and on failure.
					hideProgressDialog();
				}
			}
		});
	}

	private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase
																					   .OnRefreshListener<ListView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			MyLog.v(TAG, ">>>>>>>>>> PullToRefresh ..........");
			// A pull reloads the list. sortCurrentList later calls onRefreshComplete to end the
			// refresh animation.
			loadCalendars();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void onBackup(View view) {
		showProgressDialog(R.string.calendar_in_backup);
		MyMainActivity.FILE_LIST.execute(new Runnable() {

			@Override
			public void run() {

				// An empty result covers two cases: there are no events, or READ_CALENDAR is not
				// granted, because queryEvents returns an empty list either way. This branch hides
				// the dialog itself because it returns before the try whose finally would do it.
				List<EventInfo> events = queryEvents();
				if (events.isEmpty()) {
					showToast(R.string.calendar_no_record);
					hideProgressDialog();
					return;
				}

				try {
					// The directory is created on first use so exportEvents can write into it.
					SmbFile dir = SmbBuilder.getSmbFile(GlobalConsts.SmbPath.SMB_CALENDAR_EVENTS_PATH);
					if (!dir.exists()) {
						dir.mkdirs();
					}

					exportEvents(events);
					showToast(R.string.calendar_backup_success);
					loadCalendars();
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.calendar_backup_fail);
				} finally {
					hideProgressDialog();
				}
			}
		});
	}

	private void exportEvents(List<EventInfo> events) throws Exception {
		SmbFile smbFile = null;
		SmbFileOutputStream outputStream = null;
		try {
			// The timestamp is taken once, before any writing, so the name reflects when the
			// export started.
			final String time = TIME_FORMAT.format(new Date());
			JSONArray jsonArray = new JSONArray();
			for (EventInfo event : events) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("title", event.title);
				jsonObject.put("location", event.location);
				// The key is spelled decription, and readEvents looks up the same spelling.
				// Changing it on one side only breaks restoring files written by the other.
				jsonObject.put("decription", event.decription);
				jsonObject.put("startTime", event.startTime);
				jsonObject.put("endTime", event.endTime);
				jsonObject.put("allDay", event.allDay);
				jsonObject.put("status", event.status);
				jsonObject.put("timezone", event.timezone);
				// Putting at index length() appends, so the array keeps the cursor's row order.
				jsonArray.put(jsonArray.length(), jsonObject);
			}
			// The name is <timestamp>_<count>.db, so with 42 events it ends in _42.db and
			// getEventFileInfo parses 42 back as numberCount. The directory constant is joined
			// directly to the name, so it has to end with a separator for the file to land inside
			// the directory that loadCalendars lists.
			String smbPath = GlobalConsts.SmbPath.SMB_CALENDAR_EVENTS_PATH + time + "_" + jsonArray.length() + ".db";
			smbFile = SmbBuilder.getSmbFile(smbPath);
			outputStream = new SmbFileOutputStream(smbFile);
			outputStream.write(jsonArray.toString().getBytes(ENCODING));
			outputStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed write removes the partial file so loadCalendars never lists a half-written
			// backup. The exception is then rethrown so onBackup reports failure.
			if (smbFile != null) {
				try {
					if (smbFile.exists()) {
						smbFile.delete();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			throw e;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Queries the events table with no selection, so it reads rows from every calendar the
	 * provider exposes. Without READ_CALENDAR, or after an exception, it returns whatever was
	 * collected so far.
	 */
	private List<EventInfo> queryEvents() {
		List<EventInfo> events = new ArrayList<>();
		try {
			ContentResolver cr = getContentResolver();

			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
				return events;
			}
			Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID,
							CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION,
							CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART,
							CalendarContract.Events.DTEND, CalendarContract.Events.ALL_DAY,
							CalendarContract.Events.STATUS, CalendarContract.Events.EVENT_TIMEZONE}, null, null,
					null);
			while (cursor.moveToNext()) {
				EventInfo info = new EventInfo();
				// Indexes follow the projection order. Column 0 (_ID) is queried but not stored,
				// so restored events get new ids from the provider.
				info.title = cursor.getString(1);
				info.location = cursor.getString(2);
				info.decription = cursor.getString(3);
				// Every column, including DTSTART and ALL_DAY, is read as a string and exported as
				// a JSON string.
				info.startTime = cursor.getString(4);

				info.endTime = cursor.getString(5);
				info.allDay = cursor.getString(6);
				info.status = cursor.getString(7);
				info.timezone = cursor.getString(8);
				events.add(info);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return events;
	}

	/**
	 * A restore only inserts; it never removes existing events, so restoring the same file twice
	 * adds each event twice.
	 */
	private void doRestore(final String filepath) {
		showProgressDialog(R.string.calendar_operation_restoring);
		MyMainActivity.FILE_LIST.execute(new Runnable() {

			@Override
			public void run() {
				try {
					ArrayList<EventInfo> events = readEvents(filepath);
					// A file holding an empty JSON array reports "no records" rather than success.
					if (events.size() > 0) {
						addEvent(events);
						showToast(R.string.calendar_restore_success);
					} else {
						showToast(R.string.calendar_file_no_record);
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.calendar_restore_fail);
				} finally {
					hideProgressDialog();
				}

			}
		});
	}

	private void addEvent(ArrayList<EventInfo> events) {
		// Without WRITE_CALENDAR this returns without inserting anything and without throwing.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager
																									 .PERMISSION_GRANTED) {
			return;
		}
		ContentResolver cr = getContentResolver();
		ContentValues cv;
		for (EventInfo info : events) {
			cv = new ContentValues();
			// Every event goes into the calendar with id 1, whichever calendar it was exported
			// from.
			cv.put(CalendarContract.Events.CALENDAR_ID, 1L);
			cv.put(CalendarContract.Events.TITLE, info.title);
			cv.put(CalendarContract.Events.EVENT_LOCATION, info.location);
			cv.put(CalendarContract.Events.DESCRIPTION, info.decription);
			cv.put(CalendarContract.Events.DTSTART, info.startTime);
			cv.put(CalendarContract.Events.DTEND, info.endTime);
			cv.put(CalendarContract.Events.ALL_DAY, info.allDay);
			// An empty timezone string becomes GMT+8, the same default readEvents uses when the
			// key is missing.
			cv.put(CalendarContract.Events.EVENT_TIMEZONE, info.timezone.equals("") ? "GMT+8" : info.timezone);
			cr.insert(CalendarContract.Events.CONTENT_URI, cv);
		}
	}

	/**
	 * title and startTime are required. getString throws JSONException if either is missing, and
	 * the whole restore fails. endTime, which a recurring event has none of, falls back to the
	 * start; the other keys fall back to defaults.
	 */
	private ArrayList<EventInfo> readEvents(String filepath) throws Exception {
		SmbFile smbFile = SmbBuilder.getSmbFile(filepath);
		// Lines are joined without their line breaks. This loses nothing for exportEvents output,
		// because JSONArray.toString escapes newlines inside strings.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new SmbFileInputStream(smbFile), ENCODING));
		String string;
		StringBuffer buffer = new StringBuffer();
		try {
			while ((string = reader.readLine()) != null) {
				buffer.append(string);
			}
		} finally {
			reader.close();
		}

		ArrayList<EventInfo> events = new ArrayList<>();
		// Content that is not a JSON array of objects throws here or in getJSONObject, and
		// doRestore then reports a restore failure.
		JSONArray jsonArray = new JSONArray(buffer.toString());
		int N = jsonArray.length();
		JSONObject jsonObject;
		EventInfo info;
		for (int i = 0; i < N; i++) {
			jsonObject = jsonArray.getJSONObject(i);
			info = new EventInfo();
			info.title = jsonObject.getString("title");
			info.location = jsonObject.optString("location", "");
			info.decription = jsonObject.optString("decription", "");
			info.startTime = jsonObject.getString("startTime");
			info.endTime = jsonObject.optString("endTime", info.startTime);
			info.allDay = jsonObject.optString("allDay", "");
			info.status = jsonObject.optString("status", "");
			info.timezone = jsonObject.optString("timezone", "GMT+8");
			events.add(info);
		}
		return events;
	}

	private void loadCalendars() {
		// Builds the new list off the UI thread. The finally passes it to updateListView even
		// after the early return for a missing directory or after a listing error. In those cases
		// the screen shows an empty list and the progress view is hidden.
		MyMainActivity.FILE_LIST.execute(new Runnable() {

			@Override
			public void run() {
				ArrayList<EventFileInfo> dbFiles = new ArrayList<>();
				try {
					SmbFile dir = SmbBuilder.getSmbFile(GlobalConsts.SmbPath.SMB_CALENDAR_EVENTS_PATH);
					if (!dir.exists() || !dir.isDirectory()) {
						return;
					}

					// fileFilter decides which entries are offered as backups. Any that don't
					// parse are dropped, because getEventFileInfo returns null for them.
					SmbFile files[] = dir.listFiles(fileFilter);
					int N = files.length;
					EventFileInfo info;
					if (N > 0) {
						for (int i = 0; i < N; i++) {
							SmbFile file = files[i];
							info = getEventFileInfo(file);
							if (info != null) {
								dbFiles.add(info);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					updateListView(dbFiles);
				}
			}
		});
	}

	private void updateListView(final ArrayList<EventFileInfo> files) {
		// Runs on the UI thread because infos is the adapter's list. The contents are replaced
		// whole, not merged, so deleted files disappear from the list.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					progressView.setVisibility(View.GONE);
					infos.clear();
					infos.addAll(files);
					showEmptyView(files.size() == 0);
					sortCurrentList();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void initListView() {
		// Runs through mHandler, so the empty view and pull gesture are changed on the UI thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				showEmptyView(false);
				mListView.setPullToRefreshEnabled(false);
			}
		});
	}

	// 把当前数据按照时间降序排序，然后刷新列表
	private void sortCurrentList() {
		Collections.sort(infos);
		mAdapter.notifyDataSetChanged();
		// Re-enables the pull gesture that initListView switched off, and ends any refresh in
		// progress.
		mListView.setPullToRefreshEnabled(true);
		mListView.onRefreshComplete();
	}

	/**
	 * For a name such as T_42.db, fileName becomes T and numberCount becomes 42. A name lacking _
	 * or .db, or with a non-numeric count, throws inside the try and yields null. modifiedDate
	 * comes from the share, not the name, and drives both sorting and the time shown.
	 */
	private EventFileInfo getEventFileInfo(SmbFile smbFile) {
		EventFileInfo info = new EventFileInfo();
		try {
			String filename = smbFile.getName();
			info.filePath = smbFile.getPath();
			info.modifiedDate = smbFile.lastModified();
			int index = filename.indexOf("_");
			int index2 = filename.indexOf(".db");
			info.fileName = filename.substring(0, index);
			info.numberCount = Integer.valueOf(filename.substring(index + 1, index2));
		} catch (Exception e) {
			MyLog.e(TAG, e.toString());
			return null;
		}
		return info;
	}

	/**
	 * One backup file: filePath drives restore and delete, modifiedDate drives ordering and
	 * display, and fileName and numberCount hold the parsed parts of the name.
	 */
	class EventFileInfo implements Comparable<EventFileInfo> {

		public String filePath;
		public String fileName;
		public long modifiedDate;
		public int numberCount;

		@Override
		public int compareTo(EventFileInfo info) {
			// The arguments are reversed. For a.modifiedDate 200 and b.modifiedDate 100,
			// a.compareTo(b) is Long.compare(100, 200), which is -1, so the newer a sorts first.
			return Long.compare(info.modifiedDate, modifiedDate);
		}
	}

	/**
	 * One event held entirely as strings, in the shape shared by the JSON file and the calendar
	 * provider columns.
	 */
	class EventInfo {
		String title;
		String location;
		String decription;
		String startTime;
		String endTime;
		String allDay;
		String status;
		String timezone;
	}
}
