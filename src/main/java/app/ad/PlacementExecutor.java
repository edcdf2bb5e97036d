/*
 * Holds the one shared thread pool that runs placement fetches and event reports off the main
 * thread.
 */
package app.ad;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class PlacementExecutor {
    /**
     * The queue is unbounded, so extra tasks wait in line instead of starting threads beyond the
     * four core ones.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 8, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
}
