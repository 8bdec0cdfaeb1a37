/*
 * Fetches information for one word from baseUrl plus "/zidian/GetInfo" with signed parameters.
 * buildParams stamps the current time and builds pkey from the word, that time and the configured
 * "sign" value. It also copies app details from appInfo. parseData then returns the reply's "data"
 * object when code is "200".
 */
package dictionary;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;

import crypto.Crypto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 功能描述：查词
 * 
 */
public class SignedInfoQuery
{

	// 查询单词
	private String word;
	// 服务器请求接口
	private String baseUrl;
	private RequestParams appInfo;

	public SignedInfoQuery(String baseUrl, RequestParams appInfo, String word)
	{
		this.appInfo = appInfo;
		this.word = word;
		this.baseUrl = baseUrl;
	}

	private Map<String, String> buildParams()
	{
		// Without appInfo no parameters are built, and fetch hands null to sendRequest.
		if (null == appInfo)
		{
			return null;
		}
		// 设置请求参数
		Map<String, String> map = new HashMap<String, String>();
		// The time is read once and used both inside pkey and as the time parameter, so the two
		// always match; pkey is Crypto.encrypt of the word, then the time, then the sign value,
		// concatenated.
		String time = DateUtils.formatFullDateTime(new Date());
		String pkey = Crypto.encrypt(word + time + AppConfig.getInstance().getValue("sign"));
		map.put("time", time);
		map.put("pkey", pkey);
		map.put("word", word);
		// RequestParams fields are sent under other names: value as appVersion, remark as
		// appVersionCode, extra as packageName, title as appkey and type as random.
		map.put("appVersion", appInfo.value);
		map.put("appVersionCode", appInfo.remark);
		map.put("packageName", appInfo.extra);
		map.put("appkey", appInfo.title);
		map.put("random", appInfo.type);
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
		return StringUtils.sendRequest(baseUrl + "/zidian/GetInfo", buildParams(), "UTF-8");
	}

	/**
	 * 
	 * 功能描述：把原始数据转化为JSONObject
	 * 
	 * @param jsonString
	 * @return 解析后得到的数据
	 */
	public JSONObject parseData(String jsonString)
	{
		JSONObject detailObject = null;
		if (StringUtils.isNotEmpty(jsonString))
		{
			try
			{
				JSONObject object = new JSONObject(jsonString);
				// Success is the string "200" in code; any other code, empty input or bad JSON
				// returns null.
				if (object.optString("code").equals("200"))
				{
					// 解析数据
					detailObject = object.optJSONObject("data");
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return detailObject;
	}
}
