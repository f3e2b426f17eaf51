/*
 * Robolectric shadow of PhraseSpotterJniImpl's native methods: Create keeps a Spotter under a
 * handle, and Prepare loads the model lines, trimmed and lower-cased, or reports error 2. Start
 * begins a VoiceSample only once phrases are loaded and none is running, and Stop ends and drops
 * it. The adapter's callbacks are invoked by reflection.
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import ru.yandex.speechkit.Error;

/**
 * Stand-in for the native half of PhraseSpotterJniImpl (test code only): the model file holds the
 * phrases, one per line; while started it listens to the audio source and, at each pause after speech,
 * reports the first phrase whose words the tones spell (ToneCodec), with its index.
 */
@Implements(PhraseSpotterJniImpl.class)
public class ShadowPhraseSpotterJniImpl {

    static class Spotter implements VoiceSample.Events {
        final long source;
        final PhraseSpotterListenerJniAdapter listener;
        final String modelPath;
        List<String> phrases;
        VoiceSample sample;

        Spotter(long source, PhraseSpotterListenerJniAdapter listener, String modelPath) {
            this.source = source;
            this.listener = listener;
            this.modelPath = modelPath;
        }

        void call(String method, ClassParameter<?>... parameters) {
            ReflectionHelpers.callInstanceMethod(listener, method, parameters);
        }

        @Override
        public void started() {
            call("onPhraseSpotterStartedInternal");
        }

        @Override
        public void heard(VoiceSample sample) {
            if (!sample.speechThenSilence(0.15))
                return;
            String text = " " + ToneCodec.decode(sample.take(), sample.sampleRate) + " ";
            for (int i = 0; i < phrases.size(); i++)
                if (text.contains(" " + phrases.get(i) + " ")) {
                    call("onPhraseSpottedInternal", ClassParameter.from(String.class, phrases.get(i)), ClassParameter.from(int.class, i));
                    return;
                }
        }

        @Override
        public void ended(byte[] pcm, int sampleRate, Error error) {
            if (error != null)
                call("onPhraseSpotterErrorInternal", ClassParameter.from(Error.class, error));
        }
    }

    @Implementation
    protected long native_Create(long audioSourceHandle, long listenerBindingHandle, String modelPath, boolean logging) {
        return NativeHandles.put(new Spotter(audioSourceHandle, NativeHandles.get(listenerBindingHandle), modelPath));
    }

    @Implementation
    protected void native_Destroy(long nativeHandle) {
        NativeHandles.remove(nativeHandle);
    }

    @Implementation
    protected void native_Prepare(long nativeHandle) {
        Spotter spotter = NativeHandles.get(nativeHandle);
        try {
            List<String> phrases = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(spotter.modelPath)))
                phrases.add(line.trim().toLowerCase());
            spotter.phrases = phrases;
        } catch (Exception e) {
            spotter.ended(null, 0, new Error(2, "Cannot read the phrase spotter model " + spotter.modelPath));
        }
    }

    @Implementation
    protected void native_Start(long nativeHandle) {
        Spotter spotter = NativeHandles.get(nativeHandle);
        if (spotter.phrases == null || spotter.sample != null)
            return;
        spotter.sample = new VoiceSample(spotter.source, spotter, false);
        spotter.sample.listen();
    }

    @Implementation
    protected void native_Stop(long nativeHandle) {
        Spotter spotter = NativeHandles.get(nativeHandle);
        if (spotter != null && spotter.sample != null) {
            spotter.sample.end(false, null);
            spotter.sample = null;
        }
    }
}
