package com.pribelix.android.sdk.internal.content.rich;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.rich.RichMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purpose of this class is to manage the lifecycle of the DB used to store
 * the rich message data.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // When changing the database version, make sure you append the converted version to the end of the versions enum
    private enum RichInboxDatabaseVersion {
        /**
         * fromInt maps stored numbers to these constants, so each new version needs both a
         * constant here and a case in fromInt.
         */
        VERSION_UNKNOWN(-1), VERSION_1(1), VERSION_2(2), VERSION_3(3), VERSION_4(4), VERSION_5(5);

        public int versionNumber;

        RichInboxDatabaseVersion(int versionNumber) {
            this.versionNumber = versionNumber;
        }

        /**
         * Any number without a case, such as 0, 6 or a negative value, maps to VERSION_UNKNOWN,
         * which onUpgrade treats like an old version.
         */
        public static RichInboxDatabaseVersion fromInt(int version) {
            switch (version) {
                case 1:
                    return VERSION_1;
                case 2:
                    return VERSION_2;
                case 3:
                    return VERSION_3;
                case 4:
                    return VERSION_4;
                case 5:
                    return VERSION_5;
                default:
                    return VERSION_UNKNOWN;
            }
        }
    }

    // This will be the current version which will be used to save, query and update data
    private static final RichInboxDatabaseVersion DATABASE_VERSION_CURRENT = RichInboxDatabaseVersion.VERSION_5;
    static final private String DATABASE_NAME = "rich_message_database";

    static final private String COLUMN_ID = "id";
    static final private String COLUMN_TRACKING_ID = "tracking_id";
    static final private String COLUMN_SUBJECT_LINE = "subject_line";
    static final private String COLUMN_CONTENT = "content";
    static final private String COLUMN_BUTTON_LABEL = "button_label";
    static final private String COLUMN_BUTTON_URL = "button_url";
    static final private String COLUMN_CARD_IMAGE_URL = "card_image_url";
    static final private String COLUMN_CARD_BG_COLOR = "card_background_color";
    static final private String COLUMN_CARD_FG_COLOR = "card_foreground_color";
    static final private String COLUMN_REMOTE_MESSAGE_ID = "remote_message_id";
    static final private String COLUMN_PHASH = "phash";
    static final private String COLUMN_IS_READ = "read_state";
    static final private String COLUMN_EXPIRES = "expire_at";
    static final private String COLUMN_CREATED_AT = "created_at";
    static final private String COLUMN_CARD_IMAGE = "card_image";
    static final private String COLUMN_METADATA = "metadata";

    static final private String TABELE_MESSAGES = "messages";

    /**
     * The order of these columns fixes the cursor indices read in getRichMessageFromDB. For
     * example, index 9 is remote_message_id and index 15 is metadata. Reordering this array
     * changes what each index reads.
     */
    static final private String[] COLUMN_NAMES = {
            COLUMN_ID, COLUMN_TRACKING_ID, COLUMN_SUBJECT_LINE, COLUMN_CONTENT, COLUMN_BUTTON_LABEL, COLUMN_BUTTON_URL,
            COLUMN_CARD_IMAGE_URL, COLUMN_CARD_BG_COLOR, COLUMN_CARD_FG_COLOR, COLUMN_REMOTE_MESSAGE_ID, COLUMN_PHASH,
            COLUMN_IS_READ, COLUMN_EXPIRES, COLUMN_CREATED_AT, COLUMN_CARD_IMAGE, COLUMN_METADATA
    };

    public DatabaseHandler(Context context) {
        // SQLiteOpenHelper compares the version stored in the file with 5. It calls onCreate for a
        // new file, onUpgrade for a lower number and onDowngrade for a higher one.
        super(context, DATABASE_NAME, null, DATABASE_VERSION_CURRENT.versionNumber);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is an INTEGER PRIMARY KEY, so SQLite fills it in on insert. That value is the local
        // DB id used by the lookups, updates and deletes below.
        String createMessagesQuery = "CREATE TABLE IF NOT EXISTS " + TABELE_MESSAGES + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY," + COLUMN_TRACKING_ID + " TEXT," + COLUMN_SUBJECT_LINE + " TEXT,"
                + COLUMN_CONTENT + " TEXT," + COLUMN_BUTTON_LABEL + " TEXT," + COLUMN_BUTTON_URL + " TEXT,"
                + COLUMN_CARD_IMAGE_URL + " TEXT," + COLUMN_CARD_BG_COLOR + " TEXT," + COLUMN_CARD_FG_COLOR + " TEXT,"
                + COLUMN_REMOTE_MESSAGE_ID + " INTEGER," + COLUMN_PHASH + " TEXT," + COLUMN_IS_READ + " INTEGER,"
                + COLUMN_EXPIRES + " INTEGER," + COLUMN_CREATED_AT + " INTEGER," + COLUMN_CARD_IMAGE + " BLOB,"
                + COLUMN_METADATA + " TEXT" + ")";
        db.execSQL(createMessagesQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        //We can ignore the new version number since it should be the current version

        RichInboxDatabaseVersion oldVersionEnum = RichInboxDatabaseVersion.fromInt(oldVersion);
        Logger.d("Upgrading Rich Inbox database from " + oldVersion + " to version " + newVersion);

        // The cases have no break on purpose, so every older or unknown version runs each step
        // from its own level up to the current one. A new version's step goes under the previous
        // current version's case, so both older and current databases reach it.
        switch (oldVersionEnum) {
            case VERSION_UNKNOWN:
            case VERSION_1:
            case VERSION_2:
            case VERSION_3:
            case VERSION_4:
                upgradeToVersion5(db);
            case VERSION_5:
                // This is the current version - No upgrade steps are needed since this is the current version.
        }
    }

    /**
     * This step drops the table and recreates it, so stored messages and images are discarded
     * rather than converted.
     */
    private void upgradeToVersion5(SQLiteDatabase db) {
        dropTables(db);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.d("Downgrading Rich Inbox database from " + oldVersion + " to version " + newVersion);
        // A downgrade also discards all stored messages and recreates the current schema.
        dropTables(db);
        onCreate(db);
    }

    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABELE_MESSAGES);
    }

    /**
     * Use this method to add an image to a rich message to the local database
     *
     * @param richMessage
     * @param bitmap
     */
    public void addImageToMessage(RichMessage richMessage, Bitmap bitmap) {
        SQLiteDatabase db = this.getWritableDatabase();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 70 for this format.
        bitmap.compress(Bitmap.CompressFormat.PNG, 70, baos);

        ContentValues values = new ContentValues();
        values.put(COLUMN_CARD_IMAGE, baos.toByteArray());

        // Every method closes the database after its single operation, so each call opens it
        // again.
        if (db != null) {
            // If no row has this local id, nothing is written and nothing is reported.
            db.update(TABELE_MESSAGES, values, COLUMN_ID + " = ?", new String[]{String.valueOf(richMessage.getLocalDbId())});
            db.close();
        }
    }

    /**
     * Use this method to load an image from the database if it exists, or return null if none is found
     */
    public Bitmap loadImageForMessage(RichMessage richMessage) {

        Bitmap decodedImage = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        if (db != null) {
            try {
                cursor = db.query(TABELE_MESSAGES, new String[]{COLUMN_CARD_IMAGE}, COLUMN_ID + "=?", new String[]{String.valueOf(richMessage.getLocalDbId())}, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    byte[] imageBlob = cursor.getBlob(0);
                    if (imageBlob != null) {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A mutable bitmap lets callers draw on the returned image.
                            // Undecodable bytes leave decodedImage null, as does an empty column.
                            options.inMutable = true;
                            decodedImage = BitmapFactory.decodeByteArray(imageBlob, 0, imageBlob.length, options);
                        } catch (Exception e) {
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                // The database is closed whether the query succeeded or threw.
                db.close();
            }
        }

        return decodedImage;
    }

    /**
     * Use this method to add a message to the local database
     *
     * @param richMessage
     * @param trackingId
     */
    public void addMessage(RichMessage richMessage, String trackingId) {

        if (richMessage == null) {
            Logger.w("Attempted to add a null message to the database!");
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        // Times are stored as whole seconds, and the remainder is dropped. For example, 90500 ms
        // is stored as 90. getRichMessageFromDB reads these back with getInt, so values above
        // 2147483647 seconds do not survive the round trip.
        long createdAtInSeconds = richMessage.getCreatedAt() / 1000L;
        long expiryTimeInSeconds = richMessage.getExpiry() / 1000L;

        ContentValues values = new ContentValues();
        values.put(COLUMN_TRACKING_ID, trackingId);
        values.put(COLUMN_SUBJECT_LINE, richMessage.getSubjectLine());
        values.put(COLUMN_CONTENT, richMessage.getContentHtml());
        values.put(COLUMN_BUTTON_LABEL, richMessage.getCtaButtonText());
        values.put(COLUMN_BUTTON_URL, richMessage.getCtaButtonUrl());
        values.put(COLUMN_CARD_IMAGE_URL, richMessage.getCardImageUrl());
        values.put(COLUMN_CARD_BG_COLOR, richMessage.getCardBackgroundColour());
        values.put(COLUMN_CARD_FG_COLOR, richMessage.getCardForegroundColour());
        values.put(COLUMN_REMOTE_MESSAGE_ID, richMessage.getMessageId());
        values.put(COLUMN_PHASH, richMessage.getPhash());
        // Every newly inserted message starts unread.
        values.put(COLUMN_IS_READ, 0); //False by default
        values.put(COLUMN_CREATED_AT, createdAtInSeconds);
        values.put(COLUMN_EXPIRES, expiryTimeInSeconds);
        // Without metadata the column stays NULL, which getRichMessageFromDB turns back into a
        // null JSONObject.
        if (richMessage.getMetadata() != null) {
            values.put(COLUMN_METADATA, richMessage.getMetadata().toString());
        }

        if (db != null) {
            // Each call inserts a new row with a new id. Nothing here matches an existing row by
            // remote id, so adding the same message twice stores it twice.
            db.insert(TABELE_MESSAGES, null, values);
            db.close();
        }
    }

    /**
     * Use this method to take a local DB ID and return the data for the relevant message
     * @param localDbId the ID for the message in this local DB
     * @return returns a rich message object corresponding to the ID supplied
     */
    public RichMessage getMessage(int localDbId) {
        RichMessage richMessage = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        if (db != null) {
            try {
                // The result is null when no row has this id or when its metadata is not valid
                // JSON.
                cursor = db.query(TABELE_MESSAGES, COLUMN_NAMES, COLUMN_ID + "=?", new String[]{String.valueOf(localDbId)}, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    richMessage = getRichMessageFromDB(cursor);
                }
            } catch (JSONException e) {
                Logger.e("Malformed json:" + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        }

        return richMessage;
    }

    /**
     * Use this method to find the local DB ID for a message which has the matching remote ID, and then return that message
     * @param remoteId the remote id for this message
     * @param trackingId the tracking id associated with the user that this message was delivered to
     * @return a RichMessage object corresponding to this remoteID
     */
    public RichMessage getMessageUsingRemoteId(long remoteId, String trackingId) {
        RichMessage richMessage = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        if (db != null) {
            try {
                cursor = db.query(TABELE_MESSAGES, COLUMN_NAMES, COLUMN_REMOTE_MESSAGE_ID + "= ? AND " + COLUMN_TRACKING_ID + " = ?", new String[]{String.valueOf(remoteId), trackingId}, null, null, null, null);
                // If several rows share the remote id and tracking id, only the first one returned
                // is used.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    richMessage = getRichMessageFromDB(cursor);
                }
            } catch (JSONException e) {
                Logger.e("Malformed json:" + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        }

        return richMessage;
    }

    /**
     * Use this method to return all messages in this local DB
     * @param trackingId the tracking ID associated with the device these messages were delivered to
     * @return a List of RichMessage objects currently stored
     */
    public List<RichMessage> getAllMessages(String trackingId) {

        List<RichMessage> richMessages = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        if (db != null) {
            try {
                // Messages come newest first, and remote id breaks ties between equal created_at
                // seconds. A row with malformed metadata ends the loop, and only the messages read
                // before it are returned.
                cursor = db.query(TABELE_MESSAGES, COLUMN_NAMES, COLUMN_TRACKING_ID + " = ?", new String[]{trackingId}, null, null, COLUMN_CREATED_AT + " DESC, " + COLUMN_REMOTE_MESSAGE_ID + " DESC");

                if (cursor != null && cursor.moveToFirst()) {

                    do {
                        richMessages.add(getRichMessageFromDB(cursor));
                    } while (cursor.moveToNext());
                }
            } catch (JSONException e) {
                Logger.e("Malformed json:" + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        }

        return richMessages;
    }

    /**
     * Indices follow COLUMN_NAMES. tracking_id (1) and card_image (14) are not passed. Expiry and
     * creation time (12, 13) are read as int seconds.
     */
    private RichMessage getRichMessageFromDB(Cursor cursor) throws JSONException {
        return new RichMessage(
                cursor.getInt(0),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getString(8),
                cursor.getLong(9),
                cursor.getString(10),
                cursor.getInt(11),
                cursor.getInt(12),
                cursor.getInt(13),
                cursor.getString(15) != null ? new JSONObject(cursor.getString(15)) : null);
    }

    /**
     * Use this method to set whether a message has been read
     * @param richMessage and object containing the local DB ID
     * @return int indicating the number of rows affected
     */
    public int setMessageAsRead(RichMessage richMessage) {
        // -1 means there was no message or no database, and 0 means no row had the local id.
        int rowsAffected = -1;

        if (richMessage == null) {
            Logger.w("Attempted to mark a null message as read");
            return rowsAffected;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_IS_READ, 1); //True

        if (db != null) {
            rowsAffected = db.update(TABELE_MESSAGES, values, COLUMN_ID + " = ?", new String[]{String.valueOf(richMessage.getLocalDbId())});
            db.close();
        }

        return rowsAffected;
    }

    /**
     * Use this method to delete a message from the local DB
     * @param richMessage
     */
    public void deleteMessage(RichMessage richMessage) {
        if (richMessage == null) {
            Logger.w("Attempted to delete a null message");
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        if (db != null) {
            db.delete(TABELE_MESSAGES, COLUMN_ID + " = ?", new String[]{String.valueOf(richMessage.getLocalDbId())});
            db.close();
        }
    }

    /**
     * Use this method to get all stored message IDs and read status to be sent to the Rich Message API
     * @param trackingId
     * @return a JSON object containing the message IDs and respective read status
     */
    public JSONObject getAllForHash(String trackingId) {
        // The result has the form {"notification":[{"id":remoteId,"read":0 or 1},...]}, sorted by
        // remote id, highest first. With no stored messages the array is empty, but the key is
        // still present.
        JSONArray array = new JSONArray();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        if (db != null) {
            try {
                cursor = db.query(TABELE_MESSAGES, new String[]{COLUMN_REMOTE_MESSAGE_ID, COLUMN_IS_READ}, COLUMN_TRACKING_ID + " = ?", new String[]{trackingId}, null, null, COLUMN_REMOTE_MESSAGE_ID + " DESC");

                if (cursor != null && cursor.moveToFirst()) {

                    do {
                        try {
                            JSONObject item = new JSONObject();
                            item.put("id", cursor.getLong(0));
                            item.put("read", cursor.getInt(1));

                            array.put(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        }

        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("notification", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnObj;
    }

    /**
     * Use this method to retrieve the remote Id's corresponding with all local messages
     * @param trackingId
     * @return a list of messages with remote IDs
     */
    public List<Long> getAllRemoteIds(String trackingId) {

        // Ids are ordered by created_at, newest first, and duplicates are kept.
        List<Long> ids = new ArrayList<Long>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        if (db != null) {
            try {
                cursor = db.query(TABELE_MESSAGES, new String[]{COLUMN_REMOTE_MESSAGE_ID}, COLUMN_TRACKING_ID + " = ?", new String[]{trackingId}, null, null, COLUMN_CREATED_AT + " DESC");

                if (cursor.moveToFirst()) {
                    do {
                        ids.add(cursor.getLong(0));
                    } while (cursor.moveToNext());
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        }

        return ids;
    }

    /**
     * Get the number of unread messages we have in our Rich Inbox database
     * @param trackingId
     * @return The number of unread messages currently stored in our Rich Inbox
     */
    public int getUnreadCount(String trackingId) {
        int unreadCount;
        SQLiteDatabase db = this.getReadableDatabase();

        if (db != null) {
            Cursor cursor = db.query(TABELE_MESSAGES, new String[]{COLUMN_ID}, COLUMN_IS_READ + " = ? AND " + COLUMN_TRACKING_ID + " = ?", new String[]{Integer.toString(0), trackingId}, null, null, null);
            // Only rows with read_state 0 for this tracking id are counted. -1 means the count
            // could not be taken.
            unreadCount = (cursor != null) ? cursor.getCount() : -1;
            cursor.close();
            db.close();
        } else {
            unreadCount = -1;
        }

        return unreadCount;
    }
}
