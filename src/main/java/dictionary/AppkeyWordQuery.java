/*
 * Looks up one word: fetch sends the word and a fixed appkey to baseUrl through
 * StringUtils.sendRequest as UTF-8 and returns the raw reply. parseData takes that text and yields
 * its "result" object, or null. Nothing from the reply is kept between the two calls.
 */
package dictionary;

import com.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 功能描述：查词
 * 
 */
public class AppkeyWordQuery
{

	// 查询单词
	private String word;
	// 服务器请求接口
	private String baseUrl;

	public AppkeyWordQuery(String baseUrl, String word)
	{
		this.word = word;
		this.baseUrl = baseUrl;
	}

	private Map<String, String> buildParams()
	{
		// 设置请求参数
		Map<String, String> map = new HashMap<String, String>();
		map.put("word", word);
		map.put("appkey", "YOUR_APP_KEY");
		return map;
	}

	/**
	 * 
	 * 功能描述：返回原始数据
	 * 
	 * @return
	 */
	public String fetch()
	{
		return StringUtils.sendRequest(baseUrl, buildParams(), "UTF-8");
	}

	public JSONObject parseData(String jsonString)
	{
		JSONObject resultObject = null;
		if (StringUtils.isNotEmpty(jsonString))
		{
			try
			{
				JSONObject object = new JSONObject(jsonString);
				// optString gives "" for a missing status, so equals never sees null; empty input,
				// bad JSON or any status other than "0" returns null.
				if (object.optString("status").equals("0"))
				{
					// 解析数据
					resultObject = object.optJSONObject("result");
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return resultObject;
	}

}
