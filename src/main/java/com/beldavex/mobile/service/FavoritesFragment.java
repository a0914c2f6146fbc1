/*
 * Shows the user's favourite services as a list grouped under sticky headers, with an empty state
 * that links to the appointment search. onCreateView builds the RecyclerView, chains a header
 * adapter and an item adapter onto one FastAdapter, and prepares the empty-state text with an
 * inline tinted icon. onActivityCreated then starts LoadFavoritesTask, which fetches bookmarks off
 * the main thread, sorts them by timestamp and then by type, and stores the resulting items in the
 * services field. showResults reads that field back on the main thread to fill the adapter, show
 * the empty view or show an error dialog. The rebook flag changes only the time order.
 */
package com.beldavex.mobile.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.api.FavoriteService;
import com.beldavex.mobile.weave.WeaveActivity;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class FavoritesFragment extends BaseFragment {

    private ItemAdapter<FavoriteServiceItem> itemAdapter;
    private FastAdapter fastAdapter;
    private LoadFavoritesTask loadTask;

    private RecyclerView recyclerView;
    private View emptyView;
    private Button findAppointmentButton;
    private TextView noFavoritesText;

    /**
     * Written by the background load and read by showResults; it stays null when the server
     * returns no favourites.
     */
    private List<FavoriteServiceItem> services;
    /**
     * True sorts newest first within each type, false sorts oldest first.
     */
    private boolean rebook;

    /**
     * The flag travels in the arguments bundle, so it survives the fragment being recreated;
     * onCreate reads it back, so instances must be created here.
     */
    public static Fragment newInstance(boolean isRebook) {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        args.putBoolean("IsRebook", isRebook);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.rebook = getArguments().getBoolean("IsRebook");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_favorites, container, false);
        progressView = parent.findViewById(R.id.loading_overlay);

        recyclerView = (RecyclerView) parent.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        fastAdapter = new FastAdapter<>();

        FavoritesHeaderAdapter headerAdapter = new FavoritesHeaderAdapter();

        itemAdapter = new ItemAdapter<>();
        // Stable ids let the item animator match rows across data changes instead of treating each
        // refresh as all new rows.
        fastAdapter.setHasStableIds(true);
        fastAdapter.withOnClickListener(new FastAdapter.OnClickListener() {
            @Override
            public boolean onClick(View v, IAdapter adapter, IItem item, int position) {
                Intent intent = new Intent(getActivity(), ServiceDetailActivity.class);
                // Only FavoriteServiceItem rows are added to itemAdapter, so the cast holds for
                // any clicked row; returning true marks the click as handled.
                FavoriteServiceItem fsItem = (FavoriteServiceItem) item;
                intent.putExtra("ServiceId", fsItem.getService().getId());
                startActivity(intent);
                trackEvent("Favorites - Select", fsItem.getService().getProperties());
                return true;
            }
        });
        // Both adapters attach to the same FastAdapter, which is what the RecyclerView receives;
        // the header adapter adds no rows and is used for header ids and header views.
        recyclerView.setAdapter(headerAdapter.wrap(itemAdapter.wrap(fastAdapter)));

        final StickyRecyclerHeadersDecoration decoration = new StickyRecyclerHeadersDecoration(headerAdapter);
        recyclerView.addItemDecoration(decoration);

        // The decoration caches header views, so a full data change must clear that cache or old
        // titles and positions would stay on screen.
        headerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                decoration.invalidateHeaders();
            }
        });

        emptyView = parent.findViewById(android.R.id.empty);

        findAppointmentButton = (Button) parent.findViewById(R.id.find_appointment_button);
        findAppointmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WeaveActivity.class);
                // An empty JSON object, "{}", opens the search with no filters applied.
                intent.putExtra("Filters", new JSONObject().toString());
                startActivity(intent);
            }
        });

        noFavoritesText = (TextView) parent.findViewById(R.id.no_favorites_help);
        // The help text holds one %s where the icon goes; for example, "Tap %s to save" splits
        // into "Tap " and " to save".
        String instructionStrings[] = getString(R.string.no_favorites_help).split("%s");
        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.favorite)).getBitmap();
        // The drawable's bitmap may be shared and immutable, and a Canvas needs a mutable bitmap,
        // so a private ARGB_8888 copy is tinted instead.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.beldavex_gray86), PorterDuff.Mode.SRC_IN));
        Canvas canvas = new Canvas(bitmap);
        // Drawing the bitmap onto itself through an SRC_IN filter recolours every non-transparent
        // pixel gray and keeps its alpha, so the icon's shape is unchanged.
        canvas.drawBitmap(bitmap, 0, 0, paint);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(instructionStrings[0]).append(" ");
        // The appended space is the single character the ImageSpan covers, so the icon replaces it
        // between the two halves of the text.
        builder.setSpan(new ImageSpan(getActivity(), bitmap), builder.length() - 1, builder.length(), 0);
        builder.append(instructionStrings[1]);
        noFavoritesText.setText(builder);

        return parent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here rather than in onCreateView, so getActivity() is attached when the
        // task casts it to BaseActivity.
        loadTask = new LoadFavoritesTask();
        loadTask.execute();
    }

    @Override
    protected String getScreenName() {
        return "Favorites";
    }

    class LoadFavoritesTask extends AsyncTask<Void, Void, Boolean> {

        private String errorMessage;

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadServices();
        }

        protected Boolean loadServices(Void... params) {
            try {
                // This runs on the background thread and assumes the host activity is a
                // BaseActivity, since the cast is unchecked.
                List<FavoriteService> favoriteServices = ((BaseActivity) getActivity()).getApiClient().getBookmarks();
                // A null or empty result skips sorting and leaves services unset; because the
                // method still returns true, showResults shows the empty state.
                if (favoriteServices != null && !favoriteServices.isEmpty()) {
                    // Example: timestamps 5 (type 0), 9 (type 1) and 7 (type 0). Sorting for
                    // rebook gives 9, 7, 5, and the type sort below then gives 7, 5, 9.
                    if (rebook) {
                        Collections.sort(favoriteServices, new Comparator<FavoriteService>() {
                            @Override
                            public int compare(FavoriteService o1, FavoriteService o2) {
                                return compareNewestFirst(o1, o2);
                            }

                            public int compareNewestFirst(FavoriteService service1, FavoriteService service2) {
                                if (service1.getTimestamp() > service2.getTimestamp()) {
                                    return -1;
                                } else if (service1.getTimestamp() < service2.getTimestamp()) {
                                    return 1;
                                }
                                return 0;
                            }
                        });
                    } else {
                        Collections.sort(favoriteServices, new Comparator<FavoriteService>() {
                            @Override
                            public int compare(FavoriteService o1, FavoriteService o2) {
                                return compareOldestFirst(o1, o2);
                            }

                            public int compareOldestFirst(FavoriteService service1, FavoriteService service2) {
                                if (service1.getTimestamp() < service2.getTimestamp()) {
                                    return -1;
                                } else if (service1.getTimestamp() > service2.getTimestamp()) {
                                    return 1;
                                }
                                return 0;
                            }
                        });
                    }
                    // Headers are per type, so rows are kept together by type; the stable sort
                    // keeps the time order within each type.
                    Collections.sort(favoriteServices, new Comparator<FavoriteService>() {
                        @Override
                        public int compare(FavoriteService o1, FavoriteService o2) {
                            // Ascending type id, so type 0 rows come before type 1 rows.
                            return o1.getTypeId() - o2.getTypeId();
                        }
                    });

                    services = new ArrayList<>();
                    for (FavoriteService fav : favoriteServices) {
                        // The activity is passed as each item's Context, which the item later uses
                        // for image loading.
                        services.add(new FavoriteServiceItem(getActivity(), fav.getService()));
                    }
                }
                return true;
            } catch (ApiException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            } catch (Exception e) {
                errorMessage = e.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            showResults(result);
        }

        protected void showResults(final Boolean result) {
            // The task can finish after the fragment is detached; touching its views or resources
            // at that point would fail, so the UI update is skipped.
            if (isAdded()) {
                try {
                    // Clearing first stops a repeated load from duplicating rows.
                    itemAdapter.clear();
                    if (services != null && !services.isEmpty()) {
                        emptyView.setVisibility(View.GONE);
                        itemAdapter.add(services);
                    } else if (result) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        // A failed load is shown as an error, not as an empty list.
                        showDialog(getString(R.string.whoops),
                                errorMessage == null ? getString(R.string.unexpected_error) : errorMessage);
                    }
                } finally {
                    // The finally block hides the overlay even if adding the items throws.
                    hideProgress();
                }
            }
            // Cleared even when the fragment is detached, so the fragment never keeps a reference
            // to a finished task.
            loadTask = null;
        }
    }
}
