/*
 * Builds the online recognizer for the recognition fragment from a SpeechConfig, taking the
 * language plus either the grammar or the model, then copying the antimat, punctuation and
 * biometry flags from the config.
 */
package ru.yandex.speechkit.gui;

import android.text.TextUtils;

import app.config.SpeechConfig;
import ru.yandex.speechkit.OnlineRecognizer;
import ru.yandex.speechkit.Recognizer;

public final class RecognizerFragment extends RecognitionFragment {
    @Override
    protected Recognizer createRecognizer(final SpeechConfig speechConfig) {
        OnlineRecognizer.Builder builder;
        // TextUtils.isEmpty treats null and empty alike. A non-empty grammar replaces the model as
        // the builder's second argument.
        if (!TextUtils.isEmpty(speechConfig.getGrammar())) {
            builder = new OnlineRecognizer.Builder(speechConfig.getLanguage(), speechConfig.getGrammar(), new RecognizerListener());
        } else {
            builder = new OnlineRecognizer.Builder(speechConfig.getLanguage(), speechConfig.getModel(), new RecognizerListener());
        }
        // These flags are applied to whichever builder was chosen, so grammar and model
        // recognizers get the same options.
        builder.setDisableAntimat(speechConfig.isAntimatDisabled())
            .setEnablePunctuation(speechConfig.isPunctuationEnabled())
            .setRequestBiometry(speechConfig.isBiometryRequested());
        return builder.build();
    }
}
