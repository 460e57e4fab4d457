package com.pribelix.android.sdk.rich;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.internal.config.ConfigService;
import com.pribelix.android.sdk.internal.content.rich.DatabaseHandler;
import com.pribelix.android.sdk.internal.content.rich.GetMessagesResponseHandler;
import com.pribelix.android.sdk.internal.content.rich.RichInboxInfo;
import com.pribelix.android.sdk.internal.content.rich.RichMessageService;
import com.pribelix.android.sdk.internal.content.rich.RichReturnMessage;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.rich.view.ImageCache;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the Rich Inbox with the server and reads and writes the local message database. Each
 * database access opens and closes its own DatabaseHandler.
 */
public class RichMessageUtility {

    protected Context context;
    protected RichInboxInfo richInboxInfo;
    protected Settings settings;
    protected RichMessageService richMessageService;
    protected OLRichMessageAdapter richMessageAdapter;
    protected ConfigService configService;
    /**
     * One worker thread runs syncs one after another. trackingIdFromLastSync is read and written
     * only on that thread.
     */
    private final ExecutorService syncService = Executors.newFixedThreadPool(1);
    private String trackingIdFromLastSync;

    protected RichMessageUtility() {
    }

    public RichMessageUtility(final Context context) {
        this.context = context;

        this.settings = Settings.getInstance(context);
        this.richInboxInfo = new RichInboxInfo(context, this.settings);
        this.richMessageService = new RichMessageService(HttpClient.getInstance(context), PayloadBuilder.getInstance(settings), settings);
        this.configService = ConfigService.getInstance(settings, HttpClient.getInstance(context));
    }

    /**
     * Obtains Rich Inbox messages from Pribelix and completes handling them on a background thread.
     *
     * @param responseHandler callback for the result of the request which includes a list of RichMessages
     */
    public void getMessagesFromPribelix(final RichMessagesResponseHandler responseHandler) {

        // The tracking id is read on the caller's thread at call time, so a later change does not
        // affect a sync that is already queued.
        final String trackingId = settings.getTrackingId();
        syncService.execute(new Runnable() {
            @Override
            public void run() {

                getMessagesFromPribeLixAsync(responseHandler, trackingId);
            }
        });
    }

    /**
     * True only when the last completed sync used the same tracking id and finished less than
     * sync_time_limit_s seconds ago (default 60). Elapsed time is truncated to whole seconds, so
     * 59.9 s counts as 59 < 60.
     */
    protected boolean isReturningLocalDatabaseResult(final String trackingId) {

        boolean result = false;

        // trackingIdFromLastSync is null until the first sync completes, so the first call always
        // goes to the server.
        if (trackingId.equals(trackingIdFromLastSync)) {
            Date lastSyncDate = settings.getRichInboxSyncDate();
            if (lastSyncDate != null) {
                long syncTimeLimit = configService.integerValue(ConfigService.ConfigServiceType.RICH_INBOX, "sync_time_limit_s", 60);
                if ((new Date().getTime() - lastSyncDate.getTime()) / 1000 < syncTimeLimit) {
                    result = true;
                }
            }
        }

        return result;
    }

    private void getMessagesFromPribeLixAsync(final RichMessagesResponseHandler responseHandler, final String trackingId) {

        // If within time limit, return local database result and bail out of thread
        if (isReturningLocalDatabaseResult(trackingId)) {
            if (responseHandler != null) {
                DatabaseHandler handler = new DatabaseHandler(this.context);
                final List<RichMessage> richMessages = handler.getAllMessages(trackingId);
                handler.close();
                // Cached results are delivered on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        responseHandler.onSuccess(richMessages);
                    }
                });
            }
            return;
        }

        // Wait on inner thread for Rich Messages to be downloaded to ensure that messages are available when the last callback is returned.
        final CountDownLatch syncLatch = new CountDownLatch(1);

        // The hash is taken over the local messages for this tracking id and sent with the state
        // request.
        String hash = getTableHash(trackingId);
        Logger.d("DB Hash is: " + hash);
        richMessageService.richInboxGetState(hash, 0, new ArrayList<JSONObject>(), trackingId, new GetMessagesResponseHandler() {
            @Override
            public void onSuccess(final List<JSONObject> messages) {

                // Use a new DatabaseHandler for this thread and close connection when done.
                final DatabaseHandler handler = new DatabaseHandler(context);
                try {
                    if (messages == null) {
                        if (responseHandler != null) {
                            // For a null message list, local messages are returned on the
                            // callback's own thread, not posted to the main thread.
                            responseHandler.onSuccess(handler.getAllMessages(trackingId));
                        }
                        syncLatch.countDown();
                        return;
                    }

                    // This must run before the loop, because handleMessageFromServer reads
                    // remoteIds and writes flaggedDeletions.
                    initialiseWait(handler);

                    // The count is one per server message. A message counts down immediately
                    // unless it starts a download, and in that case onFail or onSuccess counts it
                    // down. An empty list gives a count of 0, so the waits below return at once.
                    final CountDownLatch messageDownloadLatch = new CountDownLatch(messages.size());

                    for (final JSONObject message : messages) {
                        handleMessageFromServer(handler, message, messageDownloadLatch);
                    }

                    // Clean up local messages the server no longer returns
                    for (long messageId : remoteIds) {
                        handler.deleteMessage(handler.getMessageUsingRemoteId(messageId, trackingId));
                    }

                    if (richMessageAdapter != null) {
                        richMessageAdapter.refresh(handler.getAllMessages(trackingId));
                        richMessageAdapter.notifyDataSetChanged();
                    }

                    if (responseHandler != null) {
                        // On the main thread, wait in the background and deliver the result from onPostExecute so the callback still runs on the main thread.
                        if (Looper.getMainLooper().equals(Looper.myLooper())) {
                            AsyncTask<Void, Void, Integer> async = new AsyncTask<Void, Void, Integer>() {
                                @Override
                                protected void onPostExecute(Integer result) {
                                    super.onPostExecute(result);
                                    DatabaseHandler handler = new DatabaseHandler(context);
                                    responseHandler.onSuccess(handler.getAllMessages(trackingId));
                                    handler.close();
                                    syncLatch.countDown();
                                }

                                @Override
                                protected Integer doInBackground(Void... arg0) {
                                    try {
                                        // Waits at most 30 seconds. After that the callback gets
                                        // whatever has been stored so far.
                                        messageDownloadLatch.await(30, TimeUnit.SECONDS);
                                    } catch (InterruptedException e) {
                                        // Ignore
                                    }
                                    return 0;
                                }
                            };
                            // From Honeycomb on, execute() runs AsyncTasks serially. The thread
                            // pool keeps this 30-second wait from holding up other tasks.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            } else {
                                async.execute(new Void[0]);
                            }
                        } else {
                            try {
                                messageDownloadLatch.await(30, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                // Ignore
                            }

                            // A fresh handler reads the rows that the download callbacks wrote
                            // through their own handlers.
                            DatabaseHandler latestHandler = new DatabaseHandler(context);
                            responseHandler.onSuccess(latestHandler.getAllMessages(trackingId));
                            latestHandler.close();
                            syncLatch.countDown();
                        }

                    } else {
                        syncLatch.countDown();
                    }

                    // Records the ids deleted on the server during this sync.
                    richInboxInfo.setFlaggedDeletions(flaggedDeletions, trackingId);
                } finally {
                    handler.close();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (responseHandler != null) {
                    responseHandler.onFailure(errorMsg);
                }
                syncLatch.countDown();
            }

            private List<Long> remoteIds;

            private JSONObject flaggedDeletions;

            private void initialiseWait(DatabaseHandler handler) {
                this.remoteIds = handler.getAllRemoteIds(trackingId);
                this.flaggedDeletions = new JSONObject();
            }

            private void handleMessageFromServer(final DatabaseHandler handler, final JSONObject message, final CountDownLatch messageDownloadLatch) {
                try {
                    long messageId = message.getLong("id");
                    RichMessage richMessage = handler.getMessageUsingRemoteId(messageId, trackingId);

                    boolean fullDownloadRequested = false;
                    if (richMessage == null) {
                        // A message that is unknown locally but flagged for deletion is deleted on
                        // the server instead of being downloaded, and it is not counted as
                        // downloading.
                        if (richInboxInfo.isFlaggedForDeletion(messageId, trackingId)) {
                            richMessageService.deleteMessage(messageId, trackingId);
                            flaggedDeletions.put(Long.toString(messageId), true);
                        } else {
                            fullDownloadRequested = true;
                            richMessageService.richMessageGet(messageId, message.optLong("delivered_at", -1L), trackingId, new RichReturnMessage() {
                                @Override
                                public void onFail() {
                                    messageDownloadLatch.countDown();
                                }

                                @Override
                                public void onSuccess(RichMessage richMessage) {
                                    DatabaseHandler handler = new DatabaseHandler(context);
                                    try {
                                        handler.addMessage(richMessage, trackingId);
                                        if (richMessageAdapter != null) {
                                            richMessageAdapter.refresh(handler.getAllMessages(trackingId));
                                            richMessageAdapter.notifyDataSetChanged();
                                        }
                                    } finally {
                                        handler.close();
                                        // Counted down once the message is stored, so the waiter reads it
                                        messageDownloadLatch.countDown();
                                    }
                                }
                            });
                        }
                    } else {
                        // Long.valueOf makes this call remove(Object). A primitive long would not
                        // match remove(int index).
                        remoteIds.remove(Long.valueOf(richMessage.getMessageId()));

                        // A server-side read flag marks the local copy read. If only the local
                        // copy is read, the read status is pushed to the server.
                        if (message.getInt("read") != 0) {
                            handler.setMessageAsRead(richMessage);
                        } else if (richMessage.isReadStatus()) {
                            richMessageService.updateMessageReadStatus(messageId, trackingId);
                        }
                    }
                    if (!fullDownloadRequested) {
                        messageDownloadLatch.countDown();
                    }
                } catch (JSONException ex) {
                    Logger.e("OLRichLibrary: JSON Error in GetState: " + ex);
                }
            }
        });
        try {
            syncLatch.await();
        } catch (InterruptedException e) {
            Logger.w("InterruptedException thrown when getting rich inbox state:" + e);
        }

        // This runs after failures as well as successes, so a failed sync also suppresses server
        // requests until the time limit passes.
        settings.setRichInboxSyncDate(new Date());
        this.trackingIdFromLastSync = trackingId;
    }

    /**
     * Marks a rich message as read, on the server and locally, and registers a read event.
     *
     * @param source      Source of the rich message, to be used as part of the tag in a description on the event log
     * @param richMessage Rich Message to change the read-status of
     */
    public void openMessage(String source, RichMessage richMessage) {

        openMessage(richMessage, source, null);
    }

    /**
     * Marks a rich message as read, on the server and locally, and registers a read event for the given device.
     *
     * @param richMessage Rich Message to change the read-status of
     * @param deviceId    device the read event is registered for
     */
    public void openMessage(RichMessage richMessage, String deviceId) {

        openMessage(richMessage, null, deviceId);
    }

    /**
     * The read status is checked before the local update, so the first open is labelled "Read" and
     * later opens "Re-Read". A source of "Inbox" gives "Rich Inbox Message Opened". A null source
     * gives "Rich  Message Opened" with two spaces.
     */
    private void openMessage(RichMessage richMessage, String source, String deviceId) {
        richMessageService.updateMessageReadStatus(richMessage.getMessageId(), settings.getTrackingId());

        source = source == null ? "" : source;

        String label = "Read";
        String tag = "Rich " + source + " Message Opened";

        if (richMessage.isReadStatus()) {
            label = "Re-Read";
            tag = "Rich " + source + " Message Re-Read";
        }
        if (deviceId == null) {
            OlAndroidLibrary.getInstance(context).registerAppEvent(
                    label,
                    tag,
                    richMessage.getPhash());
        } else {
            OlAndroidLibrary.getInstance(context).registerAppEventForDevice(
                    deviceId,
                    label,
                    tag,
                    richMessage.getPhash());
        }
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        int rowsUpdated = databaseHandler.setMessageAsRead(richMessage);
        databaseHandler.close();
        // The in-memory flag changes only when the database row was actually updated.
        if (rowsUpdated > 0) {
            richMessage.setIsReadStatus(true);
        }
    }

    /**
     * Returns a Rich Inbox message from the local database.
     * localDbId is the index of the RichMessage record
     * which can be obtained by calling richMessage.getLocalDbId() on the message you wish to retrieve.
     *
     * @param localDbId Local id reference for the rich message
     * @return a rich message object
     */
    public RichMessage getMessageForDisplay(int localDbId) {

        DatabaseHandler databaseHandler = new DatabaseHandler(this.context);
        RichMessage message = databaseHandler.getMessage(localDbId);
        databaseHandler.close();
        return message;
    }

    /**
     * Returns a List of Rich Inbox messages from local database
     *
     * @return list of rich messages
     */
    public List<RichMessage> getAll() {
        DatabaseHandler handler = new DatabaseHandler(context);
        List<RichMessage> richMessages = handler.getAllMessages(settings.getTrackingId());
        handler.close();
        return richMessages;
    }

    private String getTableHash(String trackingId) {

        DatabaseHandler handler = new DatabaseHandler(context);
        // Hashes the JSON text of the local state, so any change in that text changes the hash.
        JSONObject jsonObject = handler.getAllForHash(trackingId);
        handler.close();

        Logger.d("OLRichLibrary: GetState JSON String: " + jsonObject.toString());
        return md5(jsonObject.toString());
    }

    /**
     * Returns the number of messages in the user's Rich Messages Inbox that are unread.
     *
     * @return number of messages
     */
    public int getUnreadCount() {
        DatabaseHandler handler = new DatabaseHandler(context);
        int unreadCount = handler.getUnreadCount(settings.getTrackingId());
        handler.close();
        return unreadCount;
    }

    /**
     * Gets the image for a given RichMessage either from the ImageCache In Memory or from the SQLite local database
     *
     * @param richMessage An RichMessage
     * @return the image that matched the RichMessage
     */
    public Bitmap getImageForMessage(RichMessage richMessage) {

        Bitmap bitmap = null;

        if (richMessage == null) {
            Logger.w("Can't retrieve an image for a null message!");
        } else if (richMessage.getCardImageUrl() != null && !"".equals(richMessage.getCardImageUrl())) {
            // The memory cache is checked first, and the database only on a miss.
            bitmap = ImageCache.getBitmapFromMemCache(richMessage.getCardImageUrl());
            if (bitmap == null) {
                DatabaseHandler databaseHandler = new DatabaseHandler(context);
                try {
                    bitmap = databaseHandler.loadImageForMessage(richMessage);
                } finally {
                    databaseHandler.close();
                }
            }
        }

        return bitmap;
    }

    /**
     * Saves an image for a particular RichMessage in both the SQLite database and the memory cache
     *
     * @param richMessage RichMessage the image belongs to
     * @param bitmap      bitmap which is its thumbnail
     */
    public void saveImageForMessage(RichMessage richMessage, Bitmap bitmap) {

        if (richMessage == null) {
            Logger.w("Can't add an image to a null message!");
        } else if (bitmap == null) {
            Logger.w("Can't add a null image to a message!");
        } else if (richMessage.getCardImageUrl() != null && !"".equals(richMessage.getCardImageUrl())) {
            DatabaseHandler databaseHandler = new DatabaseHandler(context);
            try {
                databaseHandler.addImageToMessage(richMessage, bitmap);
                ImageCache.addBitmapToMemoryCache(richMessage.getCardImageUrl(), bitmap);
            } finally {
                databaseHandler.close();
            }
        }
    }

    /*
     * Utility method to generate an MD5 hash of the local database state, sent along when
     * requesting the inbox state
     */
    private String md5(String _toConvert) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(_toConvert.getBytes());
            byte[] messageDigest = digest.digest();
            // Two hex digits per byte, so 16 digest bytes give 32 characters.
            StringBuilder hexString = new StringBuilder(messageDigest.length << 1);
            for (byte aMessageDigest : messageDigest) {
                // Each nibble is written separately so leading zeros are kept, and byte 0x0A gives
                // "0a".
                hexString.append(Character.forDigit((aMessageDigest & 0xf0) >> 4, 16));
                hexString.append(Character.forDigit(aMessageDigest & 0x0f, 16));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.e("OLRichLibrary: Error Generating MD5: " + e);
            return null;
        }
    }
}
