/*
 * Runs on the client's scheduler. It first upserts the customer under the name from the request.
 * It then makes sure the customer, as admin, and the local project user, as member, are
 * participants of the conversation. Finally it inserts a new chat request or reopens the stored
 * one, and posts INSERT or UPDATE to the event bus when a bus exists.
 */
package app.handlers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import app.client.ChatClient;
import app.callback.EventBus;
import app.message.ConversationEvent;
import app.message.Participant;
import app.protocol.ChatRequestType;
import app.request.ChatRequest;
import storage.ChatDatabase;

/**
 * Records a new support conversation locally and creates or reopens its chat request: one routed
 * to this agent (CHAT_ROUTE_TO_AGENT) or transferred to this agent (CHAT_TRANSFER_FROM_SERVER).
 */
public class ConversationCreateHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {

                    ChatDatabase db = ChatDatabase.getInstance(client.getContext());

                    String convId = request.getString("convId");
                    String customerId = request.getString("customerId");
                    String customerName = request.getString("customerName");
                    // All four fields are required, and every JSON read happens before the first
                    // database write, so a malformed request changes nothing.
                    int channelType = request.getInt("channelType");

                    // Unlike the participant rows, the customer record is rewritten on every
                    // message so its display name follows the latest request.
                    Participant tmpuser = db.getUser(customerId);
                    if (tmpuser == null){
                        tmpuser = new Participant(customerId);
                        tmpuser.setDisplayName(customerName);
                        db.insertUser(tmpuser);
                    }else {
                        tmpuser.setDisplayName(customerName);
                        db.updateUser(tmpuser);
                    }
                    // The isParticipant checks make repeated create messages for the same
                    // conversation add no extra participant rows; an existing row keeps its role.
                    if (!db.isParticipant(convId, customerId)){
                        db.insertParticipant(convId, customerId, 0, 0, "admin");
                    }
                    if (!db.isParticipant(convId, client.getProjectId())){
                        db.insertParticipant(convId, client.getProjectId(), 0, 0, "member");
                    }

                    EventBus eventBus = client.getCallHandler();
                    // Keyed by conversation and local user id, so a second route or transfer of
                    // the same conversation reuses the stored request instead of creating another.
                    app.message.ChatRequest existingChatRequest = db.getChatRequest(convId, client.getProjectId());

                    if(existingChatRequest == null){
                        app.message.ChatRequest chatRequest = new app.message.ChatRequest();
                        chatRequest.setConversationId(convId);
                        // A new request starts at status 1, request type 0 (1 for a transfer), and
                        // updatedAt equal to createdAt. The participants are the local user first,
                        // then the customer.
                        chatRequest.setState(1);
                        chatRequest.setCreatedAt(System.currentTimeMillis());
                        chatRequest.setUpdatedAt(chatRequest.getCreatedAt());
                        chatRequest.setCustomerId(customerId);
                        chatRequest.setUserId(client.getProjectId());
                        chatRequest.setName(customerName);
                        chatRequest.setChannelType(channelType);
                        // Compared by numeric code, so any message type other than the transfer
                        // one, including the route type, gives 0.
                        chatRequest.setRequestType(request.code == ChatRequestType.CHAT_TRANSFER_FROM_SERVER.code ? 1 : 0);
                        List<Participant> participants = new ArrayList<>();
                        participants.add(new Participant(client.getProjectId()));
                        participants.add(new Participant(customerId));
                        chatRequest.setParticipants(participants);
                        db.insertChatRequest(chatRequest);
                        if (eventBus != null){
                            ConversationEvent request_event = new ConversationEvent(ConversationEvent.EventType.INSERT, chatRequest);
                            eventBus.post(request_event);
                        }
                    }else {
                        // Reopening touches only updatedAt and the status. The stored request
                        // type, name and channel type stay as they were, even if this message is a
                        // transfer or carries a new customer name.
                        existingChatRequest.setUpdatedAt(System.currentTimeMillis());
                        existingChatRequest.setState(1);
                        db.updateChatRequest(existingChatRequest);
                        if (eventBus != null){
                            ConversationEvent request_event = new ConversationEvent(ConversationEvent.EventType.UPDATE, existingChatRequest);
                            eventBus.post(request_event);
                        }
                    }


                }catch (JSONException ex){
                    ex.printStackTrace();
                }

            }
        });
    }
}
