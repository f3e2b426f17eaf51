/*
 * Single shared BaseSpeechKit instance.
 */
package ru.yandex.speechkit;

public final class SingletonSpeechKit extends BaseSpeechKit {

    private SingletonSpeechKit() {
    }

    // Lazy SingleTon getInstance
    public static SingletonSpeechKit getInstance() {
        return SingletonSpeechKit.InstanceHolder.INSTANCE;
    }

    /**
     * The JVM initializes this holder on the first getInstance call, so INSTANCE is created lazily
     * and once.
     */
    private static final class InstanceHolder {
        static final SingletonSpeechKit INSTANCE = new SingletonSpeechKit();
    }

}
