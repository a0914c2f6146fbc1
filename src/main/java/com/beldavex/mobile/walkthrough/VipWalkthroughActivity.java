/*
 * Shows a VIP walkthrough screen that closes when the continue button is pressed. Each time the
 * screen resumes, it appends a record to a JSON array stored as a string in the app's private
 * shared preferences. The record holds the current time in milliseconds and the tutorial name.
 * Start and finish events are sent through trackEvent.
 */
package com.beldavex.mobile.walkthrough;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipWalkthroughActivity extends BaseActivity {

    private View introView;
    private Button continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vip_walkthrough);

        introView = findViewById(R.id.intro);

        continueButton = (Button)findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.app_preferences_file), Context.MODE_PRIVATE);

        try {

            // A missing key starts from an empty array. A stored value that is not valid JSON
            // throws, and the empty catch then skips this record.
            JSONArray tutorials = new JSONArray(sharedPreferences.getString("Tutorials", "[]"));

            JSONObject walk = new JSONObject();
            walk.put("Date", System.currentTimeMillis());
            walk.put("Tutorial", "Vip");

            tutorials.put(walk);

            sharedPreferences.edit().putString("Tutorials", tutorials.toString()).apply();
        }
        catch (Exception e) {}

        // Runs on every resume, so returning to the screen records and tracks another start.
        trackEvent("Tutorial - VIP - Start");
    }

    @Override
    public void finish() {

        super.finish();

        // Tracked after super.finish, so any call to finish, including the one from the continue
        // button, logs the finish event.
        trackEvent("Tutorial - VIP - Finish");
    }
}
