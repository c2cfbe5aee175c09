package stubs;

/**
 * Where the stand-in signalling server listens, as login hands it to the app. The signalling
 * stand-in sets the port when it starts.
 */
public final class SignalHost {

    private static volatile int port = 0;

    private SignalHost() {
    }

    /** The host name the app connects to; it resolves to this machine through the hosts file. */
    public static String host() {
        return "signal.softphone.example";
    }

    public static int port() {
        return port;
    }

    public static void setPort(int value) {
        port = value;
    }
}
