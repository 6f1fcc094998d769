/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio while filling the available
 * width, height or both. The constructor reads the XML attributes once into final fields.
 * onMeasure removes padding from the offered space and can cap it to a fraction of a chosen
 * ancestor's size. It then derives an exact size and passes EXACTLY specs to ImageView. With no
 * drawable, no fit bits or a non-positive intrinsic size, the requested specs pass through
 * unchanged.
 */
package com.mivorio.dev455392.app969479;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Set once from XML and never changed, so the measuring behaviour of an instance is fixed at
     * inflation.
     */
    private final boolean fitWidth, fitHeight;
    private final int parentId;
    private final double widthRatio, heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fit is a bit set: bit 1 fits width and bit 2 fits height, so 3 sets both. The default 0
        // keeps normal ImageView measuring.
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // -1 means no ancestor cap. Both ratios default to 1, and while both stay 1 the cap is
        // skipped even if an id is given.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // Recycle only after every attribute has been read; the TypedArray must not be used
        // afterwards.
        a.recycle();
    }
    	
    @Override
    protected void onMeasure(final int widthRequestedSpec, final int heightRequestedSpec) {
    	final int widthMode = MeasureSpec.getMode(widthRequestedSpec);
    	final int heightMode = MeasureSpec.getMode(heightRequestedSpec);
        // Doubles keep the ratio arithmetic fractional; the size is rounded only once, at the end.
        double widthAvail = MeasureSpec.getSize(widthRequestedSpec);
        double heightAvail = MeasureSpec.getSize(heightRequestedSpec);
        
		final int paddingH = getPaddingLeft() + getPaddingRight();
		final int paddingV = getPaddingTop() + getPaddingBottom();
        
        // Scaling works on the content area only; padding is added back to every computed size
        // below.
        widthAvail -= paddingH;
        heightAvail -= paddingV;
        
        // Limit the available size to a fraction of the ancestor view with the configured id
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
        	// Climbs the ancestor chain one level at a time and stops at the first view whose id
        	// matches.
        	View parent = (View)getParent();
        	while (parent != null) {
        		if (parent.getId() == parentId) {
        			final ViewGroup.LayoutParams lp = parent.getLayoutParams();
        			if (lp != null) {
        				// An explicit positive layout size wins; otherwise the ancestor's last
        				// measured size is used, which can still be 0 before its first pass.
        				int w = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
        				int h = lp.height > 0 ? lp.height : parent.getMeasuredHeight();
        				
	        			// Example: an ancestor 1000 wide with widthRatio 0.5 and 20 padding gives
	        			// maxWidth 480, so a widthAvail of 600 drops to 480.
	        			double maxWidth = w * widthRatio;
	        			maxWidth -= paddingH;
	        			double maxHeight = h * heightRatio;
	        			maxHeight -= paddingV;
	
	        			// The cap can only lower the available space, and a non-positive maximum
	        			// is ignored.
	        			if (maxWidth > 0 && widthAvail > maxWidth) {
	        				widthAvail = maxWidth;
	        			}
	        			if (maxHeight > 0 && heightAvail > maxHeight) {
	        				heightAvail = maxHeight;
	        			}        				
        			}
        			break;
        		}
        		parent = (View)parent.getParent();
        	}
        }
                
        final Drawable d = getDrawable();
        if (d != null) {
        	double scaleFactor;
        	if (fitWidth && fitHeight) {
        		double dw = d.getIntrinsicWidth();
        		double dh = d.getIntrinsicHeight();
        		if (dw > 0 && dh > 0) {
        			// Both scales are taken, and the smaller one keeps the whole drawable inside
        			// the box.
        			double ws = Math.abs(widthAvail / dw);
        			double hs = Math.abs(heightAvail / dh);
	        		
		            // Example: 300x300 available with a 200x100 drawable gives ws 1.5 and hs 3, so
		            // scale 1.5 and a 300x150 content size.
		            scaleFactor = Math.min(ws, hs);
		        
		            // calculate the dimension
		            int widthCalculated = (int)(dw * scaleFactor + 0.5) + paddingH;
		            int heightCalculated = (int)(dh * scaleFactor + 0.5) + paddingV;
		        
		            super.onMeasure(
	                    MeasureSpec.makeMeasureSpec(widthCalculated, MeasureSpec.EXACTLY),
	                    MeasureSpec.makeMeasureSpec(heightCalculated, MeasureSpec.EXACTLY));
        		} else {
        			super.onMeasure(widthRequestedSpec, heightRequestedSpec);
        		}
        	} else if (fitWidth) {
        		double intrinsicWidth = d.getIntrinsicWidth();
        		if (intrinsicWidth > 0) {
	                // The height follows the width by the drawable's ratio. Example: widthAvail
	                // 400 and a 200x100 drawable give 200, plus vertical padding. The width spec
	                // is kept as requested.
	                scaleFactor = widthAvail * d.getIntrinsicHeight() / intrinsicWidth;
	                int heightCalculated = (int)(0.5 + scaleFactor) + paddingV;
	        		super.onMeasure(
	                        widthRequestedSpec,
	                        MeasureSpec.makeMeasureSpec(heightCalculated, MeasureSpec.EXACTLY));
        		} else {
        			super.onMeasure(widthRequestedSpec, heightRequestedSpec);
        		}
        	} else if (fitHeight) {
        		double intrinsicHeight = d.getIntrinsicHeight();
        		if (intrinsicHeight > 0) {
                    // Mirror of the width case. Example: heightAvail 300 and a 200x100 drawable
                    // give width 600, plus horizontal padding.
                    scaleFactor = heightAvail * d.getIntrinsicWidth() / intrinsicHeight;
                    int widthCalculated = (int)(0.5 + scaleFactor) + paddingH;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(widthCalculated, MeasureSpec.EXACTLY),
                            heightRequestedSpec);
        		} else {
        			super.onMeasure(widthRequestedSpec, heightRequestedSpec);
        		}
        	} else {
        		// With neither fit bit set, ImageView measures normally.
        		super.onMeasure(widthRequestedSpec, heightRequestedSpec);
        	}
        } else {
        	super.onMeasure(widthRequestedSpec, heightRequestedSpec);
		}
    }
}
