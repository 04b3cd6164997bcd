/*
 * Draws BAR_COUNT bars rising from the bottom edge inside the padding; a self-posting Runnable
 * advances a frame counter and redraws every FRAME_DELAY ms while playing.
 */
package com.calvetix.callrecorder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.media.auto.callrecorder.R;

/**
 * The playing mark of the played row: a few bars that rise and fall while playing and stand still
 * otherwise.
 */
public class WaveBar extends View {
    private static final int BAR_COUNT = 4;
    private static final long FRAME_DELAY = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing;
    private int frame;

    /**
     * Reposts itself only while playing, so the chain ends on its own after setPlaying(false).
     */
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            frame++;
            invalidate();
            if (playing) postDelayed(this, FRAME_DELAY);
        }
    };

    public WaveBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        // Any pending frame is removed first so repeated setPlaying(true) calls never run two
        // chains at double speed.
        removeCallbacks(nextFrame);
        if (playing) post(nextFrame);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the frame chain when the view leaves the window.
        removeCallbacks(nextFrame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) return;
        // With 100 px of width each bar gets a 25 px slot, is 15 px wide and sits 5 px in from the
        // slot's left edge.
        float slot = width / (float) BAR_COUNT;
        float barWidth = slot * 0.6f;
        float bottom = getPaddingTop() + height;
        for (int i = 0; i < BAR_COUNT; i++) {
            // Still bars step up evenly; playing bars follow a wave that moves one step a frame.
            float level = playing
                    ? 0.2f + 0.8f * (float) Math.abs(Math.sin((frame + i * 2) * 0.6))
                    : (i + 1) / (float) (BAR_COUNT + 1);
            float left = getPaddingLeft() + i * slot + (slot - barWidth) / 2;
            // Bars reach height * level: still bars stand at 0.2, 0.4, 0.6 and 0.8 of the height;
            // playing bar 1 at frame 0 reaches 0.2 + 0.8 * |sin 1.2|, about 0.95.
            canvas.drawRect(left, bottom - height * level, left + barWidth, bottom, paint);
        }
    }
}
