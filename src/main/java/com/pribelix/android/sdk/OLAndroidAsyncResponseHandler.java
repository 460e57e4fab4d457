package com.pribelix.android.sdk;

/**
 * Receives the result of an asynchronous library call. Each call reports through one of the
 * onSuccess forms, so a caller overrides the one it needs.
 */
public abstract class OLAndroidAsyncResponseHandler {

    public void onSuccess(String response) {
    }

    public void onSuccess(OLSplitTestReturnObject splitTestReturnObject) {
    }
}
