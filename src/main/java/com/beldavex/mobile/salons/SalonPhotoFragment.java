/*
 * One salon photo shown inside a parent fragment. It shows a Picasso thumbnail of its "Url"
 * argument, and a tap asks the parent SalonDetailFragment to open the full-screen viewer at that
 * URL.
 */
package com.beldavex.mobile.salons;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beldavex.mobile.R;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.squareup.picasso.Picasso;

public class SalonPhotoFragment extends Fragment {

    private ImageView imageView;
    private String url;

    public static Fragment newInstance(String url) {
        Fragment fragment = new SalonPhotoFragment();
        Bundle args = new Bundle();
        args.putString("Url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString("Url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_salon_photo, container, false);
        imageView = (ImageView) rootView.findViewById(R.id.image);
        // This fragment must be nested as a child of a SalonDetailFragment; any other parent fails
        // the cast when the photo is tapped.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SalonDetailFragment) getParentFragment()).openPhotoViewer(url);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The image is loaded in onActivityCreated, after onCreateView has set imageView. The URL
        // asks for the dp300 dimension as width and dp160 as height, both in pixels, at quality
        // 80.
        Picasso.with(getActivity())
                .load(ThumbnailUrls.buildUrlWithQuality(url, getResources().getDimensionPixelSize(R.dimen.dp300), getResources().getDimensionPixelSize(R.dimen.dp160), 80))
                .into(imageView);
    }

}
