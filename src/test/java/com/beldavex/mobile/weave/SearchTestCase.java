package com.beldavex.mobile.weave;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.beldavex.mobile.AppTestCase;
import com.beldavex.mobile.R;
import com.beldavex.mobile.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * The appointment search from Home's Instant book tile, signed in as jane, on a phone in Auckland
 * whose clock shows the time of day (Robolectric's own clock starts in 1970).
 */
public abstract class SearchTestCase extends AppTestCase {

    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void signInInAuckland() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        signIn("jane@example.com", "secret123");
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Home, then its Instant book tile: the results screen with "{}" filters, loaded. */
    protected Activity openInstantBook() throws Exception {
        Activity home = start(HomeActivity.class, new Intent(context(), HomeActivity.class));
        click(home, R.id.tile_instant_book);
        Activity weave = next(WeaveActivity.class);
        RecyclerView list = weave.findViewById(R.id.recycler_view);
        waitFor("results", () -> list.getAdapter().getItemCount() > 0);
        layout(weave);
        return weave;
    }

    /** The next screen the app started of that type, started as Android would (others, like permission prompts, are passed over). */
    protected Activity next(Class<? extends Activity> type) throws Exception {
        waitFor(type.getSimpleName(), () -> {
            Intent intent;
            while ((intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()))) {
                shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return intent != null;
        });
        Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return start(type, intent);
    }

    /** Taps the view that opens the category picker; the picker once its tree is shown. */
    protected Activity openCategories(Activity from, int id) throws Exception {
        click(from, id);
        Activity picker = next(SelectGroupActivity.class);
        RecyclerView tree = picker.findViewById(R.id.recycler_view);
        waitFor("the categories", () -> tree.getAdapter().getItemCount() > 0);
        layout(picker);
        return picker;
    }

    /** Taps the view that opens a list picker of that type; the picker once its list is loaded. */
    protected Activity openList(Activity from, int id, Class<? extends Activity> type) throws Exception {
        click(from, id);
        Activity picker = next(type);
        ListView list = picker.findViewById(android.R.id.list);
        waitFor("the list of " + type.getSimpleName(), () -> list.getAdapter() != null);
        layout(picker);
        return picker;
    }

    /** The picker's result goes back as Android hands it: the caller gets it, then comes to the front again. */
    protected void finishInto(Activity picker, Activity caller) {
        if (!picker.isFinishing()) throw new AssertionError(picker + " did not finish");
        ActivityController<?> controller = controllers.stream().filter(c -> c.get() == caller).findFirst().get();
        controller.pause();
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 4000);
    }

    protected static String title(Activity activity) {
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    protected static String screen(Activity activity) {
        layout(activity);
        return texts(activity.getWindow().getDecorView());
    }

    /** As AppTestCase's, with the main looper's clock going along, so that the screens' delayed retries run as they would. */
    @Override
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idleFor(20);
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets the main looper run the animations and delayed work due within the time. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The shown row of the list that holds the text. */
    protected static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in\n" + texts(list));
    }

    /** Taps the day, days from today, on the calendar of a day picker. */
    protected static void tapDay(Activity picker, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        tapDay(picker.findViewById(R.id.calendar), day);
    }

    private static boolean tapDay(View view, Calendar day) {
        if (view.getTag() instanceof int[]) {
            int[] date = (int[]) view.getTag();
            if (date[0] == day.get(Calendar.YEAR) && date[1] == day.get(Calendar.MONTH) && date[2] == day.get(Calendar.DAY_OF_MONTH)) {
                view.performClick();
                return true;
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapDay(((ViewGroup) view).getChildAt(i), day)) return true;
            }
        }
        return false;
    }
}
