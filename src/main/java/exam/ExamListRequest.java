/*
 * Fetches the questions of one catalog entry for an edition and user and turns them into
 * UserHistory items with their answer choices. fetchExamList builds a new signed parameter map on
 * each call and posts it to the list endpoint. parseExamList maps each element of "ExamList" onto
 * a UserHistory, building choices by question type. Every failure, and an empty list, returns
 * null.
 */
package exam;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;

import security.Crypto;
import app.study.Choice;
import app.study.UserHistory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取试题列表请求封装
 */
public class ExamListRequest {
    private RequestParams config;
    private String catalog;
    private String editionId;
    private String username;
    private String baseUrl;

    public ExamListRequest(String baseUrl, RequestParams config, String username,String catalog,String editionId) {
        this.config = config;
        this.catalog = catalog;
        this.editionId = editionId;
        this.username = username;
        this.baseUrl = baseUrl;
    }

    private Map<String, String> buildParams() {
        if (config == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        String time = DateUtils.formatFullDateTime(new Date());
        // The digest covers only time and sign; editionId, catalog and username are sent but are
        // not part of it.
        String pkey = Crypto.digest(time + AppConfig.getInstance().getString("sign"));


        params.put("time",time);
        params.put("editionId", editionId);
        params.put("catalog", catalog);
        params.put("username", username);
        params.put("pkey", pkey);

        params.put("appVersion", config.value);
        params.put("appkey",config.title);
        params.put("random", config.type);
        return params;
    }

    public String fetchExamList() {
        Map<String, String> params = buildParams();
        String url = baseUrl + "/exam/GetList";
        return StringUtils.request(url, params);
    }

    /**
     * 解析响应，返回题目列表
     */
    public List<UserHistory> parseExamList(String body) {
        if (!StringUtils.isNotEmpty(body)) {
            return null;
        }
        try {
            JSONObject top = new JSONObject(body);
            // A non-200 or missing code, a missing "ExamList" or an empty array all end in null. A
            // non-object element throws ClassCastException, which is not caught here and
            // propagates.
            if (top.optString("code").equals("200")) {
                JSONArray data = top.getJSONArray("ExamList");
                if (data != null) {
                    int total = data.length();
                    if (total > 0) {
                        List<UserHistory> userHistoryList = new ArrayList<UserHistory>();
                        for (int i = 0; i < total; i++) {
                            JSONObject object = (JSONObject) data.get(i);
                            UserHistory userHistory = new UserHistory();
                            List<Choice> choices = new ArrayList<Choice>();
                            userHistory.setQuestionId(object.optString("id"));
                            // The question text is stored through setAnswer. Only the first "右图"
                            // is replaced with "下图", so text containing it twice keeps the second
                            // occurrence.
                            String answer = object.optString("question");
                            if (answer.contains("右图")) {
                                userHistory.setAnswer(answer.replaceFirst("右图", "下图"));
                            } else {
                                userHistory.setAnswer(answer);
                            }
                            // JSON fields land in setters whose names differ from the keys:
                            // question_pic goes to editionId and question_type to timesAnswered.
                            // Code reading these items must use the matching getters.
                            userHistory.setEditionId(object.optString("question_pic"));
                            int questionType = object.optInt("question_type");
                            userHistory.setTimesAnswered(questionType);
                            // Type 1 adds one Choice per non-empty option, keeping the a–d order.
                            // For example, a, b and d filled with c empty gives three choices: a,
                            // b, d.
                            if (questionType == 1) {
                                String question_a = object.optString("question_a");
                                if (StringUtils.isNotEmpty(question_a)) {
                                    Choice choice_a = new Choice();
                                    choice_a.setText(question_a);
                                    choices.add(choice_a);
                                }
                                String question_b = object.optString("question_b");
                                if (StringUtils.isNotEmpty(question_b)) {
                                    Choice choice_b = new Choice();
                                    choice_b.setText(question_b);
                                    choices.add(choice_b);
                                }

                                String question_c = object.optString("question_c");
                                if (StringUtils.isNotEmpty(question_c)) {
                                    Choice choice_c = new Choice();
                                    choice_c.setText(question_c);
                                    choices.add(choice_c);
                                }

                                String question_d = object.optString("question_d");
                                if (StringUtils.isNotEmpty(question_d)) {
                                    Choice choice_d = new Choice();
                                    choice_d.setText(question_d);
                                    choices.add(choice_d);
                                }
                            } else if (questionType == 2) {
                                Choice choice_a = new Choice();
                                choice_a.setText("√");
                                choices.add(choice_a);

                                Choice choice_b = new Choice();
                                choice_b.setText("×");
                                choices.add(choice_b);
                            }
                            userHistory.setChoices(choices);
                            // answer goes to chapterName, answer_pic to sectionName and analysis
                            // to bookName.
                            userHistory.setChapterName(object.optString("answer"));
                            userHistory.setSectionName(object.optString("answer_pic"));
                            userHistory.setCatalog(object.optString("catalog"));
                            userHistory.setBookName(object.optString("analysis"));
                            // Every parsed item gets result 2. ExamScoreRequest later sends
                            // getResult as the "answer" field, so the value stays 2 unless it is
                            // set again in between.
                            userHistory.setResult(2);
                            userHistoryList.add(userHistory);
                        }
                        return userHistoryList;
                    }
                }
            } else {
                top.getString("msg");
            }
        } catch (JSONException x) {
            x.printStackTrace();
        }
        return null;
    }

}
