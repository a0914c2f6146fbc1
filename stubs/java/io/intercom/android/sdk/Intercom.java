// Stand-in for Intercom's Intercom client (remote chat service; records the user, reports no unread messages, opens nothing).
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.HashSet;
import java.util.Set;

public class Intercom {
    private static final Intercom CLIENT = new Intercom();

    private final Set<UnreadConversationCountListener> unreadListeners = new HashSet<>();
    private String userId;

    public static void initialize(Application application, String apiKey, String appId) {
    }

    public static Intercom client() {
        return CLIENT;
    }

    public void registerIdentifiedUser(Registration registration) {
        userId = registration.getUserId();
    }

    public void logout() {
        userId = null;
    }

    public void displayMessenger() {
    }

    /** No conversations exist without the chat service. */
    public int getUnreadConversationCount() {
        return 0;
    }

    public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        unreadListeners.add(listener);
    }

    public void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
        unreadListeners.remove(listener);
    }
}
