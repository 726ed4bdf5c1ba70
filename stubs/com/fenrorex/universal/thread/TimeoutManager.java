// Stand-in for the maker's common library (com.fenrorex.universal): small working replacement.
package com.fenrorex.universal.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/** Calls onTimeout(key) on the main looper when a task is not cancelled in time. */
public class TimeoutManager<T> {
    public interface ICallback<T> {
        void onTimeout(T o);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ICallback<T> callback;
    private final List<Task> tasks = new ArrayList<>();

    public TimeoutManager(ICallback<T> callback) {
        this.callback = callback;
    }

    public void addTask(T key, long timeoutMs) {
        Task task = new Task(key);
        synchronized (tasks) {
            tasks.add(task);
        }
        handler.postDelayed(task, timeoutMs);
    }

    /** Removes every pending task whose key equals the given one. */
    public void cancel(T key) {
        synchronized (tasks) {
            for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
                Task task = it.next();
                if (Objects.equals(task.key, key)) {
                    handler.removeCallbacks(task);
                    it.remove();
                }
            }
        }
    }

    private class Task implements Runnable {
        final T key;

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
