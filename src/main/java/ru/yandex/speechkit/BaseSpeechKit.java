/*
 * Sets up the speech library for an app. initialize stores the location provider, loads the native
 * library, then passes the application context and key to native code, and getContext and setUuid
 * later go through that native state. The shorter overload builds a DefaultLocationProvider from
 * the same context.
 */
package ru.yandex.speechkit;

import android.content.Context;

import loader.SpeechKitLoader;
import ru.yandex.speechkit.internal.DefaultLocationProvider;
import ru.yandex.speechkit.internal.EventLoggerImpl;
import ru.yandex.speechkit.internal.SKLog;

public class BaseSpeechKit {

  /**
   * Log levels.
   */
  public enum LogLevel {
    LOG_ERROR,
    LOG_WARN,
    LOG_INFO,
    LOG_DEBUG
  }

  protected BaseSpeechKit() {
  }

  private LocationProvider locationProvider = null;
  private EventLoggerImpl eventLogger = new EventLoggerImpl();

  // Returns the Android context held by the native side
  private native Object native_getContext();

  private native void native_init(Context context, String apikey);

  private native void native_setUuid(String uuid);

  public Context getContext() {
    return (Context) native_getContext();
  }

  public EventLoggerImpl getEventLogger() {
    return eventLogger;
  }

  public LocationProvider getLocationProvider() {
    return locationProvider;
  }

  /**
   * Initializes SpeechKit with the default location provider.
   *
   * @param context
   * @param apikey
   */
  public void initialize(Context context, String apikey) throws SpeechKitException {
    initialize(context, apikey, new DefaultLocationProvider(context));
  }

  public void initialize(Context context, String apikey, LocationProvider locationProvider) throws SpeechKitException {
    SKLog.logMethod();
    // The provider is stored before loading, so it stays set even when loading then throws
    // SpeechKitException.
    this.locationProvider = locationProvider;

    try {
      SpeechKitLoader.loadAndInit(context, "YandexSpeechKitJni.3.12.2");
    } catch (Throwable ex) {
      throw new SpeechKitException(ex);
    }

    // Native code receives the application context rather than the context passed in, and
    // getContext later returns whatever native code holds.
    native_init(context.getApplicationContext(), apikey);
  }

  /**
   * Ваш персональный uuid
   */
  public void setUuid(String uuid) {
    native_setUuid(uuid);
  }

  /**
   * Вызыволятся, если нужные нативные библиотеки не получилось загрузить.
   */
  public static class SpeechKitException extends Exception {
    public SpeechKitException(Throwable cause) {
      super(cause);
    }
  }
}
