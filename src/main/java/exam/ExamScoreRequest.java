/*
 * Prepares the submission of exam answers but does not send it. Callers take buildParams, post it
 * to getSubmitUrl, and hand the reply body to parseResponse. Each UserHistory in the list becomes
 * one JSON object, and the whole array travels as a single "result" string parameter. The
 * signature digest covers only time and sign.
 */
package exam;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;

import security.Crypto;
import app.study.UserHistory;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交考试成绩请求构建
 */
public class ExamScoreRequest {
    private RequestParams config;
    private List<UserHistory> examResults;
    private String baseUrl;

    public ExamScoreRequest(String baseUrl, RequestParams config, List<UserHistory> examResults) {
        this.examResults = examResults;
        this.config = config;
        this.baseUrl = baseUrl;
    }

    private String buildResultJson() {
        String resultJson = "";
        // A null or empty list sends "" as result. An exception midway discards the partly built
        // array and also yields "".
        if (examResults != null && examResults.size() > 0) {
            JSONArray results = new JSONArray();
            try {
                for (UserHistory answer : examResults) {
                    results.put(buildExamJson(answer));
                }
                resultJson = results.toString();
            } catch (Exception x) {
                x.printStackTrace();
                return resultJson;
            }
        }
        return resultJson;
    }

    private JSONObject buildExamJson(UserHistory examResult) {
        JSONObject examJson = new JSONObject();
        try {
            // username comes from the app config, not from the item, so every entry carries the
            // same user. subjectID is read from getSequence, editionID from getStatus and answer
            // from getResult.
            examJson.put("username", AppConfig.getInstance().getString("username"));
            examJson.put("questionID", examResult.getQuestionId());
            examJson.put("subjectID", examResult.getSequence());
            examJson.put("editionID", examResult.getStatus());
            examJson.put("catalog", examResult.getCatalog());
            examJson.put("answer", examResult.getResult());
            examJson.put("createTime", examResult.getCreateTime());
        } catch (Exception x) {
            x.printStackTrace();
        }
        return examJson;
    }

    /** 构造提交成绩的请求参数 */
    public Map<String, String> buildParams() {
        if (config == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        String time = DateUtils.formatFullDateTime(new Date());
        String pkey = Crypto.digest(time + AppConfig.getInstance().getString("sign"));
        params.put("pkey", pkey);
        params.put("time", time);
        params.put("result", buildResultJson());
        params.put("appVersion", config.value);
        params.put("appkey", config.title);
        params.put("random", config.type);
        return params;
    }

    public String getSubmitUrl() {
        return baseUrl + "/ExamScore/add";
    }

    public JSONObject parseResponse(String responseStr) {
        if (!StringUtils.isNotEmpty(responseStr)) {
            return null;
        }
        try {
            // Any JSON body is returned as is, error codes included, so callers must check "code"
            // themselves. Null comes back only for an empty or malformed body.
            return new JSONObject(responseStr);
        } catch (JSONException x) {
            x.printStackTrace();
        }
        return null;
    }
}
