// Stand-in of the runtime library: calls its callback once, a delay after the last setTimeOut.
package ly.img.android.pesdk.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimeOutObject<T> {
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(ThreadUtils.daemon("TimeOut"));

    private Callback<T> callback;
    private ScheduledFuture<?> pending;

    public TimeOutObject<T> setCallback(Callback<T> callback) {
        this.callback = callback;
        return this;
    }

    /** Calls back with object after timeOut ms; a new call before then restarts the delay. */
    public synchronized void setTimeOut(int timeOut, T object) {
        if (pending != null) {
            pending.cancel(false);
        }
        pending = timer.schedule(() -> callback.onTimeOut(object), timeOut, TimeUnit.MILLISECONDS);
    }

    public interface Callback<T> {
        void onTimeOut(T object);
    }
}
