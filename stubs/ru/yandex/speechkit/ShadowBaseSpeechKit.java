package ru.yandex.speechkit;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native half of BaseSpeechKit (test code only): keeps the context, API key and
 * uuid that the library is initialised with.
 */
@Implements(BaseSpeechKit.class)
public class ShadowBaseSpeechKit {
    static Context context;
    public static String apiKey;
    public static String uuid;

    @Implementation
    protected Object native_getContext() {
        return context;
    }

    @Implementation
    protected void native_init(Context context, String apikey) {
        ShadowBaseSpeechKit.context = context;
        apiKey = apikey;
    }

    @Implementation
    protected void native_setUuid(String uuid) {
        ShadowBaseSpeechKit.uuid = uuid;
    }
}
