/*
 * Loads file icons off the main thread. loadIcon answers from a static LRU cache, or records the
 * ImageView's request in mPendingRequests and schedules a round. The main-thread handler starts a
 * HandlerThread on first use and posts mLoadTask. That task loads each pending path into
 * sIconCache or sFailedPaths, then signals the main thread, where processLoadedIcons applies
 * finished icons and schedules another round if any remain. mLoadingRequested keeps one round in
 * flight, and mPaused, set by stop and cleared by resume, blocks new rounds.
 */
package com.velrelin.cloud.icon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import com.velrelin.cloud.activity.FileCategoryHelper.FileCategory;
import com.velrelin.cloud.activity.SmbBuilder;
import com.velrelin.cloud.log.MyLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 在后台线程加载文件图标 (APK 图标, 图片和视频缩略图), 加载完在主线程设置到 ImageView
 */
public class FileIconLoader implements Handler.Callback {

    private static final String TAG = "FileIconLoader";

    /**
     * Called on the main thread right after an icon has been set on the view.
     */
    public interface IconLoadFinishListener {
        void onIconLoadFinished(ImageView view);
    }

    /**
     * What-codes for the main handler: one asks for a loading round to start, the other reports
     * that a round finished.
     */
    private static final int MESSAGE_REQUEST_LOADING = 1;
    private static final int MESSAGE_ICON_LOADED = 2;

    /** 已加载的图标, 以路径为键 */
    private static final LruCache<String, Drawable> sIconCache = new LruCache<String, Drawable>(128);
    /** 加载失败的路径, 不再重试 */
    private static final Set<String> sFailedPaths = Collections.synchronizedSet(new HashSet<String>());

    /**
     * One request per view: a reused view replaces its earlier path, so a late result for the old
     * path is not applied to it. Concurrent because the loader thread copies the values while the
     * main thread adds and removes entries.
     */
    private final ConcurrentHashMap<ImageView, FileId> mPendingRequests = new ConcurrentHashMap<ImageView, FileId>();
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper(), this);
    private final Context mContext;
    private final IconLoadFinishListener mListener;
    private final int mThumbSize;
    private HandlerThread mLoaderThread;
    private Handler mLoaderHandler;
    /**
     * Set by requestLoading and cleared when a round reports back, when a request arrives while
     * paused, or by stop. While it is set, no second request is queued.
     */
    private boolean mLoadingRequested;
    /**
     * Starts false, so a new loader loads at once; only stop sets it.
     */
    private boolean mPaused;

    private static class FileId {
        final String path;
        final boolean isSmb;
        final FileCategory category;

        FileId(String path, boolean isSmb, FileCategory category) {
            this.path = path;
            this.isSmb = isSmb;
            this.category = category;
        }
    }

    public FileIconLoader(Context context, IconLoadFinishListener listener) {
        // The application context is kept, so the loader does not hold on to the calling activity.
        mContext = context.getApplicationContext();
        mListener = listener;
        // Thumbnail target of 64 dp in pixels. For example, density 2.0 gives 128.
        mThumbSize = (int) (64 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * 有缓存时立即设置并返回 true, 否则排队加载并返回 false
     */
    public boolean loadIcon(ImageView view, String path, long id, boolean isSmb, FileCategory cate) {
        Drawable icon = sIconCache.get(path);
        if (icon != null) {
            // Dropping a pending request for this view keeps an older path's result from later
            // overwriting the icon set here.
            mPendingRequests.remove(view);
            view.setImageDrawable(newDrawable(icon));
            return true;
        }
        // A known failure is not retried; the view keeps whatever image it had, and false is
        // returned as for a pending load.
        if (sFailedPaths.contains(path)) {
            mPendingRequests.remove(view);
            return false;
        }
        // Replaces any earlier request for this view.
        mPendingRequests.put(view, new FileId(path, isSmb, cate));
        if (!mPaused) {
            requestLoading();
        }
        return false;
    }

    public void cancelRequest(ImageView view) {
        mPendingRequests.remove(view);
    }

    /**
     * Lets loading start again after stop. stop emptied the pending map, so icons must be asked
     * for again through loadIcon.
     */
    public void resume() {
        mPaused = false;
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * 停止加载并结束后台线程
     */
    public void stop() {
        // Pausing first makes an already queued MESSAGE_REQUEST_LOADING drop itself. A round
        // already running still finishes, but its MESSAGE_ICON_LOADED only clears the flag while
        // paused.
        mPaused = true;
        mLoadingRequested = false;
        mPendingRequests.clear();
        if (mLoaderThread != null) {
            // The thread is recreated on the next loading request.
            mLoaderThread.quit();
            mLoaderThread = null;
            mLoaderHandler = null;
        }
    }

    private void requestLoading() {
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING:
                // While paused the flag is cleared, so a later resume can schedule again.
                if (mPaused) {
                    mLoadingRequested = false;
                    return true;
                }
                // The loader thread is created here, on the main thread, on first use or after
                // stop.
                if (mLoaderThread == null) {
                    mLoaderThread = new HandlerThread(TAG);
                    mLoaderThread.start();
                    mLoaderHandler = new Handler(mLoaderThread.getLooper());
                }
                mLoaderHandler.post(mLoadTask);
                return true;
            case MESSAGE_ICON_LOADED:
                // Cleared before processing, so processLoadedIcons can schedule the next round.
                mLoadingRequested = false;
                if (!mPaused) {
                    processLoadedIcons();
                }
                return true;
        }
        return false;
    }

    /**
     * 主线程: 把加载好的图标设置到等待的 ImageView 上
     */
    private void processLoadedIcons() {
        Iterator<Map.Entry<ImageView, FileId>> iterator = mPendingRequests.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ImageView, FileId> entry = iterator.next();
            String path = entry.getValue().path;
            Drawable icon = sIconCache.get(path);
            // A loaded icon is set as a private copy and the listener is told. A failed path just
            // drops the request. Anything else stays pending.
            if (icon != null) {
                iterator.remove();
                entry.getKey().setImageDrawable(newDrawable(icon));
                mListener.onIconLoadFinished(entry.getKey());
            } else if (sFailedPaths.contains(path)) {
                iterator.remove();
            }
        }
        // Entries still neither cached nor failed, such as requests added while the round ran,
        // start another round.
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /** 后台线程: 加载等待中的图标 */
    private final Runnable mLoadTask = new Runnable() {
        @Override
        public void run() {
            // A snapshot, so requests added during this round wait for the next one.
            List<FileId> requests = new ArrayList<FileId>(mPendingRequests.values());
            for (FileId fileId : requests) {
                // Skips paths done by an earlier round, and a path shared by several views in the
                // snapshot once the first of them has been loaded.
                if (sIconCache.get(fileId.path) != null || sFailedPaths.contains(fileId.path)) {
                    continue;
                }
                Drawable icon = null;
                try {
                    icon = load(fileId);
                } catch (Exception e) {
                    MyLog.e(TAG, "load icon fail " + fileId.path + " : " + e.getMessage());
                }
                if (icon != null) {
                    sIconCache.put(fileId.path, icon);
                } else {
                    sFailedPaths.add(fileId.path);
                }
            }
            // Sent even when nothing new loaded, so the main thread always clears
            // mLoadingRequested.
            mMainThreadHandler.sendEmptyMessage(MESSAGE_ICON_LOADED);
        }
    };

    private Drawable load(FileId fileId) throws IOException {
        Bitmap bitmap = null;
        // Only Apk, Picture and Video can give an icon. Other categories, and Apk or Video files
        // over SMB, return null and end up in sFailedPaths.
        switch (fileId.category) {
            case Apk:
                return fileId.isSmb ? null : getApkIcon(fileId.path);
            case Picture:
                bitmap = decodePicture(fileId);
                break;
            case Video:
                if (!fileId.isSmb) {
                    bitmap = ThumbnailUtils.createVideoThumbnail(fileId.path, MediaStore.Images.Thumbnails.MINI_KIND);
                }
                break;
            default:
                break;
        }
        return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
    }

    private Drawable getApkIcon(String path) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        // Pointing both source paths at the archive lets loadIcon read the icon from the APK file,
        // which is not installed.
        appInfo.sourceDir = path;
        appInfo.publicSourceDir = path;
        return appInfo.loadIcon(pm);
    }

    /**
     * 按缩略图大小采样解码, 减少内存
     */
    private Bitmap decodePicture(FileId fileId) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, without allocating pixels.
        options.inJustDecodeBounds = true;
        decode(fileId, options);
        // A file that gives no size yields null, so its path is marked failed.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Shorter side divided by the target size. For example, a 4000x3000 picture with a target
        // of 128 gives 3000/128 = 23, which the decoder rounds down to 16, for about 250x187.
        // Pictures whose shorter side is under 128 give 0, which is raised to 1.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / mThumbSize);
        options.inJustDecodeBounds = false;
        return decode(fileId, options);
    }

    private Bitmap decode(FileId fileId, BitmapFactory.Options options) throws IOException {
        if (!fileId.isSmb) {
            return BitmapFactory.decodeFile(fileId.path, options);
        }
        // The SMB file is opened anew for each of the two passes. The stream is closed even when
        // decoding throws.
        InputStream in = new BufferedInputStream(SmbBuilder.getSmbFile(fileId.path).getInputStream());
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /** 同一图标给多个 ImageView 时各用一份 Drawable */
    private Drawable newDrawable(Drawable icon) {
        // Without a ConstantState, the same Drawable instance is handed out as-is.
        Drawable.ConstantState state = icon.getConstantState();
        return state != null ? state.newDrawable(mContext.getResources()) : icon;
    }
}
