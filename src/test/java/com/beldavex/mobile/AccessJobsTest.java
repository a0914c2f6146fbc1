/*
 * Each test drives the real screens under Robolectric through the AppTestCase helpers, against the
 * server that AppTestCase starts afresh for every test. Screens are chained the way Android would
 * chain them: follow starts the activity a screen asked for, and returnResult delivers a finished
 * screen's result to its caller. Outcomes are checked in three places: dialog texts, the app's
 * shared preferences, and the server's own records. Tests that need a session call signIn before
 * the first activity starts.
 */
package com.beldavex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.beldavex.mobile.home.HomeActivity;
import com.beldavex.mobile.login.StartActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Getting in: the start, sign-up, log-in, Facebook and log-out jobs, from the launcher. */
public class AccessJobsTest extends AppTestCase {

    /**
     * Uses the package's launch intent, so the test starts whatever the launcher would start.
     * start also registers the controller for teardown.
     */
    private Activity launch() {
        return start(MainActivity.class, context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
    }

    /** Logged out, the launcher waits for the server's status and opens the start screen. */
    private StartActivity startScreen(Activity main) throws Exception {
        // Peeks instead of taking the intent, so it stays queued for follow, which consumes it.
        waitFor("the start screen", () -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            // The null checks cover the wait while the launcher has not yet started anything.
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(StartActivity.class.getName());
        });
        return (StartActivity) follow(main);
    }

    /** Hands the finished screen's result to the one that started it for a result, as Android does. */
    private static void returnResult(Activity from, Activity to) {
        // Only a screen that has called finish has a result worth handing over.
        assertTrue(from.isFinishing());
        // This consumes the caller's startActivityForResult request, so its request code is the
        // one receiveResult answers.
        ShadowActivity.IntentForResult request = shadowOf(to).getNextStartedActivityForResult();
        shadowOf(to).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // Idling runs the caller's follow-up, such as starting Home, before the test asserts on
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogText() {
        // The most recently shown dialog, so after each click the check reads the newest message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return texts(dialog.getWindow().getDecorView());
    }

    /**
     * Reads the same file and keys that signIn writes; it is null when the key was never stored or
     * has been cleared.
     */
    private String stored(int key) {
        return context().getSharedPreferences(context().getString(R.string.app_preferences_file), Context.MODE_PRIVATE)
                .getString(context().getString(key), null);
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void startLoggedOutShowsTheIntroPagerAndItsButtons() throws Exception {
        StartActivity start = startScreen(launch());

        ViewPager pager = start.findViewById(R.id.pager);
        // The intro has four pages.
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(texts(start.getWindow().getDecorView()).contains("Book your next salon visit"));
        // Pages advance by themselves, the first after 14 s, then every 7 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        // At 14 s the first advance lands on page 1.
        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        // At 28 s two more 7 s ticks (21 s and 28 s) have moved it from 1 to 3.
        assertEquals(3, pager.getCurrentItem());
        // The last page offers the server's sign-up incentive.
        assertTrue(texts(pager).contains("get 10 off your first booking"));

        // Each button starts its screen for a result. Taking the first request means the second
        // check sees only the sign-up's.
        click(start, R.id.signin_button);
        assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivityForResult().intent.getComponent().getClassName());
        click(start, R.id.signup_button);
        assertEquals(RegisterActivity.class.getName(), shadowOf(start).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void startLoggedInRegistersTheDeviceAndOpensHome() throws Exception {
        // Credentials are stored before the launch, so MainActivity finds a session.
        signIn("jane@example.com", "secret123");
        Activity main = launch();

        // With a session, the launcher finishes and goes straight to Home, skipping the start
        // screen.
        assertTrue(main.isFinishing());
        assertTrue(follow(main) instanceof HomeActivity);
        // Registration runs in the background, so the server is polled until the device appears.
        waitFor("the device registration", () -> server.device("jane@example.com") != null);
        assertEquals("Android", server.device("jane@example.com").optString("os"));
    }

    @Test
    public void signUpWithEmailCreatesTheAccountAndOpensHome() throws Exception {
        Activity main = launch();
        StartActivity start = startScreen(main);
        click(start, R.id.signup_button);
        Activity register = follow(start);
        assertTrue(texts(register.findViewById(R.id.signup_message)).contains("Join today and get $10"));

        type(register, R.id.first_name, "Ana");
        type(register, R.id.last_name, "Ruiz");
        type(register, R.id.username, "ana@example.com");
        type(register, R.id.password, "petals77");
        ((android.widget.Switch) register.findViewById(R.id.privacy_switch)).setChecked(true);
        click(register, R.id.create_button);
        // The register screen finishes only after the server has accepted the sign-up.
        waitFor("the sign-up", register::isFinishing);

        // The account now exists with exactly the typed password.
        assertNotNull(server.login("ana@example.com", "petals77"));
        assertEquals("ana@example.com", stored(R.string.app_preferences_api_user));
        // Results are handed back up the chain. The second hand-over passes only if the start
        // screen finished on receiving the first.
        returnResult(register, start);
        returnResult(start, main);
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpRefusesEachEmptyOrInvalidFieldWithItsMessage() throws Exception {
        // Started directly, so the form's checks are tested without the launcher.
        Activity register = start(RegisterActivity.class, new Intent(context(), RegisterActivity.class));
        click(register, R.id.create_button);
        // Consent is checked before any field.
        assertTrue(dialogText().contains("You must accept"));

        ((android.widget.Switch) register.findViewById(R.id.privacy_switch)).setChecked(true);
        // Each click reports only the first missing field, in the order first name, last name,
        // email, password.
        click(register, R.id.create_button);
        assertTrue(dialogText().contains(context().getString(R.string.enter_first_name)));
        type(register, R.id.first_name, "Ana");
        click(register, R.id.create_button);
        assertTrue(dialogText().contains(context().getString(R.string.enter_last_name)));
        type(register, R.id.last_name, "Ruiz");
        click(register, R.id.create_button);
        assertTrue(dialogText().contains(context().getString(R.string.please_enter_email)));
        // The form accepts "ana" as an email, so the refusal has to come from the server.
        type(register, R.id.username, "ana");
        click(register, R.id.create_button);
        assertTrue(dialogText().contains(context().getString(R.string.enter_password)));

        // The server refuses what the form lets through, and its message is shown.
        type(register, R.id.password, "petals77");
        click(register, R.id.create_button);
        waitFor("the refusal", () -> dialogText().contains("Please enter a valid email address"));
        // This address already has an account, so the server refuses it as a duplicate.
        type(register, R.id.username, "jane@example.com");
        click(register, R.id.create_button);
        waitFor("the refusal", () -> dialogText().contains("An account with this email already exists"));
        // After both refusals the screen stays open and no key is stored.
        assertFalse(register.isFinishing());
        assertNull(stored(R.string.app_preferences_api_key));
    }

    @Test
    public void logInWithEmailOpensHome() throws Exception {
        Activity main = launch();
        StartActivity start = startScreen(main);
        click(start, R.id.signin_button);
        Activity login = follow(start);

        type(login, R.id.email, "sam@example.com");
        type(login, R.id.password, "secret456");
        click(login, R.id.sign_in_button);
        waitFor("the login", login::isFinishing);

        // The stored key must match the one the server issues for the same credentials.
        assertEquals(server.login("sam@example.com", "secret456").getString("api_key"), stored(R.string.app_preferences_api_key));
        returnResult(login, start);
        returnResult(start, main);
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logInRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        Activity login = start(LoginActivity.class, new Intent(context(), LoginActivity.class));
        EditText email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);

        click(login, R.id.sign_in_button);
        // Empty fields are marked on both inputs at once, not reported in a dialog.
        assertEquals(context().getString(R.string.error_field_required), email.getError().toString());
        assertEquals(context().getString(R.string.error_field_required), password.getError().toString());

        type(login, R.id.email, "jane@example.com");
        type(login, R.id.password, "wrong-one");
        click(login, R.id.sign_in_button);
        // The wrong password is judged by the server, so the test waits for the dialog to appear.
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogText().contains(context().getString(R.string.incorrect_credentials)));
        assertFalse(login.isFinishing());
        assertNull(stored(R.string.app_preferences_api_key));
    }

    @Test
    public void forgotPasswordSendsTheResetAndConfirms() throws Exception {
        Activity login = start(LoginActivity.class, new Intent(context(), LoginActivity.class));

        click(login, R.id.forgot_password_button);
        // The forgot-password button opens a MaterialDialog whose custom view holds its own email
        // field.
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.getCustomView().findViewById(R.id.email)).setText("nobody@example.com");
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        // Compares by reference, so the wait ends once the server's answer has replaced the
        // request dialog.
        waitFor("the server's answer", () -> ShadowDialog.getLatestDialog() != ask);
        assertTrue(dialogText().contains("We couldn't find an account for nobody@example.com"));

        // A second round on the same screen, this time with a known address.
        click(login, R.id.forgot_password_button);
        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) again.getCustomView().findViewById(R.id.email)).setText("jane@example.com");
        again.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() != again);
        assertTrue(dialogText().contains(context().getString(R.string.emailed_password_reset)));
    }

    @Test
    public void facebookSignInAndSignUpExchangeTheToken() throws Exception {
        // The finally clears the token property, so later tests start without one.
        try {
            // No token: the sign-in is cancelled and the screen stays.
            Activity login = start(LoginActivity.class, new Intent(context(), LoginActivity.class));
            click(login, R.id.facebook_button);
            assertFalse(login.isFinishing());

            // The token of an existing account logs that account in.
            server.registerFacebookToken("fb-jane", "jane@example.com", "Jane", "Doe");
            // Setting the property gives the next tap a token for the server to exchange.
            System.setProperty("facebook.access.token", "fb-jane");
            click(login, R.id.facebook_button);
            waitFor("the Facebook login", login::isFinishing);
            // A successful Facebook sign-in finishes the screen with RESULT_OK.
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
            assertEquals("jane@example.com", stored(R.string.app_preferences_api_user));

            // From the sign-up screen, a new person's token creates the account.
            server.registerFacebookToken("fb-lee", "lee@example.com", "Lee", "Park");
            System.setProperty("facebook.access.token", "fb-lee");
            // A fresh register screen, started after the property has been switched to the new
            // person's token.
            Activity register = start(RegisterActivity.class, new Intent(context(), RegisterActivity.class));
            click(register, R.id.facebook_button);
            waitFor("the Facebook sign-up", register::isFinishing);
            // The account is created with the name registered against the token.
            assertEquals("Lee", server.profile("lee@example.com").getString("first_name"));
            assertEquals("lee@example.com", stored(R.string.app_preferences_api_user));
        } finally {
            System.clearProperty("facebook.access.token");
        }
    }

    @Test
    public void logOutFromTheMenuReturnsToTheStart() throws Exception {
        signIn("jane@example.com", "secret123");
        HomeActivity home = start(HomeActivity.class, new Intent(context(), HomeActivity.class));
        // Waiting for the subscription first ensures the disconnect check later observes a real
        // drop.
        waitFor("the realtime connection", () -> server.subscribers("private-presence-1") > 0);

        ListView menu = home.findViewById(R.id.navigation_drawer);
        // Log-out is the drawer's last row.
        int logout = menu.getAdapter().getCount() - 1;
        menu.performItemClick(null, logout, menu.getAdapter().getItemId(logout));
        // Idling lets the click's handlers run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(stored(R.string.app_preferences_api_key));
        // Both the stored key and the cached API instance are gone after log-out.
        assertNull(CachedApi.peekInstance());
        waitFor("the realtime disconnect", () -> server.subscribers("private-presence-1") == 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The launcher is started with FLAG_ACTIVITY_CLEAR_TASK, so the screens left from the
        // session are cleared.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Without a session, the relaunch leads to the start screen again.
        StartActivity start = startScreen(start(MainActivity.class, next));
        assertNotNull(start.findViewById(R.id.signin_button));
    }
}
