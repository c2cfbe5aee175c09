package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the tickets area of the backend: tickets (list with the app's filters and paging,
 * create, update), their notes (list, add, Facebook reply and comment actions), the saved quick
 * filters, the agent groups, note files and call recordings. Everything is kept in memory here.
 */
public final class TicketsApi {

    /** Tickets as rows in the shape the list returns, newest last. */
    public static final List<JSONObject> TICKETS = new ArrayList<>();
    /** Notes in the shape /v1/ticketnote returns them. */
    public static final List<JSONObject> NOTES = new ArrayList<>();
    /** Saved quick filters: id, name, and the least priority they keep. */
    static final Object[][] FILTERS = {{"high", "High priority", 3}};
    static int nextSerial = 1;

    private TicketsApi() {
    }

    static {
        reset();
    }

    /** Puts back the seeded tickets and notes (tests change them). */
    public static synchronized void reset() {
        TICKETS.clear();
        NOTES.clear();
        nextSerial = 1;
        // 45 tickets spread over the statuses, priorities, types, channels, contacts and agents,
        // so every filter has something to keep and something to drop.
        int[] channels = {0, 1, 2, 5, 6, 8};
        try {
            for (int i = 1; i <= 45; i++) {
                // Contacts and their companies are ContactsApi's, seeded before these.
                String contact = ContactsApi.CONTACTS.get(i % 3).getString("id");
                String assignee = i % 3 == 0 ? "" : String.valueOf(i % 3);
                add(ticket("Ticket " + i, contact, assignee, i % 4, 1 + i % 4, i % 5, channels[i % 6])
                        .put("contact_type", 1 + i % 5).put("ticket_role", i % 5)
                        .put("created", 1700000000L + i * 60));
            }
            // Ticket #5 came from a Facebook page, so it can take public replies.
            TICKETS.get(4).put("create_reason", 9).put("graph", new JSONObject()
                    .put("contact", new JSONObject().put("avatar", "")).put("facebook", new JSONObject().put("id", "page-1")));
            String first = TICKETS.get(0).getString("id");
            // A call with a recording, and a text note with a file, on ticket #1.
            JSONObject log = new JSONObject().put("call_id", "call-1").put("duration", 70).put("answerDuration", 65)
                    .put("timestamp_ms", 1700000000000L)
                    .put("from", new JSONObject().put("number", "0901000009").put("alias", "Carol Customer"))
                    .put("to", new JSONObject().put("number", "101").put("account_name", "Alice Agent"));
            NOTES.add(note(first, "1", "", false, 0, 0).put("channel", 1).put("call_log", log.toString())
                    .put("call_log_id", "call-1"));
            NOTES.add(note(first, "1", "See the attached report", true, 0, 0).put("file_id", "file-1")
                    .put("file_name", "report.txt"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject ticket(String subject, String contact, String assignee, int status, int priority, int type, int channel) {
        try {
            StubData.Account agent = StubData.get().accountById(assignee);
            JSONObject c = ContactDetailApi.contact(contact);
            return new JSONObject().put("id", UUID.randomUUID().toString()).put("serial", nextSerial++)
                    .put("subject", subject).put("creator", "1").put("create_reason", channel)
                    .put("contact", contact).put("contact_name", c == null ? "" : c.getString("name"))
                    .put("company", c == null ? "" : c.getString("company"))
                    .put("company_name", c == null ? "" : c.getString("company_name"))
                    .put("assignee", assignee).put("assigneeGroup", "").put("assignee_name", agent == null ? "" : agent.name)
                    .put("status", status).put("priority", priority).put("type", type)
                    .put("created", System.currentTimeMillis() / 1000).put("updated", System.currentTimeMillis() / 1000)
                    .put("ticket_role", 0).put("contact_type", 0).put("ccs", new JSONArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject note(String ticketId, String creator, String text, boolean internal, int noteType, int channel) throws Exception {
        StubData.Account a = StubData.get().accountById(creator);
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("ticket_id", ticketId)
                .put("is_internal_note", internal ? 1 : 0).put("note", text).put("creator", creator)
                .put("creator_name", a == null ? "" : a.name).put("note_type", noteType).put("task_type", noteType)
                .put("call_log_id", "").put("channel", channel)
                .put("created", System.currentTimeMillis() / 1000).put("updated", System.currentTimeMillis() / 1000);
    }

    static synchronized void add(JSONObject ticket) {
        TICKETS.add(ticket);
    }

    static synchronized JSONObject find(String id) {
        for (JSONObject t : TICKETS) {
            if (t.optString("id").equals(id)) {
                return t;
            }
        }
        return null;
    }

    /** Whether the ticket passes every filter the list request carries. */
    static boolean matches(JSONObject t, Map<String, String> q, String me, List<String> roles) {
        String filter = q.getOrDefault("filter_id", "");
        boolean resolved = t.optInt("status") >= 3;
        if (filter.equals("unassignee") && !t.optString("assignee").isEmpty()) return false;
        if (filter.equals("your_unresolved") && (resolved || !t.optString("assignee").equals(me))) return false;
        if (filter.equals("unresolved") && resolved) return false;
        if (filter.equals("recent_resolved") && !resolved) return false;
        for (Object[] f : FILTERS) {
            if (f[0].equals(filter) && t.optInt("priority") < (int) f[2]) return false;
        }
        for (String key : new String[]{"contact_type", "status", "priority", "type", "create_reason", "contact",
                "assignee", "company", "serial"}) {
            if (q.containsKey(key) && !q.get(key).equals(t.optString(key))) return false;
        }
        return roles.isEmpty() || roles.contains(t.optString("ticket_role"));
    }

    static void register() {
        // GET /v1/ticket?page&limit&sort_order&<filters>: newest first.
        RestServer.route("GET", "/v1/ticket", request -> {
            int page = Integer.parseInt(request.query.getOrDefault("page", "1"));
            int limit = Integer.parseInt(request.query.getOrDefault("limit", "20"));
            List<String> roles = new ArrayList<>();
            String raw = request.rawQuery == null ? "" : request.rawQuery;
            for (String pair : raw.split("&")) {
                // Roles are read from the raw query, matching the key with its brackets either
                // percent-encoded or plain, and each value is kept as sent, without decoding.
                if (pair.startsWith("ticket_role%5B%5D=") || pair.startsWith("ticket_role[]=")) {
                    roles.add(pair.substring(pair.indexOf('=') + 1));
                }
            }
            List<JSONObject> kept = new ArrayList<>();
            synchronized (TicketsApi.class) {
                for (int i = TICKETS.size() - 1; i >= 0; i--) {
                    if (matches(TICKETS.get(i), request.query, request.account().id, roles)) {
                        kept.add(TICKETS.get(i));
                    }
                }
            }
            JSONArray rows = new JSONArray();
            // Paging slices the in-memory list of matches. For example, with 45 matches and limit
            // 20, page 3 yields rows 40 to 44, and totalPages is (45 + 19) / 20 = 3; a page past
            // the end yields an empty rows array.
            for (int i = (page - 1) * limit; i < Math.min(kept.size(), page * limit); i++) {
                rows.put(kept.get(i));
            }
            int totalPages = (kept.size() + limit - 1) / limit;
            return RestServer.reply(0, "OK", new JSONObject().put("rows", rows).put("totalPages", totalPages)
                    .put("totalCount", kept.size()));
        });
        // POST /v1/ticket {subject, contact, assignee, assigneeGroup, status, type, priority, ccs}
        RestServer.route("POST", "/v1/ticket", request -> {
            JSONObject body = request.json();
            if (body.optString("subject").trim().isEmpty() || body.optString("contact").isEmpty()) {
                return RestServer.reply(1, "Subject and contact are required", null);
            }
            JSONObject t = ticket(body.optString("subject"), body.optString("contact"), body.optString("assignee"),
                    body.optInt("status"), body.optInt("priority"), body.optInt("type"), body.optInt("create_reason"));
            t.put("assigneeGroup", body.optString("assigneeGroup")).put("creator", request.account().id)
                    .put("ccs", ccs(body.optJSONArray("ccs")));
            add(t);
            return RestServer.reply(0, "OK", null).put("id", t.getString("id"));
        });
        // PUT /v1/ticket/<id> {assignee, assigneeGroup, status, type, priority, subject, ccs}
        RestServer.route("PUT", "/v1/ticket/", request -> {
            JSONObject t = find(request.path.substring("/v1/ticket/".length()));
            if (t == null) {
                return RestServer.reply(2, "Ticket not found", null);
            }
            JSONObject body = request.json();
            for (String key : Arrays.asList("assignee", "assigneeGroup", "status", "type", "priority", "subject")) {
                if (body.has(key)) {
                    t.put(key, body.get(key));
                }
            }
            StubData.Account agent = StubData.get().accountById(t.optString("assignee"));
            t.put("assignee_name", agent == null ? "" : agent.name).put("ccs", ccs(body.optJSONArray("ccs")))
                    .put("updated", System.currentTimeMillis() / 1000);
            return RestServer.reply(0, "OK", null);
        });
        // GET /v1/ticketnote?ticket=<id>: newest first.
        RestServer.route("GET", "/v1/ticketnote", request -> {
            String ticket = request.query.getOrDefault("ticket", "");
            JSONArray rows = new JSONArray();
            synchronized (TicketsApi.class) {
                for (int i = NOTES.size() - 1; i >= 0; i--) {
                    if (NOTES.get(i).optString("ticket_id").equals(ticket)) {
                        rows.put(NOTES.get(i));
                    }
                }
            }
            return RestServer.reply(0, "OK", new JSONObject().put("rows", rows));
        });
        // POST /v1/ticketnote {ticket_id, note, is_internal_note, task_type, task_due_date, task_reminder_time}
        RestServer.route("POST", "/v1/ticketnote", request -> {
            JSONObject body = request.json();
            if (find(body.optString("ticket_id")) == null) {
                return RestServer.reply(2, "Ticket not found", null);
            }
            int task = body.optInt("task_type");
            JSONObject n = note(body.optString("ticket_id"), request.account().id, body.optString("note"),
                    body.optBoolean("is_internal_note"), task, 0);
            if (task == 1) {
                // Only task_type 1 is checked for a due date. A due date at or before the current
                // time in milliseconds, including a missing one read as 0, is refused with code 3.
                if (body.optLong("task_due_date") <= System.currentTimeMillis()) {
                    return RestServer.reply(3, "The due date has passed", null);
                }
                n.put("task_due_date", body.optLong("task_due_date")).put("task_reminder_time", body.optLong("task_reminder_time"));
            }
            synchronized (TicketsApi.class) {
                NOTES.add(n);
            }
            return RestServer.reply(0, "OK", null).put("id", n.getString("id"));
        });
        // POST /v1/ticketnote/sendfb (form: note, fb_page_id, ticket_id): a public reply.
        RestServer.route("POST", "/v1/ticketnote/sendfb", request -> {
            JSONObject body = request.json();
            if (find(body.optString("ticket_id")) == null) {
                return RestServer.reply(2, "Ticket not found", null);
            }
            if (body.optString("fb_page_id").isEmpty()) {
                return RestServer.reply(3, "The ticket has no Facebook page", null);
            }
            // The reply is stored only as an ordinary, non-internal note on the ticket, and
            // nothing is sent to Facebook; the page id is checked only for being non-empty.
            JSONObject n = note(body.optString("ticket_id"), request.account().id, body.optString("note"), false, 0, 0);
            synchronized (TicketsApi.class) {
                NOTES.add(n);
            }
            return RestServer.reply(0, "OK", null).put("id", n.getString("id"));
        });
        // POST /v1/ticketnote/comment-fb-action {action: hide|unhide|reply, action_value, ticket_note_id}
        RestServer.route("POST", "/v1/ticketnote/comment-fb-action", request -> {
            JSONObject body = request.json();
            synchronized (TicketsApi.class) {
                for (JSONObject n : NOTES) {
                    if (n.optString("id").equals(body.optString("ticket_note_id")) && n.has("facebook")) {
                        String action = body.optString("action");
                        if (action.equals("reply")) {
                            NOTES.add(note(n.optString("ticket_id"), request.account().id, body.optString("action_value"), false, 0, 0));
                        } else {
                            // Hide and unhide only flip is_hidden on the stored note, and any
                            // action other than reply or hide sets it to false. Seeded notes carry
                            // no facebook key, so only notes given one can match here.
                            n.getJSONObject("facebook").put("is_hidden", action.equals("hide"));
                        }
                        return RestServer.reply(0, "OK", null);
                    }
                }
            }
            return RestServer.reply(2, "Comment not found", null);
        });
        RestServer.route("GET", "/v1/filter", request -> {
            JSONArray rows = new JSONArray();
            for (Object[] f : FILTERS) {
                rows.put(new JSONObject().put("id", f[0]).put("name", f[1]));
            }
            return RestServer.reply(0, "OK", new JSONObject().put("rows", rows));
        });
        // The groups are fixed: Support holds accounts 1 and 2 and Sales holds account 2, with
        // names read from StubData.
        RestServer.route("GET", "/v1/agent/agentsingroup", request -> new JSONObject().put("r", 0).put("data", new JSONArray()
                .put(group("g1", "Support", "1", "2")).put(group("g2", "Sales", "2"))));
        // GET /v1/file/<id>: the file attached to a note, as text.
        RestServer.route("GET", "/v1/file/", request -> {
            String id = request.path.substring("/v1/file/".length());
            synchronized (TicketsApi.class) {
                for (JSONObject n : NOTES) {
                    if (id.equals(n.optString("file_id"))) {
                        // The answer is one line of text built from the file name, because a note
                        // stores only the file's id and name.
                        return "Contents of " + n.optString("file_name");
                    }
                }
            }
            return RestServer.reply(404, "File not found", null);
        });
        // GET /v1/recordfile/play?callId&access_token: the player sends the token in the query.
        RestServer.openRoute("GET", "/v1/recordfile/play", request -> {
            // The route only checks that the token is some account's authenToken, not whether that
            // account may hear the call, and the body it returns is a short text line rather than
            // audio.
            if (StubData.get().accountForToken(request.query.get("access_token")) == null) {
                return RestServer.reply(401, "Unauthorized", null);
            }
            synchronized (TicketsApi.class) {
                for (JSONObject n : NOTES) {
                    if (n.optString("call_log_id").equals(request.query.get("callId"))) {
                        return "RIFF recording of " + request.query.get("callId");
                    }
                }
            }
            return RestServer.reply(404, "Recording not found", null);
        });
    }

    static JSONArray ccs(JSONArray accounts) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            out.put(new JSONObject().put("account", accounts.getString(i)));
        }
        return out;
    }

    static JSONObject group(String id, String name, String... agentIds) throws Exception {
        JSONArray agents = new JSONArray();
        for (String agentId : agentIds) {
            StubData.Account a = StubData.get().accountById(agentId);
            agents.put(new JSONObject().put("agent_id", a.id).put("milatro_user_id", a.id).put("agent_name", a.name));
        }
        return new JSONObject().put("id", id).put("name", name).put("agents", agents);
    }
}
