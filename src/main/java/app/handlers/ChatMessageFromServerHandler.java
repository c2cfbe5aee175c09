package app.handlers;

import app.client.ChatClient;
import app.message.ChatMessage;
import app.message.ConversationEvent;
import app.message.Message;
import app.message.Participant;
import app.request.ChatRequest;
import java.util.ArrayList;
import java.util.List;
import app.sdk.request.RequestUtils;
import app.sdk.request.RequestRegistry;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import storage.ChatDatabase;
import app.event.ConversationCallback;
import app.callback.EventBus;

/**
 * Handles a chat message pushed by the server and stores it locally.
 */
public class ChatMessageFromServerHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    ChatDatabase chatDb = ChatDatabase.getInstance(client.getContext());

                    String from = request.getString("from");
                    String displayName = request.getString("displayName", "");
                    String avatarUrl = request.getString("avatarUrl", "");

                    Participant user = chatDb.getUser(from);
                    boolean existed = true;
                    if (user == null) {
                        user = new Participant(from);
                        existed = false;
                    }
                    if (!existed || displayName.trim().length() > 0) {
                        user.setDisplayName(displayName);
                    }
                    user.setAvatarUrl(avatarUrl);

                    if (existed) {
                        if (displayName.trim().length() > 0 || avatarUrl.trim().length() > 0) {
                            chatDb.updateUser(user);
                        }
                    } else {
                        chatDb.insertUser(user);
                    }

                    final String convId = request.getString("convId");
                    String msgId = request.getString("msgId");
                    long createdTime = request.getLong("createdTime");
                    long seq = request.getLong("seq");
                    int type = request.getInt("type");

                    JSONObject msg = (JSONObject) request.get("message");
                    int fromOther = 0;

                    if (!from.equals(client.getProjectId())) {
                        fromOther = 1;
                    }

                    if (!chatDb.isParticipant(convId, from)) {
                        chatDb.insertParticipant(convId, from, seq, seq, "member");
                    }
                    if (!chatDb.isParticipant(convId, client.getProjectId())) {
                        chatDb.insertParticipant(convId, client.getProjectId(), seq, 0, "member");
                    } else {
                        if (fromOther == 1) {
                            chatDb.updateLastReceivedSeq(convId, client.getProjectId(), seq);
                        }
                    }

                    request.getString("convName", "");

                    String content;
                    float ratio;
                    String thumb;
                    double latitude;
                    double longitude;
                    String filePath;
                    String vcard;
                    int duration;
                    String fileName;
                    long length;
                    String stickerName;
                    String stickerCategory;
                    List<Participant> trackInfos = new ArrayList<Participant>();
                    content = msg.optString("content", "");
                    ratio = 0;
                    thumb = "";
                    vcard = "";
                    latitude = 0;
                    longitude = 0;
                    filePath = "";
                    duration = 0;
                    fileName = "";
                    length = 0;
                    stickerCategory = "";
                    stickerName = "";
                    // Read the type-specific fields of the message payload.
                    if (type == 14 || type == 100) {
                        content = msg.toString();
                    } else if (type == 5) {
                        JSONObject fileJson = msg.getJSONObject("file");
                        filePath = fileJson.getString("filePath");
                        fileName = fileJson.getString("filename");
                        length = fileJson.getLong("length");
                    } else if (type == 7 || type == 8) {
                        JSONArray addArray = msg.getJSONArray("participants");

                        for (int i = 0; i < addArray.length(); i++) {
                            String addContact = addArray.getString(i);
                            trackInfos.add(new Participant(addContact));
                        }
                        content = msg.toString();
                    } else if (type == 2) {
                        JSONObject photo = msg.getJSONObject("photo");
                        try {
                            ratio = (float) photo.getDouble("ratio");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        filePath = photo.getString("filePath");
                        thumb = photo.getString("thumbnail");
                    } else if (type == 3) {
                        JSONObject video = msg.getJSONObject("video");
                        try {
                            ratio = (float) video.getDouble("ratio");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        filePath = video.getString("filePath");
                        duration = video.getInt("duration");
                        thumb = video.getString("thumbnail");
                    } else if (type == 9) {
                        JSONObject location = msg.getJSONObject("location");
                        latitude = location.getDouble("lat");
                        longitude = location.getDouble("lon");
                    } else if (type == 4) {
                        JSONObject audio = msg.getJSONObject("audio");
                        filePath = audio.getString("filePath");
                        duration = audio.getInt("duration");
                    } else if (type == 10) {
                        JSONObject contact = msg.getJSONObject("contact");
                        vcard = contact.getString("vcard");
                    } else if (type == 11) {
                        JSONObject sticker = msg.getJSONObject("sticker");
                        stickerCategory = sticker.getString("category");
                        stickerName = sticker.getString("name");
                    }
                    Message.MessageStatus status = Message.MessageStatus.SENT;
                    if (fromOther == 1) {
                        status = Message.MessageStatus.DELIVERED;
                    }


                    final Message data = new Message();
                    data.setConversationId(convId);
                    data.setMessageId(msgId);
                    data.setServerCreatedAt(createdTime);
                    data.setCreatedAt(createdTime);
                    data.setAuthor(from);
                    data.setSequence(seq);
                    data.setText(content);
                    data.setType(type);
                    data.setDirection(fromOther);
                    data.setStatus(status);
                    data.setLatitude(latitude);
                    data.setLongitude(longitude);
                    data.setFileUrl(filePath);
                    data.setThumbnail(thumb);
                    data.setDuration(duration);
                    data.setRatio(ratio);
                    data.setContact(vcard);
                    data.setFileName(fileName);
                    data.setFileLength(length);
                    data.setUserId(client.getProjectId());
                    data.setStickerCategory(stickerCategory);
                    data.setStickerName(stickerName);


                    JSONObject metadata = msg.optJSONObject("metadata");
                    if (metadata != null)
                        data.setCustomData(metadata);

                    /**
                     * Report the received message to the sender.
                     */
                    if (fromOther == 1) {
                        int requestId = 0;
                        synchronized (RequestRegistry.lock) {
                            requestId = ++RequestRegistry.requestCounter;
                        }
                        RequestUtils.sendChatMessageReport(client, requestId, data, 1);
                    }

                    ChatDatabase.getInstance(client.getContext()).insertMessage(data);

                    final EventBus eventBus = client.getCallHandler();

                    if (chatDb.getConversation(convId, client.getProjectId()) != null)
                        client.requestRoomData(convId, new ConversationCallback<ChatMessage>() {
                            @Override
                            public void onSuccess(ChatMessage result) {
                                if (result != null && eventBus != null) {
                                    ConversationEvent event = new ConversationEvent(ConversationEvent.EventType.UPDATE, result);
                                    eventBus.post(event);
                                }
                            }
                        });
                    else {
                        client.requestRoomData(convId, new ConversationCallback<ChatMessage>() {
                            @Override
                            public void onSuccess(ChatMessage result) {
                                if (result != null && eventBus != null) {
                                    ConversationEvent event = new ConversationEvent(ConversationEvent.EventType.INSERT, result);
                                    eventBus.post(event);
                                }
                            }
                        });
                    }

                    if (eventBus != null) {
                        ConversationEvent messageEvent = new ConversationEvent(ConversationEvent.EventType.INSERT, data);
                        eventBus.post(messageEvent);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
