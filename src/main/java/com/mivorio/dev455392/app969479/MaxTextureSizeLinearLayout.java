/*
 * Probe layout that draws once to copy the hardware canvas's largest bitmap dimensions into the
 * static fields of MaxTextureSizes for other code to read.
 */
package com.mivorio.dev455392.app969479;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Layouts skip onDraw by default, so clearing this flag lets the first draw pass reach
		// onDraw.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Record the hardware canvas's maximum bitmap size once, then stop drawing
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			// On software canvases or before API 14 these fields are left unchanged.
			MaxTextureSizes.maxWidth = canvas.getMaximumBitmapWidth();
			MaxTextureSizes.maxHeight = canvas.getMaximumBitmapHeight();
		}
		setWillNotDraw(true);
	}
}
