package ru.yandex.speechkit;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

import ru.yandex.speechkit.internal.SKLog;

public class SpeechSourceImpl extends BaseAudioSource {

  SpeechSourceImpl(Context context, int sampleRate, int chunkDurationMs) {
    super(context, sampleRate, chunkDurationMs);
  }

  // Unsubscribes on the worker thread and waits; the recording thread stops when no listeners remain
  @Override
  public void removeListener(final AudioSourceListener listener) {
    SKLog.logMethod();

    final CountDownLatch latch = new CountDownLatch(1);
    final boolean posted = postToWorker(new Runnable() {
      @Override
      public void run() {
        unsubscribe(listener);
        if (!hasListeners()) {
          // The latch is handed to stopThread, which must count it down, or the caller will wait
          // forever.
          stopThread(latch);
        } else {
          latch.countDown();
        }
      }
    });

    if (posted) {
      try {
        latch.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  protected void subscribeInternal(AudioSourceListener listener) {
    SKLog.logMethod();
    super.subscribeInternal(listener);
    // Recording starts with the first listener and is not restarted while it is already running.
    if (hasListeners() && !isThreadRunning()) {
      startRecordingThread();
    }
  }

  public static class Builder {

    /**
     * The defaults are 16000 Hz and a chunk duration of 150 ms. The chunk duration has no setter,
     * so it is always 150 ms.
     */
    private int chunkDurationMs = 150;
    private int sampleRate = 16000;

    protected Context context;

    /**
     * Создаёт билдер для создания SpeechSourceImpl.
     *
     * @param context Контекст приложения.
     */
    public Builder(Context context) {
      this.context = context;
    }

    /**
     * Создание SpeechSourceImpl с данными параметрами сборки.
     *
     * @return SpeechSourceImpl
     */
    public SpeechSourceImpl build() {
      return new SpeechSourceImpl(context, sampleRate, chunkDurationMs);
    }

    /**
     * Устанавливает частоту дискретизации для захвата аудио.
     *
     * @param sampleRate Частота дискретизации в Гц, например, 16000, 44100 и прочее.
     * @return Билдер.
     */
    public Builder setSampleRate(int sampleRate) {
      this.sampleRate = sampleRate;
      return this;
    }
  }
}
