/*
 * Lets the user browse local storage, open folders and pick one file, which is returned to the
 * caller as a result Intent. Each directory change goes through onRefreshFileList: initListView
 * queues the UI reset on the handler, then loadFiles lists the children on a background thread and
 * posts them back through updateListView. mCurrentPath is the shared cursor that item clicks, the
 * back key, the back label and pull-to-refresh all read or move. computeScrollPosition keeps a
 * stack of scroll offsets per ancestor path, so that going back up restores where the user was in
 * the parent list.
 */
package com.velrelin.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mjs.library.adapter.CustomAdapter;
import com.mjs.library.adapter.ViewHolder;
import com.velrelin.cloud.R;
import com.velrelin.cloud.icon.FileIconHelper;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.util.AndroidUtils;
import com.velrelin.cloud.util.FileUtils;
import com.velrelin.cloud.util.StringUtils;
import com.velrelin.cloud.value.FileSort;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;

public class FileChooserActivity extends BaseActivity {

    private static final String TAG = "FileChooserActivity";
    private final String SDCARD_PATH = "/sdcard";
    /**
     * Directory whose contents are listed; initListView sets it on the UI thread, and refreshes
     * and path joins read it.
     */
    private String mCurrentPath;
    /**
     * Upper limit for navigation: when mCurrentPath equals it, the back key finishes the activity
     * and the back label is hidden.
     */
    private String mRootPath;

    private ArrayList<FileInfo> mFileList = new ArrayList<>();
    private PullToRefreshListView mListView;

    private CustomAdapter<FileInfo> mAdapter;
    private FileIconHelper fileIconHelper;
    private FileSort fileSort;
    private static final String ROOT_PATH = "/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);

        fileIconHelper = new FileIconHelper(this);
        fileSort = new FileSort();

        setupBar();
        setupListView();
        initData();

    }

    @Override
    public void onBackPressed() {
        if (!onOperationUpLevel()) {
            finish();
        }
    }

    /**
     * The start folder is "/sdcard" when the SD card is ready, otherwise the first external SD
     * path, otherwise "/". The root is always "/", so the user can climb above the start folder.
     */
    private void initData() {
        String currentPath = ROOT_PATH;
        if (AndroidUtils.isSDCardReady()) {
            currentPath = SDCARD_PATH;
        } else {
            String[] extPath = AndroidUtils.getExtSDCardPaths();
            if (extPath.length > 0) {
                currentPath = extPath[0];
            }
        }

        setPath(ROOT_PATH, currentPath);
        refreshFileList();

    }

    private void setPath(String rootPath, String currentPath) {
        mRootPath = rootPath;
        mCurrentPath = currentPath;
    }


    private void setupBar() {

        View topLayout = findViewById(R.id.top_layout);
        navigationPanel = new NavigationPanel();
        navigationPanel.backTextView = (TextView) topLayout.findViewById(R.id.back_text);
        navigationPanel.titleTextView = (TextView) topLayout.findViewById(R.id.title_text);
        navigationPanel.backTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onParentPathViewClick(v);
            }
        });

    }

    private void setupListView() {

        mListView = (PullToRefreshListView) findViewById(R.id.file_listview);
        mListView.setOnItemClickListener(itemClickListener);
        mListView.setOnRefreshListener(refreshListener);

        // The adapter is bound to mFileList itself, so the list must only be changed on the UI
        // thread, followed by notifyDataSetChanged.
        mAdapter = new CustomAdapter<FileInfo>(this, R.layout.file_list_item, mFileList) {
            @Override
            public void convert(ViewHolder holder, int position, FileInfo fileInfo) {

                if (fileInfo == null) {
                    return;
                }

                holder.setText(R.id.file_name, fileInfo.fileName);
                holder.setText(R.id.modified_time, StringUtils.formatDateString(FileChooserActivity.this, fileInfo.modifiedDate));
                // Folders show "- -" instead of a size.
                holder.setText(R.id.file_size, fileInfo.isDir ? "- -" : StringUtils.convertStorage(fileInfo.fileSize));

                // The checkbox and info areas in the shared row layout are hidden because this
                // screen only picks.
                holder.setVisibility(R.id.file_checkbox_area, View.GONE);
                holder.setVisibility(R.id.file_info, View.GONE);

                if (fileInfo.isDir) {
                    holder.setImageResource(R.id.file_image, R.drawable.file_icon_folder);
                } else {
                    // File icons are chosen from the category derived from the path; folders
                    // always use the fixed folder drawable.
                    fileIconHelper.setIcon(FileCategoryHelper.getCategoryFromPath(fileInfo.filePath), fileInfo, (ImageView) holder.getView(R.id.file_image), (ImageView) holder.getView(R.id.file_image_frame));
                }

            }
        };

        mListView.setAdapter(mAdapter);
    }


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MyLog.v(TAG, "OnItemClickListener:" + position);
            if (mListView instanceof PullToRefreshListView) {
                // Positions from the pull-to-refresh list count its leading header row, so one is
                // subtracted to index mFileList. A click on the header gives -1, which getItem
                // turns into null.
                onListItemClick(parent, view, position - 1, id);
            } else {
                onListItemClick(parent, view, position, id);
            }
        }
    };

    private void onListItemClick(AdapterView<?> parent, View view, int position, long id) {

        FileInfo fileInfo = getItem(position);
        if (fileInfo == null) {
            Log.e(TAG, "file does not exist on position:" + position);
            return;
        }

        if (fileInfo.isDir) {
            // Folders are opened by appending the entry name to the current path, not by using
            // fileInfo.filePath.
            onRefreshFileList(getAbsoluteName(mCurrentPath, fileInfo.fileName));
        } else {
            onPick(fileInfo);
        }
    }

    private void onPick(FileInfo file) {
        try {
            // The file URI is parsed into an Intent and handed back with RESULT_OK. On a
            // URISyntaxException nothing is returned and the chooser stays open.
            Intent intent = Intent.parseUri(IntentBuilder.getLocalFileUri(this, file.filePath).toString(), 0);
            setResult(RESULT_OK, intent);
            finish();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private void refreshFileList() {
        onRefreshFileList(mCurrentPath);
    }

    private void onRefreshFileList(String path) {

        // A null path comes from getParent() of the filesystem root. It, a missing path or a
        // non-directory are ignored, so the current listing stays as it is.
        if (path == null) {
            return;
        }

        MyLog.i(TAG, " >>> loading file path : " + path);
        final File file = new File(path);

        if (file.exists() && file.isDirectory()) {

            initListView(path);
            loadFiles(file);
        }

    }

    private FileInfo getItem(int position) {
        // Returns null for any index outside 0..size-1, such as -1 from a header click.
        if (position < 0 || position > mFileList.size() - 1) {
            return null;
        }
        return mFileList.get(position);
    }

    private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            MyLog.v(TAG, ">>>>>>>>>> PullToRefresh .........." );
            onPullToRefreshFileList(mCurrentPath);
        }
    };

    /**
     * Reloads the current folder without initListView, so the progress view is not shown and the
     * list is not cleared before the new results arrive.
     */
    private void onPullToRefreshFileList(String path) {

        File file = new File(path);
        loadFiles(file);

    }

    /**
     * 获取该路径下的文件目录
     */
    private void loadFiles(final File file) {
        //获取当前列表的可见位置
        final int pos = computeScrollPosition(file.getPath());

        // The position is computed before the thread starts because it reads the list view's first
        // visible row, which must happen on the UI thread.
        new Thread(new Runnable() {
            public void run() {

                ArrayList<FileInfo> result = new ArrayList<>();

                try {
                    File[] files = file.listFiles();
                    if (null != files && files.length > 0) {

                        final int size = files.length;
                        MyLog.i(TAG, " >>> child file size : " + size);

                        for (int i = 0; i < size; i++) {

                            File child = files[i];
                            String absolutePath = child.getAbsolutePath();
                            // Only entries accepted by both FileUtils checks are kept, and entries
                            // for which getFileInfo returns null are dropped.
                            if (FileUtils.isNormalFile(absolutePath) && FileUtils.shouldShowFile(absolutePath)) {
                                FileInfo fileInfo = FileInfo.getFileInfo(child, null);
                                if (fileInfo != null) {
                                    result.add(fileInfo);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MyLog.e(TAG, e.getMessage());
                } finally {
                    // The call sits in finally so that, even after an exception, the progress view
                    // is hidden and pull-to-refresh is re-enabled, using whatever was collected so
                    // far.
                    updateListView(result, pos);
                }
            }
        }).start();

    }

    private void initListView(final String path) {
        // Posted before loadFiles starts its thread, so this reset is queued ahead of the results
        // that updateListView posts on the same handler. Pull-to-refresh stays off while the load
        // runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mFileList.clear();
                mCurrentPath = path;
                updateNavigationBar();

                sortCurrentList();

                showProgressView(true);
                showEmptyView(false);
                setPullToRefreshEnabled(false);
            }
        });
    }

    private void updateListView(final ArrayList<FileInfo> list, final int pos) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mFileList.clear();
                mFileList.addAll(list);
                sortCurrentList();

                showProgressView(false);
                showEmptyView(list.size() == 0);
                setPullToRefreshEnabled(true);

                // Restores the row offset that computeScrollPosition chose for this path, 0 for a
                // newly entered folder.
                getRefreshableView().setSelection(pos);
            }
        });
    }

    class NavigationPanel {

        TextView backTextView;
        TextView titleTextView;
    }

    NavigationPanel navigationPanel;

    /**
     * The tag is the parent path stored by updateNavigationBar. An empty tag falls back to
     * mRootPath.
     */
    private void onParentPathViewClick(View view) {

        Object tag = view.getTag();
        if (tag != null) {
            String path = (String) tag;
            if (path.isEmpty()) {
                mCurrentPath = mRootPath;
            } else {
                mCurrentPath = path;
            }

            refreshFileList();
        }
    }

    /**
     * 向上一级
     */
    private boolean onOperationUpLevel() {

        // Returns true when it moved to the parent folder and false at the root, which
        // onBackPressed uses to decide whether to finish.
        if (!mRootPath.equals(mCurrentPath)) {
            onRefreshFileList(new File(mCurrentPath).getParent());
            return true;
        }

        return false;
    }


    /**
     * 更新导航条
     */
    private void updateNavigationBar() {

        if (mRootPath.equals(mCurrentPath)) {
            navigationPanel.backTextView.setVisibility(View.GONE);
            navigationPanel.titleTextView.setText(getString(R.string.root_dir));
        } else {
            // The back label's tag is set to the parent of the current path, or
            // GlobalConsts.Path.ROOT_PATH when that comes back empty.
            String path = StringUtils.getPathFromFilepath(mCurrentPath);
            if (path.equals("")) {
                path = GlobalConsts.Path.ROOT_PATH;
            }
            navigationPanel.backTextView.setTag(path);
            navigationPanel.backTextView.setVisibility(View.VISIBLE);
            navigationPanel.titleTextView.setText(StringUtils.getNameFromFilepath(mCurrentPath));
        }
    }

    private void setPullToRefreshEnabled(final boolean pullToRefreshEnabled) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                mListView.setPullToRefreshEnabled(pullToRefreshEnabled);
            }
        });
    }

    private View emptyView;
    private View progressView;

    private void showEmptyView(boolean show) {
        if (emptyView == null) {
            emptyView = findViewById(R.id.empty_view);
        }
        emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showProgressView(boolean show) {
        if (progressView == null) {
            progressView = findViewById(R.id.progress_view);
        }
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void sortCurrentList() {
        // Sorts in place with the FileSort comparator, then refreshes the adapter and ends any
        // running pull-to-refresh animation.
        Collections.sort(mFileList, fileSort.getComparator());
        onDataChanged();
    }

    private void onDataChanged() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                mListView.onRefreshComplete();
            }
        });

    }

    private ListView getRefreshableView() {
        return mListView.getRefreshableView();
    }

    private int getFirstVisiblePosition() {
        return getRefreshableView().getFirstVisiblePosition();
    }

    private String getAbsoluteName(String base, String relative) {
        // Avoids a double separator at the filesystem root: ("/", "sdcard") gives "/sdcard", while
        // ("/sdcard", "DCIM") gives "/sdcard/DCIM".
        return base.equals(File.separator) ? new StringBuilder().append(base).append(relative).toString() : new StringBuilder().append(base).append(File.separator).append(relative).toString();

    }


    /**
     * One stack entry: a folder path and the first visible row saved for it.
     */
    private static class PathScrollPositionItem {
        String path;
        int pos;

        PathScrollPositionItem(String s, int p) {
            path = s;
            pos = p;
        }
    }

    /**
     * 记录各级目录的滑动位置, 向下进入新目录时存入, 向上返回时取出重新定位
     */
    private ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<PathScrollPositionItem>();

    /**
     * The comparison uses plain string prefixes. When the new path starts with mPreviousPath (a
     * deeper folder or the same one), the previous folder's first visible row is pushed onto the
     * stack, or the top entry is updated if it already holds that folder. Only the update case
     * returns that row, so refreshing a folder keeps its scroll. Otherwise (moving up or
     * sideways), it counts the leading entries that are prefixes of the path, returns the last
     * one's row and pops it and everything above it.
     */
    private int computeScrollPosition(String path) {
        int pos = 0;
        if (mPreviousPath != null) {
            if (path.startsWith(mPreviousPath)) {
                int firstVisiblePos = getFirstVisiblePosition();

                if (mScrollPositionList.size() == 0 || !mPreviousPath.equals(mScrollPositionList.get(mScrollPositionList.size() -1).path)) {

                    // previous not saved, do it now
                    mScrollPositionList.add(new PathScrollPositionItem(mPreviousPath, firstVisiblePos));
                    MyLog.i(TAG, "computeScrollPosition: add item: " + mPreviousPath + " " +
                            firstVisiblePos + " stack count:" + mScrollPositionList.size());

                } else {

                    // we already have mPreviousPath in stack,
                    // so update it
                    mScrollPositionList.get(mScrollPositionList.size() -1).pos =
                            firstVisiblePos;
                    MyLog.i(TAG, "computeScrollPosition: update item: " + mPreviousPath + " " +
                            firstVisiblePos + " stack count:" + mScrollPositionList.size());
                    pos = firstVisiblePos;
                }

            } else {

                // Example: the stack holds ("/sdcard", 12) and "/sdcard/DCIM" was shown last.
                // Going back to "/sdcard" gives index 1, returns 12 and empties the stack.
                int index = 0;
                while (index < mScrollPositionList.size()) {
                    if (path.startsWith(mScrollPositionList.get(index).path)) {
                        index++;
                    } else {
                        break;
                    }
                }
                if (index > 0) {
                    pos = mScrollPositionList.get(index -1).pos;
                }

                for (int i = mScrollPositionList.size() -1; i >= index -1 && i >= 0; i--) {
                    mScrollPositionList.remove(i);
                }

            }
        }
        MyLog.i(TAG, "computeScrollPosition: result pos: " + path + " " +
                pos + " stack count:" + mScrollPositionList.size());
        mPreviousPath = path;
        return pos;
    }

    /**
     * 上次访问的路径, 用来判断是否需要记录滑动位置
     */
    private String mPreviousPath;
}
