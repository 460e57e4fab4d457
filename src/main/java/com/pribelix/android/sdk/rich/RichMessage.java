/*
 * Holds one rich inbox message, built from stored column values, from a server JSON object, or
 * from a Parcel. The column and JSON constructors both turn second-based timestamps into
 * milliseconds, so expiry and createdAt hold milliseconds after construction. The parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must change
 * together. Read status is the only field with a setter, and that setter is package-private.
 */
package com.pribelix.android.sdk.rich;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RichMessage implements Parcelable {
    /**
     * Set to -1 by the JSON constructor; the other constructors take it from the caller or the
     * parcel.
     */
    private int localDbId;
    private String subjectLine;
    private String contentHtml;
    private String ctaButtonText;
    private String ctaButtonUrl;
    private String cardImageUrl;
    private String cardBackgroundColour;
    private String cardForegroundColour;
    private boolean readStatus;
    private String phash;
    /**
     * Milliseconds, as is createdAt.
     */
    private long expiry;
    private long messageId;
    private long createdAt;
    private JSONObject metadata;

    /**
     * Takes expiry and createdAt as int seconds, and any non-zero isReadStatus means read.
     */
    public RichMessage(int localDbId, String subjectLine, String contentHtml, String ctaButtonText, String ctaButtonUrl,
                       String cardImageUrl, String cardBackgroundColour, String cardForegroundColour, long messageId,
                       String phash, int isReadStatus, int expiry, int createdAt, JSONObject metadata) {
        this.localDbId = localDbId;
        this.subjectLine = subjectLine;
        this.contentHtml = contentHtml;
        this.ctaButtonText = ctaButtonText;
        this.ctaButtonUrl = ctaButtonUrl;
        this.cardImageUrl = cardImageUrl;
        this.cardBackgroundColour = cardBackgroundColour;
        this.cardForegroundColour = cardForegroundColour;
        this.messageId = messageId;
        this.phash = phash;
        this.readStatus = isReadStatus == 0 ? false : true;
        // Multiplying by the long 1000L keeps the product from overflowing int, since 3,000,000
        // seconds gives 3,000,000,000 ms, which is above Integer.MAX_VALUE.
        this.expiry = expiry * 1000L;
        this.createdAt = createdAt * 1000L;
        this.metadata = metadata;
    }

    /**
     * Throws JSONException if sline, content, blbl, burl, id, phash, end or created is missing.
     * Absent optional keys fall back to an empty image URL, white background, black foreground,
     * unread and null metadata.
     */
    public RichMessage(JSONObject jsonObject) throws JSONException {
        this.localDbId = -1;
        this.subjectLine = jsonObject.getString("sline");
        // The content arrives percent-encoded and is stored decoded.
        this.contentHtml = Uri.decode(jsonObject.getString("content"));
        this.ctaButtonText = jsonObject.getString("blbl");
        this.ctaButtonUrl = jsonObject.getString("burl");
        if (jsonObject.has("card_url")) {
            this.cardImageUrl = jsonObject.getString("card_url");
        } else {
            this.cardImageUrl = "";
        }
        if (jsonObject.has("bg_color")) {
            this.cardBackgroundColour = getSafeColour(jsonObject, "bg_color");
        } else {
            this.cardBackgroundColour = "#FFFFFF";
        }
        if (jsonObject.has("fg_color")) {
            this.cardForegroundColour = getSafeColour(jsonObject, "fg_color");
        } else {
            this.cardForegroundColour = "#000000";
        }
        this.messageId = jsonObject.getLong("id");
        this.phash = jsonObject.getString("phash");
        // A missing "read" key counts as unread, while a present non-numeric value makes getInt
        // throw.
        if (jsonObject.has("read") && jsonObject.getInt("read") != 0) {
            this.readStatus = true;
        } else {
            this.readStatus = false;
        }
        this.expiry = jsonObject.getLong("end") * 1000;
        this.createdAt = jsonObject.getLong("created") * 1000;
        // optJSONObject yields null when the key is absent or not an object, so metadata may be
        // null.
        this.metadata = jsonObject.optJSONObject("meta_data");
    }

    /**
     * Prefixes "#" unless the value already starts with it, so "FF0000" becomes "#FF0000" and
     * "#00FF00" is kept as is.
     */
    private String getSafeColour(JSONObject jsonObject, String key) throws JSONException {
        String colour = jsonObject.getString(key);
        if (colour.indexOf("#") != 0) {
            colour = "#" + colour;
        }
        return colour;
    }

    public int getLocalDbId() {
        return this.localDbId;
    }

    public String getSubjectLine() {
        return subjectLine;
    }

    public String getCtaButtonText() {
        return ctaButtonText;
    }

    public String getCtaButtonUrl() {
        return ctaButtonUrl;
    }

    public String getContentHtml() {
        return contentHtml;
    }

    public boolean isReadStatus() {
        return readStatus;
    }

    void setIsReadStatus(boolean readStatus) {
        this.readStatus = readStatus;
    }

    public String getPhash() {
        return phash;
    }

    /**
     * Returns a boxed Long, so callers comparing with == compare objects rather than values.
     */
    public Long getCreatedAt() {
        return createdAt;
    }

    public long getMessageId() {
        return messageId;
    }

    public long getExpiry() {
        return expiry;
    }

    public String getCardImageUrl() {
        return cardImageUrl;
    }

    public String getCardBackgroundColour() {
        return cardBackgroundColour;
    }

    public String getCardForegroundColour() {
        return cardForegroundColour;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract that the Parcel constructor must follow field for
     * field.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(localDbId);
        out.writeString(subjectLine);
        out.writeString(ctaButtonText);
        out.writeString(ctaButtonUrl);
        out.writeString(contentHtml);
        // writeValue boxes the boolean as a Boolean, which the parcel constructor reads back with
        // readValue.
        out.writeValue(readStatus);
        out.writeString(cardImageUrl);
        out.writeString(cardBackgroundColour);
        out.writeString(cardForegroundColour);
        out.writeString(phash);
        out.writeLong(expiry);
        out.writeLong(createdAt);
        out.writeLong(messageId);
        // Metadata travels as its JSON text, and null is written as a null string.
        if (metadata != null) {
            out.writeString(metadata.toString());
        } else {
            out.writeString(null);
        }
    }

    public static final Parcelable.Creator<RichMessage> CREATOR = new Parcelable.Creator<RichMessage>() {
        public RichMessage createFromParcel(Parcel in) {
            return new RichMessage(in);
        }

        public RichMessage[] newArray(int size) {
            return new RichMessage[size];
        }
    };

    /**
     * Reached only through CREATOR, which the Android framework calls when unparcelling.
     */
    private RichMessage(Parcel in) {
        this.localDbId = in.readInt();
        this.subjectLine = in.readString();
        this.ctaButtonText = in.readString();
        this.ctaButtonUrl = in.readString();
        this.contentHtml = in.readString();
        // A null value from the parcel is treated as unread rather than unboxed.
        Object readObj = in.readValue(getClass().getClassLoader());
        if (readObj != null) {
            this.readStatus = (Boolean) readObj;
        } else {
            this.readStatus = false;
        }
        this.cardImageUrl = in.readString();
        this.cardBackgroundColour = in.readString();
        this.cardForegroundColour = in.readString();
        this.phash = in.readString();
        this.expiry = in.readLong();
        this.createdAt = in.readLong();
        this.messageId = in.readLong();
        String strMetadata = in.readString();
        if (strMetadata != null) {
            // Text that fails to parse leaves metadata null instead of failing the whole unparcel.
            try {
                this.metadata = new JSONObject(strMetadata);
            } catch (JSONException e) {
                this.metadata = null;
            }
        } else {
            this.metadata = null;
        }
    }
}
