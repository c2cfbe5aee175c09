package stubs;

import org.json.JSONObject;

/**
 * Stand-in for the call-token endpoint the connection service asks when the signalling server
 * wants a new access token: POST /v1/getcalltoken with the authen token in X-MILATRO-AUTH gives
 * r 0 and a fresh call_token (the new access token), or r 2 when the authen token is unknown
 * (expired).
 */
final class CallTokenApi {

    private CallTokenApi() {
    }

    static void register() {
        RestServer.openRoute("POST", "/v1/getcalltoken", request -> {
            StubData.Account account = request.account();
            if (account == null) {
                return RestServer.reply(2, "Token expired", null);
            }
            account.accessToken = java.util.UUID.randomUUID().toString();
            JSONObject reply = RestServer.reply(0, "OK", null);
            return reply.put("call_token", account.accessToken);
        });
    }
}
