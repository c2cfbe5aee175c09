/*
 * Tests loading conversations and changing participants, with two agent clients signed in by
 * setUp. Each test creates conversations through the first client, then checks the server's reply,
 * the signalling server's membership list, and the row the ChatDatabase stored for the user who
 * asked.
 */
package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.SignalChat;
import storage.ChatDatabase;

/** Loading conversations and changing their participants. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    private ChatTestSupport.User alice;
    private ChatTestSupport.User bob;

    @Before
    public void setUp() throws Exception {
        ChatTestSupport.setUp();
        alice = ChatTestSupport.connect("agent1");
        bob = ChatTestSupport.connect("agent2");
    }

    @After
    public void tearDown() {
        ChatTestSupport.tearDown();
    }

    /**
     * An empty participant list with the flag set to true creates a conversation whose only member
     * is its creator; the removal test depends on that when it expects one member.
     */
    private ChatMessage group(String name) {
        ChatTestSupport.Result<ChatMessage> created = new ChatTestSupport.Result<>();
        alice.client.createConversation(Collections.emptyList(), name, true, created);
        return created.get();
    }

    @Test
    public void conversationListAndOneConversationLoad() {
        ChatMessage direct = ChatTestSupport.conversation(alice, bob);
        ChatMessage team = group("Team");
        // Sending to the group makes it the most recent conversation, which is why it is expected
        // first in the list below.
        ChatTestSupport.send(alice, team, "Stand-up moved");

        ChatTestSupport.Result<List<ChatMessage>> list = new ChatTestSupport.Result<>();
        // A limit of 50 is far above the two conversations that exist, so none are left out.
        alice.client.getConversations(50, list);
        // The first get waits for the callback; later get calls return the stored value straight
        // away.
        assertEquals(2, list.get().size());
        assertEquals(team.getConversationId(), list.get().get(0).getConversationId());
        assertEquals("Team", list.get().get(0).getName());
        assertEquals("Stand-up moved", list.get().get(0).getLastMessageText());

        ChatTestSupport.Result<ChatMessage> one = new ChatTestSupport.Result<>();
        // The second client loads a conversation that the first one created, so both users are its
        // participants.
        bob.client.requestRoomData(direct.getConversationId(), one);
        assertEquals(2, one.get().getParticipants().size());
        // The row is read under the second user's id, which shows requestRoomData stored it for
        // the user who asked.
        ChatMessage stored = ChatDatabase.getInstance(ChatTestSupport.context())
                .getConversation(direct.getConversationId(), bob.id);
        assertEquals(2, stored.getParticipants().size());
    }

    @Test
    public void aOneToOneConversationIsCreatedOnce() {
        ChatMessage first = ChatTestSupport.conversation(alice, bob);
        ChatMessage again = ChatTestSupport.conversation(alice, bob);
        // Asking again for the same pair of users returns the existing conversation id instead of
        // creating a new one.
        assertEquals(first.getConversationId(), again.getConversationId());
    }

    @Test
    public void participantsAreAddedAndRemoved() {
        ChatMessage team = group("Team");
        List<Participant> bobOnly = new ArrayList<>();
        bobOnly.add(new Participant(bob.id));

        ChatTestSupport.Result<List<Participant>> added = new ChatTestSupport.Result<>();
        team.addParticipants(alice.client, bobOnly, added);
        // The server's reply carries the added participant with the full name filled in, not just
        // the id that was sent.
        assertEquals(bob.id, added.get().get(0).getUserId());
        assertEquals("Bob Agent", added.get().get(0).getFullName());
        assertTrue(SignalChat.members(team.getConversationId()).contains(bob.id));

        ChatTestSupport.Result<List<Participant>> removed = new ChatTestSupport.Result<>();
        team.removeParticipants(alice.client, bobOnly, removed);
        assertEquals(bob.id, removed.get().get(0).getUserId());
        // After removal, the creator is the only member left.
        assertEquals(1, SignalChat.members(team.getConversationId()).size());
        ChatMessage stored = ChatDatabase.getInstance(ChatTestSupport.context())
                .getConversation(team.getConversationId(), alice.id);
        // The stored row is updated to the same single participant the server reports.
        assertEquals(1, stored.getParticipants().size());
    }
}
