/*
 * Holds a customer's chat-support request as a plain serializable record whose fields mirror the
 * chatRequest table. The record's one behaviour is answer. It takes a fresh id from the shared
 * request counter and files the callback in the client's message callbacks under that id. It then
 * posts a CHAT_AGENT_RESPONSE packet naming the conversation and the accept flag on the client's
 * event bus. The reply is matched back to the callback by the same id.
 */
package app.message;

import java.io.Serializable;
import java.util.List;

import app.client.ChatClient;
import app.event.ConversationCallback;
import app.protocol.ChatRequestType;
import app.sdk.request.RequestRegistry;

/**
 * A customer's chat-support request routed to this agent, as kept in the chatRequest table. The
 * protocol packet of the same simple name is app.request.ChatRequest.
 */
public class ChatRequest implements Serializable {
    private String id;
    private String conversationId;
    private int state;
    private String name;
    private long createdAt;
    private long updatedAt;
    private String userId;
    private String customerId;
    private int channelType;
    private int requestType;
    private String transferFrom;
    private List<Participant> participants;

    /**
     * Accepts or rejects the request (CHAT_AGENT_RESPONSE). On acceptance DeleteConversationHandler
     * hands the joined conversation to the callback.
     */
    public void answer(ChatClient client, boolean accept, ConversationCallback<ChatMessage> callback) {
        int requestId;
        // The counter is shared with other request kinds, and both increments shown here take
        // RequestRegistry.lock, so two concurrent requests get distinct ids, for example 41 and
        // 42.
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        // The callback is registered before the packet is posted, so a quick reply still finds it
        // under requestId.
        client.getMessageCallbacks().put(requestId, callback);
        app.request.ChatRequest request = new app.request.ChatRequest(ChatRequestType.CHAT_AGENT_RESPONSE);
        request.put("requestId", requestId);
        // convId comes from this record's conversationId, which must be set before answer is
        // called.
        request.put("convId", conversationId);
        request.put("answer", accept);
        // With no event bus the packet is not posted, but the callback stays registered under the
        // id.
        if (client.getEventBus() != null) {
            client.getEventBus().post(request);
        }
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getConversationId() { return conversationId; }
    public void setConversationId(String conversationId) { this.conversationId = conversationId; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getCustomerId() { return customerId; }
    public void setCustomerId(String customerId) { this.customerId = customerId; }
    public int getChannelType() { return channelType; }
    public void setChannelType(int channelType) { this.channelType = channelType; }
    public int getRequestType() { return requestType; }
    public void setRequestType(int requestType) { this.requestType = requestType; }
    public String getTransferFrom() { return transferFrom; }
    public void setTransferFrom(String transferFrom) { this.transferFrom = transferFrom; }
    /**
     * participants can be set but has no getter in this class.
     */
    public void setParticipants(List<Participant> participants) { this.participants = participants; }
}
