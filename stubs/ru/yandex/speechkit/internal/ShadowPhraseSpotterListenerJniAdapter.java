package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native half of PhraseSpotterListenerJniAdapter (test code only): the binding's
 * handle leads the native spotter to the adapter, whose callbacks it calls.
 */
@Implements(PhraseSpotterListenerJniAdapter.class)
public class ShadowPhraseSpotterListenerJniAdapter {
    @RealObject
    PhraseSpotterListenerJniAdapter adapter;

    @Implementation
    protected long native_listenerBindingCreate() {
        return NativeHandles.put(adapter);
    }

    @Implementation
    protected void native_listenerBindingDestroy(long nativeHandle) {
        NativeHandles.remove(nativeHandle);
    }
}
