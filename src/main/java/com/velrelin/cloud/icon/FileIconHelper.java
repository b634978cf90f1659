/*
 * Picks icons and thumbnails for file rows. A static table maps lowercase extensions and top-level
 * MIME types such as "audio" to drawables, which gives an immediate fallback icon. Each setIcon
 * overload first shows that fallback and cancels any pending FileIconLoader request for the view.
 * For the Apk, Picture and Video categories it then asks the loader, or Glide, for a real image. A
 * second frame view is shown beside picture and video thumbnails. When loadIcon returns false, a
 * category placeholder is shown and the pair waits in imageFrames until the loader calls
 * onIconLoadFinished. SMB pictures in the Glide overload are fetched over HTTP from NanoStreamer.
 */
package com.velrelin.cloud.icon;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.FileCategoryHelper;
import com.velrelin.cloud.activity.FileCategoryHelper.FileCategory;
import com.velrelin.cloud.activity.IntentBuilder;
import com.velrelin.cloud.httpd.NanoStreamer;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.util.MimeUtils;
import com.velrelin.cloud.util.StringUtils;
import com.velrelin.cloud.util.TransformationUtils;

import java.util.HashMap;

public class FileIconHelper implements FileIconLoader.IconLoadFinishListener {

    static final String TAG = "FileIconHelper";

    private FileIconLoader mIconLoader;

    /**
     * Shared by every instance and filled once in the static block; keys are lowercase, and a
     * later addItem for the same key overwrites the earlier icon.
     */
    private static HashMap<String, Integer> fileExtToIcons = new HashMap<String, Integer>();
    /**
     * Links an image view to the frame view to reveal once the loader finishes; entries are
     * dropped when the view is set again or the frame is shown.
     */
    private HashMap<ImageView, ImageView> imageFrames = new HashMap<ImageView, ImageView>();

    /**
     * A null array adds nothing; each extension is stored lowercased so lookups can lowercase
     * their input.
     */
    private static void addItem(String[] exts, int resId) {
        if (exts != null) {
            for (String ext : exts) {
                fileExtToIcons.put(ext.toLowerCase(), resId);
            }
        }

    }

    static {
        // Keys such as "audio", "video" and "image" match MIME prefixes, so getFileIcon can fall
        // back to them when the extension is unknown.
        addItem(new String[] { "audio", "mp3", "ape", "flac", "wma", "wav", "mid" }, R.drawable.file_icon_mp3);
        addItem(new String[] { "video", "mp4", "wmv", "mpeg", "m4v", 
                "3gp", "3gpp", "3g2", "3gpp2", "asf", "pfv","rmvb", "mkv", "avi"}, R.drawable.file_icon_video);
        addItem(new String[] { "image", "jpg", "jpeg", "gif", "png", "bmp", "wbmp" }, R.drawable.file_icon_picture);
        addItem(new String[] { "txt", "log", "xml", "ini", "lrc", "rtf", "mobi"}, R.drawable.file_icon_txt);
        addItem(new String[] { "epub" }, R.drawable.file_icon_epub);
        addItem(new String[] { "doc", "ppt", "docx", "pptx", "xsl", "xslx", "xls"}, R.drawable.file_icon_office);
        addItem(new String[] { "pdf" }, R.drawable.file_icon_pdf);
        addItem(new String[] { "zip", "rar" }, R.drawable.file_icon_zip);
        addItem(new String[] { "html", "xhtml" }, R.drawable.file_icon_xhtml);
        addItem(new String[] { "apk" }, R.drawable.file_icon_apk);
        addItem(new String[] { "vcf" }, R.drawable.file_icon_contacts);
    }

    public FileIconHelper(Context context) {
        // The loader gets this helper as its finish listener, which is how onIconLoadFinished is
        // reached.
        mIconLoader = new FileIconLoader(context, this);
    }

    /**
     * The extension wins over the type: ("audio", "m4a") finds no "m4a" key, then finds "audio"
     * and returns the mp3 icon; when both miss, the default icon is used.
     */
    public static int getFileIcon(String type, String ext) {
        Integer icon = fileExtToIcons.get(ext.toLowerCase());
        if (icon != null) {
            return icon;
        }
        Integer iconType =  fileExtToIcons.get(type.toLowerCase());
        if (iconType != null) {
            return iconType;
        }

        return R.drawable.file_icon_default;
    }
    
    /**
     * Unlike getFileIcon there is no MIME-type fallback, so an unknown extension gets the download
     * icon.
     */
    public static int getDownloadIcon(String ext) {
        Integer icon = fileExtToIcons.get(ext.toLowerCase());
        if (icon != null) {
            return icon;
        }

        return R.drawable.icon_download;
    }

    public void stopLoadIcon() {
        mIconLoader.stop();
    }

    public void setIcon(FileInfo fileInfo, ImageView fileImage, ImageView fileImageBackground) {
        String filePath = fileInfo.filePath;
        long fileId = fileInfo.dbId;
        String mimeType = MimeUtils.getMimeType(filePath);
        String type = getPrefix(mimeType);
        FileCategory fc = FileCategoryHelper.getCategoryFromPath(filePath);

        boolean set = true;
        boolean loaded;
        // Hiding the frame and dropping the view's old imageFrames entry keeps an earlier load for
        // this view from revealing a frame meant for another file.
        fileImageBackground.setVisibility(View.GONE);
        int defaultIcon = FileIconHelper.getFileIcon(type, StringUtils.getExtFromFilename(filePath));
        fileImage.setImageResource(defaultIcon);
        // Resumes the loader, which stopLoadIcon may have stopped, before cancelling and loading.
        mIconLoader.resume();
        mIconLoader.cancelRequest(fileImage);
        imageFrames.remove(fileImage);

        // Categories other than these keep the extension-based icon set above.
        switch (fc) {
            case Apk:
                loaded = mIconLoader.loadIcon(fileImage, filePath, fileId, fileInfo.isSmb, fc);
                if (!loaded) {
                    fileImage.setImageResource(FileIconHelper.getFileIcon(type, StringUtils.getExtFromFilename(filePath)));
                }
                break;
            case Video:
            case Picture:
                loaded = mIconLoader.loadIcon(fileImage, filePath, fileId, fileInfo.isSmb, fc);
                // True lets the frame show at once; false leaves the reveal to onIconLoadFinished.
                if (loaded) {
                    fileImageBackground.setVisibility(View.VISIBLE);
                } else {
                    fileImage.setImageResource(
                            fc == FileCategory.Picture ? R.drawable.file_icon_picture : R.drawable.file_icon_video);
                    // Frame is shown once the icon finishes loading
                    imageFrames.put(fileImage, fileImageBackground);
                }
                break;
        }

        if (!set) {
            fileImage.setImageResource(R.drawable.file_icon_default);
        }

    }

    /**
     * Returns the text before the first '/', e.g. "video/mp4" gives "video"; mimeType must contain
     * '/', since indexOf would give -1 and substring would throw.
     */
    private static String getPrefix(String mimeType) {
        return mimeType.substring(0, mimeType.indexOf("/"));
    }

    /**
     * Path-only variant: the loader always gets id 0 and isSmb true, whatever the file really is.
     */
    public void setIcon(FileCategory fc, String filePath, ImageView fileImage, ImageView fileImageBackgroud) {
        String mimeType = MimeUtils.getMimeType(filePath);
        String type = getPrefix(mimeType);
        boolean set = true;
        boolean loaded;
        fileImageBackgroud.setVisibility(View.GONE);
        int defaultIcon = FileIconHelper.getFileIcon(type, StringUtils.getExtFromFilename(filePath));
        fileImage.setImageResource(defaultIcon);
        mIconLoader.cancelRequest(fileImage);
        imageFrames.remove(fileImage);
        switch (fc) {
            case Apk:
                // Here the loader is resumed only for the categories that actually load something.
                mIconLoader.resume();
                loaded = mIconLoader.loadIcon(fileImage, filePath, 0, true, fc);
                if (!loaded) {
                    fileImage.setImageResource(FileIconHelper.getFileIcon(type, StringUtils.getExtFromFilename(filePath)));
                }
                break;
            case Picture:
            case Video:
                mIconLoader.resume();
                loaded = mIconLoader.loadIcon(fileImage, filePath, 0, true, fc);
                if (loaded) {
                    fileImageBackgroud.setVisibility(View.VISIBLE);
                    // Breaking inside the if skips the placeholder and the frame registration
                    // below.
                    break;
                }
                fileImage.setImageResource(
                        fc == FileCategory.Picture ? R.drawable.file_icon_picture : R.drawable.file_icon_video);
                imageFrames.put(fileImage, fileImageBackgroud);
                break;
        }

        if (!set) {
            fileImage.setImageResource(R.drawable.file_icon_default);
        }

    }

    /**
     * Same flow as the path-only variant, but the database id and SMB flag come from fileInfo and
     * the category is given by the caller.
     */
    public void setIcon(FileCategory fc, FileInfo fileInfo, ImageView fileImage, ImageView fileImageBackgroud) {
        String filePath = fileInfo.filePath;
        long fileId = fileInfo.dbId;
        String mimeType = MimeUtils.getMimeType(filePath);
        String type = getPrefix(mimeType);

        boolean set = true;
        fileImageBackgroud.setVisibility(View.GONE);
        int defaultIcon = FileIconHelper.getFileIcon(type, StringUtils.getExtFromFilename(filePath));
        fileImage.setImageResource(defaultIcon);
        mIconLoader.cancelRequest(fileImage);
        imageFrames.remove(fileImage);
        switch (fc) {
            case Apk:
                mIconLoader.resume();
                boolean loaded = mIconLoader.loadIcon(fileImage, filePath, fileId, fileInfo.isSmb, fc);
                if (!loaded) {
                    fileImage.setImageResource(FileIconHelper.getFileIcon(type, StringUtils.getExtFromFilename(filePath)));
                }
                break;
            case Picture:
            case Video:
                mIconLoader.resume();
                MyLog.d(TAG, "fileImage = " + fileImage + "\tfilePath = " + filePath + " isSmb = " + fileInfo.isSmb);
                if (mIconLoader.loadIcon(fileImage, filePath, fileId, fileInfo.isSmb, fc)) {
                    fileImageBackgroud.setVisibility(View.VISIBLE);
                } else {
                    fileImage.setImageResource(
                            fc == FileCategory.Picture ? R.drawable.file_icon_picture : R.drawable.file_icon_video);
                    imageFrames.put(fileImage, fileImageBackgroud);
                }
                break;
        }

        if (!set) {
            fileImage.setImageResource(R.drawable.file_icon_default);
        }

    }

    /**
     * Glide-based variant: Apk files still use the loader, while pictures and videos load through
     * Glide; imageFrames and the frame view are not touched here.
     */
    public void setIcon(FileCategory fc, FileInfo fileInfo, ImageView fileImage, ImageView fileImageBackgroud,
            Context context) {
        String filePath = fileInfo.filePath;
        long fileId = fileInfo.dbId;
        String mimeType = MimeUtils.getMimeType(filePath);
        String type = getPrefix(mimeType);

        boolean set = true;
        int defaultIcon = FileIconHelper.getFileIcon(type, StringUtils.getExtFromFilename(filePath));
        // The default icon is loaded through Glide, so the later Glide loads replace it within the
        // same request slot on fileImage.
        Glide.with(context).load(defaultIcon).fitCenter().into(fileImage);
        mIconLoader.cancelRequest(fileImage);
        switch (fc) {
            case Apk:
                // Clearing Glide cancels the default-icon request, so it cannot overwrite whatever
                // the loader sets.
                Glide.clear(fileImage);
                mIconLoader.resume();
                boolean loaded = mIconLoader.loadIcon(fileImage, filePath, fileId, fileInfo.isSmb, fc);
                if (!loaded) {
                    fileImage.setImageResource(FileIconHelper.getFileIcon(type, StringUtils.getExtFromFilename(filePath)));
                }
                break;
            case Picture:
            case Video:
                MyLog.d(TAG, "filePath = " + filePath + " isSmb = " + fileInfo.isSmb);
                if (fc == FileCategory.Picture) {
                    if (fileInfo.isSmb) {
                        // SMB pictures are fetched through the local streaming server
                        StringBuffer sb = new StringBuffer();
                        sb.append("http://").append(NanoStreamer.INSTANCE().getIp()).append(":").append(NanoStreamer.INSTANCE().getPort()).append("/smb=").append(filePath);
                        // Both placeholder and error use the picture icon; the listeners only log
                        // and return false, so Glide still applies the result or the error
                        // drawable itself.
                        Glide.with(context)
                                .load(sb.toString())
                                .asBitmap()
                                .fitCenter()
                                .placeholder(R.drawable.file_icon_picture)
                                .error(R.drawable.file_icon_picture)
                                .listener(new RequestListener<String, Bitmap>() {
                                    @Override
                                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target,
                                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                                        MyLog.d(TAG,"file_icon_picture == " + resource.getWidth() + "/" + resource.getHeight());
                                        return false;
                                    }

                                    @Override
                                    public boolean onException(Exception e, String model, Target<Bitmap> target,
                                                               boolean isFirstResource) {
                                        return false;
                                    }
                                })
                                .into(new TransformationUtils(fileImage));
                    } else {
                        // Local pictures are loaded from the URI IntentBuilder gives for the path,
                        // with the picture icon while loading.
                        Glide.with(context)
                                .load(IntentBuilder.getLocalFileUri(context, filePath))
                                .placeholder(R.drawable.file_icon_picture)
                                .listener(new RequestListener<Uri, GlideDrawable>() {
                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target,
                                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                                        MyLog.d(TAG,"file_icon_picture => " + resource.getIntrinsicWidth() + "/" + resource.getIntrinsicHeight());
                                        return false;
                                    }

                                    @Override
                                    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target,
                                                               boolean isFirstResource) {
                                        return false;
                                    }
                                })
                                .into(fileImage);
                    }
                } else {
                    if (fileInfo.isSmb) {
                        // SMB videos get only the static video icon, with no thumbnail request.
                        fileImage.setImageResource(R.drawable.file_icon_video);
                    } else {
                        // Local videos go through Glide from their local URI, with the video icon
                        // as placeholder; failures only log the model.
                        Glide.with(context)
                                .load(IntentBuilder.getLocalFileUri(context, filePath))
                                .placeholder(R.drawable.file_icon_video)
                                .listener(new RequestListener<Uri, GlideDrawable>() {
                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target,
                                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                                        MyLog.d(TAG,"file_icon_video => " + resource.getIntrinsicWidth() + "/" + resource.getIntrinsicHeight());
                                        return false;
                                    }

                                    @Override
                                    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target,
                                                               boolean isFirstResource) {
                                        MyLog.d(TAG,"file_icon_video model => " + model);
                                        return false;
                                    }
                                })
                                .into(fileImage);
                    }
                }
                break;
        }

        if (!set) {
            fileImage.setImageResource(R.drawable.file_icon_default);
        }

    }

    /**
     * Shows the type- or extension-based icon, then asks the loader for a Picture thumbnail with
     * id 0 and isSmb true; when loadIcon returns false, the default icon replaces the extension
     * icon.
     */
    public void setIcon(String fileName, ImageView fileImage) {

        String mimeType = MimeUtils.getMimeType(fileName);
        String type = getPrefix(mimeType);
        String ext = StringUtils.getExtFromFilename(fileName);
        fileImage.setImageResource(getFileIcon(type, ext));
        mIconLoader.cancelRequest(fileImage);
        mIconLoader.resume();
        boolean set = mIconLoader.loadIcon(fileImage, fileName, 0, true, FileCategory.Picture);

        if (!set) {
            fileImage.setImageResource(R.drawable.file_icon_default);
        }
    }

    @Override
    public void onIconLoadFinished(ImageView view) {
        // Only views registered in imageFrames get a frame, and removing the entry means a later
        // finish for the same view has no effect.
        ImageView frame = imageFrames.get(view);
        if (frame != null) {
            frame.setVisibility(View.VISIBLE);
            imageFrames.remove(view);
        }
    }

}
