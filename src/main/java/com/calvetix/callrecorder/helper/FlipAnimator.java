package com.calvetix.callrecorder.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

public class FlipAnimator {
    private static final long HALF_DURATION = 150;

    /**
     * Turns the selection icon to its back face (showBack) or its front face: the shown face turns
     * away to the edge, then the other face turns in from the edge.
     */
    public static void flip(Context context, final View back, final View front, boolean showBack) {
        final View out = showBack ? front : back;
        final View in = showBack ? back : front;
        in.setVisibility(View.VISIBLE);
        in.setRotationY(-90);
        ObjectAnimator turnOut = ObjectAnimator.ofFloat(out, View.ROTATION_Y, 0, 90);
        turnOut.setDuration(HALF_DURATION);
        ObjectAnimator turnIn = ObjectAnimator.ofFloat(in, View.ROTATION_Y, -90, 0);
        turnIn.setDuration(HALF_DURATION);
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(turnOut, turnIn);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                out.setVisibility(View.GONE);
                out.setRotationY(0);
                in.setRotationY(0);
            }
        });
        set.start();
    }
}
