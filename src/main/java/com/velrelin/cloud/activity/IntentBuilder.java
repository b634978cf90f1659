/*
 * Static helpers that build and fire Intents for opening files, settings screens, a browser and a
 * web view. viewFile splits on isSmb. SMB files go to per-extension readers, the image pager,
 * PlayActivity, an ACTION_VIEW audio Intent on an http URL registered in NanoStreamer.playPathMap,
 * StreamReader, or a dialog for picking a type. Local files are routed by MIME type to the pager,
 * an audio Intent, PlayActivity, or a generic ACTION_VIEW Intent carrying a FileProvider or file
 * Uri. Most launches pass through the private executeIntent(Context, Intent), which checks that
 * some activity can handle the Intent and shows a toast otherwise.
 */
package com.velrelin.cloud.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.gsy.PlayActivity;
import com.velrelin.cloud.controller.ApkReader;
import com.velrelin.cloud.controller.OfficeReader;
import com.velrelin.cloud.controller.PdfReader;
import com.velrelin.cloud.controller.StreamReader;
import com.velrelin.cloud.controller.SubtitleReader;
import com.velrelin.cloud.controller.VcfReader;
import com.velrelin.cloud.httpd.NanoStreamer;
import com.velrelin.cloud.listener.DataProgressListener;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.util.AndroidUtils;
import com.velrelin.cloud.util.CheckTypeUtils;
import com.velrelin.cloud.util.MimeUtils;
import com.velrelin.cloud.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles intents to start other activities
 */
public class IntentBuilder {
    private final static String TAG = IntentBuilder.class.getSimpleName();

    /**
     * The claz argument must be a Class; anything else fails the cast with ClassCastException
     * before any launch.
     */
    public static void startActivity(Context ctx, Object claz) {
        Intent intent = new Intent();
        intent.setClass(ctx, (Class<?>) claz);
        ctx.startActivity(intent);
    }

    public static void startWifiAction(Context ctx) {
        ctx.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public static void startWirelessAction(Context ctx) {
        ctx.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    /**
     * Any failure, such as no activity able to open the parsed Uri, is printed and swallowed, so
     * callers get no signal.
     */
    public static void startBrowser(Context ctx, String url) {
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开本地文件.
     *
     * @param ctx
     * @param path local file on sdcard
     * @param type user define type
     */
    public static void executeIntent(Context ctx, String path, String type) {
        // Turns the path into a Uri suited to the running API level before delegating. A null type
        // means only the data Uri is set.
        Uri uri = getLocalFileUri(ctx, path);
        MyLog.d(TAG, "executeIntent mOriginUri =>> " + uri);
        IntentBuilder.executeIntent(ctx, uri, type);
    }

    /**
     * 打开本地文件.
     */
    private static void executeIntent(Context ctx, Uri uri, String type) {
        Intent intent = new Intent();
        // From Android N on, the Uri is a FileProvider content Uri, so the receiver needs
        // temporary read permission. Older releases get a plain file Uri and only NEW_TASK, which
        // allows launching from a non-activity Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //增加读权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.setAction(Intent.ACTION_VIEW);

        if (type == null){
            intent.setData(uri);
        }else{
            intent.setDataAndType(uri, type);
        }

        IntentBuilder.executeIntent(ctx, intent);
    }

    /**
     * Calls an Intent
     *
     * @param ctx
     * @param intent
     */
    private static void executeIntent(Context ctx, Intent intent) {
        // Checking availability first turns a missing handler into a toast instead of
        // ActivityNotFoundException. Any other exception is only logged.
        try {
            if (AndroidUtils.isIntentAvailable(ctx, intent)) {
                ctx.startActivity(intent);
            } else {
                AndroidUtils.showToast(ctx, R.string.intent_error_message);
            }
        } catch (Exception e) {
            MyLog.e(TAG, "executeIntent = " + e.getMessage());
        }
    }

    /**
     * 打开文件
     *
     * @param isSmb
     */
    public static void viewFile(final Context context, final String filePath, boolean isSmb, DataProgressListener callback) {
        // The callback supplies the sibling image and audio lists and, for SMB video, the subtitle
        // lookup.
        if (isSmb) {//smb
            viewSmbFile(context, filePath, callback);
        } else {//local
            viewSDFile(context, filePath, callback);
        }
    }

    public static void viewSmbFile(final Context mContext, final String filePath, DataProgressListener callback) {
        // Extension checks run before the MIME lookup, so APK, VCF, PDF and Office files go to
        // their readers even when their MIME type would match a later branch.
        if (CheckTypeUtils.isAPK(filePath)) {//apk file
            new ApkReader(mContext).read(filePath);
        } else if (CheckTypeUtils.isVCF(filePath)) {//vcf file
            new VcfReader(mContext).read(filePath);
        } else if (CheckTypeUtils.isPDF(filePath)) {//pdf file
            new PdfReader(mContext).read(filePath);
        } else if (CheckTypeUtils.isOffice(filePath)) {//office file
            new OfficeReader(mContext).read(filePath);
        } else {

            String type = MimeUtils.getMimeType(filePath);
            MyLog.d(TAG, "type => " + type + "\tfilePath = " + filePath);
            // The image and audio branches return only when the callback yields a non-empty list.
            // With an empty list, control falls through to the streaming code below.
            if (type.startsWith("image")) {//image file
                ArrayList<String> imagePaths = callback.getImages(filePath);
                MyLog.d(TAG, "imagePaths = " + imagePaths);
                if (!imagePaths.isEmpty()) {
                    // The start index comes from matching the SMB path itself against the list
                    // entries.
                    viewImage(mContext, imagePaths, type, true, getStartPosition(imagePaths, filePath));
                    return;
                }
            } else if (type.startsWith("audio") || CheckTypeUtils.isAudio(filePath)) {//music file
                ArrayList<String> audioPaths = callback.getAudios(filePath);
                MyLog.d(TAG, "audioPaths = " + audioPaths);
                if (!audioPaths.isEmpty()) {
                    viewAudio(mContext, audioPaths, type);
                    return;
                }
            } else if (type.startsWith("text") || CheckTypeUtils.isText(filePath)) {
                //text file
                new StreamReader(mContext).read(filePath);
                return;
            }

            String subtitle = null;
            if (type.startsWith("video")) {
                subtitle = getSubtitleFile(mContext, callback, filePath);
            }

            int nameStart = filePath.lastIndexOf("/") + 1;
            int nameEnd = filePath.lastIndexOf(".");
            String name = filePath.substring(nameStart, nameEnd >= nameStart ? nameEnd : filePath.length());
            // Cleared first, so the map holds only this one name-to-path entry. The URL below is
            // built from the same name, URL-encoded.
            NanoStreamer.playPathMap.clear();
            NanoStreamer.playPathMap.put(name, filePath);
            MyLog.d(TAG, "filePath =>> " + filePath + "\tsmbPath = " + filePath);

            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("http://");
            urlBuilder.append(NanoStreamer.INSTANCE().getIp());
            urlBuilder.append(":");
            urlBuilder.append(NanoStreamer.INSTANCE().getPort());
            urlBuilder.append(File.separator);
            urlBuilder.append(StringUtils.encodeUTF8(name));

            MyLog.d(TAG, "url =>> " + urlBuilder);

            if (type != null && (type.startsWith("audio") || type.startsWith("video"))) {
                if (type.startsWith("video")) {
                    playVideoLocal(mContext, urlBuilder.toString(), type, null);
                } else {
                    viewHttpStream(mContext, urlBuilder.toString(), type, subtitle);
                }
            } else {

                // Copied to a final local because the anonymous click listener captures it.
                final String urlStr = urlBuilder.toString();

                // For types that are neither audio nor video, the user picks how to open the
                // stream. Audio plays through viewHttpStream and video through PlayActivity. Text,
                // image or any other choice reads the original SMB path with StreamReader, not the
                // URL.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.dialog_select_type);

                String[] items = new String[]{
                        mContext.getString(R.string.dialog_type_text),
                        mContext.getString(R.string.dialog_type_audio),
                        mContext.getString(R.string.dialog_type_video),
                        mContext.getString(R.string.dialog_type_image)
                };

                builder.setItems(
                        items,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String mime;
                                switch (which) {
                                    case 0:
                                        mime = "text/plain";
                                        break;
                                    case 1:
                                        mime = "audio/*";
                                        break;
                                    case 2:
                                        mime = "video/*";
                                        break;
                                    case 3:
                                        mime = "image/*";
                                        break;
                                    default:
                                        mime = "*/*";
                                }
                                if (mime.equals("audio/*") || mime.equals("video/*")) {
                                    if (mime.equals("video/*")) {
                                        playVideoLocal(mContext, urlStr, mime, null);
                                    } else {
                                        viewHttpStream(mContext, urlStr, mime, null);
                                    }
                                } else {
                                    new StreamReader(mContext).read(filePath);
                                }
                            }
                        }
                );
                builder.show();
            }
        }
    }

    /**
     * Unlike the SMB route, local files have no extension-specific readers; only the MIME type
     * decides.
     */
    public static void viewSDFile(final Context mContext, final String filePath, DataProgressListener callback) {
        String type = MimeUtils.getMimeType(filePath);

        if (type.startsWith("image")) {
            ArrayList<String> imagePaths = callback.getImages(filePath);
            MyLog.d(TAG, "imagePaths = " + imagePaths.size() + " = " + filePath);
            // The start position is matched against the file's Uri string, not its raw path. List
            // entries must therefore end with that same Uri form, such as a content Uri on Android
            // N and later.
            if (imagePaths.size() > 0) {
                String fileUriString = getLocalFileUri(mContext, filePath).toString();
                viewImage(mContext, imagePaths, type, false, getStartPosition(imagePaths, fileUriString));
                return;
            }
        } else if (type.startsWith("audio")) {
            ArrayList<String> audioPaths = callback.getAudios(filePath);
            if (!audioPaths.isEmpty()) {
                viewAudio(mContext, audioPaths, type);
                return;
            }
        } else if (type.startsWith("video")) {
            // Video goes to PlayActivity as the raw file path, not a Uri.
            playVideoLocal(mContext, filePath, type, null);
            return;
        }

        // An unknown or wildcard type asks the user to pick one, then opens the file with that
        // explicit MIME type. Every other type goes straight to executeIntent, including image or
        // audio whose list came back empty.
        if (TextUtils.isEmpty(type) || TextUtils.equals(type, "*/*")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.dialog_select_type);

            String[] items = new String[]{
                    mContext.getString(R.string.dialog_type_text),
                    mContext.getString(R.string.dialog_type_audio),
                    mContext.getString(R.string.dialog_type_video),
                    mContext.getString(R.string.dialog_type_image)
            };

            builder.setItems(
                    items,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String mime;
                            switch (which) {
                                case 0:
                                    mime = "text/plain";
                                    break;
                                case 1:
                                    mime = "audio/*";
                                    break;
                                case 2:
                                    mime = "video/*";
                                    break;
                                case 3:
                                    mime = "image/*";
                                    break;
                                default:
                                    mime = "*/*";
                            }
                            executeIntent(mContext, filePath, mime);
                        }
                    }
            );
            builder.show();
        } else {
            MyLog.d(TAG, "type == " + type + "\tfilePath = " + filePath);
            executeIntent(mContext, filePath, type);
        }
    }

    /**
     * 获取打开图片位置的索引
     *
     * @param list
     * @param path
     * @return
     */
    private static int getStartPosition(List<String> list, String path) {
        // Returns the index of the first entry ending with path, or 0 when none does. endsWith
        // lets entries carry an extra prefix: with list [x/1.jpg, x/2.jpg] and path 2.jpg the
        // result is 1.
        int start = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).endsWith(path)) {
                start = i;
                break;
            }
        }
        return start;
    }

    private static void playVideoLocal(Context context, String path, String type, String subtitlePath) {
        // Only the path reaches PlayActivity, as the VIDEO_URL extra; type and subtitlePath do not
        // go on the Intent.
        Intent intent = new Intent(context, PlayActivity.class);
        intent.putExtra("VIDEO_URL", path);
        context.startActivity(intent);
    }

    /**
     * Intent to view a given http stream
     *
     * @param ctx
     * @param url
     * @param type
     */
    public static void viewHttpStream(Context ctx, String url, String type, String subtitlePath) {
        try {
            // Always adds NEW_TASK, so callers may pass a non-activity Context. The subtitle path
            // rides along as the mc_subtitle_file extra only when it is present.
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url.toString()), type);
            if (subtitlePath != null) {
                intent.putExtra("mc_subtitle_file", subtitlePath);
            }
            if (AndroidUtils.isIntentAvailable(ctx, intent)) {
                ctx.startActivity(intent);
            } else {
                AndroidUtils.showToast(ctx, R.string.intent_error_message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void viewImage(Context ctx, ArrayList<String> imagePaths, String type, boolean isSmb, int startPositon) {
        Intent intent;
        if (isSmb) {
            intent = new Intent(ctx, ImagePagerActivity.class);
        } else {
            intent = new Intent(ctx, ImagePagerActivity.class);
        }

        MyLog.d(TAG, "viewImage startPosition = " + startPositon);
        // ImagePagerActivity reads these exact extra keys. The data Uri is the first path, which
        // the pager uses only when the list extra is missing or empty.
        intent.putExtra("isSmb", isSmb);
        intent.putExtra("startPosition", startPositon);
        intent.setDataAndType(Uri.parse(imagePaths.get(0)), type);
        intent.putStringArrayListExtra("mc_image_list", imagePaths);
        executeIntent(ctx, intent);
    }

    private static void viewAudio(final Context mContext, ArrayList<String> audioPaths, final String type) {
        final Intent intent = new Intent();
        // Flags follow the same API-level split as the Uri-based executeIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setAction(Intent.ACTION_VIEW);

        StringBuilder urlBuilder = new StringBuilder();
        // Only the first path decides the data Uri; the rest of the list is not put on the Intent.
        String filePath = audioPaths.get(0);
        MyLog.d(TAG, "filePath = " + filePath);
        if (filePath != null && filePath.startsWith("smb")) {
            NanoStreamer.playPathMap.clear();
            String name = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
            NanoStreamer.playPathMap.put(name, filePath);
            MyLog.d(TAG, "fileName = " + name);
            name = StringUtils.encodeUTF8(name);
            urlBuilder = new StringBuilder();
            urlBuilder.append("http://");
            urlBuilder.append(NanoStreamer.INSTANCE().getIp());
            urlBuilder.append(":");
            urlBuilder.append(NanoStreamer.INSTANCE().getPort());
            urlBuilder.append(File.separator);
            urlBuilder.append(name);
        } else {
            urlBuilder.append(filePath);
        }

        MyLog.d(TAG, "builder ==> " + urlBuilder.toString() + "\ttype => " + type);
        intent.setDataAndType(Uri.parse(urlBuilder.toString()), type);
        executeIntent(mContext, intent);
    }

    /**
     * 获取字幕文件地址
     *
     * @param mContext
     * @param callback
     * @param filePath 文件路径
     * @return
     */
    @SuppressLint("DefaultLocale")
    private static String getSubtitleFile(final Context mContext, DataProgressListener callback, String filePath) {
        String subtitlePath = null;
        int index = filePath.lastIndexOf('.');
        if (index != -1) {
            try {
                String subtitlePrefix = filePath.substring(0, index);
                FileInfo subtitleFIleInfo = callback.getSubtitleFile(subtitlePrefix);
                if (subtitleFIleInfo == null) {
                    return null;
                }
                subtitlePath = new SubtitleReader(mContext).loadSubtitle(subtitleFIleInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return subtitlePath;
    }

    /**
     * 获取本地文件uri
     *
     * @param context
     * @param filePath 文件路径
     * @return
     */
    public static Uri getLocalFileUri(Context context, String filePath) {
        Uri uri;
        // On N and later, FileProvider builds a content Uri. Its authority must match the provider
        // declared in the manifest, and getUriForFile throws IllegalArgumentException for a file
        // outside the paths that provider exposes. Earlier releases use a file Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.velrelin.lexsong.FileProvider", new File(filePath));
        } else {
            uri = Uri.fromFile(new File(filePath));
        }
        return uri;
    }

    public static void startWebViewActivity(Context ctx, String title, String url, String content, boolean javaScriptEnabled){
        // WebViewActivity must read these same four extra keys to get the title, URL, inline
        // content and JavaScript switch.
        Intent intent = new Intent(ctx, WebViewActivity.class);
        intent.putExtra("com.metaarchit.yp.WebTitle", title);
        intent.putExtra("com.metaarchit.yp.WebUrl", url);
        intent.putExtra("com.metaarchit.yp.WebContent", content);
        intent.putExtra("com.metaarchit.yp.WebJavaScriptEnabled", javaScriptEnabled);
        ctx.startActivity(intent);
    }
}
