/*
 * Shows the detail screen for one salon. The salon id and a flag that opens the services screen
 * are read from arguments, the view tree is built, and the salon is loaded by a background task
 * once the activity exists. On success, showSalon fills the header and then calls the update
 * methods in turn; all of them read the shared salon field, which stays null until loading
 * succeeds. Travel time comes from a second background task once a device location is known. The
 * MapView's lifecycle callbacks are forwarded from the fragment's own.
 */
package com.beldavex.mobile.salons;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.Museo300TextView;
import com.beldavex.mobile.Museo500TextView;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.api.Review;
import com.beldavex.mobile.api.Stylist;
import com.beldavex.mobile.api.Venue;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.location.LocationTracker;
import com.beldavex.mobile.model.Salon;
import com.beldavex.mobile.reviews.HalfRatingView;
import com.beldavex.mobile.reviews.ReviewsActivity;
import com.beldavex.mobile.stylist.StylistActivity;
import com.beldavex.mobile.weave.WeaveActivity;
import com.squareup.picasso.Picasso;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.intercom.android.sdk.Intercom;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class SalonDetailFragment extends BaseFragment {
    private Handler handler = new Handler();
    /**
     * Null until LoadSalonTask.loadSalon succeeds. It is assigned on the background thread and
     * then read on the main thread by showSalon, the update methods, the adapters and the click
     * listeners.
     */
    private Salon salon;
    private int salonId;
    /**
     * When true, the services screen opens once, right after the first successful load, and the
     * flag is then cleared.
     */
    private boolean menuRequested;
    /**
     * Ensures the "Salon - View" event is sent at most once per fragment instance, even if
     * showSalon runs again.
     */
    private boolean viewTracked;

    private ImageView headerImage;
    private ImageView headerSalonLogo;
    private TextView salonName;
    private HalfRatingView salonRating;
    private View addressLayout;
    private View travelTimeLayout;
    private TextView salonAddress;
    private TextView travelTimeLabel;
    private TextView salonAvailability;

    private View hoursCollapsed;
    private View hoursExpanded;
    private LinearLayout hoursContainer;
    private TextView hoursTodayStatus;
    private TextView hoursTodayHours;
    private TextView hoursTomorrowHours;
    private View photoLayout;
    private ViewPager photoPager;
    private CircleIndicator photoPagerIndicator;

    private TextView salonDescription;
    private View stylistsLayout;
    private RecyclerView stylistsRecycler;
    private LinearLayoutManager stylistsLayoutManager;

    private View mapLayout;
    private MapView mapView;

    private View reviewLayout;
    private TextView reviewAuthor;
    private TextView reviewComment;
    private HalfRatingView reviewRating;
    private LinearLayout reviewResponseView;
    private TextView reviewResponseText;
    private TextView reviewResolvedText;
    private ImageView reviewResolvedImage;

    private View categoryBox;
    private TextView categoryCount;
    private TextView categoryLabel;
    private View serviceBox;
    private TextView serviceCount;
    private TextView serviceLabel;
    private Button categoryServiceButton;

    private RelativeLayout chatLayout;
    private TextView chatTopLabel;
    private TextView chatBottomLabel;

    private Button findAppointmentButton;

    /**
     * The keys "SalonId" and "Menu" written here are the ones onCreate reads back, so the two
     * methods must change together.
     */
    public static SalonDetailFragment newInstance(int salonId, boolean menuRequested) {
        SalonDetailFragment fragment = new SalonDetailFragment();

        Bundle args = new Bundle();
        args.putInt("SalonId", salonId);
        args.putBoolean("Menu", menuRequested);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the arguments bundle set by newInstance; a fragment built without it gets null
        // from getArguments() here.
        salonId = getArguments().getInt("SalonId");
        menuRequested = getArguments().getBoolean("Menu");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_salon_detail_ex, container, false);

        // progressView is inherited from BaseFragment; showSalon calls hideProgress after every
        // load attempt that finishes while the fragment is added.
        progressView = view.findViewById(R.id.loading_overlay);
        headerImage = (ImageView) view.findViewById(R.id.header_image);
        headerSalonLogo = (ImageView) view.findViewById(R.id.header_salon_logo);
        salonName = (TextView) view.findViewById(R.id.salon_name);
        salonRating = (HalfRatingView)view.findViewById(R.id.salon_rating);
        // A rating tap opens ReviewsActivity with the salon JSON as a string in the "Company"
        // extra, slides the screen in, and logs "Salon - Rating".
        salonRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ReviewsActivity.class);
                intent.putExtra("Company", salon.getJson().toString());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_left_in_decelerate, R.anim.slide_left_out_decelerate);

                trackEvent("Salon - Rating", salon.getAnalyticsProperties());
            }
        });
        addressLayout = view.findViewById(R.id.address_layout);
        // Tapping the address re-runs updateMap, which centers the map camera on the salon again.
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateMap();
            }
        });
        travelTimeLayout = view.findViewById(R.id.travel_time_layout);
        // Does the same as the address tap, so either row recenters the map.
        travelTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateMap();
            }
        });
        salonAddress = (TextView) view.findViewById(R.id.salon_address);
        travelTimeLabel = (TextView) view.findViewById(R.id.travel_time_label);
        hoursCollapsed = view.findViewById(R.id.hours_collapsed);
        // The collapsed and expanded hours views are toggled as a pair, so exactly one of them is
        // visible after either tap.
        hoursCollapsed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandHours();
            }
        });
        hoursExpanded = view.findViewById(R.id.hours_expanded);
        hoursExpanded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseHours();
            }
        });
        hoursContainer = (LinearLayout) view.findViewById(R.id.hours_container);
        hoursTodayStatus = (TextView) view.findViewById(R.id.hours_today_status);
        hoursTodayHours = (TextView) view.findViewById(R.id.hours_today_hours);
        hoursTomorrowHours = (TextView)view.findViewById(R.id.hours_tomorrow_hours);
        salonAvailability = (TextView) view.findViewById(R.id.salon_availability);
        // Opens WeaveActivity with a filter of the form {"Salons":[salon JSON]}. Any exception
        // while building the filter or starting the activity is caught, and the tap then has no
        // effect.
        salonAvailability.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(getActivity(), WeaveActivity.class);
                    JSONObject filter = new JSONObject();
                    JSONArray salons = new JSONArray();
                    salons.put(salon.getJson());
                    filter.put("Salons", salons);
                    intent.putExtra("Filters", filter.toString());
                    startActivity(intent);
                }
                catch (Exception ex) {
                }
            }
        });
        photoLayout = view.findViewById(R.id.photo_layout);
        photoPager = (ViewPager) view.findViewById(R.id.photo_pager);
        photoPagerIndicator = (CircleIndicator) view.findViewById(R.id.photo_pager_indicator);
        salonDescription = (TextView) view.findViewById(R.id.salon_description);
        stylistsLayout = view.findViewById(R.id.stylists_layout);
        stylistsRecycler = (RecyclerView) view.findViewById(R.id.stylists);
        // The list's own size does not depend on its contents, so RecyclerView can skip relayout
        // when items change. The list scrolls horizontally.
        stylistsRecycler.setHasFixedSize(true);
        stylistsLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        stylistsRecycler.setLayoutManager(stylistsLayoutManager);
        mapLayout = view.findViewById(R.id.map_layout);
        mapView = (MapView)view.findViewById(R.id.map_view);
        // MapView does not follow the fragment lifecycle on its own. onCreate must be forwarded
        // with the saved state before the view is used, and the other callbacks are forwarded
        // further down.
        mapView.onCreate(savedInstanceState);
        // Initializing the Maps SDK here lets updateMap build the pin icon through
        // BitmapDescriptorFactory.
        MapsInitializer.initialize(getActivity());
        reviewLayout = view.findViewById(R.id.review_layout);
        // Opens the same ReviewsActivity as the rating tap, but without the slide animation and
        // without logging an event.
        reviewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ReviewsActivity.class);
                intent.putExtra("Company", salon.getJson().toString());
                startActivity(intent);
            }
        });
        reviewAuthor = (TextView) view.findViewById(R.id.review_author);
        reviewComment = (TextView) view.findViewById(R.id.review_comment);
        reviewRating = (HalfRatingView) view.findViewById(R.id.review_rating);
        reviewResponseView = (LinearLayout)view.findViewById(R.id.review_response_view);
        reviewResponseText = (TextView)view.findViewById(R.id.review_response_text);
        reviewResolvedText = (TextView)view.findViewById(R.id.review_resolved_text);
        reviewResolvedImage = (ImageView)view.findViewById(R.id.review_resolved_image);
        categoryBox = view.findViewById(R.id.category_box);
        categoryCount = (TextView)view.findViewById(R.id.category_count);
        categoryLabel = (TextView)view.findViewById(R.id.category_label);
        serviceBox = view.findViewById(R.id.service_box);
        serviceCount = (TextView)view.findViewById(R.id.service_count);
        serviceLabel = (TextView)view.findViewById(R.id.service_label);
        categoryServiceButton = (Button) view.findViewById(R.id.category_service_button);
        // Opens SalonServicesActivity with the salon JSON, the same way the menu flag does in
        // showSalon, and logs "Salon - Services".
        categoryServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SalonServicesActivity.class);
                intent.putExtra("Company", salon.getJson().toString());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_left_in_decelerate, R.anim.slide_left_out_decelerate);

                trackEvent("Salon - Services", salon.getAnalyticsProperties());
            }
        });
        chatLayout = (RelativeLayout) view.findViewById(R.id.chat_layout);
        // Opens the Intercom messenger whether or not the team is online; updateChatStatus changes
        // only the look of this row.
        chatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intercom.client().displayMessenger();

                trackEvent("Salon - Chat", salon.getAnalyticsProperties());
            }
        });
        chatTopLabel = (TextView)view.findViewById(R.id.chat_top_label);
        chatBottomLabel = (TextView)view.findViewById(R.id.chat_bottom_label);
        findAppointmentButton = (Button) view.findViewById(R.id.find_appointment_button);
        // Unlike the availability tap, this filter also carries the salon's region id, and
        // "Context" is set to 3. A tap before the salon has loaded does nothing because of the
        // null check.
        findAppointmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (salon != null) {
                        Intent intent = new Intent(getActivity(), WeaveActivity.class);
                        JSONObject filter = new JSONObject();
                        filter.put("RegionId", salon.getRegion().getId());
                        JSONArray salons = new JSONArray();
                        salons.put(salon.getJson());
                        filter.put("Salons", salons);
                        intent.putExtra("Filters", filter.toString());
                        intent.putExtra("Context", 3);
                        startActivity(intent);
                    }
                }
                catch (Exception ex) {
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts once the activity exists, because loadSalon casts getActivity() to
        // BaseActivity to reach the API client.
        new LoadSalonTask().execute(new Void[0]);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarding onResume lets the MapView resume drawing. onPause below is forwarded before
        // super, mirroring this order.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Destroys the map together with the view. A recreated view gets a new MapView, which goes
        // through onCreate in onCreateView again.
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Chooses the online or offline background and the matching pair of labels, based on
     * AppUtils.isOpenNow().
     */
    private void updateChatStatus() {
        if (AppUtils.isOpenNow()) {
            chatLayout.setBackgroundResource(R.drawable.weave_chat_online);
            chatTopLabel.setText(R.string.got_a_question);
            chatBottomLabel.setText(R.string.chat_with_the_team);
        }
        else {
            chatLayout.setBackgroundResource(R.drawable.weave_chat_offline);
            chatTopLabel.setText(R.string.were_getting_some);
            chatBottomLabel.setText(R.string.leave_us_a_message);
        }
    }

    /**
     * Fills the category and service boxes. A count of exactly 1 picks the singular label, and any
     * other value, including 0, picks the plural; for example, 0 services reads "services".
     */
    private void updateReviewCounts() {
        // Concatenating with "" turns the int into text; passing the int directly to setText would
        // be read as a string resource id.
        categoryCount.setText("" + salon.getCategoryCount());
        categoryLabel.setText(salon.getCategoryCount() == 1 ? R.string.category : R.string.categories);
        serviceCount.setText("" + salon.getServiceCount());
        serviceLabel.setText(salon.getServiceCount() == 1 ? R.string.service : R.string.services);
    }

    private void updateReview() {
        // Hides the review section when the list is null or empty; otherwise only the first review
        // is shown.
        if (salon.getReviews() == null || salon.getReviews().isEmpty()) {
            reviewLayout.setVisibility(View.GONE);
        }
        else {
            Review review = (Review) salon.getReviews().get(0);
            reviewLayout.setVisibility(View.VISIBLE);
            // The service_says format string receives the reviewer's profile name as its argument.
            reviewAuthor.setText(String.format(getString(R.string.service_says), review.getProfileName()));
            reviewComment.setText(review.getComment().trim());
            reviewRating.setRating((float) review.getRating(), 0);

            // A resolved review shows the response text together with the resolved label and icon.
            // Any other review hides all three.
            if (review.isResolved()) {
                reviewResponseText.setText(review.getResponse());
                reviewResolvedText.setVisibility(View.VISIBLE);
                reviewResolvedImage.setVisibility(View.VISIBLE);
                reviewResponseView.setVisibility(View.VISIBLE);
            }
            else {
                reviewResolvedText.setVisibility(View.GONE);
                reviewResolvedImage.setVisibility(View.GONE);
                reviewResponseView.setVisibility(View.GONE);
            }
        }
    }

    private void updateDescription() {
        salonDescription.setText(salon.getDescription());
    }

    private void updateStylists() {
        // With no employees, the stylist section is hidden. Otherwise every row shares one click
        // listener, which reads the Stylist from the tapped view's tag.
        if (!salon.hasEmployees()) {
            stylistsLayout.setVisibility(View.GONE);
        }
        else {
            stylistsRecycler.setAdapter(new StylistAdapter(getActivity(), salon.getEmployees(), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), StylistActivity.class);
                    // The tag is the Stylist that StylistAdapter.onBindViewHolder set on this
                    // row's item view.
                    intent.putExtra("StylistId", ((Stylist)view.getTag()).getId());
                    startActivity(intent);
                }
            }));
        }
    }

    private void updatePhotos() {
        // The pager is shown only when the gallery list is non-null and non-empty; otherwise the
        // whole photo block is hidden.
        if (salon.galleryImages() != null && !salon.galleryImages().isEmpty()) {
            photoLayout.setVisibility(View.VISIBLE);
            // Pages are fragments nested inside this fragment, so they need the child fragment
            // manager.
            photoPager.setAdapter(new PhotoPagerAdapter(getChildFragmentManager()));
            photoPager.setPageMargin(0);
            // Padding of dp24 on each side with clipToPadding off lets the edges of neighbouring
            // pages show beside the current one, while the margin between pages stays 0.
            int pageMargin = getResources().getDimensionPixelSize(R.dimen.dp24);
            photoPager.setClipToPadding(false);
            photoPager.setPadding(pageMargin, 0, pageMargin, 0);
            // The indicator is bound after the adapter is set, so it can read the page count.
            photoPagerIndicator.setViewPager(photoPager);
        }
        else {
            photoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the full-screen viewer over the salon's gallery at the tapped photo.
     */
    void openPhotoViewer(String url) {
        // Sends the whole gallery plus the position of the tapped URL. If the URL is not in the
        // list, indexOf yields -1 as SelectedIndex.
        List<String> images = salon.galleryImages();
        Intent intent = new Intent(getActivity(), PhotoViewerActivity.class);
        intent.putExtra("Images", images.toArray(new String[0]));
        intent.putExtra("SelectedIndex", images.indexOf(url));
        startActivity(intent);
    }

    private void updateHours() {
        Venue.OpeningHours hours = null;
        // "h:mma" renders, for example, 9:30 in the morning as "9:30AM", which is lowercased below
        // to "9:30am". AM/PM markers follow the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("h:mma", Locale.getDefault());
        // The calendar uses the device's clock and time zone. It is reused and changed by every
        // branch below, but only its hour and minute fields are set.
        Calendar calendar = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK counts Sunday as 1 through Saturday as 7, and each entry of
        // salon.getHours() is matched against that value through getCalendarDay.
        int calendarDay = calendar.get(Calendar.DAY_OF_WEEK);
        // The first entry for today wins. Without one, the today status and hours labels keep
        // whatever text they had.
        for (Venue.OpeningHours hours1 : salon.getHours()) {
            if (hours1.getCalendarDay() == calendarDay) {
                hours = hours1;
                break;
            }
        }

        // Today
        if (hours != null) {
            // Counts minutes since midnight, in the same unit as getOpenMinute and getCloseMinute;
            // for example, 14:05 gives 14*60+5 = 845.
            long now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            // A day marked not open shows only the closed status, and the today hours label is
            // left untouched.
            if (!hours.isOpen()) {
                hoursTodayStatus.setText(R.string.closed_u);
            } else if (now < hours.getOpenMinute()) {
                // Before opening, the status reads "opens" and the time comes from openMinute; for
                // example, 540 gives hour 9 and minute 0, shown as "at 9:00am".
                hoursTodayStatus.setText(R.string.opens);
                calendar.set(Calendar.HOUR_OF_DAY, hours.getOpenMinute() / 60);
                calendar.set(Calendar.MINUTE, hours.getOpenMinute() % 60);
                long when = calendar.getTimeInMillis();
                hoursTodayHours.setText(String.format("at %s", sdf.format(when).toLowerCase()));
            } else if (now > hours.getCloseMinute()) {
                // Only minutes strictly past the close minute count as closed. With a close minute
                // of 1080, 18:00 still falls in the open-now branch, and 18:01 lands here.
                hoursTodayStatus.setText(R.string.closed);
                calendar.set(Calendar.HOUR_OF_DAY, hours.getCloseMinute() / 60);
                calendar.set(Calendar.MINUTE, hours.getCloseMinute() % 60);
                long when = calendar.getTimeInMillis();
                hoursTodayHours.setText(String.format("at %s", sdf.format(when).toLowerCase()));
            } else {
                // Within the open window, both ends are formatted from the same calendar. For
                // example, 540 and 1080 give "9:00am - 6:00pm".
                hoursTodayStatus.setText(R.string.open_now);
                calendar.set(Calendar.HOUR_OF_DAY, hours.getOpenMinute() / 60);
                calendar.set(Calendar.MINUTE, hours.getOpenMinute() % 60);
                long from = calendar.getTimeInMillis();
                calendar.set(Calendar.HOUR_OF_DAY, hours.getCloseMinute() / 60);
                calendar.set(Calendar.MINUTE, hours.getCloseMinute() % 60);
                long to = calendar.getTimeInMillis();
                hoursTodayHours.setText(
                        String.format("%s - %s", sdf.format(from).toLowerCase(), sdf.format(to).toLowerCase()));
            }
        }

        // Tomorrow
        hours = null;
        // Wraps Saturday (7) to Sunday (1); any other day just adds one.
        int tomorrowCalendarDay = calendarDay == 7 ? 1 : calendarDay + 1;
        for (Venue.OpeningHours hours1 : salon.getHours()) {
            if (hours1.getCalendarDay() == tomorrowCalendarDay) {
                hours = hours1;
                break;
            }
        }

        // With no entry for tomorrow, the tomorrow label is left as it was.
        if (hours != null) {
            if (hours.isOpen()) {
                // The calendar still holds today's date, which does not matter because only the
                // hour and minute reach the formatted text.
                calendar.set(Calendar.HOUR_OF_DAY, hours.getOpenMinute() / 60);
                calendar.set(Calendar.MINUTE, hours.getOpenMinute() % 60);
                long from = calendar.getTimeInMillis();
                calendar.set(Calendar.HOUR_OF_DAY, hours.getCloseMinute() / 60);
                calendar.set(Calendar.MINUTE, hours.getCloseMinute() % 60);
                long to = calendar.getTimeInMillis();
                hoursTomorrowHours.setText(
                        String.format("%s - %s", sdf.format(from).toLowerCase(), sdf.format(to).toLowerCase()));
            } else {
                hoursTomorrowHours.setText(R.string.closed);
            }
        }

        // All
        LocalDate date = ZonedDateTime.now(salon.getZoneId()).toLocalDate();
        // The week list starts at today's weekday and walks seven days, wrapping 7 to 1. date
        // advances in step to give each row its day name. date comes from the salon's zone, while
        // weekday comes from the device calendar.
        int weekday = calendarDay;
        for (int i = 0; i < 7; i++) {
            // Each weekday adds at most one row, from its first matching entry; a weekday with no
            // entry adds no row.
            for (Venue.OpeningHours hours1 : salon.getHours()) {
                if (hours1.getCalendarDay() == weekday) {
                    TextView dayLabel;
                    // Today's row uses Museo500TextView and the other days use Museo300TextView,
                    // which sets today apart.
                    if (weekday == calendarDay) {
                        dayLabel = new Museo500TextView(getActivity());
                    } else {
                        dayLabel = new Museo300TextView(getActivity());
                    }
                    dayLabel.setTextColor(getResources().getColor(R.color.beldavex_gray34));
                    // The dimension is already converted to pixels, so the size is set in px to
                    // avoid scaling it a second time.
                    dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dp14));
                    // "EEEE" gives the full day name, such as "Monday", for the date that matches
                    // this weekday.
                    dayLabel.setText(date.format(DateTimeFormatter.ofPattern("EEEE")));

                    TextView hoursLabel = new Museo300TextView(getActivity());
                    hoursLabel.setTextColor(getResources().getColor(R.color.beldavex_gray57));
                    hoursLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dp14));
                    if (hours1.isOpen()) {
                        // LocalDate.atTime accepts hours from 0 to 23 only, so the minute values
                        // must be below 1440. For example, 570 becomes 9 and 30, shown as
                        // "9:30am".
                        LocalDateTime from = date.atTime(hours1.getOpenMinute() / 60, hours1.getOpenMinute() % 60);
                        LocalDateTime to = date.atTime(hours1.getCloseMinute() / 60, hours1.getCloseMinute() % 60);
                        hoursLabel.setText(String.format(
                                "%s - %s",
                                from.format(DateTimeFormatter.ofPattern("h:mma")).toLowerCase(),
                                to.format(DateTimeFormatter.ofPattern("h:mma")).toLowerCase()));
                    } else {
                        hoursLabel.setText(R.string.closed_u);
                    }

                    // Each day becomes a horizontal row appended to hoursContainer, which holds
                    // the day label and then the hours label.
                    LinearLayout linearLayout = new LinearLayout(getActivity());
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams hoursParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    hoursContainer.addView(linearLayout, hoursParams);

                    // The day column has a fixed width of dp100, so the hours column lines up
                    // across rows. The left margin is dp54 and the top margin is dp14.
                    LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.dp100), ViewGroup.LayoutParams.WRAP_CONTENT);
                    dayParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dp54), getResources().getDimensionPixelSize(R.dimen.dp14), 0, 0);
                    linearLayout.addView(dayLabel, dayParams);

                    LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    timeParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.dp14), getResources().getDimensionPixelSize(R.dimen.dp14), 0);
                    linearLayout.addView(hoursLabel, timeParams);
                    // Stops at the first match, so a duplicate entry for the same weekday never
                    // adds a second row.
                    break;
                }
            }

            // date advances even when no row was added, which keeps it aligned with weekday.
            date = date.plusDays(1);
            if (weekday == 7) {
                weekday = 1;
            } else {
                weekday++;
            }
        }
    }

    private void updateTravelTime() {
        // Uses the last known location when there is one; otherwise it asks for a single fix and
        // fetches the travel time when that arrives.
        Location location = LocationTracker.getInstance(getActivity()).getLastLocation(false);
        if (location == null) {
            LocationTracker.getInstance(getActivity()).requestSingleLocation(new LocationTracker.LocationCallback() {
                @Override
                public void onLocation(Location location) {
                    fetchTravelTime(location);
                }
            });
        } else {
            fetchTravelTime(location);
        }
    }

    private void fetchTravelTime(final Location location) {
        // With a null location nothing is fetched, and the travel label stays hidden as showSalon
        // left it.
        if (location != null) {
            // This AsyncTask is raw. execute is given a Void[], and that array reaches
            // doInBackground as-is, so the cast to Void[] holds. onPostExecute runs on the main
            // thread with computeDuration's Boolean.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    return computeDuration((Void[])objects);
                }

                @Override
                protected void onPostExecute(Object result) {
                    showDuration((Boolean)result);
                }

                // Written by computeDuration on the background thread and read by showDuration
                // only when the call reported success.
                private JSONObject result;

                protected Boolean computeDuration(Void... params) {
                    try {
                        LatLng origin = new LatLng(location.getLatitude(), location.getLongitude());
                        LatLng destination = new LatLng(salon.getLatitude(), salon.getLongitude());

                        // Any exception here, including one from the API call, turns into false,
                        // and showDuration then shows nothing.
                        result = ((BaseActivity) getActivity()).getApiClient().getDistance(origin, destination);
                        return true;
                    } catch (Exception ex) {
                        return false;
                    }
                }

                protected void showDuration(Boolean success) {
                    // isAdded keeps a result that arrives after the fragment has left its activity
                    // from touching the views.
                    if (success && isAdded()) {
                        // Walks rows[0].elements[0], needs its "status" to be "OK", and then takes
                        // duration.text. A missing or empty level at any step leaves the label
                        // hidden.
                        JSONArray rows = result.optJSONArray("rows");
                        if (rows != null && rows.length() > 0) {
                            rows = rows.optJSONObject(0).optJSONArray("elements");
                            if (rows != null && rows.length() > 0) {
                                JSONObject jobj = rows.optJSONObject(0);
                                if (jobj != null && jobj.optString("status").equals("OK")) {
                                    jobj = jobj.optJSONObject("duration");
                                    if (jobj != null) {
                                        travelTimeLabel.setText(jobj.optString("text"));
                                        travelTimeLabel.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }
            }.execute(new Void[0]);
        }
    }

    private void updateMap() {
        // Coordinates of exactly 0,0 are treated as having no location, so the map section is
        // hidden.
        if (salon.getLatitude() == 0 && salon.getLongitude() == 0) {
            mapLayout.setVisibility(View.GONE);
        }
        else {
            mapLayout.setVisibility(View.VISIBLE);
            // The callback runs once the map is ready. It moves the camera to the salon without
            // changing zoom and adds a pin titled with the salon name.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    LatLng latLng = new LatLng(salon.getLatitude(), salon.getLongitude());
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                    googleMap.addMarker(
                            new MarkerOptions()
                                    .position(latLng)
                                    .title(salon.getName())
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)));
                }
            });
        }
    }

    /**
     * expandHours and collapseHours keep exactly one of the two hours views visible.
     */
    private void expandHours() {
        hoursCollapsed.setVisibility(View.GONE);
        hoursExpanded.setVisibility(View.VISIBLE);
    }

    private void collapseHours() {
        hoursCollapsed.setVisibility(View.VISIBLE);
        hoursExpanded.setVisibility(View.GONE);
    }

    /**
     * Loads the salon in doInBackground and fills the screen in onPostExecute. It is started in
     * onActivityCreated with an empty Void[], which the cast in doInBackground relies on.
     */
    class LoadSalonTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return loadSalon((Void[])objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            showSalon((Boolean)result);
        }

        /**
         * Set only when the API throws ApiException. Other failures are logged and leave it empty,
         * so no dialog appears.
         */
        private String errorMessage;

        protected Boolean loadSalon(Void... params)
        {
            try {
                // With no activity or no API client, the method returns false and leaves no
                // message, so the screen only hides the progress view.
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null) {
                    CachedApi api = activity.getApiClient();
                    if (api != null) {
                        // Wraps the company response's JSON in the Salon model. This is the only
                        // place that assigns the shared salon field.
                        salon = new Salon(api.getCompany(salonId).getJson());
                        return true;
                    }
                }
            } catch (ApiException apiEx) {
                errorMessage = apiEx.getMessage();
            } catch (Exception ex) {
                AppUtils.logException(getActivity(), ex);
            }
            return false;
        }

        protected void showSalon(Boolean success) {
            // Once the fragment is no longer added, nothing runs, including hideProgress.
            if (isAdded()) {
                try {
                    if (success) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        // The screen width in pixels sets the header thumbnail's width, with a
                        // fixed height of dp166.
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int height = getResources().getDimensionPixelSize(R.dimen.dp166);
                        // The header image loads only when the gallery URL is non-empty; the logo
                        // below is requested either way, as a dp86 square.
                        if (!TextUtils.isEmpty(salon.getGalleryUrlOrDefault())) {
                            Picasso.with(getActivity())
                                    .load(ThumbnailUrls.buildUrl(salon.getGalleryUrlOrDefault(), metrics.widthPixels, height))
                                    .into(headerImage);
                        }

                        int logoSize = getResources().getDimensionPixelSize(R.dimen.dp86);
                        Picasso.with(getActivity())
                                .load(ThumbnailUrls.buildUrl(salon.getLogoUrl(), logoSize, logoSize))
                                .into(headerSalonLogo);

                        salonName.setText(salon.getName());
                        salonRating.setRating(salon.getRating(), salon.getRatingCount());

                        // The address shows as the first address line, a comma, and the district
                        // name.
                        salonAddress.setText(salon.getAddressOne() + ", " + salon.getDistrict().getName());
                        // The label stays hidden until fetchTravelTime gets a usable duration.
                        travelTimeLabel.setVisibility(View.GONE);
                        updateTravelTime();
                        salonAvailability.setText(salon.getAvailabilityMessage());

                        updateHours();
                        updatePhotos();
                        updateDescription();
                        updateStylists();
                        updateMap();
                        updateReview();
                        updateReviewCounts();
                        updateChatStatus();

                        // Opens the services screen straight after the first successful load, the
                        // same way the services button does.
                        if (menuRequested) {
                            Intent intent = new Intent(getActivity(), SalonServicesActivity.class);
                            intent.putExtra("Company", salon.getJson().toString());
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_left_in_decelerate, R.anim.slide_left_out_decelerate);

                            // Removing "Menu" from the arguments means a fragment later rebuilt
                            // from these arguments does not open the services screen again.
                            getArguments().remove("Menu");
                            menuRequested = false;
                        }

                        // A later call to showSalon on the same instance does not log the view a
                        // second time.
                        if (!viewTracked) {
                            trackEvent("Salon - View", salon.getAnalyticsProperties());
                            viewTracked = true;
                        }
                    } else if (!TextUtils.isEmpty(errorMessage)) {
                        ((BaseActivity) getActivity()).showDialog(getString(R.string.whoops), errorMessage);
                    }
                } finally {
                    // The finally block hides the progress view on success, on failure, and if an
                    // update method throws; any such exception still propagates afterwards.
                    hideProgress();
                }
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment. It binds a list of Stylist to rows and
     * hands every row the same click listener.
     */
    public static class StylistAdapter extends RecyclerView.Adapter {
        public static class StylistViewHolder extends RecyclerView.ViewHolder {
            public ImageView profileImage;
            public TextView nameView;
            public TextView roleView;

            public StylistViewHolder(View itemView) {
                super(itemView);
                profileImage = (ImageView)itemView.findViewById(R.id.stylist_profile);
                nameView = (TextView)itemView.findViewById(R.id.stylist_name);
                roleView = (TextView)itemView.findViewById(R.id.stylist_role);
            }
        }

        private Context context;
        private List<Stylist> stylists;
        private final View.OnClickListener clickListener;

        public StylistAdapter(Context context, List<Stylist> stylists, View.OnClickListener listener) {
            this.context = context;
            this.stylists = stylists;
            this.clickListener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_salon_stylist, parent, false);
            // The listener is attached once per created view. onBindViewHolder updates the tag on
            // every bind, so a recycled row reports its current stylist.
            itemView.setOnClickListener(clickListener);
            return new StylistViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            StylistViewHolder svh = (StylistViewHolder) holder;
            try {
                Stylist stylist = stylists.get(i);

                // Requests a square thumbnail dp54 pixels on each side at quality 100. Any
                // exception while binding is caught, and that row may keep stale content.
                int size = context.getResources().getDimensionPixelSize(R.dimen.dp54);
                Picasso.with(context)
                        .load(ThumbnailUrls.buildUrlWithQuality(stylist.getProfile(), size, size, 100))
                        .into(svh.profileImage);

                svh.nameView.setText(stylist.getFullName());
                svh.roleView.setText(stylist.getRole());
                // The tag is what the fragment's click listener casts back to Stylist to get the
                // id.
                svh.itemView.setTag(stylist);
            } catch (Exception ex) {
            }
        }

        @Override
        public int getItemCount() {
            // The list given to the constructor must be non-null, because its size is read
            // directly.
            return stylists.size();
        }
    }

    /**
     * Non-static, so each page is built from the fragment's current salon.
     * FragmentStatePagerAdapter saves page state and removes fragments that are out of view,
     * instead of keeping every page alive.
     */
    class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // One photo fragment per gallery entry, each a URL.
            return SalonPhotoFragment.newInstance(salon.galleryImages().get(i));
        }

        @Override
        public int getCount() {
            // The page count is read from the gallery each time, so it follows the salon's current
            // list.
            return salon.galleryImages().size();
        }
    }

    /**
     * Returns the fixed name this fragment gives BaseFragment for the screen.
     */
    @Override
    protected String getScreenName() {
        return "SalonDetail";
    }
}
