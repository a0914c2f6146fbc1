/*
 * A Button that applies the MuseoSans-500 font from assets in each of its three constructors, so
 * the font is set whether the view is built in code or inflated from XML.
 */
package com.beldavex.mobile;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class MuseoButton extends Button {
    public MuseoButton(Context context) {
        super(context);
        applyTypeface(context);
    }

    public MuseoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public MuseoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(context);
    }

    /**
     * Loads the font file again for each instance; if the asset is missing, construction throws.
     */
    private void applyTypeface(Context context) {
        this.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/MuseoSans-500.otf"));
    }
}
