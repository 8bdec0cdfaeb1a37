package pay;

import java.util.Map;

/**
 * The result map of an Alipay payment (PayTask.payV2): resultStatus "9000" means paid.
 */
public class PayResult {

    protected final String resultStatus;
    protected final String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
        result = rawResult == null ? null : rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
