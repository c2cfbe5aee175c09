/*
 * Converts a server page of messages into Message objects and returns them through the
 * ConversationCallback registered under requestId. Each entry's type number selects which nested
 * content object supplies file, media, location, contact or sticker fields. Fields a type does not
 * use keep their empty or zero defaults. Direction and status depend on whether the author is the
 * client's own project id, and optional metadata becomes custom data. Any JSONException, including
 * one from a single malformed entry, discards the whole list and is reported as error -1 with the
 * exception text.
 */
package app.handlers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.client.ChatClient;
import app.message.Message;
import app.message.Participant;
import app.event.ConversationCallback;
import app.error.ChatError;
import app.request.ChatRequest;

public class MessageListHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        request.parse();
        // Declared outside the try so the catch block can still report failures that happen after
        // the lookup; if "r" or "requestId" itself is missing it is still null and nothing is
        // reported.
        ConversationCallback callback = null;
        try {
            int errorCode = request.getInt("r");
            int requestId = request.getInt("requestId");
            callback = client.getMessageCallbacks().get(requestId);
            if (errorCode == 0) {
                JSONArray array = (JSONArray) request.get("listMsgs");
                if (array != null && array.length() > 0) {
                    List<Message> messageList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String conversationId = object.getString("convId");
                        String localDbId = object.optString("localDbId");
                        String messageId = object.getString("id");
                        long sequence = object.getLong("created");
                        String ownerId = object.getString("user");
                        long timestamp = object.getLong("seq");
                        int msgType = object.getInt("type");
                        List<Participant> eventParticipants = new ArrayList<>();
                        JSONObject content = object.getJSONObject("content");
                        double lat = 0;
                        double lon = 0;
                        // Text default. Types 14, 100, 7 and 8 replace it with the whole content
                        // object as a JSON string, and the media types keep the optional "content"
                        // value.
                        String msgContent = content.optString("content", "");
                        String filePath = "";
                        String thumbnail = "";
                        String filename = "";
                        long length = 0;
                        int duration = 0;
                        float ratio = 0;
                        String vcard = "";
                        String category = "";
                        String stickerName = "";
                        // the fields to read depend on the message type
                        if (msgType == 14 || msgType == 100) {
                            msgContent = content.toString();
                        } else if (msgType == 7 || msgType == 8) {
                            // For types 7 and 8 the participants entry is an array of plain user
                            // id strings.
                            JSONArray info = content.getJSONArray("participants");
                            for (int j = 0; j < info.length(); j++) {
                                String userId = info.getString(j);
                                eventParticipants.add(new Participant(userId));
                            }
                            msgContent = content.toString();
                        } else if (msgType == 5) {
                            JSONObject file = content.getJSONObject("file");
                            filePath = file.getString("filePath");
                            filename = file.getString("filename");
                            length = file.getLong("length");
                        } else if (msgType == 2) {
                            JSONObject photo = content.getJSONObject("photo");
                            // optDouble gives NaN when "ratio" is absent, and NaN survives the
                            // float cast, so such messages carry a NaN ratio.
                            ratio = (float) photo.optDouble("ratio");
                            filePath = photo.getString("filePath");
                        } else if (msgType == 3) {
                            JSONObject video = content.getJSONObject("video");
                            ratio = (float) video.optDouble("ratio");
                            filePath = video.getString("filePath");
                            thumbnail = video.getString("thumbnail");
                        } else if (msgType == 4) {
                            JSONObject audio = content.getJSONObject("audio");
                            filePath = audio.getString("filePath");
                            // A missing duration reads as 0.
                            duration = audio.optInt("duration");
                        } else if (msgType == 9) {
                            JSONObject location = content.getJSONObject("location");
                            // Location coordinates are required; a missing lat or lon aborts the
                            // whole list.
                            lat = location.getDouble("lat");
                            lon = location.getDouble("lon");
                        } else if (msgType == 10) {
                            JSONObject contact = content.getJSONObject("contact");
                            vcard = contact.getString("vcard");
                        } else if (msgType == 11) {
                            JSONObject sticker = content.getJSONObject("sticker");
                            category = sticker.getString("category");
                            stickerName = sticker.getString("name");
                        }

                        // The flag comes from the top-level request, not the message entry, and
                        // any non-zero value marks the message deleted.
                        int deleted = request.getInt("deletedStatus", 0);
                        boolean isDeleted = deleted == 0 ? false : true;

                        Message message = new Message();
                        message.setConversationId(conversationId);
                        message.setLocalId(localDbId);
                        message.setMessageId(messageId);
                        message.setCreatedAt(sequence);
                        message.setAuthor(ownerId);
                        // setSequence receives the entry's "seq" value, while setCreatedAt above
                        // received its "created" value.
                        message.setSequence(timestamp);
                        message.setText(msgContent);
                        message.setType(msgType);
                        message.setLatitude(lat);
                        message.setLongitude(lon);
                        message.setFileUrl(filePath);
                        message.setThumbnail(thumbnail);
                        message.setDuration(duration);
                        message.setRatio(ratio);
                        message.setContact(vcard);
                        message.setFileName(filename);
                        message.setFileLength(length);
                        message.setUserId(client.getProjectId());
                        message.setStickerCategory(category);
                        message.setStickerName(stickerName);

                        Message.MessageStatus status = null;
                        // Example: with project id "u1", an entry authored by "u1" becomes
                        // direction 0 with SENT, and any other author gets direction 1 with
                        // DELIVERED.
                        if(ownerId.equals(client.getProjectId())) {
                            message.setDirection(0);
                            status = Message.MessageStatus.SENT;
                        } else {
                            message.setDirection(1);
                            status = Message.MessageStatus.DELIVERED;
                        }
                        message.setStatus(status);

                        // check if attached with metadata
                        JSONObject metadata = content.optJSONObject("metadata");
                        // optJSONObject returns null when metadata is absent or not an object, so
                        // custom data is set only for real objects.
                        if (metadata != null) {
                            message.setCustomData(metadata);
                        }
                        message.setDeleted(isDeleted);
                        messageList.add(message);
                    }
                    if (callback != null) {
                        callback.onSuccess(messageList);
                    }
                } else {
                    if (callback != null) {
                        // An empty or missing list uses code -100, distinct from the -1 used for
                        // parse failures.
                        callback.onError(new ChatError(-100, "No message found."));
                    }
                }
            } else {
                if (callback != null) {
                    // Non-zero codes pass the server's optional "message" text, with "Error" as
                    // the default.
                    String message = request.getString("message", "Error");
                    callback.onError(new ChatError(errorCode, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(new ChatError(-1, e.getMessage()));
            }
        }
    }
}
