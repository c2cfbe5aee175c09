/*
 * Keeps a device-local SQLite store of chat conversations, messages, participants, users and chat
 * requests, and maps rows to and from the app's message model objects. One shared helper is built
 * through getInstance, which opens a write handle and a read handle once; the data methods then
 * work through those two handles. Most tables are scoped by a pair of conversation id and user id,
 * so rows for different users stay apart. Reads pull columns by position, so they rely on the
 * column order laid down in onCreate, while onUpgrade adds columns to files made by older schema
 * versions.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.message.ChatMessage;
import app.message.ChatRequest;
import app.message.Message;
import app.message.Participant;

/**
 * SQLiteOpenHelper subclass that owns the schema and also serves as the data access object for
 * every table.
 */
public class ChatDatabase extends SQLiteOpenHelper {

    /**
     * Shared helper handed out by getInstance; it is null until the first call and is then reused
     * by later calls.
     */
    public static ChatDatabase instance;
    /**
     * Handle opened in the constructor and used by every insert, update, delete and execSQL call
     * below.
     */
    public SQLiteDatabase writableDb;
    /**
     * Handle opened in the constructor and used by every rawQuery below.
     */
    public SQLiteDatabase readableDb;

    /**
     * Monitor that getInstance holds while it checks and sets instance, so two threads calling it
     * at once build only one helper.
     */
    public static Object lock = new Object();

    /**
     * Opening both handles here creates or upgrades the database file at construction, before any
     * caller can run a query.
     */
    public ChatDatabase(Context context) {
        // The file name joins the app's package name with a fixed suffix; version 10 is what
        // onUpgrade compares an existing file against.
        super(context, context.getPackageName() + "com.milatro.db", null, 10);
        writableDb = getWritableDatabase();
        readableDb = getReadableDatabase();
    }

    /**
     * Returns the shared helper, building it from the given context on the first call; later calls
     * ignore their context argument.
     */
    public static ChatDatabase getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ChatDatabase(context);
            }
            return instance;
        }
    }

    /**
     * Writes a new conversations row from the model and returns its row id. The table is unique on
     * conversation_id and user_id, so a second insert for the same pair fails, and
     * SQLiteDatabase.insert reports that as -1 rather than throwing. last_time_new_message is not
     * written here; updateConversationRow and updateConversation set it.
     */
    public long insertConversation(ChatMessage conversation) {
        ContentValues values = new ContentValues();
        values.put("local_id", conversation.getLocalId());
        values.put("conversation_id", conversation.getConversationId());
        values.put("name", conversation.getName());
        // Booleans are stored as 1 or 0, which is what conversationFromCursor compares against
        // when reading them back.
        values.put("is_group", conversation.isGroup() ? 1 : 0);
        values.put("is_distinct", conversation.isDistinct() ? 1 : 0);
        values.put("user_id", conversation.getUserId());
        values.put("last_update_time", conversation.getLastUpdateTime());
        values.put("last_message_text", conversation.getLastMessageText());
        values.put("last_sender_id", conversation.getLastSenderId());
        values.put("last_message_type", conversation.getLastMessageType());
        values.put("last_message_state", conversation.getLastMessageState());
        values.put("total_unread", conversation.getTotalUnread());
        values.put("creator", conversation.getCreator());
        values.put("type", conversation.getType());
        values.put("state", conversation.getState());
        values.put("last_sequence", conversation.getLastSequence());
        values.put("last_message_id", conversation.getLastMessageId());
        values.put("created_at", conversation.getCreatedAt());
        values.put("last_message", conversation.getLastMessage());
        values.put("last_msg_seq_received", conversation.getLastMsgSeqReceived());
        values.put("pinned_msg_id", conversation.getPinnedMsgId());
        values.put("channel_type", conversation.getChannelType());
        values.put("ended", conversation.isEnded() ? 1 : 0);
        return writableDb.insert("conversations", null, values);
    }

    /**
     * Sets both sequence marks of one participant row in a conversation; the sequences are bound
     * as text, and a missing row changes nothing.
     */
    public void updateParticipantSeqs(String convLocalId, String userId, long seq, long lastSeenSeq) {
        writableDb.execSQL(
                "UPDATE participants SET last_msg_received_seq = ?, last_msg_seen_seq = ? WHERE conversation_id = ?  AND user_id =? ",
                new String[]{String.valueOf(seq), String.valueOf(lastSeenSeq), convLocalId, userId});
    }

    /**
     * Same as updateParticipantSeqs but only moves the received mark, leaving last_msg_seen_seq as
     * it was.
     */
    public void updateLastReceivedSeq(String convLocalId, String userId, long seq) {
        writableDb.execSQL("UPDATE participants SET last_msg_received_seq = ? WHERE conversation_id = ?  AND user_id =? ",
                new String[]{String.valueOf(seq), convLocalId, userId});
    }

    /**
     * Adds one participant row and returns its row id; the participants table has no unique
     * constraint, so calling this twice for the same pair stores two rows.
     */
    public long insertParticipant(String conversationId, String userId, long lastReceivedSeq, long lastSeenSeq, String role) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", conversationId);
        values.put("user_id", userId);
        values.put("last_msg_received_seq", lastReceivedSeq);
        values.put("last_msg_seen_seq", lastSeenSeq);
        values.put("role", role);
        return writableDb.insert("participants", null, values);
    }

    /**
     * Adds every participant from the JSON array in one multi-row INSERT, with both sequence marks
     * starting at 0. The array must hold at least one element, because the VALUES list is built
     * only from its entries.
     */
    public void insertParticipants(String convLocalId, JSONArray jsonParticipants) {
        int numOfItem = jsonParticipants.length();
        // The column order here fixes the order of the five bind values set for each row below.
        String sql = "INSERT INTO participants(conversation_id,user_id,last_msg_received_seq,last_msg_seen_seq,role) VALUES";
        // For two participants the finished statement reads VALUES(?,?,?,?,?),(?,?,?,?,?); and
        // args has ten slots, with the second participant at indices 5 to 9.
        String[] args = new String[numOfItem * 5];

        for (int i = 0; i < numOfItem; ++i) {
            sql = sql + "(?,?,?,?,?)";

            // The last group ends the statement with a semicolon; every other group is followed by
            // a comma.
            if (i == numOfItem - 1) {
                sql = sql + ";";
            } else {
                sql = sql + ",";
            }

            // Each row binds five placeholders
            try {
                // Each element must carry user and role keys; if either is missing, the
                // JSONException is caught and printed, the loop moves on, and that row's remaining
                // slots stay null.
                JSONObject object = jsonParticipants.getJSONObject(i);
                args[i * 5] = convLocalId;
                args[i * 5 + 1] = object.getString("user");
                args[i * 5 + 2] = "0";
                args[i * 5 + 3] = "0";
                args[i * 5 + 4] = object.getString("role");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // All rows go in with a single statement, so one failing row makes the whole insert fail.
        writableDb.execSQL(sql, args);
    }

    /**
     * Removes the listed users from one conversation in one statement; the array needs at least
     * one id.
     */
    public void deleteParticipants(String conversationId, String[] participants) {
        // One placeholder per id is appended, so three ids build IN (?,?,?, and the trim below
        // drops the trailing comma before closing the bracket.
        String sql = "DELETE FROM participants WHERE conversation_id = ? AND user_id IN (";
        int length = participants.length;
        for (int i = 0; i < length; ++i) {
            sql = sql + "?,";
        }
        sql = sql.substring(0, sql.length() - 1) + ")";
        List<String> args = new ArrayList<>();
        args.add(conversationId);
        // Bind order is the conversation id first, then the ids in array order, matching the
        // placeholders from left to right.
        Collections.addAll(args, participants);
        String[] argsArray = new String[args.size()];
        args.toArray(argsArray);
        writableDb.execSQL(sql, argsArray);
    }

    /**
     * Deletes the listed messages of one conversation for one user, building placeholders the same
     * way as deleteParticipants; msgIds needs at least one entry.
     */
    public void deleteMessages(String conversationId, String userId, String[] msgIds) {
        String sql = "DELETE FROM messages WHERE conversation_id = ? AND user_id =? AND message_id IN (";
        int length = msgIds.length;
        for (int i = 0; i < length; ++i) {
            sql = sql + "?,";
        }
        sql = sql.substring(0, sql.length() - 1) + ")";
        List<String> args = new ArrayList<>();
        args.add(conversationId);
        args.add(userId);
        Collections.addAll(args, msgIds);
        String[] argsArray = new String[args.size()];
        args.toArray(argsArray);
        writableDb.execSQL(sql, argsArray);
    }

    /**
     * Writes a new messages row and returns its row id, or -1 if the same message_id and user_id
     * are already stored together, since the table is unique on that pair.
     */
    public long insertMessage(Message message) {
        ContentValues values = new ContentValues();
        values.put("message_id", message.getMessageId());
        values.put("local_id", message.getLocalId());
        values.put("conv_local_id", message.getConversationLocalId());
        values.put("conversation_id", message.getConversationId());
        values.put("author", message.getAuthor());
        values.put("create_at", message.getCreatedAt());
        values.put("server_created_at", message.getServerCreatedAt());
        values.put("update_at", message.getUpdatedAt());
        // The status enum's own numeric value is stored; the readers below turn 1 to 4 back into
        // SENDING, SENT, DELIVERED and READ.
        values.put("state", message.getStatus().getValue());
        values.put("type", message.getType());
        values.put("thumbnail", message.getThumbnail());
        values.put("latitude", message.getLatitude());
        values.put("longitude", message.getLongitude());
        values.put("address", message.getAddress());
        values.put("sequence", message.getSequence());
        values.put("text", message.getText());
        values.put("message_type", message.getMessageType());
        values.put("file_path", message.getFilePath());
        values.put("file_url", message.getFileUrl());
        values.put("thumbnail_url", message.getThumbnailUrl());
        values.put("duration", message.getDuration());
        values.put("ratio", message.getRatio());
        values.put("contact", message.getContact());
        // This second put of file_path replaces the value set above with the same one.
        values.put("file_path", message.getFilePath());
        values.put("file_name", message.getFileName());
        values.put("file_length", message.getFileLength());
        values.put("user_id", message.getUserId());
        values.put("sticker_category", message.getStickerCategory());
        values.put("sticker_name", message.getStickerName());
        // custom_data is stored as JSON text and left NULL when there is none; the readers parse
        // it back into a JSONObject.
        JSONObject customData = message.getCustomData();
        if (customData != null) {
            values.put("custom_data", customData.toString());
        }
        // The readers treat a stored 0 as not deleted and any other value as deleted.
        values.put("deleted", message.isDeleted());
        return writableDb.insert("messages", null, values);
    }

    /**
     * Adds a users row; user_id is unique, so a second insert for the same user returns -1, and
     * updateUser is the way to change a stored name or avatar.
     */
    public long insertUser(Participant participant) {
        ContentValues values = new ContentValues();
        values.put("user_id", participant.getUserId());
        values.put("full_name", participant.getFullName());
        values.put("avatar", participant.getAvatar());
        return writableDb.insert("users", null, values);
    }

    /**
     * Adds a chatRequest row and returns its row id, or -1 when the conversation and user pair
     * already has one.
     */
    public long insertChatRequest(ChatRequest request) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", request.getConversationId());
        values.put("state", request.getState());
        values.put("name", request.getName());
        values.put("created_at", request.getCreatedAt());
        values.put("updated_at", request.getUpdatedAt());
        values.put("user_id", request.getUserId());
        values.put("customer_Id", request.getCustomerId());
        values.put("channel_type", request.getChannelType());
        values.put("request_type", request.getRequestType());
        values.put("transfer_from", request.getTransferFrom());
        return writableDb.insert("chatRequest", null, values);
    }

    /**
     * Returns the message with the newest server_created_at in the conversation for this user, or
     * null when there is none.
     */
    public Message getLastMessage(String convLocalId, String userId) {
        Message message = null;
        // Messages stored with server_created_at 0 sort last under DESC, so a message with no
        // server time is returned only when no message has one.
        String sql = "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1";
        Cursor cursor = readableDb.rawQuery(sql, new String[]{convLocalId, userId});

        // Columns are read by position in the order of the messages table in onCreate: 0 is the
        // row id, 9 the state, 29 custom_data and 30 deleted.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                message = new Message();
                message.setRowId(cursor.getInt(0));
                message.setMessageId(cursor.getString(1));
                message.setLocalId(cursor.getString(2));
                message.setConversationLocalId(cursor.getString(3));
                message.setConversationId(cursor.getString(4));
                message.setAuthor(cursor.getString(5));
                message.setCreatedAt(cursor.getLong(6));
                message.setServerCreatedAt(cursor.getLong(7));
                message.setUpdatedAt(cursor.getLong(8));

                // Any stored state other than 1 to 4, including 0 and NULL, leaves the status at
                // INITIALIZE.
                int status = cursor.getInt(9);
                Message.MessageStatus messageStatus = Message.MessageStatus.INITIALIZE;
                switch (status) {
                    case 1:
                        messageStatus = Message.MessageStatus.SENDING;
                        break;
                    case 2:
                        messageStatus = Message.MessageStatus.SENT;
                        break;
                    case 3:
                        messageStatus = Message.MessageStatus.DELIVERED;
                        break;
                    case 4:
                        messageStatus = Message.MessageStatus.READ;
                }
                message.setStatus(messageStatus);
                message.setType(cursor.getInt(10));
                message.setFilePath(cursor.getString(11));
                message.setThumbnail(cursor.getString(12));
                message.setLatitude(cursor.getDouble(13));
                message.setLongitude(cursor.getDouble(14));
                message.setAddress(cursor.getString(15));
                message.setSequence(cursor.getLong(16));
                message.setMessageType(cursor.getInt(17));
                message.setText(cursor.getString(18));
                message.setFileUrl(cursor.getString(19));
                message.setThumbnailUrl(cursor.getString(20));
                message.setDuration(cursor.getInt(21));
                message.setRatio(cursor.getFloat(22));
                message.setContact(cursor.getString(23));
                message.setFileName(cursor.getString(24));
                message.setFileLength(cursor.getLong(25));
                message.setUserId(cursor.getString(26));
                message.setStickerCategory(cursor.getString(27));
                message.setStickerName(cursor.getString(28));

                // Unparsable JSON is printed and skipped, so the message comes back without custom
                // data rather than failing.
                String customDataString = cursor.getString(29);
                if (customDataString != null) {
                    try {
                        JSONObject customData = new JSONObject(customDataString);
                        message.setCustomData(customData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                int deleted = cursor.getInt(30);
                if (deleted == 0) {
                    message.setDeleted(false);
                } else {
                    message.setDeleted(true);
                }
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }

        return message;
    }

    /**
     * Returns the highest sequence stored for the conversation and user, or 0 when no message
     * exists.
     */
    public long getLastSequence(String convLocalId, String userId) {
        long lastSeq = 0;
        String sql = "SELECT sequence FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY sequence DESC LIMIT 1";
        Cursor cursor = readableDb.rawQuery(sql, new String[]{convLocalId, userId});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                lastSeq = cursor.getLong(0);
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return lastSeq;
    }

    /**
     * True when at least one participants row links the user to the conversation.
     */
    public boolean isParticipant(String convLocalId, String userId) {
        String sql = "SELECT * FROM participants WHERE conversation_id = ? AND user_id = ? ";
        Cursor cursor = readableDb.rawQuery(sql, new String[]{convLocalId, userId});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            }
            cursor.close();
        }

        return false;
    }

    /**
     * Returns the newest server_created_at among the given message ids, or 0 when none of them are
     * stored; msgIds needs at least one entry.
     */
    public long getLastServerCreatedAt(String convLocalId, String userId, String[] msgIds) {
        String sql = "SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? AND message_id IN(";
        int length = msgIds.length;
        for (int i = 0; i < length; ++i) {
            sql = sql + "?,";
        }
        // The DESC order puts the newest time on the first row, which is the only row read.
        sql = sql.substring(0, sql.length() - 1) + ") ORDER BY server_created_at DESC";
        List<String> args = new ArrayList<>();
        args.add(convLocalId);
        args.add(userId);
        Collections.addAll(args, msgIds);
        String[] argsArray = new String[args.size()];
        args.toArray(argsArray);
        Cursor cursor = readableDb.rawQuery(sql, argsArray);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long serverCreatedAt = cursor.getLong(0);
                cursor.close();
                return serverCreatedAt;
            }
            cursor.close();
        }

        return 0;
    }

    /**
     * Points every message whose conv_local_id was oldId at newId instead; rows under other ids
     * are untouched.
     */
    public void updateConvLocalId(String oldId, String newId) {
        writableDb.execSQL("UPDATE messages SET conv_local_id = ? WHERE conv_local_id = ? ", new String[]{newId, oldId});
    }

    /**
     * Rewrites the server-side fields of a message found by its local_id; it is the only update
     * here that can change message_id itself.
     */
    public void updateMessage(Message message) {
        ContentValues values = new ContentValues();
        values.put("message_id", message.getMessageId());
        values.put("conversation_id", message.getConversationId());
        values.put("server_created_at", message.getServerCreatedAt());
        values.put("update_at", message.getUpdatedAt());
        values.put("state", message.getStatus().getValue());
        values.put("sequence", message.getSequence());
        values.put("text", message.getText());
        values.put("deleted", message.isDeleted());
        // If no row has this local_id, nothing changes and no error is raised.
        writableDb.update("messages", values, "local_id = ?", new String[]{message.getLocalId()});
    }

    /**
     * Like updateMessage but keyed on message_id and user_id, and it leaves message_id unchanged.
     */
    public void updateMessageContent(Message message) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", message.getConversationId());
        values.put("server_created_at", message.getServerCreatedAt());
        values.put("update_at", message.getUpdatedAt());
        values.put("state", message.getStatus().getValue());
        values.put("sequence", message.getSequence());
        values.put("text", message.getText());
        values.put("deleted", message.isDeleted());
        writableDb.update("messages", values, "message_id = ? AND user_id = ?", new String[]{message.getMessageId(), message.getUserId()});
    }

    /**
     * Raises the state of a user's messages up to a sequence in one statement. Status 1 targets
     * DELIVERED and 2 targets READ; only rows whose state is below the target move, so a read
     * message is never set back to delivered. Example: status 2 with lastSequence 40 marks every
     * matching message with sequence 1 to 40 as READ, while rows with sequence 0 stay as they are.
     */
    public void updateMessageStates(int status, long lastSequence, String conversationId, String userId, int messageType) {
        // For any other status the target stays 0, and the state < 0 condition then leaves rows
        // with a non-negative state untouched.
        short state = 0;
        switch (status) {
            case 1:
                state = Message.MessageStatus.DELIVERED.getValue();
                break;
            case 2:
                state = Message.MessageStatus.READ.getValue();
                break;
        }
        // sequence <> 0 skips rows that have no server sequence yet.
        String sql = "UPDATE messages SET state = ? WHERE message_type = ? AND conversation_id = ?  AND user_id = ? AND sequence <= ? AND state < ? AND sequence  <> 0";
        writableDb.execSQL(sql, new String[]{String.valueOf(state), String.valueOf(messageType), conversationId, userId, String.valueOf(lastSequence), String.valueOf(state)});
    }

    /**
     * Overwrites only the file path, thumbnail and file URL of one message, found by message_id
     * and user_id.
     */
    public void updateMessageFiles(Message message) {
        String sql = "UPDATE messages SET file_path = ?,thumbnail = ?,file_url = ? WHERE message_id = ? AND user_id = ?";
        writableDb.execSQL(sql, new String[]{message.getFilePath(), message.getThumbnail(), message.getFileUrl(), message.getMessageId(), message.getUserId()});
    }

    /**
     * Changes the name and avatar of an existing users row; a user with no row is not created
     * here.
     */
    public void updateUser(Participant participant) {
        ContentValues values = new ContentValues();
        values.put("full_name", participant.getFullName());
        values.put("avatar", participant.getAvatar());
        writableDb.update("users", values, "user_id = ?", new String[]{participant.getUserId()});
    }

    /**
     * Builds one conversation from a cursor over the joined query in getConversation, where each
     * row repeats the conversation columns next to one member; returns null when the cursor is
     * empty. The conversation fields come from the first row only, and every row with a member
     * adds one participant.
     */
    private ChatMessage conversationFromCursor(Cursor cursor) {
        ChatMessage conversation = null;

        if (cursor.moveToFirst()) {
            List<Participant> participants = new ArrayList<>();
            conversation = new ChatMessage();
            // Positions 0 to 24 follow the conversations column order of onCreate, so the
            // conversation's own user_id is at 6 and ended at 24.
            conversation.setRowId(cursor.getInt(0));
            conversation.setLocalId(cursor.getString(1));
            conversation.setConversationId(cursor.getString(2));
            conversation.setName(cursor.getString(3));
            conversation.setGroup(cursor.getInt(4) == 1);
            conversation.setDistinct(cursor.getInt(5) == 1);
            conversation.setUserId(cursor.getString(6));
            conversation.setLastUpdateTime(cursor.getLong(7));
            conversation.setLastMessageText(cursor.getString(8));
            conversation.setLastSenderId(cursor.getString(9));
            conversation.setLastMessageType(cursor.getInt(10));
            conversation.setTotalUnread(cursor.getInt(11));
            conversation.setCreator(cursor.getString(12));
            conversation.setLastTimeNewMessage(cursor.getLong(13));
            conversation.setLastMessageState(cursor.getInt(14));
            conversation.setType(cursor.getInt(15));
            conversation.setState(cursor.getInt(16));
            conversation.setLastSequence(cursor.getInt(17));
            conversation.setLastMessageId(cursor.getString(18));
            conversation.setCreatedAt(cursor.getLong(19));
            conversation.setLastMessage(cursor.getString(20));
            conversation.setLastMsgSeqReceived(cursor.getLong(21));
            conversation.setPinnedMsgId(cursor.getString(22));
            conversation.setChannelType(cursor.getInt(23));
            conversation.setEnded(cursor.getInt(24) == 1);

            // Columns from 25 on belong to the joined member row
            String userId = cursor.getString(26);
            // Position 26 is the member's user_id from participants; it is NULL when the LEFT JOIN
            // found no participant, and then no participant list is set at all.
            if (userId != null) {
                Participant participant = new Participant(userId);
                participant.setRole(cursor.getString(27));
                // Positions 30 and 31 are full_name and avatar from users, which come back NULL
                // when the member has no users row.
                participant.setDisplayName(cursor.getString(30));
                participant.setAvatarUrl(cursor.getString(31));
                participants.add(participant);
                conversation.setParticipants(participants);
            }

            // The remaining rows only add participants through addParticipant; their repeated
            // conversation columns are not read.
            while (cursor.moveToNext()) {
                String uId = cursor.getString(26);
                if (uId != null) {
                    Participant participant = new Participant(uId);
                    participant.setRole(cursor.getString(27));
                    participant.setDisplayName(cursor.getString(30));
                    participant.setAvatarUrl(cursor.getString(31));
                    conversation.addParticipant(participant);
                }
            }
        }

        return conversation;
    }

    /**
     * Loads one conversation with its members and their user details, or null when the
     * conversation and user pair is not stored.
     */
    public ChatMessage getConversation(String convId, String userId) {
        // The inner query joins each participant to its users row, and the outer LEFT JOIN keeps a
        // conversation with no participants as a single row with NULL member columns. Sorting by
        // member user_id keeps the participant order the same between calls.
        String sql = "SELECT conversations.*,members.* FROM conversations LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,users.* FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id  WHERE conversations.conversation_id = ? AND conversations.user_id = ? ORDER BY members.user_id ASC";
        Cursor cursor = readableDb.rawQuery(sql, new String[]{convId, userId});

        ChatMessage conversation = null;
        if (cursor != null) {
            conversation = conversationFromCursor(cursor);
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return conversation;
    }

    /**
     * Returns up to numOfItem of the newest messages by server time in the conversation for this
     * user, handed back oldest first.
     */
    public List<Message> getMessages(int numOfItem, String convId, String userId) {
        List<Message> messages = new ArrayList<>();
        // The query picks the newest rows; the sort below then puts them in ascending time order.
        String sql = "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT ?";
        Cursor cursor = readableDb.rawQuery(sql, new String[]{convId, userId, String.valueOf(numOfItem)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Message message = new Message();
                    message.setRowId(cursor.getInt(0));
                    message.setMessageId(cursor.getString(1));
                    message.setLocalId(cursor.getString(2));
                    message.setConversationLocalId(cursor.getString(3));
                    message.setConversationId(cursor.getString(4));
                    message.setAuthor(cursor.getString(5));
                    message.setCreatedAt(cursor.getLong(6));
                    message.setServerCreatedAt(cursor.getLong(7));
                    message.setUpdatedAt(cursor.getLong(8));

                    int status = cursor.getInt(9);
                    Message.MessageStatus msgStatus = Message.MessageStatus.INITIALIZE;
                    switch (status) {
                        case 1:
                            msgStatus = Message.MessageStatus.SENDING;
                            break;
                        case 2:
                            msgStatus = Message.MessageStatus.SENT;
                            break;
                        case 3:
                            msgStatus = Message.MessageStatus.DELIVERED;
                            break;
                        case 4:
                            msgStatus = Message.MessageStatus.READ;
                    }

                    message.setStatus(msgStatus);
                    message.setType(cursor.getInt(10));
                    message.setFilePath(cursor.getString(11));
                    message.setThumbnail(cursor.getString(12));
                    message.setLatitude(cursor.getDouble(13));
                    message.setLongitude(cursor.getDouble(14));
                    message.setAddress(cursor.getString(15));
                    message.setSequence(cursor.getLong(16));
                    message.setMessageType(cursor.getInt(17));
                    message.setText(cursor.getString(18));
                    message.setFileUrl(cursor.getString(19));
                    message.setThumbnailUrl(cursor.getString(20));
                    message.setDuration(cursor.getInt(21));
                    message.setRatio(cursor.getFloat(22));
                    message.setContact(cursor.getString(23));
                    message.setFileName(cursor.getString(24));
                    message.setFileLength(cursor.getLong(25));
                    message.setUserId(cursor.getString(26));
                    message.setStickerCategory(cursor.getString(27));
                    message.setStickerName(cursor.getString(28));

                    String customDataString = cursor.getString(29);
                    if (customDataString != null) {
                        try {
                            JSONObject customData = new JSONObject(customDataString);
                            message.setCustomData(customData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    int deleted = cursor.getInt(30);
                    if (deleted == 0) {
                        message.setDeleted(false);
                    } else {
                        message.setDeleted(true);
                    }

                    messages.add(message);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Oldest first; messages without a server time fall back to their local creation time
        Collections.sort(messages, new Comparator() {
            // Raw Comparator, so each argument is cast to Message.
            @Override
            public int compare(Object o1, Object o2) {
                Message m1 = (Message) o1;
                Message m2 = (Message) o2;
                // Example: a message with server time 0 and local time 500 and one with server
                // time 300 compare as 500 against 300, so the one with server time 300 comes
                // first.
                long time1 = m1.getServerCreatedAt();
                if (time1 == 0) {
                    time1 = m1.getCreatedAt();
                }
                long time2 = m2.getServerCreatedAt();
                if (time2 == 0) {
                    time2 = m2.getCreatedAt();
                }
                // Comparing rather than subtracting the longs keeps the result right when the gap
                // would not fit in an int.
                return (time1 < time2) ? -1 : ((time1 == time2) ? 0 : 1);
            }
        });

        return messages;
    }

    /**
     * Finds the message holding the given sequence in the conversation for this user, or null when
     * none does.
     */
    public Message getMessageBySequence(String convId, String userId, long seq) {
        Message message = null;
        String sql = "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? AND sequence = ? ";
        Cursor cursor = readableDb.rawQuery(sql, new String[]{convId, userId, String.valueOf(seq)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                message = new Message();
                message.setRowId(cursor.getInt(0));
                message.setMessageId(cursor.getString(1));
                message.setLocalId(cursor.getString(2));
                message.setConversationLocalId(cursor.getString(3));
                message.setConversationId(cursor.getString(4));
                message.setAuthor(cursor.getString(5));
                message.setCreatedAt(cursor.getLong(6));
                message.setServerCreatedAt(cursor.getLong(7));
                message.setUpdatedAt(cursor.getLong(8));

                int status = cursor.getInt(9);
                Message.MessageStatus msgStatus = Message.MessageStatus.INITIALIZE;
                switch (status) {
                    case 1:
                        msgStatus = Message.MessageStatus.SENDING;
                        break;
                    case 2:
                        msgStatus = Message.MessageStatus.SENT;
                        break;
                    case 3:
                        msgStatus = Message.MessageStatus.DELIVERED;
                        break;
                    case 4:
                        msgStatus = Message.MessageStatus.READ;
                }

                message.setStatus(msgStatus);
                message.setType(cursor.getInt(10));
                message.setFilePath(cursor.getString(11));
                message.setThumbnail(cursor.getString(12));
                message.setLatitude(cursor.getDouble(13));
                message.setLongitude(cursor.getDouble(14));
                message.setAddress(cursor.getString(15));
                message.setSequence(cursor.getLong(16));
                message.setMessageType(cursor.getInt(17));
                message.setText(cursor.getString(18));
                message.setFileUrl(cursor.getString(19));
                message.setThumbnailUrl(cursor.getString(20));
                message.setDuration(cursor.getInt(21));
                message.setRatio(cursor.getFloat(22));
                message.setContact(cursor.getString(23));
                message.setFileName(cursor.getString(24));
                message.setFileLength(cursor.getLong(25));
                message.setUserId(cursor.getString(26));
                message.setStickerCategory(cursor.getString(27));
                message.setStickerName(cursor.getString(28));

                String customDataString = cursor.getString(29);
                if (customDataString != null) {
                    try {
                        JSONObject customData = new JSONObject(customDataString);
                        message.setCustomData(customData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                int deleted = cursor.getInt(30);
                if (deleted == 0) {
                    message.setDeleted(false);
                } else {
                    message.setDeleted(true);
                }
            }
            cursor.close();
        }

        return message;
    }

    /**
     * Fetches one message of a conversation for a user, matching msgId against local_id when
     * isLocalId is true and against message_id otherwise; returns null when nothing matches.
     */
    public Message getMessage(String convId, String msgId, String userId, boolean isLocalId) {
        Message message = null;
        String sql;
        if (isLocalId) {
            sql = "SELECT * FROM messages WHERE conversation_id = ? AND local_id = ? AND user_id = ?";
        } else {
            sql = "SELECT * FROM messages WHERE conversation_id = ? AND message_id = ? AND user_id = ?";
        }

        Cursor cursor = readableDb.rawQuery(sql, new String[]{convId, msgId, userId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                message = new Message();
                message.setRowId(cursor.getInt(0));
                message.setMessageId(cursor.getString(1));
                message.setLocalId(cursor.getString(2));
                message.setConversationLocalId(cursor.getString(3));
                message.setConversationId(cursor.getString(4));
                message.setAuthor(cursor.getString(5));
                message.setCreatedAt(cursor.getLong(6));
                message.setServerCreatedAt(cursor.getLong(7));
                message.setUpdatedAt(cursor.getLong(8));

                int status = cursor.getInt(9);
                Message.MessageStatus msgStatus = Message.MessageStatus.INITIALIZE;
                switch (status) {
                    case 1:
                        msgStatus = Message.MessageStatus.SENDING;
                        break;
                    case 2:
                        msgStatus = Message.MessageStatus.SENT;
                        break;
                    case 3:
                        msgStatus = Message.MessageStatus.DELIVERED;
                        break;
                    case 4:
                        msgStatus = Message.MessageStatus.READ;
                }

                message.setStatus(msgStatus);
                message.setType(cursor.getInt(10));
                message.setFilePath(cursor.getString(11));
                message.setThumbnail(cursor.getString(12));
                message.setLatitude(cursor.getDouble(13));
                message.setLongitude(cursor.getDouble(14));
                message.setAddress(cursor.getString(15));
                message.setSequence(cursor.getLong(16));
                message.setMessageType(cursor.getInt(17));
                message.setText(cursor.getString(18));
                message.setFileUrl(cursor.getString(19));
                message.setThumbnailUrl(cursor.getString(20));
                message.setDuration(cursor.getInt(21));
                message.setRatio(cursor.getFloat(22));
                message.setContact(cursor.getString(23));
                message.setFileName(cursor.getString(24));
                message.setFileLength(cursor.getLong(25));
                message.setUserId(cursor.getString(26));
                message.setStickerCategory(cursor.getString(27));
                message.setStickerName(cursor.getString(28));

                String customDataString = cursor.getString(29);
                if (customDataString != null) {
                    try {
                        JSONObject customData = new JSONObject(customDataString);
                        message.setCustomData(customData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                int deleted = cursor.getInt(30);
                if (deleted == 0) {
                    message.setDeleted(false);
                } else {
                    message.setDeleted(true);
                }
            }
            cursor.close();
        }

        return message;
    }

    /**
     * Updates the state, name and update time of a chat request found by its id column; other
     * columns keep their values.
     */
    public void updateChatRequest(ChatRequest request) {
        ContentValues values = new ContentValues();
        values.put("state", request.getState());
        values.put("name", request.getName());
        values.put("updated_at", request.getUpdatedAt());
        writableDb.update("chatRequest", values, "id = ?", new String[]{request.getId()});
    }

    /**
     * Loads the chat request for a conversation and user and, when one exists, the conversation's
     * participants too. Returns null without running the second query when there is no request.
     */
    public ChatRequest getChatRequest(String convId, String userId) {
        ChatRequest request = null;
        // Positions follow the chatRequest column order of onCreate, with the row id at 0 and
        // transfer_from at 10.
        String sql = "SELECT * FROM chatRequest WHERE conversation_id = ? AND user_id = ?";
        Cursor cursor = readableDb.rawQuery(sql, new String[]{convId, userId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                request = new ChatRequest();
                request.setId(cursor.getString(0));
                request.setConversationId(cursor.getString(1));
                request.setState(cursor.getInt(2));
                request.setName(cursor.getString(3));
                request.setCreatedAt(cursor.getLong(4));
                request.setUpdatedAt(cursor.getLong(5));
                request.setUserId(cursor.getString(6));
                request.setCustomerId(cursor.getString(7));
                request.setChannelType(cursor.getInt(8));
                request.setRequestType(cursor.getInt(9));
                request.setTransferFrom(cursor.getString(10));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        if (request != null) {
            // Participants are matched on conversation id only, so every member of the
            // conversation is returned whatever userId is. users.* gives the row id at 0, user_id
            // at 1, full_name at 2 and avatar at 3, with role at 4.
            String sql2 = "SELECT users.*,role FROM participants LEFT JOIN users ON participants.user_id = users.user_id WHERE conversation_id = ?";
            Cursor cursor2 = readableDb.rawQuery(sql2, new String[]{convId});

            if (cursor2 != null) {
                if (cursor2.moveToFirst()) {
                    List<Participant> participants = new ArrayList<>();
                    do {
                        // The participant is built from the users user_id, which is NULL when the
                        // member has no users row.
                        Participant participant = new Participant(cursor2.getString(1));
                        participant.setDisplayName(cursor2.getString(2));
                        participant.setAvatarUrl(cursor2.getString(3));
                        participant.setRole(cursor2.getString(4));
                        participants.add(participant);
                    } while (cursor2.moveToNext());
                    // The list is set only when at least one row was found, so a request with no
                    // participants keeps whatever list it was created with.
                    request.setParticipants(participants);
                }
                cursor2.close();
            }
        }

        return request;
    }

    /**
     * Removes the chat request for the conversation and user, if there is one.
     */
    public void deleteChatRequest(String convId, String userId) {
        writableDb.execSQL("DELETE FROM chatRequest WHERE conversation_id = ? AND user_id = ?", new String[]{convId, userId});
    }

    /**
     * Returns the stored user with name and avatar, or null when no users row has this id.
     */
    public Participant getUser(String userId) {
        Participant participant = null;
        String sql = "SELECT * FROM users WHERE user_id = ? ";
        Cursor cursor = readableDb.rawQuery(sql, new String[]{userId});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                participant = new Participant(userId);
                // Positions follow the users table: 2 is full_name and 3 is avatar.
                participant.setDisplayName(cursor.getString(2));
                participant.setAvatarUrl(cursor.getString(3));
            }
            cursor.close();
        }

        return participant;
    }

    /**
     * Keyed on conversation_id and user_id, which every conversation built from a server reply has.
     * local_id and creator are written only when non-empty, so an update without them keeps the
     * stored values. Returns the number of rows changed.
     */
    public long updateConversationRow(ChatMessage conversation) {
        ContentValues values = new ContentValues();

        String localId = conversation.getLocalId();
        if (localId != null && localId.length() > 0) {
            values.put("local_id", conversation.getLocalId());
        }

        // conversation_id and user_id are written with the same values used in the WHERE clause,
        // so the row keeps its key.
        values.put("conversation_id", conversation.getConversationId());
        values.put("name", conversation.getName());
        values.put("is_group", conversation.isGroup() ? 1 : 0);
        values.put("is_distinct", conversation.isDistinct() ? 1 : 0);
        values.put("user_id", conversation.getUserId());
        values.put("last_update_time", conversation.getLastUpdateTime());
        values.put("last_message_text", conversation.getLastMessageText());
        values.put("last_sender_id", conversation.getLastSenderId());
        values.put("last_message_type", conversation.getLastMessageType());
        values.put("last_message_state", conversation.getLastMessageState());
        values.put("total_unread", conversation.getTotalUnread());

        String creator = conversation.getCreator();
        if (creator != null && creator.length() > 0) {
            values.put("creator", creator);
        }

        values.put("last_time_new_message", conversation.getLastTimeNewMessage());
        values.put("state", conversation.getState());
        values.put("type", conversation.getType());
        values.put("last_sequence", conversation.getLastSequence());
        values.put("last_message_id", conversation.getLastMessageId());
        values.put("last_message", conversation.getLastMessage());
        values.put("last_msg_seq_received", conversation.getLastMsgSeqReceived());
        values.put("pinned_msg_id", conversation.getPinnedMsgId());
        values.put("ended", conversation.isEnded() ? 1 : 0);
        return writableDb.update("conversations", values, "conversation_id = ? AND user_id = ?", new String[]{conversation.getConversationId(), conversation.getUserId()});
    }

    /**
     * Refreshes only the last-message summary, received sequence and pinned message of a stored
     * conversation, and returns the number of rows changed, which is 0 when the pair is not
     * stored.
     */
    public long updateConversation(ChatMessage conversation, String userId) {
        ContentValues values = new ContentValues();
        values.put("last_update_time", conversation.getLastUpdateTime());
        values.put("last_message_text", conversation.getLastMessageText());
        values.put("last_sender_id", conversation.getLastSenderId());
        values.put("last_message_type", conversation.getLastMessageType());
        values.put("last_message_state", conversation.getLastMessageState());
        values.put("last_time_new_message", conversation.getLastTimeNewMessage());
        values.put("last_message", conversation.getLastMessage());
        values.put("last_msg_seq_received", conversation.getLastMsgSeqReceived());
        values.put("pinned_msg_id", conversation.getPinnedMsgId());
        // String.valueOf turns a null conversation id into the text null, so such a call matches
        // no ordinary row.
        return writableDb.update("conversations", values, "conversation_id = ? AND user_id = ?", new String[]{String.valueOf(conversation.getConversationId()), userId});
    }

    /**
     * Deletes only the conversations row; messages, participants and chat requests for it are left
     * in place.
     */
    public void deleteConversation(String convId, String userId) {
        writableDb.execSQL("DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?", new String[]{convId, userId});
    }

    /**
     * Runs once when the database file is first created; a fresh install gets every column in one
     * go and never passes through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here is what every positional cursor read in this class depends on; the
        // unique pair of conversation_id and user_id keeps one row per conversation per user.
        String sql = "CREATE TABLE IF NOT EXISTS conversations (" +
                "id INTEGER PRIMARY KEY," +
                "local_id TEXT," +
                "conversation_id TEXT," +
                "name TEXT," +
                "is_group INTEGER DEFAULT 0," +
                "is_distinct INTEGER DEFAULT 0," +
                "user_id TEXT," +
                "last_update_time INTEGER," +
                "last_message_text TEXT," +
                "last_sender_id TEXT," +
                "last_message_type INTEGER," +
                "total_unread INTEGER," +
                "creator TEXT," +
                "last_time_new_message INTEGER," +
                "last_message_state INTEGER," +
                "type INTEGER," +
                "state INTEGER," +
                "last_sequence INTEGER," +
                "last_message_id TEXT," +
                "created_at INTEGER," +
                "last_message TEXT," +
                "last_msg_seq_received INTEGER," +
                "pinned_msg_id TEXT," +
                " channel_type INTEGER," +
                "ended INTEGER DEFAULT 0," +
                " UNIQUE(conversation_id,user_id))";
        db.execSQL(sql);

        // Unique on message_id and user_id, so the same server message is stored once per user.
        sql = "CREATE TABLE IF NOT EXISTS messages (" +
                "id INTEGER PRIMARY KEY," +
                "message_id TEXT," +
                "local_id TEXT," +
                "conv_local_id TEXT," +
                "conversation_id TEXT," +
                "author TEXT," +
                "create_at INTEGER," +
                "server_created_at INTEGER," +
                "update_at INTEGER," +
                "state INTEGER," +
                "type INTEGER," +
                "file_path TEXT," +
                "thumbnail TEXT," +
                "latitude REAL," +
                "longitude REAL," +
                "address TEXT," +
                "sequence INTEGER," +
                "message_type INTEGER," +
                "text TEXT," +
                "file_url TEXT," +
                "thumbnail_url TEXT," +
                "duration INTEGER," +
                "ratio REAL," +
                "contact TEXT," +
                "file_name TEXT," +
                "file_length INTEGER," +
                "user_id TEXT," +
                "sticker_category TEXT," +
                "sticker_name TEXT," +
                "custom_data TEXT," +
                "deleted INTEGER," +
                " UNIQUE(message_id,user_id))";
        db.execSQL(sql);

        // No unique constraint here, so duplicate participant rows are possible, and isParticipant
        // only asks whether any exists.
        sql = "CREATE TABLE IF NOT EXISTS participants (" +
                "id INTEGER PRIMARY KEY," +
                "conversation_id TEXT," +
                "user_id TEXT," +
                "last_msg_received_seq INTEGER," +
                "last_msg_seen_seq INTEGER," +
                "role TEXT)";
        db.execSQL(sql);

        // user_id is unique, so each user has at most one name and avatar row.
        sql = "CREATE TABLE IF NOT EXISTS users (" +
                "id INTEGER PRIMARY KEY," +
                "user_id TEXT UNIQUE," +
                "full_name TEXT," +
                "avatar TEXT)";
        db.execSQL(sql);

        // At most one request per conversation and user pair.
        sql = "CREATE TABLE IF NOT EXISTS chatRequest(" +
                "id INTEGER PRIMARY KEY," +
                "conversation_id TEXT," +
                "state INTEGER," +
                "name TEXT," +
                "created_at INTEGER," +
                "updated_at INTEGER," +
                "user_id TEXT," +
                "customer_Id TEXT," +
                "channel_type INTEGER," +
                "request_type INTEGER," +
                "transfer_from TEXT," +
                " UNIQUE(conversation_id,user_id))";
        db.execSQL(sql);

        // The indexes cover columns that the lookups and the join in getConversation filter on.
        sql = "CREATE INDEX conv_id_index ON conversations(conversation_id)";
        db.execSQL(sql);

        sql = "CREATE INDEX author_index ON messages(author)";
        db.execSQL(sql);

        sql = "CREATE INDEX par_conv_id_index ON participants(conversation_id)";
        db.execSQL(sql);

        sql = "CREATE INDEX request_index ON chatRequest(conversation_id)";
        db.execSQL(sql);
    }

    /**
     * Brings an older file up to the current schema by adding the columns each later version
     * introduced. The steps are checked from oldest to newest, and each one runs when oldVersion
     * is at or below its threshold and newVersion is above it, so a file at version 3 opened as
     * version 10 runs the steps for 4 through 9, in that order. ALTER TABLE appends each new
     * column at the end of its table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql;
        // Testing for exactly 1 covers every version below 2, since SQLiteOpenHelper versions
        // start at 1.
        if (oldVersion == 1 && newVersion >= 2) {
            sql = "ALTER TABLE conversations ADD COLUMN last_sequence INTEGER";
            db.execSQL(sql);
        }
        // Example: a file at version 2 gains both sticker columns here and then passes on to every
        // later step.
        if (oldVersion <= 2 && newVersion > 2) {
            sql = "ALTER TABLE messages ADD COLUMN sticker_category TEXT";
            db.execSQL(sql);
            sql = "ALTER TABLE messages ADD COLUMN sticker_name TEXT";
            db.execSQL(sql);
        }
        if (oldVersion <= 3 && newVersion > 3) {
            // A failure of this step, such as the column already existing, is printed and the
            // upgrade carries on.
            try {
                sql = "ALTER TABLE conversations ADD COLUMN last_message_id TEXT";
                db.execSQL(sql);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion <= 4 && newVersion > 4) {
            sql = "ALTER TABLE conversations ADD COLUMN created_at INTEGER";
            db.execSQL(sql);
            sql = "ALTER TABLE conversations ADD COLUMN last_message TEXT";
            db.execSQL(sql);
        }
        if (oldVersion <= 5 && newVersion > 5) {
            sql = "ALTER TABLE messages ADD COLUMN custom_data TEXT";
            db.execSQL(sql);
        }
        if (oldVersion <= 6 && newVersion > 6) {
            sql = "ALTER TABLE conversations ADD COLUMN last_msg_seq_received INTEGER";
            db.execSQL(sql);
        }
        if (oldVersion <= 7 && newVersion > 7) {
            sql = "ALTER TABLE conversations ADD COLUMN pinned_msg_id TEXT";
            db.execSQL(sql);
        }
        // One step touches four tables; these statements have no try, so an error in any of them
        // propagates out of onUpgrade.
        if (oldVersion <= 8 && newVersion > 8) {
            sql = "ALTER TABLE conversations ADD COLUMN channel_type INTEGER";
            db.execSQL(sql);
            sql = "ALTER TABLE conversations ADD COLUMN ended INTEGER";
            db.execSQL(sql);
            sql = "ALTER TABLE messages ADD COLUMN deleted INTEGER";
            db.execSQL(sql);
            sql = "ALTER TABLE participants ADD COLUMN role TEXT";
            db.execSQL(sql);
        }
        // Adds the three chatRequest columns, which land after customer_Id at positions 8 to 10,
        // where insertChatRequest and getChatRequest expect them.
        if (oldVersion <= 9 && newVersion > 9) {
            sql = "ALTER TABLE chatRequest ADD COLUMN channel_type INTEGER";
            db.execSQL(sql);
            sql = "ALTER TABLE chatRequest ADD COLUMN request_type INTEGER";
            db.execSQL(sql);
            sql = "ALTER TABLE chatRequest ADD COLUMN transfer_from TEXT";
            db.execSQL(sql);
        }
    }
}
