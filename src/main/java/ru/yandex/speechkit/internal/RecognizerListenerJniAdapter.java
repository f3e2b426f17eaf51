/*
 * Binds a recognizer listener, through the base adapter, to a native listener binding that is
 * created in the constructor and kept in an inner holder. destroy releases the binding, and
 * finalization does so as a fallback.
 */
package ru.yandex.speechkit.internal;

import java.lang.ref.WeakReference;

import ru.yandex.speechkit.Recognizer;
import ru.yandex.speechkit.RecognizerListener;

public final class RecognizerListenerJniAdapter extends RecognizerListenerAdapter {

    public RecognizerListenerJniAdapter(RecognizerListener listener, WeakReference<Recognizer> recognizerRef) {
        super(listener, recognizerRef);
        // The holder field is initialized after super() returns and before this line runs, so it
        // is already non-null here even though it is declared below.
        nativeHandleHolder.setNativeHandle(native_ListenerBindingCreate());
    }

    private final NativeHandleHolder nativeHandleHolder = new NativeHandleHolder() {

        @Override
        protected void destroyHandle(long handle) {
            native_ListenerBindingDestroy(handle);
        }

    };

    private native long native_ListenerBindingCreate();

    private native void native_ListenerBindingDestroy(long handle);

    public void destroy() {
        nativeHandleHolder.destroy();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        destroy();
    }

    public long getNativeHandle() {
        return nativeHandleHolder.getNativeHandle();
    }

}
