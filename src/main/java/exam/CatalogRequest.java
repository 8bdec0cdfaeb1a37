/*
 * Fetches the chapter catalog of a book for a user and converts it into ChapterProgress entries
 * with a per-chapter score percentage. fetchCatalog builds a new signed parameter map on each call
 * and posts it to the catalog endpoint. parseCatalog maps each entry of "CatalogList" onto one
 * ChapterProgress. It returns null for any non-success outcome, including an empty list.
 */
package exam;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;

import security.Crypto;
import app.study.ChapterProgress;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取章节列表接口封装
 */
public class CatalogRequest {
    private RequestParams config;
    private String bookId;
    private String username;
    private String baseUrl;

    public CatalogRequest(String baseUrl, RequestParams config, String username, String bookId) {
        this.config = config;
        this.bookId = bookId;
        this.username = username;
        this.baseUrl = baseUrl;
    }

    private Map<String, String> buildParams() {
        if (config == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        String time = DateUtils.formatFullDateTime(new Date());
        // The digest covers only time and sign; username and bookId are sent but are not part of
        // it. Unlike the book requests, no appVersionCode or packageName is sent.
        String pkey = Crypto.digest(time + AppConfig.getInstance().getString("sign"));

        params.put("time",time);
        params.put("bookId", bookId);
        params.put("username", username);
        params.put("pkey", pkey);

        params.put("appVersion", config.value);
        params.put("appkey",config.title);
        params.put("random", config.type);
        return params;
    }

    public String fetchCatalog() {
        Map<String, String> params = buildParams();
        String url = baseUrl + "/exam/GetCatalog";
        return StringUtils.request(url, params);
    }

    /**
     * 解析响应，返回章节列表
     */
    public List<ChapterProgress> parseCatalog(String body) {
        if (!StringUtils.isNotEmpty(body)) {
            return null;
        }
        try {
            JSONObject top = new JSONObject(body);
            // optString gives an empty string for a missing code, so that case falls into the else
            // branch like any other non-200 code, and every such reply ends in null.
            if (top.optString("code").equals("200")) {
                // A missing "CatalogList" makes getJSONArray throw JSONException, which is caught
                // below and gives null. An empty array also returns null rather than an empty
                // list.
                JSONArray data=top.getJSONArray("CatalogList");
                if( data != null){
                    int total=data.length();
                    if (total>0) {
                        List<ChapterProgress> chapterList = new ArrayList<ChapterProgress>();
                        for(int i=0;i<total;i++){
                            // An element that is not a JSON object throws ClassCastException,
                            // which the JSONException handler does not catch, so it leaves the
                            // method.
                            JSONObject object=(JSONObject)data.get(i);
                            ChapterProgress chapter=new ChapterProgress();
                            chapter.setBookId(object.optString("bookId"));
                            chapter.setCatalog(object.optString("xuhao"));
                            chapter.setChapterName(object.optString("unit")) ;
                            chapter.setSectionName(object.optString("section"));
                            int accuracyCount=object.optInt("right_count");
                            int examCount=object.optInt("exam_count");
                            // The percent is truncated toward zero. For example, right_count 7 and
                            // exam_count 9 give 7/9 = 0.777…, times 100 = 77.7, stored as 77. A
                            // zero or missing count on either side gives 0.
                            if(accuracyCount>0 && examCount>0){
                                chapter.setPercent((int)((accuracyCount / (float) examCount)*100));
                            }else{
                                chapter.setPercent(0);
                            }
                            chapter.setEditionId(object.optString("editionId"));
                            chapterList.add(chapter);
                        }
                        return chapterList;
                    }
                }
            }else{
                top.getString("msg");
            }
        }catch(JSONException x){
            x.printStackTrace();
        }
        return null;
    }

}
