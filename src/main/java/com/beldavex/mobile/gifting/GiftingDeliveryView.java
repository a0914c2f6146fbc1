/*
 * A selectable option row with a title, a tick image and a preview button. Tapping the row checks
 * it and calls SelectionListener.onSelected, while the preview button calls onPreview. The row
 * never unchecks itself, so a caller that wants single choice must clear the other rows with
 * setChecked(false), which updates the tick without notifying. The title comes from the first
 * attribute of the GiftingDeliveryView styleable or from setText.
 */
package com.beldavex.mobile.gifting;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.R;

public class GiftingDeliveryView extends LinearLayout {
    public interface SelectionListener {
        void onSelected(boolean selected);

        void onPreview();
    }

    private final TextView title;
    private final View root;
    private final ImageView tickImage;
    private final ImageView previewButton;
    private boolean checked;
    private SelectionListener listener;

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public GiftingDeliveryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ((Activity)context).getLayoutInflater().inflate(R.layout.view_gifting_delivery, this, true);

        root = findViewById(R.id.root);
        root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the change from unchecked to checked notifies, so the listener always
                // receives true and repeated taps on a checked row do nothing.
                if (!checked) {
                    setChecked(true);
                    if (listener != null) {
                        listener.onSelected(checked);
                    }
                }
            }
        });

        title = (TextView)findViewById(R.id.title);

        previewButton = (ImageView)findViewById(R.id.preview_button);
        previewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPreview();
                }
            }
        });

        tickImage = (ImageView)findViewById(R.id.tick);

        // Index 0 is the first attribute declared in the styleable; when it is not set in XML,
        // getString returns null and the title shows empty.
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GiftingDeliveryView);
            if (array != null) {
                title.setText(array.getString(0));
            }
            // Returns the typed array to the shared pool; it must not be read after this.
            array.recycle();
        }
    }

    public void setText(String text) {
        title.setText(text);
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Updates the state and the tick image only; the listener is not called, unlike a tap on the
     * row.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        tickImage.setImageResource(this.checked ? R.drawable.gifting_tick_on : R.drawable.gifting_tick_off);
    }
}
