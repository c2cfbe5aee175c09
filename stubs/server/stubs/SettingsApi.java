package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the settings area of the backend: account info and avatar, the agent's status,
 * the hotline numbers, profile update and password change. Agent statuses are kept here by
 * account id; profile and password changes go to StubData's accounts.
 */
public final class SettingsApi {

    static final List<String> STATUSES = Arrays.asList("AVAILABLE", "LUNCH BREAK", "SHORT BREAK", "NOT AVAILABLE");
    static final List<String> HOTLINES = Arrays.asList("02873000001", "02873000002");
    public static final Map<String, String> STATUS = new ConcurrentHashMap<>();

    private SettingsApi() {
    }

    static void register() {
        RestServer.route("GET", "/v1/account/getinfo", request -> {
            StubData.Account a = request.account();
            return RestServer.reply(0, "OK", new JSONObject().put("name", a.name).put("phone", a.phone)
                    .put("email", a.email));
        });
        // No avatar is ever uploaded to the stand-in.
        RestServer.route("GET", "/v1/account/getavatar", request ->
                RestServer.reply(0, "OK", new JSONObject().put("url", "")));
        RestServer.route("GET", "/v1/agent/current", request -> {
            StubData.Account a = request.account();
            JSONObject agent = new JSONObject().put("sip_phone_extension", a.extension)
                    .put("manual_status", STATUS.getOrDefault(a.id, "AVAILABLE"));
            return RestServer.reply(0, "OK", new JSONObject().put("agent", agent));
        });
        // PUT {manual_status}: one of the four known statuses.
        RestServer.route("PUT", "/v1/agent/updatestatus", request -> {
            String status = request.json().optString("manual_status");
            if (!STATUSES.contains(status)) {
                return RestServer.reply(2, "Unknown status", null);
            }
            STATUS.put(request.account().id, status);
            return RestServer.reply(0, "OK", null);
        });
        RestServer.route("POST", "/v1/systemconfig", request -> {
            JSONArray numbers = new JSONArray();
            for (String n : HOTLINES) {
                numbers.put(new JSONObject().put("number", n));
            }
            return new JSONObject().put("r", 0).put("hotlineNumbers",
                    new JSONObject().put("data", new JSONObject().put("numbers", numbers)));
        });
        // PUT {name, phone}
        RestServer.route("PUT", "/v1/account/update", request -> {
            JSONObject body = request.json();
            StubData.Account a = request.account();
            a.name = body.optString("name", a.name);
            a.phone = body.optString("phone", a.phone);
            return RestServer.reply(0, "OK", null);
        });
        // PUT {oldPassword, newPassword, reNewPassword}: r 4 when the old password is wrong.
        RestServer.route("PUT", "/v1/account/changepassword", request -> {
            JSONObject body = request.json();
            StubData.Account a = request.account();
            if (!a.password.equals(body.optString("oldPassword"))) {
                return RestServer.reply(4, "Old password is incorrect", null);
            }
            if (!body.optString("newPassword").equals(body.optString("reNewPassword"))) {
                return RestServer.reply(3, "Passwords do not match", null);
            }
            a.password = body.optString("newPassword");
            return RestServer.reply(0, "OK", null);
        });
    }
}
