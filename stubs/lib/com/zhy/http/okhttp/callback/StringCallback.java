// Replacement of okhttputils' StringCallback, written from this app's calls; not the original.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

/** Results of an OkHttpUtils request, delivered on the main thread; the body as a String. */
public abstract class StringCallback {

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);

    /** Upload progress from 0 to 1 of total bytes. */
    public void inProgress(float progress, long total, int id) {
    }
}
