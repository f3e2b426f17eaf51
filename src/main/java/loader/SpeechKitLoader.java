package loader;

import android.content.Context;

/**
 * Loads the library's native half. Initialising it with the context and key is left to
 * BaseSpeechKit.
 */
public final class SpeechKitLoader {

    private SpeechKitLoader() {
    }

    /**
     * Must run before any native call; a repeated load does nothing.
     */
    public static void loadAndInit(Context context, String libraryName) {
        System.loadLibrary(libraryName);
    }
}
