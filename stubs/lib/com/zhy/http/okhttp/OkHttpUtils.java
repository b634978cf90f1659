// Replacement of okhttputils' OkHttpUtils, written from this app's calls; not the original.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Multipart form uploads through okhttp3: OkHttpUtils.post().url(u).addFile(key, name, file)
 * .build().execute(callback). The callback runs on the main thread.
 */
public class OkHttpUtils {

    private static OkHttpUtils sInstance;

    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mDelivery = new Handler(Looper.getMainLooper());

    public static synchronized OkHttpUtils getInstance() {
        if (sInstance == null) {
            sInstance = new OkHttpUtils();
        }
        return sInstance;
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static class PostFormBuilder {
        private String mUrl;
        private final MultipartBody.Builder mBody = new MultipartBody.Builder().setType(MultipartBody.FORM);

        public PostFormBuilder url(String url) {
            mUrl = url;
            return this;
        }

        public PostFormBuilder addFile(String key, String fileName, File file) {
            String type = URLConnection.guessContentTypeFromName(fileName);
            mBody.addFormDataPart(key, fileName, RequestBody.create(
                    MediaType.parse(type != null ? type : "application/octet-stream"), file));
            return this;
        }

        public RequestCall build() {
            return new RequestCall(mUrl, mBody.build());
        }
    }

    public static class RequestCall {
        private final String mUrl;
        private final RequestBody mBody;

        RequestCall(String url, RequestBody body) {
            mUrl = url;
            mBody = body;
        }

        public void execute(final StringCallback callback) {
            final OkHttpUtils utils = getInstance();
            final int id = 0;
            Request request = new Request.Builder().url(mUrl)
                    .post(new CountingBody(mBody, callback, utils.mDelivery, id)).build();
            utils.mClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    utils.mDelivery.post(new Runnable() {
                        public void run() {
                            callback.onError(call, e, id);
                        }
                    });
                }

                @Override
                public void onResponse(final Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("request failed, response code is " + response.code());
                        }
                        final String body = response.body().string();
                        utils.mDelivery.post(new Runnable() {
                            public void run() {
                                callback.onResponse(body, id);
                            }
                        });
                    } catch (final IOException e) {
                        onFailure(call, e);
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }

    /** Hands the upload progress (0..1 of the body length) to the callback while writing. */
    private static class CountingBody extends RequestBody {
        private final RequestBody mDelegate;
        private final StringCallback mCallback;
        private final Handler mDelivery;
        private final int mId;

        CountingBody(RequestBody delegate, StringCallback callback, Handler delivery, int id) {
            mDelegate = delegate;
            mCallback = callback;
            mDelivery = delivery;
            mId = id;
        }

        @Override
        public MediaType contentType() {
            return mDelegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return mDelegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    final float progress = total > 0 ? written * 1f / total : 0f;
                    mDelivery.post(new Runnable() {
                        public void run() {
                            mCallback.inProgress(progress, total, mId);
                        }
                    });
                }
            });
            mDelegate.writeTo(counting);
            counting.flush();
        }
    }
}
