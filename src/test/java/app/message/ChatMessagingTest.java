/*
 * Connects Alice and Bob through ChatTestSupport before each test and opens their conversation.
 * The tests then send, upload, mark, pin, edit and revoke messages, and check both what the other
 * client receives as conversation events and what each side's ChatDatabase stores. Each action
 * waits on its Done callback, and each check waits through await for an event of a given type and
 * class that passes a predicate.
 */
package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.error.ChatError;
import storage.ChatDatabase;

/** Messages between two connected clients through the signalling stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessagingTest {

    private ChatTestSupport.User alice;
    private ChatTestSupport.User bob;
    private ChatMessage conversation;

    @Before
    public void setUp() throws Exception {
        ChatTestSupport.setUp();
        alice = ChatTestSupport.connect("agent1");
        bob = ChatTestSupport.connect("agent2");
        // A new conversation is opened for each test, so the first message sent in it gets
        // sequence 1.
        conversation = ChatTestSupport.conversation(alice, bob);
    }

    @After
    public void tearDown() {
        ChatTestSupport.tearDown();
    }

    @Test
    public void sentTextReachesThePeer() {
        Message sent = ChatTestSupport.send(alice, conversation, "Hello Bob");
        assertEquals(Message.MessageStatus.SENT, sent.getStatus());
        assertEquals(1, sent.getSequence());

        // Waits on Bob's client for an INSERT of a Message; the predicate m -> true takes the
        // first one.
        Message received = bob.await(ConversationEvent.EventType.INSERT, Message.class, m -> true);
        assertEquals("Hello Bob", received.getText());
        assertEquals(sent.getMessageId(), received.getMessageId());
        // The receiver's copy has direction 1; the sender's copy is not checked here.
        assertEquals(1, received.getDirection());
        // The received message is stored in Bob's database under the conversation, the message id
        // and Bob's id.
        assertNotNull(ChatDatabase.getInstance(ChatTestSupport.context())
                .getMessage(conversation.getConversationId(), sent.getMessageId(), bob.id, false));
        // Alice's stored conversation names her as its last sender.
        assertEquals(alice.client.getProjectId(), ChatDatabase.getInstance(ChatTestSupport.context())
                .getConversation(conversation.getConversationId(), alice.client.getProjectId()).getLastSenderId());
    }

    @Test
    public void fileMessageIsUploadedAndArrivesWithItsUrl() throws Exception {
        File file = new File(ChatTestSupport.context().getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("call notes".getBytes(StandardCharsets.UTF_8));
        }
        // Type 5 is used for the file message; the later await filters on it so that text inserts
        // do not match.
        Message message = new Message(5);
        message.setFilePath(file.getAbsolutePath());
        ChatTestSupport.Done sent = new ChatTestSupport.Done();
        conversation.sendMessage(alice.client, message, sent);
        sent.await();

        Message received = bob.await(ConversationEvent.EventType.INSERT, Message.class, m -> m.getType() == 5);
        assertEquals("notes.txt", received.getFileName());
        // "call notes" is ten ASCII characters, so ten bytes in UTF-8, which is the length Bob
        // sees.
        assertEquals(10, received.getFileLength());
        assertTrue(received.getFileUrl(), received.getFileUrl().startsWith("https://signal.softphone.example/v1/chat/files/"));
        // Downloads the uploaded file from its URL and checks that the bytes survived the round
        // trip.
        try (InputStream in = new URL(received.getFileUrl()).openStream()) {
            assertEquals("call notes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void readMarkReachesTheSender() {
        Message sent = ChatTestSupport.send(alice, conversation, "Seen it?");
        Message received = bob.await(ConversationEvent.EventType.INSERT, Message.class, m -> true);
        ChatTestSupport.Done marked = new ChatTestSupport.Done();
        // Bob marks his copy as read; Alice then sees an UPDATE with status READ for the same
        // message id.
        received.markAsRead(bob.client, marked);
        marked.await();

        Message update = alice.await(ConversationEvent.EventType.UPDATE, Message.class,
                m -> m.getStatus() == Message.MessageStatus.READ);
        assertEquals(sent.getMessageId(), update.getMessageId());
    }

    @Test
    public void pinEditAndRevokeReachThePeer() {
        Message sent = ChatTestSupport.send(alice, conversation, "Meet at 10");
        // Takes both inserts the first message causes at Bob, the message and the conversation,
        // before any update is awaited.
        bob.await(ConversationEvent.EventType.INSERT, Message.class, m -> true);
        bob.await(ConversationEvent.EventType.INSERT, ChatMessage.class, c -> true);

        ChatTestSupport.Done pinned = new ChatTestSupport.Done();
        conversation.pinMessage(alice.client, sent, true, pinned);
        pinned.await();
        // The pin reaches Bob as a conversation UPDATE carrying the pinned message id, not as a
        // message update.
        bob.await(ConversationEvent.EventType.UPDATE, ChatMessage.class, c -> sent.getMessageId().equals(c.getPinnedMsgId()));

        ChatTestSupport.Done edited = new ChatTestSupport.Done();
        conversation.editMessage(alice.client, sent, "Meet at 11", edited);
        edited.await();
        bob.await(ConversationEvent.EventType.UPDATE, Message.class, m -> "Meet at 11".equals(m.getText()));

        ChatTestSupport.Done revoked = new ChatTestSupport.Done();
        conversation.revokeMessage(alice.client, sent, revoked);
        revoked.await();
        // The revoke arrives as a message UPDATE marked deleted, and Bob's stored copy is marked
        // deleted rather than removed.
        bob.await(ConversationEvent.EventType.UPDATE, Message.class, Message::isDeleted);
        assertTrue(ChatDatabase.getInstance(ChatTestSupport.context())
                .getMessage(conversation.getConversationId(), sent.getMessageId(), bob.id, false).isDeleted());
    }

    @Test
    public void onlyTheAuthorMayEditAMessage() {
        ChatTestSupport.send(alice, conversation, "Mine");
        Message received = bob.await(ConversationEvent.EventType.INSERT, Message.class, m -> true);
        ChatTestSupport.Done edited = new ChatTestSupport.Done();
        // Bob tries to edit Alice's message, and the edit is refused with error code 3.
        conversation.editMessage(bob.client, received, "Not yours", edited);
        // Waits for the error instead of calling await, since the edit is expected to fail.
        ChatTestSupport.waitUntil("refusal", () -> edited.error != null);
        ChatError error = edited.error;
        assertEquals(3, error.getCode());
    }
}
