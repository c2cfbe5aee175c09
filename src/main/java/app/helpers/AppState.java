/*
 * Holds process-wide state as public static fields that any class can read or overwrite directly.
 * Each field is null or false until code assigns it. The maps are plain HashMaps with no
 * synchronization, so access from more than one thread needs outside coordination.
 */
package app.helpers;

import android.content.Context;
import android.graphics.Typeface;

import app.call3.Call;
import app.call3.CallSession;
import app.calllog.CallLogDatabase;
import app.client.ChatClient;

import java.util.HashMap;
import java.util.Map;

public class AppState {
    /**
     * NotificationHelper uses this for local broadcasts and for building PendingIntents, so it has
     * to be set before those methods run.
     */
    public static Context appContext;

    public static ChatClient configStore;

    public static String pluginCache;

    /**
     * These four maps are keyed by String and start empty. Entries stay until code removes them.
     */
    public static Map<String, CallSession> sessionCache = new HashMap<String, CallSession>();

    public static Map<String, Call> extensionCache = new HashMap<String, Call>();

    public static Map<String, CallSession.CallState> settingsCache = new HashMap<String, CallSession.CallState>();

    public static Map<String, Call.CallPhase> nestedSettingsCache = new HashMap<String, Call.CallPhase>();

    public static boolean debugEnabled;

    public static boolean trackingEnabled;

    public static CallLogDatabase sDataSink;

    public static Typeface boldFont;

    public static Typeface italicFont;

    public static Typeface regularFont;

    /**
     * Only as reliable as the code that sets it. Nothing in this class ties it to the three
     * Typeface fields above.
     */
    public static boolean fontsLoaded;

    public static boolean initialized = false;

    public static boolean observing = false;

    public static String lastMessage;

    /** Id of the conversation open in ChatFragment (set when it opens, cleared when ConversationActivity closes). */
    public static String currentVersionName;

}
