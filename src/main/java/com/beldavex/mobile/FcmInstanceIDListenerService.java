/*
 * Runs when the Firebase instance ID token is refreshed: it reads the new token, saves it in the
 * default shared preferences under gcm_registration_id, posts an empty event on the default
 * EventBus and hands the token to Intercom's push client.
 */
package com.beldavex.mobile;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import de.greenrobot.event.EventBus;

import io.intercom.android.sdk.push.IntercomPushClient;

public class FcmInstanceIDListenerService extends FirebaseInstanceIdService {
    private final IntercomPushClient intercomClient = new IntercomPushClient();

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Store token in SharedPreferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("gcm_registration_id", refreshedToken);
        // apply updates the in-memory preferences at once and writes to disk later, so a
        // subscriber that reads this key after the event below already sees the new token.
        editor.apply();

        // Notify eventbus that the registration token has arrived
        EventBus.getDefault().post(new Wrappers.EmptyResult());

        // Send our token to Intercom
        intercomClient.sendTokenToIntercom(getApplication(), refreshedToken);
    }
}
