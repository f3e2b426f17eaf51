package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.yandex.speechkit.Error;

/**
 * Stand-in for the native half of RegistrationRequestJniImpl (test code only): records the speaker's
 * sample from the audio source and registers its voiceprint on the voice server under the request's
 * id (the text argument, else "speaker" and a number); reports start and stop of recording, then done,
 * or "no speech" (error 9) for silence.
 */
@Implements(RegistrationRequestJniImpl.class)
public class ShadowRegistrationRequestJniImpl {

    static class Request implements VoiceSample.Events {
        final RegistrationListenerJniAdapter listener;
        final String id;
        final VoiceSample sample;

        Request(long source, RegistrationListenerJniAdapter listener, String id) {
            this.listener = listener;
            this.id = id;
            this.sample = new VoiceSample(source, this, true);
        }

        @Override
        public void started() {
            listener.onRegistrationStartRecordingInternal();
        }

        @Override
        public void ended(byte[] pcm, int sampleRate, Error error) {
            listener.onRegistrationStopRecordingInternal();
            if (error == null && ToneCodec.decode(pcm, sampleRate).isEmpty())
                error = new Error(9, "No speech detected");
            if (error != null) {
                listener.onRegistrationErrorInternal(error);
            } else {
                VoiceSample.speakers.put(id, VoiceSample.voiceprint(pcm, sampleRate));
                listener.onRegistrationDoneInternal();
            }
        }
    }

    @Implementation
    protected long native_Create(long vocalizerSessionNativeHandle, long audioSourceJniAdapterHandle,
                                 long listenerJniAdapterHandle, String text, String voice) {
        String id = text != null ? text : "speaker" + (VoiceSample.speakers.size() + 1);
        return NativeHandles.put(new Request(audioSourceJniAdapterHandle, NativeHandles.get(listenerJniAdapterHandle), id));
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
