// Stand-in for the iFlytek MSC evaluation result (not served here): the result's XML text.
package com.iflytek.cloud;

public class EvaluatorResult {

    private final String xml;

    public EvaluatorResult(String xml) {
        this.xml = xml;
    }

    public String getResultString() {
        return xml;
    }
}
