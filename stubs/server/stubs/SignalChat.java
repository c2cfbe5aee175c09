package stubs;

import app.protocol.ChatRequestType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the chat part of the signalling server: conversations and their messages kept in
 * memory. It creates, gets and lists conversations, takes messages (acked with msgId, seq and
 * created, and pushed to the other participants), loads history, relays delivered/read reports,
 * adds and removes participants, pins, edits, revokes and deletes, and routes a customer's chat to
 * the connected agents, who accept it and end it (or are told it timed out, after the system
 * property stub.routeTimeoutMs, default 60000).
 */
public final class SignalChat {

    /** One conversation; seqs holds each member's last received and last seen sequence. */
    static final class Conv {
        final String id;
        String localDbId = "";
        String name = "";
        boolean group;
        String creator = "";
        long created = System.currentTimeMillis();
        long lastUpdate = created;
        final List<String> members = new CopyOnWriteArrayList<>();
        final Map<String, long[]> seqs = new ConcurrentHashMap<>();
        final List<JSONObject> messages = new CopyOnWriteArrayList<>();
        long lastSeq;
        String pinMsgId = "";
        int channelType;
        boolean ended;

        Conv(String id) {
            this.id = id;
        }

        void add(String userId) {
            if (!members.contains(userId)) {
                members.add(userId);
                seqs.put(userId, new long[]{0, 0});
            }
        }

        JSONObject last() {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    static final Map<String, Conv> CONVS = new ConcurrentHashMap<>();
    /** Names of users that have no account (customers). */
    static final Map<String, String> NAMES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();
    private static long lastCreated;
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "signal-stub-route-timeout");
        t.setDaemon(true);
        return t;
    });

    private SignalChat() {
    }

    /** Forgets every conversation (between tests). */
    public static void reset() {
        CONVS.clear();
        NAMES.clear();
    }

    /**
     * A customer asks for a chat: a conversation with the customer is made and offered to every
     * connected agent (CHAT_ROUTE_TO_AGENT). If none has accepted it after stub.routeTimeoutMs,
     * they get TIMEOUT_ROUTE_TO_AGENT. Returns the conversation id.
     */
    public static String routeToAgent(String customerId, String customerName, int channelType) throws Exception {
        Conv conv = new Conv("conv-" + IDS.incrementAndGet());
        conv.name = customerName;
        conv.creator = customerId;
        conv.channelType = channelType;
        conv.group = true;
        conv.add(customerId);
        NAMES.put(customerId, customerName);
        CONVS.put(conv.id, conv);
        List<SignalServer.Connection> agents = SignalServer.connections();
        for (SignalServer.Connection agent : agents) {
            agent.send(ChatRequestType.CHAT_ROUTE_TO_AGENT, new JSONObject().put("convId", conv.id)
                    .put("customerId", customerId).put("customerName", customerName).put("channelType", channelType));
        }
        TIMER.schedule(() -> {
            if (conv.members.size() == 1) {
                for (SignalServer.Connection agent : agents) {
                    agent.send(ChatRequestType.TIMEOUT_ROUTE_TO_AGENT, new JSONObject().put("convId", conv.id));
                }
            }
            return null;
        }, Long.getLong("stub.routeTimeoutMs", 60_000), TimeUnit.MILLISECONDS);
        return conv.id;
    }

    /** Tests: makes a conversation of the given members (the first is its creator). Returns its id. */
    public static String conversation(String name, boolean group, String... members) {
        Conv conv = new Conv("conv-" + IDS.incrementAndGet());
        conv.name = name;
        conv.group = group;
        conv.creator = members[0];
        for (String member : members) {
            conv.add(member);
        }
        CONVS.put(conv.id, conv);
        return conv.id;
    }

    /**
     * Tests: a member (or a customer with no connection) sends a message of the given type and
     * content; it is stored and pushed to the other members' connections. Returns its id.
     */
    public static String say(String convId, String from, int type, JSONObject content) throws Exception {
        Conv conv = CONVS.get(convId);
        long seq;
        synchronized (conv) {
            seq = ++conv.lastSeq;
        }
        long created = nextCreated();
        String msgId = "msg-" + IDS.incrementAndGet();
        conv.messages.add(new JSONObject().put("id", msgId).put("convId", conv.id).put("user", from).put("seq", seq)
                .put("created", created).put("type", type).put("content", content).put("localDbId", ""));
        conv.lastUpdate = created;
        toOthers(conv, from, ChatRequestType.CHAT_MESSAGE_FROM_SERVER, new JSONObject().put("from", from)
                .put("displayName", displayName(from)).put("avatarUrl", "").put("convId", conv.id).put("msgId", msgId)
                .put("createdTime", created).put("seq", seq).put("type", type).put("message", content)
                .put("convName", conv.name));
        return msgId;
    }

    /** A conversation's messages as stored, oldest first. */
    public static List<JSONObject> messages(String convId) {
        return CONVS.get(convId).messages;
    }

    public static List<String> members(String convId) {
        return CONVS.get(convId).members;
    }

    public static boolean ended(String convId) {
        return CONVS.get(convId).ended;
    }

    /** A message's time: strictly increasing, so messages sort the same by time as by sequence. */
    static long nextCreated() {
        synchronized (IDS) {
            lastCreated = Math.max(System.currentTimeMillis(), lastCreated + 1);
            return lastCreated;
        }
    }

    static String displayName(String userId) {
        StubData.Account account = StubData.get().accountById(userId);
        return account != null ? account.name : NAMES.getOrDefault(userId, "");
    }

    static JSONObject user(String userId) throws Exception {
        return new JSONObject().put("user", userId).put("displayName", displayName(userId)).put("avatarUrl", "");
    }

    static Conv conv(JSONObject request) {
        return CONVS.get(request.optString("convId"));
    }

    /** Sends a packet to every connection of the members other than the given user. */
    static void toOthers(Conv conv, String except, ChatRequestType type, JSONObject body) throws Exception {
        for (String member : conv.members) {
            if (member.equals(except)) {
                continue;
            }
            for (SignalServer.Connection c : SignalServer.connectionsOf(member)) {
                c.send(type, body);
            }
        }
    }

    /** The conversation as the list and get-conversation replies describe it to one user. */
    static JSONObject describe(Conv conv, String userId) throws Exception {
        JSONObject last = conv.last();
        JSONArray participants = new JSONArray();
        for (String member : conv.members) {
            long[] seq = conv.seqs.get(member);
            participants.put(user(member).put("lastMsgSeqReceived", seq[0]).put("lastMsgSeqSeen", seq[1])
                    .put("role", member.equals(conv.creator) ? "admin" : "member"));
        }
        long[] mine = conv.seqs.getOrDefault(userId, new long[]{0, 0});
        int unread = 0;
        for (JSONObject m : conv.messages) {
            if (m.getLong("seq") > mine[1] && !m.getString("user").equals(userId)) {
                unread++;
            }
        }
        return new JSONObject().put("convId", conv.id).put("localDbId", conv.localDbId)
                .put("lastTimeNewMsg", conv.lastUpdate).put("lastMsgType", last != null ? last.getInt("type") : 0)
                .put("unread", unread).put("lastUpdate", conv.lastUpdate).put("created", conv.created)
                .put("lastMsg", last != null ? last.getJSONObject("content") : new JSONObject())
                .put("creator", conv.creator).put("isGroup", conv.group).put("isDistinct", !conv.group)
                .put("lastMsgSender", last != null ? last.getString("user") : "").put("convName", conv.name)
                .put("participants", participants).put("convLastSeq", conv.lastSeq)
                .put("lastMsgId", last != null ? last.getString("id") : "").put("lastMsgSeqReceived", mine[0])
                .put("pinMsgId", conv.pinMsgId).put("channelType", conv.channelType).put("ended", conv.ended);
    }

    static JSONObject findMessage(Conv conv, String msgId) {
        for (JSONObject m : conv.messages) {
            if (m.optString("id").equals(msgId)) {
                return m;
            }
        }
        return null;
    }

    public static void register() {
        SignalServer.on(ChatRequestType.CHAT_CREATE_CONVERSATION, (c, req) -> {
            String me = c.account.id;
            JSONArray ids = req.getJSONArray("participants");
            List<String> wanted = new ArrayList<>();
            wanted.add(me);
            for (int i = 0; i < ids.length(); i++) {
                if (!wanted.contains(ids.getString(i))) {
                    wanted.add(ids.getString(i));
                }
            }
            boolean group = req.optBoolean("isGroup");
            if (!group && req.optBoolean("distinct", true)) {
                for (Conv old : CONVS.values()) {
                    if (!old.group && old.members.size() == wanted.size() && old.members.containsAll(wanted)) {
                        JSONObject info = describe(old, me);
                        info.put("name", old.name).put("isGroup", false);
                        JSONObject last = old.last();
                        c.reply(ChatRequestType.CHAT_CREATE_CONVERSATION, req, 2, new JSONObject()
                                .put("group", old.id).put("localDbId", req.optString("localDbId")).put("distinct", true)
                                .put("lastMsgId", info.getString("lastMsgId")).put("seq", old.lastSeq).put("info", info)
                                .put("lastMsg", last != null ? last.getJSONObject("content") : new JSONObject())
                                .put("lastMsgType", info.getInt("lastMsgType")));
                        return;
                    }
                }
            }
            Conv conv = new Conv("conv-" + IDS.incrementAndGet());
            conv.localDbId = req.optString("localDbId");
            conv.name = req.optString("name");
            conv.group = group;
            conv.creator = me;
            JSONArray participants = new JSONArray();
            for (String id : wanted) {
                conv.add(id);
                participants.put(user(id).put("role", id.equals(me) ? "admin" : "member"));
            }
            CONVS.put(conv.id, conv);
            c.reply(ChatRequestType.CHAT_CREATE_CONVERSATION, req, 0, new JSONObject().put("convId", conv.id)
                    .put("localDbId", conv.localDbId).put("lastMsgType", 0).put("lastMsgSender", me)
                    .put("isGroup", group).put("distinct", !group).put("participants", participants)
                    .put("lastUpdate", conv.lastUpdate).put("lastMsg", new JSONObject().put("type", 0).put("seq", 0)
                            .put("id", "").put("content", new JSONObject().put("creator", me).put("groupName", conv.name))));
        });

        SignalServer.on(ChatRequestType.GET_CONVERSATION, (c, req) -> {
            JSONArray list = new JSONArray();
            for (String id : req.optString("convIds").split(",")) {
                Conv conv = CONVS.get(id.trim());
                if (conv != null && conv.members.contains(c.account.id)) {
                    list.put(describe(conv, c.account.id));
                }
            }
            c.reply(ChatRequestType.GET_CONVERSATION, req, 0, new JSONObject().put("listConvs", list));
        });

        SignalServer.on(ChatRequestType.CHAT_CONVERSATION_LOAD, (c, req) -> {
            List<Conv> mine = new ArrayList<>();
            for (Conv conv : CONVS.values()) {
                if (conv.members.contains(c.account.id)) {
                    mine.add(conv);
                }
            }
            mine.sort((a, b) -> Long.compare(b.lastUpdate, a.lastUpdate));
            JSONArray list = new JSONArray();
            for (int i = 0; i < mine.size() && i < req.optInt("limit", 100); i++) {
                list.put(describe(mine.get(i), c.account.id));
            }
            c.reply(ChatRequestType.CHAT_CONVERSATION_LOAD, req, 0, new JSONObject().put("listConvs", list));
        });

        SignalServer.on(ChatRequestType.CHAT_MESSAGE, (c, req) -> {
            Conv conv = conv(req);
            if (conv == null || !conv.members.contains(c.account.id)) {
                c.reply(ChatRequestType.CHAT_MESSAGE, req, 3, new JSONObject().put("message", "Conversation not found"));
                return;
            }
            String me = c.account.id;
            long seq;
            synchronized (conv) {
                seq = ++conv.lastSeq;
            }
            long created = nextCreated();
            String msgId = "msg-" + IDS.incrementAndGet();
            JSONObject content = req.getJSONObject("message");
            conv.messages.add(new JSONObject().put("id", msgId).put("convId", conv.id).put("user", me).put("seq", seq)
                    .put("created", created).put("type", req.getInt("type")).put("content", content)
                    .put("localDbId", req.optString("localDbId")));
            conv.seqs.put(me, new long[]{seq, seq});
            conv.lastUpdate = created;
            c.reply(ChatRequestType.CHAT_MESSAGE, req, 0, new JSONObject().put("convId", conv.id)
                    .put("localDbId", req.optString("localDbId")).put("msgId", msgId).put("seq", seq).put("created", created));
            toOthers(conv, me, ChatRequestType.CHAT_MESSAGE_FROM_SERVER, new JSONObject().put("from", me)
                    .put("displayName", displayName(me)).put("avatarUrl", "").put("convId", conv.id).put("msgId", msgId)
                    .put("createdTime", created).put("seq", seq).put("type", req.getInt("type")).put("message", content)
                    .put("convName", conv.name));
        });

        SignalServer.on(ChatRequestType.CHAT_MESSAGE_LOAD, (c, req) -> {
            Conv conv = conv(req);
            List<JSONObject> page = new ArrayList<>();
            if (conv != null) {
                for (JSONObject m : conv.messages) {
                    long seq = m.getLong("seq");
                    if (seq > req.optLong("seqGreater") && seq < req.optLong("seqSmaller", Long.MAX_VALUE)
                            && (!m.optBoolean("deleted") || req.optInt("loadDeletedMessage") != 0)) {
                        page.add(m);
                    }
                }
            }
            boolean desc = "DESC".equals(req.optString("sort"));
            page.sort((a, b) -> desc ? Long.compare(b.optLong("seq"), a.optLong("seq")) : Long.compare(a.optLong("seq"), b.optLong("seq")));
            JSONArray msgs = new JSONArray();
            for (int i = 0; i < page.size() && i < req.optInt("limit", 25); i++) {
                msgs.put(page.get(i));
            }
            c.reply(ChatRequestType.CHAT_MESSAGE_LOAD, req, 0, new JSONObject().put("convId", req.optString("convId")).put("msgs", msgs));
        });

        SignalServer.on(ChatRequestType.CHAT_MESSAGE_REPORT, (c, req) -> {
            Conv conv = conv(req);
            String me = c.account.id;
            long seq = req.getLong("lastMsgSeq");
            int status = req.getInt("status");
            long[] mine = conv.seqs.get(me);
            mine[0] = Math.max(mine[0], seq);
            if (status == 2) {
                mine[1] = Math.max(mine[1], seq);
            }
            c.reply(ChatRequestType.CHAT_MESSAGE_REPORT, req, 0, null);
            toOthers(conv, me, ChatRequestType.CHAT_MESSAGE_REPORT_FROM_SERVER, new JSONObject().put("convId", conv.id)
                    .put("status", status).put("lastMsgSeq", seq).put("from", me));
        });

        SignalServer.on(ChatRequestType.ADD_PARTICIPANTS, (c, req) -> {
            Conv conv = conv(req);
            JSONArray ids = req.getJSONArray("userIds");
            JSONArray added = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                if (!conv.members.contains(ids.getString(i))) {
                    conv.add(ids.getString(i));
                    added.put(user(ids.getString(i)));
                }
            }
            c.reply(ChatRequestType.ADD_PARTICIPANTS, req, 0, new JSONObject().put("convId", conv.id).put("added", added));
        });

        SignalServer.on(ChatRequestType.REMOVE_PARTICIPANTS, (c, req) -> {
            Conv conv = conv(req);
            JSONArray ids = req.getJSONArray("userIds");
            JSONArray removed = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                if (conv.members.remove(ids.getString(i))) {
                    conv.seqs.remove(ids.getString(i));
                    removed.put(user(ids.getString(i)));
                }
            }
            c.reply(ChatRequestType.REMOVE_PARTICIPANTS, req, 0, new JSONObject().put("convId", conv.id).put("removed", removed));
        });

        SignalServer.on(ChatRequestType.CHAT_PIN_MESSAGE, (c, req) -> {
            Conv conv = conv(req);
            boolean isPin = req.getBoolean("isPin");
            conv.pinMsgId = isPin ? req.getString("msgId") : "";
            c.reply(ChatRequestType.CHAT_PIN_MESSAGE, req, 0, new JSONObject().put("isPin", isPin));
            toOthers(conv, c.account.id, ChatRequestType.CHAT_PIN_MESSAGE_FROM_SERVER, new JSONObject()
                    .put("convId", conv.id).put("msgId", req.getString("msgId")).put("isPin", isPin));
        });

        SignalServer.on(ChatRequestType.CHAT_EDIT_MESSAGE, (c, req) -> {
            Conv conv = conv(req);
            JSONObject m = findMessage(conv, req.optString("msgId"));
            if (m == null || !m.getString("user").equals(c.account.id)) {
                c.reply(ChatRequestType.CHAT_EDIT_MESSAGE, req, 3, new JSONObject().put("message", "Message not found"));
                return;
            }
            String content = new JSONObject(req.getString("newContent")).getString("content");
            m.getJSONObject("content").put("content", content).put("text", content);
            c.reply(ChatRequestType.CHAT_EDIT_MESSAGE, req, 0, null);
            toOthers(conv, c.account.id, ChatRequestType.CHAT_EDIT_MESSAGE_FROM_SERVER, new JSONObject()
                    .put("convId", conv.id).put("msgId", m.getString("id")).put("newContent", req.getString("newContent")));
        });

        SignalServer.on(ChatRequestType.CHAT_REVOKE_MESSAGE, (c, req) -> {
            Conv conv = conv(req);
            JSONObject m = findMessage(conv, req.optString("msgId"));
            if (m == null || !m.getString("user").equals(c.account.id)) {
                c.reply(ChatRequestType.CHAT_REVOKE_MESSAGE, req, 3, new JSONObject().put("message", "Message not found"));
                return;
            }
            m.put("deleted", true);
            c.reply(ChatRequestType.CHAT_REVOKE_MESSAGE, req, 0, null);
            toOthers(conv, c.account.id, ChatRequestType.CHAT_REVOKE_MESSAGE_FROM_SERVER, new JSONObject()
                    .put("convId", conv.id).put("msgIds", new JSONArray().put(m.getString("id"))));
        });

        SignalServer.on(ChatRequestType.DELETE_MESSAGES, (c, req) -> {
            Conv conv = conv(req);
            JSONArray ids = req.getJSONArray("messageIds");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject m = findMessage(conv, ids.getString(i));
                if (m != null) {
                    m.put("deleted", true);
                }
            }
            c.reply(ChatRequestType.DELETE_MESSAGES, req, 0, null);
        });

        SignalServer.on(ChatRequestType.CHAT_DELETE_CONVERSATION, (c, req) ->
                c.reply(ChatRequestType.CHAT_DELETE_CONVERSATION, req, conv(req) != null ? 0 : 3,
                        new JSONObject().put("convId", req.optString("convId")).put("message", "Conversation not found")));

        SignalServer.on(ChatRequestType.CHAT_AGENT_RESPONSE, (c, req) -> {
            Conv conv = conv(req);
            boolean answer = req.getBoolean("answer");
            if (answer) {
                conv.add(c.account.id);
            }
            c.reply(ChatRequestType.CHAT_AGENT_RESPONSE, req, 0, new JSONObject().put("convId", conv.id).put("answer", answer));
        });

        SignalServer.on(ChatRequestType.END_CHAT, (c, req) -> {
            Conv conv = conv(req);
            conv.ended = true;
            c.reply(ChatRequestType.END_CHAT, req, 0, new JSONObject().put("convId", conv.id));
        });
    }
}
