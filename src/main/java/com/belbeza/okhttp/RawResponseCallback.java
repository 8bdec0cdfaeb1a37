package com.belbeza.okhttp;

/**
 * The top-level name callers import for ResponseCallback.RawResponseCallback.
 */
public abstract class RawResponseCallback extends ResponseCallback.RawResponseCallback {
}
