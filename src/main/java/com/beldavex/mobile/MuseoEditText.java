/*
 * An EditText that applies the MuseoSans-300 font from assets in each of its three constructors,
 * so the font is set whether the view is built in code or inflated from XML.
 */
package com.beldavex.mobile;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class MuseoEditText extends EditText {
    public MuseoEditText(Context context) {
        super(context);
        applyTypeface(context);
    }

    public MuseoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public MuseoEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(context);
    }

    /**
     * Loads the font file again for each instance; if the asset is missing, construction throws.
     */
    private void applyTypeface(Context context) {
        this.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/MuseoSans-300.otf"));
    }
}
