/*
 * Processes the server's reply to a connection attempt on the client's scheduler. When "r" is 15,
 * the client moves to another server: a new SessionThread is built, installed on the client and
 * its helpers, and started. Any other non-zero value closes the session and reports an error to
 * the listener. Zero marks the client connected and records the user and ICE server data. It then
 * replays stored push token registrations and unregistrations, reports the connection change, and
 * uploads stored call traces in batches.
 */
package app.handlers;

import android.content.Context;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.call.LabeledValue;
import app.call2.RoomManager;
import app.client.ChatClient;
import app.error.ChatError;
import app.listener.CallListener;
import app.message.Participant;
import app.server.ServerAddress;
import app.request.ChatRequest;
import app.sdk.request.LocalStore;
import app.sdk.request.RequestRegistry;
import app.sdk.request.RequestUtils;
import app.sdk.request.ServerConfig;
import app.session.RetryState;
import app.session.SessionManager;
import app.session.SessionThread;
import app.session.StatsSender;
import storage.ChatDatabase;

/**
 * Holds no fields. handle only schedules the work and gives no result to its caller.
 */
public class ConnectCommand extends RequestHandler {

    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                // The listener is read once here and may be null; each report below checks it
                // before calling.
                CallListener listener = client.getListener();
                request.parse();
                try {
                    // Zero takes the success path further down, 15 takes the redirect branch, and
                    // any other value ends the session.
                    int r = request.getInt("r");
                    if (r != 0) {
                        // Server asked the client to reconnect to another server
                        if (r == 15) {
                            // The new server comes from this URL's host and port, and the host
                            // doubles as the server name. If the URL has no port, URI.getPort
                            // returns -1.
                            String newServerUrl = request.getString("change_to_server");
                            try {
                                URI uri = new URI(newServerUrl);
                                // This replaces the static address, so every later read of
                                // ServerConfig.serverAddress, including the lines below, sees the
                                // new server.
                                ServerConfig.serverAddress = new ServerAddress(uri.getHost(), uri.getPort(), uri.getHost());
                                client.setSequence(-1);
                                client.setPort(0);
                                String localhost = "";
                                String localhost6 = "";
                                String url = ServerConfig.serverAddress.getHost();
                                try {
                                    // Resolves the new host. Only the last IPv4 result and the
                                    // last IPv6 result are kept. If the lookup fails, the failure
                                    // is logged and both strings stay empty.
                                    InetAddress[] allByName = InetAddress.getAllByName(url);
                                    if (allByName != null) {
                                        for (InetAddress inetAddress : allByName) {
                                            if (inetAddress != null) {
                                                if (inetAddress instanceof Inet4Address) {
                                                    localhost = inetAddress.getHostAddress();
                                                } else if (inetAddress instanceof Inet6Address) {
                                                    localhost6 = inetAddress.getHostAddress();
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // A non-loopback local address short enough to be IPv4 means IPv4 is preferred
                                String ipAddress = null;
                                try {
                                    Enumeration<NetworkInterface> localNetworkInterfaces = NetworkInterface.getNetworkInterfaces();

                                    if (localNetworkInterfaces != null) {
                                        while (localNetworkInterfaces.hasMoreElements()) {
                                            Enumeration<InetAddress> localInetAddresses = localNetworkInterfaces.nextElement().getInetAddresses();
                                            if (localInetAddresses != null) {
                                                while (localInetAddresses.hasMoreElements()) {
                                                    InetAddress inetAddress2 = localInetAddresses.nextElement();
                                                    String hostAddress = inetAddress2.getHostAddress();

                                                    if (hostAddress != null && !inetAddress2.isLoopbackAddress() && hostAddress.length() < 17) {
                                                        ipAddress = hostAddress;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // If a local address was found and an IPv4 result exists, the IPv4
                                // text is used. If no local address was found and an IPv6 result
                                // exists, the IPv6 text is used. Otherwise the host name stays, so
                                // a local address with only an IPv6 result still connects by name.
                                String address = url;
                                if (ipAddress != null) {
                                    if (localhost.length() > 0) {
                                        address = localhost;
                                    }
                                } else if (localhost6.length() > 0) {
                                    address = localhost6;
                                }
                                // The new thread keeps the old retry state and TLS setting, so
                                // reconnect settings carry over.
                                SessionThread retry = new SessionThread(client.getSessionHandler().retryState, address, ServerConfig.serverAddress.getPort(), client.getSessionHandler().tls, ServerConfig.serverAddress.getServerName());
                                // The new thread goes onto the client, the SessionManager and the
                                // StatsSender before it starts, so none of them keeps the old one.
                                // Either helper may be null and is then skipped.
                                client.setSessionHandler(retry);
                                SessionManager sessionManager = client.getEventBus();
                                if (sessionManager != null) {
                                    sessionManager.sessionThread = retry;
                                }
                                StatsSender manager = client.getRequestManager();
                                if (manager != null) {
                                    manager.sessionThread = retry;
                                }

                                try {
                                    // A failure to start is only logged; the client still holds
                                    // the new thread.
                                    retry.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                            // The redirect path never reaches the error reports below, so the
                            // listener hears nothing for code 15. A malformed URL is only logged.
                            return;
                        }

                        // For any other non-zero code, retrying is switched off before the session
                        // thread is closed, and push is then disabled on the client. Each step is
                        // skipped if its object is missing.
                        SessionThread st = client.getSessionHandler();
                        if (st != null) {
                            RetryState retryState = st.retryState;
                            if (retryState != null) {
                                retryState.enabled = false;
                            }
                            st.close();
                        }
                        client.setPushEnabled(false);
                        if (listener != null) {
                            // Only code 6 also asks the listener for a new token; every other code
                            // reports just the error. Codes without a specific message, such as 9 or 13, fall
                            // back to "Authentication failed."
                            if (r == 6) {
                                listener.onError(client, new ChatError(r, "Access token is expired or invalid."));
                                listener.onTokenRequired(client);
                                return;
                            } else if (r == 4) {
                                listener.onError(client, new ChatError(r, "HS256 must be used to generate the access token."));
                            } else if (r == 3) {
                                listener.onError(client, new ChatError(r, "Access token format is invalid."));
                            } else if (r == 2) {
                                listener.onError(client, new ChatError(r, "Access token can not be decoded."));
                            } else if (r == 1) {
                                listener.onError(client, new ChatError(r, "Access token is missing."));
                            } else if (r == 7) {
                                listener.onError(client, new ChatError(r, "Access token payload is incorrect."));
                            } else if (r == 5) {
                                listener.onError(client, new ChatError(r, "API key is not found."));
                            } else if (r == 8) {
                                listener.onError(client, new ChatError(r, "Project is not found."));
                            } else if (r == 12) {
                                listener.onError(client, new ChatError(r, "Account deactivated."));
                            } else if (r == 10) {
                                listener.onError(client, new ChatError(r, "Invalid signature."));
                            } else if (r == 11) {
                                listener.onError(client, new ChatError(r, "Account expired."));
                            } else {
                                listener.onError(client, new ChatError(r, "Authentication failed."));
                            }
                        }
                        return;
                    }

                    // The client is marked connected before the remaining fields are read. A
                    // JSONException from any later step stops the rest of this path but leaves the
                    // client marked connected.
                    client.setConnected(true);
                    // The event passed to client.onMessage carries only userId and connectionId.
                    JSONObject event = new JSONObject();
                    String userId = request.getString("userId");
                    // projectId falls back to 0 when absent, while userId and connectionId are
                    // read without a default.
                    int ver = request.getInt("projectId", 0);
                    int deviceId = request.getInt("connectionId");
                    event.put("userId", userId);
                    event.put("connectionId", deviceId);
                    // Each ice_servers entry needs urls, username and credential; each entry
                    // becomes a LabeledValue. The list replaces the static
                    // RoomManager.pendingJoins, and a null result leaves the earlier list in
                    // place.
                    JSONArray serverJsonObject = (JSONArray) request.get("ice_servers");
                    if (serverJsonObject != null) {
                        LinkedList<LabeledValue> servers = new LinkedList<>();
                        for (int i = 0; i < serverJsonObject.length(); i++) {
                            JSONObject j = serverJsonObject.getJSONObject(i);
                            servers.add(new LabeledValue(j.getString("urls"), j.getString("username"), j.getString("credential")));
                        }
                        RoomManager.pendingJoins = servers;
                    }

                    // The user id is stored through setProjectId and the projectId value through
                    // setProjectVersion.
                    client.setProjectId(userId);
                    client.setProjectVersion(ver);
                    client.onMessage(event);

                    ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                    // insertUser is called only when no row exists for this user, so repeated
                    // connects add no second Participant.
                    if (db.getUser(userId) == null) {
                        db.insertUser(new Participant(userId));
                    }

                    SessionManager sessionManager = client.getEventBus();
                    if (sessionManager != null) {
                        // The session manager is reset after each successful connect, before any
                        // stored data is sent.
                        sessionManager.reset();
                    }

                    // Re-send the stored push token unless it is already registered
                    Context context = client.getContext();
                    String packageName = context.getPackageName();
                    // The key is tied to the app package; for example, package com.example.chat
                    // gives push_register_com.example.chat. The stored value is JSON with status
                    // and token fields.
                    String pushKey = "push_register_" + packageName;
                    LocalStore localStore = LocalStore.getInstance(context);

                    final String pushData = localStore.getString(pushKey);

                    if (pushData != null) {
                        try {
                            JSONObject pushJson = new JSONObject(pushData);
                            // status and token are required. If either is missing, the
                            // JSONException is caught here, so only the re-registration is
                            // skipped.
                            String status = pushJson.getString("status");

                            // Only re-register if NOT already registered
                            if (status == null || !status.equals("registered")) {
                                String token = pushJson.getString("token");
                                int pendingRequestId;
                                // Request ids come from the shared RequestRegistry counter,
                                // incremented under its lock so that ids taken this way do not
                                // collide. The first id after a counter of 0 is 1.
                                synchronized (RequestRegistry.lock) {
                                    pendingRequestId = (++RequestRegistry.requestCounter);
                                }
                                RequestUtils.sendPushDeviceTokenRegister(client, token, packageName, pendingRequestId);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Send pending push unregistrations
                    String unregisterKey = "push_unregister";
                    // push_unregister holds a JSON array of objects with token, user_id and
                    // project_id. Each entry gets its own request id. A bad entry stops the
                    // entries after it but not the steps below.
                    final String unregisterData = localStore.getString(unregisterKey);

                    if (unregisterData != null) {
                        try {
                            JSONArray unregisterArray = new JSONArray(unregisterData);
                            for (int i = 0; i < unregisterArray.length(); i++) {
                                JSONObject unregisterItem = unregisterArray.getJSONObject(i);
                                String token = unregisterItem.getString("token");
                                String userId_unreg = unregisterItem.getString("user_id");
                                int projectId_unreg = unregisterItem.getInt("project_id");

                                int pendingRequestId;
                                synchronized (RequestRegistry.lock) {
                                    pendingRequestId = (++RequestRegistry.requestCounter);
                                }
                                RequestUtils.sendPushDeviceTokenUnregister(client, token, packageName, userId_unreg, projectId_unreg, pendingRequestId);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // While the registering flag is false, a success sets it, reports
                    // onConnectionChanged with false and starts the StatsSender if it is not
                    // running. Once the flag is set, each later success reports true instead.
                    if (client.isRegistering() == false) {
                        client.setRegistering(true);
                        if (listener != null) {
                            listener.onConnectionChanged(client, false);
                        }

                        StatsSender manager = client.getRequestManager();
                        if (!manager.running) {
                            manager.start();
                        }
                    } else if (listener != null) {
                        listener.onConnectionChanged(client, true);
                    }

                    String key = "stats";
                    // stats holds a JSON array of objects. Only the first key of each object is
                    // read, and that key's array is sent. Malformed text throws and is logged at
                    // the outer catch.
                    String stats = localStore.getString(key);
                    // send stored call traces to the server
                    if (stats != null && stats.length() > 0) {
                        JSONArray data = new JSONArray(stats);
                        if (data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject jsonObject2 = data.getJSONObject(i);
                                Iterator<String> keys = jsonObject2.keys();
                                String k = keys.next();
                                JSONArray jSONArray2 = jsonObject2.getJSONArray(k);
                                if (jSONArray2 != null) {
                                    if (jSONArray2.length() > 0) {
                                        if (jSONArray2.length() <= 60) {
                                            // up to 60 traces are sent at once
                                            RequestUtils.sendCallTraceLog(context, client.getServerAddress(), k, client.getDeviceId(), jSONArray2);
                                        } else {
                                            // larger trace lists are sent in chunks
                                            JSONArray arr = new JSONArray();
                                            // A batch is sent when j is a positive multiple of 60
                                            // or the last index. For example, 150 traces go out as
                                            // indexes 0 to 60 (61 items), 61 to 120 (60 items) and
                                            // 121 to 149 (29 items).
                                            for (int j = 0; j < jSONArray2.length(); j++) {
                                                JSONObject json = jSONArray2.getJSONObject(j);
                                                arr.put(json);
                                                if ((j > 0 && j % 60 == 0) || j == jSONArray2.length() - 1) {
                                                    RequestUtils.sendCallTraceLog(context, client.getServerAddress(), k, client.getDeviceId(), arr);
                                                    // Starting a fresh array after each send keeps the
                                                    // batches from overlapping.
                                                    arr = new JSONArray();
                                                }
                                            }
                                        }
                                    }
                                }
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
