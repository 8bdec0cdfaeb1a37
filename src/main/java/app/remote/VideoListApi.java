/*
 * Fetches and parses the video list of one book from a remote service. requestVideoList builds
 * signed parameters and sends an HTTP GET to baseUrl plus a fixed path, returning the raw response
 * text; parseVideoList turns that text into Video objects, so the caller passes the output of the
 * first into the second.
 */
package app.remote;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;

import database.Video;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListApi {
	private RequestParams config;
	private String bookId;
	private String baseUrl;
	
	public VideoListApi(String baseUrl, RequestParams config, String bookId) {
		this.config = config;
		this.bookId = bookId;
		this.baseUrl = baseUrl;
	}
	
	// 封装请求参数
	private Map<String, String> buildParams() {
		if (this.config == null) {
			return null;
		}
		
		Map<String, String> map = new HashMap<String, String>();
		String datetime = DateUtils.formatFullDateTime(new Date());	
		String pkey = crypto.Crypto.hash(bookId + datetime + AppConfig.getInstance().getValue("sign"));
		
		map.put("time", datetime);
		map.put("bookid", bookId);
		map.put("pkey", pkey);
		map.put("appVersion", config.value);
		map.put("appkey", config.title);
		map.put("random", config.type);
		
		return map;
	}
	
	public String requestVideoList() {
		String url = baseUrl + "/video/GetVideoByBookid";
		Map<String, String> params = buildParams();
		String jsonString = StringUtils.httpGet(url, params);	
		
		return jsonString;
	}
	
	/**
	 * Returns null for empty input, a code other than "200", an empty productList or a JSON error.
	 * Each array element becomes a Video tagged with this.bookId; optString gives "" for a missing
	 * key, and video_url is stored as the cover URL.
	 */
	public List<Video> parseVideoList(String jsonString) {
		List<Video> resList = null;
		
		try {
			if (StringUtils.isNotEmpty(jsonString)) {
				JSONObject jsonObject = new JSONObject(jsonString);

				String code = jsonObject.optString("code");
				if (code.equals("200")) {
					JSONArray productList = jsonObject.getJSONArray("productList");
					if (productList != null) {
						int length = productList.length();
						if (length > 0) {
							resList = new ArrayList<Video>();
							for (int i = 0; i < length; i++) {
								JSONObject jo = (JSONObject) productList.get(i);
								Video item = new Video();

								item.setBookId(this.bookId);
								item.setVideoId(jo.optString("section_id"));
								item.setVideoName(jo.optString("section_name"));
								item.setChapterId(jo.optString("chapter_id"));
								item.setChapterName(jo .optString("chapter_name"));
								item.setCoverUrl(jo.optString("video_url"));

								resList.add(item);
							}
						}
					}
				} else {
					String msg = jsonObject.getString("msg");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return resList;
	}
}
