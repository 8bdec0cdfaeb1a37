/*
 * Fetches the shelf's banner list with a signed GET and turns each entry into a RecommendItem.
 */
package com.mibevel.PrimaryClassPhone.bookself.request;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.mibevel.PrimaryClassPhone.model.recommend.RecommendItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shelf's banners (/book/GetRecommend: {code, list: [{goodsID, url, image}]}); null when the
 * server has none to show.
 */
public class RecommendTask extends ShelfRequest<List<RecommendItem>> {

    public RecommendTask(RequestQueue queue, Response.ErrorListener errorListener,
                         Response.Listener<List<RecommendItem>> listener) {
        // The signature's time is taken here, when the task is built, not when Volley sends it.
        super(signedUrl("/book/GetRecommend"), errorListener, listener);
    }

    @Override
    protected List<RecommendItem> parse(String body) throws Exception {
        JSONObject json = new JSONObject(body);
        JSONArray list = json.optJSONArray("list");
        // A code other than "200", or a missing list, gives null. A list with no entries gives an
        // empty list, not null.
        if (!"200".equals(json.optString("code")) || list == null) {
            return null;
        }
        List<RecommendItem> items = new ArrayList<RecommendItem>();
        for (int i = 0; i < list.length(); i++) {
            // An entry that is not an object throws, and ShelfRequest turns that into a
            // ParseError. Missing fields become empty strings.
            JSONObject r = list.getJSONObject(i);
            items.add(new RecommendItem(r.optString("goodsID"), r.optString("url"), r.optString("image")));
        }
        return items;
    }
}
