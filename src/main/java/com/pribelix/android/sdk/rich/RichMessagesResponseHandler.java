package com.pribelix.android.sdk.rich;

import java.util.List;

/**
 * Result of RichMessageUtility.getMessagesFromPribelix: the inbox's messages, or why they could
 * not be had.
 */
public interface RichMessagesResponseHandler {
    void onSuccess(List<RichMessage> messages);

    void onFailure(String errorMessage);
}
