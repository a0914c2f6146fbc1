/*
 * Loads one booking by id on a background task, then fills the header, service, review, product,
 * salon and map views from the result. The loaded booking and its service are kept in fields that
 * the click handlers and later tasks read. The creation arguments decide which button row gets
 * wired: a review-and-rebook row, or a calendar-and-call row. Calendar entries are either opened
 * in the system calendar editor or inserted directly, and directly inserted booking ids are
 * remembered in shared preferences so later loads can hide the add button. Buying an offered extra
 * chains a product screen and then checkout, and a successful checkout reloads the booking.
 */
package com.beldavex.mobile.booking;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.PriceView;
import com.beldavex.mobile.R;
import com.beldavex.mobile.checkout.CheckoutActivity;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.location.LocationTracker;
import com.beldavex.mobile.model.Booking;
import com.beldavex.mobile.model.BookingProduct;
import com.beldavex.mobile.model.Extra;
import com.beldavex.mobile.model.Salon;
import com.beldavex.mobile.model.Service;
import com.beldavex.mobile.product.ProductDetailActivity;
import com.beldavex.mobile.reviews.HalfRatingView;
import com.beldavex.mobile.reviews.ReviewPopupActivity;
import com.beldavex.mobile.reviews.ReviewsActivity;
import com.beldavex.mobile.salons.SalonDetailActivity;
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
import com.segment.analytics.Properties;

import de.hdodenhof.circleimageview.CircleImageView;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.LinkProperties;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most click handlers dereference booking and service, which only hold values once
 * LoadBookingTask's background step has succeeded, so handlers wired in onCreateView depend on
 * that load having finished.
 */
public class BookingDetailFragment extends BaseFragment {

    /**
     * Read from the arguments in onCreate; used both as the id to fetch and as the value stored in
     * the BookingsCalendar preference list.
     */
    private int bookingId;
    /**
     * Fixed at creation; onCreateView wires either the review and rebook buttons (true) or the
     * calendar and call buttons (false), never both.
     */
    private boolean showRebookButton;
    /**
     * Assigned on LoadBookingTask's background thread and read on the UI thread afterwards; each
     * reload replaces it.
     */
    private Booking booking;
    /**
     * Always taken from booking.getService() during the same load, so it matches the current
     * booking.
     */
    private Service service;

    /**
     * Holds two keys: BookingsCalendar, a JSON array of booking ids stored as a string, and
     * BookingsAutoCalendar, a boolean that stays absent until the user ticks the dialog checkbox.
     */
    private SharedPreferences preferences;
    private ImageView headerImage;
    private ImageView headerLogo;
    private TextView serviceHeadline;
    private TextView companyName;
    private TextView companySuburb;
    private HalfRatingView companyRating;
    private TextView serviceStylist;

    private TextView appointmentTime;
    private PriceView servicePrice;
    private TextView serviceDescription;
    private TextView serviceDuration;
    private View termsParent;
    private TextView serviceTerms;
    private View preparationParent;
    private TextView servicePreparation;

    private View productLayout;
    private ImageView productImage;
    private ImageView productLogo;
    private TextView productName;
    private TextView productSize;
    private PriceView productPrice;

    private View productExtraLayout;
    private ImageView productExtraImage;
    private ImageView productExtraLogo;
    private TextView productExtraName;
    private TextView productExtraPrice;

    private View serviceLayout;
    private View reviewLayout;
    private HalfRatingView reviewRating;
    private TextView reviewComment;
    private View buttonContainer;
    private View rebookButtonContainer;
    private View calendarHint;
    private Button calendarAddButton;
    private Button callSalonButton;
    private Button reviewButton;
    private Button rebookButton;
    private CircleImageView salonLogo;
    private TextView salonName;
    private TextView salonAddress;
    private TextView salonSuburb;
    private HalfRatingView salonRating;
    private TextView salonDisclosure;
    private View mapContainer;
    private MapView mapView;
    private TextView mapAddress;
    private TextView travelTimeView;

    /**
     * The argument keys written here must match the ones read in onCreate, otherwise the fragment
     * falls back to booking id 0 and the calendar button row.
     */
    public static Fragment newInstance(int bookingId, boolean showRebookButton) {
        BookingDetailFragment fragment = new BookingDetailFragment();
        Bundle args = new Bundle();
        args.putInt("BookingId", bookingId);
        args.putBoolean("ShowRebookButton", showRebookButton);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception here is swallowed, leaving bookingId at 0, showRebookButton false and
        // preferences null, so later preference reads depend on this block completing.
        try {
            Bundle args = getArguments();
            bookingId = args.getInt("BookingId");
            showRebookButton = args.getBoolean("ShowRebookButton");
            preferences = getActivity().getSharedPreferences(getString(R.string.app_preferences_file), Context.MODE_PRIVATE);
        } catch (Exception ex) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_detail, container, false);
        // Assigns the inherited progressView field to the loading overlay before any task calls
        // showProgress.
        this.progressView = view.findViewById(R.id.loading_overlay);

        this.headerImage = (ImageView)view.findViewById(R.id.header_image);
        this.headerLogo = (ImageView)view.findViewById(R.id.header_company_logo);
        this.serviceHeadline = (TextView)view.findViewById(R.id.service_headline);
        this.serviceStylist = (TextView)view.findViewById(R.id.service_stylist);
        this.appointmentTime = (TextView)view.findViewById(R.id.appointment_time);
        this.companyName = (TextView)view.findViewById(R.id.company_name);
        this.companySuburb = (TextView)view.findViewById(R.id.company_suburb);
        this.companyRating = (HalfRatingView)view.findViewById(R.id.company_rating);
        // The header rating and the salon-section rating both run the same handler: fetch the
        // salon, then open its reviews.
        this.companyRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReviews();
                trackEvent("Response - Rating", getAnalyticsProperties());
            }
        });

        this.productLayout = view.findViewById(R.id.product_layout);
        this.productImage = (ImageView)view.findViewById(R.id.product_main);
        this.productLogo = (ImageView)view.findViewById(R.id.product_logo);
        this.productName = (TextView)view.findViewById(R.id.product_name);
        this.productSize = (TextView)view.findViewById(R.id.product_size);
        this.productPrice = (PriceView)view.findViewById(R.id.product_price);

        this.productExtraLayout = view.findViewById(R.id.product_extra_layout);
        // This layout is only made visible when the booking has no products and the service has
        // extras, and it displays the first extra, so the click opens that same first extra.
        this.productExtraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Extra extra = service.getExtras().get(0);
                Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
                intent.putExtra("ProductId", extra.getId());
                intent.putExtra("BookingId", booking.getId());
                // The booking's employee is applied to the service before it is serialised, so the
                // JSON passed on is built after that step.
                service.applyEmployee(booking.getEmployee());
                intent.putExtra("service", service.getJson().toString());
                intent.putExtra("Date", booking.getDateTimeLabel());
                // Request code 142 is matched in onActivityResult, which continues from a chosen
                // product to checkout.
                startActivityForResult(intent, 142);
            }
        });

        this.productExtraImage = (ImageView)view.findViewById(R.id.product_extra_main_image);
        this.productExtraLogo = (ImageView)view.findViewById(R.id.product_extra_logo_image);
        this.productExtraName = (TextView)view.findViewById(R.id.product_extra_name);
        this.productExtraPrice = (TextView)view.findViewById(R.id.product_extra_price);

        this.serviceLayout = view.findViewById(R.id.service_layout);
        this.servicePrice = (PriceView)view.findViewById(R.id.service_price);
        this.serviceDescription = (TextView)view.findViewById(R.id.service_description);
        this.serviceDuration = (TextView)view.findViewById(R.id.service_duration);
        this.serviceTerms = (TextView)view.findViewById(R.id.service_terms_and_conditions);
        this.termsParent = view.findViewById(R.id.service_terms_and_conditions_parent);
        this.servicePreparation = (TextView)view.findViewById(R.id.service_preparation);
        this.preparationParent = view.findViewById(R.id.service_preparation_parent);
        this.reviewLayout = view.findViewById(R.id.review_layout);
        this.reviewRating = (HalfRatingView)view.findViewById(R.id.review_rating);
        this.reviewComment = (TextView)view.findViewById(R.id.review_comment);
        this.salonLogo = (CircleImageView)view.findViewById(R.id.salon_logo);
        this.salonName = (TextView)view.findViewById(R.id.salon_name);
        this.salonAddress = (TextView)view.findViewById(R.id.salon_address);
        this.salonSuburb = (TextView)view.findViewById(R.id.salon_suburb);
        this.salonRating = (HalfRatingView)view.findViewById(R.id.salon_rating);
        this.salonRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReviews();
                trackEvent("Response - Rating", getAnalyticsProperties());
            }
        });
        this.salonDisclosure = (TextView)view.findViewById(R.id.salon_disclosure);
        // Forced visible regardless of layout defaults; tapping opens the salon screen for the
        // booking's company id.
        this.salonDisclosure.setVisibility(View.VISIBLE);
        this.salonDisclosure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SalonDetailActivity.class);
                intent.putExtra("SalonId", booking.getCompany().getId());
                startActivity(intent);
                trackEvent("Response - Salon", getAnalyticsProperties());
            }
        });
        this.mapContainer = view.findViewById(R.id.map_container);
        this.mapView = (MapView)view.findViewById(R.id.map_view);
        // MapView needs its host's lifecycle calls forwarded, beginning with onCreate here;
        // onResume, onPause, onDestroyView and onLowMemory below forward the rest.
        this.mapView.onCreate(savedInstanceState);
        this.mapAddress = (TextView)view.findViewById(R.id.salon_address_map);
        this.travelTimeView = (TextView)view.findViewById(R.id.salon_traveltime_map);
        // Initialising Maps here lets BitmapDescriptorFactory build the marker icon later in
        // LoadBookingTask.
        MapsInitializer.initialize(getActivity());

        this.buttonContainer = view.findViewById(R.id.button_container);
        this.calendarHint = view.findViewById(R.id.calendar_hint);
        this.rebookButtonContainer = view.findViewById(R.id.rebook_button_container);
        this.reviewButton = (Button)view.findViewById(R.id.review_button);
        this.rebookButton = (Button)view.findViewById(R.id.rebook_button);

        // In rebook mode calendarAddButton and callSalonButton are never looked up and stay null,
        // which is why the calendar code checks calendarAddButton for null.
        if (showRebookButton) {
            this.reviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the review popup with the booking's JSON and a preset rating of 5.
                    Intent intent = new Intent(getActivity(), ReviewPopupActivity.class);
                    intent.putExtra("Booking", booking.getJson().toString());
                    intent.putExtra("Rating", 5);
                    startActivity(intent);
                }
            });
            this.rebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(getActivity(), WeaveActivity.class);
                        // Filters for the search screen; CategoryId is sent as a string, so a
                        // category id 7 becomes "7".
                        JSONObject filters = new JSONObject();
                        filters.put("RegionId", booking.getCompany().getRegion().getId());
                        filters.put("CategoryId", "" + service.getCategoryId());
                        // Only repurchasable bookings narrow the search to this salon and, when
                        // there is one, this stylist; otherwise only region and category are sent.
                        if(booking.canRepurchase()){
                            // Salon
                            JSONArray array = new JSONArray();
                            array.put(booking.getCompany().getJson());
                            filters.put("Salons", array);
                            // Stylist
                            if (booking.hasEmployee()) {
                                JSONArray array2 = new JSONArray();
                                JSONObject employee = booking.getEmployee().getJson();
                                // The company JSON is nested into the employee object so the
                                // stylist entry carries its salon with it.
                                employee.put("company", booking.getCompany().getJson());
                                array2.put(employee);
                                filters.put("Stylists", array2);
                            }
                        }
                        intent.putExtra("Filters", filters.toString());
                        startActivity(intent);
                        trackEvent("Booking - Request Again", getAnalyticsProperties());
                    } catch (JSONException ex) {
                        // ignore
                    }
                }
            });
            this.buttonContainer.setVisibility(View.GONE);
            this.rebookButtonContainer.setVisibility(View.VISIBLE);
        } else {
            this.calendarAddButton = (Button)view.findViewById(R.id.calendar_add_button);
            this.calendarAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The overlay is hidden in the link callback after the editor starts, or in
                    // the catch if building the link throws straight away.
                    showProgress();
                    try {
                        // Link metadata marks the content as a booking with this booking's id; the
                        // canonical identifier is built from the current user id.
                        BranchUniversalObject linkBuilder = new BranchUniversalObject()
                                .setCanonicalIdentifier("item/" + CachedApi.getUserId())
                                .setTitle(service.getHeadline())
                                .setContentDescription(booking.getCompany().getName())
                                .setContentImageUrl(booking.getCompany().getLogoUrl())
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PRIVATE)
                                .addContentMetadata("path", "booking")
                                .addContentMetadata("id", "" + booking.getId());
                        LinkProperties shareOptions = new LinkProperties()
                                .setChannel("booking")
                                .setFeature("calendar");
                        linkBuilder.generateShortUrl(getActivity(), shareOptions, new Branch.BranchLinkCreateListener() {
                            @Override
                            public void onLinkCreate(String url, BranchError error) {
                                // ACTION_EDIT with the event MIME type opens a prefilled calendar
                                // editor; unlike addToCalendar this path needs no calendar
                                // permission and does not record the booking in BookingsCalendar.
                                Intent intent = new Intent(Intent.ACTION_EDIT);
                                intent.setType("vnd.android.cursor.item/event");
                                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, booking.getAppointmentMillis());
                                intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
                                // The end is the start plus the duration in minutes times 60000;
                                // for a 45 minute booking that adds 2,700,000 ms. The L suffix
                                // keeps the product in long arithmetic.
                                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, booking.getAppointmentMillis() + (booking.getDuration() * 60000L));
                                intent.putExtra(CalendarContract.Events.TITLE, service.getHeadline());
                                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, booking.getCompany().getName() + "\n" + booking.getCompany().getAddressText());
                                // A failed link still opens the editor, just with no description.
                                if (error == null) {
                                    intent.putExtra(CalendarContract.Events.DESCRIPTION, url);
                                }
                                startActivity(intent);
                                hideProgress();
                            }
                        });
                    } catch (Exception ex) {
                        hideProgress();
                    }
                    // Tracked on every tap, even when link generation fails.
                    trackEvent("Booking - Add to Calendar", getAnalyticsProperties());
                }
            });
            this.callSalonButton = (Button)view.findViewById(R.id.call_salon_button);
            this.callSalonButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dials the salon's phone number from the loaded booking.
                    AppUtils.dialNumber(getActivity(), booking.getCompany().getPhoneNumber());
                    trackEvent("Booking - Call", getAnalyticsProperties());
                }
            });
            this.rebookButtonContainer.setVisibility(View.GONE);
            this.buttonContainer.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Loading starts here rather than in onCreate because the task casts getActivity() to
        // BaseActivity to reach the API client.
        new LoadBookingTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards resume to the MapView, as its lifecycle contract requires.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // The MapView is paused before the fragment's own pause runs.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The view hierarchy goes away here, so the MapView is destroyed with it rather than in
        // the fragment's onDestroy.
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Lets the MapView release cached tiles when the system is short of memory.
        mapView.onLowMemory();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.booking_detail_options, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The share menu item shares the service, not the booking.
        if (itemId == R.id.menu_share) {
            shareService();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void shareService() {
        // Builds the link payload with Open Graph fields; the title is the headline, a space and a
        // localised suffix, so "Haircut" becomes "Haircut " followed by that string.
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("path", "service");
            postBody.put("service_id", "" + service.getId());
            postBody.put("$og_title", new StringBuilder(service.getHeadline())
                    .append(" ").append(getString(R.string.on_beldavex)).toString());
            postBody.put("$og_description", service.getDescription());
            postBody.put("$og_image_url", service.getListImage());
        } catch (JSONException ex) {
            // ignore
        }

        // A failed JSON put above only drops that field; sharing still goes ahead. The event uses
        // the service's properties instead of the booking ones.
        trackEvent("Booking - Share", service.getProperties());

        // Preferred channels are listed in the order they are added; the default URL is what gets
        // shared when no generated link is available.
        new Branch.ShareLinkBuilder(getActivity(), postBody)
                .setSubject("Sharing")
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.TWITTER)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.WHATS_APP)
                .setMessage("Check out this service from Glamly!")
                .setDefaultURL("https://play.google.com/store/apps/details?id=com.beldavex.mobile")
                .setCallback(new Branch.BranchLinkShareListener() {
                    // Every listener callback is empty, so the share result is not acted on.
                    @Override
                    public void onShareLinkDialogLaunched() {
                    }

                    @Override
                    public void onShareLinkDialogDismissed() {
                    }

                    @Override
                    public void onChannelSelected(String s) {
                    }

                    @Override
                    public void onLinkShareResponse(String sharedChannel, String message, BranchError error) {
                    }
                }).shareLink();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Two chained results: 142 returns a chosen product id and leads to checkout, and 107
        // returns from checkout and triggers a reload.
        if (requestCode == 142) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned id is looked up among the service's extras, defaulting to 0 when
                // absent; if no extra matches, nothing further happens.
                int productId = data.getIntExtra("ProductId", 0);
                Extra product = null;
                for (Extra extra : service.getExtras()) {
                    if (extra.getId() == productId) {
                        product = extra;
                        break;
                    }
                }
                if (product != null) {
                    Intent intent = new Intent(getActivity(), CheckoutActivity.class);
                    intent.putExtra("Product", product.getJson().toString());
                    intent.putExtra("Booking", booking.getJson().toString());
                    // Request code 107 brings the checkout result back to the branch below.
                    startActivityForResult(intent, 107);
                }
            }
        } else if (requestCode == 107) {
            if (resultCode == Activity.RESULT_OK) {
                // A reload rebinds every view, so the product section is rebuilt from the
                // refreshed booking.
                new LoadBookingTask().execute();
            }
        }
    }

    /**
     * Public entry point that reruns the whole attempt, including the permission check, for
     * example once permission has been granted.
     */
    public void retryCalendarAdd() {
        addToCalendar();
    }

    private void addToCalendar() {
        try {
            // Both read and write calendar permission are required before querying calendars and
            // inserting the event.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                // The same private booking link as the calendar button builds, placed in the event
                // description when generation succeeds.
                BranchUniversalObject linkBuilder = new BranchUniversalObject()
                        .setCanonicalIdentifier("item/" + CachedApi.getUserId())
                        .setTitle(service.getHeadline())
                        .setContentDescription(booking.getCompany().getName())
                        .setContentImageUrl(booking.getCompany().getLogoUrl())
                        .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PRIVATE)
                        .addContentMetadata("path", "booking")
                        .addContentMetadata("id", "" + booking.getId());
                LinkProperties shareOptions = new LinkProperties()
                    .setChannel("booking")
                    .setFeature("calendar");
                // Taken now: the link may come back after the user has left this screen.
                final ContentResolver contentResolver = getActivity().getContentResolver();
                linkBuilder.generateShortUrl(getActivity(), shareOptions, new Branch.BranchLinkCreateListener() {
                    @Override
                    @SuppressLint("MissingPermission")
                    public void onLinkCreate(String url, BranchError error) {

                        // 0 marks that no calendar was found; in that case nothing is inserted and
                        // the button and hint are left unchanged.
                        int calendarId = 0;
                        Cursor calendarCursor = null;
                        try {
                            String[] val = new String[]{
                                    CalendarContract.Calendars._ID,
                                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
                            };

                            // Find primary phone calendar
                            Uri uri = CalendarContract.Calendars.CONTENT_URI;
                            // Among visible primary calendars the one with the lowest _ID is
                            // picked, thanks to the ascending order.
                            String selection = CalendarContract.Calendars.VISIBLE + " = 1 AND " + CalendarContract.Calendars.IS_PRIMARY + "=1";
                            String order = CalendarContract.Calendars._ID + " ASC";
                            calendarCursor = contentResolver.query(uri, val, selection, null, order);

                            // Find any visible calendar if there isn't already one primary and visible
                            if (calendarCursor.getCount() <= 0) {
                                // The empty cursor is closed before the wider query replaces it,
                                // so only the last cursor is left for the finally block to close.
                                calendarCursor.close();
                                selection = CalendarContract.Calendars.VISIBLE + " = 1";
                                calendarCursor = contentResolver.query(uri, val, selection, null, order);
                            }

                            // Column 0 is _ID, the first entry of the projection.
                            if (calendarCursor != null && calendarCursor.moveToFirst()) {
                                calendarId = calendarCursor.getInt(0);
                            }
                        } finally {
                            // Closes whichever cursor is current, whether or not a row was read.
                            if (calendarCursor != null) {
                                calendarCursor.close();
                            }
                        }

                        // Event fields mirror the editor intent: same start, the same end computed
                        // from minutes times 60000, title and location.
                        if (calendarId != 0) {
                            ContentValues values = new ContentValues();
                            values.put(CalendarContract.Events.DTSTART, booking.getAppointmentMillis());
                            values.put(CalendarContract.Events.DTEND, booking.getAppointmentMillis() + (booking.getDuration() * 60000L));
                            values.put(CalendarContract.Events.TITLE, booking.getService().getHeadline());
                            // On link failure the description is stored as an empty string rather
                            // than left unset.
                            values.put(CalendarContract.Events.DESCRIPTION, error != null ? "" : url);
                            values.put(CalendarContract.Events.EVENT_LOCATION, booking.getCompany().getName() + "\n" + booking.getCompany().getAddressText());
                            // HAS_ALARM 0 inserts the event with no reminder flag.
                            values.put(CalendarContract.Events.HAS_ALARM, 0);
                            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                            // The calendar provider needs an event time zone for timed events; the
                            // device default zone's ID is used.
                            values.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());
                            contentResolver.insert(CalendarContract.Events.CONTENT_URI, values);

                            // Remember
                            try {
                                // Appends the id without checking for duplicates, so adding twice
                                // turns [12] into [12,12]; the load-time lookup only tests
                                // membership, so repeats are harmless.
                                JSONArray array = new JSONArray(preferences.getString("BookingsCalendar", "[]"));
                                array.put(bookingId);
                                preferences.edit().putString("BookingsCalendar", array.toString()).apply();
                            } catch (JSONException ex) {
                                // ignore
                            }
                            // Null in rebook mode, where the calendar button was never looked up.
                            if (calendarAddButton != null) {
                                calendarAddButton.setVisibility(View.GONE);
                            }
                            // The hint replaces the button once the event has been inserted.
                            calendarHint.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_CALENDAR) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CALENDAR)) {
                // Permission is only requested when no rationale is due for either permission;
                // otherwise the call does nothing. The request goes through the activity with code
                // 2, so its result arrives there. Any exception in this method is swallowed.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 2);
            }
        } catch (Exception ex) {
        }
    }

    private void requestLocation() {
        // Uses the tracker's last known location when there is one; otherwise it waits for a
        // single fix, and either way the result goes to updateTravelTime.
        Location location = LocationTracker.getInstance(getActivity()).getLastLocation(false);
        if (location == null) {
            LocationTracker.getInstance(getActivity()).requestSingleLocation(new LocationTracker.LocationCallback() {
                @Override
                public void onLocation(Location location) {
                    updateTravelTime(location);
                }
            });
        } else {
            updateTravelTime(location);
        }
    }

    private void updateTravelTime(final Location location) {
        // With a null location no request is made and the travel time text keeps whatever the
        // layout shows.
        if (location != null) {
            new AsyncTask<Void, Void, Boolean>() {
                private JSONObject response;

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        LatLng origin = new LatLng(location.getLatitude(), location.getLongitude());
                        LatLng destination = new LatLng(booking.getCompany().getLatitude(), booking.getCompany().getLongitude());
                        // Origin is the device position and destination is the salon's
                        // coordinates; any failure, including a missing activity, makes the task
                        // return false.
                        response = ((BaseActivity)getActivity()).getApiClient().getDistance(origin, destination);
                        return true;
                    } catch (Exception ex) {
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // isAdded guards against writing to views after the fragment has been detached
                    // while the request was running.
                    if (result && isAdded()) {
                        // Reads rows[0].elements[0]; it must have status "OK" and both distance
                        // and duration_in_traffic, and only the duration's text is shown. Any
                        // missing level leaves the view unchanged.
                        JSONArray rows = response.optJSONArray("rows");
                        if (rows != null && rows.length() > 0) {
                            JSONArray elements = rows.optJSONObject(0).optJSONArray("elements");
                            if (elements != null && elements.length() > 0) {
                                JSONObject result1 = elements.optJSONObject(0);
                                if (result1 != null && result1.optString("status").equals("OK")) {
                                    JSONObject distance = result1.optJSONObject("distance");
                                    JSONObject duration = result1.optJSONObject("duration_in_traffic");
                                    if (distance != null && duration != null) {
                                        travelTimeView.setText(duration.optString("text"));
                                    }
                                }
                            }
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Fetches the company again by id and hands its JSON to the reviews screen, with the progress
     * overlay shown while the request runs.
     */
    private void openReviews() {
        new AsyncTask<Void, Void, Boolean>() {
            private Salon salon;

            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    salon = new Salon(((BaseActivity)getActivity()).getApiClient().getCompany(booking.getCompany().getId()).getJson());
                    return true;
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // When the fragment has been detached nothing is launched, and the overlay is only
                // hidden while it is still attached.
                if (isAdded()) {
                    try {
                        if (result) {
                            Intent intent = new Intent(getActivity(), ReviewsActivity.class);
                            intent.putExtra("Company", salon.getJson().toString());
                            startActivity(intent);
                            // Applies a slide-in transition to the reviews screen.
                            getActivity().overridePendingTransition(R.anim.slide_left_in_decelerate, R.anim.slide_left_out_decelerate);
                        }
                    } finally {
                        hideProgress();
                    }
                }
            }
        }.execute();
    }

    @Override
    protected Properties getAnalyticsProperties() {
        // Built lazily into the inherited cache on first use by copying the booking's properties,
        // so it needs booking loaded; later reloads keep the first copy.
        if (analyticsProperties == null) {
            analyticsProperties = new Properties();
            analyticsProperties.putAll(booking.getProperties());
        }
        return analyticsProperties;
    }

    @Override
    protected String getScreenName() {
        // Screen name reported for this fragment.
        return "BookingDetail";
    }

    /**
     * Inner task that shows the overlay, fetches the booking in the background, then binds every
     * view on the UI thread; it runs on first creation and again after a successful checkout.
     */
    class LoadBookingTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Both shared fields are set here; if the fetch or getService() throws, false is
                // returned and onPostExecute only hides the overlay.
                booking = ((BaseActivity)getActivity()).getApiClient().getBooking(bookingId);
                service = booking.getService();
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // isAdded skips binding when the fragment has left its activity, since getActivity()
            // and getResources() are used below; the finally block still hides the overlay in
            // every attached case.
            if (isAdded()) {
                try {
                    if (result) {
                        Salon company = booking.getCompany();

                        DisplayMetrics metrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int logoSize = getResources().getDimensionPixelSize(R.dimen.dp86);
                        int imageHeight = getResources().getDimensionPixelSize(R.dimen.dp166);
                        // Header thumbnail is requested at the screen's full pixel width and a
                        // height of 166dp in pixels.
                        String urlImage = ThumbnailUrls.getThumbnailUrl(service.getGalleryImage(), metrics.widthPixels, imageHeight);
                        Picasso.with(getActivity()).load(urlImage).into(headerImage);

                        serviceHeadline.setText(service.getHeadline());
                        // Shows "With" and the stylist's full name, or hides the line when the
                        // booking has no employee.
                        if (booking.hasEmployee()) {
                            serviceStylist.setText("With " + booking.getEmployee().getFullName());
                        } else {
                            serviceStylist.setVisibility(View.GONE);
                        }
                        appointmentTime.setText(booking.getDateTimeLabel());
                        // The regular price passed is the paid price plus the VIP discount; a
                        // price of 80 with a discount of 20 shows 100 as regular with 20 off.
                        servicePrice.showRegularPrice(
                                booking.getPrice() + booking.getVipDiscount(),
                                booking.getVipDiscount(),
                                service.getCurrency());
                        serviceDescription.setText(service.getDescription());
                        // The duration is shown as minutes with a tilde, so 45 becomes "~45min".
                        serviceDuration.setText(String.format("~%dmin", booking.getDuration()));
                        if (service.hasTermsAndConditions()) {
                            serviceTerms.setText(service.getTermsAndConditions());
                            termsParent.setVisibility(View.VISIBLE);
                        } else {
                            termsParent.setVisibility(View.GONE);
                        }
                        if (service.hasPreparation()) {
                            servicePreparation.setText(service.getPreparation());
                            preparationParent.setVisibility(View.VISIBLE);
                        } else {
                            preparationParent.setVisibility(View.GONE);
                        }

                        serviceLayout.setVisibility(View.VISIBLE);

                        // An existing review replaces the review button with the rating and, when
                        // it is not empty, the comment; without a review the button is shown and
                        // the layout hidden.
                        com.beldavex.mobile.api.Review apiReview = booking.getReview();
                        if (apiReview != null) {
                            reviewButton.setVisibility(View.GONE);
                            reviewRating.setRating((float) apiReview.getRating(), 0);
                            if (!TextUtils.isEmpty(apiReview.getComment())) {
                                reviewComment.setText(apiReview.getComment());
                            } else {
                                reviewComment.setVisibility(View.GONE);
                            }
                            reviewLayout.setVisibility(View.VISIBLE);
                        } else {
                            reviewButton.setVisibility(View.VISIBLE);
                            reviewLayout.setVisibility(View.GONE);
                        }

                        // The logo is requested as a square of 86dp in pixels; the same URL is
                        // reused for the salon logo below.
                        urlImage = ThumbnailUrls.getThumbnailUrl(company.getLogoUrl(), logoSize, logoSize);
                        Picasso.with(getActivity()).load(urlImage).into(headerLogo);

                        companyName.setText(company.getName());
                        companySuburb.setText(company.getDistrict().getName());
                        companyRating.setRating(company.getRating(), company.getRatingCount());

                        // Both product layouts are reset first so a reload leaves at most one of
                        // them visible.
                        productLayout.setVisibility(View.GONE);
                        productExtraLayout.setVisibility(View.GONE);

                        // Purchased products take precedence over offered extras, and only the
                        // first of either list is displayed.
                        if (booking.hasProducts()) {
                            BookingProduct product = booking.getProducts().get(0);
                            Extra extra = product.getProduct();

                            urlImage = extra.getMainImage();
                            if (!TextUtils.isEmpty(urlImage)) {
                                int dimension = getResources().getDimensionPixelSize(R.dimen.dp64);
                                // Purchased product image is a 64dp square at quality 100; logos
                                // in both branches use 64dp by 24dp.
                                urlImage = ThumbnailUrls.getThumbnailUrlWithQuality(urlImage, dimension, dimension, 100);
                                Picasso.with(getActivity()).load(urlImage).into(productImage);
                            }
                            urlImage = extra.getLogo();
                            if (!TextUtils.isEmpty(urlImage)) {
                                int height = getResources().getDimensionPixelSize(R.dimen.dp24);
                                int width = getResources().getDimensionPixelSize(R.dimen.dp64);
                                urlImage = ThumbnailUrls.getThumbnailUrlWithQuality(urlImage, width, height, 100);
                                Picasso.with(getActivity()).load(urlImage).into(productLogo);
                            }

                            productName.setText(extra.getName());
                            productSize.setText(extra.getSize());
                            productPrice.showPriceForItem(product, booking.getCompany().getId(), service.getCurrency());
                            productLayout.setVisibility(View.VISIBLE);
                        } else if (service.hasExtras()) {
                            Extra extra = service.getExtras().get(0);
                            urlImage = extra.getMainImage();
                            if (!TextUtils.isEmpty(urlImage)) {
                                int dimension = getResources().getDimensionPixelSize(R.dimen.dp128);
                                // The offered extra's image is larger, a 128dp square at quality
                                // 95.
                                urlImage = ThumbnailUrls.getThumbnailUrlWithQuality(urlImage, dimension, dimension, 95);
                                Picasso.with(getActivity()).load(urlImage).into(productExtraImage);
                            }
                            urlImage = extra.getLogo();
                            if (!TextUtils.isEmpty(urlImage)) {
                                int height = getResources().getDimensionPixelSize(R.dimen.dp24);
                                int width = getResources().getDimensionPixelSize(R.dimen.dp64);
                                urlImage = ThumbnailUrls.getThumbnailUrlWithQuality(urlImage, width, height, 100);
                                Picasso.with(getActivity()).load(urlImage).into(productExtraLogo);
                            }
                            productExtraName.setText(extra.getName());
                            // The VIP label is used only when the extra has a VIP discount in the
                            // service's currency and the user is a member; otherwise the plain
                            // label is used.
                            productExtraPrice.setText(extra.getVipDiscount(service.getCurrencyId()) > 0 && CachedApi.isMember()
                                    ? "Beldavex VIP Price" : "Beldavex Price");
                            productExtraLayout.setVisibility(View.VISIBLE);
                        }

                        urlImage = ThumbnailUrls.getThumbnailUrl(company.getLogoUrl(), logoSize, logoSize);
                        Picasso.with(getActivity()).load(urlImage).into(salonLogo);

                        salonName.setText(company.getName());
                        salonAddress.setText(company.getAddressOne());
                        salonSuburb.setText(company.getDistrict().getName());
                        salonRating.setRating(company.getRating(), company.getRatingCount());

                        // Coordinates of exactly 0,0 are treated as no location: the map is hidden
                        // and no travel time is requested.
                        if (company.getLatitude() == 0.0 && company.getLongitude() == 0.0) {
                            mapContainer.setVisibility(View.GONE);
                        } else {
                            mapContainer.setVisibility(View.VISIBLE);
                            // The map callback can fire after this method returns; it centres on
                            // the salon and adds a pin titled with its name.
                            mapView.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap map) {
                                    LatLng position = new LatLng(company.getLatitude(), company.getLongitude());
                                    map.moveCamera(CameraUpdateFactory.newLatLng(position));
                                    map.addMarker(new MarkerOptions()
                                            .position(position)
                                            .title(company.getName())
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin))
                                    );
                                }
                            });
                            mapAddress.setText(company.getAddressOne() + ", " + company.getDistrict().getName());
                            // Travel time is only looked up when the map is shown.
                            requestLocation();
                        }

                        try {
                            // Calendar handling applies only to bookings not yet in the past; past
                            // bookings just hide the hint.
                            if (!booking.isInPast()) {
                                JSONArray array = new JSONArray(preferences.getString("BookingsCalendar", "[]"));
                                boolean addedCalendar = false;
                                for (int i = 0; i < array.length(); ++i) {
                                    if (array.getInt(i) == bookingId) {
                                        addedCalendar = true;
                                        break;
                                    }
                                }
                                // Three outcomes: a remembered booking hides the button and shows
                                // the hint; with no saved choice the dialog asks; a saved true
                                // choice adds the event automatically. In rebook mode
                                // calendarAddButton is null, so even a remembered booking moves on
                                // to the dialog or auto-add checks.
                                if (addedCalendar && calendarAddButton != null) {
                                    calendarAddButton.setVisibility(View.GONE);
                                    calendarHint.setVisibility(View.VISIBLE);
                                } else if (!preferences.contains("BookingsAutoCalendar")) {
                                    // The dialog's checkbox starts unticked; leaving it unticked
                                    // answers only for this load, so the dialog returns next time.
                                    new MaterialDialog.Builder(getActivity())
                                            .title(R.string.button_calendar_add)
                                            .content(R.string.add_booking_to_calendar)
                                            .positiveText(R.string.yes)
                                            .negativeText(R.string.no)
                                            .onAny(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                                    // dialog.isPromptCheckBoxChecked() is read as the state of the checkbox
                                                    // added below. It persists either choice, so later
                                                    // loads skip the dialog.
                                                    if (dialog.isPromptCheckBoxChecked()) {
                                                        preferences.edit().putBoolean("BookingsAutoCalendar", which == DialogAction.POSITIVE).apply();
                                                        trackEvent("Booking - Auto Calendar", new Properties().putValue("is_auto", which == DialogAction.POSITIVE));
                                                    }
                                                    if (which == DialogAction.POSITIVE) {
                                                        addToCalendar();
                                                    }
                                                }
                                            })
                                            .checkBoxPromptRes(R.string.always_do_this, false, null)
                                            .show();
                                } else if (preferences.getBoolean("BookingsAutoCalendar", false)) {
                                    // Auto-add runs on every load of a future booking that is not
                                    // yet remembered; a saved false choice does nothing.
                                    addToCalendar();
                                }
                            } else {
                                // Past bookings get no calendar prompt and no hint.
                                calendarHint.setVisibility(View.GONE);
                            }
                        } catch (JSONException ex) {
                            // ignore
                        }
                    }
                } finally {
                    // Runs whether binding succeeded, failed or threw, as long as the fragment is
                    // still added.
                    hideProgress();
                }
            }
        }
    }
}
