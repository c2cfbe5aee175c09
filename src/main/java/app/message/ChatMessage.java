/*
 * Holds one conversation's state for the chat client and sends that conversation's requests. Each
 * server request draws an id from the shared counter in RequestRegistry under its lock and stores
 * the callback under that id. List results go to the client's message callbacks and ActionCallback
 * results to RequestRegistry.callbacks. The request is then posted to the client's event bus or
 * handed to RequestUtils. sendMessage, fetchLocalMessages, deleteMessages and deleteConversation
 * run their work on the client's scheduler. Most fields have two sets of accessors, the interface
 * names and the column names, so writing through one name changes what the other returns.
 */
package app.message;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;

import app.client.ChatClient;
import app.sdk.request.FileUploadTask;
import app.sdk.request.RequestRegistry;
import app.sdk.request.RequestUtils;
import app.request.ChatRequest;
import app.protocol.ChatRequestType;
import storage.ChatDatabase;
import app.error.ChatError;
import app.core.ClientException;
import app.callback.ActionCallback;
import app.event.ConversationCallback;
import app.callback.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ChatMessage implements Serializable, ChatItem {
    /**
     * Sent as "convId" in every request built here, and paired with userId to find this
     * conversation's rows in ChatDatabase.
     */
    public String conversationId;

    /**
     * Also written by setLastMessageData, so that value is what getConversationName returns
     * afterwards.
     */
    public String conversationName;

    /**
     * Shared with getLastMessageId/setLastMessageId.
     */
    public String lastMessage;

    /**
     * Shared with getLastSenderId/setLastSenderId; sendMessage overwrites it with the client's
     * project id.
     */
    public String content;

    /**
     * Shared with getLocalId/setLocalId; sendMessage copies it into the outgoing message as its
     * conversation local id.
     */
    public String messageId;

    /**
     * Shared with getLastMsgSeqReceived/setLastMsgSeqReceived.
     */
    public long lastMessageTime;

    public int state;

    /**
     * Shared with getLastMessageState/setLastMessageState; sendMessage sets it to the SENDING
     * status value before the database update.
     */
    public int status;

    /**
     * Shared with getLastMessageType/setLastMessageType; sendMessage copies the outgoing message's
     * type here.
     */
    public int messageType;

    /**
     * Shared with getLastUpdateTime/setLastUpdateTime; sendMessage sets it to the outgoing
     * message's creation time.
     */
    public long sentTime;

    /**
     * Shared with getLastTimeNewMessage/setLastTimeNewMessage; sendMessage makes it equal to
     * sentTime.
     */
    public long updatedAt;

    /**
     * Shared with isEnded/setEnded, so an ended chat also reports isDeleted() as true.
     */
    public boolean deleted;

    /**
     * Shared with getChannelType/setChannelType.
     */
    public int unreadCount;

    /**
     * Shared with getName/setName.
     */
    public String senderId;

    /**
     * May be null: getParticipants then returns an empty list, and addParticipant creates the list
     * on first use. deleteConversation iterates it directly for group conversations.
     */
    public List<Participant> participants;

    /**
     * Chooses the branch in deleteConversation: a local-only delete for groups, a server request
     * otherwise.
     */
    public boolean group;

    public int count;

    /**
     * Shared with isDistinct/setDistinct.
     */
    public boolean read;

    /**
     * Shared with getPinnedMsgId/setPinnedMsgId.
     */
    public String avatarUrl;

    /**
     * Shared with getType/setType; starts at 0.
     */
    public int version = 0;

    /**
     * Passed with conversationId to the ChatDatabase queries and updates, and copied first into
     * each outgoing message.
     */
    public String userId;

    /**
     * Shared with getLastMessageText/setLastMessageText; sendMessage replaces it with the outgoing
     * message's display text.
     */
    public String ownerId;

    /**
     * Shared with getCreatedAt/setCreatedAt.
     */
    public long sequence;

    /**
     * Shared with getCreator/setCreator.
     */
    public String filePath;

    /**
     * Shared with getTotalUnread/setTotalUnread.
     */
    public int index;

    /**
     * Shared with getLastSequence/setLastSequence; acts as the lower bound of the sequence sent by
     * deleteConversation.
     */
    public long startSequence;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public boolean isDeleted() {
        return this.deleted;
    }

    @Override
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void setMessageId(String id) {
        messageId = id;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    @Override
    public int getMessageType() {
        return messageType;
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    @Override
    public void setUserId(String id) {
        this.userId = id;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    /**
     * Asks the server to add the given users to this conversation; the reply is matched to the
     * callback through the request id.
     */
    @Override
    public void addParticipants(ChatClient client, List<Participant> participantList, ConversationCallback<List<Participant>> callback) {
        if (client == null) {
            throw new ClientException("MilatroClient is not initialized");
        }
        // The counter is incremented only while holding RequestRegistry.lock, so concurrent calls
        // made here get distinct ids.
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        // Registered before the request is posted, so the callback is already in place when a
        // reply with this id arrives.
        client.getMessageCallbacks().put(requestId, callback);
        // This local shadows the messageId field and holds the conversation id.
        String messageId = conversationId;
        ChatRequest request = new ChatRequest(ChatRequestType.ADD_PARTICIPANTS);
        request.put("requestId", requestId);
        request.put("convId", messageId);
        final JSONArray userIds = new JSONArray();
        // Sends each participant's user id in list order; an empty list sends an empty array.
        for (int i = 0; i < participantList.size(); i++) {
            userIds.put(participantList.get(i).getUserId());
        }
        request.put("userIds", userIds);
        // With no event bus nothing is sent and the callback stays registered without being
        // called.
        if (client.getEventBus() != null) client.getEventBus().post(request);

    }

    @Override
    public void setConversationId(String id) {
        this.conversationId = id;
    }

    @Override
    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    @Override
    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Same request as loadMessages, except the caller's sequence takes the place of
     * Long.MAX_VALUE.
     */
    @Override
    public void loadMessagesBefore(ChatClient client, long sequence, int count, ConversationCallback<List<Message>> callback) {
        if (client == null) {
            throw new ClientException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        client.getMessageCallbacks().put(requestId, callback);
        // Arguments after conversationId are passed exactly as loadMessages passes them, apart
        // from the sequence.
        RequestUtils.sendChatMessageLoad(requestId, client, conversationId, 0, sequence, count, "DESC", 0, 0, false);
    }

    /**
     * Sends Long.MAX_VALUE where loadMessagesBefore sends a sequence, with "DESC" order, so paging
     * starts from the newest end.
     */
    @Override
    public void loadMessages(ChatClient client, int count, ConversationCallback<List<Message>> callback) {
        if (client == null) {
            throw new ClientException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        client.getMessageCallbacks().put(requestId, callback);
        RequestUtils.sendChatMessageLoad(requestId, client, conversationId, 0, Long.MAX_VALUE, count, "DESC", 0, 0, false);
    }

    @Override
    public long getSequence() {
        return sequence;
    }

    /**
     * Same flow as addParticipants with the REMOVE_PARTICIPANTS request type.
     */
    @Override
    public void removeParticipants(ChatClient client, List<Participant> participantList, ConversationCallback<List<Participant>> callback) {
        if (client == null) {
            throw new ClientException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        client.getMessageCallbacks().put(requestId, callback);
        String messageId = conversationId;
        ChatRequest request = new ChatRequest(ChatRequestType.REMOVE_PARTICIPANTS);
        request.put("requestId", requestId);
        request.put("convId", messageId);
        final JSONArray userIds = new JSONArray();
        for (int i = 0; i < participantList.size(); i++) {
            userIds.put(participantList.get(i).getUserId());
        }
        request.put("userIds", userIds);
        if (client.getEventBus() != null) client.getEventBus().post(request);

    }

    @Override
    public long getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public boolean isGroup() {
        return group;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    /**
     * A null list yields a new empty list on each call; adding to that list does not change this
     * conversation.
     */
    @Override
    public List<Participant> getParticipants() {
        if (participants == null) {
            return new ArrayList<>();
        }
        return participants;
    }

    @Override
    public void setSenderId(String id) {
        this.senderId = id;
    }

    @Override
    public void setUnreadCount(int count) {
        this.unreadCount = count;
    }

    /**
     * Only a null client fails on the caller's thread; everything else runs on the scheduler. The
     * runnable fills in the message, shrinks and rotates photos, stores the message and the
     * conversation update in ChatDatabase, then uploads media or sends directly.
     */
    @Override
    public void sendMessage(ChatClient client, Message message, ActionCallback callback) {
        if (client == null) {
            throw new ClientException("MilatroClient is not initialized");
        }
        // Image decoding, file rewriting and database writes all happen here, off the calling
        // thread.
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                // The second setUserId below replaces this with the client's project id.
                message.setUserId(userId);
                message.setConversationId(conversationId);
                message.setConversationLocalId(messageId);
                message.setStatus(Message.MessageStatus.SENDING);
                // Local id is device id, "-message-" and the current millis, e.g. device "d1" at
                // 1000 ms gives "d1-message-1000".
                message.setLocalId(client.getDeviceId() + "-message-" + System.currentTimeMillis());
                message.setUserId(client.getProjectId());
                message.setCreatedAt(System.currentTimeMillis());
                message.setIndex(message.getIndex());

                // Starts as the message text. Types 2, 3, 4, 9, 10 and 11, and type 5 with a file
                // path, replace it with a label or file name. Any other type keeps the text.
                ownerId = message.getText();
                int messageType = message.getType();
                switch (messageType) {
                    case 2: // photo
                        ownerId = "Photo";
                        // An empty or null file path skips all image work and the ratio and
                        // thumbnail.
                        if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                            // Downscale to at most 1280 px on the longer side, apply the EXIF orientation
                            // and overwrite the file as JPEG.
                            String filePath = message.getFilePath();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A bounds-only decode fills outWidth/outHeight without allocating
                            // pixels.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(filePath, options);
                            int mHeight = options.outHeight;
                            int mWidth = options.outWidth;

                            // Keeps the aspect ratio while capping the longer side. 4000x3000
                            // gives a ratio of 1.333, so the size becomes 1280x960; 3000x4000
                            // becomes 960x1280. A square 2000x2000 takes the else branch and
                            // becomes 1280x1280.
                            if (mWidth > 1280 || mHeight > 1280) {
                                float ratio = (float) mWidth / mHeight;
                                if (mWidth > mHeight) {
                                    mWidth = 1280;
                                    mHeight = (int) (mWidth / ratio);
                                } else {
                                    mHeight = 1280;
                                    mWidth = (int) (mHeight * ratio);
                                }
                            }

                            // If the file cannot be decoded, this breaks out of the type switch.
                            // Rotation, rewrite, ratio and thumbnail are skipped, but the message
                            // is still stored and sent.
                            Bitmap bm = BitmapFactory.decodeFile(filePath);
                            if (bm == null) break;
                            // Called even when no side exceeds 1280, in which case the target size
                            // equals the original.
                            Bitmap scaleBitmap = Bitmap.createScaledBitmap(bm, mWidth, mHeight, true);
                            try {
                                ExifInterface exif = new ExifInterface(filePath);
                                // A missing tag reads as 0, which matches no case, so the bitmap
                                // is left as scaled.
                                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                                Bitmap bmRotated;
                                Matrix matrix = new Matrix();
                                // Each non-normal case draws a transformed copy through the matrix
                                // and recycles the previous bitmap, so scaleBitmap always points
                                // at the live one.
                                switch (orientation) {
                                    case ExifInterface.ORIENTATION_NORMAL:
                                        break;
                                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                                        matrix.setScale(-1, 1);
                                        bmRotated = Bitmap.createBitmap(scaleBitmap, 0, 0, scaleBitmap.getWidth(), scaleBitmap.getHeight(), matrix, true);
                                        scaleBitmap.recycle();
                                        scaleBitmap = bmRotated;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                        matrix.setRotate(180);
                                        bmRotated = Bitmap.createBitmap(scaleBitmap, 0, 0, scaleBitmap.getWidth(), scaleBitmap.getHeight(), matrix, true);
                                        scaleBitmap.recycle();
                                        scaleBitmap = bmRotated;
                                        break;
                                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                                        matrix.setRotate(180);
                                        matrix.postScale(-1, 1);
                                        bmRotated = Bitmap.createBitmap(scaleBitmap, 0, 0, scaleBitmap.getWidth(), scaleBitmap.getHeight(), matrix, true);
                                        scaleBitmap.recycle();
                                        scaleBitmap = bmRotated;
                                        break;
                                    case ExifInterface.ORIENTATION_TRANSPOSE:
                                        matrix.setRotate(90);
                                        matrix.postScale(-1, 1);
                                        bmRotated = Bitmap.createBitmap(scaleBitmap, 0, 0, scaleBitmap.getWidth(), scaleBitmap.getHeight(), matrix, true);
                                        scaleBitmap.recycle();
                                        scaleBitmap = bmRotated;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                        matrix.setRotate(90);
                                        bmRotated = Bitmap.createBitmap(scaleBitmap, 0, 0, scaleBitmap.getWidth(), scaleBitmap.getHeight(), matrix, true);
                                        scaleBitmap.recycle();
                                        scaleBitmap = bmRotated;
                                        break;
                                    case ExifInterface.ORIENTATION_TRANSVERSE:
                                        matrix.setRotate(-90);
                                        matrix.postScale(-1, 1);
                                        bmRotated = Bitmap.createBitmap(scaleBitmap, 0, 0, scaleBitmap.getWidth(), scaleBitmap.getHeight(), matrix, true);
                                        scaleBitmap.recycle();
                                        scaleBitmap = bmRotated;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                        matrix.setRotate(-90);
                                        bmRotated = Bitmap.createBitmap(scaleBitmap, 0, 0, scaleBitmap.getWidth(), scaleBitmap.getHeight(), matrix, true);
                                        scaleBitmap.recycle();
                                        scaleBitmap = bmRotated;
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            FileOutputStream out = null;
                            try {
                                // Overwrites the original file in place at JPEG quality 75; later
                                // steps read this rewritten file.
                                out = new FileOutputStream(filePath);
                                scaleBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }
                            // Ratio and thumbnail come from the rewritten file, so they reflect
                            // the new size and orientation.
                            message.setRatio(RequestUtils.readAspectRatio(message.getFilePath()));
                            message.setThumbnail(RequestUtils.createThumbnail(message.getFilePath(), 2));

                        }
                        break;
                    case 3: // video
                        ownerId = "Video";
                        if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                            // The thumbnail must be set first because the ratio is read from it,
                            // not from the video.
                            message.setThumbnail(RequestUtils.createThumbnail(message.getFilePath(), 3));
                            message.setRatio(RequestUtils.readAspectRatio(message.getThumbnail()));
                        }
                        break;
                    case 4: // audio
                        ownerId = "Audio";
                        break;
                    case 5: // file
                        if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                            // The file name is the last "/" segment, e.g. "/sdcard/docs/a.pdf"
                            // gives "a.pdf". The length comes from the file on disk.
                            String[] arr = message.getFilePath().split("/");
                            String finalFileName = arr[arr.length - 1];
                            ownerId = finalFileName;
                            message.setFileName(finalFileName);
                            message.setFileLength(new File(message.getFilePath()).length());
                        }
                        break;
                    case 9: // location
                        ownerId = "Location";
                        break;
                    case 10: // contact
                        ownerId = "Contact";
                        break;
                    case 11:
                        ownerId = "Sticker";
                        break;
                }

                message.setDisplayText(ownerId);
                ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                // Stored locally and announced with an INSERT event before any network step, so
                // the message exists with SENDING status even if the upload or send never
                // completes.
                db.insertMessage(message);
                EventBus messageEventBus = client.getCallHandler();
                if (messageEventBus != null) {
                    messageEventBus.post(new ConversationEvent(ConversationEvent.EventType.INSERT, message));
                }
                // The qualifier is needed because the local messageType declared above shadows the
                // field.
                ChatMessage.this.messageType = message.getType();
                content = client.getProjectId();
                sentTime = message.getCreatedAt();
                updatedAt = sentTime;

                status = Message.MessageStatus.SENDING.getValue();
                ChatDatabase chatDatabase = ChatDatabase.getInstance(client.getContext());
                // Writes the last-message fields just set on this object into the conversation row
                // for userId.
                chatDatabase.updateConversation(ChatMessage.this, userId);
                int requestId;
                synchronized (RequestRegistry.lock) {
                    requestId = ++RequestRegistry.requestCounter;
                }
                // ActionCallback operations register in RequestRegistry.callbacks rather than the
                // client's message callbacks.
                RequestRegistry.callbacks.put(requestId, callback);
                // Photo, audio, video and file messages without a non-blank fileUrl are uploaded
                // first. The upload task takes over, and each branch returns so sendChatMessage is
                // not reached. Other types, and media that already have a URL, are sent directly.
                if (messageType == 2 || messageType == 4 || messageType == 3 || messageType == 5) {
                    String fileUrl = message.getFileUrl();
                    if (fileUrl == null || fileUrl.trim().length() <= 0) {
                        FileUploadTask task = new FileUploadTask(client, requestId, message);
                        // From HONEYCOMB on, the task is put on the shared thread pool so uploads
                        // can run in parallel; older versions use plain execute.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Message[0]);
                            return;
                        }
                        task.execute(new Message[0]);
                        return;
                    }
                }
                RequestUtils.sendChatMessage(client, requestId, message);
            }
        });
    }

    @Override
    public long getSentTime() {
        return sentTime;
    }

    @Override
    public void setLastMessage(String message) {
        this.lastMessage = message;
    }

    @Override
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Reads up to count stored messages for this conversation and user on the scheduler thread,
     * where the callback is also invoked. An empty result reports error -3 instead of an empty
     * list. A null callback is skipped.
     */
    @Override
    public void fetchLocalMessages(ChatClient client, int count, ConversationCallback<List<Message>> callback) {
        if (client == null) {
            throw new ClientException("MilatroClient is not initialized");
        }
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                List<Message> messages = db.getMessages(count, conversationId, userId);
                if (messages.size() > 0) {
                    if (callback != null) callback.onSuccess(messages);

                } else {
                    if (callback != null) {
                        callback.onError(new ChatError(-3, "No message found."));
                    }
                }
            }
        });
    }

    @Override
    public String getConversationName() {
        return conversationName;
    }

    /**
     * Only sends the delete request with the given messages; this method removes nothing from
     * ChatDatabase.
     */
    @Override
    public void deleteMessages(ChatClient client, List<Message> messageList, ActionCallback callback) {
        if (client == null) {
            throw new ClientException("MilatroClient is not initialized");
        }

        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (RequestRegistry.lock) {
                    requestId = ++RequestRegistry.requestCounter;
                }
                RequestRegistry.callbacks.put(requestId, callback);

                RequestUtils.sendDeleteMessages(requestId, client, conversationId, messageList);
            }
        });


    }

    /**
     * For a group, the request is refused while the client's project id is still among the
     * participants; otherwise the conversation is removed locally with no server request. For a
     * one-to-one chat, a delete request carrying a sequence is sent.
     */
    @Override
    public void deleteConversation(ChatClient client, ActionCallback callback) {
        if (client == null) {
            throw new ClientException("MilatroClient is not initialized");
        }

        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                if (group) {
                    List<String> userIds = new ArrayList<>();
                    for (Participant participant : participants) {
                        userIds.add(participant.getUserId());
                    }
                    if (userIds.contains(client.getProjectId())) {
                        if (callback != null) {
                            callback.onError(new ChatError(-3, "Delete conversation failed. The conversation is group and User has not yet left the room."));
                        }

                    } else {
                        ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                        db.deleteConversation(conversationId, client.getProjectId());
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                } else {
                    ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                    // The sequence sent is the larger of the last stored sequence and
                    // startSequence. For example, a stored 40 with startSequence 55 sends 55.
                    long seq = db.getLastSequence(conversationId, userId);
                    if (seq < startSequence) {
                        seq = startSequence;
                    }
                    int requestId;
                    synchronized (RequestRegistry.lock) {
                        requestId = ++RequestRegistry.requestCounter;
                    }
                    RequestRegistry.callbacks.put(requestId, callback);
                    ChatRequest request = new ChatRequest(ChatRequestType.CHAT_DELETE_CONVERSATION);
                    request.put("requestId", requestId);
                    request.put("seq", seq);
                    request.put("convId", conversationId);
                    if (client.getEventBus() != null) client.getEventBus().post(request);
                }
            }
        });
    }

    @Override
    public void setAvatarUrl(String url) {
        this.avatarUrl = url;
    }

    @Override
    public long getLastMessageTime() {
        return this.lastMessageTime;
    }

    @Override
    public void setFilePath(String path) {
        this.filePath = path;
    }

    @Override
    public void setStartSequence(long seq) {
        this.startSequence = seq;
    }

    @Override
    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public void setOwnerId(String id) {
        this.ownerId = id;
    }

    @Override
    public long getStartSequence() {
        return startSequence;
    }

    @Override
    public String getSenderId() {
        return senderId;
    }

    @Override
    public String getOwnerId() {
        return ownerId;
    }

    /**
     * Ends this support chat (END_CHAT, ChatFragment's end-chat menu item); ConversationUpdateHandler
     * marks the conversation ended on success.
     */
    @Override
    public void requestInfo(ChatClient client, ActionCallback callback) {
        // Unlike most senders in this class, there is no null check on client before the id is
        // drawn.
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.callbacks.put(requestId, callback);
        // Holds the conversation id, not a message id.
        String messageId = conversationId;
        RequestUtils.sendEndChat(client, requestId, messageId);

    }

    @Override
    public String getLastMessage() {
        return lastMessage;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public boolean isRead() {
        return read;
    }

    @Override
    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    @Override
    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }

    @Override
    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    /**
     * The list is created on first use; duplicates are not filtered.
     */
    @Override
    public void addParticipant(Participant participant) {
        if (this.participants == null) {
            this.participants = new ArrayList<>();
        }
        this.participants.add(participant);
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Stores the given reference; passing null returns getParticipants to its empty-list
     * behaviour.
     */
    @Override
    public void setParticipants(List<Participant> participants) {
        this.participants = participants;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public void setGroup(boolean group) {
        this.group = group;
    }

    /**
     * Pins (or unpins) a message of this conversation. PinMessageHandler stores the pinned id on
     * success; the other participants get CHAT_PIN_MESSAGE_FROM_SERVER.
     */
    public void pinMessage(ChatClient client, Message message, boolean isPin, ActionCallback callback) {
        sendMessageAction(client, message, callback, new ChatRequest(ChatRequestType.CHAT_PIN_MESSAGE), "isPin", isPin);
    }

    /**
     * Replaces a sent text message's content. MessageTimestampHandler stores the edit on success;
     * the other participants get CHAT_EDIT_MESSAGE_FROM_SERVER.
     */
    public void editMessage(ChatClient client, Message message, String newContent, ActionCallback callback) {
        // The message object is changed before the request is sent, whatever the server later
        // replies.
        message.setText(newContent);
        // The new text is sent wrapped as a JSON string, e.g. "hi" is sent as {"content":"hi"}.
        org.json.JSONObject content = new org.json.JSONObject();
        try {
            content.put("content", newContent);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        sendMessageAction(client, message, callback, new ChatRequest(ChatRequestType.CHAT_EDIT_MESSAGE), "newContent", content.toString());
    }

    /**
     * Revokes a sent message for everyone; the other participants get
     * CHAT_REVOKE_MESSAGE_FROM_SERVER, which RevokeMessageHandler applies.
     */
    public void revokeMessage(ChatClient client, Message message, ActionCallback callback) {
        // A null key means no extra field is added to the request.
        sendMessageAction(client, message, callback, new ChatRequest(ChatRequestType.CHAT_REVOKE_MESSAGE), null, null);
    }

    /** Registers the callback and the message under a new request id and sends the request. */
    private void sendMessageAction(ChatClient client, Message message, ActionCallback callback, ChatRequest request, String key, Object value) {
        if (client == null) {
            throw new ClientException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.callbacks.put(requestId, callback);
        // The message is stored under the same id as the callback, so both can be looked up from
        // the reply's request id.
        client.getCallEvents().put(requestId, message);
        request.put("requestId", requestId);
        request.put("convId", conversationId);
        request.put("msgId", message.getMessageId());
        // Only pin and edit add a field: "isPin" or "newContent".
        if (key != null) {
            request.put(key, value);
        }
        if (client.getEventBus() != null) client.getEventBus().post(request);
    }

    /** The row id in the conversations table; updates are keyed on conversationId and userId. */
    public int rowId;

    // The names ChatDatabase (after its columns) and ConversationListHandler2 use for the fields
    // above.

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int value) {
        this.rowId = value;
    }

    /**
     * Local id is the messageId field, the same value getMessageId returns.
     */
    public String getLocalId() {
        return messageId;
    }

    public void setLocalId(String value) {
        this.messageId = value;
    }

    public String getName() {
        return senderId;
    }

    public void setName(String value) {
        this.senderId = value;
    }

    public boolean isDistinct() {
        return read;
    }

    public void setDistinct(boolean value) {
        this.read = value;
    }

    public long getLastUpdateTime() {
        return sentTime;
    }

    public void setLastUpdateTime(long value) {
        this.sentTime = value;
    }

    public String getLastMessageText() {
        return ownerId;
    }

    public void setLastMessageText(String value) {
        this.ownerId = value;
    }

    public String getLastSenderId() {
        return content;
    }

    public void setLastSenderId(String value) {
        this.content = value;
    }

    public int getLastMessageType() {
        return messageType;
    }

    public void setLastMessageType(int value) {
        this.messageType = value;
    }

    public int getLastMessageState() {
        return status;
    }

    public void setLastMessageState(int value) {
        this.status = value;
    }

    /**
     * Total unread is the index field, not unreadCount; unreadCount holds the channel type.
     */
    public int getTotalUnread() {
        return index;
    }

    public void setTotalUnread(int value) {
        this.index = value;
    }

    public String getCreator() {
        return filePath;
    }

    public void setCreator(String value) {
        this.filePath = value;
    }

    public long getLastTimeNewMessage() {
        return updatedAt;
    }

    public void setLastTimeNewMessage(long value) {
        this.updatedAt = value;
    }

    /**
     * getType reads version, whereas getMessageType reads messageType.
     */
    public int getType() {
        return version;
    }

    public void setType(int value) {
        this.version = value;
    }

    public long getLastSequence() {
        return startSequence;
    }

    public void setLastSequence(long value) {
        this.startSequence = value;
    }

    public String getLastMessageId() {
        return lastMessage;
    }

    public void setLastMessageId(String value) {
        this.lastMessage = value;
    }

    /**
     * Created time is stored in the sequence field, so setCreatedAt changes getSequence too.
     */
    public long getCreatedAt() {
        return sequence;
    }

    public void setCreatedAt(long value) {
        this.sequence = value;
    }

    public long getLastMsgSeqReceived() {
        return lastMessageTime;
    }

    public void setLastMsgSeqReceived(long value) {
        this.lastMessageTime = value;
    }

    public String getPinnedMsgId() {
        return avatarUrl;
    }

    public void setPinnedMsgId(String value) {
        this.avatarUrl = value;
    }

    public int getChannelType() {
        return unreadCount;
    }

    public void setChannelType(int value) {
        this.unreadCount = value;
    }

    /**
     * The same flag as isDeleted, so setDeleted and setEnded overwrite each other.
     */
    public boolean isEnded() {
        return deleted;
    }

    public void setEnded(boolean value) {
        this.deleted = value;
    }

    /**
     * Has no matching getter here; the value is read back through getConversationName.
     */
    public void setLastMessageData(String value) {
        this.conversationName = value;
    }
}
