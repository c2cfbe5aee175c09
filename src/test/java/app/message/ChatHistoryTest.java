package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.SignalChat;

/** A conversation's history as the chat screen loads it: local database first, then pages of 25. */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

    @Before
    public void setUp() throws Exception {
        ChatTestSupport.setUp();
    }

    @After
    public void tearDown() {
        ChatTestSupport.tearDown();
    }

    @Test
    public void historyLoadsInPagesOf25AndFromTheLocalDatabaseFirst() throws Exception {
        // Bob is offline while alice writes, so nothing reaches his device.
        ChatTestSupport.User alice = ChatTestSupport.connect("agent1");
        ChatMessage conversation = ChatTestSupport.conversation(alice, "2");
        for (int i = 1; i <= 30; i++) {
            ChatTestSupport.send(alice, conversation, "message " + i);
        }
        ChatTestSupport.User bob = ChatTestSupport.connect("agent2");
        ChatTestSupport.Result<ChatMessage> loaded = new ChatTestSupport.Result<>();
        bob.client.requestRoomData(conversation.getConversationId(), loaded);
        ChatMessage bobsView = loaded.get();

        // Nothing is stored for bob yet: the local load reports -3.
        ChatTestSupport.Result<List<Message>> local = new ChatTestSupport.Result<>();
        bobsView.fetchLocalMessages(bob.client, 25, local);
        assertEquals(-3, local.error().getCode());

        ChatTestSupport.Result<List<Message>> newest = new ChatTestSupport.Result<>();
        bobsView.loadMessages(bob.client, 25, newest);
        List<Message> page = newest.get();
        assertEquals(25, page.size());
        assertEquals("message 6", page.get(0).getText());
        assertEquals("message 30", page.get(24).getText());

        ChatTestSupport.Result<List<Message>> older = new ChatTestSupport.Result<>();
        bobsView.loadMessagesBefore(bob.client, page.get(0).getSequence(), 25, older);
        assertEquals(5, older.get().size());
        assertEquals("message 1", older.get().get(0).getText());

        // The pages are now stored, and the local load gives the newest 25, oldest first.
        ChatTestSupport.Result<List<Message>> stored = new ChatTestSupport.Result<>();
        bobsView.fetchLocalMessages(bob.client, 25, stored);
        assertEquals(25, stored.get().size());
        assertEquals("message 30", stored.get().get(24).getText());

        // A stored video message without its thumbnail fails the load instead of leaving it unanswered.
        SignalChat.say(conversation.getConversationId(), alice.id, 3, new JSONObject()
                .put("video", new JSONObject().put("filePath", "https://files.example/clip.mp4").put("duration", 3000)));
        ChatTestSupport.Result<List<Message>> broken = new ChatTestSupport.Result<>();
        bobsView.loadMessages(bob.client, 25, broken);
        assertNotNull(broken.error());
    }
}
