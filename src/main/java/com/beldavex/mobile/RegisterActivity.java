/*
 * Creates a user account either from the email form or through Facebook login, then closes the
 * screen with RESULT_OK. Each path starts an AsyncTask that calls the API client off the UI
 * thread, stores the returned api_user, id and api_key in private shared preferences and sets them
 * on the API client. The task's onPostExecute then identifies the user to Intercom and Segment and
 * logs analytics events. The two tasks share errorMessage, and each path is guarded by its own
 * task field, which is non-null from start until onPostExecute or onCancelled clears it. The
 * Facebook result reaches the registered callback only because onActivityResult forwards it to
 * callbackManager.
 */
package com.beldavex.mobile;

import android.animation.Animator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.support.PrivacyPolicyActivity;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    // UI references.
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText usernameField;
    private EditText passwordField;
    private View facebookButton;
    private View facebookProgress;
    private Button createButton;
    private View createProgress;
    private TextView signupMessage;
    private TextView privacyLabel;
    private Switch privacySwitch;
    /**
     * Slid below the root layout and hidden while the keyboard scroller is scrolling, then shown
     * and moved back once scrolling settles.
     */
    private View noKeyboardView;
    private KeyboardFocusScroller keyboardHelper;
    /**
     * Non-null only while an email signup is running, so a second tap on the create button returns
     * early.
     */
    private EmailSignupTask emailSignupTask = null;
    /**
     * A new manager is created for each Facebook attempt; it stays null until the first attempt,
     * and onActivityResult forwards results only when it is non-null.
     */
    private CallbackManager callbackManager;
    /**
     * Token from the latest successful Facebook login, read by FacebookLoginTask on its background
     * thread.
     */
    private String accessToken;
    /**
     * Assigned only in the Facebook success callback, so it guards the API call rather than the
     * Facebook login dialog itself.
     */
    private FacebookLoginTask facebookLoginTask = null;
    /**
     * Shared by both tasks. Set only from an ApiException message and cleared before each task
     * starts.
     */
    private String errorMessage;
    /**
     * Private preferences file that receives the credentials from either signup path.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(getString(R.string.app_preferences_file), MODE_PRIVATE);

        setContentView(R.layout.activity_register);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Every view lookup and listener below is set up only when tracking is enabled; otherwise
        // the layout is shown with no handlers attached.
        if(isTrackingEnabled()) {
            signupMessage = (TextView) findViewById(R.id.signup_message);
            // Shows the app-wide last error when there is one; otherwise the layout's own text
            // stays.
            if(!TextUtils.isEmpty(AppUtils.lastError)) {
                signupMessage.setText(AppUtils.lastError);
            }

            createButton = (Button) findViewById(R.id.create_button);
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    signUpWithEmail();
                    // The event is tracked after signUpWithEmail returns, even when validation or
                    // the privacy check stopped the signup.
                    trackEvent("User - Create - Email", AppUtils.getAnalyticsProperties());
                }
            });
            createProgress = findViewById(R.id.create_progress);

            privacyLabel = (TextView) findViewById(R.id.privacy_label);
            privacyLabel.setText(R.string.agree_to_privacy);

            // The label text must be set before this call, because the "Privacy Policy" substring
            // of that text becomes the link that opens PrivacyPolicyActivity.
            BaseFragment.makeTextLink(privacyLabel, "Privacy Policy", new BaseFragment.LinkSpan.OnLinkClickListener() {
                @Override
                public void onLinkClicked() {
                    Intent intent = new Intent(RegisterActivity.this, PrivacyPolicyActivity.class);
                    startActivity(intent);

                    trackEvent("Register - Privacy", new Properties());
                }
            });
            privacySwitch = (Switch) findViewById(R.id.privacy_switch);

            facebookButton = findViewById(R.id.facebook_button);

            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loginWithFacebook();

                    trackEvent("User - Create - Facebook", AppUtils.getAnalyticsProperties());
                }
            });
            // Gives initial focus to the Facebook button rather than to a form field.
            facebookButton.requestFocus();
            facebookProgress = findViewById(R.id.facebook_progress);

            noKeyboardView = findViewById(R.id.no_keyboard);

            final ViewGroup rootLayout = (ViewGroup) findViewById(R.id.root_layout);

            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            keyboardHelper = new KeyboardFocusScroller(rootLayout, inputMethodManager);

            // Both callbacks post their work with runOnUiThread so the view changes run on the UI
            // thread whichever thread calls them.
            keyboardHelper.setScrollListener(new KeyboardFocusScroller.ScrollListener() {
                @Override
                public void onScrollStarted() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Distance from the view's top to the root's bottom edge; for example,
                            // with a root height of 1000 and a top of 800, y is 200, so the view's
                            // top lands at 1000, just out of sight.
                            int y = rootLayout.getHeight() - noKeyboardView.getTop();

                            noKeyboardView.animate()
                                    .translationY(y)
                                    .setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // Hides the view only after the slide finishes, so it
                                            // stays visible while it moves.
                                            noKeyboardView.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                    });
                        }
                    });
                }

                @Override
                public void onScrollSettled() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noKeyboardView.setVisibility(View.VISIBLE);
                            // Clearing the listener stops the earlier end listener from hiding the
                            // view again when this return animation ends, since the animator keeps
                            // its listener between animations.
                            noKeyboardView.animate().translationY(0).setListener(null);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The back key reports cancellation and slides the screen out to the right.
        RegisterActivity.this.setResult(RESULT_CANCELED);
        RegisterActivity.this.finish();
        overridePendingTransition(R.anim.slide_right_in_decelerate, R.anim.slide_right_out_decelerate);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the keyboard scroller when the activity is destroyed.
        keyboardHelper.stop();
    }

    /** Sign In Or Create Account With Facebook Methods & AsyncTask **/
    public void loginWithFacebook() {
        // Ignores the tap while a Facebook login task is still talking to the API.
        if(facebookLoginTask != null) {
            return;
        }

        // The callback below is attached to this new manager, and onActivityResult feeds it the
        // login result, which is why that method checks for null.
        callbackManager = CallbackManager.Factory.create();

        // Opens the Facebook login with the email and public_profile read permissions; the outcome
        // arrives later through onActivityResult, so registering the callback after this call
        // still catches it.
        LoginManager.getInstance().logInWithReadPermissions(
                RegisterActivity.this,
                Arrays.asList("email", "public_profile")
        );

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                accessToken = loginResult.getAccessToken().getToken();
                setFacebookProgressVisible(true);
                // Clears any message left by an earlier attempt, so a later failure without an
                // ApiException shows the generic text.
                errorMessage = null;
                facebookLoginTask = new FacebookLoginTask();
                facebookLoginTask.execute((Void) null);
            }

            // Nothing to undo on cancel, because no progress indicator has been shown yet.
            @Override
            public void onCancel() {
            }

            // Login errors are only tracked with their message; no dialog is shown.
            @Override
            public void onError(FacebookException e) {
                Properties extraProperties = new Properties();
                extraProperties.putAll(AppUtils.getAnalyticsProperties());
                extraProperties.putValue("message", e.getMessage());
                trackEvent("User - Create - Facebook - Fail", extraProperties);
            }
        });
    }

    /**
     * Exchanges the Facebook access token for this app's API credentials and stores them.
     */
    public class FacebookLoginTask extends AsyncTask<Void, Void, Boolean> {
        private String email;
        private String userId;

        @Override
        protected Boolean doInBackground(Void... credentials) {
            try {
                // The response must carry api_user, id and api_key; if any key is missing, a
                // JSONException makes the task return false with errorMessage still null.
                JSONObject json = getApiClient().getFacebookLogin(accessToken);

                email = json.getString("api_user");
                userId = json.getString("id");

                // store credentials
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.app_preferences_api_user), email);
                editor.putString(getString(R.string.app_preferences_api_key), json.getString("api_key"));
                editor.putString(getString(R.string.app_preferences_api_user_id), userId);
                editor.apply();

                // Sets the same user and key on the API client so later calls can authenticate
                // without reading preferences again.
                getApiClient().setApiUser(email);
                getApiClient().setApiKey(json.getString("api_key"));

                return true;
            } catch (ApiException e) {
                e.printStackTrace();
                // The server's message replaces the generic login error in the failure dialog.
                errorMessage = e.getMessage();
            } catch (JSONException e) { }

            // Reached after either caught exception.
            return false;
        }

        /**
         * Runs on the UI thread; the finally block hides the progress and clears the task field on
         * every branch, including when a tracking call throws.
         */
        protected void onPostExecute(final Boolean success) {
            try {
                if (success) {
                    setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);

                    Registration registration = Registration.create().withUserId(userId);
                    Intercom.client().registerIdentifiedUser(registration);
                    // The id is passed as a string and api_user is sent as the email trait.
                    Analytics.with(RegisterActivity.this).identify(userId + "", new Traits().putEmail(email), null);

                    EventTracker.trackEvent(RegisterActivity.this, R.string.event_category_login, R.string.event_action_submit, R.string.signup_complete, true);

                    trackEvent("User - Create - Facebook - Success", AppUtils.getAnalyticsProperties());

                    Properties extraProperties = new Properties();
                    extraProperties.putAll(AppUtils.getAnalyticsProperties());
                    extraProperties.putValue("type", "facebook");
                    extraProperties.putValue("is_new", true);
                    trackEvent("User - Login - All Paths", extraProperties);
                    trackEvent("Registration");
                } else {
                    // Falls back to the generic login error when the API gave no message.
                    if(TextUtils.isEmpty(errorMessage)) {
                        showDialogRes(R.string.whoops, R.string.login_error);
                    } else {
                        showDialog(getString(R.string.whoops), errorMessage);
                    }
                }
            } finally {
                setFacebookProgressVisible(false);
                facebookLoginTask = null;
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the guard lets the user try the Facebook path again after cancellation.
            facebookLoginTask = null;
            setFacebookProgressVisible(false);
        }
    }

    /** Email Account Creation Methods & AsyncTask **/

    // Attempts to register the account specified by the form.
    public void signUpWithEmail() {
        // Ignores the tap while a signup is running; after that, the privacy switch is checked
        // first and then the fields in order, and the first failed check shows its dialog and
        // stops.
        if (emailSignupTask != null) {
            return;
        }

        // Without accepting the policy, the form fields are not even read.
        if(!privacySwitch.isChecked()) {
            showDialog(getString(R.string.whoops), "You must accept the Brightline Privacy Policy to continue.");
            return;
        }

        // Look up the form fields.
        firstNameField = (EditText) findViewById(R.id.first_name);
        // Fields are re-read on each attempt, and these assignments must run before the task
        // starts because onPreExecute reads them.
        lastNameField = (EditText) findViewById(R.id.last_name);
        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);

        // validation
        if (firstNameField.getText().toString().isEmpty()) {
            // Checks are for empty text only, so whitespace passes; if both the last name and the
            // password are empty, only the last-name message is shown.
            showDialogRes(R.string.whoops, R.string.enter_first_name);
            return;
        }

        if (lastNameField.getText().toString().isEmpty()) {
            showDialogRes(R.string.whoops, R.string.enter_last_name);
            return;
        }

        if (usernameField.getText().toString().isEmpty()) {
            showDialogRes(R.string.whoops, R.string.please_enter_email);
            return;
        }

        if (passwordField.getText().toString().isEmpty()) {
            showDialogRes(R.string.whoops, R.string.enter_password);
            return;
        }

        // The progress indicator is shown and the old error cleared before the task runs, and the
        // task field is set before execute, so a tap during the signup is ignored.
        setCreateProgressVisible(true);
        errorMessage = null;
        emailSignupTask = new EmailSignupTask();
        emailSignupTask.execute((Void) null);
    }

    /**
     * Registers a new account from the form values and stores the returned credentials the same
     * way as the Facebook path.
     */
    public class EmailSignupTask extends AsyncTask<Void, Void, Boolean> {
        private String firstName;
        private String lastName;
        private String email;
        private String password;
        private String userId;
        private String apiUser;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread and copies the text into fields, so doInBackground never
            // touches the views.
            firstName = firstNameField.getText().toString();
            lastName = lastNameField.getText().toString();
            email = usernameField.getText().toString();
            password = passwordField.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... credentials) {
            try {
                // Needs api_user, id and api_key in the response; a missing key returns false with
                // no error message.
                JSONObject json = getApiClient().register(firstName, lastName, email, password, "0");

                apiUser = json.getString("api_user");
                userId = json.getString("id");

                // store credentials
                SharedPreferences.Editor editor = preferences.edit();
                // Uses the same preference keys as the Facebook path, so either path leaves the
                // same stored state.
                editor.putString(getString(R.string.app_preferences_api_user), apiUser);
                editor.putString(getString(R.string.app_preferences_api_user_id), userId);
                editor.putString(getString(R.string.app_preferences_api_key), json.getString("api_key"));
                editor.apply();

                apiClient.setApiUser(apiUser);
                apiClient.setApiKey(json.getString("api_key"));

                return true;
            } catch (ApiException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            } catch (JSONException e) { }

            return false;
        }

        protected void onPostExecute(final Boolean success) {
            try {
                if (success) {
                    setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);

                    Registration registration = Registration.create().withUserId(userId);
                    Intercom.client().registerIdentifiedUser(registration);
                    // The email trait comes from the server's api_user, not from the typed
                    // address.
                    Analytics.with(RegisterActivity.this).identify(userId + "", new Traits().putEmail(apiUser), null);

                    EventTracker.trackEvent(RegisterActivity.this, R.string.event_category_login, R.string.event_action_submit, R.string.signup_complete, true);

                    trackEvent("User - Create - Email - Success", AppUtils.getAnalyticsProperties());

                    Properties extraProperties = new Properties();
                    extraProperties.putAll(AppUtils.getAnalyticsProperties());
                    extraProperties.putValue("type", "email");
                    extraProperties.putValue("is_new", true);
                    trackEvent("User - Login - All Paths", extraProperties);
                    trackEvent("Registration");
                } else {
                    // Uses the server message when there is one, otherwise the generic account
                    // creation error.
                    String message;
                    if(TextUtils.isEmpty(errorMessage)) {
                        message = getString(R.string.account_creation_error);
                    } else {
                        message = errorMessage;
                    }

                    // The dialog is skipped when the activity is already finishing, but the
                    // failure event below is still tracked with the same message.
                    if(!isFinishing()) {
                        showDialog(getString(R.string.whoops), message);
                    }

                    Properties extraProperties = new Properties();
                    extraProperties.putAll(AppUtils.getAnalyticsProperties());
                    extraProperties.putValue("message", message);
                    trackEvent("User - Create - Email - Fail", extraProperties);
                }
            } finally {
                setCreateProgressVisible(false);
                emailSignupTask = null;
            }
        }

        @Override
        protected void onCancelled() {
            emailSignupTask = null;
            setCreateProgressVisible(false);
        }
    }

    private void setFacebookProgressVisible(boolean visible) {
        // GONE also removes the indicator from layout, not just from sight.
        facebookProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setCreateProgressVisible(boolean visible) {
        createProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for request code 1 finishes this screen with RESULT_OK only when that result
        // was OK; every other code goes to the superclass and then to the Facebook callback
        // manager.
        switch(requestCode) {
            case 1:
                if(resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                if (callbackManager != null) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the screen with the same slide as back, but without setting a
        // result.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_right_in_decelerate, R.anim.slide_right_out_decelerate);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
