/*
 * Shows a read-only five-star rating that can land on half stars, with an optional review-count
 * label beside it. The constructor inflates the layout and reads XML attributes for the three star
 * drawables, the label size and whether the label shows. setRating then stores the value, fills
 * the label and redraws the stars from the stored drawables.
 */
package com.beldavex.mobile.reviews;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.R;

public class HalfRatingView extends LinearLayout {
    private final ImageView star1;
    private final ImageView star2;
    private final ImageView star3;
    private final ImageView star4;
    private final ImageView star5;
    private final TextView countText;

    /**
     * These are the defaults used when the XML sets no drawable; the constructor overwrites them
     * from the attributes.
     */
    private int fullStarRes = R.drawable.rating_full_pink;
    private int halfStarRes = R.drawable.rating_half_pink;
    private int emptyStarRes = R.drawable.rating_off;
    private float rating;

    private float countTextSize;
    private boolean showCount;

    public HalfRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view must be created with an Activity context, because any other Context fails this
        // cast with a ClassCastException.
        Activity activity = (Activity) context;
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        layoutInflater.inflate(R.layout.view_half_rating, this, true);

        star1 = (ImageView) findViewById(R.id.star1);
        star2 = (ImageView) findViewById(R.id.star2);
        star3 = (ImageView) findViewById(R.id.star3);
        star4 = (ImageView) findViewById(R.id.star4);
        star5 = (ImageView) findViewById(R.id.star5);
        countText = (TextView) findViewById(R.id.count);

        showCount = true;

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.HalfRatingView);

        //determine xml attributes
        if(styledAttributes != null) {
            // Indices 0–4 must follow the attribute order in
            // R.styleable.HalfRatingView; a reorder there silently swaps drawables,
            // size and flag.
            fullStarRes = styledAttributes.getResourceId(1, R.drawable.rating_full_pink);
            halfStarRes = styledAttributes.getResourceId(2, R.drawable.rating_half_pink);
            emptyStarRes = styledAttributes.getResourceId(3, R.drawable.rating_off);
            countTextSize = styledAttributes.getDimensionPixelSize(0,
                    getResources().getDimensionPixelSize(R.dimen.dp14));
            showCount = styledAttributes.getBoolean(4, true);
            styledAttributes.recycle();
        }

        // countTextSize stays 0 if no attributes were read, and then the label keeps the size from
        // the layout; COMPLEX_UNIT_PX is used because the attribute was read as a pixel size.
        if(countTextSize > 0) countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countTextSize);
        if(!showCount) countText.setVisibility(View.GONE);
    }

    public void setRating(float rating, int count) {
        this.rating = rating;
        // The last format argument is a plural suffix: a count of 1 passes an empty string, and
        // any other count, 0 included, passes "s". The label is left untouched when showCount is
        // false.
        if(showCount) countText.setText(String.format(getContext().getString(R.string.rating_count_format), count, count == 1 ? "" : "s"));
        updateStars();
    }

    private void updateStars() {
        // Each star is half only in a narrow band around its half point, full above that band and
        // otherwise empty. For 2.5, star1 and star2 are full, star3 is half (2.4 < 2.5 < 2.6) and
        // star4 and star5 are empty. For 1.0 only star1 is full, since star2 needs more than 1.4.
        star1.setImageResource(rating > 0 ? rating < .6 ? halfStarRes : fullStarRes : emptyStarRes);
        star2.setImageResource(rating > 1.4 ? rating < 1.6 ? halfStarRes : fullStarRes : emptyStarRes);
        star3.setImageResource(rating > 2.4 ? rating < 2.6 ? halfStarRes : fullStarRes : emptyStarRes);
        star4.setImageResource(rating > 3.4 ? rating < 3.6 ? halfStarRes : fullStarRes : emptyStarRes);
        star5.setImageResource(rating > 4.4 ? rating < 4.6 ? halfStarRes : fullStarRes : emptyStarRes);
    }


}
