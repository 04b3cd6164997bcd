package com.google.android.material.internal;

import a.i.o.e0;
import a.i.o.n0;
import a.i.o.x;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.p;
import androidx.annotation.p0;

@p0(p0.a_2.LIBRARY_GROUP)
public class m {

  public interface d {

    n0 a(View view, n0 insets, e relativePadding);
  }

  /** Start, top, end and bottom padding of a view. */
  public static class e {
    public int a_5;
    public int b;
    public int c;
    public int d;

    public e(int start, int top, int end, int bottom) {

      this.a_5 = start;
      this.b = top;
      this.c = end;
      this.d = bottom;
    }

    /**
     * Copy constructor; the four fields are copied one by one, so the two objects do not share
     * state.
     */
    public e(@androidx.annotation.h0 e orig) {

      this.a_5 = orig.a_5;
      this.b = orig.b;
      this.c = orig.c;
      this.d = orig.d;
    }

    public void a(View view) {

      e0.b(view, a_5, b, c, d);
    }
  }

  private m() {}

  public static boolean b(View view) {

    return e0.x(view) == 1;
  }

  /**
   * Runs e0.v0 now if e0.h0 reports true; otherwise defers it to the first attach of this view.
   */
  public static void c(
          @androidx.annotation.h0 final View view) {

    if (e0.h0(view)) {
      e0.v0(view);
    } else {
      view.addOnAttachStateChangeListener(
              new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(@androidx.annotation.h0 View attachedView) {

                  // The listener removes itself before the call, so a later detach and re-attach
                  // does not repeat it.
                  attachedView.removeOnAttachStateChangeListener(this);
                  e0.v0(view);
                }

                @Override
                public void onViewDetachedFromWindow(View detachedView) {}
              });
    }
  }

  public static void d(@androidx.annotation.h0 final View view) {

    // The keyboard request is posted to run after this call returns, so focus is requested first.
    view.requestFocus();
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
  public static PorterDuff.Mode a(int mode, PorterDuff.Mode defaultMode) {

    // Values not listed, including negatives, fall back to defaultMode, e.g. 14 gives MULTIPLY and
    // 7 gives defaultMode.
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

  /**
   * Converts dp to pixels for the current display metrics, e.g. 16 dp at density 2.0 gives 32.0f.
   */
  public static float a(@androidx.annotation.h0 Context context, @p(unit = 0) int dp) {

    return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  public static void a(
          @androidx.annotation.h0 final View view,
          @androidx.annotation.h0 final d insetsListener) {

    // Padding is captured once at setup, so every insets callback starts from the original padding
    // rather than from padding an earlier callback applied.
    final e initialPadding =
            new e(
                    e0.I(view),
                    view.getPaddingTop(),
                    e0.H(view),
                    view.getPaddingBottom());

    e0.a(
            view,
            new x() {
              @Override
              public n0 a(View view, n0 insets) {

                // A fresh copy is passed on each callback so the listener can change it without
                // altering initialPadding.
                return insetsListener.a(
                        view, insets, new e(initialPadding));
              }
            });

    // Registration is followed by c(view), which waits for attach when the view is not yet
    // attached.
    c(view);
  }

  // Sums the elevation of all parent views.
  public static float a(View view) {

    float parentElevation = 0;
    // Walks up until a parent is not a View; a view with no parent returns 0.
    for (ViewParent viewParent = view.getParent();
         viewParent instanceof View;
         viewParent = viewParent.getParent()) {
      parentElevation += e0.r((View) viewParent);
    }

    return parentElevation;
  }
}
