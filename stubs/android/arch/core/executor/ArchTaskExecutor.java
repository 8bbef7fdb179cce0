/*
 * Stand-in for ArchTaskExecutor of android.arch.core:runtime, which no registry here serves.
 * Room 1.1.1 calls only these members: executeOnDiskIO after each write transaction (the
 * invalidation tracker's refresh) and isMainThread before each query (Room refuses the main thread).
 */
package android.arch.core.executor;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike the library class, this stub has no swappable delegate.
 */
public class ArchTaskExecutor {
    private static final ArchTaskExecutor instance = new ArchTaskExecutor();

    private final ExecutorService diskIO = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "arch_disk_io");
        thread.setDaemon(true);
        return thread;
    });

    private ArchTaskExecutor() {}

    public static ArchTaskExecutor getInstance() {
        return instance;
    }

    public void executeOnDiskIO(Runnable runnable) {
        diskIO.execute(runnable);
    }

    public boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
