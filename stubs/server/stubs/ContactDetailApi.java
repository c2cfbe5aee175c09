package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the backend's contact detail area: PUT /v1/contact/<id> (name, job_title, company,
 * account_manager), /v1/field/list, /v1/fieldvalue (GET, POST, PUT, DELETE), /v1/notecontact
 * (GET by task_type, POST, DELETE), /v1/sms/senders and /v1/sms/send. Contacts are ContactsApi's;
 * their phone and email field values are the contact's "phones" and "emails" entries. The other
 * field values, notes, tasks and sent messages are kept here in memory.
 */
public final class ContactDetailApi {

    /** Custom field values other than phone and email: id, field_id, field_key, field_value, object_id. */
    public static final List<JSONObject> FIELD_VALUES = new ArrayList<>();
    /** Notes (task_type 0) and tasks (task_type 1) of contacts. */
    public static final List<JSONObject> NOTES = new ArrayList<>();
    /** Sent SMS: senderId, from, to, content. */
    public static final List<JSONObject> SENT_SMS = new ArrayList<>();
    private static int nextId = 1;

    private ContactDetailApi() {
    }

    /** Forgets the stored values, notes and messages. */
    public static synchronized void reset() {
        FIELD_VALUES.clear();
        NOTES.clear();
        SENT_SMS.clear();
        nextId = 1;
    }

    /** The field definitions of contacts, as /v1/field/list gives them. */
    static JSONObject fields() throws Exception {
        JSONObject data = new JSONObject();
        data.put("phone", field("f1", "phone", "phone", "textarea", true, null, null));
        data.put("email", field("f2", "email", "email", "textarea", true, null, null));
        data.put("remarks", field("f3", "remarks", "Remarks", "textarea", false, null, null));
        data.put("customer_code", field("f4", "customer_code", "Customer code", "regexp", false, "^KH\\d{4}$", null));
        data.put("tier", field("f5", "tier", "Tier", "drop_down", false, null, new String[]{"gold", "Gold", "silver", "Silver", "bronze", "Bronze"}));
        data.put("interests", field("f6", "interests", "Interests", "multi_select", false, null, new String[]{"sports", "Sports", "music", "Music", "travel", "Travel"}));
        return data;
    }

    private static JSONObject field(String id, String key, String name, String type, boolean system, String pattern, String[] options) throws Exception {
        JSONObject settings = new JSONObject();
        if (pattern != null) {
            settings.put("pattern", pattern);
        }
        JSONArray jOptions = new JSONArray();
        for (int i = 0; options != null && i < options.length; i += 2) {
            jOptions.put(new JSONObject().put("value", options[i]).put("label", options[i + 1]));
        }
        settings.put("options", jOptions);
        return new JSONObject().put("id", id).put("field_key", key).put("field_name", name).put("field_type", type)
                .put("is_system_field", system ? 1 : 0).put("is_read_only", 0).put("multiple", type.equals("multi_select") ? 1 : 0)
                .put("field_required", 0).put("settings", settings);
    }

    static JSONObject contact(String id) {
        for (JSONObject c : ContactsApi.CONTACTS) {
            if (c.optString("id").equals(id)) {
                return c;
            }
        }
        return null;
    }

    private static String newId(String prefix) {
        return prefix + (nextId++);
    }

    /** A phone or email entry of a contact as a field value. */
    private static JSONObject systemValue(JSONObject contact, String key, JSONObject entry) throws Exception {
        return new JSONObject().put("id", entry.getString("fieldvalue_id")).put("field_id", key.equals("phone") ? "f1" : "f2")
                .put("field_key", key).put("field_value", entry.getString("value")).put("object_id", contact.getString("id"));
    }

    private static String systemArray(String key) {
        return key.equals("phone") ? "phones" : key.equals("email") ? "emails" : null;
    }

    /** Finds the value with this id: [contact, array, index] for phone and email, [value] otherwise. */
    private static Object[] findValue(String id) throws Exception {
        for (JSONObject c : ContactsApi.CONTACTS) {
            for (String array : new String[]{"phones", "emails"}) {
                JSONArray values = c.getJSONArray(array);
                for (int i = 0; i < values.length(); i++) {
                    if (values.getJSONObject(i).getString("fieldvalue_id").equals(id)) {
                        return new Object[]{c, values, i};
                    }
                }
            }
        }
        for (JSONObject v : FIELD_VALUES) {
            if (v.getString("id").equals(id)) {
                return new Object[]{v};
            }
        }
        return null;
    }

    static void register() {
        reset();
        // PUT /v1/contact/<id> {name, job_title, company, account_manager}: only the keys sent change.
        RestServer.route("PUT", "/v1/contact/", request -> {
            JSONObject body = request.json();
            synchronized (ContactsApi.class) {
                JSONObject c = contact(request.path.substring("/v1/contact/".length()));
                if (c == null) {
                    return RestServer.reply(1, "Contact not found", null);
                }
                if (body.has("name")) {
                    if (body.optString("name").trim().isEmpty()) {
                        return RestServer.reply(1, "Name is required", null);
                    }
                    c.put("name", body.getString("name"));
                }
                if (body.has("job_title")) {
                    c.put("job_title", body.getString("job_title"));
                }
                if (body.has("company")) {
                    String companyName = null;
                    for (JSONObject company : ContactsApi.COMPANIES) {
                        if (company.getString("id").equals(body.getString("company"))) {
                            companyName = company.getString("name");
                        }
                    }
                    if (companyName == null) {
                        return RestServer.reply(1, "Company not found", null);
                    }
                    c.put("company", body.getString("company")).put("company_name", companyName);
                }
                if (body.has("account_manager")) {
                    String managerId = body.getString("account_manager");
                    StubData.Account manager = StubData.get().accountById(managerId);
                    if (!managerId.isEmpty() && manager == null) {
                        return RestServer.reply(1, "Account not found", null);
                    }
                    c.put("account_manager", managerId).put("account_manager_name", manager == null ? "" : manager.name);
                }
            }
            return RestServer.reply(0, "OK", null);
        });
        // GET /v1/field/list?object_type=contact
        RestServer.route("GET", "/v1/field/list", request ->
                RestServer.reply(0, "OK", "contact".equals(request.query.get("object_type")) ? fields() : null));
        // GET /v1/fieldvalue?object_type=contact&object_id=<id>: {contact: {field_key: [values]}}
        RestServer.route("GET", "/v1/fieldvalue", request -> {
            String objectId = request.query.get("object_id");
            JSONObject byKey = new JSONObject();
            synchronized (ContactsApi.class) {
                JSONObject c = contact(objectId);
                if (c == null) {
                    return RestServer.reply(1, "Contact not found", null);
                }
                for (String key : new String[]{"phone", "email"}) {
                    JSONArray values = new JSONArray();
                    JSONArray entries = c.getJSONArray(systemArray(key));
                    for (int i = 0; i < entries.length(); i++) {
                        values.put(systemValue(c, key, entries.getJSONObject(i)));
                    }
                    byKey.put(key, values);
                }
                for (JSONObject v : FIELD_VALUES) {
                    if (v.getString("object_id").equals(objectId)) {
                        if (!byKey.has(v.getString("field_key"))) {
                            byKey.put(v.getString("field_key"), new JSONArray());
                        }
                        byKey.getJSONArray(v.getString("field_key")).put(v);
                    }
                }
            }
            return RestServer.reply(0, "OK", new JSONObject().put("contact", byKey));
        });
        // POST /v1/fieldvalue {object_id, object_type, is_system_field, field_id, field_key, field_value}
        RestServer.route("POST", "/v1/fieldvalue", request -> {
            JSONObject body = request.json();
            String key = body.optString("field_key");
            String value = body.optString("field_value");
            JSONObject field = fields().optJSONObject(key);
            if (field == null) {
                return RestServer.reply(1, "Unknown field", null);
            }
            String pattern = field.getJSONObject("settings").optString("pattern", "");
            if (!pattern.isEmpty() && !value.matches(pattern)) {
                return RestServer.reply(1, "Wrong format", null);
            }
            synchronized (ContactsApi.class) {
                JSONObject c = contact(body.optString("object_id"));
                if (c == null) {
                    return RestServer.reply(1, "Contact not found", null);
                }
                String id = newId("v");
                if (systemArray(key) != null) {
                    c.getJSONArray(systemArray(key)).put(new JSONObject().put("fieldvalue_id", id).put("value", value));
                } else {
                    FIELD_VALUES.add(new JSONObject().put("id", id).put("field_id", field.getString("id")).put("field_key", key)
                            .put("field_value", value).put("object_id", c.getString("id")));
                }
                return new JSONObject().put("r", 0).put("msg", "OK").put("id", id);
            }
        });
        // PUT /v1/fieldvalue/<id> {field_value, ...}
        RestServer.route("PUT", "/v1/fieldvalue/", request -> {
            String value = String.valueOf(request.json().opt("field_value"));
            synchronized (ContactsApi.class) {
                Object[] found = findValue(request.path.substring("/v1/fieldvalue/".length()));
                if (found == null) {
                    return RestServer.reply(1, "Value not found", null);
                }
                if (found.length == 1) {
                    ((JSONObject) found[0]).put("field_value", value);
                } else {
                    ((JSONArray) found[1]).getJSONObject((int) found[2]).put("value", value);
                }
            }
            return RestServer.reply(0, "OK", null);
        });
        // DELETE /v1/fieldvalue/<id>
        RestServer.route("DELETE", "/v1/fieldvalue/", request -> {
            synchronized (ContactsApi.class) {
                Object[] found = findValue(request.path.substring("/v1/fieldvalue/".length()));
                if (found == null) {
                    return RestServer.reply(1, "Value not found", null);
                }
                if (found.length == 1) {
                    FIELD_VALUES.remove(found[0]);
                } else {
                    ((JSONArray) found[1]).remove((int) found[2]);
                }
            }
            return RestServer.reply(0, "OK", null);
        });
        // GET /v1/notecontact?contact=<id>&task_type=0|1: newest first.
        RestServer.route("GET", "/v1/notecontact", request -> {
            JSONArray rows = new JSONArray();
            synchronized (ContactDetailApi.class) {
                for (int i = NOTES.size() - 1; i >= 0; i--) {
                    JSONObject n = NOTES.get(i);
                    if (n.getString("contact_id").equals(request.query.get("contact"))
                            && String.valueOf(n.getInt("task_type")).equals(request.query.getOrDefault("task_type", "0"))) {
                        rows.put(n);
                    }
                }
            }
            return RestServer.reply(0, "OK", new JSONObject().put("rows", rows));
        });
        // POST /v1/notecontact {title, note, task_type, contact_id, task_due_date, task_reminder_time}
        RestServer.route("POST", "/v1/notecontact", request -> {
            JSONObject body = request.json();
            if (body.optString("title").trim().isEmpty() || contact(body.optString("contact_id")) == null) {
                return RestServer.reply(1, "Title and contact are required", null);
            }
            int taskType = body.optInt("task_type");
            if (taskType == 1 && !body.has("task_due_date")) {
                return RestServer.reply(1, "Due date is required", null);
            }
            StubData.Account me = request.account();
            JSONObject note = new JSONObject().put("contact_id", body.getString("contact_id"))
                    .put("title", body.getString("title")).put("note", body.optString("note"))
                    .put("created", System.currentTimeMillis()).put("creator", me.id).put("creator_name", me.name)
                    .put("status", 0).put("task_type", taskType)
                    .put("task_due_date", body.optLong("task_due_date")).put("task_reminder_time", body.optLong("task_reminder_time"));
            synchronized (ContactDetailApi.class) {
                note.put("id", newId("n"));
                NOTES.add(note);
            }
            return new JSONObject().put("r", 0).put("msg", "OK").put("id", note.getString("id"));
        });
        // DELETE /v1/notecontact/<id>
        RestServer.route("DELETE", "/v1/notecontact/", request -> {
            String id = request.path.substring("/v1/notecontact/".length());
            synchronized (ContactDetailApi.class) {
                boolean removed = NOTES.removeIf(n -> n.optString("id").equals(id));
                return removed ? RestServer.reply(0, "OK", null) : RestServer.reply(1, "Note not found", null);
            }
        });
        // GET /v1/sms/senders: the brand names SMS can be sent from.
        RestServer.route("GET", "/v1/sms/senders", request -> RestServer.reply(0, "OK", new JSONArray()
                .put(new JSONObject().put("id", 1).put("from", "ACME"))
                .put(new JSONObject().put("id", 2).put("from", "ACME-CARE"))));
        // POST /v1/sms/send {senderId, to, content}
        RestServer.route("POST", "/v1/sms/send", request -> {
            JSONObject body = request.json();
            int senderId = body.optInt("senderId");
            if (senderId != 1 && senderId != 2) {
                return RestServer.reply(1, "Unknown sender", null);
            }
            if (body.optString("content").trim().isEmpty() || body.optString("to").isEmpty()) {
                return RestServer.reply(1, "Recipient and content are required", null);
            }
            synchronized (ContactDetailApi.class) {
                SENT_SMS.add(new JSONObject().put("senderId", senderId).put("from", senderId == 1 ? "ACME" : "ACME-CARE")
                        .put("to", body.getString("to")).put("content", body.getString("content")));
            }
            return RestServer.reply(0, "OK", null);
        });
    }
}
