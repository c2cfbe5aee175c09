package app.sdk.request;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.server.ServerAddress;

/**
 * The process-wide signalling server list, and the address a server redirect (r 15) points at.
 */
public class ServerConfig {
    public static final List<ServerAddress> servers = new CopyOnWriteArrayList<>();
    public static ServerAddress serverAddress;
}
