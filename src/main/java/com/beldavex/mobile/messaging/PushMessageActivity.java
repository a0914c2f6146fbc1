/*
 * Shows one pushed message. The intent's "News" extra is parsed as JSON into a Notification: its
 * HTML body fills the web view, its title becomes the screen title, and its label, when present,
 * replaces the button text. When the message carries a URI, pressing the button sends that URI as
 * the data of a PendingIntent aimed at LaunchActivity. The screen then closes either way, and the
 * toolbar home button also just closes it.
 */
package com.beldavex.mobile.messaging;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.LaunchActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Notification;

import org.json.JSONObject;

public class PushMessageActivity extends BaseActivity
{
    private WebView webView;
    private Notification message;
    private Button actionButton;


    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_message);

        Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(actionBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new PushWebViewClient());
        // Overview mode together with a wide viewport zooms the page out, so the full width of the
        // HTML fits the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        actionButton = (Button) findViewById(R.id.button);

        try {
            // If the extra is missing or is not valid JSON, the catch below swallows the error.
            // The web view stays empty and no click listener is set, so the button does nothing.
            JSONObject message_error = new JSONObject(getIntent().getStringExtra("News"));
            this.message = new Notification(message_error);
            // The HTML is passed as text in utf-8 with a null base URL, so relative links inside
            // it have no base to resolve against.
            webView.loadDataWithBaseURL(null, this.message.getMessage(), "text/html", "utf-8", null);
            setTitle(message.getTitle());

            if (!TextUtils.isEmpty(this.message.getLabel())) {
                this.actionButton.setText(this.message.getLabel());
            }

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (!TextUtils.isEmpty(PushMessageActivity.this.message.getUri())) {
                        try {
                            Intent intent = new Intent(PushMessageActivity.this, LaunchActivity.class);
                            intent.setData(Uri.parse(PushMessageActivity.this.message.getUri()));
                            PendingIntent pendingIntent =
                                    PendingIntent.getActivity(PushMessageActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            pendingIntent.send();
                        } catch (Exception ignored) {}
                    }

                    // Runs whether or not a URI was present and whether or not the launch worked.
                    PushMessageActivity.this.finish();
                }
            });
        } catch (Exception ignored) {}
    }


    /**
     * Handle the back/home button.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Web view client that keeps followed links inside the web view.
     */
    private class PushWebViewClient extends WebViewClient
    {
        /**
         * Returning false makes the web view load the clicked URL itself rather than passing it on
         * to another app.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return false;
        }
    }
}
