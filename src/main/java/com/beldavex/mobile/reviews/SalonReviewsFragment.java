/*
 * Shows a salon's reviews screen. onCreate rebuilds the salon from the JSON string in the
 * arguments, onCreateView binds the header views, and onActivityCreated starts a background task
 * that fetches the salon's reviews through the host activity's API client. When the fetch succeeds
 * and the salon has its own review text, showReviews builds a Review from the salon's rating
 * fields and shows it in a header block with the average customer rating. Tapping that block opens
 * TriedAndTestedActivity with both objects as JSON. The fetched reviews fill the list through
 * ReviewAdapter, which reuses rows through a tag-held view holder.
 */
package com.beldavex.mobile.reviews;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseScreenFragment;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.Review;
import com.beldavex.mobile.api.Venue;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SalonReviewsFragment extends BaseScreenFragment
{
    /**
     * Shown in onPreExecute and hidden in the finally block of showReviews, so it covers the whole
     * fetch.
     */
    private View           loadingStatus;
    /**
     * Set in onCreate; it stays null if the argument is not valid JSON, and then loadReviews
     * returns false and nothing is filled in.
     */
    private Venue          salon;
    /**
     * Built only in showReviews; until then it is null and the header click does nothing.
     */
    private Review         review;
    private View           beldavexReview;
    private TextView       beldavexComment;
    private HalfRatingView beldavexRating;
    private HalfRatingView averageRating;
    private TextView       averageRatingCount;

    /**
     * The JSON is stored under "Company", the same key onCreate reads back after the fragment is
     * created or restored.
     */
    public static SalonReviewsFragment newInstance(String companyJson)
    {
        SalonReviewsFragment fragment = new SalonReviewsFragment();
        Bundle args = new Bundle();
        args.putString("Company", companyJson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getScreenName()
    {
        return "SalonReviews";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            // A JSONException is swallowed here, so a malformed argument leaves salon null rather
            // than stopping the screen.
            this.salon = new Venue(new JSONObject(this.getArguments().getString("Company")));
        }
        catch (JSONException exception)
        {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_reviews, container, false);
        this.loadingStatus = view.findViewById(R.id.loading_status);
        this.beldavexReview = view.findViewById(R.id.beldavex_review);
        this.beldavexReview.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Guards against taps that arrive before the task has built the header review, or
                // when the salon had no review text.
                if (review != null)
                {
                    Intent intent = new Intent(getActivity(), TriedAndTestedActivity.class);
                    // Both objects travel as JSON strings, because the extras carry strings rather
                    // than the objects themselves.
                    intent.putExtra("Company", salon.getJson().toString());
                    intent.putExtra("Review", review.toJson().toString());
                    startActivity(intent);
                    // The transition is overridden right after startActivity, so it applies to
                    // this launch.
                    getActivity().overridePendingTransition(R.anim.slide_left_in_decelerate, R.anim.slide_left_out_decelerate);
                }
            }
        });
        this.beldavexComment = (TextView) view.findViewById(R.id.beldavex_comment);
        this.beldavexRating = (HalfRatingView) view.findViewById(R.id.beldavex_rating);
        this.averageRating = (HalfRatingView) view.findViewById(R.id.average_rating);
        this.averageRatingCount = (TextView) view.findViewById(R.id.average_rating_count);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Passing null removes the separators between review rows.
        this.getListView().setDivider(null);
        // onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
        // thread, so only the latter does network work.
        new AsyncTask<Void, Void, Boolean>()
        {
            private List<Review> reviews;

            @Override
            protected void onPreExecute()
            {
                loadingStatus.setVisibility(View.VISIBLE);
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                return this.loadReviews(params);
            }

            protected Boolean loadReviews(Void... params)
            {
                try
                {
                    // getActivity() can be null if the fragment detached while the worker thread
                    // was starting; in that case, or if the salon failed to parse, the result is
                    // false.
                    if (salon != null && getActivity() != null)
                    {
                        this.reviews = ((BaseActivity) getActivity()).getApiClient().getReviews(salon.getId(), true);
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                catch (Exception exception)
                {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                this.showReviews(result);
            }

            protected void showReviews(Boolean success)
            {
                // The task can finish after the fragment has left its activity; getString and
                // getActivity need it attached, so nothing is done then.
                if (isAdded())
                {
                    try
                    {
                        if (success)
                        {
                            // The header is filled only when the salon has its own review text;
                            // otherwise review stays null and only the list is set.
                            if (!TextUtils.isEmpty(salon.getReview()))
                            {
                                review = new Review();
                                // The id comes from the clock rather than from the server, because
                                // this review is assembled locally from the salon's fields.
                                review.setId(System.currentTimeMillis());
                                review.setTriedAndTested(true);
                                review.setComment(salon.getReview());
                                review.setRatingCleanliness(salon.getRatingCleanliness());
                                review.setRatingAtmosphere(salon.getRatingAtmosphere());
                                review.setRatingService(salon.getRatingService());
                                review.setRatingValue(salon.getRatingValue());
                                review.setRatingTreatment(salon.getRatingTreatment());
                                review.setRating(salon.getRating());
                                review.setPerks(salon.getPerks());
                                beldavexComment.setText(review.getComment());
                                beldavexRating.setRating((float) review.getRating(), 0);
                                averageRating.setRating(salon.getCustomerRating(), 0);
                                // The second argument picks the plural suffix: a count of 1 gives
                                // "", and a count of 3 gives "s".
                                averageRatingCount.setText(String.format(getString(R.string.average_from_reviews), salon.getRatingCount(), salon.getRatingCount() == 1 ? "" : "s"));
                            }
                            // The list is set even when the header was skipped, and it uses the
                            // reviews stored by loadReviews.
                            getListView().setAdapter(new ReviewAdapter(getActivity(), R.layout.review_row, this.reviews.toArray(new Review[] {})));
                        }
                    }
                    finally
                    {
                        // Runs even if building the header throws, so the spinner never stays
                        // visible after the task.
                        loadingStatus.setVisibility(View.GONE);
                    }
                }
            }

        }.execute();
    }

    /**
     * Binds each Review into a review_row layout; views are looked up once per row and kept in the
     * row's tag.
     */
    private static class ReviewAdapter extends ArrayAdapter<Review>
    {
        private final LayoutInflater inflater;

        public ReviewAdapter(Context context, int resource, Review[] objects)
        {
            super(context, resource, objects);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent)
        {
            if (row == null)
            {
                // A new row gets a holder as its tag, so recycled rows skip the findViewById
                // calls.
                row = this.inflater.inflate(R.layout.review_row, null);
                row.setTag(new ReviewViewHolder(row));
            }
            ReviewViewHolder holder = (ReviewViewHolder) row.getTag();
            Review review = this.getItem(position);
            holder.comment.setText(review.getComment());
            // With a service the title reads "name - headline"; without one it is the profile name
            // alone.
            if (review.getService() == null)
            {
                holder.title.setText(review.getProfileName());
            }
            else
            {
                holder.title.setText(String.format("%s - %s", review.getProfileName(), review.getService().getHeadline()));
            }
            holder.rating.setRating((float) review.getRating(), 0);

            // Rows are recycled, so the unresolved branch must hide the response views again, or
            // an old row's response would show on this review.
            if (review.isResolved())
            {
                holder.responseText.setText(review.getResponse());
                holder.resolvedText.setVisibility(View.VISIBLE);
                holder.resolvedImage.setVisibility(View.VISIBLE);
                holder.responseView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.resolvedText.setVisibility(View.GONE);
                holder.resolvedImage.setVisibility(View.GONE);
                holder.responseView.setVisibility(View.GONE);
            }

            return row;
        }

        /**
         * Caches the child views of one review_row so binding does not search the tree on each
         * scroll.
         */
        static class ReviewViewHolder
        {
            TextView         comment;
            TextView         title;
            HalfRatingView   rating;
            TextView         resolvedText;
            ImageView        resolvedImage;
            LinearLayout     responseView;
            TextView         responseText;

            public ReviewViewHolder(View row)
            {
                this.title = (TextView) row.findViewById(R.id.review_title);
                this.rating = (HalfRatingView) row.findViewById(R.id.review_rating);
                this.comment = (TextView) row.findViewById(R.id.review_comment);
                this.resolvedText = (TextView) row.findViewById(R.id.resolved_text);
                this.resolvedImage = (ImageView) row.findViewById(R.id.resolved_image);
                this.responseView = (LinearLayout) row.findViewById(R.id.response_view);
                this.responseText = (TextView) row.findViewById(R.id.response_text);
            }
        }
    }
}
