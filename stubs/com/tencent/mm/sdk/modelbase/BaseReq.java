package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk, not served): WeChat is not installed here.
 */
public abstract class BaseReq {
    public String transaction;
}
