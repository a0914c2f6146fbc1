/*
 * Hosts a category picker fragment and a search overlay opened and closed from the toolbar search
 * item. Opening grows the banner and adds a search fragment to the back stack, seeded with the
 * picker's categories and current selection; the search field appears once the animation ends.
 * Closing copies the search fragment's selection back into the picker, pops the back stack and
 * shrinks the banner. The searchOpen flag decides what Back, Up and the search item do. Typed text
 * is debounced through the shared handler before it reaches the search fragment.
 */
package com.beldavex.mobile.weave;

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
import com.beldavex.mobile.model.Category;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectGroupActivity extends BaseActivity {

    private Menu menu;
    private View bannerView;
    private View searchBar;
    private EditText searchText;

    /**
     * True between opening and closing search. The text watcher, the open animation's end listener
     * and the Back and Up handlers all read it.
     */
    public boolean searchOpen;
    /**
     * Search runnables are posted here, and removeCallbacksAndMessages(null) drops every pending
     * callback on this handler.
     */
    public Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_group);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar title is cleared, and the title text goes into the toolbar's own title
        // view below.
        getSupportActionBar().setTitle(null);

        TextView title = (TextView)toolbar.findViewById(R.id.title);
        title.setText(R.string.select_category);

        bannerView = findViewById(R.id.banner_image);

        searchBar = findViewById(R.id.search_bar);
        searchText = (EditText)findViewById(R.id.search_text);

        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Edits are ignored while search is closed. This also covers the setText("") done
                // when search closes, since searchOpen is cleared first.
                if (searchOpen) {
                    // Each change cancels the pending search and schedules a new one 500 ms later.
                    // Typing "hair" quickly therefore runs a single search for "hair".
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new SearchTextRunnable(editable.toString()), 500);
                }
            }
        });

        // Focus drives the soft keyboard: gaining focus shows it and losing focus hides it.
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                updateKeyboard(hasFocus);
            }
        });

        JSONObject filters = null;

        // A Filters extra that fails to parse is ignored, and the picker then gets an empty filter
        // object.
        if (getIntent().hasExtra("Filters")) {
            try {
                filters = new JSONObject(getIntent().getStringExtra("Filters"));
            } catch (JSONException e) {}
        }

        // Only the first creation adds the picker. After recreation, the fragment manager restores
        // it under the same tag.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            // CountType defaults to 0 when the intent does not carry it.
            ft.add(R.id.fragment, CategorySelectFragment.newInstance(filters != null ? filters : new JSONObject(),
                    getIntent().getIntExtra("CountType", 0)), "SelectGroupFragment");

            ft.commit();
        } else {
            // A restored search is closed, as searchOpen starts false.
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search first. It finishes the activity only when search is closed,
        // playing a slide-down exit with no enter animation.
        if (searchOpen) {
            toggleSearch();
        } else {
            finish();
            overridePendingTransition(0, R.anim.slide_down_decelerate);
        }
    }

    /**
     * Flips between the picker and the search overlay. The menu must already be set by
     * onCreateOptionsMenu and both tagged fragments must exist, since each lookup is used without
     * a null check.
     */
    private void toggleSearch() {

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (searchOpen) {

            // Cleared first so the text watcher ignores the setText("") below, and so an open
            // animation still running does not show the field.
            searchOpen = false;

            handler.removeCallbacksAndMessages(null);

            // The search selection is read before the pop, which removes the search fragment.
            CategorySearchFragment f = (CategorySearchFragment)fragmentManager.findFragmentByTag("CategorySearchFragment");
            Set<Category> selectedCategories = f.getSelectedCategories();

            fragmentManager.popBackStack();

            CategorySelectFragment c = (CategorySelectFragment)fragmentManager.findFragmentByTag("SelectGroupFragment");
            // Hands the search selection back to the picker so choices made while searching are
            // kept.
            c.setSelectedCategories(selectedCategories);

            menu.getItem(0).setIcon(R.drawable.ab_search);

            // Animates from the banner's current height to the dp72 size. Starting from getHeight
            // lets a reversal mid-animation continue from where the banner is.
            ValueAnimator va = ValueAnimator.ofInt(bannerView.getHeight(), getResources().getDimensionPixelSize(R.dimen.dp72));
            va.setDuration(300);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    // Each frame writes the height into the layout params and requests layout so
                    // the banner actually resizes.
                    bannerView.getLayoutParams().height = value.intValue();
                    bannerView.requestLayout();
                }
            });

            va.start();

            // The field is hidden and emptied at once, not after the animation.
            searchText.setVisibility(View.GONE);
            searchText.setText("");
        }
        else {
            menu.getItem(0).setIcon(R.drawable.ab_search_cancel);

            // Grows the banner to the dp128 size to make room for the search field, which appears
            // only when this animation ends.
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
                    // If search was closed again during the 300 ms animation, the field stays
                    // hidden.
                    if (!searchOpen) {
                        return;
                    }
                    searchText.setVisibility(View.VISIBLE);
                    // Requesting focus fires the focus listener, which posts the keyboard request.
                    searchText.requestFocus();
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}

                @Override
                public void onAnimationStart(Animator animation) {}
            });

            va.start();

            // The search fragment is seeded with the picker's items and its selection at the
            // moment search opens.
            CategorySelectFragment c = (CategorySelectFragment)fragmentManager.findFragmentByTag("SelectGroupFragment");

            FragmentTransaction ft = fragmentManager.beginTransaction();

            // Added on top of the picker rather than replacing it, and put on the back stack so
            // closing search is a single pop.
            ft.add(R.id.fragment,
                    CategorySearchFragment.newInstance(c.getCategoryItems(), c.getSelectedCategories()), "CategorySearchFragment")
                    .addToBackStack((String)null);

            ft.commit();

            searchOpen = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.salons_options, menu);
        // Kept for toggleSearch, which treats menu.getItem(0) as the search item when swapping its
        // icon.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up behaves like Back: it closes search if open, and otherwise finishes with the same
        // exit animation.
        if (item.getItemId() == android.R.id.home) {

            if (searchOpen) {
                toggleSearch();
            } else {
                finish();
                overridePendingTransition(0, R.anim.slide_down_decelerate);
            }

            return true;
        }

        // The search item toggles search and then falls through to the superclass, whose result is
        // returned.
        if (item.getItemId() == R.id.menu_search) {
            toggleSearch();
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateKeyboard(boolean focus) {

        if (focus) {
            // Posted to the field's queue so the keyboard request runs after the focus change has
            // been handled.
            searchText.post(showKeyboardRunnable);
        }
        else {
            // A queued show request is cancelled before hiding, so it cannot reopen the keyboard.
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
     * Holds the query captured when the text changed. It acts only if the fragment in the
     * container is the search fragment, so a search firing after close does nothing.
     */
    private class SearchTextRunnable implements Runnable {
        private final String query;

        public SearchTextRunnable(String query) {
            this.query = query;
        }

        public void run() {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
            if (f instanceof CategorySearchFragment) {
                ((CategorySearchFragment) f).startSearch(query);
            }
        }
    }
}
