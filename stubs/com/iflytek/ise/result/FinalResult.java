// Stand-in for the iFlytek ISE sample's result model (not served here): a plain-level result, its
// return code and total score (0 to 5).
package com.iflytek.ise.result;

public class FinalResult {
    public int ret;
    public float total_score_f;
}
