/*
 * Wraps a single-thread ScheduledThreadPoolExecutor, so delayed tasks run one at a time in order
 * of due time, never in parallel. scheduleTask returns the executor's Future as an opaque handle.
 * cancelTask and clearTasks cancel through that handle without interrupting, which is why
 * cancelling never blocks on a running task.
 */
package com.adobe.primetime.va.simple;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.Logger;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs each task once, after its delay, on a thread of its own. Cancelling never waits for a
 * task that is already running, so it may be called while holding a lock that the task takes.
 */
public class TaskScheduler {
    private Logger _logger;
    private String _logTag;
    private ScheduledThreadPoolExecutor _executor;

    public TaskScheduler(Logger logger) {
        _logger = logger;
        _logTag = this.getClass().getSimpleName();
        _executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "MediaHeartbeat-TaskScheduler");
                // Daemon, so a task still waiting does not keep the JVM from exiting.
                thread.setDaemon(true);
                return thread;
            }
        });
        // The thread ends when idle, so an instance that is no longer used holds none.
        _executor.setKeepAliveTime(1, TimeUnit.SECONDS);
        _executor.allowCoreThreadTimeOut(true);
        // Cancelled tasks leave the queue at once instead of waiting for their due time, so the
        // queue clearTasks walks holds only live tasks.
        _executor.setRemoveOnCancelPolicy(true);
    }

    /**
     * Returns the handle that cancelTask takes.
     */
    public Object scheduleTask(final ICallback task, long delayMs) {
        return _executor.schedule(new Runnable() {
            @Override
            public void run() {
                // Only RuntimeExceptions are caught; they are logged here instead of being held
                // unseen in the returned Future.
                try {
                    // Tasks always receive null as their argument.
                    task.call(null);
                } catch (RuntimeException e) {
                    _logger.error(_logTag, "#scheduleTask: task failed - " + e);
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * A null handle is allowed and does nothing.
     */
    public void cancelTask(Object handle) {
        if (handle != null) {
            ((Future<?>) handle).cancel(false);
        }
    }

    public void clearTasks() {
        // Every queue entry is the Future that schedule returned, hence the cast; a task already
        // running is no longer queued and is left to finish.
        for (Runnable task : _executor.getQueue()) {
            ((Future<?>) task).cancel(false);
        }
    }
}
