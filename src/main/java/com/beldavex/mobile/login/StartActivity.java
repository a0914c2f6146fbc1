/*
 * Shows the first screen for signed-out users: a pager of intro pages read from a JSON raw
 * resource, a dot indicator, and buttons that open sign-in and registration. The screens array
 * drives both the pager adapter and the indicator. A main-thread Handler advances the pager every
 * 7 seconds and wraps back to the first page; the first step waits on a start task, and a user
 * drag cancels the cycle until the next onResume. When either login screen returns RESULT_OK, this
 * activity passes that result on and finishes.
 */
package com.beldavex.mobile.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.LoginActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.RegisterActivity;
import com.segment.analytics.Properties;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;

public class StartActivity extends BaseActivity {

    private ViewPager pager;
    private CircleIndicator pageIndicator;
    private JSONArray screens;
    private Button signInButton;
    private Button signUpButton;

    /**
     * Set when the user starts a drag. Both runnables check it, so once it is true the auto-scroll
     * stops rescheduling itself; onResume resets it.
     */
    private boolean isUserDragging;
    private final Handler handler = new Handler();

    /**
     * Posted from onResume. After its own 7-second wait it schedules the first page step, so the
     * first automatic move comes about 14 seconds after resuming.
     */
    private final Runnable autoScrollStartTask = new Runnable() {
        public void run() {
            if (!isUserDragging) {
                isUserDragging = false;
                handler.postDelayed(autoScrollTask, 7000);
            }
        }
    };

    private final Runnable autoScrollTask = new Runnable() {
        public void run() {

            if (!isUserDragging) {

                // Steps one page forward, or back to page 0 from the last one; for example, with 4
                // screens page 3 goes to 0.
                pager.setCurrentItem((pager.getCurrentItem() < (screens.length() - 1)) ? pager.getCurrentItem() + 1 : 0);
                // Reschedules itself, so the cycle continues until a drag or onPause removes it.
                handler.postDelayed(autoScrollTask, 7000);
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        // Pager
        screens = loadScreens();

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new StartPagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                try {
                    // Pages whose JSON has a button key hide the indicator dots.
                    pageIndicator.setVisibility(screens.getJSONObject(position).has("button") ? View.GONE : View.VISIBLE);
                    // Only user-driven page changes are tracked here; automatic steps happen while
                    // isUserDragging is false.
                    if (isUserDragging) {
                        trackEvent("User - Start", new Properties().putValue("screen_number", position + 1));
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 1 is ViewPager.SCROLL_STATE_DRAGGING. Removing the pending step and
                // setting the flag stops the auto-scroll for the rest of this visit.
                if (state == 1) {
                    handler.removeCallbacks(autoScrollTask);
                    isUserDragging = true;
                }
            }
        });

        // Page indicator
        pageIndicator = (CircleIndicator) findViewById(R.id.pager_indicator);
        pageIndicator.setViewPager(pager);

        // Buttons
        signInButton = (Button) findViewById(R.id.signin_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent intent = new Intent(StartActivity.this, LoginActivity.class);
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.slide_left_in_decelerate, R.anim.slide_left_out_decelerate);

                trackEvent("User - Login - Sign In", AppUtils.getAnalyticsProperties());
            }
        });

        signUpButton = (Button) findViewById(R.id.signup_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent intent = new Intent(StartActivity.this, RegisterActivity.class);
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.slide_left_in_decelerate, R.anim.slide_left_out_decelerate);

                trackEvent("User - Create", AppUtils.getAnalyticsProperties());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        isUserDragging = false;
        // Restarts the auto-scroll each time the activity comes to the front. onPause removes both
        // runnables, so a resume does not add a second cycle.
        handler.postDelayed(autoScrollStartTask, 7000);

        // Screen numbers are 1-based, so the first page is reported as 1.
        trackEvent("User - Start", new Properties().putValue("screen_number", pager.getCurrentItem() + 1));
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(autoScrollStartTask);
        handler.removeCallbacks(autoScrollTask);
        super.onPause();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1) {

            // Sign-in and registration both use request code 1. A successful result is passed back
            // to this activity's caller, and this screen closes.
            if (resultCode == RESULT_OK) {
                setResult(resultCode);
                finish();
            }

        } else if (requestCode == 1) {

            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Reads the whole raw resource into one string, dropping line breaks, and parses it as a JSON
     * array. On any read or parse error the exception is logged and null is returned, and the
     * finally block closes both streams either way.
     */
    private JSONArray loadScreens() {

        InputStream inputStream = null;
        BufferedReader bufferedReader = null;

        try {
            inputStream = getResources().openRawResource(R.raw.start);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder content = new StringBuilder();
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
            }

            return new JSONArray(content.toString());

        } catch (Exception ex) {
            AppUtils.logException(this, ex);
        } finally {

            try {

                if (bufferedReader != null) {
                    bufferedReader.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }

            } catch (final Exception ex) {
                AppUtils.logException(this, ex);
            }
        }

        return null;
    }

    /**
     * Builds one StartPageFragment for each JSON object in screens, from that object.
     */
    class StartPagerAdapter extends FragmentPagerAdapter {

        public StartPagerAdapter(final FragmentManager m) {
            super(m);
        }

        @Override
        public Fragment getItem(final int position) {
            try {
                return StartPageFragment.newInstance(screens.getJSONObject(position));
            } catch (JSONException ex) {
            }
            return null;
        }

        @Override
        public int getCount() {
            return screens.length();
        }
    }
}
