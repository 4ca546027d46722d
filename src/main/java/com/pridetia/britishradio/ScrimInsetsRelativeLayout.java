/*
 * A RelativeLayout that paints a drawable from its styled attributes over the four window-inset
 * strips, above its children. The drawable is read once at construction. Each fitSystemWindows
 * call copies the insets, enables drawing when a scrim exists and posts a redraw, and draw then
 * fills top, bottom, left and right bands from those insets. super.fitSystemWindows is not called,
 * so no padding comes from the insets, and returning true marks them as consumed.
 */
package com.pridetia.britishradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

  public interface OnInsetsListener {
  }

  // Fields
  private Drawable scrimDrawable;
  private Rect insets;
  private Rect scrimBounds = new Rect();
  private OnInsetsListener insetsListener;

  //--Constructors
  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }
  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initAttributes(context, attrs, defStyleAttr);
  }

  // Initialization
  private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
    // Reads the scrim drawable from index 0 of the ScrimInsetsFrameLayout styleable and recycles
    // the array straight after. Drawing remains disabled until fitSystemWindows enables it.
    final TypedArray array = context.obtainStyledAttributes(attrs,
        R.styleable.ScrimInsetsFrameLayout,
        defStyleAttr, 0);
    if (array == null) {
      return;
    }

    scrimDrawable = array.getDrawable(0);
    array.recycle();
    setWillNotDraw(true);
  }

  // Interface
  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    final int width = getWidth();
    final int height = getHeight();

    if (insets != null && scrimDrawable != null) {
      // The scroll offset is added so the bands track the visible edges instead of the scrolled
      // content. Restoring to the saved count removes that shift before drawing continues.
      final int sc = canvas.save();

      canvas.translate(getScrollX(), getScrollY());

      // Top
      scrimBounds.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Bottom
      scrimBounds.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Left
      scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
      // Side bands cover only the rows between the top and bottom bands. For example, height 1920
      // with top 63 and bottom 126 gives rows 63 to 1794, leaving corners painted once.
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Right
      scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      canvas.restoreToCount(sc);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // Copying keeps the stored insets separate from the Rect passed in. Drawing is enabled only
    // when a scrim exists, and a redraw is posted for the next animation frame.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    // The drawable uses this layout as its callback for redraw requests only while attached.
    // Detaching clears it so the drawable keeps no reference to the view.
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  //--Accessors
  public void setOnInsetsCallback(OnInsetsListener insetsListener) {
    this.insetsListener = insetsListener;
  }
}
