/*
 * List view that, once taken off the window, swaps its adapter for null so the adapter is no
 * longer tied to this view; each of the three constructors only passes its arguments to the base
 * class.
 */
package com.TalleTra.Song;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that removes its adapter when it is detached from the window.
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
		// Passing true makes RecyclerView remove and recycle the item views it still holds.
		swapAdapter(null, true);
	}
}
