/*
 * Lets the user pick one stylist for a service and hands the choice back to the calling activity.
 * newInstance packs the service as JSON text, the current stylist id and a default role into the
 * arguments, and onCreate unpacks them. onCreateView adds one row per employee, optionally
 * preceded by an "any stylist" row. A tap on a row reaches onStylistSelected, which returns
 * RESULT_OK with the chosen id, finishes the activity and logs an analytics event.
 */
package com.beldavex.mobile.weave;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.Stylist;
import com.beldavex.mobile.model.Service;
import com.beldavex.mobile.service.StylistListItemView;
import com.segment.analytics.Properties;

import org.json.JSONObject;

public class StylistPickerFragment extends BaseFragment implements StylistListItemView.OnStylistClickListener {

    public static Fragment newInstance(Service service, int selectedStylistId, String defaultRole) {
        Fragment fragment = new StylistPickerFragment();
        Bundle args = new Bundle();
        if (service != null) {
            // The service travels as its JSON string so the arguments bundle holds only plain
            // values; onCreate rebuilds the Service from this text.
            args.putString("Service", service.getJson().toString());
        }
        args.putInt("SelectedStylistId", selectedStylistId);
        args.putString("DefaultRole", defaultRole);
        fragment.setArguments(args);
        return fragment;
    }

    private Service service;
    private int selectedStylistId;
    private String defaultRole;

    private Stylist employee;

    private View stylistListScroll;
    private LinearLayout stylistList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure here, such as unparsable service JSON, is swallowed, and the fields keep
        // their default values.
        try {
            Bundle args = getArguments();
            if (args.containsKey("Service")) {
                service = new Service(new JSONObject(args.getString("Service")));
            }
            selectedStylistId = args.getInt("SelectedStylistId");
            defaultRole = args.getString("DefaultRole");
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_who, container, false);
        stylistListScroll = view.findViewById(R.id.stylist_list_scroll);
        stylistList = (LinearLayout)view.findViewById(R.id.stylist_list);

        // service is used without a null check, so this view needs the fragment to have been
        // created with a service. The any-stylist row is added first so it stays at the top of the
        // list.
        if (!service.isHidingEmployees()) {
            // Offer the "any stylist" entry unless the service hides its employees
            employee = Stylist.createAnyStylist(defaultRole, service.getCompany().getLogoUrl());
            StylistListItemView view2 = new StylistListItemView(getActivity(), employee, service, this);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            stylistList.addView(view2, layout);
        }
        if (service.hasEmployees()) {
            for (Stylist s : service.getEmployees().values()) {
                StylistListItemView view2 = new StylistListItemView(getActivity(), s, service, this);
                // Each row fills the width and wraps its height, and rows are stacked in the order
                // the employee map's values iterate.
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                stylistList.addView(view2, layout);
            }
        }


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the host never calls onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
        menuinflater.inflate(R.menu.weave_filter_options, menu);
        menu.findItem(R.id.menu_reset).setVisible(false);
    }


    @Override
    public void onStylistSelected(StylistListItemView view) {
        selectedStylistId = view.getEmployee().getId();
        // Pop back
        try {
            // The chosen id goes back under the same key as the incoming argument, so the caller
            // can read it and pass it in again next time.
            Intent data = new Intent();
            data.putExtra("SelectedStylistId", selectedStylistId);
            getActivity().setResult(Activity.RESULT_OK, data);
            // finish() does not end this method, so the analytics tracking below still runs.
            getActivity().finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shared properties
        Properties properties = new Properties();
        properties.putAll(service.getProperties());
        // Employee properties are added second, so on a shared key they replace the service's
        // value.
        properties.putAll(view.getEmployee().toAnalyticsProperties());

        // Analytics tracking
        trackEvent("Finder - Stylists - Select Stylist", properties);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The reset item is hidden, but a tap on it is still consumed here instead of being passed
        // to the base class.
        if (item.getItemId() == R.id.menu_reset) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected String getScreenName() {
        return "Who";
    }

}
