/*
 * A bottom sheet added over the activity's content view that hosts the recognizer screens. show()
 * attaches the inflated root once, sizes the inner panel to peek height and slides it up while
 * dimming the window. A RecognitionFragment is put in only after that slide ends. A touch-down on
 * the overlay asks RecognizerActivity to finish recognition. Both close methods play their sound
 * if enabled and slide the panel off the bottom. The busy flag rejects further closes until
 * onPanelDismissed is delivered.
 */
package ru.yandex.speechkit.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.config.SpeechConfig;
import ru.yandex.speechkit.ActivityLayoutIds;
import ru.yandex.speechkit.ViewIds;
import app.sound.SoundPlayer;
import androidx.fragment.app.FragmentActivity;

class RecognizerPanel {

    private final FragmentActivity activity;

    /**
     * The root is inflated against the content view to get matching layout params, but it is not
     * attached here; show adds it.
     */
    private final ViewGroup panelRoot;

    private final ViewGroup panel;

    private PanelListener listener;

    private final ViewGroup container;

    /**
     * This is true from the moment a close is accepted until the hide animation has ended.
     */
    private boolean busy;

    RecognizerPanel(FragmentActivity activity, PanelListener listener) {
        this.activity = activity;
        this.listener = listener;

        final LayoutInflater inflater = LayoutInflater.from(activity);
        container = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        panelRoot = (ViewGroup) inflater.inflate(ActivityLayoutIds.recognizerPanel, container, false);
        panel = panelRoot.findViewById(ViewIds.panelContainer);
        panelRoot.findViewById(ViewIds.overlay).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN triggers finishing. Returning false leaves the event
                // unconsumed.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    LifecycleTracker.logTouch();
                    ((RecognizerActivity)(RecognizerPanel.this.activity)).finishRecognition();
                }
                return false;
            }
        });
    }

    /**
     * The dim animates over 25 ms while the slide takes 300 ms, and both start together.
     * endListener sits on the slide only, so it fires once the panel reaches endTranslationY.
     */
    private void runPanelAnimation(float startAlpha, float endAlpha, float startTranslationY, float endTranslationY,
                                   AnimatorListenerAdapter endListener) {
        final ValueAnimator alphaAnimator = ValueAnimator.ofFloat(startAlpha, endAlpha);
        alphaAnimator.setDuration(25);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setDimAmount(activity, (Float) animation.getAnimatedValue());
            }
        });

        final ValueAnimator animator = ValueAnimator.ofFloat(startTranslationY, endTranslationY);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                panel.setTranslationY((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(endListener);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnimator, animator);
        animatorSet.start();
    }

    private void hidePanel(int endValue, AnimatorListenerAdapter animationEndListener) {
        // The slide starts from wherever the panel currently is, including a dragged position, and
        // the dim goes from 0.45 down to 0.
        runPanelAnimation(0.45f, 0,  panel.getTranslationY(), endValue, animationEndListener);
        LifecycleTracker.logHideStart();
    }

    private void showPanel(int peekHeight, int maxHeight, AnimatorListenerAdapter animationEndListener) {
        // The panel starts at translationY maxHeight and ends at maxHeight - peekHeight. For
        // example, a screen of 1920 and a peek of 700 end at 1220, leaving 700 px of panel in
        // view.
        runPanelAnimation(0, 0.45f, maxHeight, maxHeight - peekHeight, animationEndListener);
        LifecycleTracker.logShowStart();
    }

    /**
     * Here panel is the parameter, the outer root being added. this.panel is the inner container
     * that receives the height, the drag listener and focus.
     */
    private void attachPanel(View panel) {
        container.addView(panel);
        final int maxHeight = LayoutMetrics.getScreenHeight(activity);
        final int peekHeight = LayoutMetrics.getPeekHeight(activity);
        setPanelHeight(peekHeight);
        showPanel(peekHeight, maxHeight, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                LifecycleTracker.logShowEnd();
                // The recognition fragment is added only after the slide-in has finished.
                FragmentHelper.addFragmentSafely(activity, RecognitionFragment.newInstance(), RecognitionFragment.RECOGNITION_FRAGMENT_TAG);
            }
        });
        this.panel.setOnTouchListener(DragTouchListener.create((RecognizerActivity) activity, this.panel, maxHeight, peekHeight));
        this.panel.requestFocus();
    }

    /**
     * The panel ends at translationY equal to the screen height. busy is cleared before the
     * listener is called.
     */
    private void dismiss() {
        busy = true;
        int endValue = LayoutMetrics.getScreenHeight(activity);
        hidePanel(endValue, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                LifecycleTracker.logHideEnd();
                busy = false;
                listener.onPanelDismissed(RecognizerPanel.this);
            }
        });
    }

    private void setPanelHeight(int height) {
        // Top gravity makes translationY the offset of the panel's top from the content top, which
        // the show, hide and refresh code all rely on.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutMetrics.getPanelWidth(activity), height);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        panel.setLayoutParams(params);
    }

    private boolean isAttached() {
        // The panel counts as attached when the overlay view can be found under the content view.
        return container.findViewById(ViewIds.overlay) != null;
    }

    private static void setDimAmount(Activity activity, float alpha) {
        final Window window = activity.getWindow();
        final WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = alpha;
        window.setAttributes(windowParams);
    }

    void closeWithCancelSound() {
        // The call is ignored before show. While busy, a second close is dropped, so the sound
        // plays once.
        if (!isAttached()) {
            return;
        }

        if (!busy) {
            busy = true;

            if (SpeechConfig.getInstance().isSoundEnabled()) {
                SoundPlayer.getInstance().play(((RecognizerActivity) activity).getSounds().getCancelSound());
            }
            dismiss();
        }
    }

    void closeWithFinishSound() {
        if (!isAttached()) {
            return;
        }

        if (!busy) {
            busy = true;

            if (SpeechConfig.getInstance().isSoundEnabled()) {
                SoundPlayer.getInstance().play(((RecognizerActivity)activity).getSounds().getFinishSound());
            }
            // The two closes differ only in the sound played; both dismiss the panel.
            dismiss();
        }
    }

    ViewGroup getPanelView() {
        return panel;
    }

    boolean isBusy() {
        return busy;
    }

    /**
     * Reapplies the screen-dependent sizes without animation: a new drag listener with the current
     * bounds, peek height, and the resting translation maxHeight - peekHeight.
     */
    void refreshLayout() {
        if (!isAttached()) {
            return;
        }

        int maxHeight = LayoutMetrics.getScreenHeight(activity);
        int peekHeight = LayoutMetrics.getPeekHeight(activity);
        this.panel.setOnTouchListener(DragTouchListener.create((RecognizerActivity) activity, this.panel, maxHeight, peekHeight));
        setPanelHeight(peekHeight);
        this.panel.setTranslationY(maxHeight - peekHeight);
        this.panel.requestFocus();
    }

    void show() {
        // This guard prevents a second addView of panelRoot, which would fail because the view
        // already has a parent.
        if (isAttached()) {
            return;
        }

        attachPanel(panelRoot);
    }
}
