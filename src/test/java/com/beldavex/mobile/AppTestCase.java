package com.beldavex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.beldavex.server.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs the app under Robolectric against the server stand-in, which each test starts afresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected ApiServer server;
    protected final List<ActivityController<?>> controllers = new ArrayList<>();

    /** A crash on a background thread fails the test (the app's crash reporter would end the process). */
    private final List<Throwable> crashes = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            crashes.add(e);
        });
        freshProcess();
        server = ApiServer.start();
        System.setProperty("beldavex.api.url", server.url());
        System.setProperty("beldavex.realtime.port", String.valueOf(server.pusherPort()));
    }

    @After
    public void stopServer() {
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        server.stop();
        if (!crashes.isEmpty()) throw new AssertionError("crashed in the background", crashes.get(0));
    }

    /**
     * Android runs each test's app in a new process; Robolectric keeps the statics of the previous
     * test's app, so the singletons that hold the old app's context or data start afresh here.
     */
    private static void freshProcess() throws ReflectiveOperationException {
        Object[][] statics = {
            {com.beldavex.mobile.realtime.PusherManager.class, "instance", null},
            {com.beldavex.mobile.location.LocationTracker.class, "instance", null},
            {AppUtils.class, "selectedRegion", null},
            {AppUtils.class, "selectedCountry", null},
            {AppUtils.class, "preferredRegion", null},
            {BaseActivity.class, "activeCount", 0},
            {CachedApi.class, "categories", null},
            {CachedApi.class, "groups", null},
        };
        for (Object[] s : statics) {
            java.lang.reflect.Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            f.setAccessible(true);
            f.set(null, s[2]);
        }
        CachedApi.reset();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the credentials the way LoginActivity does after the server accepts them. */
    protected void signIn(String email, String password) throws Exception {
        JSONObject login = server.login(email, password);
        context().getSharedPreferences(context().getString(R.string.app_preferences_file), Context.MODE_PRIVATE).edit()
                .putString(context().getString(R.string.app_preferences_api_user), login.getString("api_user"))
                .putString(context().getString(R.string.app_preferences_api_user_id), login.getString("id"))
                .putString(context().getString(R.string.app_preferences_api_key), login.getString("api_key"))
                .commit();
        CachedApi.reset();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** Starts the activity that the given one asked for last, as Android would. */
    protected Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("nothing started from " + from);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return start(type, next);
    }

    /** Signs in, starts the launcher and the Home screen it opens. */
    protected Activity homeFromLauncher(String email, String password) throws Exception {
        signIn(email, password);
        Activity main = start(MainActivity.class, new Intent(context(), MainActivity.class));
        waitFor("home", () -> shadowOf(main).peekNextStartedActivity() != null);
        return follow(main);
    }

    /** Picks the navigation drawer's entry in the row and starts the screen it opens. */
    protected Activity openFromDrawer(Activity home, int row) throws Exception {
        ListView drawer = home.findViewById(R.id.navigation_drawer);
        drawer.performItemClick(null, row, drawer.getAdapter().getItemId(row));
        return follow(home);
    }

    /** Opens the screen while the server holds its answers, closes it, then lets the answers arrive. */
    protected void closeBeforeItLoads(Class<? extends Activity> type, Intent intent) throws Exception {
        synchronized (server) {
            Robolectric.buildActivity(type, intent).setup().pause().stop().destroy();
        }
        finishEarlierTasks();
    }

    /** Lets the background tasks started so far finish, and the main looper run their results. */
    protected static void finishEarlierTasks() throws InterruptedException {
        CountDownLatch earlierTasks = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(earlierTasks::countDown);
        if (!earlierTasks.await(15, TimeUnit.SECONDS)) throw new AssertionError("timed out waiting for the earlier tasks");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title of the dialog that the screen shows, once it shows one. */
    protected String dialogTitle() throws InterruptedException {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null);
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString();
    }

    /** Lets background work finish and the main looper run its results, until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Clicks the view with the id on the activity's screen and lets the main looper run. */
    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) throw new AssertionError("no view " + activity.getResources().getResourceName(id));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible text views under the view, in order. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
