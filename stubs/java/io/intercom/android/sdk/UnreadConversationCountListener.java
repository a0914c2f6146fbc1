// Stand-in for Intercom's UnreadConversationCountListener (remote chat service; not available here).
package io.intercom.android.sdk;

public interface UnreadConversationCountListener {
    void onCountUpdate(int unreadCount);
}
