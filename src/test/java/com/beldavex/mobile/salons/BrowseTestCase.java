package com.beldavex.mobile.salons;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import com.beldavex.mobile.AppTestCase;
import com.beldavex.mobile.MainActivity;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** The browse jobs start at Home, on a device set to the salons' zone (the app sends days in the device's zone). */
public abstract class BrowseTestCase extends AppTestCase {

    private TimeZone deviceZone;

    @Before
    public void salonsZone() {
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    /**
     * Signs in and starts the app from its launcher; returns the Home screen it opens once it greets the user,
     * with what Home opened by itself (a VIP's walkthrough) passed by.
     */
    protected Activity home(String email, String password) throws Exception {
        signIn(email, password);
        Activity home = next(start(MainActivity.class, new Intent(context(), MainActivity.class)));
        String greeting = "Hi " + server.profile(email).getString("first_name");
        until("the greeting", () -> screen(home).contains(greeting));
        while (shadowOf(home).getNextStartedActivity() != null) {
            // passed by
        }
        return home;
    }

    /** Waits until the app starts a screen of its own (passing by permission prompts) and starts it. */
    protected Activity next(Activity from) throws Exception {
        until("a new screen", () -> {
            Intent started = shadowOf(from).peekNextStartedActivity();
            while (started != null && started.getComponent() == null) {
                shadowOf(from).getNextStartedActivity();
                started = shadowOf(from).peekNextStartedActivity();
            }
            return started != null;
        });
        return follow(from);
    }

    /** Like waitFor, with the main looper's clock moving on too (debounces, image and realtime deliveries). */
    protected void until(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Hands the result of a screen that finished back to the one that started it, as Android would. */
    protected void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the list screen shown last in the activity. */
    protected static ListView list(Activity activity) {
        ListView list = null;
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ListFragment && fragment.getView() != null) list = ((ListFragment) fragment).getListView();
        }
        return list;
    }

    /** The texts of a list's rows, one row a line, as the adapter draws them. */
    protected static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.append(texts(list.getAdapter().getView(i, null, list)).replace('\n', ' ').trim()).append('\n');
        }
        return out.toString();
    }

    protected static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
