/*
 * Asks the server where a book can be downloaded. A BookDownloadRequest built once supplies both
 * the URL for the Volley GET and the parser for the answer, which ShelfRequest delivers to the
 * listener.
 */
package com.mibevel.PrimaryClassPhone.bookself.request;

import com.android.volley.RequestQueue;
import com.android.volley.Response;

import book.BookDownloadRequest;

import org.json.JSONObject;

/**
 * Where a book is downloaded from (BookDownloadRequest on Volley): {downloadStatus (1: open),
 * downloadURL (empty while it is being made)}.
 */
public class PptInfoTask extends ShelfRequest<JSONObject> {

    private final BookDownloadRequest request;

    public PptInfoTask(RequestQueue queue, String uid, String sid, String bookId,
                       Response.ErrorListener errorListener, Response.Listener<JSONObject> listener) {
        this(new BookDownloadRequest(domain(), client(), uid, sid, bookId), errorListener, listener);
    }

    /**
     * The request is built in the public constructor and passed in here because the URL is needed
     * in the super call, before any field can be set.
     */
    private PptInfoTask(BookDownloadRequest request, Response.ErrorListener errorListener,
                        Response.Listener<JSONObject> listener) {
        super(request.fetchDownloadUrl(), errorListener, listener);
        this.request = request;
    }

    @Override
    protected JSONObject parse(String body) {
        return request.parseDownloadResponse(body);
    }
}
