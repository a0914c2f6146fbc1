/*
 * Lets the user pick a whole-number rating from 1 to 5 by tapping one of five stars. One shared
 * click listener maps the tapped star's id to a value, redraws the stars and then tells the
 * registered RatingListener. setRating redraws without notifying, and getRating returns the last
 * value set by either path.
 */
package com.beldavex.mobile.reviews;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldavex.mobile.R;

public class RatingView extends LinearLayout {

    private RatingListener listener;

    private final ImageView star1;
    private final ImageView star2;
    private final ImageView star3;
    private final ImageView star4;
    private final ImageView star5;
    /**
     * The rating starts at 0, and the star images stay as the layout draws them until the first
     * setRating or tap.
     */
    private int rating;

    private View.OnClickListener starClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click from a view with any other id leaves rating unchanged, but the stars are
            // still redrawn and the listener is still called with the old value.
            switch(v.getId()) {
                case R.id.star1:
                    rating = 1;
                    break;
                case R.id.star2:
                    rating = 2;
                    break;
                case R.id.star3:
                    rating = 3;
                    break;
                case R.id.star4:
                    rating = 4;
                    break;
                case R.id.star5:
                    rating = 5;
                    break;
            }

            updateStars();
            // Only taps reach the listener; setRating changes the value silently.
            if(listener != null) {
                listener.onRatingChanged(rating);
            }
        }
    };

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Activity activity = (Activity) context;
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        layoutInflater.inflate(R.layout.view_rating, this, true);

        star1 = (ImageView) findViewById(R.id.star1);
        star1.setOnClickListener(starClickListener);

        star2 = (ImageView) findViewById(R.id.star2);
        star2.setOnClickListener(starClickListener);

        star3 = (ImageView) findViewById(R.id.star3);
        star3.setOnClickListener(starClickListener);

        star4 = (ImageView) findViewById(R.id.star4);
        star4.setOnClickListener(starClickListener);

        star5 = (ImageView) findViewById(R.id.star5);
        star5.setOnClickListener(starClickListener);
    }

    public void setListener(RatingListener listener) {
        this.listener = listener;
    }

    public void setRating(int rating) {
        this.rating = rating;
        updateStars();
    }

    public int getRating() {
        return rating;
    }

    private void updateStars() {
        // Stars fill from the left up to the rating. For 3, star1 to star3 use review_star and
        // star4 and star5 use review_unstar; 0 or below leaves all five unfilled.
        star1.setImageResource(rating > 0 ? R.drawable.review_star : R.drawable.review_unstar);
        star2.setImageResource(rating >= 2 ? R.drawable.review_star : R.drawable.review_unstar);
        star3.setImageResource(rating >= 3 ? R.drawable.review_star : R.drawable.review_unstar);
        star4.setImageResource(rating >= 4 ? R.drawable.review_star : R.drawable.review_unstar);
        star5.setImageResource(rating == 5 ? R.drawable.review_star : R.drawable.review_unstar);
    }

    /**
     * Receives each tap-driven rating, from 1 to 5.
     */
    public interface RatingListener {
        void onRatingChanged(int rating);
    }
}
