/*
 * Drives the stylist screens through Robolectric as a signed-in user. It covers the directory
 * opened from the drawer, its talent filter, a stylist's profile and its booking hand-off, the
 * stylist picker launched from the appointment filter, and the name search on both list screens.
 * Each test starts screens, taps views and passes a picker's result back by hand with
 * receiveResult. It then checks the text shown or the extras of the next intent. The local layout
 * helper must run before rows are read by position, since RecyclerView only creates its rows
 * during layout.
 */
package com.beldavex.mobile.stylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.beldavex.mobile.AppTestCase;
import com.beldavex.mobile.R;
import com.beldavex.mobile.filter.AppointmentFilterFragment;
import com.beldavex.mobile.filter.FilterActivity;
import com.beldavex.mobile.weave.WeaveActivity;

import org.json.JSONObject;

import org.junit.Test;

public class StylistJobsTest extends AppTestCase {

    /** The drawer's Stylists, the talent filter, a stylist's profile. */
    @Test
    public void directoryFiltersByTalentAndOpensProfile() throws Exception {
        Activity stylists = openFromDrawer(homeFromLauncher("jane@example.com", "secret123"), 6);
        RecyclerView list = stylists.findViewById(R.id.recycler_view);
        waitFor("stylists", () -> list.getAdapter() != null);
        // The directory starts with five stylists; the talent filter below cuts this down to one.
        assertEquals(5, list.getAdapter().getItemCount());

        click(stylists, R.id.talent_layout);
        // Peeked, not taken, so the request stays queued for follow and can later be passed to
        // receiveResult as the request being answered.
        Intent pick = shadowOf(stylists).peekNextStartedActivity();
        Activity talents = follow(stylists);
        layout(talents);
        RecyclerView talentList = talents.findViewById(R.id.recycler_view);
        assertEquals("Balayage\nCurly hair\nBridal\nNail art\nSkin care\n", texts(talentList));
        // Child 2 is the third talent listed, Bridal, so that is the one chosen.
        talentList.getChildAt(2).performClick();
        click(talents, R.id.save_button);
        // The talent screen's result code and intent are handed back to the directory by hand, the
        // way Android would deliver them when the picker finishes.
        shadowOf(stylists).receiveResult(pick, shadowOf(talents).getResultCode(), shadowOf(talents).getResultIntent());
        layout(stylists);
        // Only the filter label and one card are left: with Bridal chosen, just one of the five
        // stylists stays.
        assertEquals("Bridal\nAroha\nSenior Stylist\nKowhai Hair Studio\n", texts(stylists.findViewById(R.id.fragment)));

        list.getChildAt(0).performClick();
        Activity profile = follow(stylists);
        // The profile fills in after its data arrives, so a non-empty name view marks the load as
        // done.
        waitFor("profile", () -> texts(profile.findViewById(R.id.stylist_name)).length() > 0);
        layout(profile);
        String shown = texts(profile.findViewById(R.id.fragment));
        assertTrue(shown, shown.startsWith("Aroha Ngata\nSenior Stylist\nKowhai Hair Studio\n150 Ponsonby Road\nPonsonby\n"));
        assertTrue(shown, shown.endsWith("Balayage\nBridal\nBook this stylist\n"));

        // Booking with this stylist opens the appointment search filtered to the stylist and the salon.
        click(profile, R.id.book_stylist_button);
        // Taken rather than peeked, which removes the intent from the queue of started screens.
        Intent book = shadowOf(profile).getNextStartedActivity();
        assertEquals(WeaveActivity.class.getName(), book.getComponent().getClassName());
        JSONObject filters = new JSONObject(book.getStringExtra("Filters"));
        // Both filter lists carry id 1 as their first entry, for the stylist shown and for the
        // salon.
        assertEquals(1, filters.getJSONArray("Stylists").getJSONObject(0).getInt("id"));
        assertEquals(1, filters.getJSONArray("Salons").getJSONObject(0).getInt("id"));

        // Closed before the stylist arrives, the profile drops it.
        closeBeforeItLoads(StylistActivity.class, new Intent(context(), StylistActivity.class).putExtra("StylistId", 1));
    }

    /** The appointment filter's stylist picker, with the filter's stylists ticked, returns the new choice. */
    @Test
    public void appointmentFilterSelectsStylists() throws Exception {
        signIn("jane@example.com", "secret123");
        JSONObject filters = new JSONObject().put("RegionId", 1);
        // FragmentClass names the filter form FilterActivity hosts; DefaultFilters and Filters
        // start equal and hold only region 1.
        Intent intent = new Intent(context(), FilterActivity.class).putExtra("FragmentClass", AppointmentFilterFragment.class.getName())
                .putExtra("DefaultFilters", filters.toString()).putExtra("Filters", filters.toString());
        Activity filter = start(FilterActivity.class, intent);
        click(filter, R.id.filter_stylists);
        Intent pick = shadowOf(filter).peekNextStartedActivity();
        Activity select = follow(filter);
        RecyclerView list = select.findViewById(R.id.recycler_view);
        waitFor("stylists", () -> list.getAdapter() != null);
        layout(select);
        // Rows 1 and 2, the second and third stylists, are ticked, which the label then counts as
        // 2 stylists.
        list.getChildAt(1).performClick();
        list.getChildAt(2).performClick();
        click(select, R.id.save_button);
        shadowOf(filter).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("2 stylists", ((TextView) filter.findViewById(R.id.stylists_label)).getText().toString());

        // Opened again, the picker shows the two chosen stylists ticked.
        click(filter, R.id.filter_stylists);
        Activity again = follow(filter);
        RecyclerView list2 = again.findViewById(R.id.recycler_view);
        waitFor("stylists", () -> list2.getAdapter() != null);
        layout(again);
        boolean[] ticked = new boolean[list2.getChildCount()];
        // Each row's checkbox is read in list order; with rows 1 and 2 chosen before, five rows
        // give [false, true, true, false, false].
        for (int i = 0; i < ticked.length; i++) ticked[i] = ((CheckBox) list2.getChildAt(i).findViewById(R.id.checkbox)).isChecked();
        assertEquals("[false, true, true, false, false]", java.util.Arrays.toString(ticked));
    }

    /** The name search keeps the stylists whose first name starts with the text, and none when none does. */
    @Test
    public void searchNarrowsByFirstNameAndEmptiesWhenNoneMatch() throws Exception {
        signIn("jane@example.com", "secret123");
        // Both list screens get the same checks, each started fresh.
        for (Class<? extends Activity> type : java.util.Arrays.asList(StylistsActivity.class, SelectStylistsActivity.class)) {
            Activity screen = start(type, new Intent(context(), type));
            RecyclerView list = screen.findViewById(R.id.recycler_view);
            waitFor("stylists", () -> list.getAdapter() != null);
            EditText search = screen.findViewById(R.id.search_text);
            // "so" leaves one stylist and "sox" none, and each count is read right after setText
            // with no waitFor in between.
            search.setText("so");
            assertEquals(1, list.getAdapter().getItemCount());
            search.setText("sox");
            assertEquals(0, list.getAdapter().getItemCount());
        }
    }

    /**
     * Measures and lays out the whole window at exactly 1080 by 1920 pixels so RecyclerView
     * creates and places its rows; getChildAt and row clicks need this to have run after the data
     * changed.
     */
    static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }
}
