package com.pribelix.android.sdk.internal.content.rich;

import com.pribelix.android.sdk.rich.RichMessage;

/**
 * Result of fetching one rich message.
 */
public interface RichReturnMessage {
    void onSuccess(RichMessage richMessage);

    void onFail();
}
