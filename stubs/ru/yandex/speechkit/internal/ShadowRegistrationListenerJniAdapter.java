package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native half of RegistrationListenerJniAdapter (test code only): the binding's
 * handle leads the native request to the adapter, whose callbacks it calls.
 */
@Implements(RegistrationListenerJniAdapter.class)
public class ShadowRegistrationListenerJniAdapter {
    @RealObject
    RegistrationListenerJniAdapter adapter;

    @Implementation
    protected long native_ListenerBindingCreate() {
        return NativeHandles.put(adapter);
    }

    @Implementation
    protected void native_ListenerBindingDestroy(long nativeHandle) {
        NativeHandles.remove(nativeHandle);
    }
}
