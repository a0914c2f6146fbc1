/*
 * Shows the terms and conditions as plain text. onCreateView binds the text view, and
 * onActivityCreated, which runs after it, starts a background fetch through the hosting activity's
 * API client and sets the result on the main thread.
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

public class TermsAndConditionsFragment extends Fragment {

    private TextView termsView;

    public TermsAndConditionsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_terms_and_conditions, null);

        termsView = (TextView) layout.findViewById(R.id.terms);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fetched text is kept in the anonymous task's own field for onPostExecute to read.
        new AsyncTask<Void, Void, Boolean>() {

            private String terms;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    terms = ((BaseActivity) getActivity()).getApiClient().getTermsAndConditions();

                    // Success means a non-empty result. An empty or null string, or any exception
                    // such as one from a detached activity, gives false.
                    return !TextUtils.isEmpty(terms);
                } catch (Exception error) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                showTerms(result);
            }

            protected void showTerms(Boolean success) {
                try {
                    // Text is set only on success and while the fragment is still added.
                    // Exceptions during binding are swallowed.
                    if (success && isAdded()) {
                        termsView.setText(terms);
                    }
                } catch (Exception ignored) {
                }
            }
        }.execute();
    }
}
