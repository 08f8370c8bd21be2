/*
 * Network requests run on a shared cached pool: idle threads are reused and new ones are created
 * on demand.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one executor the network requests run on; results go back through a main-thread Handler.
 */
public final class BackgroundExecutor {
    private static final AtomicInteger count = new AtomicInteger();
    private static final ExecutorService instance = Executors.newCachedThreadPool(runnable -> {
        // Threads are numbered in creation order: background-1, background-2, and so on.
        Thread thread = new Thread(runnable, "background-" + count.incrementAndGet());
        // Daemon threads do not keep the process alive.
        thread.setDaemon(true);
        return thread;
    });

    private BackgroundExecutor() {
    }

    public static Executor getInstance() {
        return instance;
    }

    /**
     * Same pool as getInstance().
     */
    public static Executor get() {
        return instance;
    }
}
