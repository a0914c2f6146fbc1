package com.beldavex.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

/**
 * Shows a circular badge with a stroke around the edge and displays text in the middle
 */
public class BadgeViewEx extends Museo500TextView {
    /**
     * Width in pixels. It stays 0 until setStrokeWidth is called, so the inner circle then covers
     * the outer one and no ring shows.
     */
    private float strokeWidth;
    private int strokeColor;
    private int solidColor = getResources().getColor(R.color.beldavex_pink);

    public BadgeViewEx(Context context) {
        super(context);
    }

    public BadgeViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BadgeViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        Paint solidPaint = new Paint();
        solidPaint.setColor(solidColor);
        solidPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        int h = getHeight();
        int w = getWidth();

        // Always draw a square container so the circle isn't squashed
        if (h > w) {
            w = h;
        } else {
            h = w;
        }

        // The radius is half the longer side. A 40x30 view becomes 40x40 with r = 20, and the
        // circle is centred at (20, 20).
        int r = w / 2;

        this.setHeight(h);
        this.setWidth(w);

        // The outer circle is filled in the stroke colour first. The solid circle drawn over it is
        // strokeWidth pixels smaller, which leaves a ring of that width.
        canvas.drawCircle(r, r, r, strokePaint);
        canvas.drawCircle(r, r, r - strokeWidth, solidPaint);

        // The text is drawn last so it sits on top of both circles.
        super.draw(canvas);
    }

    // strokeWidth should be in dp
    public void setStrokeWidth(int strokeWidth) {
        // Convert the strokeWidth to pixels
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        // Converts dp to pixels, e.g. 2 dp at density 3.0 gives 6 px.
        this.strokeWidth = strokeWidth * metrics.density;
    }

    // strokeColor should be in the format "#FF0000"
    public void setStrokeColor(String strokeColor) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        this.strokeColor = Color.parseColor(strokeColor);
    }

    // solidColor should be in the format "#FF0000"
    public void setSolidColor(String solidColor) {
        this.solidColor = Color.parseColor(solidColor);
    }
}
