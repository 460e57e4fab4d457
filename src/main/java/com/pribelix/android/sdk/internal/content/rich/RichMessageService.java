/*
 * Talks to the rich-inbox endpoints: it marks single messages deleted or read with a PUT, pages
 * through the inbox state with repeated GETs, and fetches one message as a RichMessage. Each call
 * builds its URL from the message id when there is one, the app key from Settings and the caller's
 * tracking id. Inbox sync is recursive: each response adds unseen notifications to one shared list
 * and, until the server reports synchronisation complete, the next request carries the returned
 * state hash. Results and failures go to caller-supplied callbacks, while the two mark calls
 * report nothing back and only log JSON or encoding errors.
 */
package com.pribelix.android.sdk.internal.content.rich;

import com.pribelix.android.sdk.internal.Utils;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpJSONResponseHandler;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.rich.RichMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RichMessageService {

    private Settings settings;
    private HttpClient httpClient;
    private PayloadBuilder payloadBuilder;

    public RichMessageService(HttpClient httpClient, PayloadBuilder payloadBuilder, Settings settings) {
        this.httpClient = httpClient;
        this.payloadBuilder = payloadBuilder;
        this.settings = settings;
    }

    /**
     * Sends a PUT of {"deleted": true} to the per-message URL; nothing is returned, so the caller
     * cannot tell whether the server accepted it.
     */
    public void deleteMessage(final long id, String trackingId) {
        try {
            String url = PribelixEndpoints.getRichInboxGetMessageUrl(id, settings.getAppKey(), trackingId);
            JSONObject param = new JSONObject();
            param.put("deleted", true);

            httpClient.httpPut(url, param);
        } catch (JSONException e) {
            Logger.e("OLRichLibrary: JSON Error in DeleteMessage: " + e);
        } catch (UnsupportedEncodingException e) {
            Logger.e("OLRichLibrary: Encoding Error in DeleteMessage: " + e);
        }
    }

    /**
     * Same request shape as deleteMessage, but the body is {"read": true}.
     */
    public void updateMessageReadStatus(final long id, String trackingId) {
        try {
            String url = PribelixEndpoints.getRichInboxGetMessageUrl(id, settings.getAppKey(), trackingId);
            JSONObject param = new JSONObject();
            param.put("read", true);

            httpClient.httpPut(url, param);
        } catch (JSONException e) {
            Logger.e("OLRichLibrary: JSON Error in UpdateMessageRead: " + e);
        } catch (UnsupportedEncodingException e) {
            Logger.e("OLRichLibrary: Encoding Error in UpdateMessageRead: " + e);
        }
    }

    /**
     * iterationCount counts the requests made so far in one sync, and notificationList is the
     * accumulator shared by every request in that sync; it must be non-null because add is called
     * on it directly.
     */
    public void richInboxGetState(final String stateHash, final int iterationCount, final ArrayList<JSONObject> notificationList, String trackingId,
                                         final GetMessagesResponseHandler handler) {
        try {
            String getStateUrl = PribelixEndpoints.getRichInboxGetMessageUrl(settings.getAppKey(), trackingId);
            Map<Object,Object> params = new HashMap<Object,Object>();
            params.put("stateHash", stateHash);
            // The state hash is sent as a request parameter together with the app key, tracking id
            // and timezone that the payload builder adds.
            payloadBuilder.insertAppKeyAndTrackingId(params);
            payloadBuilder.insertTimezone(params);
            httpClient.httpGet(getStateUrl, params, new HttpResponseHandler() {

                @Override
                public void onFailure(IOException e) {
                    Logger.e("OLRichLibrary: GetState Failure " + e + ": " + e);
                    if (handler != null) {
                        handler.onFailure("Failure occurred when fetching rich messages. Error: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String response, int statusCode) {
                    // A 304 is not treated as an error: it means nothing changed, and the handler
                    // gets onSuccess(null) instead of a list, so handlers must accept null.
                    if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        Logger.d("No new rich content from server");
                        if (handler != null) {
                            handler.onSuccess(null);
                        }
                    } else {
                        Logger.e("OLRichLibrary: GetState Error, code: " + statusCode + ", data: " + response);
                        if (handler != null) {
                            handler.onFailure("Error occurred while fetching rich messages. HTTP error code: " + statusCode + ", response: " + response);
                        }
                    }
                }

                @Override
                public void onResponse(String response) {
                    Logger.d("OLRichLibrary: GetState Success: " + response);
                    try {
                        JSONObject inboxObject = new JSONObject(response);
                        Logger.d("OLRichLibrary: Response String: " + inboxObject.getJSONArray("notification"));
                        JSONArray inboxArray = inboxObject.getJSONArray("notification");
                        Logger.d("OLRichLibrary: Array Length: " + inboxArray.length());
                        // If the server omits state_hash the previous hash is reused, and a
                        // missing synchronisation_complete counts as done, so a bare response ends
                        // the loop.
                        String newStateHash = inboxObject.optString("state_hash", stateHash);
                        boolean syncComplete = inboxObject.optBoolean("synchronisation_complete", true);

                        for (int i = 0; i < inboxArray.length(); i++) {
                            JSONObject object = inboxArray.getJSONObject(i);
                            // Duplicates are judged by id alone: the comparator returns 0 only for
                            // equal ids, and optLong gives 0 when id is absent, so two entries
                            // without an id also count as equal.
                            if (!Utils.collectionContains(notificationList, object, new Comparator<JSONObject>()
                                    {
                                        @Override
                                        public int compare(JSONObject json1, JSONObject json2)
                                        {
                                            return json1.optLong("id") == json2.optLong("id") ? 0 : -1;
                                        }
                                    }))
                            {
                                notificationList.add(object);
                            }
                        }
                        // Caps the loop: starting from 0, requests run with counts 0 through 21,
                        // so at most 22 requests happen before the list gathered so far is
                        // returned as a success.
                        if (syncComplete || iterationCount > 20) {
                            if (handler != null) {
                                handler.onSuccess(notificationList);
                            }
                        } else {
                            // Each follow-up request starts from inside this callback with the new
                            // hash and the same list, so the results of every page accumulate in
                            // one place.
                            richInboxGetState(newStateHash, iterationCount + 1, notificationList, trackingId, handler);
                        }
                    } catch (JSONException e) {
                        Logger.d("OLRichLibrary: GetState Success JSON Error: " + e);
                        if (handler != null) {
                            handler.onFailure("Error occurred while reading rich messages: " + e.getMessage());
                        }
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            // Only the URL building can raise this; it is logged and no handler callback fires.
            Logger.w("OLRichLibrary: GetState UnsupportedEncodingException: " + e);
        }
    }

    /**
     * Every path ends in a call on responseHandler, so it must be non-null; a positive messageDate
     * is written into the response JSON under created.
     */
    public void richMessageGet(final long messageId, final long messageDate, String trackingId, final RichReturnMessage responseHandler) {
        String messageUrl = null;
        try {
            messageUrl = PribelixEndpoints.getRichInboxGetMessageUrl(messageId, settings.getAppKey(), trackingId);
        } catch (UnsupportedEncodingException e) {
            Logger.e("Could not encode tracking id:" + e);
            responseHandler.onFail();
            return;
        }
        httpClient.httpGet(messageUrl, new HttpJSONResponseHandler() {

            @Override
            public void onFailure(IOException e) {
                Logger.e("OLRichLibrary: Get Rich Message Error: " + e);
                responseHandler.onFail();
            }

            @Override
            public void onError(String response, int statusCode) {
                Logger.e("OLRichLibrary: Get Rich Message Error, code:" + statusCode + ": data: " + response);
                responseHandler.onFail();
            }

            @Override
            public void onResponse(JSONObject response) {
                Logger.d("OLRichLibrary: GetOne Success: " + response);
                // A JSONException from either the RichMessage constructor or the put ends in
                // onFail rather than onSuccess.
                try {
                    RichMessage richMessage = new RichMessage(response);

                    if (messageDate > 0) {
                        response.put("created", messageDate);
                    }

                    responseHandler.onSuccess(richMessage);
                } catch (JSONException e) {
                    Logger.e("Json error in parsing rich message content response", e);
                    responseHandler.onFail();
                }
            }

			@Override
			public void onJsonException(JSONException e) {
				// A body that cannot be read as JSON is reported to the caller as a plain failure,
				// the same as network and HTTP errors.
				Logger.w("OLRichLibrary: Rich message get JSONException: " + e);
				responseHandler.onFail();
			}
        });
    }

}
