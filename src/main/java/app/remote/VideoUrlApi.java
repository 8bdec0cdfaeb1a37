/*
 * Asks a remote service for the playback URL of one section of a book for one user.
 * requestVideoUrl sends signed parameters by HTTP GET and returns the raw text, which the caller
 * then hands to parseVideoUrl to get the URL.
 */
package app.remote;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoUrlApi {
	private RequestParams config;
	private String userId;
	private String bookId;
	private String chapterId;
	private String sectionId;
	private String baseUrl;
	
	public VideoUrlApi(String baseUrl, RequestParams config, String bookId, String userId, String chapterId, String sectionId) {
		this.config = config;
		this.bookId = bookId;
		this.userId = userId;
		this.chapterId = chapterId;
		this.sectionId = sectionId;
		this.baseUrl = baseUrl;
	}
	
	// 封装请求参数
	private Map<String, String> buildParams() {
		// Returns null when config is null. pkey hashes bookId, userId, the current time and the
		// sign value; chapterId and sectionId are sent but are not part of that hash.
		if (this.config == null) {
			return null;
		}
		
		Map<String, String> map = new HashMap<String, String>();
		String datetime = DateUtils.formatFullDateTime(new Date());	
		String pkey = crypto.Crypto.hash(bookId + userId + datetime + AppConfig.getInstance().getValue("sign"));
		
		map.put("time", datetime);
		map.put("bookid", bookId);
		map.put("sectionid", sectionId);
		map.put("chapterid", chapterId);
		map.put("userid", userId);
		map.put("pkey", pkey);
		map.put("appVersion", config.value);
		map.put("appkey", config.title);
		map.put("random", config.type);
		
		return map;
	}
	
	public String requestVideoUrl() {
		String url = baseUrl + "/file/getvideo";
		
		Map<String, String> params = buildParams();
		String jsonString = StringUtils.httpGet(url, params);	
		
		return jsonString;
	}
	
	/**
	 * Only the first element of the video array is read. Returns null on empty input, a code other
	 * than "200", an empty array or a JSON error, and "" when that element has no video_url.
	 */
	public String parseVideoUrl(String jsonString) {
		String videoUrl = null;
		
		try {
			if (StringUtils.isNotEmpty(jsonString)) {
				JSONObject jsonObject = new JSONObject(jsonString);
				String code = jsonObject.optString("code");
				
				if (code.equals("200")) {
					JSONArray productList = jsonObject.getJSONArray("video");
					if (productList != null) {
						int length = productList.length();
						if (length > 0) {
							JSONObject jo = (JSONObject) productList.get(0);
							if (jo != null) {
								videoUrl = jo.optString("video_url");
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return videoUrl;
	}
}
