package com.pribelix.android.sdk.internal.network;

import java.io.IOException;

/**
 * Result of one request: the body of a 2xx answer, the body and status of any other answer
 * (304 included), or the transport failure.
 */
public interface HttpResponseHandler {
    void onResponse(String response);

    void onError(String response, int statusCode);

    void onFailure(IOException e);
}
