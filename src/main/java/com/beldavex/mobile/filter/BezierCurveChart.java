package com.beldavex.mobile.filter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Draws a filled smoothed curve through data points, scaled so the highest Y reaches the top of
 * the view and X spans its full width.
 */
public class BezierCurveChart extends View
{
	// Paints for drawing graph
	private Paint linePaint = new Paint();
	private Paint fillPaint;
	private Rect bounds = new Rect();

	private Path path = new Path();

	private List<CurvePoint> dataPoints;
	private CurvePoint[] points;

	// The highest Y value in the data set
	private float maxValue;

	// Pixels per unit of Y value
	private float scale;

	// Creates a BezierCurveChart with a view context and some attribute information
	public BezierCurveChart(Context context, AttributeSet arg) {
		super(context, arg);

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.rgb(0x86, 0x86, 0x86));
		fillPaint.setAntiAlias(true);

		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setColor(Color.argb(255, 52, 52, 52));
		linePaint.setAntiAlias(true);
	}

	public BezierCurveChart(Context context) {
		super(context);

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.rgb(0x86, 0x86, 0x86));
		fillPaint.setAntiAlias(true);

		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setColor(Color.argb(255, 52, 52, 52));
		linePaint.setAntiAlias(true);
	}

	// A point of the curve with an x and y value
	public static class CurvePoint
	{
		public float x;
		public float y;

		public static final Comparator<CurvePoint> BY_X = new Comparator<CurvePoint>() {
			@Override
			public int compare(CurvePoint lhs, CurvePoint rhs) {

				// Multiplying by 1000 keeps ordering for fractional gaps down to 0.001; smaller
				// differences compare as equal after the int cast.
				return (int) (lhs.x * 1000 - rhs.x * 1000);
			}
		};
	}

	/*
	 * Scales the supplied data points to the view's size
	 */
	private void layoutPoints(int width, int height) {

		maxValue = 0;

		for(CurvePoint point : dataPoints) {
			if(point.y > maxValue) maxValue = point.y;
		}

		// A max Y of zero or a single point (zero X range) would divide by zero, so those cases
		// map to the bottom edge and the left edge instead.
		scale = maxValue > 0 ? (float)height / maxValue : 0;

		float rangeX = dataPoints.get(dataPoints.size() - 1).x - dataPoints.get(0).x;
		float startX = dataPoints.get(0).x;

		for(int i = 0; i < dataPoints.size(); i++) {

			CurvePoint point = dataPoints.get(i);

			CurvePoint scaled = new CurvePoint();

			// Example: with x from 10 to 20 and width 200, x = 15 maps to 100 pixels from the left
			// edge.
			scaled.x = (rangeX != 0 ? (point.x - startX) * (float)width / rangeX : 0) + bounds.left;
			scaled.y = ((float) point.y * scale);

			// Flips Y because canvas coordinates grow downward, so larger values sit higher.
			scaled.y = height - scaled.y;

			points[i] = scaled;
		}
	}

	private void buildCurve(Path path) {

		path.reset();
		path.moveTo(points[0].x, points[0].y);

		// Each segment curves toward the midpoint of the next pair, using the real point as
		// control, which smooths corners without passing through interior points.
		for( 
				int i = 0; i < points.length - 1; i++) 
		{
			float xMid = (points[i].x + points[i + 1].x) / 2;
			float yMid = (points[i].y + points[i + 1].y) / 2;
			path.quadTo(points[i].x, points[i].y, xMid, yMid);
		}
		// Final segment ends exactly on the last point so the curve reaches the right edge.
		path.quadTo(points[points.length - 1].x, points[points.length - 1].y, points[points.length - 1].x, points[points.length - 1].y);
	}

	private void drawFill(Canvas canvas) {
		buildCurve(path);
		// Closes the shape along the bottom of the view so the area under the curve is filled.
		path.lineTo(bounds.right, bounds.bottom);
		path.lineTo(bounds.left, bounds.bottom);
		path.lineTo(bounds.left, points[0].y);
		path.close();

		canvas.drawPath(path, fillPaint);
	}

	// Sets the values for the graph
	// Expects a non null list of points with 1 or more elements
	public void setData(List<CurvePoint> points) {

		dataPoints = points;
		this.points = new CurvePoint[points.size()];

		// Sorts the caller's list in place; layout relies on the first and last entries being the
		// lowest and highest X.
		Collections.sort(points, CurvePoint.BY_X);

		super.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		this.getDrawingRect(bounds);

		// Nothing to draw until data is set
		if(dataPoints == null) return;

		int height = bounds.bottom - bounds.top;
		layoutPoints(bounds.right - bounds.left, height);

		drawFill(canvas);
	}
}
