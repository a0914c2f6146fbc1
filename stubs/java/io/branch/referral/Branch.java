// Stand-in for the Branch SDK's Branch class (remote link service; not available here).
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One shared instance keeps sessions, identity and actions locally; ShareLinkBuilder shares links
 * of the app's scheme.
 */
public class Branch {
    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    public interface BranchLinkShareListener {
        void onShareLinkDialogLaunched();

        void onShareLinkDialogDismissed();

        void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error);

        void onChannelSelected(String channelName);
    }

    private static Branch instance;

    private final List<String> completedActions = new ArrayList<>();
    private String identity;

    public static synchronized Branch getAutoInstance(Context context) {
        return getInstance();
    }

    public static synchronized Branch getInstance() {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /** Hands on the link's query parameters; an empty object when there is no link. */
    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        // The Branch SDK gets the referring parameters from its servers instead.
        JSONObject params = new JSONObject();
        try {
            if (data != null && data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
        } catch (JSONException e) {
            callback.onInitFinished(null, new BranchError(e.getMessage()));
            return false;
        }
        callback.onInitFinished(params, null);
        return true;
    }

    /**
     * Kept here only; the Branch SDK reports identity, logout and actions to its servers.
     */
    public void setIdentity(String userIdentity) {
        identity = userIdentity;
    }

    public void logout() {
        identity = null;
    }

    public void userCompletedAction(String action, JSONObject metadata) {
        completedActions.add(action);
    }

    /** A link of the app's own scheme carrying the given parameters. */
    static String buildLink(JSONObject params) {
        Uri.Builder builder = new Uri.Builder().scheme("beldavex").authority("link");
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            builder.appendQueryParameter(key, params.optString(key));
        }
        return builder.build().toString();
    }

    public static class ShareLinkBuilder {
        private final Activity activity;
        private final JSONObject params;
        private final List<SharingHelper.SHARE_WITH> preferredOptions = new ArrayList<>();
        private String message;
        private String subject;
        private String defaultUrl;
        private BranchLinkShareListener callback;

        public ShareLinkBuilder(Activity activity, JSONObject params) {
            this.activity = activity;
            this.params = params;
        }

        public ShareLinkBuilder addPreferredSharingOption(SharingHelper.SHARE_WITH option) {
            preferredOptions.add(option);
            return this;
        }

        public ShareLinkBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ShareLinkBuilder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public ShareLinkBuilder setDefaultURL(String url) {
            defaultUrl = url;
            return this;
        }

        public ShareLinkBuilder setCallback(BranchLinkShareListener callback) {
            this.callback = callback;
            return this;
        }

        /** Opens Android's share chooser with the message and a link of the app's scheme. */
        public void shareLink() {
            // The Branch SDK shows its own share sheet and also reports dismissal and the shared
            // link; here preferred options go unused and only the launch is reported.
            String link = params != null ? buildLink(params) : defaultUrl;
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
            send.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(message) ? link : message + "\n" + link);
            activity.startActivity(Intent.createChooser(send, subject));
            if (callback != null) {
                callback.onShareLinkDialogLaunched();
            }
        }
    }
}
