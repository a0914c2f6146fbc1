// Stand-in for Intercom's IntercomPushClient (remote chat service; keeps the push token, shows nothing).
package io.intercom.android.sdk.push;

import android.app.Application;

import java.util.Map;

public class IntercomPushClient {
    private String token;

    public void sendTokenToIntercom(Application application, String token) {
        this.token = token;
    }

    /** Intercom's own pushes name it as their receiver. */
    public boolean isIntercomPush(Map<String, String> data) {
        return data != null && "intercom_sdk".equals(data.get("receiver"));
    }

    public void handlePush(Application application, Map<String, String> data) {
    }
}
