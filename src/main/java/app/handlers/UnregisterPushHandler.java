/*
 * Handles the reply to a push-token unregister request on the scheduler. On result code 0 it
 * removes this app user's entries from a pending-unregister list kept as JSON text in LocalStore,
 * deleting the key when nothing remains. Codes 1 and 2 only pick an error message. The registered
 * callback runs only when the reply's projectId and userId match this client's project version and
 * project id.
 */
package app.handlers;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ActionCallback;
import app.client.ChatClient;
import app.error.ChatError;
import app.request.ChatRequest;
import app.sdk.request.LocalStore;
import app.sdk.request.RequestRegistry;

public class UnregisterPushHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                // If parsing fails before the switch, code stays 0 and success stays false; the
                // catch then skips the callback.
                int code = 0;
                String message = "";
                boolean success = false;
                try {
                    code = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    // Codes other than 0, 1 and 2 fall through with an empty message but still
                    // reach the callback as an error.
                    switch (code) {
                        case 0:
                            success = true;
                            message = "Push token is unregistered successfully.";
                            Context context = client.getContext();
                            LocalStore store = LocalStore.getInstance(context);
                            String unregisterListString = store.getString("push_unregister");
                            if (unregisterListString != null) {
                                try {
                                    JSONArray unregisterList = new JSONArray(unregisterListString);
                                    JSONArray newList = new JSONArray();
                                    // Entries are matched by a key that joins package name,
                                    // project version and project id with dots. For example,
                                    // package com.example.chat, version 3 and id u42 give
                                    // com.example.chat.3.u42.
                                    String userName = context.getPackageName() + "." + client.getProjectVersion() + "." + client.getProjectId();
                                    // The loop runs from last to first, so newList keeps the
                                    // surviving entries in reverse order: with entries A, B and C
                                    // and B matching, the stored list becomes C then A.
                                    for (int i = unregisterList.length() - 1; i >= 0; i--) {
                                        JSONObject jsonObject = unregisterList.getJSONObject(i);
                                        // An entry without user_name makes getString throw, which
                                        // ends the filtering through the inner catch.
                                        String name = jsonObject.getString("user_name");
                                        if (name == null || !name.equals(userName)) {
                                            newList.put(jsonObject);
                                        }
                                    }
                                    // An empty result removes the key rather than storing an empty
                                    // array.
                                    if (newList.length() > 0) {
                                        LocalStore.getInstance(context).putString("push_unregister", newList.toString());
                                    } else {
                                        LocalStore.getInstance(context).remove("push_unregister");
                                    }
                                } catch (JSONException e) {
                                    // a malformed stored list is left as it is
                                }
                            }

                            break;
                        case 1:
                            message = "Fail to unregister push token. Package name is not configured.";
                            break;
                        case 2:
                            message = "Fail to unregister push token. Device token does not exist.";
                            break;
                    }
                    // These fields are read after the local cleanup, so a reply missing them still
                    // updates LocalStore but never reaches the callback.
                    int projectId = request.getInt("projectId");
                    String userId = request.getString("userId");

                    if (projectId == client.getProjectVersion() && userId.equals(client.getProjectId())) {
                        ActionCallback callback = RequestRegistry.callbacks.get(requestId);
                        if (callback != null) {
                            if (success) {
                                callback.onSuccess();
                            } else {
                                callback.onError(new ChatError(code, message));
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
