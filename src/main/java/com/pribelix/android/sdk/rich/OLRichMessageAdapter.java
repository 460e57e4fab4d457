package com.pribelix.android.sdk.rich;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over the inbox's messages. RichMessageUtility refreshes it after each sync; the app
 * draws each message in getView.
 */
public abstract class OLRichMessageAdapter extends BaseAdapter {
    protected List<RichMessage> messages = new ArrayList<RichMessage>();

    public void refresh(List<RichMessage> messages) {
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public RichMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return messages.get(position).getMessageId();
    }
}
