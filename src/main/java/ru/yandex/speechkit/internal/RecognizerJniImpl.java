/*
 * Owns a native recognizer built from an audio source handle, a listener handle, and recognition,
 * voice-activity, long-speech, energy and transport settings. It forwards prepare, startRecording,
 * stopRecording and cancel to that recognizer, logging each call. The constructor converts the
 * language to its string value and a null UniProxySession to handle 0, while the audio source,
 * listener and language must be non-null. Destroying it cancels and frees the native recognizer,
 * then releases the listener adapter that was passed in.
 */
package ru.yandex.speechkit.internal;

import ru.yandex.speechkit.Language;
import ru.yandex.speechkit.Recognizer;
import ru.yandex.speechkit.UniProxySession;

public class RecognizerJniImpl extends NativeHandleHolder implements Recognizer {
    /**
     * Kept only so that destroy can release the listener binding along with the recognizer.
     */
    private final RecognizerListenerJniAdapter listenerJniAdapter;

    /**
     * Native code binds to this method by its exact signature, so adding, removing or reordering a
     * parameter here needs the same change on the native side, and the constructor's call passes
     * values by position in this order.
     */
    protected native long native_Create(
        long audioSourceHandle,
        long listenerHandle,

        String language,
        String model,
        boolean punctuation,
        boolean profanityFilter,
        long vadBeforeSpeechSilenceDuration,
        long vadMaxSpeechDuration,
        long vadAfterSpeechSilenceDuration,
        boolean speechStartPartialResults,
        String topic,
        int sampleRate,
        int audioFormat,
        boolean vadEnabled,
        boolean longSpeechModel,
        long longSpeechPause,
        boolean performIntermediateResultsIfLongSpeech,
        boolean logging,
        boolean useEnergyStats,
        String metadata,
        long uniProxyHandler,
        float powerInterval,
        long startingPause,
        boolean useOpus);

    private native void native_Destroy(final long nativeHandler);
    private native void native_Cancel(final long nativeHandler);
    private native void native_Prepare(final long nativeHandler);
    private native void native_StartRecording(final long nativeHandler);
    private native void native_StopRecording(final long nativeHandler);

    public RecognizerJniImpl(
            final AudioSourceJniAdapter audioSource,
            final RecognizerListenerJniAdapter listener,
            final Language language,
            final String model,
            final boolean punctuation,
            final boolean profanityFilter,
            final long vadBeforeSpeechSilenceDuration,
            final long vadMaxSpeechDuration,
            final long vadAfterSpeechSilenceDuration,
            final boolean speechStartPartialResults,
            final String topic,
            final int sampleRate,
            final int audioFormat,
            final boolean vadEnabled,
            final boolean longSpeechModel,
            final long longSpeechPause,
            final boolean performIntermediateResultsIfLongSpeech,
            final boolean logging,
            final boolean useEnergyStats,
            final String metadata,
            final UniProxySession uniProxySession,
            final float powerInterval,
            final long startingPause,
            final boolean useOpus) {
        this.listenerJniAdapter = listener;

        final long handle = native_Create(
                audioSource.getNativeHandle(),
                listener.getNativeHandle(),

                language.getValue(),
                model,
                punctuation,
                profanityFilter,
                vadBeforeSpeechSilenceDuration,
                vadMaxSpeechDuration,
                vadAfterSpeechSilenceDuration,
                speechStartPartialResults,
                topic,
                sampleRate,
                audioFormat,
                vadEnabled,
                longSpeechModel,
                longSpeechPause,
                performIntermediateResultsIfLongSpeech,
                logging,
                useEnergyStats,
                metadata,
                uniProxySession == null ? 0 : uniProxySession.getNativeHandle(),
                powerInterval,
                startingPause,
                useOpus);

        setNativeHandle(handle);
    }

    @Override
    protected void destroyHandle(final long nativeHandle) {
        native_Cancel(nativeHandle);
        native_Destroy(nativeHandle);
    }

    @Override
    public void destroy() {
        // The recognizer handle is released before the listener binding it was created with;
        // because super.destroy zeroes the handle, a second call skips the recognizer part.
        super.destroy();
        listenerJniAdapter.destroy();
    }

    @Override
    public void prepare() {
        SKLog.logMethod();
        // After destroy, getNativeHandle returns 0, so these forwarding methods then hand 0 to
        // native code.
        native_Prepare(getNativeHandle());
    }

    @Override
    public void startRecording() {
        SKLog.logMethod();
        native_StartRecording(getNativeHandle());
    }

    @Override
    public void stopRecording() {
        SKLog.logMethod();
        native_StopRecording(getNativeHandle());
    }

    public void cancel() {
        SKLog.logMethod();
        // Unlike destroy, cancel leaves the stored handle in place, so a later destroy still frees
        // it.
        native_Cancel(getNativeHandle());
    }
}
