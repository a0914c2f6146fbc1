/*
 * A list row for one booking. It holds the booking and binds the company logo, service headline,
 * company name and suburb, an appointment label, the duration and an optional rating into
 * BookingViewHolder. booking.isInPast() picks one of two shapes: past bookings show a full date
 * and their review rating, and upcoming ones show the booking's own date-time label plus a pickup
 * icon when products are attached. BookingsFragment reads the booking back through getBooking when
 * a row is tapped.
 */
package com.beldavex.mobile.booking;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavex.mobile.R;
import com.beldavex.mobile.api.Review;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.Booking;
import com.beldavex.mobile.model.District;
import com.beldavex.mobile.model.Service;
import com.beldavex.mobile.reviews.HalfRatingView;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.threeten.bp.format.DateTimeFormatter;

public class BookingItem extends AbstractItem<BookingItem, BookingItem.BookingViewHolder> {

    private final Context context;
    private final Booking booking;

    public BookingItem(Context context, Booking booking) {
        this.context = context;
        this.booking = booking;
    }

    @Override
    public BookingViewHolder getViewHolder(View v) {
        return new BookingViewHolder(v);
    }

    @Override
    public void bindView(BookingViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        // The logo is requested as a square that is R.dimen.dp60 pixels on each side.
        int logoSize = context.getResources().getDimensionPixelSize(R.dimen.dp60);

        Service service = booking.getService();

        // A null or empty logo URL skips the image request entirely.
        if (!TextUtils.isEmpty(booking.getCompany().getLogoUrl())) {
            Picasso.with(context)
                    .load(ThumbnailUrls.buildPlainUrl(booking.getCompany().getLogoUrl(), logoSize, logoSize))
                    .into(holder.companyLogo);
        } else {
            Picasso.with(context).cancelRequest(holder.companyLogo);
            holder.companyLogo.setImageDrawable(null);
        }

        holder.serviceHeadline.setText(service.getHeadline());
        holder.companyName.setText(booking.getCompany().getName());

        District district = booking.getCompany().getDistrict();
        // The suburb text is cleared when the company has no district.
        if (district != null) {
            holder.companySuburb.setText(district.getName());
        } else {
            holder.companySuburb.setText(null);
        }

        if (booking.isInPast()) {
            holder.pickupImage.setVisibility(View.GONE);

            // Past bookings show the weekday, day, abbreviated month and year.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE d MMM yyyy");
            holder.appointmentTime.setText(booking.getAppointmentDateTime().format(formatter));

            Review review = booking.getReview();
            // A past booking with no review hides the rating view rather than showing an empty
            // rating.
            if (review != null) {
                holder.ratingView.setVisibility(View.VISIBLE);
                holder.ratingView.setRating((float)review.getRating(), 0);
            } else {
                holder.ratingView.setVisibility(View.GONE);
            }
        } else {
            // The pickup icon appears only for upcoming bookings that have products.
            holder.pickupImage.setVisibility(booking.hasProducts() ? View.VISIBLE : View.GONE);

            holder.appointmentTime.setText(booking.getDateTimeLabel());

            // Upcoming bookings never show a rating.
            holder.ratingView.setVisibility(View.GONE);
        }

        // A duration of 0 shows the duration_unknown string. Any other value is put into
        // duration_mins, so 45 fills that string with 45.
        if (booking.getDuration() == 0) {
            holder.durationText.setText(R.string.duration_unknown);
        } else {
            holder.durationText.setText(context.getString(R.string.duration_mins, booking.getDuration()));
        }
    }

    /**
     * BookingsFragment's click handler uses this to get the id of the booking whose detail it
     * opens.
     */
    public Booking getBooking() {
        return booking;
    }

    @Override
    public int getType() {
        return R.id.booking_item_type;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.row_booking_item;
    }

    /**
     * Each child view is looked up once per row view. row_booking_item must contain all eight ids,
     * with company_logo as a CircleImageView and appointment_rating as a HalfRatingView, or the
     * casts fail.
     */
    protected static class BookingViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView companyLogo;
        public TextView serviceHeadline;
        public ImageView pickupImage;
        public TextView companyName;
        public TextView companySuburb;
        public TextView appointmentTime;
        public TextView durationText;
        public HalfRatingView ratingView;

        public BookingViewHolder(View itemView) {
            super(itemView);

            this.companyLogo = (CircleImageView) itemView.findViewById(R.id.company_logo);
            this.serviceHeadline = (TextView) itemView.findViewById(R.id.service_headline);
            this.pickupImage = (ImageView) itemView.findViewById(R.id.product_pickup_image);
            this.companyName = (TextView) itemView.findViewById(R.id.company_name);
            this.companySuburb  = (TextView) itemView.findViewById(R.id.company_suburb);
            this.appointmentTime = (TextView) itemView.findViewById(R.id.appointment_time);
            this.durationText = (TextView) itemView.findViewById(R.id.appointment_duration);
            this.ratingView = (HalfRatingView) itemView.findViewById(R.id.appointment_rating);
        }
    }

}
