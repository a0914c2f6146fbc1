/*
 * Presents a login form that signs the user in either with email and password or through the
 * Facebook SDK, each path run by an AsyncTask that calls the API client off the main thread. On
 * success a task writes the returned api user, user id and api key into the app preferences file
 * and onto the API client, sets RESULT_OK and finishes, then identifies the user to Intercom and
 * Segment and records analytics events. Each task is held in a field that acts as a guard against
 * starting a second request of the same kind, and handleResult or onCancelled clears it. A
 * forgot-password dialog and a link to registration, started with request code 1, complete the
 * screen.
 */
package com.beldavex.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.beldavex.mobile.api.ApiException;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password or Facebook.
 */
public class LoginActivity extends BaseActivity {

    // UI references.
    private EditText emailField;
    private EditText passwordField;
    private View forgotPasswordButton;
    private Button signInButton;
    private ProgressBar signInLoading;
    private View facebookButton;
    private ProgressBar facebookLoading;

    /**
     * Facebook access token captured in the SDK success callback on the main thread and read later
     * by FacebookLoginTask on its background thread.
     */
    private String fbToken;
    /**
     * Copied from the form in attemptLogin just before EmailLoginTask starts, so the task sends
     * what was typed at the moment of the attempt, not later edits.
     */
    private String email;
    private String password;
    /**
     * Address typed into the forgot-password dialog, validated there and read by
     * ForgotPasswordTask.
     */
    private String forgotEmail;

    /**
     * Created anew on each facebookLogin call; onActivityResult must forward non-registration
     * results to this same instance or the registered callback never fires.
     */
    private CallbackManager callbackManager;
    /**
     * Each task field is non-null while a request of that kind is in flight; attemptLogin,
     * facebookLogin and the forgot dialog return early when theirs is set, so a double tap cannot
     * start two requests.
     */
    private EmailLoginTask emailTask = null;
    private FacebookLoginTask facebookTask = null;
    private ForgotPasswordTask forgotTask = null;
    private SharedPreferences prefs;
    /**
     * Message from the last ApiException, shared by all three tasks; only ApiException handlers
     * write it and nothing resets it between attempts.
     */
    private String error;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar mTopToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mTopToolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Same private preferences file the login tasks write the api user, user id and api key
        // into.
        prefs = getSharedPreferences(getString(R.string.app_preferences_file), Context.MODE_PRIVATE);

        if (!isTrackingEnabled()) {
            return;
        }

        // A client that already holds credentials needs no login, so the caller receives RESULT_OK
        // and this activity finishes.
        if (getApiClient().isConfigured()) {
            setResult(RESULT_OK);
            finish();
        }

        // Optional prefill from the launching intent; when the extra is absent the value is null
        // and setText(null) leaves the field empty.
        this.email = getIntent().getStringExtra("com.example.android.authenticatordemo.extra.EMAIL");

        // Set up the login form.
        emailField = (EditText) findViewById(R.id.email);
        emailField.setText(this.email);

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits for the layout's login action id, IME_NULL (a hardware Enter) or DONE;
                // returning true consumes the action, any other id falls through to default
                // handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        signInButton = (Button) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
                // The event is recorded on every tap, including taps that validation rejects or
                // that attemptLogin ignores because a request is already running.
                trackEvent("User - Login - Email", AppUtils.getAnalyticsProperties());
            }
        });

        facebookButton = findViewById(R.id.facebook_button);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facebookLogin();
                trackEvent("User - Login - Facebook", AppUtils.getAnalyticsProperties());
            }
        });

        signInLoading = (ProgressBar) findViewById(R.id.sign_in_loading);
        facebookLoading = (ProgressBar) findViewById(R.id.facebook_loading);

        forgotPasswordButton = findViewById(R.id.forgot_password_button);
        forgotPasswordButton.requestFocus();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 belongs to RegisterActivity, started in startRegistration; a successful
        // registration counts as a login and passes RESULT_OK on to this activity's caller.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                try {
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception ex) {
                }
            }
        } else {
            // Results for other request codes go to the Facebook callback manager, which turns
            // them into the onSuccess, onCancel or onError calls registered in facebookLogin; any
            // exception here is swallowed.
            try {
                super.onActivityResult(requestCode, resultCode, data);
                callbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Starts the SDK login flow asking for the email and public_profile read permissions,
     * returning at once while a FacebookLoginTask is running. Only onSuccess continues: it stores
     * the token, shows the spinner and starts FacebookLoginTask. Cancel and error are only logged,
     * leaving the button ready for another attempt.
     */
    public void facebookLogin() {
        if (facebookTask != null) {
            return;
        }

        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                fbToken = loginResult.getAccessToken().getToken();
                showFacebookLoading(true);

                facebookTask = new FacebookLoginTask();
                facebookTask.execute((Void) null);
            }

            @Override
            public void onCancel() {
                // The spinner is shown only in onSuccess, so cancel and error have nothing to
                // hide.
                Log.d("LoginActivity", "facebook login cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("LoginActivity", "facebook login error " + exception.getMessage());
            }
        });

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
    }

    private void showSignInLoading(boolean show) {
        signInLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showFacebookLoading(boolean show) {
        facebookLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // Ignored while an email login is still running.
        if (emailTask != null) {
            return;
        }

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        this.email = emailField.getText().toString();
        this.password = passwordField.getText().toString();

        // Both fields are always checked; cancel collects any failure and focusView ends on the
        // last failing field, and email is checked after password, so with an empty password and
        // the email "bob" both errors show and focus lands on email.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(this.password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        } else if (this.password.length() < 4) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(this.email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!this.email.contains("@")) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            showSignInLoading(true);

            emailTask = new EmailLoginTask();
            emailTask.execute((Void) null);
        }
    }

    /**
     * Builds a dialog with its own email field; on Send the address must match
     * Patterns.EMAIL_ADDRESS, otherwise a whoops dialog asks for a valid email. A valid address
     * starts ForgotPasswordTask unless one is already pending, in which case the tap does nothing.
     */
    public void startForgotPassword(View view) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.forgotten_password);
        builder.customView(R.layout.view_forgot_password, false);
        builder.positiveText(R.string.send).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                View contentView = materialDialog.getCustomView();
                // This local emailField is the dialog's own input and shadows the activity's login
                // field of the same name.
                EditText emailField = (EditText) contentView.findViewById(R.id.email);
                forgotEmail = emailField.getText().toString();

                if (Patterns.EMAIL_ADDRESS.matcher(forgotEmail).matches()) {
                    if (forgotTask != null)
                        return;

                    forgotTask = new ForgotPasswordTask();
                    forgotTask.execute((Void) null);
                } else {
                    showDialog(getString(R.string.whoops), getString(R.string.enter_valid_email));
                }
            }
        }).negativeText(R.string.cancel);
        builder.show();
    }

    /**
     * Request code 1 is what onActivityResult treats as a registration result.
     */
    public void startRegistration(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED explicitly, so the caller can tell an abandoned login from
        // a success, and replaces the default exit with a slide animation.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.slide_right_in_decelerate, R.anim.slide_right_out_decelerate);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Up navigation finishes without setting a result, so the caller gets the default
            // RESULT_CANCELED unless RESULT_OK was already set.
            finish();
            overridePendingTransition(R.anim.slide_right_in_decelerate, R.anim.slide_right_out_decelerate);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exchanges the Facebook token for API credentials on a background thread, then on the main
     * thread either finishes the activity as logged in or shows an error.
     */
    public class FacebookLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Written in doInBackground and read in handleResult, which runs on the main thread only
         * after the background work has finished.
         */
        private boolean isNew;
        private String userId;
        private String apiUser;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The response must have api_user, id and api_key; a missing one throws
                // JSONException, which returns false without setting error. "new" is optional and
                // defaults to false.
                JSONObject obj = getApiClient().getFacebookLogin(fbToken);

                apiUser = obj.getString("api_user");
                userId = obj.getString("id");
                isNew = obj.optBoolean("new", false);

                // Credentials go both to preferences, written asynchronously via apply, and onto
                // the API client used by this activity.
                SharedPreferences.Editor editor = LoginActivity.this.prefs.edit();
                editor.putString(getString(R.string.app_preferences_api_user), apiUser);
                editor.putString(getString(R.string.app_preferences_api_user_id), userId);
                editor.putString(getString(R.string.app_preferences_api_key), obj.getString("api_key"));
                editor.apply();

                getApiClient().setApiUser(apiUser);
                getApiClient().setApiKey(obj.getString("api_key"));

                return true;
            } catch (ApiException e) {
                e.printStackTrace();

                error = e.getMessage();

                return false;
            } catch (JSONException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            handleResult(success);
        }

        protected void handleResult(final Boolean success) {
            // Clearing the guard first lets the user start another Facebook login after a failure.
            facebookTask = null;

            if (success) {
                setResult(RESULT_OK);
                finish();

                // Called right after finish so the fade pair replaces the default exit animation.
                overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);

                Registration registration = Registration.create().withUserId(userId);
                Intercom.client().registerIdentifiedUser(registration);
                // Segment receives the id as a string and apiUser as the email trait.
                Analytics.with(LoginActivity.this).identify("" + userId, new Traits().putEmail(apiUser), null);

                // A newly created account records the create event plus a plain "Registration"
                // event, an existing one records the login event; both then record the shared "All
                // Paths" event with is_new as a boolean.
                if (isNew) {
                    trackEvent("User - Create - Facebook - Success", AppUtils.getAnalyticsProperties());
                    trackEvent("Registration");
                } else {
                    trackEvent("User - Login - Facebook - Success", AppUtils.getAnalyticsProperties());
                }

                Properties properties = new Properties();
                properties.putAll(AppUtils.getAnalyticsProperties());
                properties.putValue("type", "facebook");
                properties.putValue("is_new", isNew);
                trackEvent("User - Login - All Paths", properties);

            } else {
                showFacebookLoading(false);

                // A null or empty error shows the generic login_error resource; anything else is
                // shown as the server message.
                if (TextUtils.isEmpty(error)) {
                    showDialogRes(R.string.whoops, R.string.login_error);
                } else {
                    showDialog(getString(R.string.whoops), error);
                }

                Properties properties = new Properties();
                properties.putAll(AppUtils.getAnalyticsProperties());
                // Falls back to login_error only when error is null, so an empty message is
                // tracked as an empty string.
                properties.putValue("message", error == null ? getString(R.string.login_error) : error);
                trackEvent("User - Login - Facebook - Fail", properties);
            }
        }

        @Override
        protected void onCancelled() {
            // Releases the guard and hides the spinner so the button works again.
            facebookTask = null;
            showFacebookLoading(false);
        }
    }

    /**
     * Same flow as FacebookLoginTask, but authenticates with the email and password captured in
     * attemptLogin.
     */
    public class EmailLoginTask extends AsyncTask<Void, Void, Boolean> {

        private String apiUser;
        private String userId;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject resp = getApiClient().login(email, password);

                SharedPreferences.Editor editor = LoginActivity.this.prefs.edit();

                apiUser = resp.getString("api_user");
                userId = resp.getString("id");

                editor.putString(getString(R.string.app_preferences_api_user), apiUser);
                editor.putString(getString(R.string.app_preferences_api_user_id), userId);
                editor.putString(getString(R.string.app_preferences_api_key), resp.getString("api_key"));
                // commit writes synchronously on this background thread, unlike apply in
                // FacebookLoginTask, so the values are on disk before the task reports success.
                editor.commit();

                getApiClient().setApiUser(apiUser);
                getApiClient().setApiKey(resp.getString("api_key"));

                return true;
            } catch (ApiException e) {
                e.printStackTrace();

                error = e.getMessage();

                return false;
            } catch (JSONException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            handleResult(success);
        }

        protected void handleResult(final Boolean success) {
            // Clearing the guard first lets the user resubmit the form after a failure.
            emailTask = null;

            // Any exception raised while updating the UI, registering with Intercom or tracking is
            // swallowed.
            try {
                if (success) {
                    setResult(RESULT_OK);
                    finish();

                    overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);

                    Registration registration = Registration.create().withUserId(userId);
                    Intercom.client().registerIdentifiedUser(registration);
                    Analytics.with(LoginActivity.this).identify("" + userId, new Traits().putEmail(apiUser), null);

                    trackEvent("User - Login - Email - Success", AppUtils.getAnalyticsProperties());

                    Properties properties = new Properties();
                    properties.putAll(AppUtils.getAnalyticsProperties());
                    properties.putValue("type", "email");
                    // Email login never creates an account, so is_new is fixed; it is the string
                    // "false" here, while the Facebook path sends a boolean.
                    properties.putValue("is_new", "false");
                    trackEvent("User - Login - All Paths", properties);

                } else {
                    showSignInLoading(false);

                    // Falls back to login_error when error is null or empty, and the same text
                    // goes to both the dialog and the fail event.
                    String message = TextUtils.isEmpty(error) ? getString(R.string.login_error) : error;

                    // No dialog is shown once the activity is finishing.
                    if (!isFinishing()) {
                        showDialog(getString(R.string.whoops), message);
                    }

                    Properties properties = new Properties();
                    properties.putAll(AppUtils.getAnalyticsProperties());
                    properties.putValue("message", message);
                    trackEvent("User - Login - Email - Fail", properties);

                    // Focus returns to the password field, the usual thing to retype.
                    passwordField.requestFocus();
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected void onCancelled() {
            emailTask = null;
            showSignInLoading(false);
        }
    }

    /**
     * Asks the server to send a reset email to forgotEmail; the analytics event is recorded from
     * the background thread and only when the request did not throw.
     */
    public class ForgotPasswordTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                getApiClient().forgotPassword(forgotEmail);

                trackEvent("User - Login - Forgot Password", AppUtils.getAnalyticsProperties());

                return true;
            } catch (ApiException e) {
                error = e.getMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            handleResult(success);
        }

        /**
         * Shows a thanks or a whoops dialog, using unexpected_error when there is no message, and
         * only then clears the guard so another reset can be requested.
         */
        protected void handleResult(final Boolean success) {
            if (success) {
                showDialog(getString(R.string.thanks), getString(R.string.emailed_password_reset));
            } else {
                showDialog(getString(R.string.whoops),
                    TextUtils.isEmpty(error) ? getString(R.string.unexpected_error) : error);
            }
            forgotTask = null;
        }

        @Override
        protected void onCancelled() {
            forgotTask = null;
        }
    }
}
