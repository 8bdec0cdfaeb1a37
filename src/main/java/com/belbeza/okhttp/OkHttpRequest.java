/*
 * Builds one OkHttp Request in its constructor and sends it asynchronously through a single static
 * OkHttpClient. The constructor picks the body from whichever fields were set: a file, a file list
 * or a file map leads to a raw or multipart POST body, otherwise the method decides between a JSON
 * or form body and, for GET, a query string on the URL. Default headers and the tag are added
 * last, and the finished Request is kept for execute. execute enqueues it and hands the response
 * or failure to the ResponseCallback, which moves them to the main thread, while the static cancel
 * methods walk the shared client's dispatcher.
 */
package com.belbeza.okhttp;

import android.net.Uri;
import android.text.TextUtils;

import app.log.Log;
import com.mibevel.PrimaryClassPhone.main.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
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
import okio.Sink;

public class OkHttpRequest {
    private static final String TAG = "RequestUtil";

    /**
     * Starts as the caller's URL; for GET, appendQueryParams extends it before it is logged and
     * set on the builder.
     */
    private String url;

    private String method;

    //post请求所需的json内容
    private String json;

    //post请求所需的单个文件
    private File file;

    //post请求所需的多个文件
    private List<File> files;

    /**
     * Part name for each file in the file and files cases; unused when a single file is sent
     * without params.
     */
    private String fileKey;

    //post请求所需的多个文件(每个文件对应不同的请求参数名)
    private Map<String, File> fileMap;

    //Content-Type (MIME类型)
    private String mediaType;

    //请求所需的参数
    private Map<String, String> params;

    //请求的header信息
    private Map<String, String> headers;

    /**
     * Receives the parsed result or failure and upload progress from ProgressRequestBody; when
     * null, results are dropped.
     */
    private ResponseCallback callback;

    private Request.Builder requestBuilder;

    /**
     * The finished Request; execute creates a new Call from it each time it is invoked.
     */
    private Request call;

    /**
     * Set through Request.Builder.tag and compared with equals in cancelByTag.
     */
    private String tag;

    /**
     * Created on the first construction and shared by every later request, so connections are
     * reused and the cancel methods can find all calls in its dispatcher.
     */
    private static OkHttpClient client;

    /**
     * Each package-private constructor passes null for the slots it does not use; only the private
     * constructor assigns fields and builds the Request.
     */
    OkHttpRequest(String method, String url, Map<String, String> params, Map<String, String> headers, String tag, ResponseCallback callback) {
        this(method, url, null, null, null, null, null, null, params, headers, tag, callback);
    }

    OkHttpRequest(String method, String url, String json, Map<String, String> headers, String tag, ResponseCallback callback) {
        this(method, url, json, null, null, null, null, null, null, headers, tag, callback);
    }

    OkHttpRequest(String method, String url, Map<String, String> params, File file, String fileKey, String mediaType, Map<String, String> headers, String tag, ResponseCallback callback) {
        this(method, url, null, file, null, fileKey, null, mediaType, params, headers, tag, callback);
    }

    OkHttpRequest(String method, String url, Map<String, String> params, List<File> files, String fileKey, String mediaType, Map<String, String> headers, String tag, ResponseCallback callback) {
        this(method, url, null, null, files, fileKey, null, mediaType, params, headers, tag, callback);
    }

    OkHttpRequest(String method, String url, Map<String, String> params, Map<String, File> fileMap, String mediaType, Map<String, String> headers, String tag, ResponseCallback callback) {
        this(method, url, null, null, null, null, fileMap, mediaType, params, headers, tag, callback);
    }

    /**
     * If several sources were set, file beats files, files beats fileMap, and any file kind beats
     * json and the method switch.
     */
    private OkHttpRequest(String method, String url, String json, File file, List<File> files, String fileKey, Map<String, File> fileMap, String mediaType, Map<String, String> params, Map<String, String> headers, String tag, ResponseCallback callback) {
        this.method = method;
        this.url = url;
        this.json = json;
        this.file = file;
        this.files = files;
        this.fileKey = fileKey;
        this.fileMap = fileMap;
        this.mediaType = mediaType;
        this.params = params;
        this.headers = headers;
        this.callback = callback;

        this.tag = tag;

        // 创建client，同一个client只会创建一次，所有链接可以复用
        if (client == null) {
            client = new OkHttpClient();
        }

        requestBuilder = new Request.Builder();

        // Without files the body follows the method: POST, PUT and DELETE get buildBody's JSON or
        // form body, and GET gets its params in the URL; any other method string sets neither.
        if (this.file == null && this.files == null && this.fileMap == null) {
            switch (this.method) {
                case HttpHelper.METHOD_POST:
                    requestBuilder.post(buildBody());
                    break;
                case HttpHelper.METHOD_PUT:
                    requestBuilder.put(buildBody());
                    break;
                case HttpHelper.METHOD_DELETE:
                    requestBuilder.delete(buildBody());
                    break;
                case HttpHelper.METHOD_GET:
                    // Must run before requestBuilder.url below, because it rewrites this.url.
                    appendQueryParams();
                    break;
            }
        } else {
            // Every multipart builder calls post, so file uploads are sent as POST whatever method
            // was passed.
            buildMultipartBody();
        }

        // Logged after the body step, so a GET's query string is included.
        Log.info(TAG, this.url);
        requestBuilder.url(this.url);
        // A null map is replaced so the default headers can always be added.
        if (this.headers == null) {
            this.headers = new HashMap<>();
        }
        // put overwrites any caller value for these three names, and when the caller passed a map
        // these entries are written into that same map.
        this.headers.put("User-Agent", MyApplication.appChannel);
        this.headers.put("Cache-Control", "no-cache");
        this.headers.put("Pragma", "no-cache");
        if (this.headers != null) {
            addHeaders();
        }
        requestBuilder.tag(this.tag);
        // Built once here; later changes to the fields have no effect on the Request that execute
        // sends.
        call = requestBuilder.build();
    }

    /**
     * A non-empty json string wins and is sent as UTF-8 JSON; otherwise each param becomes a form
     * field, so params {name=a} give the body name=a, and null params give an empty form.
     */
    private RequestBody buildBody() {
        RequestBody body;
        if (!TextUtils.isEmpty(json)) {
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), this.json);
        } else {
            FormBody.Builder formEncodingBuilder = new FormBody.Builder();
            if (this.params != null) {
                for (String key : this.params.keySet()) {
                    formEncodingBuilder.add(key, this.params.get(key));
                }
            }

            body = formEncodingBuilder.build();
        }
        return body;
    }

    private void buildMultipartBody() {
        if (this.file != null) {
            if (params == null) { // 单文件上传
                buildSingleFileBody();
            } else {
                buildFileAndParamsBody();
            }

        } else if (this.files != null) {
            buildFilesBody();

        } else if (this.fileMap != null) {
            buildFileMapBody();
        }

    }

    private void appendQueryParams() {
        if (this.params != null) {
            url += "?";
            for (String key : this.params.keySet()) {
                url += (Uri.encode(key) + "=" + Uri.encode(this.params.get(key)) + "&");
            }
            url = url.substring(0, url.length() - 1);
        }
    }

    /**
     * Copies each header entry onto the builder in the map's iteration order.
     */
    private void addHeaders() {
        if (this.headers != null) {
            for (String key : this.headers.keySet()) {
                requestBuilder.addHeader(key, this.headers.get(key));
            }
        }
    }

    /**
     * Decorates another RequestBody: length and type pass through unchanged, and writeTo pushes
     * the bytes through a counting sink that posts the sent fraction to callback.onProgress on the
     * main thread. Only the single-file bodies are wrapped.
     */
    private static class ProgressRequestBody extends RequestBody {
        //实际的待包装请求体
        private final RequestBody requestBody;
        //带进度统计的缓冲输出
        private BufferedSink bufferedSink;

        private ResponseCallback callback;

        ProgressRequestBody(RequestBody requestBody, ResponseCallback callback) {
            this.requestBody = requestBody;
            this.callback = callback;
        }

        @Override
        public long contentLength() throws IOException {
            return requestBody.contentLength();
        }

        @Override
        public MediaType contentType() {
            return requestBody.contentType();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The wrapper is built on each writeTo around the sink passed in.
            bufferedSink = Okio.buffer(wrapSink(sink));

            requestBody.writeTo(bufferedSink);
            // The buffered wrapper keeps the last partial segment until flushed; without this the
            // tail of the body would not reach the real sink and the final progress update would
            // not fire.
            bufferedSink.flush();

        }

        private Sink wrapSink(BufferedSink sink) {
            return new ForwardingSink(sink) {
                // Cached after the first write; while it is 0 it is fetched again on each write.
                long contentLength = 0;

                private long bytesWritten = 0;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    // The unqualified contentLength() resolves to ProgressRequestBody's method,
                    // that is, the wrapped body's length.
                    if (this.contentLength == 0) this.contentLength = contentLength();

                    bytesWritten += byteCount;

                    // A fraction from 0 to 1, not a percentage: 4096 of 16384 bytes gives 0.25.
                    // Each write posts its own Runnable, so the main thread sees one update per
                    // chunk.
                    final float progress = bytesWritten * 1.0f / this.contentLength;
                    ResponseCallback.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // contentLength here is the sink's cached field, reported as the
                            // total.
                            if (callback != null) callback.onProgress(progress, contentLength);
                        }
                    });
                }
            };
        }
    }

    /**
     * Sends the file itself as the body with mediaType as its Content-Type; if the file does not
     * exist, no body is set on the builder.
     */
    private void buildSingleFileBody() {
        if (file != null && file.exists()) {
            RequestBody requestBody = RequestBody.create(MediaType.parse(mediaType), file);
            requestBuilder.post(new ProgressRequestBody(requestBody, callback));
        }
    }

    /**
     * Form fields come first, then one part named fileKey carrying the file's name; the whole
     * multipart body is wrapped for progress.
     */
    private void buildFileAndParamsBody() {
        if (params != null && file != null) {
            MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
            multipartBodyBuilder.setType(MultipartBody.FORM);

            for (String key : this.params.keySet()) {
                multipartBodyBuilder.addFormDataPart(key, this.params.get(key));
            }

            RequestBody fileBody = RequestBody.create(MediaType.parse(mediaType), file);
            multipartBodyBuilder.addFormDataPart(fileKey, file.getName(), fileBody);

            requestBuilder.post(new ProgressRequestBody(multipartBodyBuilder.build(), callback));
        }
    }

    /**
     * Every file becomes a part under the same fileKey, after any form fields; this body is not
     * wrapped, so no upload progress is reported.
     */
    private void buildFilesBody() {
        if (files != null) {
            MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
            multipartBodyBuilder.setType(MultipartBody.FORM);

            if (params != null) {
                for (String key : params.keySet()) {
                    multipartBodyBuilder.addFormDataPart(key, params.get(key));
                }
            }

            for (File file : files) {
                RequestBody fileBody = RequestBody.create(MediaType.parse(mediaType), file);
                multipartBodyBuilder.addFormDataPart(fileKey, file.getName(), fileBody);
            }
            requestBuilder.post(multipartBodyBuilder.build());
        }
    }

    /**
     * Each map key is the part name for its file, so files can go under different field names; no
     * upload progress is reported.
     */
    private void buildFileMapBody() {
        if (fileMap != null) {
            MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
            multipartBodyBuilder.setType(MultipartBody.FORM);

            if (params != null) {
                for (String key : params.keySet()) {
                    multipartBodyBuilder.addFormDataPart(key, params.get(key));
                }
            }

            for (String key : fileMap.keySet()) {
                File file = fileMap.get(key);
                RequestBody fileBody = RequestBody.create(MediaType.parse(mediaType), file);
                multipartBodyBuilder.addFormDataPart(key, file.getName(), fileBody);
            }
            requestBuilder.post(multipartBodyBuilder.build());
        }
    }

    /**
     * Enqueues a fresh Call for the built Request and returns at once; OkHttp runs the callbacks
     * below on its own threads, and the returned Call can be cancelled individually.
     */
    public Call execute() {
        Call okHttpCall = client.newCall(call);

        //进行异步任务
        okHttpCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // postResponse parses the body on this background thread before anything is posted
                // to the main thread.
                if (callback != null) callback.postResponse(call, response);
            }

            @Override
            public void onFailure(Call call, IOException exception) {
                if (callback != null) callback.postFailure(call, exception);
            }
        });

        return okHttpCall;
    }

    /**
     * Cancels both waiting and running calls of the shared client; returns quietly if no request
     * was ever built. ResponseCallback skips delivery for cancelled calls.
     */
    public static void cancelAll() {
        if (client == null) return;

        for (Call enqueailCall : client.dispatcher().queuedCalls()) {
            enqueailCall.cancel();
        }
        for (Call runningCall : client.dispatcher().runningCalls()) {
            runningCall.cancel();
        }
    }

    /**
     * Matches with tag.equals against each request's tag, so only calls given an equal tag are
     * cancelled; a null tag matches nothing.
     */
    public static void cancelByTag(Object tag) {
        if (tag == null || client == null) return;

        for (Call enqueailCall : client.dispatcher().queuedCalls()) {
            if (tag.equals(enqueailCall.request().tag())) {
                enqueailCall.cancel();
                Log.info(TAG, "取消队列请求Tag=" + tag);
            }
        }
        for (Call runningCall : client.dispatcher().runningCalls()) {
            if (tag.equals(runningCall.request().tag())) {
                runningCall.cancel();
                Log.info(TAG, "取消运行请求Tag=" + tag);
            }
        }
    }
}
