/*
 * Wraps one built Request. It applies optional per-call timeouts to a copy of the shared client
 * and enqueues the call. Every outcome goes to the Callback through the shared main-thread
 * handler. Each execute replaces the stored Call, so cancel reaches only the latest one.
 */
package com.hm.library.http.okhttp.request;

import com.hm.library.http.okhttp.OkHttpUtils;
import com.hm.library.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 一次请求：超时设置、执行与取消。回调在主线程执行
 */
public class RequestCall {
    private final Request request;
    private long connTimeOut;
    private long readTimeOut;
    private long writeTimeOut;
    private Call call;
    private volatile boolean hasResponse = false;

    public RequestCall(Request request) {
        this.request = request;
    }

    public RequestCall connTimeOut(long millis) {
        connTimeOut = millis;
        return this;
    }

    public RequestCall readTimeOut(long millis) {
        readTimeOut = millis;
        return this;
    }

    public RequestCall writeTimeOut(long millis) {
        writeTimeOut = millis;
        return this;
    }

    public boolean getHasResponse() {
        return hasResponse;
    }

    public void setHasResponse(boolean hasResponse) {
        this.hasResponse = hasResponse;
    }

    public boolean hasResponsed() {
        return hasResponse;
    }

    public Request getRequest() {
        return request;
    }

    /**
     * 发起请求。不是 2xx 的回复以其内容作为异常信息交给 onError
     */
    public <T> void execute(final Callback<T> callback, final int id) {
        // newBuilder derives a client from the shared one. A timeout left at 0, the default, keeps
        // the shared client's own value; only positive millis override it.
        OkHttpClient.Builder builder = OkHttpUtils.INSTANCE.getClient().newBuilder();
        if (connTimeOut > 0) builder.connectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
        if (readTimeOut > 0) builder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
        if (writeTimeOut > 0) builder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
        call = builder.build().newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(final Call c, final IOException e) {
                // Connection and I/O failures reported by OkHttp go straight to onError with their
                // original IOException.
                post(() -> callback.onError(c, e, id));
            }

            @Override
            public void onResponse(final Call c, final Response response) {
                try {
                    // A call that was canceled while its response arrived still ends in onError,
                    // with the message Canceled.
                    if (c.isCanceled()) {
                        post(() -> callback.onError(c, new IOException("Canceled"), id));
                        return;
                    }
                    if (!response.isSuccessful()) {
                        // The error body is read here on the background thread, because string()
                        // does I/O. For example, a 404 whose body is Not Found reaches onError as
                        // IOException("Not Found").
                        final String body = response.body() == null ? "" : response.body().string();
                        post(() -> callback.onError(c, new IOException(body), id));
                        return;
                    }
                    final T result = callback.parseNetworkResponse(response, id);
                    if (result == null) {
                        post(() -> callback.onError(c, new IOException("Empty response"), id));
                    } else {
                        post(() -> callback.onResponse(result, id));
                    }
                } catch (final Exception e) {
                    // Exceptions from parsing or from reading the body all end here and are passed
                    // on unchanged.
                    post(() -> callback.onError(c, e, id));
                } finally {
                    // The body is closed on every path after parsing, so parseNetworkResponse must
                    // read everything it needs before it returns.
                    if (response.body() != null) response.body().close();
                }
            }
        });
    }

    public void cancel() {
        if (call != null) call.cancel();
    }

    private void post(Runnable runnable) {
        OkHttpUtils.INSTANCE.getMainHandler().post(runnable);
    }
}
