/*
 * Wraps a native session object. The private constructor creates it from a cookie and stores the
 * handle, getUrl queries it, and destroy releases it through destroyHandle.
 */
package ru.yandex.speechkit;

import ru.yandex.speechkit.internal.NativeHandleHolder;

/**
 * Инкапсулирует состояние коннект'а к UniProxy.
 */
public final class UniProxySession extends NativeHandleHolder {

    private UniProxySession(String cookie) {
        super();
        this.setNativeHandle(this.native_Create(cookie));
    }

    private native long native_Create(String cookie);

    private native void native_Destroy(long handle);

    private native String native_GetUrl(long handle);

    /** {@inheritDoc} */
    @Override
    public synchronized void destroy() {
        // Synchronized, so concurrent destroy calls on one session run one at a time.
        super.destroy();
    }

    /** {@inheritDoc} */
    @Override
    protected void destroyHandle(long handle) {
        this.native_Destroy(handle);
    }

    /** Возвращает URL сессии */
    public String getUrl() {
        return this.native_GetUrl(this.getNativeHandle());
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Calls getUrl, so printing a session makes a native call.
        return "UniProxySession {handle = "+this.getNativeHandle()+", url = "+this.getUrl()+"}";
    }

}
