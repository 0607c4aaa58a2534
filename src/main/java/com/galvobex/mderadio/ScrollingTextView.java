package com.galvobex.mderadio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that always reports itself as focused, so that its text keeps
 * scrolling.
 */
public class ScrollingTextView extends TextView {
	/**
	 * All three constructors pass straight to TextView, so the view can be built in code or
	 * inflated from layout XML, with or without a default style.
	 */
	public ScrollingTextView(final Context context) {
		super(context);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/* (non-Javadoc)
	 * Scrolling text only runs in TextViews when they are focused, so
	 * pretend it is focused when it is not, to scroll the text.
	 * @see android.widget.TextView#isFocused()
	 */
	@Override
	public boolean isFocused() {
		// Marquee text scrolls only while the view counts as focused; always answering true keeps
		// it scrolling when another view holds focus.
		return true;
	}
	
	/* (non-Javadoc)
	 * Prevent the TextView from losing focus, so that it continues to scroll.
	 * @see android.widget.TextView#onFocusChanged(boolean, int, android.graphics.Rect)
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
        // only pass focus gains on to the base class
        if (gainFocus)
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
  }
	
	/* (non-Javadoc)
	 * Prevent the TextView from losing focus, so that it continues to scroll.
	 * @see android.view.View#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
        // only pass window focus gains on to the base class
        if (hasWindowFocus)
            super.onWindowFocusChanged(hasWindowFocus);
    }
}
