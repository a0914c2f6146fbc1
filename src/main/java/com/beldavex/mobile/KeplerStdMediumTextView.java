/*
 * A TextView that draws its text in the medium-weight Kepler typeface loaded from the app's
 * assets.
 */
package com.beldavex.mobile;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class KeplerStdMediumTextView extends TextView {

  public KeplerStdMediumTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyTypeface(context);
  }

  public KeplerStdMediumTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyTypeface(context);
  }

  public KeplerStdMediumTextView(Context context) {
    super(context);
    applyTypeface(context);
  }

  /**
   * Every constructor runs this after super, so it replaces any typeface that attributes or a
   * style applied.
   */
  private void applyTypeface(Context context) {
    setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/KeplerStd-Medium.ttf"));
  }

}
