/*
 * Shows one stylist's profile. newInstance stores the stylist id in the arguments, onCreate reads
 * it back, onCreateView binds the views and click handlers, and onActivityCreated starts
 * StylistLoadTask. The task fetches the stylist from the hosting activity's API client on a
 * background thread into the shared stylist field, then showStylist fills the hero, profile, salon
 * card, skills strip and bio on the main thread. Both click handlers read that same field, so they
 * only act once loading has succeeded. StylistPerksAdapter renders the stylist's talents as a
 * horizontal list of icon-and-caption rows.
 */
package com.beldavex.mobile.stylist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.Partner;
import com.beldavex.mobile.api.Stylist;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.Salon;
import com.beldavex.mobile.reviews.HalfRatingView;
import com.beldavex.mobile.salons.SalonDetailActivity;
import com.beldavex.mobile.weave.WeaveActivity;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StylistFragment extends BaseFragment {

    /**
     * This is the same key the activity uses for its intent extra, so the id passes through under
     * one name.
     */
    private static final String ARG_STYLIST_ID = "StylistId";

    private ImageView heroImage;
    private ImageView profileImageView;
    private TextView nameView;
    private TextView roleView;
    private TextView salonNameView;
    private TextView salonAddressView;
    private TextView salonSuburbView;
    private HalfRatingView salonRatingView;
    private TextView salonDisclosureView;
    private CircleImageView salonLogoView;
    private RecyclerView skillsList;
    private WebView bioWebView;
    private Button bookButton;

    private LinearLayoutManager skillsLayoutManager;

    private View salonSection;

    /**
     * Read from the arguments in onCreate, and 0 when no id was supplied.
     */
    private int stylistId;
    /**
     * Null until StylistLoadTask succeeds. It is written on the background thread and read by
     * showStylist and both click handlers.
     */
    private Stylist stylist;

    public StylistFragment() {
    }

    /**
     * Storing the id in the arguments rather than in a field lets the fragment manager restore it
     * when the fragment is recreated.
     */
    public static Fragment newInstance(int stylistId) {
        StylistFragment fragment = new StylistFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_STYLIST_ID, stylistId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stylistId = getArguments().getInt(ARG_STYLIST_ID, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stylist, container, false);

        // Kept in the progressView field inherited from BaseFragment, not in a local variable.
        progressView = view.findViewById(R.id.loading_overlay);

        heroImage = (ImageView) view.findViewById(R.id.hero_image);
        profileImageView = (ImageView) view.findViewById(R.id.profile_photo);
        nameView = (TextView) view.findViewById(R.id.stylist_name);
        roleView = (TextView) view.findViewById(R.id.stylist_role);

        salonSection = view.findViewById(R.id.section_salon);
        salonSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the stylist has not loaded yet, stylist is null and the exception is
                // swallowed, so the tap does nothing. The event is tracked only after the activity
                // has been started.
                try {
                    Intent intent = new Intent(getActivity(), SalonDetailActivity.class);
                    intent.putExtra("SalonId", stylist.getCompany().getId());
                    startActivity(intent);

                    trackEvent("Service - Salon - More", stylist.toAnalyticsProperties());
                } catch (Exception ignored) {
                }
            }
        });
        salonLogoView = (CircleImageView) view.findViewById(R.id.salon_logo);
        salonNameView = (TextView) view.findViewById(R.id.salon_name);
        salonAddressView = (TextView) view.findViewById(R.id.salon_address);
        salonSuburbView = (TextView) view.findViewById(R.id.salon_suburb);
        salonRatingView = (HalfRatingView) view.findViewById(R.id.salon_rating);
        salonDisclosureView = (TextView) view.findViewById(R.id.salon_disclosure);

        skillsList = (RecyclerView) view.findViewById(R.id.skills);
        // Tells RecyclerView that the strip's size does not depend on its contents, so adapter
        // changes need no relayout of the list itself.
        skillsList.setHasFixedSize(true);

        skillsLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL,
                false);
        skillsList.setLayoutManager(skillsLayoutManager);

        bioWebView = (WebView) view.findViewById(R.id.webview);
        // JavaScript is turned on for the HTML from getInstagramEmbed() that showStylist later
        // loads into this view.
        bioWebView.getSettings().setJavaScriptEnabled(true);

        bookButton = (Button) view.findViewById(R.id.book_stylist_button);
        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception before startActivity, such as stylist still being null, is
                // swallowed, so nothing opens and no event is tracked.
                try {
                    Intent intent = new Intent(getActivity(), WeaveActivity.class);

                    // Builds the filter JSON passed to WeaveActivity as a string, shaped as
                    // {"RegionId": selected region id, "Stylists": [stylist json], "Salons": [its
                    // salon json]}, so the booking screen receives this stylist and its salon.
                    JSONObject filtersJson = new JSONObject();
                    filtersJson.put("RegionId", AppUtils.getSelectedRegion().getId());

                    JSONArray stylistsArray = new JSONArray();
                    stylistsArray.put(stylist.getJson());
                    filtersJson.put("Stylists", stylistsArray);

                    JSONArray salonsArray = new JSONArray();
                    salonsArray.put(stylist.getCompany().getJson());
                    filtersJson.put("Salons", salonsArray);

                    intent.putExtra("Filters", filtersJson.toString());
                    intent.putExtra("Context", 1);
                    startActivity(intent);

                    trackEvent("Stylist - Book", stylist.toAnalyticsProperties());
                } catch (Exception ignored) {
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started here, after onCreateView, so the views are bound before onPostExecute fills
        // them. A new load runs each time this callback runs.
        new StylistLoadTask().execute();
    }

    @Override
    protected String getScreenName() {
        return "StylistDetail";
    }

    /**
     * A non-static inner class, so it can write the fragment's stylist field and reach its views.
     * The lint warning about leaking the fragment is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private class StylistLoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any exception, including getActivity() returning null after the fragment
                // detaches, yields false instead of escaping the background thread.
                stylist = ((BaseActivity) getActivity()).getApiClient().getEmployee(stylistId);

                return true;
            } catch (Exception error) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread, so showStylist may touch views.
            showStylist(result);
        }

        /**
         * The progress overlay is hidden in every case, including failure or an exception while
         * binding. On failure, or once the screen is gone, the views are simply left unfilled.
         */
        protected void showStylist(Boolean success) {
            try {
                // isAdded guards getActivity() and getResources(), which are unavailable once the
                // fragment has been detached while the request was in flight.
                if (success && isAdded()) {
                    getActivity().setTitle(stylist.getFullName());

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                    // The hero takes its width from the display width in pixels and its height
                    // from the dp166 dimension. The profile photo and salon logo share one square
                    // size.
                    int imageHeight = getResources().getDimensionPixelSize(R.dimen.dp166);
                    int profileSize = getResources().getDimensionPixelSize(R.dimen.dp86);

                    Picasso.with(getActivity()).load(ThumbnailUrls.buildPlainUrl(stylist.getGallery(),
                            displayMetrics.widthPixels, imageHeight)).into(heroImage);
                    Picasso.with(getActivity()).load(ThumbnailUrls.buildPlainUrl(stylist.getProfile(),
                            profileSize, profileSize)).into(profileImageView);
                    nameView.setText(stylist.getFullName());
                    roleView.setText(stylist.getRole());

                    Salon salon = stylist.getCompany();
                    Picasso.with(getActivity()).load(ThumbnailUrls.buildPlainUrl(salon.getLogoUrl(),
                            profileSize, profileSize)).into(salonLogoView);
                    salonNameView.setText(salon.getName());
                    salonAddressView.setText(salon.getAddressOne());
                    salonSuburbView.setText(salon.getDistrict().getName());
                    salonRatingView.setRating(salon.getRating(), salon.getRatingCount());

                    // With no talents, the strip is removed from layout instead of showing an
                    // empty list.
                    if (stylist.hasTalents()) {
                        skillsList.setAdapter(new StylistPerksAdapter(getActivity(),
                                stylist.getTalents()));
                    } else {
                        skillsList.setVisibility(View.GONE);
                    }

                    // The embed HTML is loaded with a null base URL. When it is null or empty, the
                    // web view is removed from layout.
                    if (!TextUtils.isEmpty(stylist.getInstagramEmbed())) {
                        bioWebView.loadDataWithBaseURL(null, stylist.getInstagramEmbed(),
                                "text/html", "utf-8", null);
                    } else {
                        bioWebView.setVisibility(View.GONE);
                    }
                }
            } finally {
                hideProgress();
            }
        }
    }

    /**
     * Binds each Partner in the given list to a perk_item row. The list reference is kept exactly
     * as passed.
     */
    public static class StylistPerksAdapter extends RecyclerView.Adapter<StylistFragment.StylistPerksAdapter.PerkViewHolder> {

        private Context context;
        private List<Partner> perks;

        public StylistPerksAdapter(Context context, List<Partner> perks) {
            this.context = context;
            this.perks = perks;
        }

        @Override
        public int getItemCount() {
            return perks.size();
        }

        /**
         * Creation and binding delegate to the public createPerkHolder and bindPerkHolder.
         */
        @Override
        public PerkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPerkHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(PerkViewHolder holder, int position) {
            bindPerkHolder(holder, position);
        }


        public StylistFragment.StylistPerksAdapter.PerkViewHolder createPerkHolder(ViewGroup parent, int type) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.perk_item, parent, false);
            return new StylistFragment.StylistPerksAdapter.PerkViewHolder(layout);
        }

        /**
         * Loads the partner icon as a square dp42 thumbnail at quality 100 and sets its name as
         * the caption. Any exception is swallowed for that row only.
         */
        public void bindPerkHolder(StylistFragment.StylistPerksAdapter.PerkViewHolder holder, int position) {
            try {
                Partner perk = perks.get(position);

                int iconSize = context.getResources().getDimensionPixelSize(R.dimen.dp42);

                Picasso.with(context).load(ThumbnailUrls.buildUrlWithQuality(perk.getIcon(),
                        iconSize, iconSize, 100)).into(holder.icon);
                holder.caption.setText(perk.getName());
            } catch (Exception ignored) {
            }
        }

        /**
         * Looks up the icon and caption views once per inflated row, so binding does not search
         * the layout again.
         */
        public static class PerkViewHolder extends RecyclerView.ViewHolder {

            public ImageView icon;
            public TextView caption;

            public PerkViewHolder(View layout) {
                super(layout);

                icon = (ImageView) layout.findViewById(R.id.icon);
                caption = (TextView) layout.findViewById(R.id.caption);
            }
        }
    }
}
