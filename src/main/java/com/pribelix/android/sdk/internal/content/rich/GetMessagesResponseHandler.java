package com.pribelix.android.sdk.internal.content.rich;

import org.json.JSONObject;

import java.util.List;

/**
 * Result of an inbox state sync: the server's message entries, or null when the server has
 * nothing new (304).
 */
public interface GetMessagesResponseHandler {
    void onSuccess(List<JSONObject> messages);

    void onFailure(String errorMessage);
}
