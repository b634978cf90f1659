/*
 * Base fragment that browses one folder of local or SMB storage. It shows the folder in a
 * pull-to-refresh list, or shows picture albums as a two-column grid, and supports multi-select,
 * rename, delete, copy, move, paste and folder creation. Subclasses load the data and push it back
 * through initListView, updateListView, updateGridView, refreshListView or resetView, which refill
 * mFileList, the one list that both adapters draw from. Clicks change the mode (View or Pick), the
 * checked list and the shared clipboard MyMainActivity.FILE_LIST, then call the
 * FileOperationService chosen in onCreateView. That service reports progress and file changes back
 * here, which updates the cache DAO, asks the SMB server over HTTP to refresh its listing, and
 * reloads the view.
 */
package com.velrelin.cloud.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mjs.library.adapter.CustomAdapter;
import com.mjs.library.adapter.ViewHolder;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.FileCategoryHelper;
import com.velrelin.cloud.activity.GlobalConsts;
import com.velrelin.cloud.activity.IntentBuilder;
import com.velrelin.cloud.activity.MyMainActivity;
import com.velrelin.cloud.activity.SharedPreferencesHelper;
import com.velrelin.cloud.activity.SmbBuilder;
import com.velrelin.cloud.controller.ShareController;
import com.velrelin.cloud.dao.FileInfoDao;
import com.velrelin.cloud.dao.PathInfoDao;
import com.velrelin.cloud.dialog.FileCatgoryPopupWindow;
import com.velrelin.cloud.http.HttpConnection;
import com.velrelin.cloud.icon.FileIconHelper;
import com.velrelin.cloud.listener.DataProgressListener;
import com.velrelin.cloud.listener.IOperationProgressListener;
import com.velrelin.cloud.listener.OnFinishListener;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.model.PathInfo;
import com.velrelin.cloud.service.FileOperationService;
import com.velrelin.cloud.service.LocalFileOperationServiceImpl;
import com.velrelin.cloud.service.SmbFileOperationServiceImpl;
import com.velrelin.cloud.ui.TextInputDialog;
import com.velrelin.cloud.util.StringUtils;
import com.velrelin.cloud.util.TransformationUtils;
import com.velrelin.cloud.value.FileSort;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 文件管理列表类，功能：显示文件夹内容，支持排序，删除等功能
 */
public abstract class StorageBaseFragment extends BaseFragment implements
	DataProgressListener, IOperationProgressListener {
	private static final String TAG = StorageBaseFragment.class
		.getSimpleName();
    /**
     * View is plain browsing; Pick is the multi-select mode with checkboxes, which isPackMode
     * tests for and which disables pull-to-refresh and changes the navigation and operation bars.
     */
    public enum Mode { View, Pick }
    protected Activity mActivity; ///< pass in an activity
    private View mRootView; ///< root view of the Fragment
    private View mNavigationBar; ///< View of Navigation bar
    private View mActionBar; ///< View of Action bar
    private View mPasteFilesBar; ///< View of paste bar
    private View mOperationBar; ///< View of Operation bar
    /**
     * The category decides the layout (the grid is used only for the Picture album overview), the
     * title, and which bars and buttons appear. A null value counts as All in isAllCategory and as
     * non-media in isMediaCategory.
     */
    private FileCategoryHelper.FileCategory currentCategory = FileCategoryHelper.FileCategory.All;
    /**
     * Current mode
     */
    private Mode currentMode = Mode.View;
    public boolean hasExtSdcard = false;
    private String mCurrentPath; ///< current folder path
    protected String mRootPath; ///< root path of the folder
    protected String mPreviousPath; ///< previous folder path
    
    /**
     * Backing list for both the list adapter and the grid adapter. Every loader clears and refills
     * this same instance in place rather than replacing it, which keeps both adapters bound to
     * current data.
     */
    private ArrayList<FileInfo> mFileList = new ArrayList<FileInfo>(); ///< file list under the path
    /**
     * Items the user has checked; each one also carries selected=true, and clearSelection resets
     * both. getSelectedFileList returns this live list, so a caller that clears the selection
     * before using the items must copy them first.
     */
    private ArrayList<FileInfo> mCheckedFileList = new ArrayList<FileInfo>(); ///< checked file list
    /**
     * Album overview entries whose childrens hold their files; showAlbumDirs reloads the view from
     * this list, and refreshAlbumList searches it by path to re-enter the open album.
     */
    protected ArrayList<FileInfo> mAlbumList = new ArrayList<FileInfo>(); ///< album list under the path
    
    private PullToRefreshListView mListView;
    private View progressView; ///< progress view
    private View emptyView; ///< empty view
    private PullToRefreshGridView mGridView;
    
    // BaseAdapter, handle list or grid view display
    private CustomAdapter<FileInfo> mListAdapter;
    private CustomAdapter<FileInfo> mGridAdapter;
    
    // 文件信息更新类，通过Glide显示方式显示文件缩略图
    private FileIconHelper fileIconHelper; 
    /**
     * When false, both adapters report every row as disabled, so taps are ignored. initListView
     * clears it when a load starts, and the update methods set it again once data is in.
     */
    private boolean isEnabled = true; ///< Mark the Enabled status of click event
    private AlertDialog operationDialog; ///< View dialog for display file/folder operation
    private AlertDialog winDowDialog; ///< View for display file/folder operation
	private FileCatgoryPopupWindow mCategoryWindow; ///< View for file sort
	private Dialog historyDialog; ///< View dialog for display file path history
	/**
	 * Must be set through setSmb before onCreateView, because that is where the local or SMB
	 * operation service is picked. It also makes thumbnails load through HTTP URLs and makes file
	 * changes notify the server.
	 */
	private boolean isSmb;  ///< SMB

    /** File info DAO **/
	protected FileInfoDao fileInfoDao;
	/** Path info DAO **/
	protected PathInfoDao pathInfoDao;
	/** File sort  **/
	private FileSort fileSort;
	/** File operation service  **/
	protected FileOperationService fileOperationService;
	
	/**
	 * Parallel to operationNames: index i pairs an icon with a label. The tapped row index goes
	 * straight into switchMenuItem, so the order rename, copy, move, delete must match its cases 0
	 * to 3.
	 */
	static int[] operationImages = { R.drawable.transparent, R.drawable.transparent,
		R.drawable.transparent, R.drawable.transparent
	};
	
	static int[] operationNames = { R.string.operation_rename, R.string.operation_copy,
		R.string.operation_move, R.string.operation_delete
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		
		// The starting category comes from the "FILE_CATEGORY" intent extra; when the extras or
		// that key are absent, it stays All.
		if (mActivity.getIntent().getExtras()!=null && mActivity.getIntent().getExtras().get("FILE_CATEGORY") != null) {
			currentCategory = (FileCategoryHelper.FileCategory) mActivity.getIntent().getExtras().get("FILE_CATEGORY");
		}
		
		MyLog.d(TAG, "currentCategory == "+currentCategory);
		mRootView = inflater.inflate(R.layout.storage_list, container, false);
		
		fileIconHelper = new FileIconHelper(mActivity);
		fileSort = new FileSort();
		
		// The service is created once per view creation with this fragment as its progress
		// listener, so onProgressStart, onProgressFinish and the onFile* callbacks below receive
		// its events.
		fileOperationService = isSmb ? new SmbFileOperationServiceImpl(mActivity, this) 
									 : new LocalFileOperationServiceImpl(mActivity, this);
		
		pathInfoDao = new PathInfoDao(mActivity);
		fileInfoDao = new FileInfoDao(mActivity);
		
		// init builds the grid, the list and the bars before calling the subclass's initData, so
		// loading starts only after the adapters and listeners it feeds are in place.
		init();
		
		setHasOptionsMenu(true);	
		return mRootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MyLog.i(TAG, "=======onDestroyView=======");
		
		// The DAOs are closed here and rebuilt in onCreateView. The file DAO is not nulled: a list
		// load still running saves into it (its helper reopens the db).
		if(pathInfoDao!=null){
			pathInfoDao.closeDb();
			pathInfoDao = null;
		}
		
		if(fileInfoDao!=null){
			fileInfoDao.closeDb();
		}
	}

	/** Check if items is checked **/
	private boolean isInSelection() {
		return (mCheckedFileList.size() > 0);
	}

	private boolean isPackMode() {

		return Mode.Pick.equals(currentMode);
	}

	protected void setCurrentMode(Mode currentMode) {
		this.currentMode = currentMode;
	}

	protected void setPath(String rootPath, String currentPath) {
		mRootPath = rootPath;
		mCurrentPath = currentPath;
	}

	protected boolean isRootPath() {
		// A null root counts as being at the root. Otherwise the check is a plain string
		// comparison, so a trailing slash on one side makes the two paths differ.
		return mRootPath == null || mRootPath.equals(mCurrentPath);
	}

	protected String getCurrentTitle() {
		String title = "";
		if (mCurrentPath != null) {
			title = StringUtils.getNameFromFilepath(mCurrentPath);
		}
		return title;
	}

	/**
	 * Returns the root plus the third "/"-separated segment of the current path. For example, root
	 * "/root" and current "/root/usb1/music" split into "", "root", "usb1", "music", giving
	 * "/root/usb1". Empty inputs, the root itself, or fewer than three segments all return
	 * mRootPath.
	 */
	protected String getCurrentUsbPath() {
		if (TextUtils.isEmpty(mCurrentPath) || TextUtils.isEmpty(mRootPath)) {
			return mRootPath;
		}

		if (isRootPath()) {
			return mRootPath;
		}
		String[] dirs = mCurrentPath.split("/");
		if (dirs.length < 3) {
			return mRootPath;
		}
		String dirName = dirs[2];
		MyLog.d(TAG, "dirName = " + dirName);
		return mRootPath + File.separator + dirName;
	}

	protected void setSmb(boolean isSmb) {
		this.isSmb = isSmb;
	}

	protected String getCurrentPath() {
		return mCurrentPath;
	}
	
	/** Set current path **/
	public void setCurrentPath(String path) {
		// An empty or null path falls back to the root.
		mCurrentPath = TextUtils.isEmpty(path) ? mRootPath : path;
	}

	private void init() {
		initGridView();
		initListView();
		updateListLayout();

		setupBar();
		initData();
	}

	private void initGridView() {
		mGridView = (PullToRefreshGridView) getViewById(R.id.file_gridview);
		// Two columns; each cell previews up to four children of one album.
		mGridView.getRefreshableView().setNumColumns(2); // 设置GridView列表显示2列
		mGridView.setOnItemClickListener(itemClickListener);

		mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// In Pick mode the pull is ignored, so a reload does not replace the items while
				// the user is selecting.
				if (isPackMode()) {
					return;
				}
				onPullToRefreshFileList(mCurrentPath);
			}
		});

		// 初始化GridView Adapter
		mGridAdapter = new CustomAdapter<FileInfo>(mActivity,
			R.layout.file_list_griditem,
			mFileList) {

			@Override
			public void convert(ViewHolder viewHolder, int position,
					FileInfo item) {
				if (item == null) {
					return;
				}

				viewHolder.setText(R.id.name_textview, item.fileName);

				// 遍历文件子目录，将文件前4张图片显示在GridView对应位置
				if (item.childrens != null) {
					// Slots 0 to 3 map to file_image1 to file_image4; slot i takes child i when
					// there is one, so an album with two children shows two images and hides the
					// last two slots.
					int imageCount = item.childrens.size();
					for (int i = 0; i < 4; i++) {
						FileInfo fileInfo = null;
						if (i < imageCount) {
							fileInfo = item.childrens.get(i);
						}

						switch (i) {
						case 0:
							if (fileInfo == null) {
								viewHolder
									.setVisibility(R.id.file_image1,
										View.GONE);
							} else {
								viewHolder
									.setVisibility(R.id.file_image1,
										View.VISIBLE);
								// SMB children are loaded from the HTTP URL that SmbBuilder
								// derives from the smb path, decoded as a bitmap into a
								// TransformationUtils target; local children load straight from
								// the File.
								if (isSmb) {

									String fileUrl = SmbBuilder
										.getHttpUrlFromSmbPath(fileInfo.filePath);
									MyLog.d(TAG, "fileUrl ==> "
										+ fileUrl);
									Glide
										.with(mContext)
										.load(fileUrl)
										.asBitmap()
										.placeholder(
											R.drawable.file_icon_picture)
										.into(
											new TransformationUtils(
												(ImageView) viewHolder
													.getView(R.id.file_image1)));
								} else {
									File imageFile = new File(
										fileInfo.filePath);
									Glide
										.with(mContext)
										.load(imageFile)
										.placeholder(
											R.drawable.file_icon_picture)
										.into(
											(ImageView) viewHolder
												.getView(R.id.file_image1));
								}
							}
							break;

						case 1:
							if (fileInfo == null) {
								viewHolder
									.setVisibility(R.id.file_image2,
										View.GONE);
							} else {
								viewHolder
									.setVisibility(R.id.file_image2,
										View.VISIBLE);
								if (isSmb) {
									String fileUrl = SmbBuilder
										.getHttpUrlFromSmbPath(fileInfo.filePath);

									Glide
										.with(mContext)
										.load(fileUrl)
										.asBitmap()
										.placeholder(
											R.drawable.file_icon_picture)
										.into(
											new TransformationUtils(
												(ImageView) viewHolder
													.getView(R.id.file_image2)));
								} else {
									File imageFile = new File(
										fileInfo.filePath);
									Glide
										.with(mContext)
										.load(imageFile)
										.placeholder(
											R.drawable.file_icon_picture)
										.into(
											(ImageView) viewHolder
												.getView(R.id.file_image2));
								}

							}
							break;

						case 2:
							if (fileInfo == null) {
								viewHolder
									.setVisibility(R.id.file_image3,
										View.GONE);
							} else {
								viewHolder
									.setVisibility(R.id.file_image3,
										View.VISIBLE);
								if (isSmb) {
									String fileUrl = SmbBuilder
										.getHttpUrlFromSmbPath(fileInfo.filePath);

									Glide
										.with(mContext)
										.load(fileUrl)
										.asBitmap()
										.placeholder(
											R.drawable.file_icon_picture)
										.into(
											new TransformationUtils(
												(ImageView) viewHolder
													.getView(R.id.file_image3)));
								} else {

									File imageFile = new File(
										fileInfo.filePath);
									Glide
										.with(mContext)
										.load(imageFile)
										.placeholder(
											R.drawable.file_icon_picture)
										.into(
											(ImageView) viewHolder
												.getView(R.id.file_image3));
								}
							}
							break;

						case 3:
							if (fileInfo == null) {
								viewHolder
									.setVisibility(R.id.file_image4,
										View.GONE);
							} else {
								viewHolder
									.setVisibility(R.id.file_image4,
										View.VISIBLE);

								if (isSmb) {
									String fileUrl = SmbBuilder
										.getHttpUrlFromSmbPath(fileInfo.filePath);

									Glide
										.with(mContext)
										.load(fileUrl)
										.asBitmap()
										.placeholder(
											R.drawable.file_icon_picture)
										.into(
											new TransformationUtils(
												(ImageView) viewHolder
													.getView(R.id.file_image4)));
								} else {
									File imageFile = new File(
										fileInfo.filePath);
									Glide
										.with(mContext)
										.load(imageFile)
										.placeholder(
											R.drawable.file_icon_picture)
										.into(
											(ImageView) viewHolder
												.getView(R.id.file_image4));
								}
							}
							break;

						default:
							break;
						}
					}
				}
			}

			@Override
			public boolean isEnabled(int position) {
				// Returns false for every row while isEnabled is cleared, blocking clicks during a
				// load; otherwise the adapter's own answer is used.
				return isEnabled ? super.isEnabled(position) : false;
			}
		};

		mGridView.setAdapter(mGridAdapter);

	}

	private void initListView() {
		mListView = (PullToRefreshListView) getViewById(R.id.file_listview);
		mListView.setOnItemClickListener(itemClickListener);
		mListView.setOnRefreshListener(refreshListener);
		mListView.getRefreshableView().setLongClickable(true);
		mListView.getRefreshableView().setOnItemLongClickListener(
			itemLongClickListener);

		mListAdapter = new CustomAdapter<FileInfo>(mActivity,
			R.layout.file_list_item,
			mFileList) {

			@Override
			public void convert(ViewHolder viewHolder, int position,
					FileInfo item) {
				if (item == null) {
					return;
				}

				viewHolder.setText(R.id.file_name, item.fileName);
			
				String dateString = StringUtils.formatDateString(item.modifiedDate);
				// 图片/视频/音乐等没有修改日期时显示 "--"
				if (TextUtils.isEmpty(dateString) && isMediaCategory()) {
					viewHolder.setText(R.id.modified_time, "--");
				} else {
					viewHolder.setText(R.id.modified_time, dateString);
				}

				ImageView fileImage = (ImageView) viewHolder
					.getView(R.id.file_image);
				
				// Folders show only the folder icon in the frame and hide the size fields. Files
				// show the size, and FileIconHelper fills the icon based on the category guessed
				// from the file path.
				if (item.isDir) {
					fileImage.setVisibility(View.GONE);
					viewHolder
						.setImageResource(R.id.file_image_frame,
							R.drawable.file_icon_folder);
					viewHolder.setVisibility(R.id.file_image_frame,
						View.VISIBLE);

					viewHolder.setVisibility(R.id.file_size, View.GONE);
					viewHolder
						.setVisibility(R.id.file_size_label, View.GONE);
				} else {
					fileImage.setVisibility(View.VISIBLE);
					
					viewHolder.setText(R.id.file_size,
						StringUtils.convertStorage(item.fileSize));
					viewHolder
						.setVisibility(R.id.file_image_frame, View.GONE);
					viewHolder.setVisibility(R.id.file_size, View.VISIBLE);
					viewHolder
						.setVisibility(R.id.file_size_label, View.VISIBLE);
					
					fileIconHelper.setIcon(FileCategoryHelper.getCategoryFromPath(item.filePath),
						item, fileImage,
						(ImageView) viewHolder
							.getView(R.id.file_image_frame),
						mActivity);
				}
				
				// In Pick mode the info button is hidden and the checkbox area shows. The checkbox
				// tag holds the FileInfo itself, which fileItemOnClickListener reads to toggle the
				// item.
				if (isPackMode()) {
					viewHolder.setVisibility(R.id.file_info, View.GONE);
					View checkBoxView = viewHolder
						.getView(R.id.file_checkbox_area);
					checkBoxView.setVisibility(View.VISIBLE);
					checkBoxView
						.setOnClickListener(fileItemOnClickListener);
					ImageView fileCheckbox = (ImageView) viewHolder
						.getView(R.id.file_checkbox);
					
					fileCheckbox.setImageResource(item.selected ? R.drawable.btn_check_on
							: R.drawable.btn_check_off);
					fileCheckbox.setTag(item);
				} else {
					final View fileInfoView =viewHolder.getView(R.id.file_info);
					
					// 图片/视频/音乐的相册列表中不显示文件信息
					if(isMediaCategory() && !showAlbumList){
						fileInfoView.setVisibility(View.GONE);
					}else{
						fileInfoView.setVisibility(View.VISIBLE);
						fileInfoView.setOnClickListener(fileInfoOnClickListener);
						fileInfoView.setTag(Integer.valueOf(position));
						
					}
					viewHolder.setVisibility(R.id.file_checkbox_area, View.GONE);
				}
				
			}

			@Override
			public boolean isEnabled(int position) {
				return isEnabled ? super.isEnabled(position) : false;
			}
		};

		mListView.setAdapter(mListAdapter);
	}

	/** Update List or Grid layout **/
	private void updateListLayout() {
		// Updates list or grid layout.
		if(viewAlbumGridView()){
			mListView.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
		}else{
			
			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
		}
		
	}

	/** Display operations of file or folder **/
	private void showInfoDialog() {

		// The dialog is built on first use and then kept and shown again. Its adapter is therefore
		// fixed from the first build.
		if (operationDialog == null) {
			View view = mActivity.getLayoutInflater()
				.inflate(R.layout.operation_dialog,
					null);
			ListView lv = (ListView) view.findViewById(R.id.listview);
			lv.setAdapter(getOperationAdapter());
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The dialog is dismissed before the action runs, and the tapped row index
					// maps directly onto switchMenuItem's cases.
					operationDialog.dismiss();
					switchMenuItem(position);
				}
			});
			operationDialog = new AlertDialog.Builder(mActivity).setView(view).setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				// Cancelling the dialog clears the single item that fileInfoOnClickListener
				// checked, so no stale selection remains.
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					clearSelection();
					MyLog.d(TAG, "operationDialog setOnCancel ");
				}
			}).create();

		}

		operationDialog.show();
	}
	
	private ListAdapter getOperationAdapter() {

		ArrayList<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();

		// The loop runs over operationImages.length and indexes operationNames with the same i, so
		// the two arrays must be the same length.
		for (int i = 0; i < operationImages.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("image", operationImages[i]);
			item.put("name", mActivity.getString(operationNames[i]));

			arrayList.add(item);
		}

		// The "image" and "name" keys map, in order, onto the imageView and textView of each
		// operation_item row.
		SimpleAdapter simpleAdapter = new SimpleAdapter(mActivity,
			arrayList,
			R.layout.operation_item,
			new String[] { "image", "name" }, new int[] { R.id.imageView,
			R.id.textView });
		return simpleAdapter;
	}
	
	/** View menu item **/
	private void switchMenuItem(int position) {
		// Positions 0 to 3 follow operationNames; any other index does nothing.
		switch (position) {
		case 0:
			onOperationRename();
			break;
		case 1:
			onOperationCopy();
			break;
		case 2:
			onOperationMove();
			break;
		case 3:
			onOperationDelete();
			break;
		case 4:
			onOperationShare();
			break;
		default:
			break;
		}
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	/** Creates tool bar **/
	private void setupBar() {
		mNavigationBar = getViewById(R.id.top_layout);
		mActionBar = getViewById(R.id.bottom_layout);
		mPasteFilesBar = getViewById(R.id.paste_files_layout);
		mOperationBar = getViewById(R.id.operation_layout);

		// Every navigation and operation button shares buttonClick, which tells them apart by view
		// id.
		setupClick(mNavigationBar, R.id.back_text);
		setupClick(mNavigationBar, R.id.edit_text);
		setupClick(mNavigationBar, R.id.new_text);
		setupClick(mNavigationBar, R.id.title_text);
		setupClick(mNavigationBar, R.id.cancel_text);
		setupClick(mNavigationBar, R.id.select_all_text);

		setupClick(mOperationBar, R.id.btn_copy);
		setupClick(mOperationBar, R.id.btn_move);
		setupClick(mOperationBar, R.id.btn_paste);
		setupClick(mOperationBar, R.id.btn_delete);
		setupClick(mOperationBar, R.id.btn_cancel);
	}

	/**
	 * Looked up lazily: each update method creates the panel on first use, so it works whichever
	 * update runs first.
	 */
	private void createNavigationPanel() {
		navigationPanel = new NavigationPanel();

		navigationPanel.backTextView = mNavigationBar.findViewById(R.id.back_text);
		navigationPanel.titleTextView = (TextView) mNavigationBar.findViewById(R.id.title_text);
		navigationPanel.editTextView = mNavigationBar.findViewById(R.id.edit_text);
		navigationPanel.newTextView = mNavigationBar.findViewById(R.id.new_text);
		navigationPanel.cancelView = mNavigationBar.findViewById(R.id.cancel_text);
		navigationPanel.selectAllView = mNavigationBar.findViewById(R.id.select_all_text);
	}

	protected void updateActionPanel(boolean hasSd) {
	}

	private void updateNavigationCancel() {
		// Pull-to-refresh stays off while in Pick mode.
		setPullToRefreshEnabled(!isPackMode());
	}

	private void onItemChanged() {
		updateNavigationCancel();
		updateOperationButtons();
	}

	private void createOperationPanel() {
		operationPanel = new OperationPanel();

		operationPanel.copyButon = mOperationBar.findViewById(R.id.btn_copy);
		operationPanel.moveButton = mOperationBar.findViewById(R.id.btn_move);
		operationPanel.deleteButton = mOperationBar.findViewById(R.id.btn_delete);
		operationPanel.pasteButton = mOperationBar.findViewById(R.id.btn_paste);
		operationPanel.cancelButton = mOperationBar.findViewById(R.id.btn_cancel);
	}

	/**Update operation bar **/
	public void updateOperationPanel() {
		if (operationPanel == null) {
			createOperationPanel();
		}
		
		// The bar shows only when all three hold: the category is All or nothing is waiting to
		// paste; the mode is Pick or something is waiting to paste; and the connection is local or
		// the wireless link is up. For example, All category, View mode, with files on the
		// clipboard, shows the bar with paste and cancel.
		boolean isShow = !((!isAllCategory() && MyMainActivity.FILE_LIST.canPaste())
				|| (!isPackMode() && !MyMainActivity.FILE_LIST.canPaste())
					|| (isSmb && !MyMainActivity.getGlobalConfig().connectedWireless)); 
		
		// At the SMB root both the operation bar and the paste bar are hidden, whatever isShow
		// says.
		if (isRootPath() && isSmb) {
			mOperationBar.setVisibility(View.GONE);
			mPasteFilesBar.setVisibility(View.GONE);
		} else {
			mOperationBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
			
			updatePasteFilesBar(isShow);
			
			if(isShow){
				updateOperationButtons();
			}
		}
		
	}
	
	class OperationPanel {

		View copyButon;
		View moveButton;
		View deleteButton;
		View pasteButton;
		View cancelButton;
	}

	private OperationPanel operationPanel;
	
	/** Update paste bar **/
	private void updatePasteFilesBar(boolean isShow) {
		
		ArrayList<FileInfo> fileList = MyMainActivity.FILE_LIST.getSelectedFiles();
		int fileSize = fileList.size();
		// The paste bar needs the operation bar to be showing and at least one file on the shared
		// clipboard; its text shows that count.
		boolean isShowPasteBar = isShow && fileSize > 0 ? true : false; 
		mPasteFilesBar.setVisibility(isShowPasteBar ? View.VISIBLE : View.GONE);
		
		TextView pasteCheckText = (TextView) mPasteFilesBar.findViewById(R.id.paste_files_textview);
		if (pasteCheckText != null) {
			pasteCheckText.setText(mActivity.getString(R.string.paste_files, fileSize));
		}
	}

	/**Update operation bar buttons**/
	private void updateOperationButtons() {
		if (operationPanel == null) {
			createOperationPanel();
		}

		// While files wait to be pasted, only paste and cancel show. Otherwise copy, move and
		// delete show, enabled only when at least one item is checked.
		if (MyMainActivity.FILE_LIST.canPaste()) {
			
			operationPanel.copyButon.setVisibility(View.GONE);
			operationPanel.moveButton.setVisibility(View.GONE);
			operationPanel.deleteButton.setVisibility(View.GONE);
			operationPanel.pasteButton.setVisibility(View.VISIBLE);
			operationPanel.cancelButton.setVisibility(View.VISIBLE);

		} else {
			operationPanel.copyButon.setVisibility(View.VISIBLE);
			operationPanel.moveButton.setVisibility(View.VISIBLE);
			operationPanel.deleteButton.setVisibility(View.VISIBLE);
			operationPanel.pasteButton.setVisibility(View.GONE);
			operationPanel.cancelButton.setVisibility(View.GONE);

			boolean selection = isInSelection();
			operationPanel.copyButon.setEnabled(selection);
			operationPanel.moveButton.setEnabled(selection);
			operationPanel.deleteButton.setEnabled(selection);

		}

	}
	
	class NavigationPanel {

		View backTextView;
		TextView titleTextView;
		View editTextView;
		View newTextView;
		View cancelView;
		View selectAllView;

	}

	private NavigationPanel navigationPanel;

	private void updateNavigationPanel() {
		if (navigationPanel == null) {
			createNavigationPanel();
		}
		
		// In Pick mode, select-all and cancel replace edit and back, and onItemChanged refreshes
		// the pull-to-refresh state and the operation buttons.
		if (isPackMode()) {// 显示取消/全选，隐藏编辑和返回键

			navigationPanel.selectAllView.setVisibility(View.VISIBLE);
			navigationPanel.cancelView.setVisibility(View.VISIBLE);
			
			navigationPanel.editTextView.setVisibility(View.GONE);
			
			navigationPanel.backTextView.setVisibility(View.GONE);

			onItemChanged();

		} else {// 显示编辑和返回键，隐藏取消/全选
			navigationPanel.selectAllView.setVisibility(View.GONE);
			navigationPanel.cancelView.setVisibility(View.GONE);
			
			navigationPanel.editTextView.setVisibility(View.VISIBLE);
			
			updateNavigationBack();
		}

	}

	/**Show or hide navigation bar**/
	protected void showNavigation(final boolean isShow) {
		// Posted to the UI thread, so it may be called from a loader thread; the title is only
		// touched if the panel already exists.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(navigationPanel!=null){
					navigationPanel.titleTextView.setVisibility(isShow?View.VISIBLE:View.INVISIBLE);
				}
				setNavigationEdit(isShow);
			}
		});
	}
	
	private void updateNavigationBack() {
		MyLog.d(TAG, "updateNavigationBack currentCategory = " + currentCategory);
		if(navigationPanel==null){
			createNavigationPanel();
		}
		
		// Outside the All category the back button always shows, and onParentPathViewClick handles
		// it. In All below the root, its tag holds the parent path, and an empty parent is
		// replaced by GlobalConsts.Path.ROOT_PATH. At the root, the tag is cleared and the button
		// hidden. mRootPath must be non-null here.
		if(!isAllCategory()){// 图片/视频/音乐/文档/应用显示返回键
			navigationPanel.backTextView.setVisibility(View.VISIBLE);
		}else if(!mRootPath.equals(mCurrentPath)){// 设备根目录下不显示目录（全部）返回键，其他目录显示目录返回键
			
			String parentPath =	StringUtils.getPathFromFilepath(mCurrentPath);
			if(parentPath.equals("")){
				parentPath = GlobalConsts.Path.ROOT_PATH;
			}
			navigationPanel.backTextView.setTag(parentPath);
			navigationPanel.backTextView.setVisibility(View.VISIBLE);

		}else{
			navigationPanel.backTextView.setTag(null);
			navigationPanel.backTextView.setVisibility(View.GONE);
		}
	}

	private void setNavigationEdit(boolean isShow){
		if(navigationPanel==null){
			createNavigationPanel();
		}
		
		// The picture category never shows edit, and the SMB media album overview hides it too;
		// other cases follow isShow. The new-folder button appears only in the All category.
		if(isPictureCategory()) {// 图片列表不显示编辑键
			navigationPanel.editTextView.setVisibility(View.GONE);
		}else if(isSmb && isMediaCategory() && !showAlbumList){
			navigationPanel.editTextView.setVisibility(View.GONE);
		}else{
			navigationPanel.editTextView.setVisibility(isShow?View.VISIBLE:View.GONE);
		}
		
		navigationPanel.newTextView.setVisibility(isAllCategory() ? View.VISIBLE : View.GONE);// 类型为全部显示新建
	}
	
	protected void updateNavigationTitle() {
		// The title is computed on the caller's thread and applied on the UI thread; a null or
		// empty title hides the title view instead of showing blank text.
		String title = getNavigationTitle();
		MyLog.d(TAG, "title =>>> " + title + "  getCurrentTitle = "
			+ getCurrentTitle() + " mCurrentPath = " + mCurrentPath);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(navigationPanel==null){
					createNavigationPanel();
				}
				
				if(title == null || title.equals("")){
					navigationPanel.titleTextView.setVisibility(View.GONE);
				}else{
					navigationPanel.titleTextView.setText(title);
					navigationPanel.titleTextView.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Fixed categories use their string resources. Custom uses the saved customized name and falls
	 * back to R.string.my_custom when that is empty. All other categories ask the subclass through
	 * getTitle.
	 */
	private String getNavigationTitle(){
		String title = null;
		switch (currentCategory) {
		case Picture:
			title = mActivity.getString(R.string.window_category_picture);
			break;
		case Music:
			title = mActivity.getString(R.string.window_category_music);
			break;
		case Video:
			title = mActivity.getString(R.string.window_category_video);
			break;
		case Doc:
			title = mActivity.getString(R.string.window_category_doc);
			break;
		case Apk:
			title = mActivity.getString(R.string.window_category_app);
			break;
		case Custom:
			title = SharedPreferencesHelper.getCustomizeName(mActivity);
			if(TextUtils.isEmpty(title)){
				title = mActivity.getString(R.string.my_custom);
			}
			break;
		default:
			title = getTitle();
			break;
		}
		
		return title;
	}

	/** Button click listener **/
	private View.OnClickListener buttonClick = new View.OnClickListener() {

		public void onClick(View view) {

			switch (view.getId()) {
			// 以下为标题栏按钮
			case R.id.back_text:
				onParentPathViewClick(view);
				break;
			case R.id.edit_text:
				onEditViewClick();
				break;
			case R.id.new_text:
				onOperationCreateFolder();
				break;
			case R.id.title_text:
				// The category popup is created once and reused; windowClick receives its sort
				// choices, and the current category and sort are passed in so it can mark them.
				if(mCategoryWindow==null){
            		mCategoryWindow = new FileCatgoryPopupWindow(mActivity);
            	}
            	mCategoryWindow.setWindownListener(windowClick);
            	mCategoryWindow.showWindow(view,currentCategory,fileSort);
				break;
			case R.id.cancel_text:
				onCancelViewClick();
				break;
			case R.id.select_all_text:
				onSelectAllViewClick();
				break;
			// 以下为操作栏按钮
			case R.id.btn_copy:
				onOperationCopy();
				break;
			case R.id.btn_move:
				onOperationMove();
				break;
			case R.id.btn_paste:
				onOperationPaste();
				break;
			case R.id.btn_delete:
				onOperationDelete();
				break;
			case R.id.btn_cancel:
				onCancelViewClick();
				break;
			}
		}
		
	};
	
	private View.OnClickListener windowClick = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			switch(view.getId()){
				
				case R.id.sort_name:
					// Each sort button calls onSortChanged with its method. FileSort.updateSort
					// decides the ordering and direction, and the list is then re-sorted in place.
					onSortChanged(FileSort.SortMethod.name,true);
					break;
				case R.id.sort_size:
					onSortChanged(FileSort.SortMethod.size,true);
					break;
				case R.id.sort_time:
					onSortChanged(FileSort.SortMethod.date,true);
					break;
				case R.id.sort_type:
					onSortChanged(FileSort.SortMethod.type,true);
					break;			
			}
			
			// Dismisses the sort dialog only when onTitleViewClick has one showing, and drops the
			// reference so the next call builds a fresh one.
			if(winDowDialog !=null && winDowDialog.isShowing()){
				winDowDialog.dismiss();
				winDowDialog = null;
			}
		}	
	};

	private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			MyLog.d(TAG, "PullToRefresh");

			// Pull-to-refresh does nothing in Pick mode; otherwise it reloads the current path
			// through the subclass.
			if (isPackMode()) {
				return;
			}
			
			onPullToRefreshFileList(mCurrentPath);
		}
		
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			// The long-click listener is attached to the inner ListView, and its position is
			// reduced by one before use as an mFileList index; getItem returns null for any index
			// that falls outside the list.
			if (mListView instanceof PullToRefreshListView) {
				onListItemLongClick(parent, view, position - 1, id);
			} else {
				onListItemLongClick(parent, view, position, id);
			}

			return true;
		}

	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			MyLog.d(
				TAG,
				"OnItemClickListener : " + position + "    mListView = "
					+ mListView + "   = "
					+ (mListView instanceof PullToRefreshListView));

            // Grid positions are used as they are, while list positions are reduced by one before
            // indexing mFileList, matching the long-click handling above.
            if (viewAlbumGridView()) {
                onListItemClick(parent, view, position, id);
            } else if (mListView instanceof PullToRefreshListView) {
                onListItemClick(parent, view, position - 1, id);
            } else {
                onListItemClick(parent, view, position, id);
            }
		}
	};

	private View.OnClickListener fileInfoOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Any previous selection is dropped so the operation dialog acts on exactly the tapped
			// item; the position comes from the tag set in the list's convert.
			clearSelection();

			int position = (Integer) view.getTag();
			FileInfo fileInfo = getItem(position);
			if (fileInfo == null) {
				return;
			}

			mCheckedFileList.add(fileInfo);

			showInfoDialog();
		}

	};

	private View.OnClickListener fileItemOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			ImageView fileCheck = (ImageView) view
				.findViewById(R.id.file_checkbox);

			// The tag holds the FileInfo bound in convert. The item's selected flag is flipped,
			// mCheckedFileList is updated to match, and the checkbox image is redrawn.
			FileInfo fileInfo = (FileInfo) fileCheck.getTag();
			fileInfo.selected = !fileInfo.selected;
			if (onCheckItem(fileInfo)) {
				fileCheck.setImageResource(fileInfo.selected ? R.drawable.btn_check_on
						: R.drawable.btn_check_off);
			} else {
				fileInfo.selected = !fileInfo.selected;
			}
			onItemChanged();
		}

	};

	/** Subclasses load the initial data **/
	public abstract void initData();

	public abstract String getTitle();

	/** Go back to the parent directory **/
	private void onParentPathViewClick(View view) {
		MyLog.d(TAG, "onParentPathViewClick showAlbumList = " + showAlbumList);
		// Inside an open album, back returns to the album overview. In All below the root, it goes
		// to the path tagged on the button, and an empty tag means the root. Any other case
		// finishes the activity.
		if(showAlbumList){
			showAlbumDirs();
		}else if (isAllCategory() && !mRootPath.equals(mCurrentPath)) {
			
			Object tag = view.getTag();
			if(tag!=null){
				String path = (String) tag;
				if (path.isEmpty()) {
					mCurrentPath = mRootPath;
				} else {
					mCurrentPath = path;
				}
				refreshFileList();
			}
			
		}else {
			getActivity().finish();
		}
		
	}
	
	private void setupClick(View container, int id) {
		// A null container falls back to the navigation bar; ids not found in the layout are
		// skipped.
		if (container == null) {
			container = mNavigationBar;
		}
		View view = container.findViewById(id);
		if (view != null) {
			view.setOnClickListener(buttonClick);
		}
	}
	
	private void onEditViewClick() {

		// Entering Pick mode redraws the list so every row shows its checkbox.
		setCurrentMode(Mode.Pick);
		
		updateNavigationPanel();
		updateOperationPanel();
		onDataChanged();
	}

	private void onCancelViewClick() {

		// The move flag is read before the shared clipboard is cleared. A pending move reloads the
		// folder; otherwise any selection is cleared, which also redraws, or the list is simply
		// redrawn.
		boolean isMovePaste = MyMainActivity.FILE_LIST.isMoveState();
		
		MyMainActivity.FILE_LIST.clearFileInfos();

		setCurrentMode(Mode.View);
		updateNavigationPanel();
		updateOperationPanel();
		setPullToRefreshEnabled(true);

		
		if(isMovePaste){
			refreshFileList();
		} else if (isInSelection()) {
			clearSelection();
		}else{
			onDataChanged();
		}

	}
	
	/**
	 *  Reset to view mode
	 */
	private void onResetView() {
		
		// Unlike onCancelViewClick, this keeps the shared clipboard, so a copy or move just placed
		// there stays ready to paste.
		setCurrentMode(Mode.View);
		updateNavigationPanel();
		updateOperationPanel();
		setPullToRefreshEnabled(true);
		
		if (isInSelection()) {
			clearSelection();
		}else{
			onDataChanged();
		}


	}

	private void onSelectAllViewClick() {
		// Toggles: when every item is already checked, this clears the selection. An empty list
		// never counts as all-selected, so selecting all on it checks nothing.
		if (!isSelectedAll()) {// 未全选选择所有
			onOperationSelectAll();
		}else{

			clearSelection();
		}


		
		onItemChanged();
	}

	private void onOperationSelectAll() {

		// The checked list is rebuilt from scratch, so items checked earlier are not added twice.
		mCheckedFileList.clear();
		for (FileInfo fileInfo : getAllFileInfos()) {

			fileInfo.selected = true;
			mCheckedFileList.add(fileInfo);
		}
		onDataChanged();

	}

	private void setupWindowClick(View window, int id) {
		View view = window.findViewById(id);
		if (view != null) {
			view.setOnClickListener(windowClick);
			switch (id) {
			case R.id.sort_name:
				// Only the button for the active sort method is pressed and shows the ascending or
				// descending icon, based on fileSort.isAsc.
				if (fileSort.match(FileSort.SortMethod.name)) {
					((ImageView) view)
						.setImageResource(fileSort.isAsc() ? R.drawable.icon_sort_name_asc
								: R.drawable.icon_sort_name_des);
					view.setPressed(true);
				}
				break;
			case R.id.sort_size:
				if (fileSort.match(FileSort.SortMethod.size)) {
					((ImageView) view)
						.setImageResource(fileSort.isAsc() ? R.drawable.icon_sort_size_asc
								: R.drawable.icon_sort_size_des);
					view.setPressed(true);
				}
				break;
			case R.id.sort_time:
				if (fileSort.match(FileSort.SortMethod.date)) {
					((ImageView) view)
						.setImageResource(fileSort.isAsc() ? R.drawable.icon_sort_time_asc
								: R.drawable.icon_sort_time_des);
					view.setPressed(true);
				}
				break;
			case R.id.sort_type:
				if (fileSort.match(FileSort.SortMethod.type)) {
					((ImageView) view)
					.setImageResource(fileSort.isAsc() ? R.drawable.icon_sort_type_asc
							: R.drawable.icon_sort_type_des);
			view.setPressed(true);
				}
				break;
			}
		}
	}

	/** View sort list window **/
	private void onTitleViewClick(View view) {
		View window = mActivity.getLayoutInflater()
			.inflate(R.layout.menu_window,
				null);
		setupWindowClick(window, R.id.sort_name);
		setupWindowClick(window, R.id.sort_type);
		setupWindowClick(window, R.id.sort_size);
		setupWindowClick(window, R.id.sort_time);

		// This sort dialog is rebuilt on each call; cancelling or choosing a sort nulls
		// winDowDialog, so windowClick's dismiss check only acts while it is open.
		winDowDialog = new AlertDialog.Builder(mActivity).setView(window).setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				MyLog.d(TAG, "winDowDialog dismiss ");
				winDowDialog = null;
			}
		}).create();

		winDowDialog.show();
	}

	private void onOperationCreateFolder() {
		// On SMB, folder creation is refused with a message while the wireless connection is down.
		if (isSmb && !MyMainActivity.getGlobalConfig().connectedWireless) {
			showMessage(mActivity.getString(R.string.device_unavailable));
			return;
		}
		
		new TextInputDialog(mActivity,
                mActivity.getString(R.string.operation_create_folder),
                        mActivity.getString(R.string.operation_create_folder_message),
                        mActivity.getString(R.string.new_folder_name), new OnFinishListener() {

			@Override
			public boolean onFinish(String... params) {
				// The dialog's OnFinishListener passes on doCreateFolder's boolean.
				return doCreateFolder(params[0]);
			}
		}).show();
	}


	private boolean doCreateFolder(final String name) {
		clearSelection();

		// An empty name returns false without calling the service. The selection is cleared in
		// every case.
		if (!TextUtils.isEmpty(name)) {

		// On SMB the service call runs on a new thread and the result is posted back through
		// mHandler; this method returns false at once, before that result exists. An empty
		// returned name counts as failure.
		if (isSmb) {// 创建文件夹
			new Thread(new Runnable() {

				@Override
				public void run() {
					final String newName = fileOperationService.createFolder(mCurrentPath, name);
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if (!TextUtils.isEmpty(newName)) {
								doCreateFolderResult(true, newName);
							} else {

								doCreateFolderResult(false, "");
							}
							
						}
					});
				}
			}).start();
		} else {
			// On local storage the call runs inline. A non-null name counts as success and returns
			// true; null reports failure and returns false.
			String newName = fileOperationService.createFolder(mCurrentPath, name);
			if (newName != null) {
				doCreateFolderResult(true, newName);
				return true;
			}else{
				doCreateFolderResult(false, "");
			}
		}
		}
		return false;
	}

	private void onOperationRename() {

		if (!isInSelection()) {
			return;
		}

		// Rename acts only on the first checked item, and the selection is cleared before the
		// dialog opens, so the item is held in a final local.
		final FileInfo fileInfo = mCheckedFileList.get(0);
		clearSelection();

		new TextInputDialog(mActivity,
                        mActivity.getString(R.string.operation_rename),
                        mActivity.getString(R.string.operation_rename_message),
                        fileInfo.fileName,
			new OnFinishListener() {

			@Override
			public boolean onFinish(String... params) {
				// The listener returns true whatever doRename later reports; failures surface
				// through doRenameResult's alert.
				doRename(fileInfo, params[0]);
				return true;
			}
		}).show();

	}

	private void doRename(final FileInfo fileInfo, final String newName) {

		if (!TextUtils.isEmpty(newName)) {
			MyLog.d(TAG, "newName =1 " + newName);
			// The SMB rename runs on a worker thread and reports back through mHandler; the local
			// rename runs inline. Both paths end in doRenameResult, and an empty name does
			// nothing.
			if (isSmb) {//重命名
				new Thread(new Runnable() {

					@Override
					public void run() {

						final boolean isSuccess = fileOperationService.rename(fileInfo, newName);
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if (isSuccess) {
									doRenameResult(true, fileInfo, newName);
								} else {
									doRenameResult(false, fileInfo, newName);
								}
							}
						});
					}
				}).start();
			} else {

				if (fileOperationService.rename(fileInfo, newName)) {
					doRenameResult(true, fileInfo, newName);
				} else {
					doRenameResult(false, fileInfo, newName);
				}
			}
		}
	}

	private void onOperationDelete() {
		// The checked list is copied before clearSelection empties it, because getSelectedFileList
		// returns that same live list.
		ArrayList<FileInfo> selectedFileList = new ArrayList<FileInfo>();
		selectedFileList.addAll(getSelectedFileList());
		clearSelection();
		doOperationDelete(selectedFileList);
	}

	private void doOperationDelete(ArrayList<FileInfo> selectedFileList) {

		final ArrayList<FileInfo> selectedFileInfos = new ArrayList<FileInfo>(
			selectedFileList);

		MyLog.d(TAG, "selectedFileInfos = " + selectedFileInfos.size());
		new AlertDialog.Builder(mActivity)
			.setMessage(
				mActivity.getString(R.string.operation_delete_confirm_message))
			.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							// The deleting progress dialog shows only when the service accepts the
							// request. Both buttons reset to View mode, and the reload happens
							// later in onProgressFinish.
							if (fileOperationService.delete(selectedFileInfos)) {
								MyMainActivity.FILE_LIST
										.showProgressDialog(R.string.operation_deleting);
							}
							onResetView();
						}
					})
			.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							onResetView();
						}
					}).create().show();

	}

	/**
	 *  Copy the selected list
	 */
	private void onOperationCopy() {
		onOperationCopy(getSelectedFileList());
	}


	/**
	 * Copy the specified list
	 * @param fileList
	 */
	private void onOperationCopy(ArrayList<FileInfo> fileList) {
		MyMainActivity.FILE_LIST.copyFileInfos(fileList);
		onResetView();
	}


	/**
	 *  Move the selected list
	 */
	private void onOperationMove() {
		// The live selection list is handed to the clipboard and onResetView runs straight after,
		// so paste reads whatever moveFileInfos kept.
		MyMainActivity.FILE_LIST.moveFileInfos(getSelectedFileList());
		onResetView();
		
		MyLog.d(TAG, "onOperationMove =3 " + MyMainActivity.FILE_LIST.isMoveState());
	}

	/** Share the selected file **/
	private void onOperationShare() {
		// A copy is taken before the selection and mode are reset; nothing is shared when that
		// copy is empty.
		ArrayList<FileInfo> selectedFileList = new ArrayList<FileInfo>();
		selectedFileList.addAll(getSelectedFileList());
		
		clearSelection();
		onResetView();
		
		if (selectedFileList.isEmpty()) {
			return;
		}
		
		new ShareController(mActivity, isSmb, selectedFileList).onShare();
	}

	/**
	 * Paste the selected list to current path.
	 */
	private void onOperationPaste() {
		MyLog.d(TAG, "onOperationMove =4 " + MyMainActivity.FILE_LIST.isMoveState());

		ArrayList<FileInfo> fileList = MyMainActivity.FILE_LIST.getSelectedFiles();
		// Paste does nothing when the shared clipboard is empty.
		if (fileList.isEmpty()) {
			return;
		}
		
		MyLog.d(TAG, "isMoveState = "+MyMainActivity.FILE_LIST.isMoveState());
		if (MyMainActivity.FILE_LIST.isMoveState()) {// 剪切
			
			boolean isMove = false;
			int listSize = fileList.size();
			if (listSize > 0) {
				FileInfo fileInfo = fileList.get(0);
				// Only the first file decides the mode. A move needs both sides to be SMB or both
				// local; any mix becomes a transfer.
				isMove = isSmb && fileInfo.isSmb || !isSmb && !fileInfo.isSmb ? true : false;
				MyLog.d(TAG, "isSmb =1 " + isSmb + "  info.isSmb = " + fileInfo.isSmb + " isMove = " + isMove);			
				
				if(isSmb){
					MyLog.d(TAG, "isSmb =2 " + fileInfo.filePath + "  mRootPath = " + mRootPath + " mCurrentUsbPath = " + getCurrentUsbPath());	
					// On SMB a move also needs the source path to contain getCurrentUsbPath();
					// otherwise the files are transferred instead.
					isMove =  fileInfo.filePath.contains(getCurrentUsbPath()) && isMove;
				}
				
				MyLog.d(TAG, "isSmb =3 " + isSmb + "  info.isSmb = " + fileInfo.isSmb + " isMove = " + isMove);
			}

			if(isMove){
				MyLog.d(TAG, "isMove = move");
				if (fileOperationService.move(mCurrentPath, fileList)) {
					MyMainActivity.FILE_LIST
							.showProgressDialog(R.string.operation_file_moving);
				}
			}else{
				MyLog.d(TAG, "isMove = transfer");
				// The transfer result is not checked, and no progress dialog is shown here.
				fileOperationService.transfer(mCurrentPath, fileList);
			}
		} else {// 复制
			MyLog.d(TAG, "fileOperationService = "+fileOperationService + "   mCurrentPath = " + mCurrentPath);
			fileOperationService.copy(mCurrentPath, fileList);
		}

		// The clipboard is cleared right after the service call, before the operation finishes,
		// and the bars are recomputed without it.
		MyMainActivity.FILE_LIST.clearFileInfos();
		updateOperationPanel();
	}
	
	private void doRenameResult(boolean isSuccess, FileInfo fileInfo, String newName) {

		MyLog.d(TAG, "doRenameResult isSuccess = " + isSuccess);
		if (isSuccess) {

			// The new path keeps the old parent and swaps in the new name. onFileUpdated gets the
			// old values before the FileInfo is changed in place, so the cache can find the old
			// row.
			String newPath = StringUtils.makePath(StringUtils.getPathFromFilepath(fileInfo.filePath), newName);
			onFileUpdated(fileInfo.fileName, fileInfo.filePath, fileInfo.parentPath, newName, newPath, fileInfo.parentPath);

			fileInfo.fileName = newName;
			fileInfo.filePath = newPath;
			
			onDataChanged();

		} else {
			new AlertDialog.Builder(mActivity)
				.setMessage(
					mActivity.getString(R.string.operation_rename_fail))
				.setPositiveButton(R.string.confirm_know, null)
				.create().show();
		}
	}
	
	private void doCreateFolderResult(boolean isSuccess, String newName) {
		if (isSuccess) {
			// The created folder is appended at the end of the list without re-sorting, and the
			// list scrolls to the last row so it comes into view.
			FileInfo fileInfo = FileInfo.getFileInfo(isSmb, mCurrentPath, newName);
			addSingleFile(fileInfo);
			updateListViewSelection(getRefreshableView().getCount() - 1);
			
			onFileAppended(fileInfo);
		} else {
			new AlertDialog.Builder(mActivity)
				.setMessage(
					mActivity
						.getString(R.string.fail_to_create_folder))
				.setPositiveButton(R.string.confirm, null)
				.create().show();
		}

	}

	protected void addSingleFile(FileInfo fileInfo) {
		// Appends without sorting or a duplicate check, hides the empty view and redraws.
		mFileList.add(fileInfo);
		showEmptyView(false);
		
		onDataChanged();

	}
	
	protected void addFiles(boolean resetList, List<FileInfo> fileList) {

		for(FileInfo fileInfo : fileList){
			// The match goes through indexOf, so it depends on FileInfo.equals. New entries are
			// appended, and existing ones keep their fields except childrens, which is replaced.
			int position = mFileList.indexOf(fileInfo);
			if(position == -1){
				mFileList.add(fileInfo);
			}else{
				FileInfo fileInfo2 = mFileList.get(position);
				fileInfo2.childrens = fileInfo.childrens;
			}
		}
		
		// 显示图片/视频/音乐相册内容时不刷新界面
		if(!isMediaCategory() || !showAlbumList){
			showEmptyView(false);
			onDataChanged();
		}
		
	}

	private void onListItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		FileInfo item = getItem(position);
		if (item == null) {
			MyLog.e(
				TAG,
				"file does not exist on position:"
					+ position);
			return;
		}

		// Long clicks are ignored while files wait on the clipboard.
		if (MyMainActivity.FILE_LIST.canPaste()) {
			return;
		}
		
		// In Pick mode a long click toggles the item. In View mode it clears an existing
		// selection, or, when nothing is selected, enters Pick mode and checks the item. The
		// checkbox image is set from the old flag before that flag is flipped.
		if (isPackMode()) {
			boolean selected = item.selected;
			((ImageView) view.findViewById(R.id.file_checkbox))
				.setImageResource(selected ? R.drawable.btn_check_off
						: R.drawable.btn_check_on);
			item.selected = !selected;
			onCheckItem(item);
			
			onItemChanged();
		} else {
			
			if (isInSelection()) {
				clearSelection();
			} else {
				onEditViewClick();
				
				boolean selected = item.selected;
				((ImageView) view.findViewById(R.id.file_checkbox))
					.setImageResource(selected ? R.drawable.btn_check_off
							: R.drawable.btn_check_on);
				item.selected = !selected;
				onCheckItem(item);
				
				onItemChanged();
			}

		}
	}

	private void onListItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		MyLog.d(TAG, "OnItemClickListener:" + this);

		FileInfo item = getItem(position);
		if (item == null) {
			MyLog.e(TAG,
				"file does not exist on position:"
					+ position);
			return;
		}
		
		// Pick mode toggles items on tap, except in the picture category, where a tap still opens
		// items as in View mode.
		if (isPackMode() && !isPictureCategory()) {
			boolean selected = item.selected;
			((ImageView) view.findViewById(R.id.file_checkbox))
				.setImageResource(selected ? R.drawable.btn_check_off
						: R.drawable.btn_check_on);
			item.selected = !selected;
			onCheckItem(item);
			
			onItemChanged();
		} else {
			
			if (isInSelection()) {
				clearSelection();
			}
			
			// Folders in media categories open as albums from their childrens. Other folders build
			// the child path and ask the subclass to load it, and on SMB the server is first asked
			// to refresh that path.
			if (item.isDir) {// 显示选择文件夹的子目录列表
				
				// 查看子目录文件列表(显示图片/视频/音乐)
				if(isMediaCategory()){
					onRefreshFileList(item);
				}else{// 其他查看子目录文件列表
					// "/" joined with "x" gives "/x"; "/a" joined with "x" gives "/a/x".
					String path = getAbsoluteName(mCurrentPath, item.fileName);
					MyLog.d(TAG, "onRefreshFileList path = " + path);
					
					if (isSmb) {
						filelistUpdate2(path);
					}
					onRefreshFileList(path);
				}
				
			} else {
				// Files open through an intent and are then saved to the per-device history.
				viewFile(item);	
				
				addHistory(item);
			}
		}
	}

    public void onSortChanged(FileSort.SortMethod sortMethod, boolean isRefresh) {
        fileSort.updateSort(sortMethod);
        sortCurrentList();
    }

	public void sortCurrentList() {
		// The list is sorted in place with the current comparator and then redrawn.
		Collections.sort(mFileList, fileSort.getComparator());
		onDataChanged();
	}

	public int getItemCount() {
		return mFileList.size();
	}


	/**
	 * Refresh the file list view
	 */
	public void refreshFileList() {
		MyLog.d(TAG, "onParentPathViewClick refreshFileList mCurrentPath == " + mCurrentPath);
		onRefreshFileList(mCurrentPath);
	}

	/** Refresh the file list view by swipe down at the top of the list **/
	public abstract void onPullToRefreshFileList(String path);

	public abstract void onRefreshFileList(String path);

	public abstract ArrayList<PathInfo> getCommonPaths();
	
	protected void disabledPullRefresh(boolean disabledPullRefresh) {
		if(mListView != null){
			// true disables pulling; false restores pull-from-start. It does nothing before the
			// list view exists.
			mListView.setMode(disabledPullRefresh?PullToRefreshBase.Mode.DISABLED : PullToRefreshBase.Mode.PULL_FROM_START);
		}
    }

	protected ListView getRefreshableView() {

		return mListView.getRefreshableView();
	}

	public void onDataChanged() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Only the adapter of the visible view is notified, and its refresh animation is
				// stopped; it is posted to the UI thread so loaders may call it from any thread.
				if (viewAlbumGridView()) {
					mGridAdapter.notifyDataSetChanged();
					mGridView.onRefreshComplete();
				} else {
					mListAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete();
				}
			}
		});

	}

	public void runOnUiThread(Runnable runnable) {
		mActivity.runOnUiThread(runnable);
	}

	protected View getViewById(int id) {
		return mRootView.findViewById(id);
	}

	protected void showProgressView(boolean isShow) {

		if (progressView == null) {

			// Each of these views is looked up once and then cached.
			progressView = getViewById(R.id.progress_view);
		}

		progressView.setVisibility(isShow ? View.VISIBLE : View.GONE);

	}

	protected void showEmptyView(boolean isShow) {

		if (emptyView == null) {

			emptyView = getViewById(R.id.empty_view);

		}

		emptyView.setVisibility(isShow ? View.VISIBLE : View.GONE);

	}

	private boolean onOperationUpLevel() {
        if (!mRootPath.equals(mCurrentPath)) {
            // Goes up one level using File.getParent of the current path; at the root it does
            // nothing and returns false.
            onRefreshFileList(new File(mCurrentPath).getParent());
            return true;
        }
		return false;
	}
	
	public void setFileCategory(FileCategoryHelper.FileCategory fileCategory) {

		// The layout, title and bars are updated for the new category before the current path is
		// reloaded through the subclass.
		currentCategory = fileCategory;
		
		updateListLayout();
		updateNavigationTitle();
		updateOperationPanel();
		
		refreshFileList();
	}

	protected boolean isAllCategory(){
		return currentCategory == null ? true : currentCategory.equals(FileCategoryHelper.FileCategory.All);
	}

	protected FileCategoryHelper.FileCategory getCurrentCategory(){
		return currentCategory;
	}

	protected boolean isMediaCategory(){
		return currentCategory == null ? false : currentCategory.equals(FileCategoryHelper.FileCategory.Picture)
			|| currentCategory.equals(FileCategoryHelper.FileCategory.Doc)
				|| currentCategory.equals(FileCategoryHelper.FileCategory.Video)
					|| currentCategory.equals(FileCategoryHelper.FileCategory.Music);
	}

	protected boolean isPictureCategory(){
		return currentCategory == null ? false : currentCategory.equals(FileCategoryHelper.FileCategory.Picture);
	}

	/** Add this path to the database, convenient to return quickly **/
	public void addHistory(final FileInfo fileInfo) {

		// The root path is never saved, and neither is any path when the subclass gives no device.
		// The save runs on the clipboard's executor, not the calling thread.
		if(mRootPath.equals(fileInfo.filePath)){
			return;
		}
		
		final String device = getDevice();
		if (device==null || device.equals("")) {
			return;
		}
		MyMainActivity.FILE_LIST.execute(new Runnable() {
			public void run() {

				pathInfoDao
					.saveInfo(new PathInfo(device,
						fileInfo.fileName, fileInfo.filePath, fileInfo.modifiedDate, fileInfo.fileSize));
			}
		});
	}

	/** Clear the path history **/
	public void clearHistory() {
		final String device = getDevice();
		if (device==null || device.equals("")) {
			return;
		}
		// History is cleared per device on the same executor that saves it.
		MyMainActivity.FILE_LIST.execute(new Runnable() {
			public void run() {
				pathInfoDao.delete(device);
			}
		});
	}


	public abstract String getDevice();

	/** Show path history **/
	protected void onHistory() {

		// A showing history dialog is closed and a new one is built, so the list always reflects
		// what the database holds now.
		if (historyDialog != null) {
			historyDialog.dismiss();
			historyDialog = null;
		}

		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View historyview = inflater.inflate(R.layout.history_list, null);
		ListView listView = (ListView) historyview
			.findViewById(R.id.history_listview);

		ArrayList<PathInfo> arrayList = new ArrayList<PathInfo>();
		arrayList.addAll(pathInfoDao.getInfosByDevice(getDevice()));

		final CustomAdapter<PathInfo> adapter = new CustomAdapter<PathInfo>(
			mActivity, R.layout.history_item, arrayList) {

			@Override
			public void convert(ViewHolder viewHolder, int position,
					PathInfo item) {
				viewHolder.setText(R.id.item_text, item.name);
			}
		};

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				historyDialog.dismiss();
				historyDialog = null;

				PathInfo item = (PathInfo) adapter.getItem(position);
				if (item != null && item.path != null) {
					// An empty saved path opens the root. Switching to the All category also
					// resets the layout and reloads this path.
					mCurrentPath = item.path.isEmpty() ? mRootPath
							: item.path;
					
					setFileCategory(FileCategoryHelper.FileCategory.All);
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.window_history)
			.setView(historyview)
			.setNegativeButton(R.string.window_history_clear,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						historyDialog.dismiss();
						historyDialog = null;

						clearHistory();
					}
				});

		historyDialog = builder.create();
		historyDialog.show();
	}

	@Override
	public boolean onBackPressed() {

		// Any selection is cleared first. Then Pick mode returns to View, an open album returns to
		// its overview, All below the root goes up one level, and every other case finishes the
		// activity.
		if (isInSelection()) {
			clearSelection();
		}

		if (isPackMode()) {
			onCancelViewClick();
			return true;
		} else if(checkFileCategory()){

			return true;
		}else if(showAlbumList){//视频/音乐
			showAlbumDirs();
			return true;
		} else if (isAllCategory() && !mRootPath.equals(mCurrentPath)) {
			
			boolean isHandle = onOperationUpLevel();
			
			if (isHandle) {
				return true;
			} else {
				return false;
			}

		} else {
			getActivity().finish();
			return true;
		}
	}

	private boolean checkFileCategory() {
		return false;
	}

	protected void initListView(final String path) {
		// Posted through mHandler. It empties the list, records the new path and updates the bars,
		// then shows the progress view and blocks pulls and taps until an update or reset method
		// re-enables them.
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				mFileList.clear();

				updatePath(path);
				updateNavigationBack();
				updateNavigationTitle();
				updateOperationPanel();
				
				sortCurrentList();
				
				showProgressView(true);
				showEmptyView(false);
				setPullToRefreshEnabled(false);
				setEnabled(false);

			}
		});
		
	}

	protected void setPullToRefreshEnabled(final boolean enabled) {
		
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Posted through mHandler, so the change takes effect when the handler runs it.
				mListView.setPullToRefreshEnabled(enabled);
			}
		});
	}
	
	private boolean viewAlbumGridView(){
		// True for the picture album overview only, the one state drawn as the grid.
		return isPictureCategory() && !showAlbumList; 
	}

	protected void updateListView(boolean isRefresh,
			final List<FileInfo> fileList,
			String path,
			final int position) {
		
		MyLog.d(TAG, "updateListView viewAlbumGridView = " + viewAlbumGridView() + " showAlbumList = " + showAlbumList);
		// The grid path neither scrolls nor re-syncs albums. The list path refills, sorts and
		// scrolls to position on the handler, then calls refreshAlbumList directly on the caller's
		// thread.
		if (viewAlbumGridView()) {
			updateGridView(fileList, path, position);
		} else {
		
			mHandler.post(new Runnable() {
	
				@Override
				public void run() {
	
					// The list is refilled in place and sorted before the views update. The empty
					// view shows when the new list has zero items.
					mFileList.clear();
					mFileList.addAll(fileList);
					sortCurrentList();
	
					showProgressView(false);
					showEmptyView(fileList.size() == 0);
					setPullToRefreshEnabled(true);
					setEnabled(true);
	
					updateListViewSelection(position);
	
				}
			});
			refreshAlbumList(isRefresh);
		}

	}

	/**
	 * Update GridView data for the picture album
	 * @param fileList
	 * @param path
	 * @param position
	 */
	protected void updateGridView(final List<FileInfo> fileList,
			String path,
			final int position) {
		
			mHandler.post(new Runnable() {
	
				@Override
				public void run() {
	
					mFileList.clear();
					mFileList.addAll(fileList);
					sortCurrentList();
	
					showProgressView(false);
					showEmptyView(fileList.size() == 0);
					setPullToRefreshEnabled(true);
					setEnabled(true);
				}
			});

	}

	protected void refreshListView(final boolean isRefresh) {

		mHandler.post(new Runnable() {

			@Override
			public void run() {

				// In an open media album, a refresh re-enters the album from mAlbumList instead of
				// redrawing; otherwise the current items are redrawn, and the empty view follows
				// the list size.
				if(isMediaCategory() && showAlbumList){
					refreshAlbumList(isRefresh);
				}else{
					onDataChanged();
					showProgressView(false);
					showEmptyView(mFileList.size() == 0);
	
					setPullToRefreshEnabled(true);
					setEnabled(true);
				}
			}
		});

	}


	protected void resetView(String path) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				
				// Leaves an empty list, ends any pull animation and makes the fragment interactive
				// again.
				mFileList.clear();
				sortCurrentList();
				
				mListView.onRefreshComplete();
				showProgressView(false);
				setPullToRefreshEnabled(true);
				
				setEnabled(true);
			}
		});

	}
	
	private void updatePath(String newPath) {
		mCurrentPath = newPath;
	}

	/** Clear all checked file list **/
	public void clearSelection() {

		// A redraw happens only when something was selected; null entries are skipped when
		// resetting flags.
		if (mCheckedFileList.size() > 0) {
			for (FileInfo info : mCheckedFileList) {
				if (info == null) {
					continue;
				}
				info.selected = false;
			}
			mCheckedFileList.clear();
			onDataChanged();
		}
	}

	public ArrayList<FileInfo> getSelectedFileList() {
		return mCheckedFileList;
	}

	private boolean onCheckItem(FileInfo fileInfo) {
		// Adds or removes the item to match its selected flag, and always returns true.
		if (fileInfo.selected) {
			mCheckedFileList.add(fileInfo);
		} else {
			mCheckedFileList.remove(fileInfo);
		}

		return true;
	}

	public ArrayList<FileInfo> getAllFileInfos() {
		return mFileList;
	}

	private boolean isSelectedAll() {
		return (mFileList.size() != 0)
				&& (mCheckedFileList.size() == mFileList.size());
	}

	private void updateListViewSelection(final int position) {
		// The selection is posted to the list view's message queue rather than set inline.
		mListView.post(new Runnable() {

			@Override
			public void run() {

				getRefreshableView().setSelection(position);
			}
		});

	}

	private FileInfo getItem(int pos) {
		// Any index outside mFileList, such as -1, returns null, which both click handlers treat
		// as a missing item.
		if (pos < 0 || pos > mFileList.size() - 1)
			return null;
		return mFileList.get(pos);
	}

	/** View file **/
	public void viewFile(FileInfo fileInfo) {
		MyLog.d(TAG, "ViewFile: " + fileInfo);
		// When no activity can open the file, the exception is logged and nothing else happens.
		try {
			IntentBuilder.viewFile(mActivity,
				fileInfo.filePath, fileInfo.isSmb, this);
		} catch (ActivityNotFoundException e) {
			MyLog.e(TAG, "fail to view file: " + e.toString());
		}
	}
	
     private String getAbsoluteName(String path,String name){
         if(path.equals(File.separator)){
             return path + name;
         }else{
             return path + File.separator + name;
         }
     }
     

    /** Saved scroll position of a path **/
    class PathScrollPositionItem {

        String path;
        int pos;

        PathScrollPositionItem(String path, int pos) {
            this.path = path;
            this.pos = pos;
        }
    };

    /**
     * A stack of ancestor paths with the first visible row saved for each, kept by
     * computeScrollPosition so going back up restores where the list was.
     */
    protected ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<PathScrollPositionItem>();

    private int getFirstVisiblePosition() {
        return getRefreshableView().getFirstVisiblePosition();
    }

    /**
     * Path matching is by string prefix. Going deeper from mPreviousPath pushes that path with the
     * current first visible row and returns 0, or updates it when it is already on top. Going up
     * pops entries: from previous "/a/b" to "/a", with stack [("/a", 7)], the loop stops at count
     * 1, returns 7, and removes index 0.
     */
    protected int computeScrollPosition(String path) {
        int pos = 0;
        if (mPreviousPath != null) {
            if (path.startsWith(mPreviousPath)) {
                int firstVisiblePosition = getFirstVisiblePosition();
                if (mScrollPositionList.size() == 0
                    || !mPreviousPath.equals(mScrollPositionList.get(mScrollPositionList.size() - 1).path)) {
                    mScrollPositionList.add(new PathScrollPositionItem(mPreviousPath, firstVisiblePosition));
                    MyLog.d(TAG, "computeScrollPosition: add item: " + mPreviousPath + " " + firstVisiblePosition + " stack count:" + mScrollPositionList.size());
                } else {
                    mScrollPositionList.get(mScrollPositionList.size() - 1).pos = firstVisiblePosition;
                    MyLog.d(TAG, "computeScrollPosition: update item: " + mPreviousPath + " " + firstVisiblePosition
                        + " stack count:" + mScrollPositionList.size());
                    pos = firstVisiblePosition;
                }
            } else {
                int count = 0;
                for (; count < mScrollPositionList.size(); count++) {
                    if (path.startsWith(mScrollPositionList.get(count).path)) {
                        continue;
                    } else {
                        break;
                    }
                }
                if (count > 0) {
                    pos = mScrollPositionList.get(count - 1).pos;
                }
                for (int i = mScrollPositionList.size() - 1; i >= count - 1; i--) {
                    if (i >= 0) {
                        mScrollPositionList.remove(i);
                    }
                }
            }
        }
        MyLog.d(TAG, "computeScrollPosition: result pos: " + path + " " + pos + " stack count:" + mScrollPositionList.size());
        mPreviousPath = path;
        return pos;
    }


	@Override
	public void onProgressStart() {
		// Starts of operations acquire the screen lock through the shared clipboard object, and
		// onProgressFinish releases it, so the two calls come in pairs.
		MyMainActivity.FILE_LIST.onScreenAcquire();
	}


	@Override
	public void onProgressFinish() {
		
		// On finish the selection is cleared and the folder reloaded on the UI thread, while the
		// progress dialog and screen lock are released from the caller's thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				clearSelection();
				
				refreshFileList();
			}
		});
		
		MyMainActivity.FILE_LIST.hideProgressDialog();
		MyMainActivity.FILE_LIST.onScreenRelease();
	}

	@Override
	public void onFileChanged(String path, String[] names) {
		
	}

	@Override
	public void onFileDeleted(final FileInfo fileInfo) {
		// Only SMB files touch the cache: the row keyed by the device serial, name and path is
		// deleted, and then the server is asked to refresh the parent folder.
		if (fileInfo!=null && fileInfo.isSmb) {
			fileInfoDao.delete(MyMainActivity.getGlobalConfig().sn,
				fileInfo.fileName, fileInfo.filePath);

			if (fileInfo.isSmb) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						
						MyLog.d(
							TAG,
							"onFileDeleted parentPath => "
								+ fileInfo.parentPath + "  filePath = "
								+ fileInfo.filePath);

						filelistUpdate(fileInfo.parentPath);
					}
				});

			}
		}
	}

	@Override
	public void onFileAppended(final FileInfo fileInfo) {
		if (fileInfo!=null && fileInfo.isSmb) {
			// In All the cached row is filed under the parent path; in other categories it is
			// filed under the current category.
			if (isAllCategory()) {
				fileInfoDao.addInfo(MyMainActivity.getGlobalConfig().sn,
					fileInfo.parentPath, fileInfo);
			} else {
				fileInfoDao.addInfo(MyMainActivity.getGlobalConfig().sn,
					getCurrentCategory(), fileInfo);
			}
			if (fileInfo.isSmb) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {

						filelistUpdate(fileInfo.parentPath);
					}
				});
			}
		}
	}

	@Override
	public void onFileUpdated(String oldName, String oldPath, final String oldParent,
			String newName, String newPath, String newParent) {
		// Local renames need no cache or server update, so this returns at once.
		if (!isSmb) {
			return;
		}
		fileInfoDao.updateInfo(MyMainActivity.getGlobalConfig().sn,
			oldName, oldPath, oldParent,
			newName, newPath, newParent);

		if (isSmb) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					filelistUpdate(oldParent);
				}
			});
		}

	}
	
	//**视频/音乐显示Album文件夹的内容**/
	private boolean showAlbumList = false; ///< Current status ,display Album list or not
	/**
	 * Path of the open album; refreshAlbumList uses it to find the same album after a reload. Null
	 * while showing the overview.
	 */
	private String showAlbumPath;///< The path displayed in the Album list
	
	/** 显示图片/音乐/视频Album文件列表 **/
	private void showAlbumDirs(){
		// Leaves the open album, restores the edit button and layout, and reloads the view from
		// mAlbumList through the grid update.
		showAlbumList = false;
		showAlbumPath = null;
		setNavigationEdit(true);
		updateListLayout();
		
		updateGridView(mAlbumList, null, 0);
	}

	/** 显示图片/音乐/视频列表**/
	public void onRefreshFileList(FileInfo fileInfo) {

		// Opens an album: its childrens become the list contents, with no re-sort against the
		// album and scrolled to the top.
		showAlbumList = true;
		showAlbumPath = fileInfo.filePath;
		setNavigationEdit(true);
		updateListLayout();
		
		updateListView(false, fileInfo.childrens, null, 0);
	}

	/** Update list **/
	protected void refreshAlbumList(boolean isRefresh) {

		// 音乐/视频浏览文件并刷新更新目录列表
		if(isRefresh && isMediaCategory() && showAlbumList){
			// Matches the open album by its own path or by the value StringUtils.getFilepath
			// derives from it. When a match is found, it re-opens with fresh children; when the
			// album is gone or the path is empty, it returns to the overview.
			boolean hasAlbum = false;
			if(!TextUtils.isEmpty(showAlbumPath) && !mAlbumList.isEmpty()){
				
				for(FileInfo albumInfo : mAlbumList){
					//存在显示的Album目录
					if(albumInfo.filePath!=null && (showAlbumPath.equals(albumInfo.filePath)
							|| showAlbumPath.equals(StringUtils.getFilepath(albumInfo.filePath)))){
						hasAlbum = true;
						
						onRefreshFileList(albumInfo);
						break;
					}
				}
			}
			
			//图片集合下的目录被清空或删除
			if(!hasAlbum){
				showAlbumDirs();
			}
		}
	}

	/** 通知smb服务器刷新更新文件列表目录**/
	protected void filelistUpdate(String parentPath) {
		try {

			if (parentPath != null && !parentPath.startsWith("smb://")) {
				parentPath = "smb://" + parentPath;
			}
			if (parentPath != null && !parentPath.endsWith("/")) {
				parentPath += "/";
			}
			String path = SmbBuilder.getAbsolutePath(parentPath);

			MyLog
				.d(TAG, "filelistUpdate path = " + path
					+ " filePath = "
					+ parentPath);

			// The server call is asynchronous and only logs success or failure. Any exception
			// while building the request is printed and swallowed.
			HttpConnection
				.filelistUpdate(mActivity, path,
					new AsyncHttpResponseHandler() {

						@Override
				public void onSuccess(int statusCode, Header[] headers,
								byte[] response) {

							MyLog.d(
								TAG,
								"filelistUpdate onSuccess, " );
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
								byte[] errorResponse, Throwable e) {

						MyLog.d(
							TAG,
							"filelistUpdate onFailure, statusCode:"
								+ statusCode + " "
								+ e.getMessage());

					}

				});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/** 通知smb服务器刷新更新文件列表目录**/
	protected void filelistUpdate2(String path) {
		try {

			if (!path.startsWith("smb://")) {
				path = "smb://" + path;
			}
			String absolutePath = SmbBuilder.getAbsolutePath(path);

			MyLog.d(TAG, "filelistUpdate2 path = " + absolutePath + " filePath = "
				+ path);

			HttpConnection.filelistUpdate(mActivity,
				absolutePath,
				2,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {

						MyLog.d(TAG, "onSuccess, ");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {

						MyLog
							.d(TAG, "onFailure, statusCode:"
								+ statusCode + " "
								+ e.getMessage());

					}

				});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
