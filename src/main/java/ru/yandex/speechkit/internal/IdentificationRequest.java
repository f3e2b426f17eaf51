/*
 * Public identification request that wires an audio source and a listener to a native request and
 * forwards start, stopRecording and cancel to it. The constructor wraps the audio source in an
 * AudioSourceJniAdapter and the listener in an IdentificationListenerJniAdapter that refers back
 * to this object weakly, so the listener's reference alone does not keep the request reachable.
 * Once destroy has run the JNI object field is null, and every later call becomes a no-op.
 */
package ru.yandex.speechkit.internal;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.AudioSource;
import ru.yandex.speechkit.SpeechMarker;
import ru.yandex.speechkit.SynthesizerListener2;
import ru.yandex.speechkit.UniProxySession;

public class IdentificationRequest implements SpeechMarker {
    private IdentificationRequestJniImpl identificationRequestJni;
    private AudioSourceJniAdapter audioSourceAdapter;

    public IdentificationRequest(final UniProxySession uniProxySession, final AudioSource audioSource, final SynthesizerListener2 synthesizerListener, final String jsonGrammar) {
        identificationRequestJni = new IdentificationRequestJniImpl(
                uniProxySession,
                audioSourceAdapter = new AudioSourceJniAdapter(audioSource),
                new IdentificationListenerJniAdapter(synthesizerListener, new WeakReference<SpeechMarker>(this)),
                jsonGrammar
                );
    }

    public void cancel() {
        // Copying the field into a local keeps the null check and the call on the same object even
        // if destroy clears the field on another thread in between.
        final IdentificationRequestJniImpl identificationRequestJni = this.identificationRequestJni;
        if (identificationRequestJni != null) {
            identificationRequestJni.cancel();
        }
    }

    public synchronized void destroy() {
        final IdentificationRequestJniImpl identificationRequestJni = this.identificationRequestJni;
        if (identificationRequestJni != null) {
            identificationRequestJni.destroy();
            this.identificationRequestJni = null;
            // The audio source adapter is released only after the native request that was created
            // with its handle.
            audioSourceAdapter.destroy();
        }
    }

    public void start() {
        final IdentificationRequestJniImpl identificationRequestJni = this.identificationRequestJni;
        if (identificationRequestJni != null) {
            identificationRequestJni.start();
        }
    }

    public void stopRecording() {
        final IdentificationRequestJniImpl identificationRequestJni = this.identificationRequestJni;
        if (identificationRequestJni != null) {
            identificationRequestJni.stopRecording();
        }
    }
}
