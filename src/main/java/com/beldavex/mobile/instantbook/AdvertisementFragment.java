/*
 * Displays one advertisement image that posts an event when tapped. newInstance packs the
 * advertisement's JSON and a pixel width and height into the arguments, and onCreate unpacks them.
 * onCreateView then wires the click handler, and onActivityCreated makes the image call, so both
 * advertisement and imageView are set before that call uses them.
 */
package com.beldavex.mobile.instantbook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beldavex.mobile.Wrappers;
import com.beldavex.mobile.R;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.Advertisement;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementFragment extends Fragment {

    private Advertisement advertisement;
    private ImageView imageView;

    private int width;
    private int height;


    public static Fragment newInstance(Advertisement advertisement, int width, int height) {
        Fragment fragment = new AdvertisementFragment();
        Bundle args = new Bundle();
        // The advertisement is stored as JSON text, and onCreate builds a new Advertisement from
        // it.
        args.putString("Advertisement", advertisement.getJson().toString());
        args.putInt("Width", width);
        args.putInt("Height", height);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing Width or Height argument reads as 0.
        width = getArguments().getInt("Width");
        height = getArguments().getInt("Height");

        try {
            advertisement = new Advertisement(new JSONObject(getArguments().getString("Advertisement")));
        } catch (JSONException e) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advertisement_item, container, false);

        imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap wraps the parsed advertisement in a Wrappers.AddressWrapper and hands it
                // to EventBus.getDefault().post.
                EventBus.getDefault().post(new Wrappers.AddressWrapper(advertisement));
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The thumbnail URL asks for exactly width × height, the sizes chosen by
        // AdvertisementPickerFragment, at quality 80, and it is passed with imageView through the
        // Picasso call chain.
        Picasso.with(getActivity())
                .load(ThumbnailUrls.buildUrlWithQuality(advertisement.getMainImageUrl(), width, height, 80))
                .into(imageView);
    }

}
