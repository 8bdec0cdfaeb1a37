/*
 * Static entry points that turn a URL plus optional parameters, a JSON string, headers or files
 * into an asynchronous HTTP request. Each shorter overload fills its missing arguments with null
 * and forwards to a longer one. The fullest overload of each kind constructs an OkHttpRequest with
 * a fixed method and calls execute, so every call returns at once and the outcome reaches the
 * given ResponseCallback later. Every upload variant sends POST. The tag is stored on the request
 * so that OkHttpRequest.cancelByTag can cancel all calls sharing it.
 */
package com.belbeza.okhttp;

import java.io.File;
import java.util.List;
import java.util.Map;

public class HttpHelper {

    /**
     * Compared by OkHttpRequest's constructor to choose between a form or JSON body and a query
     * string.
     */
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";
    /**
     * Passed straight to MediaType.parse as the Content-Type of an uploaded file body or part.
     */
    public static final String MEDIA_FILE = "file/*"; // 任意文件
    public static final String MEDIA_IMAGE = "image/*"; // 任意图片
    public static final String MEDIA_AUDIO = "audio/*"; // 任意音频
    public static final String MEDIA_VIDEO = "video/*"; // 任意视频

    public static void get(String url, ResponseCallback.FileCallback callback) {
        get(url, (Map<String, String>) null, callback);
    }

    /**
     * Null params and headers go to the five-argument get, so the URL is sent without a query
     * string.
     */
    public static void get(String url, String tag, ResponseCallback callback) {
        get(url, null, null, tag, callback);
    }

    /**
     * The older name of get for a callback that reads the Response itself.
     */
    public static void getResponse(String url, String tag, ResponseCallback.RawResponseCallback callback) {
        get(url, tag, callback);
    }

    public static void get(String url, Map<String, String> params, String tag, ResponseCallback callback) {
        get(url, params, null, tag, callback);
    }

    /**
     * Forwards a null tag, so this download cannot be picked out by cancelByTag; cancelAll still
     * reaches it.
     */
    public static void get(String url, Map<String, String> params, ResponseCallback.FileCallback callback) {
        get(url, params, null, callback);
    }

    /**
     * Same cast reason as the FileCallback overload, here selecting the BitmapCallback one, which
     * also ends with a null tag.
     */
    public static void get(String url, ResponseCallback.BitmapCallback callback) {
        get(url, (Map<String, String>) null, callback);
    }

    public static void get(String url, Map<String, String> params, ResponseCallback.BitmapCallback callback) {
        get(url, params, null, callback);
    }

    public static void post(String url, String tag, ResponseCallback callback) {
        // The Map cast selects the form-parameter overload, because a bare null fits both the
        // String json and the Map params versions; with null params buildBody sends an empty form
        // body.
        post(url, (Map<String, String>) null, tag, callback);
    }

    /**
     * A null or empty json makes buildBody fall back to a form body from params, which are null on
     * this path, so the body is an empty form.
     */
    public static void post(String url, String json, String tag, ResponseCallback callback) {
        post(url, json, null, tag, callback);
    }

    /**
     * With null params the PUT body is an empty form.
     */
    public static void put(String url, String tag, ResponseCallback callback) {
        put(url, null, tag, callback);
    }

    public static void put(String url, Map<String, String> params, String tag, ResponseCallback callback) {
        put(url, params, null, tag, callback);
    }

    /**
     * With null params the DELETE body is an empty form.
     */
    public static void delete(String url, String tag, ResponseCallback callback) {
        delete(url, null, tag, callback);
    }

    public static void delete(String url, Map<String, String> params, String tag, ResponseCallback callback) {
        delete(url, params, null, tag, callback);
    }

    public static void post(String url, Map<String, String> params, String tag, ResponseCallback callback) {
        post(url, params, null, tag, callback);
    }

    /**
     * The only path that sends JSON; a non-empty json takes precedence over params inside
     * buildBody.
     */
    public static void post(String url, String json, Map<String, String> headers, String tag, ResponseCallback callback) {
        new OkHttpRequest("POST", url, json, headers, tag, callback).execute();
    }

    /**
     * For DELETE and PUT, params become a form-encoded body, not a query string.
     */
    public static void delete(String url, Map<String, String> params, Map<String, String> headers, String tag, ResponseCallback callback) {
        new OkHttpRequest("DELETE", url, params, headers, tag, callback).execute();
    }

    public static void put(String url, Map<String, String> params, Map<String, String> headers, String tag, ResponseCallback callback) {
        new OkHttpRequest("PUT", url, params, headers, tag, callback).execute();
    }

    /**
     * For GET, params are URL-encoded and appended to the URL as a query string, and no body is
     * sent.
     */
    public static void get(String url, Map<String, String> params, Map<String, String> headers, String tag, ResponseCallback callback) {
        new OkHttpRequest("GET", url, params, headers, tag, callback).execute();
    }

    public static void post(String url, Map<String, String> params, Map<String, String> headers, String tag, ResponseCallback callback) {
        new OkHttpRequest("POST", url, params, headers, tag, callback).execute();
    }


    /**
     * Forwards with null params and then null headers, so the file itself becomes the raw request
     * body.
     */
    public static void uploadFile(String url, File file, String fileKey, String mediaType, String tag, ResponseCallback callback) {
        uploadFile(url, file, fileKey, mediaType, null, tag, callback);
    }

    public static void uploadFile(String url, File file, String fileKey, String mediaType, Map<String, String> params, String tag, ResponseCallback callback) {
        uploadFile(url, file, fileKey, mediaType, params, null, tag, callback);
    }

    /**
     * Without params the file is the raw body and fileKey is ignored; with params it becomes a
     * multipart part named fileKey beside the form fields.
     */
    public static void uploadFile(String url, File file, String fileKey, String mediaType, Map<String, String> params, Map<String, String> headers, String tag, ResponseCallback callback) {
        new OkHttpRequest("POST", url, params, file, fileKey, mediaType, headers, tag, callback).execute();
    }

    /**
     * All files go into one multipart body under the same fileKey and share one mediaType; this
     * path reports no upload progress.
     */
    public static void uploadFiles(String url, List<File> files, String fileKey, String mediaType, String tag, ResponseCallback callback) {
        uploadFiles(url, null, files, fileKey, mediaType, tag, callback);
    }

    public static void uploadFiles(String url, Map<String, String> params, List<File> files, String fileKey, String mediaType, String tag, ResponseCallback callback) {
        uploadFiles(url, params, files, fileKey, mediaType, null, tag, callback);
    }

    public static void uploadFiles(String url, Map<String, String> params, List<File> files, String fileKey, String mediaType, Map<String, String> headers, String tag, ResponseCallback callback) {
        new OkHttpRequest("POST", url, params, files, fileKey, mediaType, headers, tag, callback).execute();
    }


    /**
     * Each map key becomes the part name of its file, and all files share mediaType.
     */
    public static void uploadFileMap(String url, Map<String, File> filemap, String mediaType, String tag, ResponseCallback callback) {
        uploadFileMap(url, filemap, mediaType, null, tag, callback);
    }


    public static void uploadFileMap(String url, Map<String, File> filemap, String mediaType, Map<String, String> params, String tag, ResponseCallback callback) {
        postFiles(url, filemap, mediaType, params, null, tag, callback);
    }

    /**
     * Despite its name this is the fullest uploadFileMap overload, adding headers.
     */
    public static void postFiles(String url, Map<String, File> filemap, String mediaType, Map<String, String> params, Map<String, String> headers, String tag, ResponseCallback callback) {
        new OkHttpRequest("POST", url, params, filemap, mediaType, headers, tag, callback).execute();
    }
}
