/*
 * Plain holder of six public string fields, with no behavior.
 */
package com.belbeza.okhttp;

public class RequestParams {
    public String key;
    public String value;
    public String type;
    public String title;
    public String remark;

    public String extra;
}
