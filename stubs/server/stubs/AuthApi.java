package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend's domain check and login.
 */
final class AuthApi {

    private AuthApi() {
    }

    static void register() {
        // GET /v1/domain/<first label of the domain>: r 0 when known, 2 when not.
        RestServer.openRoute("GET", "/v1/domain/", request -> {
            String name = request.path.substring("/v1/domain/".length());
            if (StubData.get().domains.contains(name)) {
                return RestServer.reply(0, "OK", null);
            }
            return RestServer.reply(2, "Domain not found", null);
        });
        // POST /v1/account/login {account, password}
        RestServer.openRoute("POST", "/v1/account/login", request -> {
            JSONObject body = request.json();
            StubData.Account account = StubData.get().accounts.get(body.optString("account"));
            if (account == null || !account.password.equals(body.optString("password"))) {
                return RestServer.reply(1, "Wrong account or password", null);
            }
            StubData.get().issueTokens(account);
            JSONObject data = new JSONObject()
                    .put("authen_token", account.authenToken)
                    .put("access_token", account.accessToken)
                    .put("hosts", new JSONArray().put(new JSONObject()
                            .put("ip", SignalHost.host())
                            .put("port", SignalHost.port())))
                    .put("user_id", account.email)
                    .put("account_id", account.id)
                    .put("user_name", account.name)
                    .put("phone", account.phone)
                    .put("avatar", "")
                    .put("sip_numbers", new JSONArray().put(account.extension))
                    .put("custom_id", account.account);
            return RestServer.reply(0, "OK", data);
        });
    }
}
