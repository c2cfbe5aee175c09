package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.milatro.softphone.activity.SplashActivity;
import com.milatro.softphone.service.ConnectMilatroService;
import com.milatro.stringeex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.helpers.AppState;
import testing.TestSupport;

/**
 * Starts the app in its host, Robolectric, against the stand-in servers and walks a user's way
 * through it: the splash, the domain check, login and each tab of the main screen, printing
 * what every screen shows. Run with the README's start command; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.setUp();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        print(splash);
        // idleFor advances Robolectric's paused main-looper clock by one second and runs the tasks
        // that fall due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Activity domain = next(splash);
        ((EditText) domain.findViewById(R.id.et_domain)).setText("acme");
        print(domain);
        domain.findViewById(R.id.btn_next).performClick();
        // peekNextStartedActivity leaves the recorded intent in place so next() can still take it,
        // because Robolectric only records a started activity and never launches it; next() builds
        // the activity from that intent itself.
        TestSupport.waitUntil("the login screen", () -> shadowOf(domain).peekNextStartedActivity() != null);
        Activity login = next(domain);
        ((EditText) login.findViewById(R.id.et_account)).setText("agent1");
        ((EditText) login.findViewById(R.id.et_password)).setText("secret1");
        print(login);
        login.findViewById(R.id.btn_login).performClick();
        TestSupport.waitUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Activity main = next(login);
        // Robolectric records a started service without running it: run the connection service.
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        Robolectric.buildService(ConnectMilatroService.class, service).create().startCommand(0, 1);
        TestSupport.waitUntil("the signalling connection", () -> AppState.configStore != null && AppState.configStore.isConnected());
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            System.out.println("-- tab: " + tabs.getTabAt(i).getText());
            print(main);
        }
    }

    private static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName()
                + (activity.getTitle() != null ? " (" + activity.getTitle() + ")" : ""));
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                System.out.println(indent + (view instanceof EditText ? "field: " : view.isClickable() ? "button: " : "") + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
