// Stand-in for the ArchedImageProgress library (com.mrtyvz.archedimageprogress), written for this
// build: no registry here serves the library. Only what the app calls is here.
package com.mrtyvz.archedimageprogress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An indeterminate progress view: a filled circle with an image in its middle, and an arch
 * around it that keeps turning. Sizes are given in dp (circle and arch sizes are radii, the
 * image size is half the side of the square the image is fitted into), the arch length in
 * degrees and the arch speed in degrees per frame.
 */
public class ArchedImageProgressBar extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint archPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF archBounds = new RectF();
    private final RectF imageBounds = new RectF();
    private final float density;

    private Bitmap progressImage;
    private float imageSize = 18f;
    private float circleSize = 24f;
    private float archSize = 26.75f;
    private float archStroke = 8.85f;
    private int archLength = 210;
    private int archSpeed = 6;
    private float startAngle;

    public ArchedImageProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.WHITE);
        archPaint.setStyle(Paint.Style.STROKE);
        archPaint.setStrokeCap(Paint.Cap.ROUND);
        archPaint.setColor(Color.DKGRAY);
    }

    /** The image drawn in the middle of the circle, fitted into a square of side 2 * size dp. */
    public void setProgressImage(Bitmap image, float size) {
        progressImage = image;
        imageSize = size;
        invalidate();
    }

    public void setCircleSize(float size) {
        circleSize = size;
        requestLayout();
        invalidate();
    }

    public void setArchSize(float size) {
        archSize = size;
        requestLayout();
        invalidate();
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setArchColor(int color) {
        archPaint.setColor(color);
        invalidate();
    }

    public void setArchLength(int degrees) {
        archLength = degrees;
        invalidate();
    }

    public void setArchStroke(float stroke) {
        archStroke = stroke;
        requestLayout();
        invalidate();
    }

    public void setArchSpeed(int degreesPerFrame) {
        archSpeed = degreesPerFrame;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) Math.ceil(2 * (Math.max(circleSize, archSize + archStroke / 2f)) * density)
                + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(wanted, widthMeasureSpec), resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        canvas.drawCircle(cx, cy, circleSize * density, circlePaint);

        if (progressImage != null && progressImage.getWidth() > 0 && progressImage.getHeight() > 0) {
            float half = imageSize * density;
            float scale = Math.min(2 * half / progressImage.getWidth(), 2 * half / progressImage.getHeight());
            float w = progressImage.getWidth() * scale / 2f;
            float h = progressImage.getHeight() * scale / 2f;
            imageBounds.set(cx - w, cy - h, cx + w, cy + h);
            canvas.drawBitmap(progressImage, null, imageBounds, imagePaint);
        }

        float radius = archSize * density;
        archPaint.setStrokeWidth(archStroke * density);
        archBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(archBounds, startAngle, archLength, false, archPaint);

        // The arch turns while the view is shown.
        if (isShown() && archSpeed != 0) {
            startAngle = (startAngle + archSpeed) % 360f;
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            invalidate();
        }
    }
}
