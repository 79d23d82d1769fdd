package io.github.beltatec.schlaukopf;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The clock and the timers measuring it, behind one interface.
 */
public interface Scheduler
{
    /** Current time in milliseconds, like {@code System.currentTimeMillis}. */
    long now();

    /**
     * Run {@code task} once, after {@code delayMillis}.
     *
     * @return a handle that can cancel it again
     */
    Task schedule(Runnable task, long delayMillis);

    interface Task
    {
        /** Prevents the task from running, if it has not already. */
        void cancel();
    }

    /** The production implementation: one daemon thread for all timers. */
    final class Real implements Scheduler
    {
        /**
         * One thread runs all timers in turn, so two timers never run at once. As a daemon it does
         * not keep the JVM from exiting.
         */
        private final ScheduledExecutorService exec =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "timer");
                    t.setDaemon(true);
                    return t;
                });

        @Override
        public long now()
        {
            return System.currentTimeMillis();
        }

        @Override
        public Task schedule(Runnable task, long delayMillis)
        {
            ScheduledFuture<?> future =
                    exec.schedule(task, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
            // cancel(false) lets a task already running finish, without interrupting it.
            return () -> future.cancel(false);
        }
    }
}
