/*
 * Runs a repeating refresh on a named Timer thread. Each tick reads bytes from the source, has the
 * subclass parse them and hands the result to the sink, then schedules the next one-shot tick
 * after the current interval. setInterval starts the loop and reschedule restarts it; the loop
 * ends itself once the interval is zero or the sink reports inactive. This object's monitor guards
 * the interval, timer and scheduled flag, which caller threads and the timer thread share.
 */
package app.refresh;

import java.util.Timer;
import java.util.TimerTask;

abstract class PeriodicRefresher {

    private final ResultSink listener;
    private final String threadName;
    private ByteSource source;

    private long interval;
    private Timer timer;
    /**
     * True while a tick is pending, which keeps setInterval from queuing a second, parallel chain
     * of ticks.
     */
    private boolean scheduled;

    public PeriodicRefresher(ResultSink listener, String threadName, ByteSource source) {
        this.listener = listener;
        this.threadName = threadName;
        this.source = source;
    }

    protected abstract ParsedResult parse(byte[] data);

    private ParsedResult createResult() {
        return parse(loadBytes());
    }

    private void refresh() {
        synchronized (this) {
            // onResult runs on the timer thread while this lock is held.
            if (interval != 0 && listener.isActive()) {
                listener.onResult(createResult());
                scheduled = scheduleTask(timer, new RefreshTask(), interval);
            } else {
                scheduled = false;
            }
        }
    }

    /**
     * parse receives null both when no source is set and when read throws.
     */
    private byte[] loadBytes() {
        if (source == null) {
            return null;
        }

        try {
            return source.read();
        } catch (Throwable throwable) {
            return null;
        }
    }

    public long getInterval() {
        synchronized (this) {
            return interval;
        }
    }

    public void setInterval(long interval) {
        // For example, setInterval(-5) stores 0 and schedules nothing. A tick already queued then
        // sees 0, sets scheduled to false and ends the loop.
        if (interval < 0) {
            interval = 0;
        }

        synchronized (this) {
            this.interval = interval;
        }

        if (interval == 0) {
            return;
        }
        if (!listener.isActive()) {
            return;
        }

        synchronized (this) {
            if (timer == null) {
                timer = new Timer(threadName);
            }
            if (!scheduled) {
                scheduled = scheduleTask(timer, new RefreshTask(), interval);
            }
        }
    }

    public void reschedule() {
        setInterval(getInterval());
    }

    public void cancel() {
        synchronized (this) {
            if (timer == null) {
                return;
            }
            scheduled = false;
            timer.cancel();
        }
    }

    /**
     * A Timer that has been cancelled rejects schedule with an exception, which this turns into a
     * false return, so scheduled stays false.
     */
    private static boolean scheduleTask(Timer timer, RefreshTask task, long delay) {
        try {
            timer.schedule(task, delay);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private final class RefreshTask extends TimerTask {
        @Override
        public void run() {
            refresh();
        }
    }

    interface ResultSink {
        boolean isActive();

        void onResult(ParsedResult result);
    }

    interface ByteSource {
        byte[] read() throws Exception;
    }

    interface ParsedResult {
    }
}
