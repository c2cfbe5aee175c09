package app.server;

/**
 * One signalling server: the host to connect to, its port and the name its TLS certificate
 * carries.
 */
public class ServerAddress {
    private final String host;
    private final int port;
    private final String serverName;

    public ServerAddress(String host, int port, String serverName) {
        this.host = host;
        this.port = port;
        this.serverName = serverName;
    }

    public ServerAddress(String host, int port) {
        this(host, port, host);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getServerName() {
        return serverName;
    }
}
