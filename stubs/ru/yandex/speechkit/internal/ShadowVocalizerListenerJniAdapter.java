package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native half of VocalizerListenerJniAdapter (test code only): the binding is the
 * adapter itself, kept in NativeHandles, so the vocalizer stand-in can call its on...Internal methods.
 */
@Implements(VocalizerListenerJniAdapter.class)
public class ShadowVocalizerListenerJniAdapter {
    @RealObject
    VocalizerListenerJniAdapter adapter;

    @Implementation
    protected long native_ListenerBindingCreate() {
        return NativeHandles.put(adapter);
    }

    @Implementation
    protected void native_ListenerBindingDestroy(long handle) {
        NativeHandles.remove(handle);
    }
}
