/*
 * Robolectric shadow of IdentificationRequestJniImpl's native methods: native_Create keeps a
 * Request under a NativeHandles handle that later calls look up, and when its VoiceSample
 * recording ends, the audio is read with ToneCodec and its voiceprint is matched against the
 * registered speakers.
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.yandex.speechkit.Error;

/**
 * Stand-in for the native half of IdentificationRequestJniImpl (test code only): records a sample from
 * the audio source and reports the id of the registered speaker whose voiceprint matches it; "no
 * speech" (error 9) for silence, error 10 when no registered speaker matches.
 */
@Implements(IdentificationRequestJniImpl.class)
public class ShadowIdentificationRequestJniImpl {

    static class Request implements VoiceSample.Events {
        final IdentificationListenerJniAdapter listener;
        final VoiceSample sample;

        Request(long source, IdentificationListenerJniAdapter listener) {
            this.listener = listener;
            this.sample = new VoiceSample(source, this, true);
        }

        @Override
        public void started() {
            listener.onIdentificationStartRecording();
        }

        @Override
        public void ended(byte[] pcm, int sampleRate, Error error) {
            listener.onIdentificationStopRecording();
            String id = null;
            if (error == null && ToneCodec.decode(pcm, sampleRate).isEmpty())
                error = new Error(9, "No speech detected");
            else if (error == null && (id = VoiceSample.identify(VoiceSample.voiceprint(pcm, sampleRate))) == null)
                error = new Error(10, "No registered speaker matches the voice");
            if (error != null)
                listener.onIdentificationErrorInternal(error);
            else
                listener.onIdentificationDoneInternal(id);
        }
    }

    @Implementation
    protected long native_Create(long sessionNativeHandle, long sourceNativeHandle, long listenerNativeHandler, String jsonGrammar) {
        return NativeHandles.put(new Request(sourceNativeHandle, NativeHandles.get(listenerNativeHandler)));
    }

    @Implementation
    protected void native_Start(long nativeHandle) {
        Request request = NativeHandles.get(nativeHandle);
        request.sample.listen();
    }

    @Implementation
    protected void native_StopRecording(long nativeHandle) {
        Request request = NativeHandles.get(nativeHandle);
        request.sample.end(true, null);
    }

    @Implementation
    protected void native_Cancel(long nativeHandle) {
        Request request = NativeHandles.get(nativeHandle);
        if (request != null)
            request.sample.end(false, null);
    }

    @Implementation
    protected void native_Destroy(long nativeHandle) {
        NativeHandles.remove(nativeHandle);
    }
}
