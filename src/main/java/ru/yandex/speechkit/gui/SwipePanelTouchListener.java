/*
 * Drag handling for the hypotheses screen, attached to both the list and its title, that lets the
 * panel grow from peek height up to maxHeight. A move changes the layout height and translationY
 * together so that top plus height stays at maxHeight. On release the height animates to full or
 * peek height, depending on direction and position. Once the panel is expanded, touches that
 * scroll the list go to the list. Heights below peek, and releases at exactly peek height, are
 * passed to DragTouchListener.onTouch.
 */
package ru.yandex.speechkit.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

class SwipePanelTouchListener extends DragTouchListener {

    private final AbsListView listView;

    /**
     * This is the panel's own params object, which is modified in place and reapplied.
     */
    private FrameLayout.LayoutParams layoutParams;

    /**
     * The gesture detector sets this from the latest scroll step. It is true while the finger
     * moves up, that is, while distanceY > 0.
     */
    private boolean scrollDown;

    /**
     * This is true only while the panel height equals maxHeight.
     */
    private boolean expanded;

    private SwipePanelTouchListener(RecognizerActivity parent, AbsListView listView, ViewGroup panel, int maxHeight, int peekHeight) {
        super(parent, panel, maxHeight, peekHeight);
        this.listView = listView;
        this.layoutParams = (FrameLayout.LayoutParams) panel.getLayoutParams();
        // onScroll only records direction and consumes nothing. onSingleTapUp returns true, so
        // onTouch gives taps back to the view and list item clicks still work.
        this.gestureDetector = new GestureDetector(parent, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollDown = distanceY > 0;
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    private void animatePanelHeight(final int finalHeight, AnimatorListenerAdapter listener) {
        final ViewGroup.LayoutParams params = panel.getLayoutParams();
        ValueAnimator animator = ValueAnimator.ofInt(params.height, finalHeight);
        animator.setDuration(150);
        final float currentTranslationY = panel.getTranslationY();
        // This overrides the 150 ms set above: the duration scales with the remaining travel as a
        // share of the peek-to-max range. For example, max 1920, peek 720 and 300 px left give 300
        // / 1200 * 150 = 37 ms.
        animator.setDuration((long) (Math.abs(currentTranslationY - (maxHeight - finalHeight)) / (maxHeight - peekHeight) * 150));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animationValue = (Integer) animation.getAnimatedValue();
                params.height = animationValue;
                panel.requestLayout();
                panel.setTranslationY(maxHeight - animationValue);
            }
        });
        animator.addListener(listener);
        animator.start();
    }

    private boolean isListAtTop() {
        // An empty list counts as at the top. Otherwise the first item must be visible with its
        // top exactly at the top padding.
        return listView.getChildCount() == 0 || (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == listView.getPaddingTop());
    }

    public static SwipePanelTouchListener create(RecognizerActivity activity, AbsListView listView, ViewGroup panel, int maxHeight, int peekHeight) {
        return new SwipePanelTouchListener(activity, listView, panel, maxHeight, peekHeight);
    }

    private boolean onDragMove(View view, MotionEvent event) {
        // На случай когда не было DOWN event
        if (lastTouchY == -1) {
            lastTouchY = event.getRawY();
        }

        // A positive delta means the finger moved up, which grows the panel. With lastTouchY 1000
        // and rawY 960, a height of 800 becomes 840.
        final float delta = (lastTouchY - event.getRawY());
        int newHeight = currentHeight + (int) delta;

        // Below peek height the move is left to DragTouchListener, and lastTouchY is not advanced.
        if (newHeight < peekHeight) {
            expanded = false;
            return super.onTouch(view, event);
        }

        movingUp = delta > 0;

        lastTouchY = event.getRawY();
        newHeight = newHeight > maxHeight ? maxHeight : newHeight;

        layoutParams.height = newHeight;
        currentHeight = newHeight;
        panel.setLayoutParams(layoutParams);
        panel.setTranslationY(maxHeight - newHeight);

        expanded = currentHeight == maxHeight;
        return true;
    }

    private boolean onDragRelease(View view, MotionEvent event) {
        // This local shadows the inherited currentHeight, which only the end listeners update.
        final int currentHeight = layoutParams.height;
        if (layoutParams.height == peekHeight) {
            return super.onTouch(view, event);
        }
        // The value -1 marks that no drag is in progress, and onDragMove checks for it.
        lastTouchY = -1f;
        // Snap targets with max 1920 and peek 720: a downward release at 1900 goes to 1920, and at
        // 1000 it goes to 720. An upward release at 800 goes to 1920, and at 760 it goes back to
        // 720.
        if (!movingUp && (currentHeight < maxHeight && currentHeight > maxHeight - 50)) {
            animatePanelHeight(maxHeight, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // Each end listener syncs currentHeight with the final layout height and
                    // clears scrollDown.
                    SwipePanelTouchListener.this.currentHeight = SwipePanelTouchListener.this.layoutParams.height;
                    expanded = true;
                    scrollDown = false;
                }
            });
            return true;
        }

        if (movingUp && currentHeight > peekHeight + 50) {
            animatePanelHeight(maxHeight, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    SwipePanelTouchListener.this.currentHeight = SwipePanelTouchListener.this.layoutParams.height;
                    expanded = true;
                    scrollDown = false;
                }
            });
        } else if (movingUp && currentHeight <= peekHeight + 50) {
            animatePanelHeight(peekHeight, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    SwipePanelTouchListener.this.currentHeight = SwipePanelTouchListener.this.layoutParams.height;
                    scrollDown = false;
                }
            });
        } else if (!movingUp && currentHeight > peekHeight) {
            animatePanelHeight(peekHeight, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    SwipePanelTouchListener.this.currentHeight = SwipePanelTouchListener.this.layoutParams.height;
                    scrollDown = false;
                }
            });
        }

        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A tap is left unconsumed, so the list or title still receives it as a click.
        if (gestureDetector.onTouchEvent(event)) {
            return false;
        }

        boolean isListView = view instanceof ListView;
        // While the panel is expanded, a list that is scrolled away from its top, or is being
        // scrolled, keeps the gesture.
        if ((scrollDown || !isListAtTop()) && isListView && expanded) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchActive = true;
                lastTouchY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                touchActive = false;
                return onDragRelease(view, event);
            case MotionEvent.ACTION_MOVE:
                if (!touchActive) {
                    return false;
                }
                // At exactly full height the panel drops by 1 px and the event is left unconsumed.
                // The next move can then reach onDragMove because the height is no longer
                // maxHeight.
                if (layoutParams.height == maxHeight) {
                    layoutParams.height = layoutParams.height - 1;
                    panel.setLayoutParams(layoutParams);
                    panel.setTranslationY(maxHeight - layoutParams.height);
                    return false;
                }
                return onDragMove(view, event);
            // Any other action is consumed without changing state.
            default:
                return true;
        }
    }
}
