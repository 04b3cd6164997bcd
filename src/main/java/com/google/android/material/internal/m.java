/*
 * Static view helpers for layout direction, keyboard, tint modes, dp conversion, parent elevation
 * and window insets. doOnApplyWindowInsets is the main path: it captures the view's current
 * padding as a RelativePadding and installs a listener that hands each insets dispatch a fresh
 * copy of it. It then requests insets through requestApplyInsetsWhenAttached, which waits for the
 * first attach if needed. The private constructor keeps the class from being instantiated.
 */
package com.google.android.material.internal;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Dimension;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class m {

  /**
   * Receives the insets together with a copy of the padding the view had when
   * doOnApplyWindowInsets was called.
   */
  public interface OnApplyWindowInsetsListener {

    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets, RelativePadding relativePadding);
  }

  /** Start, top, end and bottom padding of a view. */
  public static class RelativePadding {
    public int start;
    public int top;
    public int end;
    public int bottom;

    public RelativePadding(int start, int top, int end, int bottom) {

      this.start = start;
      this.top = top;
      this.end = end;
      this.bottom = bottom;
    }

    /**
     * Used so each insets dispatch starts from the original padding: a listener that adds a 24 px
     * top inset to a top of 16 sets 40 every time, not 40 and then 64.
     */
    public RelativePadding(@androidx.annotation.NonNull RelativePadding orig) {

      this.start = orig.start;
      this.top = orig.top;
      this.end = orig.end;
      this.bottom = orig.bottom;
    }

    /**
     * Start and end are resolved by layout direction, so start is the left side in LTR and the
     * right side in RTL.
     */
    public void applyToView(View view) {

      ViewCompat.setPaddingRelative(view, start, top, end, bottom);
    }
  }

  private m() {}

  public static boolean isLayoutRtl(View view) {

    // True only when the resolved direction is RTL.
    return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
  }

  /**
   * Runs ViewCompat.requestApplyInsets now if ViewCompat.isAttachedToWindow reports true; otherwise defers it to the first attach of this view.
   */
  public static void requestApplyInsetsWhenAttached(
          @androidx.annotation.NonNull final View view) {

    if (ViewCompat.isAttachedToWindow(view)) {
      ViewCompat.requestApplyInsets(view);
    } else {
      view.addOnAttachStateChangeListener(
              new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(@androidx.annotation.NonNull View attachedView) {

                  // Removes itself before the request, so insets are requested on the first attach
                  // only, not on later re-attaches.
                  attachedView.removeOnAttachStateChangeListener(this);
                  ViewCompat.requestApplyInsets(view);
                }

                @Override
                public void onViewDetachedFromWindow(View detachedView) {}
              });
    }
  }

  public static void showKeyboard(@androidx.annotation.NonNull final View view) {

    view.requestFocus();
    // Focus is requested now, and showSoftInput is posted to run on a later pass of the view's
    // message queue.
    view.post(
            new Runnable() {

              @Override
              public void run() {

                InputMethodManager imm =
                        (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
              }
            });
  }

  // Maps a tint mode attribute value to a PorterDuff mode.
  public static PorterDuff.Mode parseTintMode(int mode, PorterDuff.Mode defaultMode) {

    // Example: 14 gives MULTIPLY; any value outside 3, 5, 9, 14, 15 and 16, such as 7, gives
    // defaultMode.
    switch (mode) {
      case 3:
        return PorterDuff.Mode.SRC_OVER;
      case 5:
        return PorterDuff.Mode.SRC_IN;
      case 9:
        return PorterDuff.Mode.SRC_ATOP;
      case 14:
        return PorterDuff.Mode.MULTIPLY;
      case 15:
        return PorterDuff.Mode.SCREEN;
      case 16:
        return PorterDuff.Mode.ADD;
      default:
        return defaultMode;
    }
  }

  public static float dpToPx(@androidx.annotation.NonNull Context context, @Dimension(unit = Dimension.DP) int dp) {

    // Example: 8 dp on a display with density 2.0 gives 16.0 px.
    return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  public static void doOnApplyWindowInsets(
          @androidx.annotation.NonNull final View view,
          @androidx.annotation.NonNull final OnApplyWindowInsetsListener insetsListener) {

    // Captured once, at registration; padding changes made after this are not seen by the
    // listener.
    final RelativePadding initialPadding =
            new RelativePadding(
                    ViewCompat.getPaddingStart(view),
                    view.getPaddingTop(),
                    ViewCompat.getPaddingEnd(view),
                    view.getPaddingBottom());

    ViewCompat.setOnApplyWindowInsetsListener(
            view,
            new androidx.core.view.OnApplyWindowInsetsListener() {
              @Override
              public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {

                return insetsListener.onApplyWindowInsets(
                        view, insets, new RelativePadding(initialPadding));
              }
            });

    // Registration is followed by requestApplyInsetsWhenAttached(view), which waits for attach
    // when the view is not yet attached.
    requestApplyInsetsWhenAttached(view);
  }

  // Sums the elevation of all parent views.
  public static float getParentAbsoluteElevation(View view) {

    float parentElevation = 0;
    // Stops at the first parent that is not a View, such as the window root. The view's own
    // elevation is not counted, and a view with no parent gives 0; parents at elevations 4 and 2
    // give 6.
    for (ViewParent viewParent = view.getParent();
         viewParent instanceof View;
         viewParent = viewParent.getParent()) {
      parentElevation += ViewCompat.getElevation((View) viewParent);
    }

    return parentElevation;
  }
}
