package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native half of RecognizerListenerJniAdapter (test code only): the native listener
 * binding is the adapter itself, kept under its handle, so the native recognizer calls its
 * on...Internal callbacks.
 */
@Implements(RecognizerListenerJniAdapter.class)
public class ShadowRecognizerListenerJniAdapter {
    @RealObject
    RecognizerListenerJniAdapter adapter;

    @Implementation
    protected long native_ListenerBindingCreate() {
        return NativeHandles.put(adapter);
    }

    @Implementation
    protected void native_ListenerBindingDestroy(long handle) {
        NativeHandles.remove(handle);
    }
}
