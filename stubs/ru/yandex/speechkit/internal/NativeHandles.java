package ru.yandex.speechkit.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the handles of the library's native half (test code only): each native object of the
 * shadows is kept here under the number that the Java side holds as its handle.
 */
public final class NativeHandles {
    private static final AtomicLong next = new AtomicLong(1);
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();

    private NativeHandles() {
    }

    public static long put(Object object) {
        long handle = next.getAndIncrement();
        objects.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(long handle) {
        return (T) objects.get(handle);
    }

    public static void remove(long handle) {
        objects.remove(handle);
    }
}
