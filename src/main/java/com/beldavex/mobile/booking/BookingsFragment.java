/*
 * Lists upcoming or past bookings and opens one when tapped. The arguments set the mode and an
 * optional booking to open, onCreateView builds the RecyclerView, its two adapters and the
 * empty-state view, and onActivityCreated starts LoadBookingsTask. That task fetches past or
 * upcoming bookings from the activity's CachedApi in the background and wraps each one in a
 * BookingItem. When it finishes it refills the list, hides the empty view and, if a booking id was
 * given, opens that booking's detail. The history flag also decides the menu, the tracking labels
 * and whether the detail screen gets a rebook button.
 */
package com.beldavex.mobile.booking;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.model.Booking;
import com.beldavex.mobile.weave.WeaveActivity;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BookingsFragment extends BaseFragment {

    /**
     * Holds the running task, and onPostExecute clears it when it finishes.
     */
    private LoadBookingsTask loadTask;

    private boolean history;
    private int bookingId;

    private FastAdapter itemAdapter;
    private ItemAdapter fastAdapter;

    private RecyclerView recyclerView;
    private View emptyView;
    private Button findAppointmentButton;
    private TextView noBookingsText;


    public static Fragment newInstance(int bookingId, boolean history) {
        BookingsFragment fragment = new BookingsFragment();
        Bundle args = new Bundle();
        args.putInt("BookingId", bookingId);
        args.putBoolean("IsHistory", history);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bookingId = getArguments().getInt("BookingId");
        history = getArguments().getBoolean("IsHistory");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookings, container, false);

        // progressView is set here, before onActivityCreated starts the task that calls
        // showProgress and hideProgress.
        progressView = view.findViewById(R.id.loading_overlay);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        itemAdapter = new FastAdapter<>();
        fastAdapter = new ItemAdapter<>();
        // Stable ids are switched on before the adapter is handed to the RecyclerView.
        itemAdapter.setHasStableIds(true);
        itemAdapter.withOnClickListener(new FastAdapter.OnClickListener() {
            @Override
            public boolean onClick(View v, IAdapter adapter, IItem item, int position) {
                // The cast expects every item in this list to be a BookingItem, and the task only
                // ever adds BookingItem objects.
                BookingItem bookingItem = (BookingItem) item;
                openBookingDetail(bookingItem.getBooking().getId());

                // The tracking label depends on the mode, so taps in history and in upcoming are
                // counted separately.
                trackEvent(history ? "Bookings - History - Select" : "Bookings - Select");
                return true;
            }
        });

        // The RecyclerView receives what fastAdapter.wrap returns for itemAdapter, and onPostExecute
        // later passes the new items to fastAdapter.
        recyclerView.setAdapter(fastAdapter.wrap(itemAdapter));

        emptyView = view.findViewById(android.R.id.empty);
        findAppointmentButton = (Button) view.findViewById(R.id.find_appointment_button);
        findAppointmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent weaveIntent = new Intent(getActivity(), WeaveActivity.class);
                // The Filters extra is an empty JSON object with no filter keys.
                weaveIntent.putExtra("Filters", new JSONObject().toString());
                startActivity(weaveIntent);
                trackEvent("Bookings - Find Appointment");
            }
        });

        noBookingsText = (TextView) view.findViewById(R.id.no_bookings);
        // Upcoming mode keeps the default no_bookings text from the layout.
        if (history) {
            noBookingsText.setText(getString(R.string.no_bookings_history));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the upcoming list gets the options menu, and its history item opens this same
        // screen in history mode, so the history screen offers no way to open itself again.
        if (!history) {
            setHasOptionsMenu(true);
        }

        // A new task is created and run each time onActivityCreated is called for this fragment.
        loadTask = new LoadBookingsTask();
        loadTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bookings_fragment_options, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_history) {
            Intent intent = new Intent(getActivity(), BookingsActivity.class);
            // Only IsHistory is sent, so the history screen's bookingId is 0 and it opens no
            // detail when it loads.
            intent.putExtra("IsHistory", true);
            startActivity(intent);

            trackEvent("Bookings - History");

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void openBookingDetail(int bookingId) {
        Intent intent = new Intent(getActivity(), BookingDetailActivity.class);
        intent.putExtra("BookingId", bookingId);
        // The rebook button is requested only when a booking is opened from the history list.
        intent.putExtra("ShowRebookButton", history);
        startActivity(intent);
    }


    class LoadBookingsTask extends AsyncTask<Void, Void, Boolean> {

        private List<BookingItem> bookings;
        private String errorMessage;

        @Override
        protected void onPreExecute() {
            // This runs before the fetch starts, so the progress view shows while loading.
            showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The cast requires the host to be a BaseActivity, and BookingsActivity is one.
                CachedApi api = ((BaseActivity)getActivity()).getApiClient();

                List<Booking> results;

                if (history) {
                    results = api.getBookingHistory();
                } else {
                    results = api.getBookings();
                }

                // A null or empty result counts as failure, so no items are built and
                // onPostExecute leaves the empty view as the layout set it.
                if (results != null && !results.isEmpty()) {
                    bookings = new ArrayList<>(results.size());
                    for (Booking result : results) {
                        bookings.add(new BookingItem(getActivity(), result));
                    }
                } else {
                    return false;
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
        protected void onPostExecute(Boolean result) {
            // If the fragment is no longer added, nothing is touched, including the progress view
            // and loadTask.
            if (isAdded()) {
                try {
                    // fastAdapter.clear() runs first on every completion, failures included, before
                    // any new items are passed.
                    fastAdapter.clear();
                    if (result) {
                        fastAdapter.add(bookings);

                        // The booking id from the arguments is opened right after the list is
                        // filled, and only when loading succeeded.
                        if (bookingId > 0) {
                            openBookingDetail(bookingId);
                            // Opened once: a recreated screen keeps the list.
                            bookingId = 0;
                            getArguments().putInt("BookingId", 0);
                        }

                        emptyView.setVisibility(View.GONE);
                    } else if (errorMessage != null) {
                        // A failed load is shown as an error; only an empty result leaves the
                        // empty view.
                        showDialog(getString(R.string.whoops), errorMessage);
                    }
                } finally {
                    // The progress view is hidden and the task reference cleared even when
                    // updating the list throws.
                    hideProgress();
                    loadTask = null;
                }
            }
        }
    }

    @Override
    protected String getScreenName() {
        // The same screen name is reported in both modes.
        return "Bookings";
    }

}
