package com.belbeza.okhttp;

/**
 * The top-level name callers import for ResponseCallback.StringCallback.
 */
public abstract class StringCallback extends ResponseCallback.StringCallback {
}
