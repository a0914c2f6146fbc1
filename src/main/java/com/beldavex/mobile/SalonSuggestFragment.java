/*
 * Shows a message field and a submit button. The trimmed text goes to the host activity through
 * the SuggestListener interface. The listener is set in onActivityCreated by casting the host to
 * SuggestSalonActivity, so the fragment only works inside that activity.
 */
package com.beldavex.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class SalonSuggestFragment extends Fragment {

    private EditText messageField;
    private Button submitButton;

    private SuggestListener listener;

    public static Fragment newInstance() {
        return new SalonSuggestFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_salon_suggest, container, false);
        messageField = (EditText) view.findViewById(R.id.message);
        submitButton = (Button) view.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View button) {
                        // The message is trimmed, so a field holding only spaces submits an empty
                        // string.
                        listener.submit(messageField.getText().toString().trim());
                    }
                }
        );

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A host of any other type throws ClassCastException here.
        listener = (SuggestSalonActivity) getActivity();
    }

    public interface SuggestListener {
        void submit(String message);
    }
}
