/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (the result
 * of a Play services call, delivered later). Only the members the project uses. The stand-in's
 * calls finish at once; the result still reaches its callback on the main thread, as Play
 * services delivers it.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
