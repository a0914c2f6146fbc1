/*
 * Lets the user pick salons from a picker fragment, with a search overlay toggled from the
 * toolbar. The chosen salons are returned to the caller as a JSON array string in the "Salons"
 * result extra. Opening search adds a search fragment to the back stack, built from the picker's
 * salons and selection, and grows the banner. Closing pops that fragment and shrinks the banner,
 * and both steps send an analytics event. The fragments report back through the
 * SalonSelectionListener callbacks: a salon picked in search closes search and joins the picker's
 * selection, and a save finishes with RESULT_OK.
 */
package com.beldavex.mobile.weave;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Salon;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectSalonsActivity extends BaseActivity implements SelectSalonsFragment.SalonSelectionListener {

    /**
     * Set in onCreate. It is used by toggleSearch, the search runnable and the callbacks to find
     * the fragments tagged "Select" and "Search".
     */
    private FragmentManager fragmentManager;
    private Menu menu;
    private View bannerView;
    private EditText searchText;

    /**
     * True while search is open. The text watcher, the open animation's end listener and the Back
     * and Up handlers read it.
     */
    private boolean searchOpen;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_salons);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView)toolbar.findViewById(R.id.title);
        title.setText(R.string.title_activity_select_salons);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar title is cleared, since the title text goes into the toolbar's own title
        // view above.
        getSupportActionBar().setTitle((CharSequence)null);

        bannerView = findViewById(R.id.banner_image);
        searchText = (EditText)findViewById(R.id.search_text);

        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Edits are ignored while search is closed, including the setText("") done when it
                // closes.
                if (searchOpen) {
                    // Each change replaces the pending search with one 500 ms later, so only the
                    // last text typed within that window is searched.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new SalonSearchRunnable(s.toString()), 500);
                }
            }
        });

        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                updateKeyboard(hasFocus);
            }
        });

        // A Filters extra that is not valid JSON throws JSONException, and the empty catch then
        // leaves the activity with no picker fragment.
        try {

            fragmentManager = getSupportFragmentManager();

            // The picker fragment is restored by the fragment manager; a restored search is closed.
            if (savedInstanceState != null) {
                fragmentManager.popBackStack();
                return;
            }

            FragmentTransaction ft = fragmentManager.beginTransaction();

            // ShowFilter defaults to true and the three availability flags to false when the
            // intent omits them. The "Select" tag is what later lookups use.
            ft.add(R.id.fragment, SelectSalonsFragment.newInstance(
                    new JSONObject(getIntent().getStringExtra("Filters")),
                    getIntent().getBooleanExtra("ShowFilter", true),
                    getIntent().getBooleanExtra("AvailabilityCount", false),
                    getIntent().getBooleanExtra("IgnoreAvailability", false),
                    getIntent().getBooleanExtra("ExcludeAvailabilityOnly", false)), "Select");

            ft.commit();
        }
        catch (JSONException e) {}
    }

    @Override
    public void onBackPressed() {
        // Back closes search first. Otherwise it finishes with the slide-right animations.
        if (searchOpen) {
            toggleSearch();
        } else {
            finish();
            overridePendingTransition(R.anim.slide_right_in_decelerate, R.anim.slide_right_out_decelerate);
        }
    }

    /**
     * Requires the menu from onCreateOptionsMenu and, when opening, the "Select" fragment, since
     * both are used without null checks.
     */
    private void toggleSearch() {

        if (searchOpen) {

            // Cleared before the field is emptied, so the text watcher does not schedule a search
            // for the empty text.
            searchOpen = false;

            // Drops any search still waiting out the 500 ms delay.
            handler.removeCallbacksAndMessages(null);

            // The selection is not copied back here, because salons picked in search reach the
            // picker through onSalonSelected.
            fragmentManager.popBackStack();

            menu.getItem(0).setIcon(R.drawable.ab_search);

            // Shrinks the banner from its current height to the dp46 size, so a reversal
            // mid-animation continues smoothly.
            ValueAnimator va = ValueAnimator.ofInt(bannerView.getHeight(), getResources().getDimensionPixelSize(R.dimen.dp46));
            va.setDuration(300);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    bannerView.getLayoutParams().height = value.intValue();
                    bannerView.requestLayout();
                }
            });

            va.start();

            searchText.setVisibility(View.GONE);
            searchText.setText("");

            trackEvent("Request - Salons - Search - Close");
        }
        else {
            menu.getItem(0).setIcon(R.drawable.ab_search_cancel);

            // Grows the banner to the dp128 size; the search field appears only when this
            // animation finishes.
            ValueAnimator va = ValueAnimator.ofInt(bannerView.getHeight(), getResources().getDimensionPixelSize(R.dimen.dp128));
            va.setDuration(300);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    bannerView.getLayoutParams().height = value.intValue();
                    bannerView.requestLayout();
                }
            });

            va.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The field stays hidden if search was closed again before the 300 ms
                    // animation ended.
                    if (searchOpen) {
                        searchText.setVisibility(View.VISIBLE);
                        // Requesting focus fires the focus listener, which posts the keyboard
                        // request.
                        searchText.requestFocus();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}

                @Override
                public void onAnimationStart(Animator animation) {}
            });

            va.start();

            // The picker's salons and current selection are taken at this moment to seed the
            // search fragment.
            SelectSalonsFragment s = (SelectSalonsFragment)fragmentManager.findFragmentByTag("Select");

            FragmentTransaction ft = fragmentManager.beginTransaction();

            // ExcludeAvailabilityOnly is read again from the intent, with the same default of
            // false used in onCreate.
            ft.add(R.id.fragment, SearchSalonsFragment.newInstance(
                    s.getSalons(), s.getSelectedSalons(), getIntent().getBooleanExtra("ExcludeAvailabilityOnly", false)), "Search")
                    .addToBackStack(null);

            ft.commit();

            searchOpen = true;

            trackEvent("Request - Salons - Search - Open");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.salons_options, menu);
        // Kept for toggleSearch, which treats menu.getItem(0) as the search item.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up mirrors Back, closing search if open and otherwise finishing with the slide-right
        // animations.
        if (item.getItemId() == android.R.id.home) {

            if (searchOpen) {
                toggleSearch();
            } else {
                finish();
                overridePendingTransition(R.anim.slide_right_in_decelerate, R.anim.slide_right_out_decelerate);
            }

            return true;
        }

        // After toggling, control falls through to the superclass, whose result is returned.
        if (item.getItemId() == R.id.menu_search) {
            toggleSearch();
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateKeyboard(boolean focus) {

        if (focus) {
            // Posted so the keyboard request runs after the focus change has been handled.
            searchText.post(showKeyboardRunnable);
        }
        else {
            // Cancels a queued show request so it cannot reopen the keyboard after hiding.
            searchText.removeCallbacks(showKeyboardRunnable);

            InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            }
        }
    }

    private Runnable showKeyboardRunnable = new Runnable() {

        @Override
        public void run() {
            // This code will always run on the UI thread, therefore is safe to modify UI elements.
            // Cast as IMM

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(searchText, 0);
            }
        }
    };

    /**
     * Handles only selections made in the search fragment: search closes first, then the salon is
     * added to the "Select" fragment's selection. Selections reported by any other fragment are
     * ignored, and any exception, such as a missing "Select" fragment, is swallowed.
     */
    @Override
    public void onSalonSelected(Fragment f, Salon salon) {

        try {
            if (f instanceof SearchSalonsFragment) {
                toggleSearch();
                ((SelectSalonsFragment) fragmentManager.findFragmentByTag("Select")).addSelectedSalon(salon);
            }
        }
        catch (Exception e) {}
    }

    /**
     * Serializes each selected salon with getJson into one JSON array, returns it under "Salons"
     * with RESULT_OK, and finishes. If serializing throws, no result is set and the activity stays
     * open.
     */
    @Override
    public void onSalonsSaved(Fragment f, Set<Salon> selectedSalons) {

        try {

            Intent resultIntent = new Intent();
            JSONArray salonArray = new JSONArray();

            // The array follows the iteration order of the set the fragment passes in.
            for (Salon s : selectedSalons) {
                salonArray.put(s.getJson());
            }

            resultIntent.putExtra("Salons", salonArray.toString());
            setResult(Activity.RESULT_OK, resultIntent);

            finish();
            overridePendingTransition(R.anim.slide_right_in_decelerate, R.anim.slide_right_out_decelerate);
        }
        catch (Exception e) {}
    }

    /**
     * Holds the query captured when the text changed. It finds the fragment by the "Search" tag
     * and does nothing when no search fragment is there.
     */
    class SalonSearchRunnable implements Runnable {
        private final String query;
        public SalonSearchRunnable(String query) {
            this.query = query;
        }

        public void run() {
            Fragment f = fragmentManager.findFragmentByTag("Search");
            if (f instanceof SearchSalonsFragment) {
                ((SearchSalonsFragment) f).startSearch(query);
            }
        }
    }
}
