package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;

import com.milatro.softphone.activity.LoginActivity;
import com.milatro.stringeex.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.helpers.PrefsHelper;
import app.http.RequestQueues;
import stubs.RestServer;

/**
 * What the tests share: the stand-in servers, a clean slate of the app's static state, waiting
 * for replies that arrive on the main looper, and logging in as a user would.
 */
public final class TestSupport {

    public static final String DOMAIN = "acme.softphone.example";

    private TestSupport() {
    }

    /** Starts the stand-in servers (once a process) and forgets the previous test's state. */
    public static void setUp() throws Exception {
        RestServer.start();
        // The previous test's requests end with it, as they would with its process.
        RequestQueue queue = ReflectionHelpers.getStaticField(RequestQueues.class, "sharedQueue");
        if (queue != null) {
            queue.cancelAll(request -> true);
            queue.stop();
        }
        resetStatics(PrefsHelper.class, LocalBroadcastManager.class, RequestQueues.class);
        // FileProvider keeps the folders of the first test that used it; each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Sets the static fields of the given classes back to null, false or zero. */
    public static void resetStatics(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                Class<?> t = f.getType();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.isSynthetic() || f.getName().startsWith("__")
                        || (t.isPrimitive() && t != boolean.class)) {
                    continue;
                }
                f.setAccessible(true);
                f.set(null, t == boolean.class ? Boolean.FALSE : null);
            }
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of the last toast, or null. */
    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Stores the checked domain as SubDomainActivity does. */
    public static void useDomain() {
        PrefsHelper.getInstance(context()).putString("com.milatro.softphone.domain", DOMAIN);
        PrefsHelper.getInstance(context()).putString("com.milatro.softphone.url", "https://" + DOMAIN);
    }

    /** Logs in through LoginActivity, as a user would after the domain check. */
    public static void login(String account, String password) {
        useDomain();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        Activity activity = controller.get();
        ((EditText) activity.findViewById(R.id.et_account)).setText(account);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        waitUntil("login", () -> PrefsHelper.getInstance(context()).getBoolean("com.milatro.softphone.logined", false));
        controller.pause().stop().destroy();
    }

    /** Logs in as the first stand-in agent. */
    public static void login() {
        login("agent1", "secret1");
    }
}
