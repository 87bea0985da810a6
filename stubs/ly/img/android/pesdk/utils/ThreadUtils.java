// Stand-in of the runtime library: one main thread and one worker thread, each running its tasks in
// order.
package ly.img.android.pesdk.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ThreadUtils {
    /**
     * Here a daemon executor thread plays the main thread, unlike the library, which posts to
     * Android's UI looper.
     */
    private static final Executor mainThread = Executors.newSingleThreadExecutor(daemon("MainThread"));
    private static final Executor workerThread = Executors.newSingleThreadExecutor(daemon("WorkerThread"));

    private ThreadUtils() {
    }

    public static void runOnMainThread(Runnable runnable) {
        mainThread.execute(runnable);
    }

    public static void runOnWorkerThread(Runnable runnable) {
        workerThread.execute(runnable);
    }

    static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    public abstract static class MainThreadRunnable implements Runnable {
    }
}
