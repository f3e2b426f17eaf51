/*
 * Base for Java objects that own a native pointer stored as a long, with 0 meaning none; destroy
 * hands a non-zero pointer to the subclass's destroyHandle once and then zeroes it, so finalize
 * after an explicit destroy does nothing.
 */
package ru.yandex.speechkit.internal;

public abstract class NativeHandleHolder {
    private long nativeHandle = 0;

    protected abstract void destroyHandle(final long nativeHandle);

    public long getNativeHandle() {
        return nativeHandle;
    }

    public void setNativeHandle(final long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    public void destroy() {
        if (nativeHandle != 0) {
            destroyHandle(nativeHandle);
            nativeHandle = 0;
        }
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        destroy();
    }
}
