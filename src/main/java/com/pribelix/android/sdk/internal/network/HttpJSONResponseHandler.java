package com.pribelix.android.sdk.internal.network;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Like HttpResponseHandler, but a 2xx body is parsed as a JSON object first; a body that does
 * not parse goes to onJsonException.
 */
public interface HttpJSONResponseHandler {
    void onResponse(JSONObject response);

    void onError(String response, int statusCode);

    void onFailure(IOException e);

    void onJsonException(JSONException e);
}
