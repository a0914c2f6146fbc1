/*
 * Shows the user's Beldavex Dollars balance and the list of credits behind it. onCreate finds the
 * views and then starts LoadDollarsTask. On a background thread, the task refreshes the profile
 * and requests /user/pending, turning each "debits" entry into a Booking. Back on the main thread,
 * onPostExecute hides the progress view and either fills the balance and list or shows an error
 * dialog. The task's fields are written in doInBackground and read only in onPostExecute, which
 * AsyncTask runs afterwards.
 */
package com.beldavex.mobile.account;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.Booking;
import com.beldavex.mobile.api.Customer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's Beldavex Dollars: the balance from the refreshed profile and the credits that make it
 * up, read from the credits home module's "debits" the way the home credits card reads them.
 */
public class BeldavexDollarsActivity extends BaseActivity {
    /**
     * Set in onCreate before the task starts, because onPostExecute writes to them.
     */
    private TextView balanceView;
    private View progressView;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beldavex_dollars);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.beldavex_dollars);

        balanceView = (TextView) findViewById(R.id.balance);
        progressView = findViewById(R.id.progress);
        listView = (ListView) findViewById(android.R.id.list);

        new LoadDollarsTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Yields true only when the profile came back non-null and the pending request and every debit
     * parsed without an exception.
     */
    private class LoadDollarsTask extends AsyncTask<Void, Void, Boolean> {
        private Customer customer;
        private final List<Booking> credits = new ArrayList<>();
        private String errorMessage;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The profile's total balance is what the header shows; the credits only itemise
                // it.
                customer = getApiClient().refreshProfile(true);

                // Only the credits module carries them; the home screen's other modules come first.
                JSONObject pending = new JSONObject(getApiClient().request("/user/pending", true,
                        Collections.singletonMap("modules", "advertisement")));
                // A body without "module" or "debits" leaves the list empty rather than failing
                // the load.
                JSONObject module = pending == null ? null : pending.optJSONObject("module");
                JSONArray debits = module == null ? null : module.optJSONArray("debits");
                // debits is tested on each pass, so a missing array means zero iterations, while
                // an entry that isn't an object throws and fails the whole load.
                for (int i = 0; debits != null && i < debits.length(); i++) {
                    credits.add(new Booking(debits.getJSONObject(i)));
                }
                // A null profile returns false with errorMessage still null, so the generic error
                // text is shown.
                return customer != null;
            } catch (Exception e) {
                // Credits added before the failure stay in the list but are never shown, since the
                // result is false.
                errorMessage = e.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The user may have left while the request ran, so the views are left untouched.
            if (isFinishing()) {
                return;
            }
            progressView.setVisibility(View.GONE);

            if (success) {
                balanceView.setText(String.format(getString(R.string.beldavex_dollars_balance), customer.getTotalBalance()));
                // The empty view is attached only now, so "no credits" doesn't show while the
                // progress view is still up.
                listView.setEmptyView(findViewById(android.R.id.empty));
                listView.setAdapter(new CreditAdapter(BeldavexDollarsActivity.this, credits));
            } else {
                showDialog(getString(R.string.whoops),
                        TextUtils.isEmpty(errorMessage) ? getString(R.string.unexpected_error) : errorMessage);
            }
        }
    }

    /**
     * One row per credit: its amount and voucher name (or reference), then when it expires.
     */
    private static class CreditAdapter extends ArrayAdapter<Booking> {
        private final LayoutInflater inflater;

        CreditAdapter(Context context, List<Booking> credits) {
            // The layout given to the superclass goes unused, because getView inflates its own
            // rows.
            super(context, android.R.layout.simple_list_item_2, credits);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // A recycled row already has the two-line layout and only needs its texts replaced.
            if (row == null) {
                row = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }

            // The expiry long is passed to DateFormat.format(Object), which takes a Number as
            // epoch milliseconds, and the formatter uses the device's default locale.
            Booking credit = getItem(position);
            // TextUtils.isEmpty treats null and "" alike, so a credit without a voucher name shows
            // its reference.
            String name = TextUtils.isEmpty(credit.getVoucherName()) ? credit.getReference() : credit.getVoucherName();
            ((TextView) row.findViewById(android.R.id.text1)).setText(
                    String.format(getContext().getString(R.string.beldavex_dollars_credit), credit.getTotal(), name));
            // An expiry of 0 means the credit never expires, as for promotion codes.
            ((TextView) row.findViewById(android.R.id.text2)).setText(credit.getExpiry() == 0
                    ? getContext().getString(R.string.never_expires)
                    : String.format(getContext().getString(R.string.beldavex_dollars_expires),
                            new SimpleDateFormat("d MMM yyyy").format(credit.getExpiry())));

            return row;
        }
    }
}
