/*
 * Represents one chat message as a serializable record whose fields follow the messages table
 * columns. A new message starts as text (type 1) in the INITIALIZE state. The message's one
 * request, markAsRead, takes an id from the shared request counter under its lock and files the
 * callback in RequestRegistry.callbacks. It files the message itself in the client's call events
 * under the same id and then sends the read report. This lets the reply handler find both the
 * callback and the message from the id in the reply.
 */
package app.message;

import org.json.JSONObject;

import java.io.Serializable;

import app.client.ChatClient;
import app.sdk.request.RequestRegistry;
import app.sdk.request.RequestUtils;
import app.callback.ActionCallback;

/**
 * One chat message as stored in the messages table; the fields follow its columns. type is the
 * content type (1 text, 2 photo, 3 video, 4 audio, 5 file, 9 location, 10 contact, 11 sticker,
 * 1000 a date separator in the list), messageType the message kind (0 a normal message).
 */
public class Message implements Serializable {

    /** Delivery state; the value is what the state column stores. */
    public enum MessageStatus {
        /**
         * The values run 0 to 4 in delivery order, and each constructor argument is narrowed to
         * short for storage.
         */
        INITIALIZE(0), SENDING(1), SENT(2), DELIVERED(3), READ(4);

        private final short value;

        MessageStatus(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    private int rowId;
    private String messageId;
    private String localId;
    private String conversationLocalId;
    private String conversationId;
    private String author;
    private long createdAt;
    private long serverCreatedAt;
    private long updatedAt;
    /**
     * The field is called state but is read and written through getStatus and setStatus; a fresh
     * message is INITIALIZE.
     */
    private MessageStatus state = MessageStatus.INITIALIZE;
    /**
     * Defaults to 1, so a message built without a type is a text message until setType changes it.
     */
    private int type = 1;
    private String filePath;
    private String thumbnail;
    private double latitude;
    private double longitude;
    private String address;
    private long sequence;
    private int messageType;
    private String text;
    private String fileUrl;
    private String thumbnailUrl;
    private int duration;
    private float ratio;
    private String contact;
    private String fileName;
    private long fileLength;
    private String userId;
    private String stickerCategory;
    private String stickerName;
    /**
     * Being transient, customData is skipped by Java serialization, so a deserialized copy has it
     * null.
     */
    private transient JSONObject customData;
    private boolean deleted;
    /** 0 for a message the local user sent, 1 for one received. */
    private int direction;
    private String displayText;
    private int index;

    /**
     * Leaves type at 1 and state at INITIALIZE, the field defaults.
     */
    public Message() {
    }

    /**
     * Only the content type is set; text, file and location fields stay unset.
     */
    public Message(int type) {
        this.type = type;
    }

    /** A text message. */
    public Message(String text) {
        // Forces type 1 here even though the field default is already 1.
        this.type = 1;
        this.text = text;
    }

    /**
     * Tells the server that the local user has read the conversation up to this message. The
     * reply is handled by ReportMessageHandler, which finds this message under the request id.
     */
    public void markAsRead(ChatClient client, ActionCallback callback) {
        int requestId;
        // This is the same counter and lock that ChatRequest.answer uses, so ids stay unique
        // across both kinds of request.
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        // The callback goes into the global RequestRegistry.callbacks, not the client's message
        // callbacks.
        RequestRegistry.callbacks.put(requestId, callback);
        // The message is stored under the same id so the handler of the reply can find which
        // message was read.
        client.getCallEvents().put(requestId, this);
        // Both entries are filled before the report is sent, so even a fast reply finds them; the
        // 2 is passed to sendChatMessageReport as it stands.
        RequestUtils.sendChatMessageReport(client, requestId, this, 2);
    }

    public void setRowId(int rowId) { this.rowId = rowId; }
    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getLocalId() { return localId; }
    public void setLocalId(String localId) { this.localId = localId; }
    public String getConversationLocalId() { return conversationLocalId; }
    public void setConversationLocalId(String conversationLocalId) { this.conversationLocalId = conversationLocalId; }
    public String getConversationId() { return conversationId; }
    public void setConversationId(String conversationId) { this.conversationId = conversationId; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public long getServerCreatedAt() { return serverCreatedAt; }
    public void setServerCreatedAt(long serverCreatedAt) { this.serverCreatedAt = serverCreatedAt; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public long getSequence() { return sequence; }
    public void setSequence(long sequence) { this.sequence = sequence; }
    public int getMessageType() { return messageType; }
    public void setMessageType(int messageType) { this.messageType = messageType; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getFileUrl() { return fileUrl; }
    public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public float getRatio() { return ratio; }
    public void setRatio(float ratio) { this.ratio = ratio; }
    public String getContact() { return contact; }
    public void setContact(String contact) { this.contact = contact; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public long getFileLength() { return fileLength; }
    public void setFileLength(long fileLength) { this.fileLength = fileLength; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getStickerCategory() { return stickerCategory; }
    public void setStickerCategory(String stickerCategory) { this.stickerCategory = stickerCategory; }
    public String getStickerName() { return stickerName; }
    public void setStickerName(String stickerName) { this.stickerName = stickerName; }
    public JSONObject getCustomData() { return customData; }
    public void setCustomData(JSONObject customData) { this.customData = customData; }
    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
    public int getDirection() { return direction; }
    /**
     * Must be 0 or 1 as its field comment describes; other values are not mapped to a direction
     * here.
     */
    public void setDirection(int direction) { this.direction = direction; }
    /** AudioPlayerManager's player key for a voice message: its local file, else its URL. */
    public String getPath() { return filePath != null ? filePath : fileUrl; }
    /**
     * Returns the enum itself; the stored column value comes from getStatus().getValue().
     */
    public MessageStatus getStatus() { return state; }
    public void setStatus(MessageStatus status) { this.state = status; }
    public void setDisplayText(String displayText) { this.displayText = displayText; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
}
