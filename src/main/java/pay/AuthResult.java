package pay;

import java.util.Map;

/**
 * The result map of an Alipay authorisation: resultStatus, and result_code among the
 * "key=value&..." fields of result ("200" means granted).
 */
public class AuthResult extends PayResult {

    private String resultCode;

    /** removeBrackets: the values in result are quoted, as in result_code="200". */
    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        super(rawResult);
        if (result == null) {
            return;
        }
        for (String field : result.split("&")) {
            if (field.startsWith("result_code=")) {
                resultCode = field.substring("result_code=".length());
                if (removeBrackets && resultCode.startsWith("\"") && resultCode.endsWith("\"")) {
                    resultCode = resultCode.substring(1, resultCode.length() - 1);
                }
            }
        }
    }

    public String getResultCode() {
        return resultCode;
    }
}
