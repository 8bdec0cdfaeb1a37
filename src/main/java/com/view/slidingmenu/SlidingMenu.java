/*
 * Lays out the menu and the content at the origin and moves them only by translation. A single
 * offset, clamped between 0 and openOffset, drives the content's shift, the menu's visibility,
 * fade and parallax, and the shadow. The offset changes through slideTo, a 250 ms animation, or
 * through drags, which the two touch methods handle using shared downX, downY, lastX and dragging.
 */
package com.view.slidingmenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A sliding menu: the menu (behind view) lies under the content (above view), and the content
 * slides right to show it, keeping behindOffset of itself in sight. The content is dragged open
 * from its left margin (touch mode 0), from anywhere (1) or not at all (2), or toggled; while the
 * menu shows, a tap on the content or a drag back closes it. As it opens the menu fades in
 * (fadeDegree) and scrolls along (behindScrollScale), and a shadow lines the content's edge.
 */
public class SlidingMenu extends ViewGroup {

    /**
     * Any other touch mode, such as 2, matches neither case in canDrag, so the menu cannot be
     * dragged open.
     */
    private static final int TOUCHMODE_MARGIN = 0, TOUCHMODE_FULLSCREEN = 1;

    private View menu, content;
    private Drawable shadow;
    private int shadowWidth, behindOffset, touchMode;
    private final int touchSlop, margin;
    /**
     * offset is the content's rightward shift in pixels. downX and downY mark where the gesture
     * began, and lastX is the x already applied to offset.
     */
    private float fadeDegree, scrollScale, offset, downX, downY, lastX;
    private boolean slidingEnabled = true, dragging;
    private ValueAnimator animator;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // This is 48 dp in pixels; for example, density 3 gives a 144 px margin for touch mode 0.
        margin = (int) (48 * getResources().getDisplayMetrics().density);
    }

    void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        menu.setVisibility(INVISIBLE);
        // Index 0 draws the menu under the content, and it stays invisible until offset leaves 0.
        addView(menu, 0);
    }

    void setContent(View view) {
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(content);
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadow = getContext().getDrawable(resId);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        // The menu's measured width and openOffset both depend on behindOffset, hence the new
        // layout.
        requestLayout();
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    public void setBehindScrollScale(float scrollScale) {
        this.scrollScale = scrollScale;
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchMode = touchMode;
    }

    public void setSlidingEnabled(boolean slidingEnabled) {
        this.slidingEnabled = slidingEnabled;
    }

    /** Opens the menu when it is closed, else closes it. */
    public void toggle() {
        slideTo(offset > 0 ? 0 : openOffset());
    }

    private int openOffset() {
        // For example, width 1080 and behindOffset 200 give 880; the result is never negative.
        return Math.max(getWidth() - behindOffset, 0);
    }

    private void slideTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        // The running animation is cancelled so that only one animator drives offset; the new one
        // starts from the current offset.
        animator = ValueAnimator.ofFloat(offset, target).setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setOffset(float x) {
        offset = Math.max(0, Math.min(x, openOffset()));
        if (content != null) {
            content.setTranslationX(offset);
        }
        if (menu != null) {
            // The zero test avoids 0/0 when openOffset is 0. For example, offset 440 of 880 gives
            // 0.5: with an 880 px menu and scrollScale 0.25 the menu sits 110 px left, and with
            // fadeDegree 0.4 its alpha is 0.8.
            float open = offset == 0 ? 0 : offset / openOffset();
            menu.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
            menu.setTranslationX(-(1 - open) * menu.getWidth() * scrollScale);
            menu.setAlpha(1 - fadeDegree * (1 - open));
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (menu != null) {
            // The menu is as wide as the strip the open content uncovers.
            menu.measure(MeasureSpec.makeMeasureSpec(Math.max(width - behindOffset, 0), MeasureSpec.EXACTLY), h);
        }
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (menu != null) {
            menu.layout(0, 0, menu.getMeasuredWidth(), b - t);
        }
        if (content != null) {
            content.layout(0, 0, r - l, b - t);
        }
        // An open menu that is not animating snaps to the new openOffset, so it stays fully open
        // after a size change; a closed or moving menu keeps its offset, clamped.
        setOffset(offset > 0 && (animator == null || !animator.isRunning()) ? openOffset() : offset);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadow != null && offset > 0) {
            // Drawn after the children, so the shadow lies over the menu in the strip just left of
            // the content's shifted edge.
            shadow.setBounds((int) offset - shadowWidth, 0, (int) offset, getHeight());
            shadow.draw(canvas);
        }
    }

    /** A drag the menu may follow: back while it shows, open while enabled from the touch mode's area. */
    private boolean canDrag(float dx) {
        if (offset > 0) {
            return true;
        }
        return dx > 0 && slidingEnabled
                && (touchMode == TOUCHMODE_FULLSCREEN || touchMode == TOUCHMODE_MARGIN && downX < margin);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // A down on the visible content of an open menu is taken at once, so it goes to
                // onTouchEvent and a tap closes the menu instead of reaching the content.
                return offset > 0 && downX >= offset;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // A drag starts only after a move past the slop that is more horizontal than
                // vertical. lastX is reset so the content does not jump by the slop distance.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY) && canDrag(dx)) {
                    dragging = true;
                    lastX = ev.getX();
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // canDrag(1) asks whether a rightward drag could open the menu from this down; if
                // it could not, false declines the rest of the gesture.
                return offset > 0 || canDrag(1);
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop && canDrag(ev.getX() - downX)) {
                    dragging = true;
                    lastX = ev.getX();
                }
                if (dragging) {
                    if (animator != null) {
                        animator.cancel();
                    }
                    // The content follows the finger by the change since the last event.
                    setOffset(offset + ev.getX() - lastX);
                    lastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // On release, the menu settles to the nearer end: with openOffset 880, a
                    // release at 500 (past 440) opens it. Without a drag, an open menu closes.
                    slideTo(offset > openOffset() / 2f ? openOffset() : 0);
                } else if (offset > 0) {
                    slideTo(0);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
