/*
 * Shows the drawable whose resource id arrives in the "ImageResId" extra and closes when the close
 * view is tapped.
 */
package com.beldavex.mobile.gifting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.beldavex.mobile.R;

public class GiftingPreviewActivity extends Activity {
    private ImageView previewImage;
    private View closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        previewImage = (ImageView)findViewById(R.id.preview_image);
        // A missing extra yields 0, and setImageResource(0) leaves the image empty.
        previewImage.setImageResource(getIntent().getIntExtra("ImageResId", 0));

        closeButton = findViewById(R.id.close_preview);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
