/*
 * One test follows a routed chat from start to finish. The agent's client receives an INSERT
 * ChatRequest for the conversation id the server returned, and the database holds a request row in
 * state 1. Accepting it makes the agent a member and removes that row. Ending the conversation
 * makes the server report it ended, and a deleted UPDATE event then marks the stored conversation
 * deleted. Each database read comes after waiting for the event or callback that leads up to it,
 * so the row has been written when it is read.
 */
package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SignalChat;
import storage.ChatDatabase;

/** A customer's chat routed to an agent, who accepts it and ends it. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoutingTest {

    /**
     * Runs before the test so the server stubs and the database singleton left by an earlier test
     * are gone before the agent connects.
     */
    @Before
    public void setUp() throws Exception {
        ChatTestSupport.setUp();
    }

    @After
    public void tearDown() {
        ChatTestSupport.tearDown();
    }

    @Test
    public void routedChatReachesTheAgentWhoAcceptsAndEndsIt() throws Exception {
        ChatTestSupport.User agent = ChatTestSupport.connect("agent1");
        // The returned conversation id is the key that the event, the stored request row and the
        // server membership are all checked against.
        String convId = SignalChat.routeToAgent("customer-7", "Carol Customer", 1);

        // The predicate accepts any ChatRequest, so the first INSERT request this client got is
        // taken.
        ChatRequest request = agent.await(ConversationEvent.EventType.INSERT, ChatRequest.class, r -> true);
        assertEquals(convId, request.getConversationId());
        assertEquals("Carol Customer", request.getName());
        ChatDatabase db = ChatDatabase.getInstance(ChatTestSupport.context());
        // The stored request is looked up by conversation id and agent id, and state 1 is the
        // value it holds before the agent has answered.
        assertEquals(1, db.getChatRequest(convId, agent.id).getState());

        ChatTestSupport.Result<ChatMessage> joined = new ChatTestSupport.Result<>();
        // Passing true accepts the request, and the callback delivers the conversation the agent
        // joined.
        request.answer(agent.client, true, joined);
        ChatMessage conversation = joined.get();
        assertEquals(convId, conversation.getConversationId());
        assertTrue(SignalChat.members(convId).contains(agent.id));
        // After the request is accepted, the stored request row no longer exists, so the lookup
        // returns null.
        assertNull(db.getChatRequest(convId, agent.id));

        ChatTestSupport.Done ended = new ChatTestSupport.Done();
        conversation.requestInfo(agent.client, ended);
        ended.await();
        assertTrue(SignalChat.ended(convId));
        // The isDeleted predicate skips any UPDATE for this conversation that is not yet deleted,
        // so the database check below runs only once the deleting update has arrived.
        agent.await(ConversationEvent.EventType.UPDATE, ChatMessage.class, ChatMessage::isDeleted);
        assertTrue(db.getConversation(convId, agent.id).isDeleted());
    }
}
