/*
 * Samples this process's CPU use and the battery current while a phrase spotter runs, and reports
 * both as an analytics event. onPhraseSpotterStarted starts a background thread if none is
 * running; it samples at once and then every five minutes. onPhraseSpotterStopped interrupts the
 * thread, which takes one final sample and exits. Each sample turns the tick-count change since
 * the previous sample into ticks per minute; read failures are logged and yield zero, which leaves
 * that value out of the report.
 */
package ru.yandex.speechkit.internal;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.yandex.speechkit.SingletonSpeechKit;

public class EnergyStats {
    private static final String PROC_STAT_FILE_NAME =
            String.format("/proc/%d/stat", android.os.Process.myPid());
    private static final long PERIOD_MILISECONDS = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);

    private Thread thread = null;

    private static long getCurrent() {
        // Takes the absolute value and scales it by 0.001, truncating: 250000 becomes 250. A
        // missing or empty file makes the parse throw, and the result stays 0.
        long res = 0;
        try {
            res =
                    (long) (Math.abs(Long.parseLong(
                            readLineFromFile("/sys/class/power_supply/battery/current_now"))) * 0.001);
        } catch (Throwable ex) {
            SKLog.e(ex.getMessage());
        }
        return res;
    }

    public static EnergyStats getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static long getMyPidTickCount() {
        long res = 0;
        try {
            // Limit 18 splits off fields 0 to 16 and leaves the rest joined in field 17. Indices
            // 13 to 16 are therefore the last ones parsed.
            final String[] fields = readLineFromFile(PROC_STAT_FILE_NAME).split("[ ]+", 18);
            // utime + stime + cutime + cstime
            res =
                    Long.parseLong(fields[13]) + Long.parseLong(fields[14]) + Long
                            .parseLong(fields[15]) + Long.parseLong(fields[16]);
        } catch (Exception e) {
            SKLog.e(e.getMessage());
        }
        return res;
    }

    private static String readLineFromFile(String fileName) {
        // Returns "" when the read fails and null when the file is empty; callers rely on the
        // parse failing in both cases.
        String res = "";
        try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            res = br.readLine();
        } catch (Throwable ex) {
            SKLog.e(ex.getMessage());
        }
        return res;
    }

    public synchronized void onPhraseSpotterStarted() {
        SKLog.logMethod();
        // Synchronized with stop, so repeated starts never create a second sampling thread.
        if (thread == null) {
            thread = new Thread(new StatThread());
            thread.start();
        }
    }

    public synchronized void onPhraseSpotterStopped() {
        SKLog.logMethod();
        if (thread != null) {
            thread.interrupt();
            // Clearing the reference lets the next start create a new thread.
            thread = null;
        }
    }

    private static final class InstanceHolder {
        static final EnergyStats INSTANCE = new EnergyStats();
    }

    private class StatThread extends Thread {
        private long prevTickCount = 0;
        private long prevNowMillis = 0;

        private void processStats() {
            SKLog.logMethod();
            final long ticks = getMyPidTickCount();
            final long curNowMillis = System.currentTimeMillis();
            // The first sample only records a baseline. Example: 300 more ticks over 300000 ms
            // gives 300 / (300 / 60) = 60 ticks per minute.
            if (prevTickCount > 0) {
                trySendStats(
                        (long) ((ticks - prevTickCount)
                                / (((curNowMillis - prevNowMillis) / 1000d) / 60d)),
                        getCurrent()
                );
            }
            prevNowMillis = curNowMillis;
            prevTickCount = ticks;
        }

        private void trySendStats(long ticksPerMinute, long current) {
            SKLog.logMethod();
            final Map<String, Object> args = new HashMap<>();
            // Zero or negative values are dropped; if both are dropped, no event is sent.
            if (ticksPerMinute > 0) {
                args.put("ysk_pse_ticks_per_minute", ticksPerMinute);
            }
            if (current > 0) {
                args.put("ysk_pse_current", current);
            }
            if (!args.isEmpty()) {
                SingletonSpeechKit.getInstance().getEventLogger()
                        .reportEvent("ysk_ps_energe_stat", args);
            }
        }

        @Override
        public void run() {
            SKLog.d("Begin StatThread");
            boolean loopNeeded = true;
            // Thread.interrupted also clears the flag. An interrupt during sleep takes one last
            // sample and ends the loop.
            while (loopNeeded && !Thread.interrupted()) {
                processStats();
                try {
                    Thread.sleep(PERIOD_MILISECONDS);
                } catch (InterruptedException e) {
                    processStats();
                    loopNeeded = false;
                }
            }
            SKLog.d("End StatThread");
        }
    }
}
