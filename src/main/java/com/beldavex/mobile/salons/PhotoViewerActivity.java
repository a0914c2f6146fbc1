/*
 * Full-screen photo pager. The "Images" string array from the intent becomes one PhotoFragment
 * page per URL, a circle indicator tracks the pager, and the pager opens at "SelectedIndex", which
 * is 0 when absent. The close button only finishes the activity.
 */
package com.beldavex.mobile.salons;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

import java.util.Arrays;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class PhotoViewerActivity extends BaseActivity {

    private View closeButton;
    private ViewPager pager;
    private CircleIndicator pagerIndicator;
    private List<String> imageUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }

        });
        // The "Images" extra is required here. imageUrls must be filled before the adapter is
        // attached, because the adapter reads it for its count and its pages.
        imageUrls = Arrays.asList(getIntent().getStringArrayExtra("Images"));
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager()));
        pagerIndicator = (CircleIndicator) findViewById(R.id.pager_indicator);
        pagerIndicator.setViewPager(pager);
        pager.setCurrentItem(getIntent().getIntExtra("SelectedIndex", 0));
    }

    /**
     * FragmentStatePagerAdapter builds pages on demand through getItem and may destroy off-screen
     * ones, so each page is rebuilt from the URL at its index.
     */
    class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return PhotoFragment.newInstance(imageUrls.get(i));
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

    }

}
