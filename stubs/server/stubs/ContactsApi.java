package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend's contact area: /v1/contact (list, search, add), /v1/company,
 * /v1/pccconfig (agents and queues of the call center), /v1/account/list, /v1/portal/info and
 * /v1/search_fieldvalue. Contacts and companies are kept in memory; agents and accounts come from
 * StubData.
 */
public final class ContactsApi {

    /** Contacts as the backend lists them (created in seconds). */
    public static final List<JSONObject> CONTACTS = new ArrayList<>();
    public static final List<JSONObject> COMPANIES = new ArrayList<>();
    /** Call-center queues: id and name. */
    public static final List<JSONObject> QUEUES = new ArrayList<>();
    /** The portal setting show_phone_book: 1 shows the device contacts tab, 0 hides it. */
    public static int showPhoneBook = 1;
    private static int nextId = 1;

    private ContactsApi() {
    }

    /** Puts back the seed data: 25 customers over several days, three companies, two queues. */
    public static synchronized void reset() {
        try {
            seed();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void seed() throws Exception {
        CONTACTS.clear();
        COMPANIES.clear();
        QUEUES.clear();
        showPhoneBook = 1;
        nextId = 1;
        long now = System.currentTimeMillis() / 1000;
        String[] companies = {"Acme Corp", "Globex", "Initech"};
        for (int i = 0; i < companies.length; i++) {
            COMPANIES.add(new JSONObject(Map.of("id", "c" + (i + 1), "name", companies[i],
                    "about", companies[i] + " customers", "portal", "acme", "created", now - i * 86400L)));
        }
        for (int i = 1; i <= 25; i++) {
            // two customers a day, newest first by created
            addContact("Customer " + i, "09020000" + (i < 10 ? "0" + i : "" + i), "customer" + i + "@mail.example",
                    "Buyer", i % 2 == 0 ? COMPANIES.get(0) : null, now - (i / 2) * 86400L);
        }
        QUEUES.add(new JSONObject(Map.of("id", "q1", "name", "Sales")));
        QUEUES.add(new JSONObject(Map.of("id", "q2", "name", "Support")));
    }

    private static JSONObject addContact(String name, String phone, String email, String jobTitle, JSONObject company, long created) throws Exception {
        String id = String.valueOf(nextId++);
        JSONObject contact = new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("avatar", "")
                .put("contact_type", 1)
                .put("job_title", jobTitle)
                .put("company", company == null ? "" : company.getString("id"))
                .put("company_name", company == null ? "" : company.getString("name"))
                .put("created", created)
                .put("account_manager", "")
                .put("account_manager_name", "")
                .put("phones", new JSONArray())
                .put("emails", new JSONArray());
        if (phone != null && !phone.isEmpty()) {
            contact.getJSONArray("phones").put(new JSONObject().put("fieldvalue_id", "p" + id).put("value", phone));
        }
        if (email != null && !email.isEmpty()) {
            contact.getJSONArray("emails").put(new JSONObject().put("fieldvalue_id", "e" + id).put("value", email));
        }
        CONTACTS.add(contact);
        return contact;
    }

    static void register() {
        reset();
        // GET /v1/contact?page&limit&full_text_search&id&sort_by=created&sort_order
        RestServer.route("GET", "/v1/contact", request -> {
            if (!request.path.equals("/v1/contact")) {
                return RestServer.reply(404, "Not found", null);
            }
            String text = request.query.getOrDefault("full_text_search", "").toLowerCase();
            String id = request.query.get("id");
            List<JSONObject> rows = new ArrayList<>();
            synchronized (ContactsApi.class) {
                for (JSONObject c : CONTACTS) {
                    if ((id == null || id.equals(c.getString("id"))) && (text.isEmpty() || matches(c, text))) {
                        rows.add(c);
                    }
                }
            }
            int sign = "asc".equals(request.query.get("sort_order")) ? 1 : -1;
            rows.sort((a, b) -> sign * Long.compare(a.optLong("created"), b.optLong("created")));
            return page(rows, request.query, "rows");
        });
        // POST /v1/contact {name, job_title, company, phone, email}
        RestServer.route("POST", "/v1/contact", request -> {
            if (!request.path.equals("/v1/contact")) {
                return RestServer.reply(404, "Not found", null);
            }
            JSONObject body = request.json();
            String name = body.optString("name").trim();
            if (name.isEmpty()) {
                return RestServer.reply(1, "Name is required", null);
            }
            JSONObject company = null;
            synchronized (ContactsApi.class) {
                for (JSONObject c : COMPANIES) {
                    if (c.getString("id").equals(body.optString("company"))) {
                        company = c;
                    }
                }
                JSONObject contact = addContact(name, body.optString("phone"), body.optString("email"),
                        body.optString("job_title"), company, System.currentTimeMillis() / 1000);
                return RestServer.reply(0, "OK", new JSONObject().put("id", contact.getString("id")));
            }
        });
        // GET /v1/company?page&limit&name&sort_by=created&sort_order=desc
        RestServer.route("GET", "/v1/company", request -> {
            String name = request.query.getOrDefault("name", "").toLowerCase();
            List<JSONObject> rows = new ArrayList<>();
            synchronized (ContactsApi.class) {
                for (JSONObject c : COMPANIES) {
                    if (c.getString("name").toLowerCase().contains(name)) {
                        rows.add(c);
                    }
                }
            }
            rows.sort((a, b) -> Long.compare(b.optLong("created"), a.optLong("created")));
            return page(rows, request.query, "rows");
        });
        // POST /v1/pccconfig {uri: "v1/agent?limit&page&name" or "v1/queue", method}
        RestServer.route("POST", "/v1/pccconfig", request -> {
            String uri = request.json().optString("uri");
            Map<String, String> query = new HashMap<>();
            int q = uri.indexOf('?');
            if (q >= 0) {
                RestServer.parseForm(uri.substring(q + 1), query);
                uri = uri.substring(0, q);
            }
            JSONObject data;
            if (uri.equals("v1/agent")) {
                String name = query.getOrDefault("name", "").toLowerCase();
                List<JSONObject> agents = new ArrayList<>();
                for (StubData.Account a : StubData.get().accounts.values()) {
                    if (a.name.toLowerCase().contains(name)) {
                        agents.add(new JSONObject().put("id", "agent" + a.id).put("name", a.name)
                                .put("phone_number", a.phone).put("sip_phone_extension", a.extension)
                                .put("milatro_user_id", a.id).put("email", a.email));
                    }
                }
                agents.sort((a, b) -> a.optString("name").compareTo(b.optString("name")));
                data = page(agents, query, "agents").getJSONObject("data");
            } else if (uri.equals("v1/queue")) {
                data = new JSONObject().put("queues", new JSONArray(QUEUES));
            } else {
                return RestServer.reply(404, "Not found", null);
            }
            return RestServer.reply(0, "OK", null).put("resFromPccApi", new JSONObject().put("data", data));
        });
        // GET /v1/account/list?removed=0, or ?accounts_array[]=<id>&accounts_array[]=<id> for those accounts only
        RestServer.route("GET", "/v1/account/list", request -> {
            List<String> ids = new ArrayList<>();
            for (String pair : (request.rawQuery == null ? "" : request.rawQuery).split("&")) {
                if (pair.startsWith("accounts_array%5B%5D=") || pair.startsWith("accounts_array[]=")) {
                    ids.add(pair.substring(pair.indexOf('=') + 1));
                }
            }
            JSONArray rows = new JSONArray();
            for (StubData.Account a : StubData.get().accounts.values()) {
                if (ids.isEmpty() || ids.contains(a.id)) {
                    rows.put(new JSONObject().put("id", a.id).put("account_id", a.id).put("name", a.name).put("email", a.email));
                }
            }
            return RestServer.reply(0, "OK", new JSONObject().put("rows", rows));
        });
        // GET /v1/portal/info
        RestServer.route("GET", "/v1/portal/info", request ->
                RestServer.reply(0, "OK", null).put("portalInfo", new JSONObject().put("show_phone_book", showPhoneBook)));
        // POST /v1/search_fieldvalue {object_type: contact, field_key: phone|email, field_value}
        RestServer.route("POST", "/v1/search_fieldvalue", request -> {
            JSONObject body = request.json();
            String key = "email".equals(body.optString("field_key")) ? "emails" : "phones";
            String value = body.optString("field_value");
            JSONArray rows = new JSONArray();
            synchronized (ContactsApi.class) {
                for (JSONObject c : CONTACTS) {
                    JSONArray values = c.getJSONArray(key);
                    for (int i = 0; i < values.length(); i++) {
                        if (sameValue(values.getJSONObject(i).getString("value"), value, key.equals("phones"))) {
                            rows.put(c);
                            break;
                        }
                    }
                }
            }
            return RestServer.reply(0, "OK", rows);
        });
    }

    private static boolean matches(JSONObject contact, String text) throws Exception {
        if (contact.getString("name").toLowerCase().contains(text)) {
            return true;
        }
        for (String key : new String[]{"phones", "emails"}) {
            JSONArray values = contact.getJSONArray(key);
            for (int i = 0; i < values.length(); i++) {
                if (values.getJSONObject(i).getString("value").toLowerCase().contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Phones compare by their last nine digits, so 0902... and 84902... are the same number. */
    private static boolean sameValue(String stored, String searched, boolean phone) {
        if (!phone) {
            return stored.equalsIgnoreCase(searched);
        }
        String a = stored.replaceAll("\\D", "");
        String b = searched.replaceAll("\\D", "");
        if (a.length() < 9 || b.length() < 9) {
            return a.equals(b);
        }
        return a.substring(a.length() - 9).equals(b.substring(b.length() - 9));
    }

    /** One page of rows: {r, msg, data: {<key>: rows, total, totalPages}}; page is 1-based. */
    private static JSONObject page(List<JSONObject> rows, Map<String, String> query, String key) throws Exception {
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int from = Math.min((page - 1) * limit, rows.size());
        int to = Math.min(from + limit, rows.size());
        JSONObject data = new JSONObject()
                .put(key, new JSONArray(rows.subList(from, to)))
                .put("total", rows.size())
                .put("totalPages", (rows.size() + limit - 1) / limit);
        return RestServer.reply(0, "OK", data);
    }
}
