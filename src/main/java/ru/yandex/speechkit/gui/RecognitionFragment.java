/*
 * Runs one speech recognition session. A recognizer is created and prepared in onCreate, recording
 * starts once the view is built and RECORD_AUDIO is granted, and the screen moves through four
 * states as RecognizerListener callbacks arrive. Listening started shows the wave (SPEAK), speech
 * started shows the circle and result text (PARTIAL_RESULT), and an empty start turns into
 * WAIT_SECOND after 200 ms. When recording stops or recognition finishes, the circle animation is
 * finished and the final hypotheses are delivered: one goes straight to the activity and several
 * may open HypothesesFragment. An error opens ErrorFragment instead. Subclasses supply the
 * recognizer through createRecognizer.
 */
package ru.yandex.speechkit.gui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.config.SpeechConfig;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import ru.yandex.speechkit.ActivityLayoutIds;
import ru.yandex.speechkit.AudioProcessingMode;
import ru.yandex.speechkit.DimensionIds;
import ru.yandex.speechkit.EchoCancellingAudioSource;
import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.MutingAudioSource;
import ru.yandex.speechkit.Recognition;
import ru.yandex.speechkit.RecognitionHypothesis;
import ru.yandex.speechkit.Recognizer;
import ru.yandex.speechkit.SoundBuffer;
import ru.yandex.speechkit.Track;
import ru.yandex.speechkit.ViewIdentifiers;
import ru.yandex.speechkit.internal.SKLog;
import app.sound.SoundPlayer;

/**
 * Контролирует состояния экрана: пустой экран, ожидание речи пользователя,
 * пользователь говорит в микрофон и промежуточный результат распознавания
 */
abstract class RecognitionFragment extends Fragment {
    /**
     * Taken from RecognizerFragment, the class the factories create. ErrorFragment passes it to
     * FragmentHelper when it starts a new session.
     */
    static final String RECOGNITION_FRAGMENT_TAG =
            RecognizerFragment.class.getCanonicalName();
    protected EchoCancellingAudioSource echoCancelingSource;
    protected MutingAudioSource mutingSource;
    private WaveTextView waveView;
    private CircleViewAnimator circleController;
    private TextView statusView;
    private AutoResizeTextView resultView;
    /**
     * Starts as WAIT_SECOND, and setState ignores an unchanged state, so a first request for
     * WAIT_SECOND leaves the inflated layout's visibility as it is.
     */
    private ScreenState state = ScreenState.WAIT_SECOND;
    /**
     * Created in onCreate, and created again in startRecognition after a finished or failed
     * session has cleared it.
     */
    private Recognizer recognizer;
    /**
     * Latest interim result, read in onRecognitionFinished to get the final hypotheses.
     */
    private Recognition lastRecognition;
    private PulseAnimator hintController;

    /**
     * When true, the listener destroys the recognizer on finish or error. onCreate resets it to
     * false.
     */
    protected boolean destroyRecognizerOnDone = false;

    private boolean startsWithEmptyScreen() {
        Bundle args = getArguments();
        // False without arguments or without the key, so newInstance() starts in WAIT_SECOND.
        return args != null && args.getBoolean("START_WITH_EMPTY_SCREEN_BUNDLE_KEY");
    }

    private boolean shouldMuteAudio() {
        return false;
    }

    static RecognizerFragment newInstance() {
        return new RecognizerFragment();
    }

    static RecognizerFragment newInstanceWithEmptyScreen(boolean startWithEmptyScreen) {
        RecognizerFragment fragment = new RecognizerFragment();
        Bundle args = new Bundle();
        args.putBoolean("START_WITH_EMPTY_SCREEN_BUNDLE_KEY", startWithEmptyScreen);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called in onCreate, and from startRecognition when no recognizer is held.
     */
    protected abstract Recognizer createRecognizer(SpeechConfig config);

    private void setResultText(String text) {
        if (resultView != null) {
            resultView.setText(text);
        }
    }

    /**
     * Every show method returns early once onDestroyView has cleared the views, so late callbacks
     * and delayed runnables change nothing.
     */
    private void showWaitScreen() {
        if (statusView == null || waveView == null
                || circleController == null || resultView == null) {
            return;
        }

        statusView.setVisibility(View.VISIBLE);
        waveView.setVisibility(View.GONE);
        circleController.setViewVisibility(View.GONE);
        resultView.setVisibility(View.GONE);
    }

    private void startHintAnimation() {
        if (hintController != null) {
            LifecycleTracker.trackStartHintAnimation();
            hintController.startPulse();
        }
    }

    /**
     * Returns without recording when the fragment is detached or when RECORD_AUDIO is not granted.
     * In the second case the activity is told through failWithPermissionDenied.
     */
    private void startRecognition() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            getRecognizerActivity().failWithPermissionDenied();
            return;
        }

        if (recognizer == null) {
            recognizer = createRecognizer(SpeechConfig.getInstance());
        }

        LifecycleTracker.trackStartRecording();
        recognizer.startRecording();
    }

    private void stopHintAnimation() {
        if (hintController != null) {
            hintController.stopPulse();
        }
    }

    /**
     * Each show method runs only on a real transition; asking for the current state again does
     * nothing.
     */
    private void setState(ScreenState state) {
        if (this.state == state) {
            return;
        }
        this.state = state;

        switch (state) {
            case EMPTY_SCREEN:
                showEmptyScreen();
                break;
            case WAIT_SECOND:
                showWaitScreen();
                break;
            case SPEAK:
                showSpeakScreen();
                break;
            case PARTIAL_RESULT:
                showPartialResult();
                break;
        }
    }

    /**
     * Each call builds a listener with its own flag. There is no branch for larger sizes, so the
     * padding stays once it is applied.
     */
    private AutoResizeTextView.OnTextResizeListener createTextSizeListener() {
        return new AutoResizeTextView.OnTextResizeListener() {
            // Отступы меняются один раз, когда текст становится мельче минимального размера
            private boolean paddingApplied;

            @Override
            public void onTextResized(TextView textView, float oldSize, float newSize) {
                // Resizes that arrive after onDestroyView find no view and are ignored.
                if (resultView == null) {
                    return;
                }
                Resources resources = getResources();
                if (newSize < resources.getDimensionPixelSize(DimensionIds.MIN_TEXT_SIZE)) {
                    if (paddingApplied) {
                        return;
                    }
                    paddingApplied = true;
                    int padding = resources.getDimensionPixelOffset(DimensionIds.PADDING);
                    resultView.setPadding(padding, padding, padding, padding);
                }
            }
        };
    }

    private int computePanelHeight(int screenHeight) {
        // Панель занимает 2/3 экрана
        return screenHeight * 2 / 3;
    }

    private void showEmptyScreen() {
        if (statusView == null || waveView == null
                || circleController == null || resultView == null) {
            return;
        }

        statusView.setVisibility(View.GONE);
        waveView.setVisibility(View.GONE);
        circleController.setViewVisibility(View.GONE);
        resultView.setVisibility(View.GONE);
        // The Handler uses the calling thread's looper. After 200 ms the screen moves to
        // WAIT_SECOND only if nothing changed the state meanwhile, so an earlier switch to SPEAK
        // is not overwritten.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == ScreenState.EMPTY_SCREEN) {
                    setState(ScreenState.WAIT_SECOND);
                }
            }
        }, 200);
    }

    private void showPartialResult() {
        if (statusView == null || waveView == null
                || circleController == null || resultView == null) {
            return;
        }

        statusView.setVisibility(View.GONE);
        waveView.setVisibility(View.GONE);
        circleController.setViewVisibility(View.VISIBLE);
        resultView.setVisibility(View.VISIBLE);
    }

    private void showSpeakScreen() {
        if (statusView == null || waveView == null
                || circleController == null || resultView == null) {
            return;
        }

        LifecycleTracker.trackSpeakScreen();
        statusView.setVisibility(View.GONE);
        waveView.setVisibility(View.VISIBLE);
        circleController.setViewVisibility(View.GONE);
        resultView.setVisibility(View.GONE);
    }

    void updateLayout() {
        if (resultView == null || circleController == null) {
            return;
        }

        // Panel height, text padding and circle size all derive from this one screen height.
        int height = LayoutMetrics.getScreenHeight(getActivity());

        // Растягиваем панель до 2/3 экрана
        resultView.getLayoutParams().height = computePanelHeight(height);
        // Changing the height in the existing LayoutParams takes effect only after a new layout
        // pass, which this requests.
        resultView.requestLayout();

        // Сдвигаем текст чуть ниже
        Resources res = getResources();
        int padding = res.getDimensionPixelOffset(DimensionIds.PADDING);
        // Top padding leaves room above the text. With PADDING 16, MIN_TEXT_SIZE 20 and
        // EXTRA_TOP_SPACING 8 it is 44, while the bottom padding is 0.
        int verticalPadding = res.getDimensionPixelOffset(DimensionIds.MIN_TEXT_SIZE) + padding
                + res.getDimensionPixelOffset(DimensionIds.EXTRA_TOP_SPACING);
        resultView.setPadding(
                padding,
                verticalPadding,
                padding,
                0
        );

        int circleSize = LayoutMetrics.computeCircleSize(height);
        circleController.setMaxHeight(circleSize);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyRecognizerOnDone = false;
        // The recognizer is prepared here, before any view exists, and startRecognition reuses it
        // from onCreateView.
        recognizer = createRecognizer(SpeechConfig.getInstance());
        recognizer.prepare();
        // Because destroyRecognizerOnDone was just set to false, sound is always enabled here.
        SpeechConfig.getInstance().setSoundEnabled(!destroyRecognizerOnDone);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                ActivityLayoutIds.RECOGNITION_LAYOUT,
                container,
                false
        );
        statusView = view.findViewById(ViewIdentifiers.STATUS_VIEW);
        waveView = view.findViewById(ViewIdentifiers.WAVE_VIEW);
        resultView = view.findViewById(ViewIdentifiers.RESULT_VIEW);
        // The maximum is the text size from the layout, so resizing can only shrink the text.
        resultView.setMaxTextSize(resultView.getTextSize());
        // Минимум это половина от исходного размера
        resultView.setMinTextSize(resultView.getTextSize() / 2);
        resultView.setOnResizeListener(createTextSizeListener());

        circleController = new CircleViewAnimator(
                view.findViewById(ViewIdentifiers.CIRCLE_VIEW)
        );
        hintController = new PulseAnimator(resultView);

        // The initial state is shown before recording starts, and the panel sizes are applied
        // after that.
        setState(
                startsWithEmptyScreen() ? ScreenState.EMPTY_SCREEN : ScreenState.WAIT_SECOND
        );
        startRecognition();
        updateLayout();
        // Tapping the container now stops recording instead of retrying, replacing any listener
        // ErrorFragment set on the same container.
        getRecognizerActivity().getContainer().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LifecycleTracker.trackCancelClick();
                if (recognizer != null) {
                    recognizer.stopRecording();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        statusView = null;
        // The wave animation is stopped before its reference is dropped. With all views null,
        // later callbacks change nothing on screen.
        if (waveView != null) {
            waveView.stopWave();
        }
        waveView = null;

        resultView = null;
        circleController = null;
        hintController = null;
    }

    /**
     * Repeated calls do nothing, because the reference is cleared after destroy.
     */
    public void destroyRecognizer() {
        SKLog.logMethod();
        if (recognizer != null) {
            SKLog.d("currentRecognizer != null");
            recognizer.destroy();
            recognizer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SKLog.logMethod();
        // Only the hint pulse stops here; the recognizer is not stopped.
        stopHintAnimation();
    }

    protected RecognizerActivity getRecognizerActivity() {
        return (RecognizerActivity) getActivity();
    }

    /**
     * Состояние экрана при распознавании
     */
    private enum ScreenState {
        EMPTY_SCREEN,
        WAIT_SECOND,
        SPEAK,
        PARTIAL_RESULT
    }

    /**
     * Колбеки распознавателя
     */
    protected class RecognizerListener implements ru.yandex.speechkit.RecognizerListener {
        /**
         * Both settings are read once when the listener is built, so later config changes do not
         * affect a running session.
         */
        private final boolean showPartialText = SpeechConfig.getInstance().isPartialEnabled();
        private final boolean offerAlternatives = SpeechConfig.getInstance().isHypothesesShown();
        /**
         * hypotheses is filled in onRecognitionFinished and animationDone is set by the circle
         * animation's end callback. The two can happen in either order.
         */
        private RecognitionHypothesis[] hypotheses;
        private boolean animationDone;

        @Override
        public void onTrack(Recognizer recognizer, Track track) {
        }

        @Override
        public void onRecognition(Recognizer recognizer, Recognition recognition, boolean recognitionFinished) {
            LifecycleTracker.trackRecognition();
            RecognizerActivity activity = getRecognizerActivity();
            // Nothing is recorded once the activity is gone or finishing, not even
            // lastRecognition.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.setRecognition(recognition);
            String result = recognition.getBestResultText();
            SKLog.logMethod(result);

            // An empty interim result leaves the previous text on screen.
            if (showPartialText && !TextUtils.isEmpty(result)) {
                setResultText(result);
            }
            lastRecognition = recognition;
        }

        @Override
        public void onPowerUpdate(Recognizer recognizer, float power) {
            Activity activity = getRecognizerActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Clamps to 0..1: 1.4 becomes 1.0 and -0.3 becomes 0.0.
            power = Math.max(Math.min(power, 1.0f), 0.0f);

            if (power >= -1 && circleController != null) {
                circleController.updateLevel(power);
            }
        }

        @Override
        public void onRecognitionFinished(Recognizer recognizer) {
            SKLog.logMethod();
            // Destroy runs before the activity check, so it happens even when the activity is
            // finishing.
            if (destroyRecognizerOnDone) {
                recognizer.destroy();
            }

            LifecycleTracker.trackRecognitionFinished();
            stopHintAnimation();
            RecognizerActivity activity = getRecognizerActivity();
            // Tracking and stopping the hint come before this check, so they run even when the
            // activity is gone.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Without any interim result, hypotheses stay null, and deliverResults logs empty
            // results and returns.
            if (lastRecognition != null) {
                activity.setRecognition(lastRecognition);
                hypotheses = lastRecognition.getHypotheses();
            }
            // If the circle animation has already ended, results go out now; otherwise they go out
            // from its end callback.
            if (animationDone) {
                deliverResults();
            } else {
                awaitCircleAnimation();
            }
            // Cleared only while the activity is alive, so the next startRecognition creates a new
            // recognizer.
            RecognitionFragment.this.recognizer = null;
        }

        @Override
        public void onSpeechEnded(Recognizer recognizer) {
            SKLog.logMethod();
            LifecycleTracker.trackListeningFinished();
        }

        @Override
        public void onRecognizerError(Recognizer recognizer, Error error) {
            SKLog.logMethod(error.toString());
            if (destroyRecognizerOnDone) {
                recognizer.destroy();
            }

            LifecycleTracker.trackRecognizerError();
            // Tracking happens even when the activity is gone. Clearing the recognizer and showing
            // the error screen happen only while it is alive.
            Activity activity = getRecognizerActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The failed recognizer is released from this fragment and an ErrorFragment carrying
            // the error is added. Its retry starts a fresh session.
            RecognitionFragment.this.recognizer = null;
            FragmentHelper.addFragmentSafely(
                    getActivity(),
                    ErrorFragment.newInstance(error),
                    ErrorFragment.ERROR_FRAGMENT_TAG
            );
        }

        @Override
        public void onRecordingStopped(Recognizer recognizer) {
            SKLog.logMethod();
            // While the final result is awaited, the result text pulses and the circle animation
            // is asked to finish.
            startHintAnimation();
            awaitCircleAnimation();
        }

        @Override
        public void onListeningStarted(Recognizer recognizer) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            // No start sound plays while the panel is closing.
            if (getRecognizerActivity().isClosing()) {
                SKLog.d("RecognizerDialogActivity.isCanceled. Skip play start sound");
                return;
            }
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The sound plays only when the music stream volume is not zero and sound is enabled.
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0
                    && SpeechConfig.getInstance().isSoundEnabled()) {
                SKLog.d("Play sound");

                SoundBuffer soundBuffer = getRecognizerActivity().getSounds().getStartSound();

                if (shouldMuteAudio()) {
                    // Источник приглушения не задан
                    throw new NullPointerException();
                }
                if (AudioProcessingMode.TERTIARY.equals(SpeechConfig.getInstance().getAudioProcessingMode())) {
                    EchoCancellingAudioSource source = echoCancelingSource;
                }

                LifecycleTracker.trackPlayStartSound();
                SoundPlayer.PlaybackListener listener = null;
                if (shouldMuteAudio()) {
                    listener = new WeakPlaybackListener(new WeakReference<>(this));
                }
                SoundPlayer.getInstance().playWithListener(soundBuffer, listener);
            }
            // SPEAK is reached even when no sound plays, but not when the fragment is detached or
            // the activity is closing.
            setState(ScreenState.SPEAK);
        }

        @Override
        public void onSpeechStarted(Recognizer recognizer) {
            SKLog.logMethod();
            LifecycleTracker.trackPartialResult();
            Activity activity = getRecognizerActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Switches to PARTIAL_RESULT, which shows the circle and the result text.
            setState(ScreenState.PARTIAL_RESULT);
        }

        /**
         * Example: three hypotheses that fit on screen, with alternatives enabled, open
         * HypothesesFragment with their normalized texts in order. A single hypothesis, disabled
         * alternatives or too many lines report the first normalized text directly.
         */
        private void deliverResults() {
            RecognizerActivity activity = getRecognizerActivity();
            if (activity == null) {
                return;
            }
            if (hypotheses == null || hypotheses.length == 0) {
                SKLog.e("Recognizer have sent onRecognitionDone with empty results");
                return;
            }
            if (hypotheses.length == 1 || !offerAlternatives
                    || HypothesisTextUtils.hasTooManyLines(activity, hypotheses)) {
                activity.reportResult(hypotheses[0].getNormalized());
            } else {
                List<String> alternatives = new ArrayList<>();
                for (RecognitionHypothesis hypo : hypotheses) {
                    alternatives.add(hypo.getNormalized());
                }
                FragmentHelper.addFragmentSafely(getActivity(),
                        HypothesesFragment.newInstance(alternatives.toArray(new String[alternatives.size()])),
                        HypothesesFragment.TAG
                );
                LifecycleTracker.trackAlternatives(alternatives);
            }
        }

        private void awaitCircleAnimation() {
            // Without a circle controller, as after onDestroyView, no callback is registered and
            // animationDone stays false.
            if (circleController != null) {
                circleController.finish(
                        new CircleViewAnimator.AnimationEndCallback() {
                            @Override
                            public void onFinished() {
                                animationDone = true;
                                deliverResults();
                            }
                        }
                );
            }
        }

        private void muteAudioSources() {
            if (shouldMuteAudio()) {
                // Источник приглушения не задан
                throw new NullPointerException();
            }
            if (AudioProcessingMode.TERTIARY.equals(SpeechConfig.getInstance().getAudioProcessingMode())) {
                EchoCancellingAudioSource source = echoCancelingSource;
            }
        }
    }

    /**
     * Holds the listener through a weak reference, so pending playback does not keep it reachable.
     * When playback ends it tracks completion, and mutes audio sources only if the listener still
     * exists.
     */
    private static class WeakPlaybackListener implements SoundPlayer.PlaybackListener {

        final WeakReference<RecognizerListener> listenerRef;

        private WeakPlaybackListener(WeakReference<RecognizerListener> listenerRef) {
            this.listenerRef = listenerRef;
        }

        @Override
        public void onDone() {
            LifecycleTracker.trackPlaybackDone();
            RecognizerListener listener = listenerRef.get();
            if (listener != null) {
                listener.muteAudioSources();
            }
        }

    }
}
