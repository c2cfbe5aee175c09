/*
 * Declares what a conversation exposes: getters and setters for its stored fields, such as ids,
 * name, participants, last message, unread count, sequences, state and version. It also declares
 * requests that take a ChatClient and report back through a callback rather than a return value.
 * Those callbacks are an ActionCallback or a ConversationCallback that carries a list of messages
 * or participants.
 */
package app.message;

import java.util.List;

import app.callback.ActionCallback;
import app.client.ChatClient;
import app.event.ConversationCallback;

/**
 * What a conversation offers: its fields and the conversation-level requests. ChatMessage
 * implements it.
 */
public interface ChatItem {
    boolean isDeleted();

    void setContent(String content);

    String getContent();

    void setCount(int count);

    int getCount();

    void setMessageId(String id);

    String getMessageId();

    int getMessageType();

    String getConversationId();

    void setUserId(String id);

    String getUserId();

    /**
     * Participant changes go through the client, and the resulting participant list arrives in the
     * callback.
     */
    void addParticipants(ChatClient client, List<Participant> participantList, ConversationCallback<List<Participant>> callback);

    void setConversationId(String id);

    void setUpdatedAt(long updatedAt);

    void setSequence(long sequence);

    void setRead(boolean read);

    /**
     * The starting sequence and a count are passed in, and the messages come back as a list
     * through the callback.
     */
    void loadMessagesBefore(ChatClient client, long sequence, int count, ConversationCallback<List<Message>> callback);

    void loadMessages(ChatClient client, int count, ConversationCallback<List<Message>> callback);

    long getSequence();

    void removeParticipants(ChatClient client, List<Participant> participantList, ConversationCallback<List<Participant>> callback);

    long getUpdatedAt();

    boolean isGroup();

    int getStatus();

    void setLastMessageTime(long lastMessageTime);

    int getState();

    String getAvatarUrl();

    void setState(int state);

    List<Participant> getParticipants();

    void setSenderId(String id);

    void setUnreadCount(int count);

    /**
     * The outcome of a send reaches only the ActionCallback, since the method returns nothing.
     */
    void sendMessage(ChatClient client, Message message, ActionCallback callback);

    long getSentTime();

    void setLastMessage(String message);

    void setDeleted(boolean deleted);

    void fetchLocalMessages(ChatClient client, int count, ConversationCallback<List<Message>> callback);

    String getConversationName();

    void deleteMessages(ChatClient client, List<Message> messageList, ActionCallback callback);

    void deleteConversation(ChatClient client, ActionCallback callback);

    void setAvatarUrl(String url);

    long getLastMessageTime();

    void setFilePath(String path);

    void setStartSequence(long seq);

    void setVersion(int version);

    int getVersion();

    void setOwnerId(String id);

    long getStartSequence();

    String getSenderId();

    String getOwnerId();

    void requestInfo(ChatClient client, ActionCallback callback);

    String getLastMessage();

    String getFilePath();

    boolean isRead();

    void setMessageType(int messageType);

    void setConversationName(String conversationName);

    void setSentTime(long sentTime);

    /**
     * Unlike addParticipants, this takes no client or callback.
     */
    void addParticipant(Participant participant);

    void setStatus(int status);

    void setParticipants(List<Participant> participants);

    int getUnreadCount();

    void setGroup(boolean group);
}
