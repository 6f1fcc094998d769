/*
 * Subclasses RecyclerView only to hook detachment, and its three constructors pass straight
 * through to the framework's standard constructor forms.
 */
package com.mivorio.dev455392.app969479;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true also removes and recycles the current item views while the adapter is
		// cleared, so they are not left attached after the view leaves the window.
		swapAdapter(null, true);
	}
}
