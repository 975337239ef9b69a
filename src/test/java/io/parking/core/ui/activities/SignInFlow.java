package io.parking.core.ui.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bluelinelabs.conductor.Controller;
import androidx.viewpager2.widget.ViewPager2;
import com.bluelinelabs.conductor.Router;
import io.parking.core.R;
import io.parking.core.data.auth.TokenRepository;
import io.parking.core.ui.activities.main.MainActivity;
import io.parking.core.ui.scenes.pager.PagerActivity;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers for driving the app's start and sign-in under Robolectric, with the backend stand-in. */
public final class SignInFlow {
    private SignInFlow() {}

    /** What the backend stand-in prints (the SMS, call or email it stands in for). */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { out.write(b); synchronized (printed) { printed.write(b); } }
        }, true));
    }

    /** Runs the main looper (and its clock) until the condition holds, or fails after 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The last code sent to the credential, read from what the backend printed. */
    public static String lastCodeSentTo(String credential) {
        Pattern p = Pattern.compile("to " + Pattern.quote(credential) + ": .*?(\\d(?: ?\\d){5})");
        String code = null;
        synchronized (printed) {
            Matcher m = p.matcher(printed.toString());
            while (m.find()) code = m.group(1).replace(" ", "");
        }
        return code;
    }

    public static void waitForCode(String credential, String previous) {
        waitFor("a code sent to " + credential, () -> {
            String code = lastCodeSentTo(credential);
            return code != null && !code.equals(previous);
        });
    }

    public static Controller top(Router router) {
        return router.getBackstackSize() == 0 ? null : router.getBackstack().get(router.getBackstackSize() - 1).controller();
    }

    public static boolean onTop(Router router, Class<?> type) {
        Controller c = top(router);
        return c != null && type.isInstance(c) && c.getView() != null && c.isAttached();
    }

    /** The activity started next, as its class name (explicit components only). */
    public static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /** The texts of the visible TextViews (buttons included) under the view, in tree order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** A user signed in on the device (with the session token) starts the app: MainActivity opens the tabs. */
    public static PagerActivity startSignedIn(String token) {
        new TokenRepository(RuntimeEnvironment.getApplication().getSharedPreferences("parking", Context.MODE_PRIVATE)).setToken(token);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("MainActivity to finish", main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        if (!PagerActivity.class.getName().equals(next.getComponent().getClassName())) throw new AssertionError("started " + next);
        PagerActivity pager = Robolectric.buildActivity(PagerActivity.class, next).setup().get();
        waitFor("the tabs", () -> ((ViewPager2) pager.findViewById(R.id.view_pager)).getAdapter() != null);
        return pager;
    }

    public static void clearPreferences() {
        RuntimeEnvironment.getApplication().getSharedPreferences("parking", Context.MODE_PRIVATE).edit().clear().commit();
    }
}
