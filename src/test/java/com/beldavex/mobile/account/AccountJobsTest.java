/*
 * Exercises the account screens through the UI. Each test signs in, starts an activity, clicks
 * views by id and follows to the activity the click started, then checks the screen's texts and
 * the records the test server stored. The helpers below open the profile and wait for its fields,
 * pick spinner items by item id, save and wait for RESULT_OK, and read the latest MaterialDialog.
 * Spinner selections and background loads only take effect after the main looper runs, so most
 * steps are followed by a waitFor or a frames call.
 */
package com.beldavex.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.beldavex.mobile.AppTestCase;
import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.LaunchActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.home.HomeActivity;
import com.beldavex.mobile.inspiration.InspirationArticleActivity;
import com.beldavex.mobile.weave.WeaveActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** My account, profile, VIP status and dollars; promotion codes. */
public class AccountJobsTest extends AppTestCase {

    @Test
    public void accountFromTheDrawerSavesNamePhoneCountryAndRegion() throws Exception {
        signIn("jane@example.com", "secret123");
        Activity home = start(HomeActivity.class, new Intent(context(), HomeActivity.class));
        // Drawer entry 0 opens the account screen.
        Activity account = openFromDrawer(home, 0);
        // The profile's country and region spinners are filled from the cached regions, so the
        // test waits until region 4 is cached.
        waitFor("the regions", () -> CachedApi.getRegion(4) != null);

        Activity profile = openProfile(account);
        // Before any change, the profile shows the user's stored country and region.
        assertEquals("New Zealand / Auckland", places(profile));
        // Country 2, region 3: both are then expected back at the server and as the app's selected
        // region.
        choose(profile, 2, 3);
        ((EditText) profile.findViewById(R.id.first_name)).setText("Janet");
        ((EditText) profile.findViewById(R.id.phone_number)).setText("021 000 1111");
        save(profile);
        JSONObject saved = server.profile("jane@example.com");
        assertEquals("Janet", saved.getString("first_name"));
        assertEquals("021 000 1111", saved.getString("phone_number"));
        assertEquals(3, saved.getJSONObject("region").getInt("id"));
        assertEquals(2, saved.getJSONObject("country").getInt("id"));
        // Saving also changes the region the app treats as selected, not only the server profile.
        assertEquals(3, AppUtils.getSelectedRegion().getId());

        profile = openProfile(account);
        assertEquals("Australia / Sydney", places(profile));
        // Country 1, region 2.
        choose(profile, 1, 2);
        save(profile);
        assertEquals(2, server.profile("jane@example.com").getJSONObject("region").getInt("id"));
        // Opened again, the profile keeps the saved region, though it is not its country's first.
        assertEquals("New Zealand / Wellington", places(openProfile(account)));
    }

    @Test
    public void profileRefusesMissingFieldsOtherPasswordsAndATakenEmail() throws Exception {
        signIn("jane@example.com", "secret123");
        Activity profile = openProfile(start(MyAccountActivity.class, new Intent(context(), MyAccountActivity.class)));
        EditText firstName = profile.findViewById(R.id.first_name);
        // An empty first name is refused with a dialog, and the screen stays open.
        firstName.setText("");
        click(profile, R.id.profile_save_button);
        assertEquals("Please enter your first name", dialogText());
        firstName.setText("Jane");
        ((EditText) profile.findViewById(R.id.password)).setText("newsecret1");
        ((EditText) profile.findViewById(R.id.password_confirm)).setText("newsecret2");
        // Mismatched password and confirmation are refused with the passwords_dont_match string.
        click(profile, R.id.profile_save_button);
        assertEquals(context().getString(R.string.passwords_dont_match), dialogText());

        ((EditText) profile.findViewById(R.id.password)).setText("");
        ((EditText) profile.findViewById(R.id.username)).setText("sam@example.com");
        click(profile, R.id.profile_save_button);
        waitFor("the server's answer", () -> "An account with this email already exists".equals(dialogText()));
        // After a refused save the screen stays open, and the server keeps the original username.
        assertFalse(profile.isFinishing());
        assertEquals("jane@example.com", server.profile("jane@example.com").getString("username"));
    }

    @Test
    public void vipStatusAndDollarsBalance() throws Exception {
        signIn("jane@example.com", "secret123");
        Activity account = start(MyAccountActivity.class, new Intent(context(), MyAccountActivity.class));
        click(account, R.id.vip_status_button);
        Activity vip = follow(account);
        // A non-member's subtitle says how many bookings remain; it is filled once the status
        // arrives.
        waitFor("the status", () -> texts(vip.findViewById(R.id.subtitle)).startsWith("Make 3 more bookings before"));
        click(vip, R.id.action_layout);
        Intent guide = shadowOf(vip).getNextStartedActivity();
        assertEquals(InspirationArticleActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(108, guide.getIntExtra("ArticleId", 0));
        click(vip, R.id.action_button);
        // The action button starts a search whose Filters extra is JSON with Vip set and the
        // user's region id, 1.
        JSONObject filters = new JSONObject(shadowOf(vip).getNextStartedActivity().getStringExtra("Filters"));
        assertTrue(filters.getBoolean("Vip"));
        assertEquals(1, filters.getInt("RegionId"));

        click(account, R.id.beldavex_dollars_button);
        Activity dollars = follow(account);
        // The progress view going GONE marks the balance as loaded.
        waitFor("the balance", () -> dollars.findViewById(R.id.progress).getVisibility() == View.GONE);
        String shown = texts(dollars.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Your balance: $50.00") && shown.contains("$50.00 Welcome credit"));

        // The second account is a VIP member: it sees the congratulation text, no subtitle, and an
        // action link to a group page instead of the guide.
        signIn("sam@example.com", "secret456");
        Activity member = start(VipStatusActivity.class, new Intent(context(), VipStatusActivity.class));
        waitFor("the status", () -> texts(member.findViewById(R.id.congrats)).trim().equals(context().getString(R.string.you_made_it)));
        assertEquals(View.GONE, member.findViewById(R.id.subtitle).getVisibility());
        click(member, R.id.action_layout);
        assertTrue(shadowOf(member).getNextStartedActivity().getDataString().contains("facebook.com/groups/"));
    }

    @Test
    public void promotionsListAddACodeAndFollowItsAction() throws Exception {
        signIn("jane@example.com", "secret123");
        Activity account = start(MyAccountActivity.class, new Intent(context(), MyAccountActivity.class));
        click(account, R.id.promotions_button);
        Activity promotions = follow(account);
        waitFor("the codes", () -> rows(promotions).contains("WELCOME10"));

        // An invalid code is refused by the server with a dialog; a valid one is added and listed
        // in capitals, nails5 showing as NAILS5.
        addCode(promotions, "spring20");
        waitFor("the server's refusal", () -> "That promotion code isn't valid".equals(dialogText()));
        addCode(promotions, "nails5");
        waitFor("the new code", () -> rows(promotions).contains("NAILS5"));

        // Only children already laid out are searched, and each row containing NAILS5 gets
        // clicked.
        RecyclerView list = promotions.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("NAILS5")) list.getChildAt(i).performClick();
        }
        Activity detail = follow(promotions);
        waitFor("the code", () -> texts(detail.getWindow().getDecorView()).contains("NAILS5"));
        assertTrue(texts(detail.getWindow().getDecorView()).contains("$5 off any manicure or pedicure."));
        click(detail, R.id.action_button);
        Intent action = shadowOf(detail).getNextStartedActivity();
        // The promotion's action is a deep link handed to LaunchActivity.
        assertEquals(LaunchActivity.class.getName(), action.getComponent().getClassName());
        assertEquals("beldavex://availability?filter_id=1", action.getDataString());
    }

    private Activity openProfile(Activity account) throws Exception {
        // Waits for a non-empty first name, which shows the profile has loaded, then runs frames
        // so the spinners settle before the caller reads them.
        click(account, R.id.profile_button);
        Activity profile = follow(account);
        waitFor("the profile", () -> ((EditText) profile.findViewById(R.id.first_name)).length() > 0);
        frames();
        return profile;
    }

    /** Picks the country, then one of the regions the app lists for it. */
    private static void choose(Activity profile, int countryId, int regionId) {
        // Country first, because the region spinner lists only the chosen country's regions.
        select(profile.findViewById(R.id.country), countryId);
        select(profile.findViewById(R.id.region), regionId);
    }

    private static void select(Spinner spinner, int id) {
        // Matches on item id, not position; the last matching position wins, and if none matches,
        // the assert after frames fails with the previous id.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemIdAtPosition(i) == id) spinner.setSelection(i);
        }
        frames();
        assertEquals(id, spinner.getSelectedItemId());
    }

    private void save(Activity profile) throws InterruptedException {
        // Waits for the profile to finish itself, then checks that it returned RESULT_OK to its
        // caller.
        click(profile, R.id.profile_save_button);
        waitFor("the save", profile::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
    }

    /** The country and region the profile's spinners show. */
    private static String places(Activity profile) {
        // The country is read by spinner position from CachedApi's country list, the region by the
        // spinner's item id through CachedApi.getRegion.
        Spinner country = profile.findViewById(R.id.country), region = profile.findViewById(R.id.region);
        return CachedApi.getCountriesOrDefault().get(country.getSelectedItemPosition()).getName() + " / "
                + CachedApi.getRegion((int) region.getSelectedItemId()).getName();
    }

    private void addCode(Activity promotions, String code) {
        click(promotions, R.id.add_code_button);
        // The add-code button opens a MaterialDialog with an input field; the code is typed there
        // and sent with the positive button.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(code);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static String rows(Activity promotions) {
        return texts(promotions.findViewById(R.id.recycler_view));
    }

    private static String dialogText() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one is closed, so waitFor can poll
        // until a server answer opens one.
        return dialog == null || !dialog.isShowing() ? null : dialog.getContentView().getText().toString();
    }

    /** Lets the layout passes run, which deliver a spinner's selection to its listener. */
    private static void frames() {
        // Advances the main looper clock by 100 ms, running the tasks due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
