// Stand-in for the maker's common library (com.fenrorex.universal): small working replacement.
package com.fenrorex.universal.thread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Calls onTimeout(key) when a task is not cancelled in time; runs on one shared daemon thread. */
public class TimeoutManager<T> {
    public interface ICallback<T> {
        void onTimeout(T o);
    }

    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "timeout-manager");
        t.setDaemon(true);
        return t;
    });

    private final ICallback<T> callback;
    private final List<Task> tasks = new ArrayList<>();

    public TimeoutManager(ICallback<T> callback) {
        this.callback = callback;
    }

    public void addTask(T key, long timeoutMs) {
        Task task = new Task(key);
        synchronized (tasks) {
            tasks.add(task);
            task.future = SCHEDULER.schedule(task, timeoutMs, TimeUnit.MILLISECONDS);
        }
    }

    /** Removes every pending task whose key equals the given one. */
    public void cancel(T key) {
        synchronized (tasks) {
            for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
                Task task = it.next();
                if (Objects.equals(task.key, key)) {
                    task.future.cancel(false);
                    it.remove();
                }
            }
        }
    }

    private class Task implements Runnable {
        final T key;
        ScheduledFuture<?> future;

        Task(T key) {
            this.key = key;
        }

        @Override
        public void run() {
            synchronized (tasks) {
                if (!tasks.remove(this)) return; // cancelled meanwhile
            }
            if (callback != null) callback.onTimeout(key);
        }
    }
}
