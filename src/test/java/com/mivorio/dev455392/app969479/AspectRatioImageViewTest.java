/*
 * Checks under Robolectric that an AspectRatioImageView told by an XML attribute to fit its width
 * takes its height from the drawable's proportions.
 */
package com.mivorio.dev455392.app969479;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	@Test
	public void fitWidthTakesItsHeightFromTheDrawableRatio() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		// The width is forced to 300 while the height may go up to 1000, so the height must come
		// from the 100×50 drawable: 300 × 50 / 100 = 150.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
