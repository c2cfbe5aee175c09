package app.handlers;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.client.ChatClient;
import app.error.ChatError;
import app.event.ConversationCallback;
import app.message.ChatMessage;
import app.message.Message;
import app.message.Participant;
import app.request.ChatRequest;
import app.sdk.request.RequestUtils;
import storage.ChatDatabase;

/**
 * Handles the response to a message fetch. It stores or updates each returned message locally and
 * derives each message's delivery status from the participants' stored sequence numbers. It then
 * sorts the batch, sends a receipt for the newest incoming message when needed, and hands the list
 * to the waiting callback.
 */
public class FetchMessagesHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {

        // Parsing and database work run on the client's scheduler, so the callback is invoked from
        // that thread rather than the caller's.
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {

                request.parse();

                ConversationCallback callback = null;
                try {
                    int r = request.getInt("r");

                    int requestId = request.getInt("requestId");

                    callback = client.getMessageCallbacks().get(requestId);

                    // An r of 0 means success; any other value is passed unchanged as the error
                    // code to onError.
                    if (r == 0) {

                        JSONArray array = (JSONArray) request.get("msgs");

                        // An absent or empty array is reported as error -3 instead of a successful
                        // empty list.
                        if (array != null && array.length() > 0) {

                            ChatDatabase db =
                                    ChatDatabase.getInstance(client.getContext());

                            List<Message> list = new ArrayList<>();

                            String conversationId = request.getString("convId");

                            // These bounds stay 0 when the conversation is not stored locally or a
                            // query returns no rows. Outgoing messages with a positive seq then
                            // stay SENT, and incoming ones stay DELIVERED.
                            long lastReceivedMsg = 0, lastSeenMsg = 0,
                                    lastReceivedMyself = 0, lastSeenMyself = 0;

                            boolean exists = false;
                            Cursor cursor = null;

                            ChatMessage conversation = db.getConversation(conversationId,
                                    client.getProjectId());

                            if (conversation != null) {
                                exists = true;
                            }

                            if (exists) {

                                // The rows are ordered descending, so the first row holds the
                                // highest sequence received by any other participant.
                                cursor = db.readableDb.rawQuery(
                                        "SELECT last_msg_received_seq FROM participants " +
                                                "WHERE conversation_id = ? AND user_id <> ? " +
                                                "ORDER BY last_msg_received_seq DESC",
                                        new String[] {conversationId, client.getProjectId()});

                                if (cursor != null && cursor.moveToFirst()) {
                                    lastReceivedMsg = cursor.getLong(0);
                                }
                                if (cursor != null) cursor.close();

                                // This is the highest sequence seen by any other participant; it
                                // decides which outgoing messages count as READ.
                                cursor = db.readableDb.rawQuery(
                                        "SELECT last_msg_seen_seq FROM participants " +
                                                "WHERE conversation_id = ? AND user_id <> ? " +
                                                "ORDER BY last_msg_seen_seq DESC",
                                        new String[] {conversationId, client.getProjectId()});

                                if (cursor != null && cursor.moveToFirst()) {
                                    lastSeenMsg = cursor.getLong(0);
                                }
                                if (cursor != null) cursor.close();

                                // These are the local user's own rows. The received bound later
                                // decides whether a receipt is sent, and the seen bound marks
                                // incoming messages READ.
                                cursor = db.readableDb.rawQuery(
                                        "SELECT last_msg_received_seq FROM participants " +
                                                "WHERE conversation_id = ? AND user_id = ? " +
                                                "ORDER BY last_msg_received_seq DESC",
                                        new String[] {conversationId, client.getProjectId()});

                                if (cursor != null && cursor.moveToFirst()) {
                                    lastReceivedMyself = cursor.getLong(0);
                                }
                                if (cursor != null) cursor.close();

                                cursor = db.readableDb.rawQuery(
                                        "SELECT last_msg_seen_seq FROM participants " +
                                                "WHERE conversation_id = ? AND user_id = ? " +
                                                "ORDER BY last_msg_seen_seq DESC",
                                        new String[] {conversationId, client.getProjectId()});

                                if (cursor != null && cursor.moveToFirst()) {
                                    lastSeenMyself = cursor.getLong(0);
                                }
                                if (cursor != null) cursor.close();
                            }

                            for (int i = 0; i < array.length(); i++) {

                                JSONObject o = array.getJSONObject(i);

                                String localId = o.optString("localDbId");
                                String id = o.getString("id");
                                long time = o.getLong("created");
                                String senderId = o.getString("user");
                                long seq = o.getLong("seq");
                                int type = o.getInt("type");

                                List<Participant> participants = new ArrayList<>();

                                JSONObject content = o.getJSONObject("content");

                                // Falls back to the "text" field when "content" is missing, empty
                                // or only whitespace.
                                String text = content.optString("content", "");

                                if (text.equals("") || text.trim().length() == 0) {
                                    text = content.optString("text");
                                }

                                String filePath = "";
                                String thumbnail = "";
                                float ratio = 0f;
                                int duration = 0;
                                double latitude = 0d, longitude = 0d;
                                String vcard = "", stickerCategory = "", stickerName = "";
                                String filename = "";
                                long length = 0L;

                                // Types without a case keep the empty defaults above. Types 7, 8,
                                // 14 and 100 store the whole content object as a JSON string in
                                // place of the text.
                                switch (type) {
                                    case 2:
                                        JSONObject photo = content.getJSONObject("photo");
                                        ratio = (float)photo.optDouble("ratio");
                                        filePath = photo.getString("filePath");
                                        break;
                                    case 3:
                                        JSONObject video = content.getJSONObject("video");
                                        ratio = (float)video.optDouble("ratio");
                                        duration = video.optInt("duration");
                                        filePath = video.getString("filePath");
                                        thumbnail = video.getString("thumbnail");
                                        break;
                                    case 4:
                                        JSONObject audio = content.getJSONObject("audio");
                                        filePath = audio.getString("filePath");
                                        duration = audio.optInt("duration");
                                        break;
                                    case 5:
                                        JSONObject file = content.getJSONObject("file");
                                        filePath = file.getString("filePath");
                                        filename = file.getString("filename");
                                        length = file.getLong("length");
                                        break;
                                    case 7:
                                    case 8:
                                        JSONArray participantsArray =
                                                content.getJSONArray("participants");
                                        for (int x = 0; x < participantsArray.length(); x++) {
                                            String participantId = participantsArray.getString(x);
                                            participants.add(new Participant(participantId));
                                        }
                                        text = content.toString();
                                        break;
                                    case 9:
                                        JSONObject location = content.getJSONObject("location");
                                        longitude = location.getDouble("lon");
                                        latitude = location.getDouble("lat");
                                        break;
                                    case 10:
                                        JSONObject contact = content.getJSONObject("contact");
                                        vcard = contact.getString("vcard");
                                        break;
                                    case 11:
                                        JSONObject sticker = content.getJSONObject("sticker");
                                        stickerCategory = sticker.getString("category");
                                        stickerName = sticker.getString("name");
                                        break;
                                    case 14:
                                    case 100:
                                        text = content.toString();
                                        break;
                                }

                                // Any non-zero value marks the message deleted; if the field is
                                // absent it defaults to 0, meaning not deleted.
                                int deletedStatus = o.optInt("deletedStatus", 0);
                                boolean isDeleted = deletedStatus != 0;

                                boolean fresh = false;

                                // When a stored copy exists, fresh is set so the row is updated
                                // rather than inserted a second time.
                                Message message = db.getMessage(conversationId, id,
                                        client.getProjectId(), false);

                                if (message == null) {
                                    message = new Message();
                                } else {
                                    fresh = true;
                                }

                                message.setConversationId(conversationId);
                                message.setLocalId(localId);
                                message.setMessageId(id);
                                message.setServerCreatedAt(time);
                                if (message.getCreatedAt() == 0) {
                                    message.setCreatedAt(time);
                                }
                                message.setAuthor(senderId);
                                message.setSequence(seq);
                                message.setText(text);
                                message.setType(type);
                                message.setLatitude(latitude);
                                message.setLongitude(longitude);
                                message.setFileUrl(filePath);
                                message.setThumbnail(thumbnail);
                                message.setDuration(duration);
                                message.setRatio(ratio);
                                message.setContact(vcard);
                                message.setFileName(filename);
                                message.setFileLength(length);
                                message.setUserId(client.getProjectId());
                                message.setStickerCategory(stickerCategory);
                                message.setStickerName(stickerName);

                                // For outgoing messages the status only moves upward. With
                                // lastReceivedMsg 12 and lastSeenMsg 9, seq 8 becomes READ, seq 10
                                // becomes DELIVERED and seq 13 stays SENT.
                                if (senderId.equals(client.getProjectId())) {
                                    message.setDirection(0);
                                    message.setStatus(Message.MessageStatus.SENT);

                                    if (seq <= lastReceivedMsg) {
                                        message.setStatus(Message.MessageStatus.DELIVERED);
                                    }

                                    // This check must come after the DELIVERED check so that READ
                                    // wins when both bounds cover the sequence.
                                    if (seq <= lastSeenMsg) {
                                        message.setStatus(Message.MessageStatus.READ);
                                    }
                                } else {
                                    message.setDirection(1);
                                    message.setStatus(Message.MessageStatus.DELIVERED);

                                    if (seq <= lastSeenMyself) {
                                        message.setStatus(Message.MessageStatus.READ);
                                    }
                                }

                                // Metadata is only set when present, so a stored copy keeps its
                                // earlier metadata if this entry has none.
                                JSONObject metadata = content.optJSONObject("metadata");
                                if (metadata != null) {
                                    message.setCustomData(metadata);
                                }

                                message.setDeleted(isDeleted);

                                // updateMessageContent writes the existing row; insertMessage adds
                                // a new one.
                                if (fresh) {
                                    db.updateMessageContent(message);
                                } else {
                                    db.insertMessage(message);
                                }

                                list.add(message);
                            }

                            // Sorts ascending by updatedAt, using created when updatedAt is 0. For
                            // example, updatedAt 0 with created 50 sorts before updatedAt 70.
                            Collections.sort(list, new Comparator() {
                                @Override
                                public int compare(Object rhs, Object lhs) {
                                    long prevTime = ((Message)rhs).getUpdatedAt();

                                    if (prevTime == 0L) {
                                        prevTime = ((Message)rhs).getServerCreatedAt();
                                    }

                                    long nxtTime = ((Message)lhs).getUpdatedAt();

                                    if (nxtTime == 0L) {
                                        nxtTime = ((Message)lhs).getServerCreatedAt();
                                    }

                                    return Long.compare(prevTime, nxtTime);
                                }
                            });

                            // After sorting, the last message with direction 1 is the newest
                            // incoming one.
                            if (list.size() > 0) {
                                Message lastMsg = null;
                                for (int i = list.size() - 1; i >= 0; i--) {
                                    if (list.get(i).getDirection() == 1) {
                                        lastMsg = list.get(i);
                                        break;
                                    }
                                }

                                if (lastMsg != null) {
                                    // A receipt is only sent for sequences beyond what the local
                                    // user already received. With lastReceivedMyself 20, a newest
                                    // seq of 23 sends one, while seq 20 does not.
                                    if (lastMsg.getSequence() > lastReceivedMyself) {
                                        RequestUtils.sendChatMessageReport(client,
                                                requestId, lastMsg, 1);
                                    }
                                }
                            }

                            // The callback is optional; without one, the messages are still
                            // stored.
                            if (callback != null) {
                                callback.onSuccess(list);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(new ChatError(-3, "No message found."));
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(new ChatError(r, "Failed to load messages"));
                        }
                    }
                } catch (JSONException e) {
                    // A malformed entry ends the whole batch here. Messages already written stay
                    // stored, and the callback gets the error.
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(new ChatError(-1, e.getMessage()));
                    }
                }
            }
        });
    }
}
