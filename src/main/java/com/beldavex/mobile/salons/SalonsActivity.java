/*
 * Lists salons and runs an inline search over them. A SalonsFragment tagged "SalonsFragment" fills
 * the container. Opening search grows the banner and adds a SalonSearchFragment over the list on
 * the back stack; typing then posts a delayed SearchRunnable that hands the text to the top
 * fragment if it is the search one. Closing search pops that fragment, shrinks the banner and
 * clears the text. searchActive is the shared flag: it gates the text watcher, decides what back
 * and up do, and picks the branch in toggleSearch.
 */
package com.beldavex.mobile.salons;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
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

import org.json.JSONException;
import org.json.JSONObject;

public class SalonsActivity extends BaseActivity {

    private Menu optionsMenu;
    /**
     * Created on the main thread, so debounced searches run there. The debounce and the close step
     * share this one handler, and removeCallbacksAndMessages(null) clears every pending message.
     */
    private Handler searchHandler = new Handler();
    private View bannerView;
    private View searchBarView;
    private EditText searchText;
    private boolean searchActive;
    private FragmentManager fragmentManager;
    private JSONObject filters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salons);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (getIntent().hasExtra("Title")) {
            TextView titleView = (TextView) toolbar.findViewById(R.id.title);
            titleView.setText(getIntent().getStringExtra("Title"));
        } else {
            TextView titleView = (TextView) toolbar.findViewById(R.id.title);
            titleView.setText(R.string.our_salons);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar's own title is cleared, so only the custom title view in the toolbar
        // shows text.
        getSupportActionBar().setTitle(null);
        bannerView = findViewById(R.id.banner_image);
        searchBarView = findViewById(R.id.search_bar);
        searchText = (EditText) findViewById(R.id.search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (searchActive) {
                    // Debounce: only search once typing pauses
                    searchHandler.removeCallbacksAndMessages(null);
                    // For example, typing "ha" and then "hai" 200 ms later drops the first run,
                    // and only "hai" is searched, 500 ms after the last change.
                    searchHandler.postDelayed(new SearchRunnable(editable.toString()), 500);
                }
            }

        });
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                setSearchFocus(focused);
            }

        });
        fragmentManager = getSupportFragmentManager();
        // filters is kept only for the menu decision in onCreateOptionsMenu. The fragment gets the
        // raw string, which may be null.
        if (getIntent().hasExtra("Filters")) {
            try {
                filters = new JSONObject(getIntent().getStringExtra("Filters"));
            } catch (JSONException e) {
            }
        }
        // Skipped on recreation, because the manager restores the fragment along with its tag.
        if (savedInstanceState == null) {
            FragmentTransaction fragment = fragmentManager.beginTransaction();
            fragment.add(R.id.fragment, SalonsFragment.newInstance(getIntent().getStringExtra("Filters")), "SalonsFragment");
            fragment.commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (searchActive) {
            toggleSearch();
        } else {
            finish();
            overridePendingTransition(0, R.anim.slide_down_decelerate);
        }
    }

    private void toggleSearch() {
        if (searchActive) {
            // searchActive is cleared before setText("") below, so the text watcher posts no
            // search for the emptied field. Pending searches are dropped as well.
            searchActive = false;
            searchHandler.removeCallbacksAndMessages(null);
            // Removes the SalonSearchFragment that was added with addToBackStack when search
            // opened.
            fragmentManager.popBackStack();
            // Item 0 of salons_options is taken to be the search item. optionsMenu is set whenever
            // this runs, because search can only become active through that item.
            optionsMenu.getItem(0).setIcon(R.drawable.ab_search);
            // Animates the banner's layout height from its current value down to dp72 over 300 ms,
            // requesting a new layout on each frame.
            ValueAnimator bannerAnimator = ValueAnimator.ofInt(bannerView.getHeight(), getResources().getDimensionPixelSize(R.dimen.dp72));
            bannerAnimator.setDuration(300);
            bannerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    bannerView.getLayoutParams().height = value;
                    bannerView.requestLayout();
                }
            });
            bannerAnimator.start();
            searchText.setVisibility(View.GONE);
            searchText.setText("");
            trackEvent("Salon - Browse - Search - Close");
        } else {
            optionsMenu.getItem(0).setIcon(R.drawable.ab_search_cancel);
            ValueAnimator bannerAnimator = ValueAnimator.ofInt(bannerView.getHeight(), getResources().getDimensionPixelSize(R.dimen.dp128));
            bannerAnimator.setDuration(300);
            bannerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    bannerView.getLayoutParams().height = value;
                    bannerView.requestLayout();
                }
            });
            bannerAnimator.addListener(new Animator.AnimatorListener() {

                public void onAnimationStart(Animator animation) {
                }

                // The field appears only once the banner has grown. requestFocus triggers the
                // focus listener, which shows the keyboard.
                public void onAnimationEnd(Animator animation) {
                    searchText.setVisibility(View.VISIBLE);
                    searchText.requestFocus();
                }

                public void onAnimationCancel(Animator animation) {
                }

                public void onAnimationRepeat(Animator animation) {
                }

            });
            bannerAnimator.start();
            SalonsFragment salonsFragment = (SalonsFragment) fragmentManager.findFragmentByTag("SalonsFragment");
            // The list fragment's current filters are passed on as a JSON string, or as null when
            // it has none.
            String filtersJson = salonsFragment.getFilters() != null ? salonsFragment.getFilters().toString() : null;
            FragmentTransaction fragment = fragmentManager.beginTransaction();
            fragment.add(R.id.fragment, SalonSearchFragment.newInstance(filtersJson)).addToBackStack(null);
            fragment.commit();
            searchActive = true;
            trackEvent("Salon - Browse - Search - Open");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When filters hold HighestRated or LowestPrice, no menu is inflated. There is then no
        // search item, and optionsMenu stays null.
        if (filters != null && (filters.has("HighestRated") || filters.has("LowestPrice")))
            return true;
        getMenuInflater().inflate(R.menu.salons_options, menu);
        this.optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (searchActive) {
                toggleSearch();
            } else {
                finish();
                overridePendingTransition(0, R.anim.slide_down_decelerate);
            }
            return true;
        }
        if (item.getItemId() == R.id.menu_search) {
            toggleSearch();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setSearchFocus(boolean focus) {
        if (focus) {
            // Posted, so the keyboard request runs after the focus change completes. Losing focus
            // removes the request if it is still queued and hides the keyboard.
            searchText.post(showKeyboardRunnable);
        } else {
            searchText.removeCallbacks(showKeyboardRunnable);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            }
        }
    }

    private Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(searchText, 0);
            }
        }
    };

    class SearchRunnable implements Runnable {

        private final String query;

        public SearchRunnable(String query) {
            this.query = query;
        }

        /**
         * The query is used only if the container's top fragment is still the search one. After
         * search closes, the top fragment is the list fragment and the query is dropped.
         */
        @Override
        public void run() {
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment);
            if (fragment instanceof SalonSearchFragment)
                ((SalonSearchFragment) fragment).runSearch(query);
        }

    }

}
