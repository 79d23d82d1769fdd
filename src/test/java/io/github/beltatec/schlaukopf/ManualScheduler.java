package io.github.beltatec.schlaukopf;

import java.util.ArrayList;
import java.util.List;

/** Eine Uhr, die nur weiterläuft, wenn der Test es sagt; fällige Aufgaben laufen dann. */
final class ManualScheduler implements Scheduler {
    private long now = 1_000_000;
    private final List<Object[]> tasks = new ArrayList<>();

    @Override
    public synchronized long now() {
        return now;
    }

    @Override
    public synchronized Task schedule(Runnable task, long delayMillis) {
        Object[] entry = {now + delayMillis, task};
        tasks.add(entry);
        return () -> {
            synchronized (this) {
                tasks.remove(entry);
            }
        };
    }

    /** Stellt die Uhr vor und lässt alles laufen, was bis dahin fällig wird. */
    void advance(long millis) {
        long until;
        synchronized (this) {
            until = now + millis;
        }
        while (true) {
            Object[] next = null;
            synchronized (this) {
                for (Object[] entry : tasks) {
                    if ((long) entry[0] <= until && (next == null || (long) entry[0] < (long) next[0])) {
                        next = entry;
                    }
                }
                if (next == null) {
                    now = until;
                    return;
                }
                tasks.remove(next);
                now = Math.max(now, (long) next[0]);
            }
            ((Runnable) next[1]).run();
        }
    }
}
