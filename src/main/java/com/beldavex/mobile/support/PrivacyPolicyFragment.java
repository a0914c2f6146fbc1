/*
 * Shows the privacy policy as plain text. onCreateView binds the text view, then onActivityCreated
 * fetches the policy from the hosting activity's API client on a background thread and sets it on
 * the main thread.
 */
package com.beldavex.mobile.support;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

public class PrivacyPolicyFragment extends Fragment {

    private TextView policyView;

    public PrivacyPolicyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_privacy_policy, null);

        policyView = (TextView) layout.findViewById(R.id.policy);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An anonymous task that holds the fetched text in its own field between doInBackground
        // and onPostExecute.
        new AsyncTask<Void, Void, Boolean>() {

            private String policy;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    policy = ((BaseActivity) getActivity()).getApiClient().getPrivacyPolicy();

                    // Only a non-null, non-empty policy counts as success. Any exception,
                    // including one from a detached activity, also yields false.
                    return !TextUtils.isEmpty(policy);
                } catch (Exception error) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                showPolicy(result);
            }

            protected void showPolicy(Boolean success) {
                try {
                    // isAdded skips binding after detach. On failure, the view keeps whatever text
                    // the layout gave it.
                    if (success && isAdded()) {
                        policyView.setText(policy);
                    }
                } catch (Exception ignored) {
                }
            }
        }.execute();

    }
}
