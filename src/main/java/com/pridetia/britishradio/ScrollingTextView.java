/*
 * A TextView that always reports itself as focused, so marquee scrolling keeps running without
 * real focus.
 */
package com.pridetia.britishradio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
  public ScrollingTextView(Context context) {
    super(context);
  }
  public ScrollingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Only focus gains reach super, so the view never processes losing focus.
   */
  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    if (focused) {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    // Losing window focus is likewise ignored, so scrolling is not interrupted when the window
    // loses focus.
    if (focused) {
      super.onWindowFocusChanged(focused);
    }
  }

  @Override
  public boolean isFocused() {
    //--Force text view to be focused so that text starts scrolling
    return true;
  }
}
