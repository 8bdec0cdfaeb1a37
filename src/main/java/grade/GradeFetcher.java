/*
 * Fetches the grade and subject lists from a remote service and stores them through GradeDao and
 * SubjectDao. fetchGrades sends a request with signed parameters and returns the raw response.
 * parseGrades is then given that text, and each entry is saved. The two calls share no state, so
 * the caller must pass the fetch result into parseGrades.
 */
package grade;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;

import app.db2.GradeDao;
import app.db2.SubjectDao;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import crypto.Crypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 年级和科目信息获取工具类
 */
public class GradeFetcher {
    /**
     * Requests go to baseUrl joined with a fixed path, and client supplies three of the request
     * fields.
     */
    private String baseUrl;
    private RequestParams client;

    /**
     * 构造函数
     * @param baseUrl API基础URL
     * @param client 请求客户端
     */
    public GradeFetcher(String baseUrl, RequestParams client) {
        this.baseUrl = baseUrl;
        this.client = client;
    }

    /**
     * 构建请求参数
     * @return 包含签名参数的Map
     */
    private Map<String, String> buildParams() {
        // With no client no params are built, and fetchGrades passes the null on to
        // StringUtils.request.
        if (client == null) {
            return null;
        }

        Map<String, String> params = new HashMap<>();
        // The same time string is sent as "time" and hashed into the signature, so both must come
        // from this one value.
        String time = DateUtils.formatFullDateTime(new Date());
        // The signature is Crypto.hash of the time string followed by the configured "sign" value.
        String sign = Crypto.hash(time + AppConfig.getInstance().getString("sign"));

        params.put("pkey", sign);
        params.put("time", time);
        // These three request fields are copied as-is from the client's value, title and type
        // fields.
        params.put("appVersion", client.value);
        params.put("appkey", client.title);
        params.put("random", client.type);

        return params;
    }

    /**
     * 获取年级信息
     * @return API返回的JSON字符串
     */
    public String fetchGrades() {
        String url = baseUrl + "/grade/GetClass";
        // Each call builds a fresh time and signature.
        return StringUtils.request(url, buildParams());
    }

    /**
     * 解析并保存年级和科目信息
     * @param jsonStr API返回的JSON字符串
     */
    public void parseGrades(String jsonStr) {
        // Null or empty input does nothing.
        if (StringUtils.isNotEmpty(jsonStr)) {
            try {
                JSONObject json = new JSONObject(jsonStr);

                // The code must be the string "200"; any other code skips saving. A missing "code"
                // key throws JSONException, which is caught below.
                if ("200".equals(json.getString("code"))) {
                    // Either list may be missing or empty and is then skipped.
                    JSONArray gradeArray = json.optJSONArray("gradeList");
                    JSONArray subjectArray = json.optJSONArray("subjectList");

                    // 保存年级信息
                    if (gradeArray != null && gradeArray.length() > 0) {
                        int size = gradeArray.length();
                        for (int i = 0; i < size; i++) {
                            // Each grade needs "gid" and "gname". A missing key throws, which
                            // stops all later grades and every subject, but entries already saved
                            // stay saved.
                            JSONObject gradeObj = gradeArray.getJSONObject(i);
                            GradeDao.save(
                                    gradeObj.getString("gid"),
                                    gradeObj.getString("gname")
                            );
                        }
                    }

                    // 保存科目信息
                    if (subjectArray != null && subjectArray.length() > 0) {
                        int size = subjectArray.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject subjectObj = subjectArray.getJSONObject(i);
                            SubjectDao.save(
                                    subjectObj.getString("sid"),
                                    subjectObj.getString("sname")
                            );
                        }
                    }
                }
            } catch (JSONException e) {
                // Bad JSON is only printed, so the caller gets no sign that nothing was saved.
                e.printStackTrace();
            }
        }
    }
}
