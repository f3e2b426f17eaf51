/*
 * Shows an error screen whose message comes from the Error stored in its arguments, and lets the
 * user retry with the retry button or the activity's container. When an activation model is
 * configured it also builds a phrase spotter. A detected phrase, like a retry, asks FragmentHelper
 * to add a new RecognitionFragment that starts with the empty screen. The spotter is built in
 * onCreateView, started in onResume after the optional error sound, stopped in onStop and on
 * retry, and dropped in onDestroyView.
 */
package ru.yandex.speechkit.gui;

import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import app.config.SpeechConfig;
import androidx.fragment.app.Fragment;
import ru.yandex.speechkit.ActivityLayoutIds;
import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.PhraseSpotter;
import ru.yandex.speechkit.PhraseSpotterListener;
import ru.yandex.speechkit.ViewIdentifiers;
import ru.yandex.speechkit.ViewIds;
import ru.yandex.speechkit.internal.SKLog;
import app.sound.SoundPlayer;

/**
 * Этот экран отображается при возникновении ошибки в процессе разпознавания.
 */
public final class ErrorFragment extends Fragment {
    static final String ERROR_FRAGMENT_TAG = ErrorFragment.class.getCanonicalName();
    PhraseSpotter phraseSpotter;

    /**
     * Maps Error codes to message string ids. SparseIntArray.get returns 0 for an unlisted code,
     * which getErrorMessage treats as no mapping.
     */
    private final SparseIntArray errorMessages = new SparseIntArray() {
        {
            put(7, ViewIds.networkErrorText);
            put(8, ViewIds.networkErrorText);
            put(9, ViewIds.noSpeechErrorText);
            put(4, ViewIds.microphoneErrorText);
        }
    };

    private OnClickListener createRetryListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                LifecycleTracker.trackRetryClick();
                stopPhraseSpotter();
                FragmentHelper.addFragmentSafely(
                        getActivity(),
                        RecognitionFragment.newInstanceWithEmptyScreen(true),
                        RecognitionFragment.RECOGNITION_FRAGMENT_TAG
                );
            }
        };
    }

    /**
     * Fallback order is the code mapping, then the bundle message id, then otherErrorText.
     */
    private String getErrorMessage(Error error) {
        // Example: code 9 gives noSpeechErrorText at once. An unlisted code gives 0, then the
        // bundle id, and when that is also 0, otherErrorText. A null error skips the map entirely.
        int id = 0;
        if (error != null) {
            id = errorMessages.get(error.getCode());
        }
        if (id == 0) {
            id = getMessageStringId();
            if (id == 0) {
                id = ViewIds.otherErrorText;
            }
        }
        return getString(id);
    }

    private int getMessageStringId() {
        int id = 0;
        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 when the key is absent. newInstance never puts this key, so its
            // fragments fall through to otherErrorText for unlisted codes.
            id = args.getInt("MESSAGE_STRING_ID_BUNDLE_KEY");
        }
        return id;
    }

    /**
     * The host must be a RecognizerActivity, otherwise the cast throws.
     */
    private RecognizerActivity getRecognizerActivity() {
        return (RecognizerActivity) getActivity();
    }

    static ErrorFragment newInstance(Error error) {
        Bundle args = new Bundle();
        args.putSerializable("ERROR_BUNDLE_KEY", error);
        ErrorFragment fragment = new ErrorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setKeepScreenOn(boolean keepScreenOn) {
        View v = getView();
        if (v != null) {
            v.setKeepScreenOn(keepScreenOn);
        }
    }

    private void startPhraseSpotter() {
        if (phraseSpotter == null) {
            return;
        }
        // prepare precedes start, and the view is kept on once the spotter runs.
        phraseSpotter.prepare();
        phraseSpotter.start();
        setKeepScreenOn(true);
    }

    private void stopPhraseSpotter() {
        if (phraseSpotter != null) {
            // stop keeps the object, so a later onResume can start it again.
            phraseSpotter.stop();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                ActivityLayoutIds.ERROR_LAYOUT,
                container,
                false
        );
        TextView errorTextView = view.findViewById(ViewIdentifiers.ERROR_TEXT_VIEW);
        Error error = getError();
        errorTextView.setText(getErrorMessage(error));

        String activationModel = SpeechConfig.getInstance().getActivationModel();
        // The spotter exists only with an activation model; otherwise starting and stopping it
        // does nothing.
        if (activationModel != null) {
            PhraseSpotterListener spotterListener = new PhraseSpotterListener() {
                @Override
                public void onStarted(PhraseSpotter phraseSpotter) {
                }

                @Override
                public void onError(PhraseSpotter phraseSpotter, Error error) {
                    // Releasing keep-screen-on lets the device sleep once the spotter has failed.
                    SKLog.logMethod(error.toString());
                    setKeepScreenOn(false);
                }

                @Override
                public void onPhraseDetected(PhraseSpotter phraseSpotter, String phrase, int position) {
                    SKLog.logMethod(phrase, position);
                    // Same hand-over as retry, but without a tracked click or a call to
                    // stopPhraseSpotter first.
                    FragmentHelper.addFragmentSafely(
                            getActivity(),
                            RecognitionFragment.newInstanceWithEmptyScreen(true),
                            RecognitionFragment.RECOGNITION_FRAGMENT_TAG
                    );
                }
            };
            PhraseSpotter.Builder spotterBuilder = new PhraseSpotter.Builder(
                    activationModel, spotterListener
            );
            phraseSpotter = spotterBuilder.build();
        }

        if (error != null) {
            LifecycleTracker.trackErrorShown(error);
        }
        OnClickListener retryListener = createRetryListener();
        view.findViewById(ViewIdentifiers.RETRY_BUTTON).setOnClickListener(retryListener);
        // The container gets the same retry listener, replacing whatever click listener it had,
        // such as the cancel listener set by RecognitionFragment.
        getRecognizerActivity().getContainer().setOnClickListener(retryListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the reference is dropped. The next onCreateView builds a new spotter if a model is
        // configured.
        phraseSpotter = null;
    }

    Error getError() {
        Error e = null;
        Bundle args = getArguments();
        if (args != null) {
            // Returns null when there are no arguments or no stored error. onCreateView then skips
            // both the code map and the error tracking.
            e = (ru.yandex.speechkit.Error) args
                    .getSerializable("ERROR_BUNDLE_KEY");
        }
        return e;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPhraseSpotter();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (SpeechConfig.getInstance().isSoundEnabled()) {
            // The error sound plays on every resume while sound is enabled, not only the first
            // time.
            SoundPlayer.getInstance().play(getRecognizerActivity().getSounds().getErrorSoundBuffer());
        }
        LifecycleTracker.trackErrorResumed();

        startPhraseSpotter();
    }
}
