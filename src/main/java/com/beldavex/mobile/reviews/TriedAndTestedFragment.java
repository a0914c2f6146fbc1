/*
 * Shows one salon's detailed review, with the venue and review passed as JSON strings in the
 * arguments and parsed in onCreate. onCreateView binds the views and sets up a horizontal perks
 * strip. onActivityCreated fills in the name, district, overall rating, five category bars and
 * comment. If the venue carries no perks, a background task fetches them, drops those with id 10
 * and stores them back on the venue. Its post step then shows them through PerksAdapter, which
 * maps each perk id to an icon.
 */
package com.beldavex.mobile.reviews;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.api.Perk;
import com.beldavex.mobile.api.Review;
import com.beldavex.mobile.api.Venue;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TriedAndTestedFragment extends Fragment
{
    /**
     * Parsed in onCreate together with review; a malformed argument leaves one or both of them
     * null.
     */
    private Venue salon;
    private Review review;
    private TextView salonName;
    private TextView suburb;
    private HalfRatingView rating;
    private ProgressBar cleanlinessBar;
    private ProgressBar atmosphereBar;
    private ProgressBar serviceBar;
    private ProgressBar valueBar;
    private ProgressBar treatmentBar;
    private RecyclerView perksList;
    private LinearLayoutManager perksLayoutManager;
    private TextView comment;

    /**
     * Writes the same "Company" and "Review" keys that onCreate parses.
     */
    public static TriedAndTestedFragment newInstance(final Venue venue, final Review review)
    {
        TriedAndTestedFragment fragment = new TriedAndTestedFragment();
        Bundle args = new Bundle();
        args.putString("Company", venue.getJson().toString());
        args.putString("Review", review.toJson().toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            // If this line throws, the next is skipped, so review is never parsed from a valid
            // review argument.
            this.salon = new Venue(new JSONObject(this.getArguments().getString("Company")));
            this.review = new Review(new JSONObject(this.getArguments().getString("Review")));
        }
        catch (JSONException exception)
        {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_tried_and_tested, container, false);
        this.salonName = (TextView) view.findViewById(R.id.salon);
        this.suburb = (TextView) view.findViewById(R.id.suburb);
        this.rating = (HalfRatingView) view.findViewById(R.id.rating);
        this.cleanlinessBar = (ProgressBar) view.findViewById(R.id.rating_cleanliness);
        this.atmosphereBar = (ProgressBar) view.findViewById(R.id.rating_atmosphere);
        this.serviceBar = (ProgressBar) view.findViewById(R.id.rating_service);
        this.valueBar = (ProgressBar) view.findViewById(R.id.rating_value);
        this.treatmentBar = (ProgressBar) view.findViewById(R.id.rating_treatment);
        this.perksList = (RecyclerView) view.findViewById(R.id.perks);
        // Fixed size lets the RecyclerView skip relayout when the adapter's contents change.
        this.perksList.setHasFixedSize(true);
        // Perks scroll sideways in a single row, in their natural (not reversed) order.
        this.perksLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        this.perksList.setLayoutManager(this.perksLayoutManager);
        this.comment = (TextView) view.findViewById(R.id.comment);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        // populate the data fields
        this.salonName.setText(this.salon.getName());
        this.suburb.setText(this.salon.getDistrict().getName());
        this.rating.setRating((float) this.review.getRating(), 0);
        // Maps a rating out of 5 onto a 0 to 100 progress value: 4 gives 0.8 times 100, which is
        // 80. The int cast drops any fraction.
        this.cleanlinessBar.setProgress((int) ((this.review.getRatingCleanliness() / 5.0) * 100.0));
        this.atmosphereBar.setProgress((int) ((this.review.getRatingAtmosphere() / 5.0) * 100.0));
        this.serviceBar.setProgress((int) ((this.review.getRatingService() / 5.0) * 100.0));
        this.valueBar.setProgress((int) ((this.review.getRatingValue() / 5.0) * 100.0));
        this.treatmentBar.setProgress((int) ((this.review.getRatingTreatment() / 5.0) * 100.0));
        
        // load the perks
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                return this.loadPerks(params);
            }

            protected Void loadPerks(Void... params)
            {
                try
                {
                    BaseActivity activity = (BaseActivity) getActivity();
                    // A fetch is made only when the venue arrived with no perks; perks already in
                    // the venue JSON are shown as they are.
                    if (activity != null && salon.getPerks().isEmpty())
                    {
                        List<Perk> perks = activity.getApiClient().getCompanyPerks(salon.getId());
                        // A null or empty result leaves the venue's perks unchanged, and then
                        // showPerks sets no adapter.
                        if (perks != null && !perks.isEmpty())
                        {
                            // drop the perk with id 10
                            Iterator<Perk> perkIterator = perks.iterator();
                            while (perkIterator.hasNext())
                            {
                                Perk perk = perkIterator.next();
                                if (perk.getId() == 10)
                                {
                                    perkIterator.remove();
                                }
                            }
                            // Storing the list on the venue is how showPerks receives it, since
                            // the task returns nothing.
                            salon.setPerks(perks);
                        }
                    }
                    return null;
                }
                catch (ApiException exception)
                {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Void result)
            {
                this.showPerks(result);
            }

            protected void showPerks(Void result)
            {
                // The strip is left without an adapter when there are no perks to show.
                if (!salon.getPerks().isEmpty())
                {
                    perksList.setAdapter(new PerksAdapter(getActivity(), salon.getPerks().toArray(new Perk[] {})));
                }
            }
        }.execute();
        
        // show the comment
        this.comment.setText(review.getComment());
    }

    /**
     * Feeds a fixed array of perks to the horizontal RecyclerView, one perk_item view per perk.
     */
    public static class PerksAdapter extends RecyclerView.Adapter<PerksAdapter.PerkViewHolder>
    {
        private Context context;
        private Perk[] perks;

        public PerksAdapter(Context context, Perk[] perks)
        {
            this.context = context;
            this.perks = perks;
        }

        @Override
        public PerksAdapter.PerkViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType)
        {
            // create a new view
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.perk_item, parent, false);
            return new PerkViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PerkViewHolder holder, int position)
        {
            try
            {
                Perk perk = this.perks[position];
                // An id with no case, such as 10, keeps the value 0 when passed to
                // setImageResource.
                int iconId = 0;
                switch (perk.getId())
                {
                    case 1: iconId = R.drawable.perk_wifi; break;
                    case 2: iconId = R.drawable.perk_beverages; break;
                    case 3: iconId = R.drawable.perk_childfriendly; break;
                    case 4: iconId = R.drawable.perk_music; break;
                    case 5: iconId = R.drawable.perk_parking; break;
                    case 6: iconId = R.drawable.perk_coffee; break;
                    case 7: iconId = R.drawable.perk_homesalon; break;
                    case 8: iconId = R.drawable.perk_magazines; break;
                    case 9: iconId = R.drawable.perk_solotherapist; break;
                    case 11: iconId = R.drawable.perk_naturalproducts; break;
                    case 12: iconId = R.drawable.perk_naturalcolors; break;
                    case 13: iconId = R.drawable.perk_awardwinning; break;
                }
                holder.icon.setImageResource(iconId);
                holder.caption.setText(perk.getName());
            }
            catch (Exception exception)
            {
            }
        }

        @Override
        public int getItemCount()
        {
            // The count comes from the array given at construction; it does not change later.
            return this.perks.length;
        }

        // Provide a reference to the views for each data item
        public static class PerkViewHolder extends RecyclerView.ViewHolder
        {
            public ImageView icon;
            public TextView caption;

            /**
             * Looks up the icon and caption once per created view, so binding only sets their
             * content.
             */
            public PerkViewHolder(View view)
            {
                super(view);
                this.icon = (ImageView) view.findViewById(R.id.icon);
                this.caption = (TextView) view.findViewById(R.id.caption);
            }
        }
    }
}
