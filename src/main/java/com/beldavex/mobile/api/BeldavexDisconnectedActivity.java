/*
 * Blocking screen shown while offline. Back is swallowed, and the screen finishes when a
 * connectivity event reports Wi-Fi with internet or a mobile connection. It also finishes when a
 * retry tap finds a network after a three-second spinner.
 */
package com.beldavex.mobile.api;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.github.pwittchen.networkevents.library.NetworkHelper;
import com.github.pwittchen.networkevents.library.event.ConnectivityChanged;

public class BeldavexDisconnectedActivity extends BaseActivity {

    private ProgressBar retryProgress;
    private TextView okButton;
    /**
     * Created on the thread that builds the activity, so the delayed retry runs on the main thread
     * and can update the views.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beldavex_disconnected);

        // change progress bar color
        retryProgress = (ProgressBar) findViewById(R.id.retry_progress);
        retryProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.beldavex_pink), PorterDuff.Mode.SRC_IN);
        okButton = (TextView) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show spinner for 3 seconds
                okButton.setVisibility(View.GONE);
                retryProgress.setVisibility(View.VISIBLE);
                // The button is hidden during the wait, so repeated taps cannot queue extra
                // checks. After 3000 ms it reappears whether or not the activity then finishes.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryProgress.setVisibility(View.GONE);
                        okButton.setVisibility(View.VISIBLE);
                        // check connection
                        if (NetworkHelper.isConnectedToWiFiOrMobileNetwork(BeldavexDisconnectedActivity.this)) {
                            finish();
                        }
                    }
                }, 3000);
            }
        });
    }

    @Override
    public void onEvent(ConnectivityChanged event) {
        switch (event.getConnectivityStatus()) {
            case WIFI_CONNECTED_HAS_INTERNET:
            case MOBILE_CONNECTED:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Not calling super means Back never closes this screen; only the finish() calls above do.
     */
    @Override
    public void onBackPressed() {
        // ignore
    }
}
