// Stand-in for the Facebook SDK's LoginManager (sign-in service; answers with the system property facebook.access.token, cancel when unset).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final int LOGIN_REQUEST_CODE = 0xFB01;
    private static final String EXTRA_TOKEN = "access_token";
    private static final LoginManager INSTANCE = new LoginManager();

    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    /**
     * No login screen exists here: the result is posted to the main thread, so a callback
     * registered right after this call still receives it.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The activity and permissions are ignored here; no login screen opens and no permission
        // is requested, unlike the SDK.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String token = System.getProperty("facebook.access.token");
                Intent data = new Intent();
                data.putExtra(EXTRA_TOKEN, token);
                if (callbackManager != null) {
                    callbackManager.onActivityResult(LOGIN_REQUEST_CODE,
                            TextUtils.isEmpty(token) ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
                }
            }
        });
    }

    public boolean onActivityResult(CallbackManager from, int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || from != callbackManager || callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && !TextUtils.isEmpty(data.getStringExtra(EXTRA_TOKEN))) {
            callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_TOKEN))));
        } else {
            // A non-OK result or an empty token gives onCancel; unlike the SDK, this one never
            // calls onError.
            callback.onCancel();
        }
        return true;
    }
}
