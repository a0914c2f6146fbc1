/*
 * A compound view, inflated from its own layout, that shows a delivery date and forwards taps on
 * its root to a DateClickListener. setDate stores the epoch millis and shows either the "deliver
 * today" string or the formatted date.
 */
package com.beldavex.mobile.gifting;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.R;

import java.text.SimpleDateFormat;

public class GiftingDeliveryDateView extends LinearLayout {
    private final TextView title;
    private final View root;
    private final ImageView calendarButton;
    private long date;
    private DateClickListener listener;

    public interface DateClickListener {
        void onDateClicked();
    }

    public void setListener(DateClickListener listener) {
        this.listener = listener;
    }

    public GiftingDeliveryDateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ((Activity)context).getLayoutInflater().inflate(R.layout.view_gifting_delivery_date, this, true);

        root = findViewById(R.id.root);
        root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps made before setListener is called are ignored.
                if (listener != null) {
                    listener.onDateClicked();
                }
            }
        });

        title = (TextView)findViewById(R.id.title);

        calendarButton = (ImageView)findViewById(R.id.calendar_button);
    }

    /**
     * Returns 0 until setDate has been called.
     */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
        // isToday compares against the device's current day, so any time on today shows the fixed
        // string; other days use the pattern below, giving abbreviated weekday, two-digit day,
        // abbreviated month and four-digit year in the default locale.
        if (DateUtils.isToday(date)) {
            title.setText(R.string.deliver_today);
        }
        else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd MMM yyyy");
            title.setText(dateFormat.format(date));
        }
    }
}
