package ru.cylenia.engine;

import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.WindowManagerGlobal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone's input dispatcher (test code only): a key that Instrumentation injects
 * (the editor's cursor, backspace and space buttons) goes to the window that has focus, on the
 * main thread, and the injecting thread waits until it is handled.
 */
@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false, minSdk = 34)
public class ShadowKeyInjection extends ShadowInputManagerGlobal {
    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode, int targetUid) {
        // Only keys are handled; other events give false, where the phone injects any input event.
        if (!(event instanceof KeyEvent key))
            return false;
        CountDownLatch handled = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            // The top window (the last one added) has the focus; Robolectric gives no window focus.
            WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
            String[] names = windows.getViewRootNames();
            if (names.length > 0)
                windows.getRootView(names[names.length - 1]).dispatchKeyEvent(key);
            handled.countDown();
        });
        try {
            return handled.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }
}
