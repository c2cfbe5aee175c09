package app.session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import app.client.ChatClient;
import app.handlers.RequestHandler;
import app.listener.CallListener;
import app.request.ChatRequest;
import app.sdk.request.RequestUtils;

/**
 * One connection to the signalling server. It connects (over TLS when asked, checking the
 * certificate against serverName), sends the AUTHEN packet, then reads packets and hands each to
 * RequestHandler's registry. A packet on the wire is a 2-byte type code, a 4-byte body length and
 * the UTF-8 JSON body. When the session ends the listener is told; when it dropped without
 * close() and the retry state allows, a new session thread takes its place after a wait.
 */
public class SessionThread extends Thread {

    /** Hands a received packet to the handler registered for its type; unknown types are dropped. */
    public static class Dispatcher {
        public void dispatch(ChatRequest request, SessionThread thread) {
            RequestHandler handler = RequestHandler.handlers.get(request.code);
            if (handler != null) {
                handler.handle(thread.retryState.client, request);
            }
        }
    }

    public final RetryState retryState;
    public final String host;
    public final int port;
    public final boolean tls;
    public final String serverName;
    public final Dispatcher dispatcher = new Dispatcher();
    private volatile Socket socket;
    private DataOutputStream out;
    private volatile boolean connected;
    private volatile boolean closed;

    public SessionThread(RetryState retryState, String host, int port, boolean tls, String serverName) {
        super("session-thread");
        setDaemon(true);
        this.retryState = retryState;
        this.host = host;
        this.port = port;
        this.tls = tls;
        this.serverName = serverName;
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized void send(ChatRequest request) throws IOException {
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        out.writeShort(request.code);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    /** Ends the session; the client counts as disconnected from here on. */
    public void close() {
        closed = true;
        connected = false;
        retryState.client.setConnected(false);
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        ChatClient client = retryState.client;
        boolean wasConnected = false;
        try {
            Socket raw = new Socket();
            socket = raw;
            raw.connect(new InetSocketAddress(host, port), 10000);
            Socket s = raw;
            if (tls) {
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(raw, serverName, port, true);
                SSLParameters params = ssl.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(params);
                ssl.startHandshake();
                s = ssl;
            }
            socket = s;
            if (closed) {
                s.close();
                return;
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            synchronized (this) {
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            }
            connected = true;
            wasConnected = true;
            RequestUtils.sendAuthen(client);
            while (!closed) {
                short code = in.readShort();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                dispatcher.dispatch(new ChatRequest(code, new String(body, StandardCharsets.UTF_8)), this);
            }
        } catch (Exception e) {
            if (!closed) {
                e.printStackTrace();
            }
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ce) {
                ce.printStackTrace();
            }
        }
        connected = false;
        // A session that a redirect or a reconnect replaced reports nothing.
        SessionThread current = client.getSessionHandler();
        if (current != this && current != null) {
            return;
        }
        client.setConnected(false);
        CallListener listener = client.getListener();
        if (wasConnected && listener != null) {
            listener.onDisconnected(client, false);
        }
        if (closed) {
            return;
        }
        if (!retryState.enabled) {
            client.setPushEnabled(false);
            return;
        }
        long delay = Math.min(1000L << Math.min(retryState.attempts, 5), 30000L);
        retryState.attempts++;
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            return;
        }
        if (!retryState.enabled || client.getSessionHandler() != this) {
            return;
        }
        // Like a redirect: a new thread with the same retry state, and both senders pointed at it.
        SessionThread retry = new SessionThread(retryState, host, port, tls, serverName);
        client.setSessionHandler(retry);
        if (client.getEventBus() != null) {
            client.getEventBus().sessionThread = retry;
        }
        if (client.getRequestManager() != null) {
            client.getRequestManager().sessionThread = retry;
        }
        retry.start();
    }
}
