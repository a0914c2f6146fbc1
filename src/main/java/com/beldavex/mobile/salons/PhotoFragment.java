/*
 * Shows one photo full screen as a zoomable, tiled image. onCreate turns the URL argument into the
 * final image URL, and onCreateView later hands that URL to a SubsamplingScaleImageView wired to
 * the app's own bitmap and region decoders, so onCreate must run first. A key taken from the clock
 * when the fragment is created is appended to the URL and is also the tag cancelled in Picasso on
 * destroy.
 */
package com.beldavex.mobile.salons;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.beldavex.mobile.R;
import com.beldavex.mobile.image.RemoteRegionDecoder;
import com.beldavex.mobile.image.ThumbnailBitmapLoader;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.squareup.picasso.Picasso;

public class PhotoFragment extends Fragment {

    private SubsamplingScaleImageView imageView;
    private String imageUrl;
    private Picasso imageLoader;
    private String cacheKey;

    /**
     * The URL goes into the arguments bundle rather than a field, so it survives the system
     * recreating the fragment.
     */
    public static Fragment newInstance(String imageUrl) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putString("ImageUrl", imageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cacheKey = "" + System.currentTimeMillis();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // "?tag=" plus the key is appended to the raw URL before ThumbnailUrls.buildPlainUrl
        // receives it together with the screen width in pixels and 0. For example, key "123" and a
        // 1080-pixel-wide screen pass "<url>?tag=123", 1080 and 0.
        imageUrl = ThumbnailUrls.buildPlainUrl(new StringBuilder(getArguments().getString("ImageUrl")).append("?tag=").append(cacheKey).toString(), dm.widthPixels, 0);
        imageLoader = Picasso.with(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_viewer, container, false);
        imageView = (SubsamplingScaleImageView) rootView.findViewById(R.id.image_view);
        // Both decoder classes are set before setImage, so the load that setImage starts goes
        // through them.
        imageView.setBitmapDecoderClass(ThumbnailBitmapLoader.class);
        imageView.setRegionDecoderClass(RemoteRegionDecoder.class);
        imageView.setImage(ImageSource.uri(imageUrl));
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancels pending requests tagged with this fragment's key
        imageLoader.cancelTag(cacheKey);
        super.onDestroy();
    }

}
