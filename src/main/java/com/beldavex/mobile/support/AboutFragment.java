/*
 * Shows the About screen. The version line is filled from the app's own package versionName
 * through a format string, and tapping Terms opens TermsAndConditionsActivity and records an
 * analytics event.
 */
package com.beldavex.mobile.support;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.R;

public class AboutFragment extends BaseFragment {

    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_about, null);

        try {
            TextView versionView = (TextView) layout.findViewById(R.id.version);
            // getPackageInfo throws NameNotFoundException only when the package name is unknown.
            // That case is logged, and the view is returned without version text.
            versionView.setText(String.format(getString(R.string.version),
                    getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName));

            // Registered inside the same try, so the Terms link is wired only after the version
            // lookup succeeds.
            layout.findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), TermsAndConditionsActivity.class);
                    startActivity(intent);

                    trackEvent("About - Terms");
                }
            });

        } catch (PackageManager.NameNotFoundException error) {
            error.printStackTrace();
        }

        return layout;
    }

    @Override
    protected String getScreenName() {
        return "About";
    }
}
