/*
 * Image view that scales its drawable by one factor on both axes to cover the whole view, anchored
 * at the top-left corner, so any overflow is cut off at the right or bottom.
 */
package com.briralor.watextstickers;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class BackgroundView extends AppCompatImageView {
    public BackgroundView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public BackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Drawable d = getDrawable();

        if (d != null) {
            Matrix matrix = getImageMatrix();
            // The larger ratio makes the image cover both sides: a 1080x1920 frame over a 540x540
            // drawable gives max(2.0, 3.56) = 3.56, so the width overflows to the right. The
            // matrix is set before super applies the new frame.
            float scale = Math.max((float) (r - l) / d.getIntrinsicWidth(),
                    (float) (b - t) / d.getIntrinsicHeight());
            matrix.setScale(scale, scale, 0, 0);
            setImageMatrix(matrix);
        }

        return super.setFrame(l, t, r, b);
    }
}
