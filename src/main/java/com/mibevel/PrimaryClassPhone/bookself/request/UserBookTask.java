/*
 * Fetches the user's book list. A BookListRequest built from the uid and sid supplies both the URL
 * for the Volley GET and the parser that turns the answer into a map.
 */
package com.mibevel.PrimaryClassPhone.bookself.request;

import com.android.volley.RequestQueue;
import com.android.volley.Response;

import book.BookListRequest;

import java.util.Map;

/**
 * The user's books (BookListRequest on Volley): {code ("200"; "1" for an app the server does not
 * license), msg, books}.
 */
public class UserBookTask extends ShelfRequest<Map<String, Object>> {

    private final BookListRequest request;

    public UserBookTask(RequestQueue queue, String uid, String sid, Response.ErrorListener errorListener,
                        Response.Listener<Map<String, Object>> listener) {
        this(new BookListRequest(domain(), client(), uid, sid), errorListener, listener);
    }

    /**
     * This constructor is split from the public one so that a single BookListRequest gives the URL
     * to the super call and is then kept for parse.
     */
    private UserBookTask(BookListRequest request, Response.ErrorListener errorListener,
                         Response.Listener<Map<String, Object>> listener) {
        super(request.fetchBookList(), errorListener, listener);
        this.request = request;
    }

    @Override
    protected Map<String, Object> parse(String body) {
        return request.parseBookList(body);
    }
}
