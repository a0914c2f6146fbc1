/*
 * Shows one bookable service with its salon, reviews, map and travel time, and lets the user pick
 * a stylist, then a day, then an appointment time before going to checkout. LoadServiceTask
 * fetches the profile and the service and fills the views, then picks a starting stylist, which
 * triggers refreshAppointments. Times for each day are kept in appointmentsCache. When the server
 * has none, startScrape subscribes a random token through PusherManager, and the EventBus handlers
 * drive the search and feed results into the same cache. Date changes, stylist changes and
 * checkout results all lead back into refreshAppointments, while clearSelection first cancels any
 * running search.
 */
package com.beldavex.mobile.service;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.MuseoButton;
import com.beldavex.mobile.PriceView;
import com.beldavex.mobile.R;
import com.beldavex.mobile.account.VipStatusActivity;
import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.api.Customer;
import com.beldavex.mobile.api.Review;
import com.beldavex.mobile.api.Stylist;
import com.beldavex.mobile.checkout.CheckoutActivity;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.location.LocationTracker;
import com.beldavex.mobile.model.Availability;
import com.beldavex.mobile.model.Category;
import com.beldavex.mobile.model.Extra;
import com.beldavex.mobile.model.Salon;
import com.beldavex.mobile.model.Service;
import com.beldavex.mobile.product.ProductDetailFragment;
import com.beldavex.mobile.realtime.PusherManager;
import com.beldavex.mobile.reviews.HalfRatingView;
import com.beldavex.mobile.reviews.ReviewsActivity;
import com.beldavex.mobile.salons.SalonDetailActivity;
import com.beldavex.mobile.weave.WhenDayActivity;
import com.beldavex.mobile.weave.WhoActivity;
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

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the navigator listener so that previous, next, date-picker and refresh taps on the
 * time navigator arrive in onPreviousDay, onNextDay, onDateClicked and onRefresh.
 */
public class ServiceDetailFragment extends BaseFragment implements AvailabilityTimeNavigator.NavigatorListener {
	
	/**
	 * Tag under which the product detail fragment is added, so a second tap on the product row
	 * finds the existing fragment instead of adding another.
	 */
	private static final String TAG_PRODUCT_FRAGMENT = "ProductDetail";

    /**
     * Argument keys written by newInstance and read back in onCreate; the date and filters keys
     * are optional.
     */
    private static final String ARG_DATE = "Date";

    private static final String ARG_FILTERS = "Filters";

    private static final String ARG_BLOCK_SALON = "BlockSalon";

    private static final String ARG_SERVICE_ID = "ServiceId";

    private static final String ARG_AVAILABILITY_ID = "Availability_id";

    /**
     * Intent extra keys used for the checkout and stylist-picker launches; both carry JSON
     * strings.
     */
    private static final String EXTRA_SELECTED_AVAILABILITY = "Availability";

    private static final String EXTRA_SERVICE = "Service";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_NEXT_DAY = 135;
	private static final int REQUEST_CHECKOUT = 107;

	private static final int REQUEST_WHEN_TIME = 142;
	private static final int REQUEST_CHOOSE_WHO = 148;
	private SharedPreferences preferences;

    private ServiceDetailScrollView scrollView ;

    private View buttonView;


    /**
     * When true, the salon disclosure link is hidden, so the salon page cannot be opened from this
     * screen.
     */
    private boolean blockSalon;
	private int serviceId;

    private int availabilityId;
    private AvailabilityTimeNavigator dateNavigator;
	private RecyclerView appointmentsList;
	private AppointmentAdapter appointmentAdapter;
	private LinearLayoutManager layoutManager;
	/**
	 * Day currently shown, as epoch millis. Only its calendar date matters for caching, because
	 * every cache lookup goes through roundToNoon.
	 */
	private long dateMillis;
	private Service service;
	/**
	 * Time that the booking button acts on. It is null after any date change until
	 * refreshAppointments selects the first listed time.
	 */
	private Availability selectedAvailability;

	// UI

	private ServiceBannersView serviceBanners;

	private ImageView headerImage;
	private ImageView headerLogo;

	private TextView serviceHeadline;
	private TextView companyName;
	private TextView companySuburb;
	private HalfRatingView companyRating;
	private CircleImageView productMainImage;
	private ImageView productLogoImage;
	private TextView productName;
	private TextView productSize;
	private PriceView servicePrice;
	private TextView serviceDescription;
    private TextView serviceDuration;
	private TextView termsText;
	private View termsParent;
	private TextView preparationText;
	private View preparationParent;


    private View reviewSection;
	private TextView reviewTitle;
	private HalfRatingView reviewRating;
	private TextView reviewComment;
	private LinearLayout reviewResponseView;
	private TextView reviewResponseText;
	private TextView reviewResolvedText;
	private ImageView reviewResolvedImage;

	private TextView salonName;
	private TextView salonAddress;
	private TextView salonSuburb;
	private HalfRatingView salonRating;
	private TextView salonDisclosure;
    private View mapContainer;
	private MapView mapView;
	private TextView salonAddressMap;
	private TextView travelTimeMap;
	private CircleImageView salonLogo;
	/**
	 * Set from service.hasEmployees() on load; it picks the button bar height and the wording of
	 * the sold-out suggestion.
	 */
	private boolean multipleStylists;

	private View finderAnimationView;
	private LottieAnimationView finderAnimation;
	private TextView finderAnimationHint;
    private View finderClosedView;
	private TextView finderClosedReason;
	private TextView finderClosedSuggestion;
	private MuseoButton finderNextButton;

    /**
     * Role name taken from the service's category. It is passed to the stylist picker, used to
     * build the 'any' stylist and put in lower case into the sold-out suggestion.
     */
    private String defaultRole;
	private TextView stylistSelectText;
	private TextView stylistSaleLabel;
	private LinearLayout stylistSelect;
	private Stylist selectedStylist;
    /**
     * Synthetic 'any' stylist (id 0), created on load unless the service hides employees. It is
     * restored when the picker returns no stylist.
     */
    private Stylist defaultStylist;
    /**
     * Times per day, keyed by roundToNoon of that day, so any moment within the same local date
     * hits the same entry. Each set mixes times from the API and from scrapes, and
     * cachedAppointments filters it by stylist.
     */
    private Map<Long,Set<Availability>> appointmentsCache = new HashMap<>();
	private Button makeAppointmentButton;

	private GestureDetectorCompat gestureDetector;
	private View buttonViewParent;
	private View buttonViewContent;
    private View flingHandle;
    /**
     * Collapsed height of the bottom bar, chosen on load; setButtonViewExpanded animates between
     * this height and the fling height.
     */
    private int buttonViewHeight;
	/**
	 * Ensures the service view event is sent only on the first successful load of this instance.
	 */
	private boolean viewTracked;

    /**
     * Set on the first fling and not cleared afterwards, so once the user has flung the bar,
     * scrolling the content no longer expands it.
     */
    private boolean scrolledByFling = false;
	/**
	 * True while a height animation runs; setButtonViewExpanded ignores calls during that time so
	 * a second animation is not started.
	 */
	private boolean buttonViewAnimating = false;
	/**
	 * Search filters passed in as JSON. Only the id of the first entry in its Stylists array is
	 * read, to choose the starting stylist.
	 */
	private JSONObject filters;
	private View oxipayLayout;
	private TextView oxipayLabel;

	private FrameLayout productDetailContainer;
	private View productLayout;

	/**
	 * Filters are stored only when non-empty and the date only when non-zero. Without them,
	 * onCreate falls back to no filters and to the current time.
	 */
	public static Fragment newInstance(int serviceId, int availabilityId, boolean blockSalon, String filters, long dateMillis) {
		Fragment fragment = new ServiceDetailFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SERVICE_ID, serviceId);
		args.putInt(ARG_AVAILABILITY_ID, availabilityId);
		args.putBoolean(ARG_BLOCK_SALON, blockSalon);
        if(!TextUtils.isEmpty(filters)) args.putString(ARG_FILTERS, filters);
		if(dateMillis != 0) args.putLong(ARG_DATE, dateMillis);
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * Id returned by the server when a scrape or next-date search starts; ServiceResponse events
	 * with a different id are ignored. A non-zero value also tells refreshAppointments to show the
	 * cache instead of calling the API, and zero means no search is running.
	 */
	private int pendingScrapeId;
	/**
	 * Random token subscribed through PusherManager for the running search. It is sent with the
	 * search request and unsubscribed when the search completes or is cancelled.
	 */
	private String sessionToken;
	/**
	 * Copy of the token made by startNewSearch. A SearchKey equal to it makes the handler ask for
	 * the next available date instead of scraping the current one.
	 */
	private String secondToken;

	public ServiceDetailFragment() {
		// Required empty public constructor
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any failure here, such as malformed filters JSON, is swallowed, and the fields after the
		// failing step keep their defaults.
		try {
			Bundle args = getArguments();
            if(args != null) {
				serviceId = args.getInt(ARG_SERVICE_ID);
				availabilityId = args.getInt(ARG_AVAILABILITY_ID);
				blockSalon = args.getBoolean(ARG_BLOCK_SALON);
                if(args.containsKey(ARG_FILTERS)) {
                    filters = new JSONObject(args.getString(ARG_FILTERS));
                }
				if(args.containsKey(ARG_DATE)) {
					dateMillis = args.getLong(ARG_DATE);
				} else {
					// Without a date argument the finder starts at the current moment, which is
					// today.
					dateMillis = System.currentTimeMillis();
				}
				preferences = getActivity().getSharedPreferences(getString(R.string.app_preferences_file), Context.MODE_PRIVATE);
			}
		} catch (Exception ex) {

		}
	}
	
	@Override protected String getScreenName() {
		return "ServiceDetail";
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only finds views and wires listeners here. The service itself is filled in later by
		// LoadServiceTask, and the click handlers read it at the time of the click.
		View rootView = inflater.inflate(R.layout.fragment_service_detail, container, false);

		progressView = rootView.findViewById(R.id.loading_overlay);

		headerImage = (ImageView) rootView.findViewById(R.id.header_image);
		headerLogo = (ImageView) rootView.findViewById(R.id.header_company_logo);

		serviceHeadline = (TextView) rootView.findViewById(R.id.service_headline);
		companyName = (TextView) rootView.findViewById(R.id.company_name);
		companySuburb = (TextView) rootView.findViewById(R.id.company_suburb);
		companyRating = (HalfRatingView) rootView.findViewById(R.id.company_rating);

		productLayout = rootView.findViewById(R.id.product_layout);
		productLayout.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Shows the overlay container and changes the action bar title; hideProductDetail
				// reverses both.
				productDetailContainer.setVisibility(View.VISIBLE);
				((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.special_offer);

				FragmentManager dialogFragmentManager = getActivity().getSupportFragmentManager();
				Fragment dialogFragment = dialogFragmentManager.findFragmentByTag(TAG_PRODUCT_FRAGMENT);
				// Adds the product fragment only once; later taps just show the existing fragment
				// again.
				if(dialogFragment == null) {
					FragmentTransaction ft = dialogFragmentManager.beginTransaction();
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(dateMillis);
					// The date is passed as text in US English (weekday, day of month, short month
					// name), so it reads the same whatever the device locale.
					SimpleDateFormat format = new SimpleDateFormat("EEE d MMM", Locale.US);

					// Shows the service's first extra; the product row is only made visible when
					// hasExtras is true.
					ft.replace(R.id.product_detail, ProductDetailFragment.newInstance(service.getExtras().get(0).getId(), 0, service.getJson().toString(), format.format(c.getTime())), TAG_PRODUCT_FRAGMENT);
					ft.commit();
				}
			}
		});
		productMainImage = (CircleImageView) rootView.findViewById(R.id.product_main_image);
		productLogoImage = (ImageView) rootView.findViewById(R.id.product_logo_image);
		productName = (TextView) rootView.findViewById(R.id.product_name);
		productSize = (TextView) rootView.findViewById(R.id.product_size);

		serviceBanners = (ServiceBannersView) rootView.findViewById(R.id.service_banners);
		serviceBanners.setListener(new ServiceBannersView.BannerListener() {
			@Override public void onVipClicked() {
				try {
					// Tracking runs after the launch, so a failure while tracking does not stop
					// the VIP screen from opening.
					Intent vip_banner_intent = new Intent(getActivity(), VipStatusActivity.class);
					startActivity(vip_banner_intent);
					trackEvent("Service - VIP Banner", service.getProperties());
				} catch (Exception ex) {
				}
			}
		});

		servicePrice = (PriceView) rootView.findViewById(R.id.service_price);
		serviceDescription = (TextView) rootView.findViewById(R.id.service_description);
        serviceDuration = (TextView) rootView.findViewById(R.id.service_duration);
		termsText = (TextView) rootView.findViewById(R.id.service_terms_and_conditions);
		termsParent = rootView.findViewById(R.id.service_terms_and_conditions_parent);
		preparationText = (TextView) rootView.findViewById(R.id.service_preparation);
		preparationParent = rootView.findViewById(R.id.service_preparation_parent);

		reviewSection = rootView.findViewById(R.id.section_review);
		reviewTitle = (TextView) rootView.findViewById(R.id.review_title);
		reviewRating = (HalfRatingView) rootView.findViewById(R.id.review_rating);
		reviewComment = (TextView) rootView.findViewById(R.id.review_comment);
		reviewResponseView = (LinearLayout) rootView.findViewById(R.id.review_response_view);
		reviewResponseText = (TextView) rootView.findViewById(R.id.review_response_text);
		reviewResolvedText = (TextView) rootView.findViewById(R.id.review_resolved_text);
		reviewResolvedImage = (ImageView) rootView.findViewById(R.id.review_resolved_image);

		salonLogo = (CircleImageView) rootView.findViewById(R.id.salon_logo);
		salonName = (TextView) rootView.findViewById(R.id.salon_name);
		salonAddress = (TextView) rootView.findViewById(R.id.salon_address);
		salonSuburb = (TextView) rootView.findViewById(R.id.salon_suburb);
		salonRating = (HalfRatingView) rootView.findViewById(R.id.salon_rating);
		salonRating.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				openReviews();
				trackEvent("Service - Salon - Rating", service.getProperties());
			}
		});

		salonDisclosure = (TextView) rootView.findViewById(R.id.salon_disclosure);
		// With blockSalon set, the disclosure link stays hidden and gets no click handler.
		if(blockSalon) {
			salonDisclosure.setVisibility(View.GONE);
		} else {
			salonDisclosure.setVisibility(View.VISIBLE);
			salonDisclosure.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					try {
						Intent intent = new Intent(getActivity(), SalonDetailActivity.class);
						intent.putExtra("SalonId", service.getCompany().getId());
						startActivity(intent);
						trackEvent("Service - Salon - More", service.getProperties());
					} catch (Exception ex) {
					}
				}
			});
		}

		mapContainer = rootView.findViewById(R.id.map_container);
		mapView = (MapView) rootView.findViewById(R.id.map_view);
		// MapView needs the host lifecycle forwarded to it; this call pairs with the onResume,
		// onPause and onDestroyView forwarding below.
		mapView.onCreate(savedInstanceState);
		salonAddressMap = (TextView) rootView.findViewById(R.id.salon_address_map);
		travelTimeMap = (TextView) rootView.findViewById(R.id.salon_traveltime_map);

		// Initialises the Maps SDK so that BitmapDescriptorFactory can build the marker icon when
		// the map is filled later.
		MapsInitializer.initialize(getActivity());

		// animation states
		finderAnimationView = rootView.findViewById(R.id.finder_animation_view);

		finderAnimation = (LottieAnimationView) rootView.findViewById(R.id.finder_animation);
		finderAnimationHint = (TextView) rootView.findViewById(R.id.finder_animation_hint);

		finderClosedView = rootView.findViewById(R.id.finder_closed_view);
		finderClosedReason = (TextView) rootView.findViewById(R.id.finder_closed_reason);
		finderClosedSuggestion = (TextView) rootView.findViewById(R.id.finder_closed_suggestion);

		finderNextButton = (MuseoButton) rootView.findViewById(R.id.finder_next_button);
		finderNextButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Asks for the next date that has free times, rather than scraping the shown day
				// again.
				startNewSearch();
			}
		});

		buttonView = rootView.findViewById(R.id.button_view);
		dateNavigator = (AvailabilityTimeNavigator) rootView.findViewById(R.id.time_navigator);
		dateNavigator.setListener(this);
		dateNavigator.setDate(dateMillis);
		appointmentsList = (RecyclerView) rootView.findViewById(R.id.appointments);
		// Items scroll horizontally. The decoration gives dp8 gaps, as worked out in
		// SpacingItemDecoration.
		appointmentsList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		appointmentsList.setLayoutManager(layoutManager);
		appointmentsList.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.dp8)));
		// Starts empty; refreshAppointments replaces the list once the service and a stylist are
		// known.
		appointmentAdapter = new AppointmentAdapter(getActivity(), new ArrayList<Availability>());
		appointmentsList.setAdapter(appointmentAdapter);

		stylistSelectText = (TextView) rootView.findViewById(R.id.stylist_select_text);
		stylistSaleLabel = (TextView) rootView.findViewById(R.id.stylist_sale_label);
		
		stylistSelect = (LinearLayout) rootView.findViewById(R.id.stylist_select);
		stylistSelect.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Any running search is cancelled first, because the time list is reloaded for
				// whichever stylist the picker returns.
				clearSelection();
				Intent intent = new Intent(getActivity(), WhoActivity.class);
				intent.putExtra(EXTRA_SERVICE, service.getJson().toString());
				intent.putExtra("DefaultRole", defaultRole);
				if(selectedStylist != null) {
					// Lets the picker mark the current stylist as selected.
					intent.putExtra("SelectedStylistId", selectedStylist.getId());
				}
				startActivityForResult(intent, REQUEST_CHOOSE_WHO);
				Properties properties = new Properties();
				properties.putAll(service.getProperties());
				if(selectedStylist != null) properties.putAll(selectedStylist.toAnalyticsProperties());
				trackEvent("Finder - Stylists - Show List", properties);
			}
		});
		buttonViewParent = rootView.findViewById(R.id.button_view_parent);
		buttonViewContent = rootView.findViewById(R.id.button_view);
		flingHandle = rootView.findViewById(R.id.button_view_fling_handle);

		// The detector watches touches on the bottom bar only and turns vertical flings into an
		// expand or a collapse.
		gestureDetector = new GestureDetectorCompat(getActivity(), new FlingGestureListener());
		buttonViewParent.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View view, MotionEvent motionEvent) {
				return gestureDetector.onTouchEvent(motionEvent);
			}
		});

		scrollView = (ServiceDetailScrollView) rootView.findViewById(R.id.content_scroll_view);
		// Scrolling the content expands the bar unless a fling has already happened; reaching the
		// top collapses it again.
		scrollView.setOnScrollChangedListener(new ServiceDetailScrollView.ScrollChangedListener() {
			@Override public void onScrolled() {
				if (!scrolledByFling) {
					setButtonViewExpanded(true);
				}
			}
		});
		scrollView.setOnTopReachedListener(new ServiceDetailScrollView.TopReachedListener() {
			@Override public void onTopReached() {
				setButtonViewExpanded(false);
			}
		});

		makeAppointmentButton = (Button) rootView.findViewById(R.id.make_appointment_button);
		makeAppointmentButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Passes both the chosen time and the whole service as JSON. Exceptions are
				// swallowed, so when no time is selected the tap starts nothing.
				try {
					Intent intent = new Intent(getActivity(), CheckoutActivity.class);
					intent.putExtra(EXTRA_SELECTED_AVAILABILITY, selectedAvailability.getJson().toString());
					intent.putExtra(EXTRA_SERVICE, service.getJson().toString());
					startActivityForResult(intent, REQUEST_CHECKOUT);
				} catch (Exception ex) {
				}
			}
		});

		oxipayLayout = rootView.findViewById(R.id.oxipay_layout);
		oxipayLayout.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// The instalment row forwards its tap to the booking button, so both start the
				// same checkout.
				makeAppointmentButton.performClick();
			}
		});
		oxipayLabel = (TextView) rootView.findViewById(R.id.oxipay_label);

		productDetailContainer = (FrameLayout) rootView.findViewById(R.id.product_detail);
		return rootView;
	}

	/**
	 * Animates the bar over 400 ms between its collapsed height and the larger fling height, and
	 * colours the handle pink for expand and grey for collapse. Example: collapsed 120 px, fling
	 * height 300 px, current height 120 px. Expanding animates from 120 to 300, while collapsing
	 * does nothing, because 120 is not above the short height.
	 */
	private void setButtonViewExpanded(boolean expand) {
        // Calls made during a running animation are dropped entirely, including the colour change.
        if (buttonViewAnimating) return;
		final int shortHeight = buttonViewHeight;
		final int largeHeight = getResources().getDimensionPixelSize(R.dimen.button_view_fling);

		final ViewGroup.LayoutParams layoutParams = buttonViewParent.getLayoutParams();
		int lineColor = expand ?
			getResources().getColor(R.color.beldavex_pink) :
			getResources().getColor(R.color.beldavex_gray45);
        flingHandle.setBackgroundColor(lineColor);

		// Animates only when the bar is not already at or beyond the target height in the
		// requested direction.
		if (expand && layoutParams.height < largeHeight ||
			!expand && layoutParams.height > shortHeight) {
			ValueAnimator anim = ValueAnimator.ofInt(expand ? new int[]{shortHeight, largeHeight} :
				new int[]{largeHeight, shortHeight});
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
					// Each frame writes the new height back into the layout params so the bar is
					// laid out again.
					final int val = (Integer) valueAnimator.getAnimatedValue();
					ViewGroup.LayoutParams layoutParams = buttonViewParent.getLayoutParams();
					layoutParams.height = val;
					buttonViewParent.setLayoutParams(layoutParams);
				}
			});
			anim.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationStart(Animator animation) {
                    buttonViewAnimating = true;
                }

                @Override public void onAnimationEnd(Animator animation) {
                    buttonViewAnimating = false;
                }
            });
			anim.setDuration(400);
			anim.start();
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picker result of 0 means 'any' and falls back to defaultStylist; when employees are
		// hidden, nothing changes.
		if (requestCode == REQUEST_CHOOSE_WHO && resultCode == Activity.RESULT_OK) {
			int stylist_id = data.getIntExtra("SelectedStylistId", 0);
			if (stylist_id == 0 && !service.isHidingEmployees()) {
				setStylist(defaultStylist);
			}
			// Otherwise the returned id is looked up among the service's employees, and
			// setStylist, which reloads the times, runs for each match.
			if (stylist_id > 0 && service.hasEmployees()) {
				for(Stylist stylist : service.getEmployees().values()) {
					if (stylist.getId() == stylist_id) {
						setStylist(stylist);
					}
				}
			}
		}

		if(requestCode == REQUEST_NEXT_DAY && resultCode == Activity.RESULT_OK) {
            try {
                // Only the first date in the picker's JSON array is used; the picker was opened
                // with single selection.
                JSONArray selectedDates = new JSONArray(data.getStringExtra("SelectedDates"));
                this.dateMillis = selectedDates.getLong(0);
                dateNavigator.setDate(dateMillis);
                // Clearing the selection lets refreshAppointments pick the first time of the new
                // day.
                selectedAvailability = null;
                refreshAppointments();
                trackEvent("Finder - Selected Date", getAnalyticsProperties());
            } catch (JSONException ex) {
				ex.printStackTrace();
            }
		}
		
		// Only the checkout request is handled here. A successful checkout passes its data up with
		// result code 5 and closes the screen; result code 7 starts a fresh scrape of the shown
		// day.
		if(requestCode != REQUEST_WHEN_TIME && requestCode == REQUEST_CHECKOUT) {
			if(resultCode == Activity.RESULT_OK) {
				getActivity().setResult(5, data);
				getActivity().finish();
			} else if(resultCode == 7) {
				// chain another scrape
				startScrape();
			}
		}
	}

	@SuppressLint("StaticFieldLeak")
	private void openReviews() {
		new AsyncTask<Void, Void, Boolean>() {

			private Salon salon; 

			@Override protected void onPreExecute() {
				showProgress();
			}

			@Override protected Boolean doInBackground(Void... voids) {
				try {
					salon = new Salon(((BaseActivity) getActivity()).getApiClient().getCompany(service.getCompany().getId()).getJson());
					return salon != null;
				} catch (Exception ex) {
					return false;
				}
			}

			@Override protected void onPostExecute(Boolean loaded) {
				// If the fragment was detached during the load, nothing is touched, not even the
				// overlay.
				if(isAdded()) {
					try {
						if (loaded) {
							Intent intent = new Intent(getActivity(), ReviewsActivity.class);
							intent.putExtra("Company", salon.getJson().toString());
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.slide_left_in_decelerate, R.anim.slide_left_out_decelerate);
						}
					} finally {
						hideProgress();
					}
				}
			}

		}.execute();
	}

	/**
	 * Shows the finder animation without a fade, then starts the service load that fills the whole
	 * screen.
	 */
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        showLoading(false);
		new LoadServiceTask().execute();
	}

    /**
     * Stores the stylist, rebuilds the picker label and the sale label, then reloads the times,
     * because cachedAppointments filters by this stylist. Example: a stylist with id 12 shows the
     * icon, two spaces, then name, dash and role; the 'any' stylist (id 0) shows only its name.
     */
    private void setStylist(Stylist stylist) {
		selectedStylist = stylist;
		String stylistName = selectedStylist.getId() > 0 ? selectedStylist.getFullName().trim() + " - " + selectedStylist.getRole().trim() : selectedStylist.getFullName().trim();
		SpannableStringBuilder label = new SpannableStringBuilder();
		// A single space is the placeholder character that the icon span replaces.
		label.append(" ");
		label.setSpan(new CenteredImageSpan(getActivity(), R.drawable.weave_who), label.length() - 1, label.length(), 0);
		label.append("  ").append(stylistName);
		stylistSelectText.setText(label);
		stylistSaleLabel.setVisibility(View.GONE);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) stylistSelectText.getLayoutParams();
		// The left margin is reset to zero and is only widened below, for the 'any' case.
		params.setMargins(0, params.topMargin, params.rightMargin, params.bottomMargin);
		// show the sale label if the selected stylist (or any stylist, when none is chosen) has a sale
		for (Stylist employee : service.getEmployees().values()) {
			if (employee.hasDefaultPrice() && (selectedStylist.getId() == 0 || selectedStylist.getId() == employee.getId())) {
				stylistSaleLabel.setVisibility(View.VISIBLE);
				break;
			}
		}
		// For 'any' with a visible sale label, the text is shifted right by dp78; requestLayout
		// applies the changed margin.
		if (selectedStylist.getId() == 0 && stylistSaleLabel.getVisibility() == View.VISIBLE) {
			params.setMargins(Math.round(getResources().getDimension(R.dimen.dp78)), params.topMargin, params.rightMargin, params.bottomMargin);
			stylistSelectText.requestLayout();
		}
		refreshAppointments();
	}

	/**
	 * Example with 8 px spacing: the first item gets 8 px on the left and 8 px on the right, and
	 * later items get 0 on the left and 8 on the right. Every gap and both outer edges are
	 * therefore 8 px.
	 */
	public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

		private int spacing;

		public SpacingItemDecoration(int spacing) {
			this.spacing = spacing;
		}

		@Override
		public void getItemOffsets(Rect out, View view, RecyclerView parent, RecyclerView.State state) {

			//Add left margin only for the first item to avoid double space between items
			if(parent.getChildAdapterPosition(view) == 0) {
				out.left = spacing;
			} else {
				out.left = 0;
			}
			out.right = spacing;
			out.bottom = 0;
			out.top = 0;
		}
	}

    /**
     * Binds the day's times into the horizontal list and tracks which row is highlighted. The
     * index lives here, while the chosen time itself is stored in the fragment's
     * selectedAvailability; the row click handler keeps the two in step.
     */
    class AppointmentAdapter extends RecyclerView.Adapter<AppointmentAdapter.AppointmentViewHolder> {

        private int selectedPosition = 0;
        private Context context;
        private List<Availability> appointments;

        public AppointmentAdapter(Context context, List<Availability> appointments) {
            this.context = context;
            this.appointments = appointments;
        }

        /**
         * Replaces the list reference and redraws all rows. The selected index is left as it is,
         * so callers reset it.
         */
        public void setAppointments(List<Availability> appointments) {
            this.appointments = appointments;
            notifyDataSetChanged();
        }

        /**
         * Only stores the index; rows redraw when they are next bound.
         */
        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public Availability getAppointment(int selectedPosition) {
            return appointments.get(0);
        }

        @Override
        public AppointmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public AppointmentViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_appointment_time_price, parent, false);
            return new AppointmentViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final AppointmentViewHolder holder, final int position) {
            bindAppointment(holder, position);
        }

        /**
         * Shows the time in the service's zone and the price, minus the VIP discount for members.
         * The VIP badge replaces the sale badge when both apply, and badge text is white on the
         * selected row and pink elsewhere. Example: price 50 with a VIP discount of 10, for a
         * member, shows the currency symbol and 40.00.
         */
        public void bindAppointment(final AppointmentViewHolder holder, final int position) {
            try {
                holder.container.setSelected(selectedPosition == position);
                Availability appointment = appointments.get(position);
                holder.appointment = appointment;
                holder.timeText.setText(appointment.getTimeLabel(service.getZoneId()));
                double price = appointment.getPrice();
                if(CachedApi.isMember() && appointment.hasVipPrice()) price -= appointment.getVipPrice();
                holder.priceText.setText(String.format("%s%.2f", service.getCurrency().getSymbol(), price));
                // Badges are reset on every bind because holders are recycled between rows.
                holder.saleText.setVisibility(View.GONE);
                if (appointment.isOnSale()) {
                    holder.saleText.setVisibility(View.VISIBLE);
                    holder.saleText.setTextColor(getResources().getColor(R.color.beldavex_pink));
                    if (selectedPosition == position) {
                        holder.saleText.setTextColor(getResources().getColor(R.color.white));
                    }
                }
                holder.vipText.setVisibility(View.GONE);
                if (appointment.hasVipPrice() && CachedApi.isMember()) {
                    holder.saleText.setVisibility(View.GONE);
                    holder.vipText.setVisibility(View.VISIBLE);
                    holder.vipText.setTextColor(getResources().getColor(R.color.beldavex_pink));
                    if (selectedPosition == position) {
                        holder.vipText.setTextColor(getResources().getColor(R.color.white));
                    }
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public int getItemCount() {
            return appointments.size();
        }

		/**
		 * Holds one time cell and handles taps on it.
		 */
		public class AppointmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public View container;          // root view
            public TextView priceText;
            public TextView timeText;
            public Availability appointment;
			public TextView vipText;
			public TextView saleText;

            public AppointmentViewHolder(View itemView) {
				super(itemView);
				itemView.setOnClickListener(this);

				container = itemView.findViewById(R.id.appointment);
				priceText = (TextView) itemView.findViewById(R.id.price);
				timeText = (TextView) itemView.findViewById(R.id.time);
				vipText = (TextView) itemView.findViewById(R.id.vip);
				saleText = (TextView) itemView.findViewById(R.id.sale);
			}

            @Override
            public void onClick(View view) {
                // -1 is RecyclerView.NO_POSITION, which is reported while the row is being removed
                // or has not been laid out yet.
                if(getAdapterPosition() == -1) return;
                // Update our data with the new selection and set price to selected
                // notify the adapter to reflect changes
                AppointmentAdapter.this.notifyItemChanged(selectedPosition);
                selectedPosition = getAdapterPosition();
                selectedAvailability = appointment;
                // Refreshes the booking button text with the tapped time's price.
                updatePrice();
                AppointmentAdapter.this.notifyItemChanged(selectedPosition); // this will trigger a rebind which will show selected state
            }
        }
    }

	/**
	 * Closes the product overlay and restores the title. It returns whether anything was closed,
	 * so a caller can tell whether the action was used.
	 */
	public boolean hideProductDetail() {
		if(productDetailContainer.getVisibility() == View.VISIBLE) {
			((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.service);
			productDetailContainer.setVisibility(View.GONE);
			return true;
		} 
		return false;
	}

	/**
	 * Gets user location and fetches travel time to salon
	 */
	private void requestLocation() {
		// Uses the last known location when there is one, and otherwise asks once for a fresh fix;
		// either way the travel time is loaded from it.
		Location location = LocationTracker.getInstance(getActivity()).getLastLocation(false);
		if (location == null) {
			LocationTracker.getInstance(getActivity()).requestSingleLocation(new LocationTracker.LocationCallback() {
				@Override public void onLocation(Location location) {
					loadTravelTime(location);
				}
			});
		} else {
			loadTravelTime(location);
		}
	}

	/**
	 * Fetches travel time to salon
	 */
	@SuppressLint("StaticFieldLeak")
	private void loadTravelTime(final Location location) {
		// A null location skips the request and leaves the travel time text unchanged.
		if (location != null) {
			new AsyncTask<Void, Void, Boolean>() {
				private JSONObject response;

				@Override protected Boolean doInBackground(Void... voids) {
					try {
						// The origin is the user's position and the destination is the salon's
						// coordinates.
						LatLng from = new LatLng(location.getLatitude(), location.getLongitude());
						LatLng to = new LatLng(service.getCompany().getLatitude(), service.getCompany().getLongitude());
						response = ((BaseActivity) getActivity()).getApiClient().getDistance(from, to);
						return true;
					} catch (Exception ex) {
						return false;
					}
				}

				@Override protected void onPostExecute(Boolean succeeded) {
					if (succeeded && isAdded()) {
						// The reply is read as rows[0].elements[0]. The traffic-aware duration
						// text is shown only when that element's status is OK and it has both
						// distance and duration_in_traffic; any missing level leaves the text as
						// it was.
						JSONArray rows = response.optJSONArray("rows");
						if (rows != null && rows.length() > 0) {
							JSONArray elements = rows.optJSONObject(0).optJSONArray("elements");
							if (elements != null && elements.length() > 0) {
								JSONObject element = elements.optJSONObject(0);
								if (element != null && element.optString("status").equals("OK")) {
									JSONObject distance = element.optJSONObject("distance");
									JSONObject duration = element.optJSONObject("duration_in_traffic");
									if (distance != null && duration != null) {
										travelTimeMap.setText(duration.optString("text"));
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
	 * Loads the customer profile and the service on a background thread, then fills every section
	 * of the screen. Its success path ends by choosing the starting stylist, which starts the
	 * first appointment lookup, so all later finder steps depend on this task.
	 */
	class LoadServiceTask extends AsyncTask<Void, Void, Boolean> {

		private String errorMessage;
		private Customer service_api;

		@Override protected void onPreExecute() {
			showProgress();
		}

		@Override protected Boolean doInBackground(Void... voids) {
			try {
				// Both calls must succeed. An ApiException keeps its message for the error dialog;
				// other exceptions fall back to the generic text.
				service_api = ((BaseActivity) getActivity()).getApiClient().getProfile();
				service = ((BaseActivity) getActivity()).getApiClient().getService(serviceId);
				return true;
			} catch (ApiException ex) {
				errorMessage = ex.getMessage();
			} catch (Exception ex) {
			}
			return false;
		}

		@Override protected void onPostExecute(Boolean succeeded) {
			// Nothing happens if the fragment has been detached; while it is attached, the finally
			// block hides the progress overlay whatever the outcome.
			if(isAdded()) {
				try {
					if(succeeded) {
						DisplayMetrics metrics = new DisplayMetrics();
						int padding = getResources().getDimensionPixelSize(R.dimen.dp14);
						// The header image is requested at the full screen width and a height of
						// dp166.
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
						int headerImageHeight = getResources().getDimensionPixelSize(R.dimen.dp166);
						Picasso.with(getActivity())
							.load(ThumbnailUrls.buildPlainUrl(service.getGalleryImage(), metrics.widthPixels, headerImageHeight))
							.into(headerImage);

						int imageSize = getResources().getDimensionPixelSize(R.dimen.dp86);
						Picasso
							.with(getActivity())
							.load(ThumbnailUrls.buildPlainUrl(service.getCompany().getLogoUrl(), imageSize, imageSize))
							.into(headerLogo);

						serviceHeadline.setText(service.getHeadline());
						companyName.setText(service.getCompany().getName());
						companySuburb.setText(service.getCompany().getDistrict().getName());
						companyRating.setRating(service.getCompany().getRating(), service.getCompany().getRatingCount());

						// Only the first extra is shown as the product row.
						if (service.hasExtras()) {
							Extra extra = service.getExtras().get(0);
							String mainImage = extra.getMainImage();
							if (!TextUtils.isEmpty(mainImage)) {
								int productImageSize = getResources().getDimensionPixelSize(R.dimen.dp56);
								Picasso.with(getActivity())
									.load(ThumbnailUrls.buildUrlWithQuality(mainImage, productImageSize, productImageSize, 100))
									.into(productMainImage);
							}
							String logo = extra.getLogo();
							if (!TextUtils.isEmpty(logo)) {
								int productImageHeight = getResources().getDimensionPixelSize(R.dimen.dp24);
								int productImageWidth = getResources().getDimensionPixelSize(R.dimen.dp64);
								Picasso.with(getActivity())
									.load(ThumbnailUrls.buildUrlWithQuality(logo, productImageWidth, productImageHeight, 100))
									.into(productLogoImage);
							}
							productName.setText(extra.getName());
							productSize.setText(extra.getSize());
							productLayout.setVisibility(View.VISIBLE);
						} else {
							productLayout.setVisibility(View.GONE);
						}

						// The VIP banner shows whenever the profile has a positive threshold. The
						// other banner shows for non-members when the default price has a VIP
						// discount.
						double vipThreshold = service_api.getVipThreshold();
						boolean showVipBanner = vipThreshold > 0;

						boolean showGoPinkBanner = !CachedApi.isMember() && service.getPrice("default").getDiscountVip() > 0;
						if (showVipBanner || showGoPinkBanner) {
							// Example: lowest price 100 and a member VIP discount of 10 give 90. A
							// threshold of 30 then leaves 60, while a threshold of 120, which is
							// above 90, gives 0.
							double salePrice = service.getPrice("lowest").getPrice() - (CachedApi.isMember() ? service.getPrice("lowest").getDiscountVip() : 0);
							if (vipThreshold > 0) {
								if (vipThreshold > salePrice) {
									salePrice = 0;
								} else {
									salePrice -= vipThreshold;
								}
							}
							serviceBanners.updateBanners(showVipBanner, salePrice, showGoPinkBanner);
						} else {
							serviceBanners.setVisibility(View.GONE);
						}

						servicePrice.showPriceForRanges(service.getPrices(), service.getCurrency());
						serviceDescription.setText(service.getDescription());
                        // The duration is shown as a tilde, the minutes and 'min'; for example, 45
                        // gives ~45min.
                        serviceDuration.setText(String.format("~%dmin", service.getDuration()));

						if(service.hasTermsAndConditions()) {
							termsText.setText(service.getTermsAndConditions());
							termsParent.setVisibility(View.VISIBLE);
						} else {
							termsParent.setVisibility(View.GONE);
						}

						if(service.hasPreparation()) {
							preparationText.setText(service.getPreparation());
							preparationParent.setVisibility(View.VISIBLE);
						} else {
							preparationParent.setVisibility(View.GONE);
						}

						updateReviews();

						Picasso
							.with(getActivity())
							.load(ThumbnailUrls.buildPlainUrl(service.getCompany().getLogoUrl(), imageSize, imageSize))
							.into(salonLogo);
						salonName.setText(service.getCompany().getName());
						salonAddress.setText(service.getCompany().getAddressOne());
						salonSuburb.setText(service.getCompany().getDistrict().getName());
						salonRating.setRating(service.getCompany().getRating(), service.getCompany().getRatingCount());
						// Coordinates of exactly 0,0 are treated as missing, so the map and the
						// travel time are skipped.
						if (service.getCompany().getLatitude() == 0 && service.getCompany().getLongitude() == 0) {
							mapContainer.setVisibility(View.GONE);
						} else {
							mapContainer.setVisibility(View.VISIBLE);
							// The map loads asynchronously. Once it is ready, the camera is
							// centred on the salon and a pin marker titled with the salon name is
							// added.
							mapView.getMapAsync(new OnMapReadyCallback() {
								@Override public void onMapReady(GoogleMap map) {
									LatLng salonCoordinates = new LatLng(service.getCompany().getLatitude(), service.getCompany().getLongitude());
									map.moveCamera(CameraUpdateFactory.newLatLng(salonCoordinates));
									map.addMarker(new MarkerOptions()
											.position(salonCoordinates)
											.title(service.getCompany().getName())
											.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)));
								}
							});
							salonAddressMap.setText(service.getCompany().getAddressOne() + ", " + service.getCompany().getDistrict().getName());
							// Travel time is looked up only when the map is shown.
							requestLocation();
						}

						Category category = CachedApi.getCategory(service.getCategoryId());
						defaultRole = category.getDefaultRole();

						// services with multiple stylists get the taller button view with the stylist selection
						multipleStylists = service.hasEmployees();
						// The collapsed bar height depends on whether the stylist selector is
						// shown.
						buttonViewHeight = multipleStylists ? getResources().getDimensionPixelSize(R.dimen.button_view_height_large) :
							getResources().getDimensionPixelSize(R.dimen.button_view_height_small);
						ViewGroup.LayoutParams layoutParams = buttonViewParent.getLayoutParams();
						layoutParams.height = buttonViewHeight;
						buttonViewParent.setLayoutParams(layoutParams);
						if(!multipleStylists) {
							stylistSelect.setVisibility(View.GONE);
						}

						service.applyZoneId(service.getZoneId());

                        // default to selected stylist on filters, or any if none is supplied
                        Stylist startingStylist = null;
                        int selectedStylistId = 0;
                        // Only the first stylist in the filters is honoured.
                        if(filters != null && filters.has("Stylists")) {
                            selectedStylistId = filters.optJSONArray("Stylists").optJSONObject(0).optInt("id");
                        }
						// Unless employees are hidden, an 'any' stylist is added to the employee
						// map, and it becomes the starting stylist when no stylist was filtered.
						if(!service.isHidingEmployees()) {
							defaultStylist = Stylist.createAnyStylist(defaultRole, service.getCompany().getLogoUrl());
							service.addEmployee(defaultStylist);
                            if(selectedStylistId == 0) startingStylist = defaultStylist;
						} 
						// Otherwise the employees are scanned and the last matching one in
						// iteration order wins. With no filtered id every employee matches, so the
						// last one is chosen.
						if(service.hasEmployees() && startingStylist == null) {
							for(Stylist stylist : service.getEmployees().values()) {
								if(selectedStylistId == 0 || selectedStylistId == stylist.getId()) {
									startingStylist = stylist;
								}
							}
						}

                        // If the salon has closed for today, the finder moves straight to the next
                        // available time before loading any times.
                        if (DateUtils.isToday(dateMillis) && service.getCompany().hasClosedForToday()) {
							dateMillis = service.getCompany().nextAvailableTime(dateMillis);
							dateNavigator.setDate(dateMillis);
						}
                        // A stylist the user already picked is kept; only an unset or 'any'
                        // selection is replaced. setStylist then loads the times for the first
                        // time.
                        if(selectedStylist == null || selectedStylist.getId() == 0) {
							setStylist(startingStylist);
                        }

						if(!viewTracked) {
							trackEvent("Service - View", service.getProperties());
							viewTracked = true;
						}
					} else {
						try {
							// A failed load shows an error dialog whose button closes the whole
							// activity.
							final BaseActivity activity = (BaseActivity) getActivity();
							if (activity != null) {
								activity.showDialog(getString(R.string.error), TextUtils.isEmpty(errorMessage) ? getString(R.string.unexpected_error) : errorMessage, new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int i) {
										activity.finish();
									}
								});
							}
						} catch (Exception e) {

						}
					}
				} finally {
					hideProgress();
				}
			}
		}
	}
	
	/**
	 * Returns the cached times for the shown day that fit the selected stylist, sorted by start
	 * time. It returns null when the day has no entry, an empty entry or no matching time. A
	 * missing entry is created empty here, so later scrape results have a set to go into.
	 */
	private List<Availability> cachedAppointments() {
		long selectedDate = roundToNoon(dateMillis);
    	Set<Availability> cached = appointmentsCache.get(selectedDate);
    	if(cached == null) {
			cached = new HashSet<>();
			appointmentsCache.put(selectedDate, cached);
    	} else if (!cached.isEmpty()) {
			List<Availability> appointments = new ArrayList<>(cached.size());
			int selectedStylistId = selectedStylist != null ? selectedStylist.getId() : 0;
			for (Availability availability : cached) {
				// appointments without an employee show only when no specific stylist is selected
				boolean validStaffGrabber = !availability.hasEmployee() && (selectedStylist == null || selectedStylist.getId() == 0);
				// appointments with an employee show only for that selected stylist
				boolean selectedStaffGrabber = availability.hasEmployee() && selectedStylist != null && availability.getEmployee().getId() == selectedStylist.getId();
				if (validStaffGrabber || selectedStaffGrabber) {
					appointments.add(availability);
				}
			}
			// Compares start times directly rather than subtracting them, so large millis values
			// cannot overflow an int result.
			Collections.sort(appointments, new Comparator() {
				@Override public int compare(Object o1, Object o2) {
					return compareAvailabilities((Availability) o1, (Availability) o2);
				}

				public int compareAvailabilities(Availability a1, Availability a2) {
					return (a1.getStartMillis() == a2.getStartMillis() ? 0 : (a1.getStartMillis() < a2.getStartMillis() ? -1 : 1));
				}
			});
    		return appointments.isEmpty() ? null : appointments;
    	}
    	return null;
    }
	
	/**
	 * Moves a timestamp to 12:00:00.000 of its own local day, giving one cache key per calendar
	 * date. Example: 09:30 and 21:15 on the same day both map to that day's noon.
	 */
	private long roundToNoon(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		calendar.set(Calendar.HOUR_OF_DAY, 12);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Load appointments from API to cache and update UI to refresh state
	 */
	@SuppressLint("StaticFieldLeak")
	private void refreshAppointments() {
		List<Availability> cachedAppointments = cachedAppointments();
		// While a search is running, or when the day already has matching cached times, the list
		// is drawn from the cache and no API request is made. During a running search with an
		// empty cache nothing changes on screen yet; the search events refresh it later.
		if(pendingScrapeId != 0 || cachedAppointments != null && !cachedAppointments.isEmpty()) {
				if(cachedAppointments != null) {
					appointmentAdapter.setAppointments(cachedAppointments);
					// An existing selection is kept; otherwise the first, earliest time is
					// selected and priced. A time with id 0 does not update the booking button.
					if(selectedAvailability == null) {
						appointmentAdapter.setSelectedPosition(0);
						selectedAvailability = appointmentAdapter.getAppointment(0);
						if(selectedAvailability.getId() != 0) {
							updatePrice();
						}
					}
					hideClosedState();
					hideLoading();
				}
    	} else {
    		// With no usable cache, the day's times are fetched from the API for this service and
    		// date, plus the stylist unless 'any' is chosen.
    		new AsyncTask<Void, Void, Boolean>() {
    			private List<Availability> availabilities;
    			
    			@Override protected Boolean doInBackground(Void... arg0) {
    				try {
						Map<String,String> filters = new HashMap<>();
						filters.put("id", service.getId() + "");
						// The date is sent as yyyy-MM-dd, formatted in the device's default time
						// zone.
						filters.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dateMillis));
						if(selectedStylist != null && selectedStylist.getId() != 0) {
							filters.put("employee_id", selectedStylist.getId() + "");
						}
						availabilities = getBeldavexActivity().getApiClient().getServiceAvailability(filters);
						return true;
					} catch (Exception e) {
						return false;
					}
    			}
    			
    			@Override protected void onPostExecute(Boolean succeeded) {
					if(isAdded()) {
						if(succeeded) {
							// Successful results replace the whole day's entry. On failure, the
							// old entry, if any, is kept and reused.
							long selectedDate = roundToNoon(dateMillis);
							Set<Availability> cached = appointmentsCache.get(selectedDate);
							if(cached == null) {
								cached = new HashSet<>();
								appointmentsCache.put(selectedDate, cached);
							}
							cached.clear();
							cached.addAll(availabilities);
						}
						
						List<Availability> appointments = cachedAppointments();
						// With nothing to show for this stylist and day, a live scrape is started,
						// unless the salon is closed or unavailable on that date.
						if(appointments == null) {
							// load times from scraper
							startScrape();
						} else {
							// A freshly fetched list always resets the selection to its first
							// time.
							appointmentAdapter.setAppointments(appointments);
							appointmentAdapter.setSelectedPosition(0);
							selectedAvailability = appointmentAdapter.getAppointment(0);
							if(selectedAvailability.getId() != 0) {
								updatePrice();
							}
							hideClosedState();
							hideLoading();
						}
					}
				}
    		}.execute();
    	}
	}

    /**
     * EventBus registration is limited to the resumed state, so search events posted while the
     * fragment is paused are not delivered to it.
     */
    @Override
    public void onResume() {
	    super.onResume();
        mapView.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }

    /**
     * Unsubscribes any running search token and clears the scrape id before the fragment goes
     * away.
     */
    @Override
    public void onDestroy() {
        PusherManager.getInstance(getActivity()).unsubscribeScrape(sessionToken);
        pendingScrapeId = 0;
        sessionToken = null;
        super.onDestroy();
    }
    
    @SuppressLint("StaticFieldLeak")
	private void startScrape() {
		if(service.getCompany().isClosedOn(dateMillis)) {
			// show closed state and don't attempt to scrape availability
			showClosedState("salonClosed");
		} else if (service.getCompany().isUnavailableOn(dateMillis)) {
			showClosedState("salonUnavailable");
		} else {
			showLoading(true);
			SecureRandom random = new SecureRandom();
			StringBuilder sb = new StringBuilder(32);
			for( int i = 0; i < 32; i++ )
				sb.append(AB.charAt(random.nextInt(AB.length())));

			sessionToken = sb.toString();
			PusherManager.getInstance(getActivity()).subscribeScrape(sessionToken);
		}
	}
	
	private static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	@SuppressLint("StaticFieldLeak")
	private void startNewSearch() {
		showLoading(true);
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(32);
		for( int i = 0; i < 32; i++ )
			sb.append(AB.charAt(random.nextInt(AB.length())));
		sessionToken = sb.toString();
		secondToken = sb.toString();
		PusherManager.getInstance(getActivity()).subscribeScrape(sessionToken);
	}

	/**
	 * EventBus handler that sends the search request on a background thread. It posts the service,
	 * the shown date, the current token and, for a specific stylist, the employee id. It then
	 * stores the returned id in pendingScrapeId so that later ServiceResponse events can be
	 * matched.
	 */
	@SuppressLint("StaticFieldLeak") public void onEvent(final SearchKey key) {
		new AsyncTask<Void, Void, Boolean>() {
			private String errorText;
            @Override
            protected Boolean doInBackground(Void... arg0) {
            	boolean rateLimitAlerted = false;
            	int showErrorCountDown = 0;
                try {
                    try {
                        while (true) {
                            try {
                                Map<String,String> args = new HashMap<>();
                                args.put("service_id", service.getId() + "");
                                args.put("start_date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dateMillis));
                                args.put("token", sessionToken);
                                if(selectedStylist != null && selectedStylist.getId() != 0) {
                                    args.put("employee_id", selectedStylist.getId() + "");
                                }
                                // A key equal to secondToken means the search came from
                                // startNewSearch.
                                if(key.getKey().equals(secondToken)) {
                                    pendingScrapeId = getBeldavexActivity().getApiClient().getNextInventory(args);
                                } else {
                                    pendingScrapeId = getBeldavexActivity().getApiClient().scrapeInventory(args);
                                }
                                break;
                            } catch (ApiException ex) {
                                errorText = ex.getMessage();
                                // Timeouts are retried. After timeout 1 the 'taking longer' hint
                                // appears and the countdown is set to 3. Timeouts 2 and 3 lower it
                                // to 2 and 1 and retry, and timeout 4 lowers it to 0, which ends
                                // the loop and fails the task.
                                if(errorText.equalsIgnoreCase("timeout")) {
                                    if(!rateLimitAlerted) {
                                        showErrorCountDown = 3;
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                finderAnimationHint.setText(R.string.taking_longer);
                                                finderAnimationHint.setTextColor(getResources().getColor(R.color.md_orange_900));
                                            }
                                        });
                                        rateLimitAlerted = true;
                                    } else {
                                        showErrorCountDown--;
                                        if(showErrorCountDown == 0) rateLimitAlerted = false;
                                    }
                                }
                                // Any other ApiException fails the task, unless a timeout alert is
                                // still active, in which case it also retries.
                                if(rateLimitAlerted){ 
                                    continue;
                                } else {
                                    return false;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        errorText = ex.getMessage();
                        return false;
                    }
                    return true;
                } finally {
                	// Whatever the outcome, the hint is set back to the normal results text on the
                	// main thread if the fragment is still attached.
                	if(isAdded() && getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (isAdded() && finderAnimationHint != null) {
									finderAnimationHint.setText(R.string.well_have_results);
                            		finderAnimationHint.setTextColor(getResources().getColor(R.color.beldavex_gray86));
								}
							}
						});
                	}
                }
            }

            @Override
            protected void onPostExecute(Boolean succeeded) {
            	// A failure shows the error text in a dialog and hides the finder animation. A
            	// success shows nothing here, because progress arrives through ServiceResponse
            	// events.
            	if(isAdded()) {
	                if(!succeeded) {
	                	showDialog(getString(R.string.whoops), errorText);
	                	hideLoading();
	                }
            	}
            }
        }.execute();    
    }

    /**
     * Handles the progress events of the running search; an event whose id differs from
     * pendingScrapeId is ignored. Each of the four actions (start, result, complete, next) posts
     * its UI and cache work to the main thread.
     */
    public void onEvent(final ServiceResponse serviceResponse) {
		if(serviceResponse.getId() == pendingScrapeId) {
            final String action = serviceResponse.getType();
            if(action.equalsIgnoreCase("start")) {
            	// 'start' forgets the chosen time, empties the day's cached times so only scraped
            	// results will be listed, and shows the navigator's loading state.
            	selectedAvailability = null;
				final long selectedDate = roundToNoon(dateMillis);

            	// UI and cache changes are posted to the main thread so they work on whichever
            	// thread delivers the event.
            	getActivity().runOnUiThread(new Runnable() {
            		public void run() {
		            	Set<Availability> cached = appointmentsCache.get(selectedDate);
		            	if(cached != null) cached.clear();
            			dateNavigator.showLoading();
            		}
            	});
            } else if(action.equalsIgnoreCase("result")) {
                // 'result' tags each incoming time with the current stylist, so it can be matched
                // by the stylist filter in cachedAppointments, and adds it to the day's set.
                // refreshAppointments then draws from the cache because pendingScrapeId is still
                // set.
                if(serviceResponse.hasResults()) {
					final long selectedDate = roundToNoon(dateMillis);
					// The stylist is captured before the post, so a selection change made before
					// the runnable runs does not relabel these results.
					final Stylist stylist = selectedStylist;
                    getActivity().runOnUiThread(new Runnable() {
						public void run() {
		                	Set<Availability> cached = appointmentsCache.get(selectedDate);
		                    if(cached == null){
								cached = new HashSet<>();
								appointmentsCache.put(selectedDate, cached);
		                    }
							for(Availability availability : serviceResponse.getResults()) {
								availability.setEmployee(stylist);
								cached.add(availability);
		                    }
							hideLoading();
                            refreshAppointments();
						}
                    });
                }
            } else if(action.equalsIgnoreCase("complete")) {
                // 'complete' ends the search: the token is unsubscribed and the id cleared before
                // the UI update, so the following refreshAppointments can fetch from the API if
                // the cache is empty. With no availability, the day is shown as sold out.
                PusherManager.getInstance(getActivity()).unsubscribeScrape(sessionToken);
                pendingScrapeId = 0;
                sessionToken = null;
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						dateNavigator.hideLoading();
						if(!serviceResponse.hasAvailability()) {
							hideLoading();
							showClosedState("salonSoldOut");
						} else {
							refreshAppointments();
						}
					}
				});
                // The finder event records the service, the date and whether any times were found.
                Properties properties = new Properties();
                properties.putAll(service.getProperties());
                properties.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dateMillis));
                properties.put("found_times", serviceResponse.hasAvailability());
                trackEvent("Finder - Scrape", properties);
            } else if(action.equalsIgnoreCase("next")) {
            	// Later events of this search are ignored from now on, as clearSelection below does.
            	pendingScrapeId = 0;
            	getActivity().runOnUiThread(new Runnable() {
            		public void run() {
		            	clearSelection();
		            	Calendar calendar = Calendar.getInstance();

		            	// 'next' moves to the date the server found, or one day forward when it
		            	// reports failure, then reloads the times for that day.
		            	if(serviceResponse.isSuccess()) {
		            		calendar.setTimeInMillis(serviceResponse.getDate());
		                    dateMillis = calendar.getTimeInMillis();
		            	} else {
		            		calendar.setTimeInMillis(dateMillis);
		                    calendar.add(Calendar.DATE, 1);
		                    dateMillis = calendar.getTimeInMillis();
		            	}
            			dateNavigator.setDate(dateMillis);
		            	selectedAvailability = null;
		                refreshAppointments();
		                trackEvent("Finder - Next Available Date", getAnalyticsProperties());
            		}
            	});
            }            
		}
	}

    /**
     * Shows the finder animation, fading it in over 600 ms with exponential easing when
     * doAnimation is set. It posts to the main thread so it can be called from any thread, and it
     * does nothing if the view is already visible, which keeps the animation from restarting.
     */
    private void showLoading(final boolean doAnimation) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if(finderAnimationView.getVisibility() == View.GONE) {
                    finderAnimation.playAnimation();

                    if(doAnimation) {
                        ObjectAnimator objectAlpha = ObjectAnimator.ofFloat(finderAnimationView, "alpha", 1f);
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.playTogether(Glider.glide(Skill.ExpoEaseInOut, 600, objectAlpha));
                        animatorSet.setDuration(600);
                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // Alpha is set to 0 as the fade starts, so the view becomes
                                // visible without flashing at full opacity.
                                finderAnimationView.setAlpha(0f);
                                finderAnimationView.setVisibility(View.VISIBLE);
                            }
                        });
                        animatorSet.start();
                    } else {
                        finderAnimationView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Fades the finder animation out over 600 ms, then hides the view and stops the Lottie
     * playback. Only a visible view is faded.
     */
    private void hideLoading() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (finderAnimationView.getVisibility() == View.VISIBLE) {
                    ObjectAnimator objectAlpha = ObjectAnimator.ofFloat(finderAnimationView, "alpha", 0f);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(Glider.glide(Skill.ExpoEaseInOut, 600, objectAlpha));
                    animatorSet.setDuration(600);
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            finderAnimationView.setVisibility(View.GONE);
                            finderAnimation.cancelAnimation();
                        }
                    });
                    animatorSet.start();
                }
            }
        });
    }
    
    /**
     * Fills in the closed panel for one of three reasons and tracks which one was shown. Example:
     * a sold-out day with several stylists suggests another date or role, using defaultRole in
     * lower case. When the salon allows a next-appointment search, the suggestion text is hidden
     * and the next button stays; otherwise the next button is hidden.
     */
    private void showClosedState(String reason) {
    	switch(reason) {
    	case "salonClosed":
    		finderClosedReason.setText(String.format(getString(R.string.salon_closed)));
			finderClosedSuggestion.setText(String.format(getString(R.string.try_a_different_date)));
			trackEvent("Finder - Show Closed", getAnalyticsProperties());
    		break;
		case "salonUnavailable":
			finderClosedReason.setText(String.format(getString(R.string.salon_unavailable)));
			finderClosedSuggestion.setText(String.format(getString(R.string.try_a_different_date)));
			trackEvent("Finder - Show Unavailable", getAnalyticsProperties());
			break;
		case "salonSoldOut":
			finderClosedReason.setText(String.format(getString(R.string.sold_out_)));
			if(multipleStylists) finderClosedSuggestion.setText(String.format(getString(R.string.try_a_different_date_or_role), defaultRole.toLowerCase()));
			else finderClosedSuggestion.setText(String.format(getString(R.string.try_a_different_date)));
			trackEvent("Finder - Show Sold Out", getAnalyticsProperties());
    		break;
    	}
		if(service.getCompany().allowsNextAppointment()) {
			finderClosedSuggestion.setVisibility(View.GONE);
		} else {
			finderNextButton.setVisibility(View.GONE);
		}
    	// The finder animation is faded out only when the panel is first shown.
    	if(finderClosedView.getVisibility() == View.GONE) {
            hideLoading();
    		finderClosedView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Only hides the panel; its texts are filled in again the next time it is shown.
     */
    private void hideClosedState() {
    	if(finderClosedView.getVisibility() == View.VISIBLE) {
    		finderClosedView.setVisibility(View.GONE);
    	}
    }

	/**
	 * Image span that takes its line metrics from the text paint and offsets the icon vertically
	 * using those metrics; it is used for the icon in the stylist picker label.
	 */
	public class CenteredImageSpan extends ImageSpan {
		private WeakReference<Drawable> cachedDrawable;

		public CenteredImageSpan(Context context, int drawableId) {
			super(context, drawableId);
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
			Drawable d = loadDrawable();
			Rect bounds = d.getBounds();
			if (fontMetricsInt != null) {
				Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
				fontMetricsInt.ascent = fmPaint.ascent;
				fontMetricsInt.descent = fmPaint.descent;

				fontMetricsInt.top = fmPaint.top;
				fontMetricsInt.bottom = fmPaint.bottom;
			}

			return bounds.right;
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			Drawable d = loadDrawable();
			// save and restore keep the translation from affecting later drawing on the canvas.
			canvas.save();
			int drawableHeight = d.getIntrinsicHeight();
			// The drawable is placed with its bottom at the line bottom, then moved by half of its
			// height minus the text height (descent minus ascent). Example: with height 40 and
			// bounds bottom 40, ascent -30 and descent 8 give (40 - 8 - 30) / 2 = 1, so the icon
			// sits 1 px lower than bottom-aligned.
			int halfMinusDescent = (drawableHeight - paint.getFontMetricsInt().descent + paint.getFontMetricsInt().ascent) / 2;
			int translateY = bottom - d.getBounds().bottom + halfMinusDescent;
			canvas.translate(x, translateY);
			d.draw(canvas);
			canvas.restore();
		}

		/**
		 * Keeps the drawable behind a weak reference, so it can be reused between measuring and
		 * drawing but may be garbage-collected; getDrawable is called again when that happens.
		 */
		private Drawable loadDrawable() {
			Drawable d = cachedDrawable != null ? cachedDrawable.get() : null;
			if (d == null) {
				d = getDrawable();
				cachedDrawable = new WeakReference<>(d);
			}
			return d;
		}
	}

	/**
	 * Stepping back stops at today: the handler does nothing while today is shown.
	 */
	@Override public void onPreviousDay() {
		if (!DateUtils.isToday(dateMillis)) {
			// The running search is cancelled before the date changes, so its late events cannot
			// fill in the wrong day.
			clearSelection();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(dateMillis);
			calendar.add(Calendar.DATE, -1);
			dateMillis = calendar.getTimeInMillis();
			dateNavigator.setDate(dateMillis);
			selectedAvailability = null;
			refreshAppointments();
			trackEvent("Finder - Previous", getAnalyticsProperties());
		}
	}

	/**
	 * Same sequence as onPreviousDay, but one day forward and with no limit.
	 */
	@Override public void onNextDay() {
		clearSelection();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateMillis);
		calendar.add(Calendar.DATE, 1);
		dateMillis = calendar.getTimeInMillis();
		dateNavigator.setDate(dateMillis);
		selectedAvailability = null;
		refreshAppointments();
		trackEvent("Finder - Next", getAnalyticsProperties());
	}

	/**
	 * Opens the single-date picker with the salon and the current date as a one-element JSON
	 * array. The chosen date comes back under REQUEST_NEXT_DAY in onActivityResult.
	 */
	@Override public void onDateClicked() {
		clearSelection();
		Intent intent = new Intent(getActivity(), WhenDayActivity.class);
		intent.putExtra("Salon", service.getCompany().getJson().toString());
		JSONArray selectedDates = new JSONArray();
		selectedDates.put(dateMillis);
		intent.putExtra("SelectedDates", selectedDates.toString());
		intent.putExtra("MultipleSelection", false);
		startActivityForResult(intent, REQUEST_NEXT_DAY);
		trackEvent("Finder - Date", getAnalyticsProperties());
	}

	/**
	 * Scrapes the shown day again directly, without checking the cache first.
	 */
	@Override public void onRefresh() {
		startScrape();
		trackEvent("Finder - Refresh", getAnalyticsProperties());
	}

	/**
	 * Cancels the running search: it unsubscribes the token, clears pendingScrapeId so the
	 * search's events are ignored, and stops the navigator spinner. The selected time and the
	 * cache are left untouched.
	 */
	private void clearSelection() {
		PusherManager.getInstance(getActivity()).unsubscribeScrape(sessionToken);
		pendingScrapeId = 0;
		sessionToken = null;
		dateNavigator.hideLoading();
	}

	/**
	 * Writes the booking price on the button, minus the VIP discount for members and never below
	 * 0. For NZD prices of 20 or more it also shows an instalment line. Example: 30 NZD splits
	 * into 4 payments of 7.50, and 45 NZD, which is above 40, into 8 payments of 5.625 before the
	 * string's formatting.
	 */
	private void updatePrice() {
		double price = selectedAvailability.getPrice();
		if(CachedApi.isMember() && selectedAvailability.hasVipPrice()) {
			price -= selectedAvailability.getVipPrice();
		}
		makeAppointmentButton.setText(String.format(getString(R.string.book_now_), service.getCurrency().getSymbol(), price < 0 ? 0 : price));
		if(price >= 20.0 && service.getCurrency().getCode().equals("NZD")) {
			int x = price > 40 ? 8 : 4;
			oxipayLabel.setText(String.format(getString(R.string.or_x_payments), x, service.getCurrency().getSymbol(), (price / (double) x)));
			oxipayLayout.setVisibility(View.VISIBLE);
		} else {
			oxipayLayout.setVisibility(View.GONE);
		}
	}

	class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override public boolean onFling(MotionEvent downEvent, MotionEvent upEvent,
                                         float velocityX, float velocityY) {
            // A positive Y velocity, which is a downward fling, expands the bar; an upward fling
            // collapses it.
            final boolean expand = velocityY > 0;

            setButtonViewExpanded(expand);
            scrolledByFling = true;
            return true;
        }

		/**
		 * Returning true for the down event makes the touch listener consume it, so the rest of
		 * the gesture, and with it the fling, is delivered.
		 */
		@Override public boolean onDown(MotionEvent e) {
			return true;
		}
    }

	/**
	 * Shows only the first review of the service. Its title uses the 'rated' wording when the
	 * comment is empty and the 'says' wording otherwise, and the salon's response block appears
	 * only for resolved reviews. With no reviews, the whole section is hidden.
	 */
	private void updateReviews() {
		if (service.hasReviews()) {
			Review latestReview = service.getReviews().get(0);
			if (TextUtils.isEmpty(latestReview.getComment())) {
				reviewTitle.setText(String.format(getString(R.string.rated_this_service), latestReview.getProfileName()));
				reviewComment.setVisibility(View.GONE);
			} else {
				reviewTitle.setText(String.format(getString(R.string.service_says), latestReview.getProfileName()));
				reviewComment.setText(latestReview.getComment());
				reviewComment.setVisibility(View.VISIBLE);
			}
			reviewRating.setRating((float) latestReview.getRating(), 0);
			if (latestReview.isResolved()) {
				reviewResponseText.setText(latestReview.getResponse());
				reviewResolvedText.setVisibility(View.VISIBLE);
				reviewResolvedImage.setVisibility(View.VISIBLE);
				reviewResponseView.setVisibility(View.VISIBLE);
			} else {
				reviewResolvedText.setVisibility(View.GONE);
				reviewResolvedImage.setVisibility(View.GONE);
				reviewResponseView.setVisibility(View.GONE);
			}
			reviewSection.setVisibility(View.VISIBLE);
		} else {
			reviewSection.setVisibility(View.GONE);
		}
	}

}
