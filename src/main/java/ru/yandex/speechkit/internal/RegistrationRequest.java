/*
 * Public registration request that builds its audio source adapter, listener binding and native
 * request in the constructor, then forwards cancel, start and stopRecording to the native request.
 * Each forwarding method first copies the field into a local. A concurrent destroy that clears the
 * field then cannot cause a null dereference between the check and the call, and after destroy all
 * of these methods do nothing.
 */
package ru.yandex.speechkit.internal;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.AudioSource;
import ru.yandex.speechkit.SpeechMarker;
import ru.yandex.speechkit.UniProxySession;
import ru.yandex.speechkit.VocalizerListener;

public class RegistrationRequest implements SpeechMarker {
    private RegistrationRequestJniImpl registerRequestJni;
    private AudioSourceJniAdapter audioSourceAdapter;

    public RegistrationRequest(UniProxySession vocalizerSession,
                           AudioSource audioSource,
                           VocalizerListener listener,
                           String previousId,
                           String previousNumber) {
        // The listener sees this request only through a weak reference; previousId and
        // previousNumber fill the native request's two string parameters in that order.
        registerRequestJni = new RegistrationRequestJniImpl(vocalizerSession,
                audioSourceAdapter = new AudioSourceJniAdapter(audioSource),
                new RegistrationListenerJniAdapter(listener, new WeakReference<SpeechMarker>(this)),
                previousId,
                previousNumber);
    }

    /**
     * Cancels the current request.
     */
    public void cancel() {
        RegistrationRequestJniImpl registerRequestJni = this.registerRequestJni;
        if (registerRequestJni != null) {
            registerRequestJni.cancel();
        }
    }

    /**
     * Destroys native part of object. Later calls on this object do nothing.
     */
    public synchronized void destroy() {
        RegistrationRequestJniImpl registerRequestJni = this.registerRequestJni;
        if (registerRequestJni != null) {
            registerRequestJni.destroy();
            this.registerRequestJni = null;
            // Destroying the JNI request also destroys the listener binding, so only the audio
            // source adapter is left to release here.
            audioSourceAdapter.destroy();
        }
    }

    public void start() {
        RegistrationRequestJniImpl registerRequestJni = this.registerRequestJni;
        if (registerRequestJni != null) {
            registerRequestJni.start();
        }
    }

    public void stopRecording() {
        RegistrationRequestJniImpl registerRequestJni = this.registerRequestJni;
        if (registerRequestJni != null) {
            registerRequestJni.stopRecording();
        }
    }
}
