/*
 * Shows the customer's VIP standing. onCreateView binds the views and click handlers, and
 * onActivityCreated starts FetchAccountTask. That task refreshes the profile off the main thread
 * and stores it in the shared account field. onPostExecute then fills the header, texts and action
 * row for one of three states: ambassador, active VIP, or not yet VIP with a progress bar. The
 * action row opens the Facebook group for VIPs and an article for everyone else, while the button
 * opens the deals screen filtered to VIP offers.
 */
package com.beldavex.mobile.account;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.Customer;
import com.beldavex.mobile.inspiration.InspirationArticleActivity;
import com.beldavex.mobile.weave.WeaveActivity;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class VipStatusFragment extends BaseFragment {

    private LinearLayout header;
    private TextView subtitle;
    private TextView congrats;
    private TextView content;
    private TextView requirement;
    private View actionLayout;
    private TextView actionHint;
    private TextView actionLink;
    private Button actionButton;
    private View progressBar;

    /**
     * Written by FetchAccountTask on a background thread and read on the main thread by
     * onPostExecute and the action row handler; it stays null until a refresh succeeds.
     */
    private Customer account;

    public static Fragment newInstance() {
        return new VipStatusFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_vip_status, container, false);

        // progressView is not declared here, so it comes from BaseFragment; it is bound before
        // onActivityCreated starts the fetch that ends in hideProgress.
        progressView = v.findViewById(R.id.loading_overlay);
        header = (LinearLayout) v.findViewById(R.id.header);
        subtitle = (TextView) v.findViewById(R.id.subtitle);
        congrats = (TextView) v.findViewById(R.id.congrats);
        content = (TextView) v.findViewById(R.id.content);
        requirement = (TextView) v.findViewById(R.id.requirement);

        actionLayout = v.findViewById(R.id.action_layout);
        actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // account is null until FetchAccountTask succeeds, so a tap before then or after a
                // failed refresh does nothing.
                if (account == null) {
                    return;
                }
                // VIPs and ambassadors both get the Facebook group; everyone else gets article
                // 108, which pairs with the read_guide link text that onPostExecute sets for
                // non-VIPs.
                if (account.isVip()) {
                    openFacebookGroup();
                } else {
                    Intent intent = new Intent(getActivity(), InspirationArticleActivity.class);
                    intent.putExtra("ArticleId", 108);
                    startActivity(intent);
                }
            }
        });
        actionHint = (TextView) v.findViewById(R.id.action_hint);
        actionLink = (TextView) v.findViewById(R.id.action_link);
        actionButton = (Button) v.findViewById(R.id.action_button);
        actionButton.setText(R.string.see_vip_deals);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If a put throws, the catch drops the tap entirely, so no screen opens and no
                // event is tracked.
                try {
                    Intent intent = new Intent(getActivity(), WeaveActivity.class);
                    JSONObject filters = new JSONObject();
                    // Filters go to the deals screen as a JSON string, limited to VIP offers in
                    // the selected region.
                    filters.put("RegionId", AppUtils.getSelectedRegion().getId());
                    filters.put("Vip", true);
                    intent.putExtra("Filters", filters.toString());
                    intent.putExtra("HeroImageUrl", "https://static.glowly.example/images/weave/hero-vip.jpg");
                    startActivity(intent);
                    trackEvent("Account - VIP Status - Action");
                } catch (JSONException e) {
                    // do nothing
                }
            }
        });
        progressBar = v.findViewById(R.id.vip_progress_bar);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By this point the fragment is attached, which doInBackground relies on when it casts
        // getActivity() to BaseActivity; a new fetch starts each time the activity is created.
        new FetchAccountTask().execute();
    }

    private void openFacebookGroup() {
        PackageManager packageManager = getActivity().getPackageManager();
        Uri uri = ContentUris.withAppendedId(Uri.parse("fb://groups/"), 1901388776790972L);
        Intent fbIntent = new Intent(Intent.ACTION_VIEW, uri);
        if (fbIntent.resolveActivity(packageManager) != null) {
            startActivity(fbIntent);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Uri.parse("https://www.facebook.com/groups/"), 1901388776790972L));
            startActivity(browserIntent);
        }
    }

    /**
     * Returns true only when refreshProfile completes without throwing; any exception becomes
     * false and leaves account unchanged.
     */
    private class FetchAccountTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                account = ((BaseActivity) getActivity()).getApiClient().refreshProfile(true);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The task can finish after the fragment is detached, and isAdded guards every view,
            // getResources and getString call below; hideProgress runs after both success and
            // failure.
            if (isAdded()) {
                if (success) {
                    if (account.isVip()) {
                        // The ambassador check is reached only when isVip is true. Both VIP
                        // branches swap the header image, set its height to dp136 and hide the
                        // subtitle.
                        if (account.isVipAmbassador()) {
                            // ambassador
                            header.setBackgroundResource(R.drawable.my_account_hero_vip);
                            ViewGroup.LayoutParams params = header.getLayoutParams();
                            params.height = getResources().getDimensionPixelSize(R.dimen.dp136);
                            header.setLayoutParams(params);
                            subtitle.setVisibility(View.GONE);

                            congrats.setVisibility(View.VISIBLE);
                            congrats.setText(R.string.youre_ambassador);

                            // The ambassador text is built in code rather than taken from a
                            // resource, and it replaces the vip_hint shown to active VIPs; no
                            // expiry requirement is shown.
                            String hint = "Your status entitles you to exclusive VIP prices on select services. " +
                                    "You've earned this by making regular bookings through the Glowly app " +
                                    "and helping us spread the word about Glowly to others via social media!\n\n" +
                                    "To maintain your status, keep up the good work!";
                            content.setText(hint);
                            requirement.setVisibility(View.GONE);
                            actionHint.setText(R.string.stay_in_the_know);
                            actionLink.setText(R.string.join_our_facebook);
                        } else {
                            // active VIP
                            header.setBackgroundResource(R.drawable.my_account_hero_vip);
                            ViewGroup.LayoutParams params = header.getLayoutParams();
                            params.height = getResources().getDimensionPixelSize(R.dimen.dp136);
                            header.setLayoutParams(params);

                            subtitle.setVisibility(View.GONE);
                            congrats.setVisibility(View.VISIBLE);
                            congrats.setText(R.string.you_made_it);

                            content.setText(R.string.vip_hint);
                            requirement.setVisibility(View.VISIBLE);
                            SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy");
                            // The expiry is formatted as day, short month name and four-digit year
                            // in the default locale, then inserted into the place_a_booking_before
                            // template.
                            requirement.setText( String.format( getString(R.string.place_a_booking_before), formatter.format(account.getVipExpiry()) ) );

                            actionHint.setText(R.string.stay_in_the_know);
                            actionLink.setText(R.string.join_our_facebook);
                        }
                    } else {
                        subtitle.setVisibility(View.VISIBLE);
                        // Bookings still needed, clamped at zero for a customer past the
                        // threshold. For example, threshold 5 and count 3 give 2 and a plural "s";
                        // exactly 1 gets an empty suffix.
                        int bookingsToGetVip = account.getVipThreshold() - account.getVipCount();
                        if (bookingsToGetVip < 0) {
                            bookingsToGetVip = 0;
                        }
                        String subtitleText = String.format(getString(R.string.make_bookings), bookingsToGetVip, bookingsToGetVip == 1 ? "" : "s", new SimpleDateFormat("d MMM yyyy").format(account.getVipExpiry()));
                        subtitle.setText(subtitleText);
                        congrats.setText(R.string.things_are_about);
                        content.setText(R.string.make_vip);
                        requirement.setVisibility(View.GONE);

                        actionHint.setText(R.string.get_there_faster);
                        actionLink.setText(R.string.read_guide);

                        // Set progress bar
                        double progress = account.getVipCount() / (double) account.getVipThreshold();
                        if (progress > 1) progress = 1;

                        ViewGroup.LayoutParams params = progressBar.getLayoutParams();
                        params.width = (int) (progressBar.getWidth() * progress);
                        progressBar.setLayoutParams(params);
                    }
                }
                hideProgress();
            }
        }
    }

    /**
     * Fixed screen name handed back to BaseFragment through this override.
     */
    @Override protected String getScreenName() {
        return "VIPStatus";
    }
}
