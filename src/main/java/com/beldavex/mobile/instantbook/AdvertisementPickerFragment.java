/*
 * Shows a horizontally paged strip of advertisements. newInstance stores the JSON array as a
 * string argument, onCreate parses it back into Advertisement objects, and onCreateView sizes a
 * ViewPager and gives it an AdvertisementPagerAdapter whose pages are AdvertisementFragment
 * instances. pageWidth and pageHeight are set in onCreateView and read by the adapter for every
 * page, so pages can only be built after the view exists. The CircleIndicator is bound to the
 * pager in onActivityCreated, after both views have been found.
 */
package com.beldavex.mobile.instantbook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Advertisement;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;

public class AdvertisementPickerFragment extends Fragment {

    private List<Advertisement> advertisements;

    private ViewPager pager;
    private CircleIndicator indicator;

    private int pageWidth;
    private int pageHeight;


    /**
     * The array is stored in its toString form under "Advertisements", and onCreate parses it back
     * from that same key.
     */
    public static Fragment newInstance(JSONArray advertisements) {
        Fragment fragment = new AdvertisementPickerFragment();
        Bundle args = new Bundle();
        args.putString("Advertisements", advertisements.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            JSONArray jsonArray = new JSONArray(getArguments().getString("Advertisements"));

            // The list is presized to the array length, and each element becomes one page in array
            // order.
            advertisements = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                advertisements.add(new Advertisement(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Worked example: if widthPixels is 1080 and R.dimen.dp60 resolves to 60 px, pageWidth is
        // 1020 and pageHeight is round(1020 × 0.533333) = round(543.9997) = 544.
        int padding = getResources().getDimensionPixelSize(R.dimen.dp60);
        pageWidth = outMetrics.widthPixels - padding;

        // Page height is a fixed fraction of the page width
        pageHeight = Math.round(pageWidth * 0.533333F);

        View view = inflater.inflate(R.layout.fragment_advertisement_picker, container, false);

        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(new AdvertisementPagerAdapter(getChildFragmentManager()));
        pager.setPageMargin(0);

        int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.dp24);

        // Padding with clipToPadding off lets neighbouring pages show at the edges
        pager.setClipToPadding(false);
        pager.setPadding(horizontalPadding, 0, horizontalPadding, 0);

        // The pager's height is forced to pageHeight, the same height each page passes on when it
        // builds its image URL.
        pager.getLayoutParams().height = pageHeight;

        indicator = (CircleIndicator) view.findViewById(R.id.pager_indicator);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView has given the pager its adapter, so the indicator is bound
        // to a pager that already has its pages.
        indicator.setViewPager(pager);
    }

    /**
     * Pages are served from the outer advertisements list, and getCount is its size, so onCreate
     * must fill that list before the pager asks for pages.
     */
    class AdvertisementPagerAdapter extends FragmentStatePagerAdapter {

        public AdvertisementPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Every page gets the same pageWidth and pageHeight that onCreateView computed.
            return AdvertisementFragment.newInstance(advertisements.get(position), pageWidth, pageHeight);
        }

        @Override
        public int getCount() {
            return advertisements.size();
        }
    }
}
