package com.mibevel.PrimaryClassPhone.main.request;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.mibevel.PrimaryClassPhone.bookself.request.ShelfRequest;

import app.db2.EditionDao;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The textbook editions (/book/GetEdition: {code, editionList: [{eid, ename}]}), kept in the
 * EDITION table for the screens that list them. Delivers the list.
 */
public class CategoryTask extends ShelfRequest<Object> {

    public CategoryTask(RequestQueue queue, Response.ErrorListener errorListener, Response.Listener<Object> listener) {
        super(signedUrl("/book/GetEdition"), errorListener, listener);
    }

    @Override
    protected Object parse(String body) throws Exception {
        JSONArray list = new JSONObject(body).getJSONArray("editionList");
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = list.getJSONObject(i);
            EditionDao.save(e.getString("eid"), e.getString("ename"));
        }
        return list;
    }
}
