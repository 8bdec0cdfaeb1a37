package com.mibevel.PrimaryClassPhone.model.recommend;

/**
 * A banner of the shelf: its picture, and what it opens: a goods' detail (goodsId) or a url
 * ("web://…" in the app, "http://…" in the browser, "goods://subject,edition" the store).
 */
public class RecommendItem {

    private final String goodsId;
    private final String url;
    private final String imageUrl;

    public RecommendItem(String goodsId, String url, String imageUrl) {
        this.goodsId = goodsId;
        this.url = url;
        this.imageUrl = imageUrl;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
