/*
 * Shows and hides a panel by translating it along the axis of the edge it sticks to. openLayer
 * makes it visible and, when smooth, places it one full width or height outside and animates the
 * translation back to zero. A smooth closeLayer animates out and sets it gone only at the end. The
 * opened flag tells that late end action whether the layer was reopened meanwhile. Offsets read
 * the current size, so a layer not yet laid out has zero width and height and does not move.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A panel that slides in from the edge it sticks to and out again. It starts closed (gone).
 */
public class SlidingLayer extends FrameLayout {

    /**
     * offsetX handles only RIGHT and LEFT and offsetY only BOTTOM and TOP; any other value moves
     * neither axis, so the panel appears and disappears in place.
     */
    public static final int STICK_TO_RIGHT = -1;
    public static final int STICK_TO_LEFT = -2;
    public static final int STICK_TO_TOP = -3;
    public static final int STICK_TO_BOTTOM = -5;

    private static final long ANIMATION_DURATION = 250L;

    private int stickTo = STICK_TO_BOTTOM;
    private boolean opened;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /** The edge the layer sticks to: one of the STICK_TO_* values. */
    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smoothAnim) {
        opened = true;
        animate().cancel();
        setVisibility(VISIBLE);
        if (smoothAnim) {
            setOffset(1f);
            animate().translationX(0f).translationY(0f).setDuration(ANIMATION_DURATION).start();
        } else {
            setOffset(0f);
        }
    }

    public void closeLayer(boolean smoothAnim) {
        opened = false;
        animate().cancel();
        // A layer that is not visible has nothing to animate, so it is simply set gone.
        if (smoothAnim && getVisibility() == VISIBLE) {
            float dx = offsetX(1f);
            float dy = offsetY(1f);
            animate().translationX(dx).translationY(dy).setDuration(ANIMATION_DURATION)
                    .withEndAction(() -> {
                        // The layer may be reopened before the animation ends; this check keeps a
                        // reopened layer visible.
                        if (!opened) {
                            setVisibility(GONE);
                        }
                    }).start();
        } else {
            setVisibility(GONE);
        }
    }

    /** Moves the layer the given share (0 = in place, 1 = fully out) towards its edge. */
    private void setOffset(float share) {
        setTranslationX(offsetX(share));
        setTranslationY(offsetY(share));
    }

    private float offsetX(float share) {
        switch (stickTo) {
            case STICK_TO_RIGHT:
                return getWidth() * share;
            case STICK_TO_LEFT:
                return -getWidth() * share;
            default:
                return 0f;
        }
    }

    private float offsetY(float share) {
        switch (stickTo) {
            case STICK_TO_BOTTOM:
                return getHeight() * share;
            case STICK_TO_TOP:
                return -getHeight() * share;
            default:
                return 0f;
        }
    }
}
