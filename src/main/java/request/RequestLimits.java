package request;

/**
 * Limits for call-connection checks: how many consecutive stalled one-second stats polls are
 * tolerated before CallSession restarts ICE.
 */
public class RequestLimits {
    public static int maxStalledChecks = 5;
}
