/*
 * Shows a set of salons as clustered markers on a map and lets the user check salons from a
 * callout card at the bottom of the screen. Salons, filters and the current selection arrive as
 * JSON strings in the fragment arguments and are parsed in onCreate. Once the map is ready, every
 * salon becomes a cluster item; the renderer records which marker belongs to which salon and swaps
 * in each salon's round logo when Picasso delivers it. Checking or unchecking a salon redraws its
 * marker, refreshes the title and starts a background request whose result is written into the
 * host activity's button, with the host's progress view shown meanwhile.
 */
package com.beldavex.mobile.salons;

import android.Manifest;
import android.animation.LayoutTransition;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseMapFragment;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.TimeSlot;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.location.LocationTracker;
import com.beldavex.mobile.model.Filter;
import com.beldavex.mobile.model.Salon;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalonsMapFragment extends BaseMapFragment implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMapClickListener, ClusterManager.OnClusterItemClickListener {

    /**
     * Filter values parsed from the "Filters" argument; the count tasks read keys such as
     * RegionId, Suburbs, Date, distances, prices, CategoryId, Vip and Favorite from it.
     */
    private JSONObject filters;
    private ArrayList<Salon> salons;
    /**
     * Selected salons, built from the "SelectedSalons" argument. onCreate leaves it empty when
     * that argument is absent, and the card, reset item and renderer all edit or read this same
     * set.
     */
    private HashSet<Salon> selectedSalons;
    /**
     * Chooses the behaviour. 0 refreshes the action-bar title and an appointment count, 1
     * refreshes a service count, and 2 hides the reset item and the card's checkbox.
     */
    private int contextType;

    private ClusterManager<SalonMarkerItem> clusterManager;
    private GoogleMap map;
    /**
     * Zoom level of the last clustering pass. onCameraIdle compares against it to decide whether
     * to re-cluster, and shouldRenderAsCluster reads it.
     */
    private float zoom;

    private SalonsMapActivity activity;
    private SalonMapCallout salonCard;

    /**
     * Shared 72dp round backgrounds built once in onCreate. createMarkerIcon and the renderer draw
     * only on copies of them.
     */
    private Bitmap selectedMarkerBackground;
    private Bitmap unselectedMarkerBackground;
    private Bitmap clusterBackground;

    /**
     * Two-way lookup between salons and their rendered markers, filled in onClusterItemRendered. A
     * salon with no rendered marker has no entry.
     */
    private Map<Marker, Salon> markerSalons;
    private Map<Salon, Marker> salonMarkers;
    /**
     * Round salon logos keyed by salon, filled as Picasso loads them. Its presence decides whether
     * a marker gets the logo or the placeholder.
     */
    private Map<Salon, Bitmap> salonIcons;

    private FetchAppointmentCountTask appointmentTask;
    private FetchTotalCountTask totalTask;
    private MenuItem resetItem;
    private Button countButton;
    private View progressView2;

    /**
     * Packs everything into string and int arguments so the fragment can be rebuilt from its
     * Bundle. A null selectedSalons list leaves out the "SelectedSalons" key, which onCreate then
     * reads as an empty selection.
     */
    public static SalonsMapFragment newInstance(JSONObject filters, List<Salon> salons,
                                                List<Salon> selectedSalons,
                                                int contextType) {
        SalonsMapFragment fragment = new SalonsMapFragment();

        Bundle args = new Bundle();
        args.putString("Filters", filters.toString());

        JSONArray salonsJson = new JSONArray();
        for (Salon salon : salons) {
            salonsJson.put(salon.getJson());
        }
        args.putString("Salons", salonsJson.toString());

        if (selectedSalons != null) {
            JSONArray selectedSalonsJson = new JSONArray();
            for (Salon salon : selectedSalons) {
                selectedSalonsJson.put(salon.getJson());
            }
            args.putString("SelectedSalons", selectedSalonsJson.toString());
        }

        args.putInt("Context", contextType);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        try {

            // Parses the arguments written by newInstance, using the same keys, back into model
            // objects.
            filters = new JSONObject(args.getString("Filters"));

            JSONArray salonsJson = new JSONArray(args.getString("Salons"));
            salons = new ArrayList<>(salonsJson.length());
            for (int i = 0; i < salonsJson.length(); i++) {
                salons.add(new Salon(salonsJson.getJSONObject(i)));
            }

            selectedSalons = new HashSet<>();
            if (args.containsKey("SelectedSalons")) {
                JSONArray selectedSalonsJson = new JSONArray(args.getString("SelectedSalons"));
                for (int i = 0; i < selectedSalonsJson.length(); i++) {
                    selectedSalons.add(new Salon(selectedSalonsJson.getJSONObject(i)));
                }
            }

            // getInt returns 0 when "Context" is missing, which selects the appointment-count
            // behaviour.
            contextType = args.getInt("Context");

            markerSalons = new HashMap<>();
            salonMarkers = new HashMap<>();
            salonIcons = new HashMap<>();

            // The backgrounds are built here, before any marker is rendered, because the renderer
            // and createMarkerIcon copy them. Passing true to toCircle recycles each square source
            // once its round copy exists.
            selectedMarkerBackground = toCircle(createPinkBackground(), true);
            unselectedMarkerBackground = toCircle(createWhiteBackground(), true);
            clusterBackground = toCircle(createClusterBackground(), true);

        } catch (Exception e) {
        }
    }

    private Bitmap createClusterBackground() {
        // Builds a 72dp white disc with a 64dp grey disc drawn 4dp in from each edge, leaving a
        // 4dp white ring (4 + 64 + 4 = 72). It serves as the placeholder marker while a logo
        // loads.
        int borderSize = getResources().getDimensionPixelSize(R.dimen.dp72);
        Bitmap borderBmp = Bitmap.createBitmap(borderSize, borderSize, Bitmap.Config.ARGB_8888);

        Canvas borderCanvas = new Canvas(borderBmp);
        Paint borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(getResources().getColor(R.color.white));

        borderCanvas.drawARGB(0, 0, 0, 0);
        // The radius equals the full side, so the paint covers the whole square. The round shape
        // comes from toCircle afterwards.
        borderCanvas.drawCircle(borderSize / 2, borderSize / 2, borderSize, borderPaint);

        int size = getResources().getDimensionPixelSize(R.dimen.dp64);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint iconBackground = new Paint();
        iconBackground.setAntiAlias(true);
        iconBackground.setColor(getResources().getColor(R.color.beldavex_grayec));

        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(size / 2, size / 2, size, iconBackground);

        // The grey inner circle sits inside the white border
        float borderOffset = getResources().getDimensionPixelSize(R.dimen.dp4);
        Paint circleIconPaint = new Paint();
        circleIconPaint.setAntiAlias(true);
        borderCanvas.drawBitmap(toCircle(bmp, true), borderOffset, borderOffset, circleIconPaint);

        return borderBmp;
    }

    private Bitmap createPinkBackground() {
        // Produces a 72dp square filled with the brand pink. toCircle later trims it into the
        // selected-marker disc.
        int size = getResources().getDimensionPixelSize(R.dimen.dp72);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmp);
        Paint bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(getResources().getColor(R.color.beldavex_pink));

        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(size / 2, size / 2, size, bgPaint);

        return bmp;
    }

    private Bitmap createWhiteBackground() {
        // The same as createPinkBackground but white; it becomes the unselected-marker disc.
        int size = getResources().getDimensionPixelSize(R.dimen.dp72);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmp);
        Paint bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(getResources().getColor(R.color.white));

        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(size / 2, size / 2, size, bgPaint);

        return bmp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is cast to FrameLayout so a full-size overlay can be stacked above the map
        // to hold the callout card.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout containerLayout = (FrameLayout) view;

        RelativeLayout cardContainer = new RelativeLayout(getActivity());
        containerLayout.addView(cardContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // The LayoutTransition animates the card as onClusterItemClick and hideCard switch it
        // between VISIBLE and GONE.
        cardContainer.setLayoutTransition(new LayoutTransition());

        salonCard = new SalonMapCallout(getActivity());
        salonCard.setListener(new SalonMapCallout.OnCalloutClickListener() {
            @Override
            public void onSalonClick(Salon salon) {
                Intent intent = new Intent(getActivity(), SalonDetailActivity.class);
                intent.putExtra("SalonId", salon.getId());
                startActivity(intent);
            }

            @Override
            public void onSalonChecked(Salon salon, boolean checked) {
                if (checked) {
                    selectedSalons.add(salon);
                } else {
                    selectedSalons.remove(salon);
                }

                Marker m = salonMarkers.get(salon);
                m.setIcon(createMarkerIcon(salon, checked));

                updateSelectionTitle();
            }
        });
        salonCard.setVisibility(View.GONE);

        RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Pins the card to the bottom of the overlay at full width.
        cardParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        cardContainer.addView(salonCard, cardParams);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A false value here keeps the reset menu from being created.
        setHasOptionsMenu(selectedSalons != null);

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Everything in this callback needs the map, so clustering, listeners and the
                // first markers are all set up only after getMapAsync delivers it.
                map = googleMap;

                // The my-location layer is turned on only when fine location has already been
                // granted.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                }

                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(true);
                map.setOnMapClickListener(SalonsMapFragment.this);

                clusterManager = new ClusterManager<>(getActivity(), map);
                clusterManager.setRenderer(new ClusterRenderer());
                clusterManager.setOnClusterItemClickListener(SalonsMapFragment.this);

                // Zoom is set to 9 before moveCamera below uses it. The idle event that follows
                // that first move therefore sees no zoom change and does not re-cluster.
                zoom = 9;

                map.setOnCameraIdleListener(clusterManager);

                // This fragment receives camera-idle events and re-clusters by itself whenever the
                // zoom changes. Marker clicks go to the cluster manager, which routes single items
                // to onClusterItemClick.
                map.setOnCameraIdleListener(SalonsMapFragment.this);
                map.setOnMarkerClickListener(clusterManager);

                // Each salon is added once as a cluster item while the bounds are collected. With
                // no salons, no markers are added and the camera stays where it is.
                if (salons != null && !salons.isEmpty()) {
                    final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                    for (Salon salon : salons) {
                        boundsBuilder.include(new LatLng(salon.getLatitude(), salon.getLongitude()));

                        SalonMarkerItem item = new SalonMarkerItem(salon);
                        clusterManager.addItem(item);
                    }

                    // The first camera position is the centre of all salons at zoom 9. The fit to
                    // the full bounds waits until the map has loaded.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(boundsBuilder.build().getCenter(), zoom));

                    clusterManager.cluster();

                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            // newLatLngBounds needs the map to have a laid-out size, so it runs
                            // only once the map has loaded; 100 is the padding in pixels around
                            // the bounds. The zoom change this causes triggers a re-cluster in
                            // onCameraIdle.
                            map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100));
                        }
                    });
                }
            }
        });

        // The host must be a SalonsMapActivity. Its button and progress view are fetched before
        // updateSelectionTitle, because the count tasks it starts write to both.
        activity = (SalonsMapActivity) getActivity();
        countButton = activity.getSaveButton();
        progressView2 = activity.getProgressView();

        // Sets the title and starts the first count for the selection passed in.
        updateSelectionTitle();
    }

    /**
     * Context 0 counts appointments and context 1 counts services; any other context starts no
     * request. A running appointment count is cancelled and replaced so the latest selection is
     * counted; for services the null check keeps at most one task running. Each task clears its
     * own field when it finishes.
     */
    private void startCountTask() {
        switch (contextType) {
            case 0:
                if (appointmentTask != null) {
                    appointmentTask.cancel(true);
                }
                appointmentTask = new FetchAppointmentCountTask();
                appointmentTask.execute();
                break;

            case 1:
                if (totalTask == null) {
                    totalTask = new FetchTotalCountTask();
                    totalTask.execute();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.salons_map_fragment_options, menu);

        // The reset item is kept for onOptionsItemSelected-style use and hidden in context 2,
        // where the card also offers no checkbox.
        resetItem = menu.findItem(R.id.menu_reset);
        if (contextType == 2) {
            resetItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_reset) {
            // Markers are reset to their unselected icons before the set is cleared, because the
            // loop needs the set's contents. Salons without a rendered marker are skipped.
            for (Salon salon : selectedSalons) {
                Marker m = salonMarkers.get(salon);
                if (m != null) {
                    m.setIcon(createMarkerIcon(salon, false));
                }
            }

            selectedSalons.clear();
            updateSelectionTitle();
        }

        // The click is still passed to the base class after a reset.
        return super.onOptionsItemSelected(item);
    }

    private void updateSelectionTitle() {
        // The title refreshes only in context 0, and the count in contexts 0 and 1. The format
        // receives the count and a plural suffix: "s" for every count other than 1.
        if (selectedSalons != null && contextType == 0) {
            ((BaseActivity) getActivity()).getSupportActionBar().setTitle(selectedSalons.size() == 0 ?
                    getString(R.string.zero_selected_salons) :
                    String.format(getString(R.string.n_selected_salons), selectedSalons.size(), selectedSalons.size() == 1 ? "" : "s"));

            startCountTask();
        } else if (selectedSalons != null && contextType == 1) {
            startCountTask();
        }
    }

    /**
     * Returns a same-size bitmap keeping only the pixels inside the inscribed oval. The red oval
     * acts as a mask, and SRC_IN then draws the source only where the mask has coverage, leaving
     * the corners transparent. For example, a 64×64 logo keeps a disc of diameter 64. Passing true
     * recycles the input, so the caller must not use it afterwards.
     */
    private Bitmap toCircle(Bitmap bitmap, boolean recycle) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectf = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);
        canvas.drawOval(rectf, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        if (recycle) {
            bitmap.recycle();
        }

        return output;
    }

    @Override
    public boolean onClusterItemClick(ClusterItem clusterItem) {
        // Only SalonMarkerItem objects are added to the cluster manager, so the cast holds for
        // every item it reports.
        SalonMarkerItem marker = (SalonMarkerItem) clusterItem;

        // The checkbox is offered unless the context is 2. The checked state comes from whether
        // the salon is in the current selection.
        boolean withSelect = selectedSalons != null && contextType != 2;
        salonCard.bind(marker.getSalon(), withSelect, selectedSalons.contains(marker.getSalon()));
        salonCard.setVisibility(View.VISIBLE);

        // Returning true consumes the click, so the map does not also run its default marker
        // behaviour.
        return true;
    }

    private void hideCard() {
        salonCard.setVisibility(View.GONE);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        hideCard();
    }

    @Override
    public void onCameraIdle() {
        // Re-clustering runs only when the zoom changes; pans at the same zoom leave the markers
        // alone. All items are rebuilt and re-added so that shouldRenderAsCluster is applied again
        // with the new zoom.
        if (zoom != map.getCameraPosition().zoom) {
            zoom = map.getCameraPosition().zoom;

            if (salons != null && !salons.isEmpty()) {
                clusterManager.clearItems();

                ArrayList<SalonMarkerItem> markers = new ArrayList<>();
                for (Salon salon : salons) {
                    // Each rebuilt item gets a new timestamp, so it is never equal to an item from
                    // an earlier pass even when the salon is the same.
                    markers.add(new SalonMarkerItem(salon));
                }

                clusterManager.addItems(markers);
                clusterManager.cluster();
            }
        }
    }


    /**
     * Returns the live set rather than a copy, so later changes on the map show through to the
     * caller.
     */
    public HashSet<Salon> getSelectedSalons() {
        return selectedSalons;
    }

    /**
     * Draws the salon's round icon onto a copy of the pink (selected) or white (unselected)
     * background, inset by 4dp to match the placeholder ring. The shared backgrounds are copied so
     * that drawing never alters them. A salon checked before its icon has loaded gets the
     * background alone; onBitmapLoaded draws the icon later.
     */
    public BitmapDescriptor createMarkerIcon(Salon salon, boolean selected) {

        Bitmap bitmap = salonIcons.get(salon);

        Bitmap markerBackground = selected ? selectedMarkerBackground : unselectedMarkerBackground;
        Bitmap bmp = markerBackground.copy(Bitmap.Config.ARGB_8888, true);

        Canvas mCanvas = new Canvas(bmp);
        float offset = getResources().getDimensionPixelSize(R.dimen.dp4);
        Paint circleIconPaint = new Paint();
        circleIconPaint.setAntiAlias(true);
        if (bitmap != null) mCanvas.drawBitmap(bitmap, offset, offset, circleIconPaint);

        return BitmapDescriptorFactory.fromBitmap(bmp);
    }

    @Override
    protected String getScreenName() {
        return "SalonsMap";
    }

    /**
     * Serves both as the cluster item placed on the map and as the Picasso target that receives
     * its salon's logo. The timestamp separates items created in different clustering passes.
     */
    public class SalonMarkerItem implements Target, ClusterItem {

        private final LatLng position;
        private final Salon salon;
        private final long timestamp;

        public SalonMarkerItem(Salon salon) {

            position = new LatLng(salon.getLatitude(), salon.getLongitude());
            this.salon = salon;
            this.timestamp = System.currentTimeMillis();
        }

        public Salon getSalon() {
            return salon;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return salon.getName();
        }

        @Override
        public String getSnippet() {
            return salon.getAddressOne();
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            // Runs when Picasso delivers the logo. The logo is made round without recycling the
            // delivered bitmap and then cached. The marker for this salon is redrawn in its
            // current selected state, so the placeholder is replaced.
            try {

                bitmap = toCircle(bitmap, false);
                salonIcons.put(salon, bitmap);
                Marker m = salonMarkers.get(salon);
                m.setIcon(createMarkerIcon(salon, selectedSalons != null && selectedSalons.contains(salon)));
                m.setVisible(true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
        }

        /**
         * Two items are equal only if they have the same salon id and the same creation time.
         * hashCode uses only the id, so equal items always share a hash. For example, two items
         * for salon 12 made 5 ms apart land in the same bucket but stay unequal.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof SalonMarkerItem) {
                return salon.getId() == ((SalonMarkerItem) o).salon.getId() &&
                        getTimestamp() == ((SalonMarkerItem) o).getTimestamp();
            }

            return false;
        }

        @Override
        public int hashCode() {
            return salon.getId();
        }
    }

    private class ClusterRenderer extends DefaultClusterRenderer<SalonMarkerItem> {

        /**
         * Builds the icon with the cluster count; its content view is replaced on each cluster
         * render.
         */
        private final IconGenerator iconGenerator = new IconGenerator(getContext());

        public ClusterRenderer() {
            // Needs map and clusterManager, so it may only be created once onMapReady has set
            // both.
            super(getContext(), map, clusterManager);
        }

        @Override
        protected void onClusterItemRendered(SalonMarkerItem item, Marker marker) {
            super.onClusterItemRendered(item, marker);

            // Records both directions of the salon/marker link for every rendered single marker.
            // Later lookups from the card, reset and Picasso callbacks rely on these entries.
            markerSalons.put(marker, item.getSalon());
            salonMarkers.put(item.getSalon(), marker);

            if (salonIcons.containsKey(item.getSalon())) {

                // A logo already in the cache is drawn straight into the icon in the salon's
                // current selected state.
                marker.setIcon(createMarkerIcon(item.getSalon(), selectedSalons != null && selectedSalons.contains(item.getSalon())));
                marker.setVisible(true);
            } else {

                // Placeholder icon until the salon image has been loaded
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(clusterBackground.copy(Bitmap.Config.ARGB_8888, true)));
                marker.setVisible(true);

                // The logo is requested at 64dp square, the size that fits inside the 72dp
                // background at the 4dp inset used by createMarkerIcon. The item itself receives
                // the result through onBitmapLoaded.
                int size = getResources().getDimensionPixelSize(R.dimen.dp64);
                Picasso.with(getActivity()).
                        load(ThumbnailUrls.buildUrl(item.getSalon().getLogoUrl(), size, size)).
                        tag(item.getSalon()).
                        into(item);
            }
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<SalonMarkerItem> cluster, MarkerOptions markerOptions) {
            iconGenerator.setBackground(getResources().getDrawable(R.drawable.map_filter_cluster_icon));
            SquareTextView txtView = new SquareTextView(getContext());
            txtView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            txtView.setId(R.id.amu_text);

            // The 12dp padding is converted to pixels with the screen density; at density 2.0 that
            // is 24px on each side.
            int padding = (int) (12 * getContext().getResources().getDisplayMetrics().density);
            txtView.setPadding(padding, padding, padding, padding);

            txtView.setTextColor(getResources().getColor(R.color.white));
            txtView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            iconGenerator.setContentView(txtView);

            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(String.valueOf(cluster.getSize()))));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<SalonMarkerItem> cluster) {
            return cluster.getSize() > 2 || zoom < 13;
        }
    }

    /**
     * Asks the API for the number of matching appointments under the current filters and
     * selection, then writes the result into the host's button. startCountTask cancels and
     * replaces a running instance.
     */
    class FetchAppointmentCountTask extends AsyncTask<Void, Void, Boolean> {

        private int count;
        private String errorMessage;
        private String[] selectedSalonIds;

        @Override
        protected void onPreExecute() {
            progressView2.setVisibility(View.VISIBLE);

            // Salon ids are copied on the UI thread before the work starts. The background thread
            // then never iterates the set while the user is editing it, and an empty selection
            // sends no company_id.
            if (selectedSalons != null && !selectedSalons.isEmpty()) {
                selectedSalonIds = new String[selectedSalons.size()];
                int i = 0;
                for (Salon selectedSalon : selectedSalons) {
                    selectedSalonIds[i++] = selectedSalon.getId() + "";
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject filters = SalonsMapFragment.this.filters;
                Map<String, String> requestData = new HashMap<>();

                requestData.put("type", "total");

                // RegionId falls back to the app's selected region when the filters do not carry
                // one.
                requestData.put("region_id", SalonsMapFragment.this.filters.optInt("RegionId", AppUtils.getSelectedRegion().getId()) + "");
                if (SalonsMapFragment.this.filters.has("Date")) {
                    TimeSlot.addDateFilter(requestData, SalonsMapFragment.this.filters);
                }

                if (selectedSalonIds != null) {
                    requestData.put("company_id", TextUtils.join(",", selectedSalonIds));
                }

                // Suburb ids are read as integers and joined with commas; for example, [3, 7]
                // becomes district_id "3,7".
                if (SalonsMapFragment.this.filters.has("Suburbs")) {
                    final JSONArray districtsArray = SalonsMapFragment.this.filters.getJSONArray("Suburbs");
                    String[] districts = new String[districtsArray.length()];
                    for (int i = 0; i < districtsArray.length(); i++) {
                        districts[i] = districtsArray.getInt(i) + "";
                    }

                    requestData.put("district_id", TextUtils.join(",", districts));
                }

                if (SalonsMapFragment.this.filters.has("MinDistance") && SalonsMapFragment.this.filters.has("MaxDistance")) {
                    requestData.put("min_distance", "" + SalonsMapFragment.this.filters.getInt("MinDistance"));
                    requestData.put("max_distance", "" + SalonsMapFragment.this.filters.getInt("MaxDistance"));
                }

                // The device location is sent when one is available. The distance bounds are sent
                // only when both MinDistance and MaxDistance exist.
                final LocationTracker locationTracker = LocationTracker.getInstance(getActivity());
                final Location location = locationTracker.getLastLocation(true);

                if (location != null) {
                    requestData.put("latitude", location.getLatitude() + "");
                    requestData.put("longitude", location.getLongitude() + "");
                }

                if (SalonsMapFragment.this.filters.has("CategoryId")) {
                    requestData.put("category_id", SalonsMapFragment.this.filters.optString("CategoryId"));
                }

                if (SalonsMapFragment.this.filters.has("MinPrice")) {
                    requestData.put("min_price", SalonsMapFragment.this.filters.getInt("MinPrice") + "");
                }

                if (SalonsMapFragment.this.filters.has("MaxPrice")) {
                    requestData.put("max_price", SalonsMapFragment.this.filters.getInt("MaxPrice") + "");
                }

                // Vip and Favorite are always sent, as "1" or "0", with a missing key counting as
                // "0".
                requestData.put("vip", SalonsMapFragment.this.filters.optBoolean("Vip") ? "1" : "0");
                requestData.put("bookmarks", SalonsMapFragment.this.filters.optBoolean("Favorite") ? "1" : "0");

                List<Filter> filterGroups =
                        ((BaseActivity) getActivity()).getApiClient().getInventoryCount(requestData);

                // An empty or null result leaves count at 0, which onPostExecute shows as no
                // appointments.
                if (filterGroups != null && !filterGroups.isEmpty()) {
                    count = filterGroups.get(0).getCount();
                }

                return true;
            } catch (Exception e) {
                errorMessage = e.getMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Results arriving after the fragment has been detached are dropped, and no view is
            // touched.
            if (!isAdded()) {
                return;
            }

            try {
                if (success) {
                    if (count == 0) {
                        countButton.setText(R.string.no_appointments);
                    } else if (count > 500) {
                        countButton.setText(getString(R.string.appointment_count_));
                    } else {
                        countButton.setText(String.format(getString(R.string.appointment_count), count, count == 1 ? "" : "s"));
                    }
                } else {
                    ((BaseActivity) getActivity()).showDialog(getString(R.string.whoops), errorMessage);
                }
            } finally {
                progressView2.setVisibility(View.GONE);
                // Clearing the field in finally lets the next startCountTask run even when showing
                // the result throws.
                appointmentTask = null;
            }
        }

        @Override
        protected void onCancelled() {
            // The task field is cleared even when the fragment is detached, so a later
            // startCountTask can run again; a task already replaced leaves the newer one alone.
            if (appointmentTask == this) {
                if (isAdded()) {
                    progressView2.setVisibility(View.GONE);
                }
                appointmentTask = null;
            }
        }

    }

    /**
     * Asks the API for the number of matching services and writes it into the host's button.
     * startCountTask does not start a second one while this one runs, so a selection change during
     * a request is not counted again.
     */
    class FetchTotalCountTask extends AsyncTask<Void, Void, Boolean> {

        private int count;
        private String errorMessage;

        @Override
        protected void onPreExecute() {
            progressView2.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Map<String, String> requestData = new HashMap<>();

                requestData.put("type", "total");

                requestData.put("region_id", filters.optInt("RegionId", AppUtils.getSelectedRegion().getId()) + "");

                if (SalonsMapFragment.this.filters.has("Suburbs")) {
                    final JSONArray districtsArray = SalonsMapFragment.this.filters.getJSONArray("Suburbs");
                    // An empty Suburbs array sends no district_id. Here the entries are read as
                    // strings, not integers.
                    if (districtsArray.length() > 0) {
                        String[] districts = new String[districtsArray.length()];
                        for (int i = 0; i < districtsArray.length(); i++) {
                            districts[i] = districtsArray.getString(i);
                        }

                        requestData.put("district_id", TextUtils.join(",", districts));
                    }
                }

                // The selection is read on the background thread here, unlike the appointment
                // task, which copies the ids in onPreExecute.
                if (selectedSalons != null && !selectedSalons.isEmpty()) {
                    String[] selectedSalonIds = new String[selectedSalons.size()];
                    int i = 0;
                    for (Salon selectedSalon : selectedSalons) {
                        selectedSalonIds[i++] = selectedSalon.getId() + "";
                    }

                    requestData.put("company_id", TextUtils.join(",", selectedSalonIds));
                }

                requestData.put("bookmarks", filters.optBoolean("Favorite") ? "1" : "0");
                requestData.put("vip", filters.optBoolean("Vip") ? "1" : "0");

                if (filters.has("CategoryId")) {
                    requestData.put("category_id", filters.getString("CategoryId"));
                }

                // The distance bounds and coordinates are sent only together, and only when a last
                // location is known. Without a location, no distance filter is applied.
                if (filters.has("MinDistance") && filters.has("MaxDistance")) {

                    final Location location = LocationTracker.getInstance(getActivity()).
                            getLastLocation(false);

                    if (location != null) {
                        requestData.put("min_distance", filters.getInt("MinDistance") + "");
                        requestData.put("max_distance", filters.getInt("MaxDistance") + "");

                        requestData.put("latitude", location.getLatitude() + "");
                        requestData.put("longitude", location.getLongitude() + "");
                    }
                }

                List<Filter> groups =
                        ((BaseActivity) getActivity()).getApiClient().getServiceCount(requestData);

                // A null or empty result counts as 0, which shows the no-matching-services text.
                count = groups != null && !groups.isEmpty() ? groups.get(0).getCount() : 0;

                return true;
            } catch (Exception e) {
                errorMessage = e.getMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!isAdded()) {
                return;
            }

            try {
                if (success) {
                    if (count == 0) {
                        countButton.setText(getString(R.string.no_matching_services));
                    } else if (count > 500) {
                        countButton.setText(R.string.matching_services_);
                    } else {
                        countButton.setText(String.format(getString(R.string.service_count),
                                count, count == 1 ? "" : "s"));
                    }
                } else {
                    ((BaseActivity) getActivity()).showDialog(getString(R.string.whoops), errorMessage);
                }
            } finally {
                progressView2.setVisibility(View.GONE);
                // Clearing the field lets startCountTask begin a new service count after this one
                // ends, whether it succeeded or failed.
                totalTask = null;
            }
        }

    }

}
