/*
 * Help screen where each link starts an action and then records its own analytics event. The links
 * cover a phone call through AppUtils, the Intercom messenger, a mailto email, the FAQ activity,
 * and Facebook or Twitter through app-or-web fallbacks. onActivityCreated loads a hero image sized
 * to the screen width and starts ContactLoadTask. That task shows the progress overlay, fetches
 * the customer profile on a background thread into the contact field, and then hides the overlay
 * on the main thread.
 */
package com.beldavex.mobile.support;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.Customer;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.squareup.picasso.Picasso;

import io.intercom.android.sdk.Intercom;

public class ContactUsFragment extends BaseFragment {

    private ImageView heroImage;

    /**
     * Set by ContactLoadTask on its background thread, and null until a load succeeds.
     */
    private Customer contact;

    public ContactUsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);

        // Stored in the progressView field inherited from BaseFragment, ahead of ContactLoadTask's
        // showProgress and hideProgress calls.
        progressView = view.findViewById(R.id.loading_overlay);

        heroImage = (ImageView) view.findViewById(R.id.hero_image);

        view.findViewById(R.id.link_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.dialNumber(getActivity(), "0800555010");
                trackEvent("Help - Call");
            }
        });
        view.findViewById(R.id.link_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intercom.client().displayMessenger();
                trackEvent("Help - Chat");
            }
        });
        view.findViewById(R.id.link_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW with a mailto URI hands the message to whichever app handles mail
                // links, not to a fixed app.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("mailto:help@contact.example"));
                startActivity(intent);
                trackEvent("Help - Email");
            }
        });
        view.findViewById(R.id.link_faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), FaqActivity.class);
                startActivity(intent);
                trackEvent("Help - FAQ");
            }
        });
        view.findViewById(R.id.link_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFacebook();
                trackEvent("Help - Facebook");
            }
        });
        view.findViewById(R.id.link_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTwitter();
                trackEvent("Help - Twitter");
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

        int heroWidth = displayMetrics.widthPixels;
        // Height is 46% of the screen width, truncated by the cast. For example, a 1080 px wide
        // screen asks for 1080 by 496 (496.8 rounded down).
        int heroHeight = (int) (heroWidth * 0.46F);

        // The placeholder drawable shows while the download is in progress.
        Picasso.with(getActivity())
                .load(ThumbnailUrls.buildPlainUrl("https://cdn.example/images/hero-android.png",
                        heroWidth, heroHeight))
                .placeholder(R.drawable.hero_placeholder)
                .into(heroImage);

        new ContactLoadTask().execute();
    }

    /**
     * Prefers the Twitter app through its URI scheme when resolveActivity finds an app that can
     * handle it. Otherwise it opens the profile's web page.
     */
    private void openTwitter() {
        PackageManager packageManager = getActivity().getPackageManager();
        Uri uri = Uri.parse("twitter://user?id=1000000001");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);
        } else {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.twitter.com/examplehandle"));
            startActivity(intent);
        }
    }

    /**
     * Tries three targets in order, checking each with resolveActivity before starting it: the
     * messenger app's user URI, then the Facebook app's page URI, then the web page.
     */
    private void openFacebook() {
        PackageManager packageManager = getActivity().getPackageManager();
        // withAppendedId adds the numeric id as the last path segment of the base URI.
        Uri uri = ContentUris.withAppendedId(Uri.parse("fb-messenger://user/"), 263307823714466L);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);
        } else {
            uri = ContentUris.withAppendedId(Uri.parse("fb://page/"), 263307823714466L);
            intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent);
            } else {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/1000000000000001"));
                startActivity(intent);
            }
        }
    }

    @Override
    protected String getScreenName() {
        return "ContactUs";
    }

    /**
     * An inner class, so it can set the outer contact field and call the fragment's progress
     * helpers.
     */
    class ContactLoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so the overlay is up
            // before the request starts.
            showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any exception, including a null activity after detaching, makes the result
                // false.
                contact = ((BaseActivity) getActivity()).getApiClient().getProfile();

                return true;
            } catch (Exception error) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showContact(result);
        }

        protected void showContact(Boolean success) {
            try {
                // The overlay is hidden only while the fragment is still added. The inner finally
                // hides it even if the success branch throws, and the outer catch swallows
                // everything.
                if (isAdded()) {
                    try {
                        if (success) {
                            contact.isVip();
                        }
                    } finally {
                        hideProgress();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
}
