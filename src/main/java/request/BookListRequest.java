package request;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;

import crypto.Crypto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The listening books of one grade, subject and term: build() gives the signed GET URL; the caller
 * parses the answer (code, bookList).
 */
public class BookListRequest {
    private String baseUrl;
    private RequestParams config;
    private String grade;
    private String subject;
    private String term;

    public BookListRequest(String baseUrl, RequestParams config, String grade, String subject, String term) {
        this.baseUrl = baseUrl;
        this.config = config;
        this.grade = grade;
        this.subject = subject;
        this.term = term;
    }

    /** pkey covers grade, subject, term and time, then the sign value. */
    public String build() {
        Map<String, String> params = new HashMap<String, String>();
        String time = DateUtils.formatFullDateTime(new Date());
        params.put("grade", grade);
        params.put("subject", subject);
        params.put("term", term);
        params.put("time", time);
        params.put("pkey", Crypto.hash(grade + subject + term + time + AppConfig.getInstance().getString("sign")));
        params.put("appVersion", config.value);
        params.put("appkey", config.title);
        params.put("random", config.type);
        return StringUtils.buildUrl(baseUrl + "/listen/GetBookList", params);
    }
}
