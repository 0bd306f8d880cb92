// Stand-in for the Bukkit API: tasks counted in ticks. Main-thread tasks run in tick(), in the
// order they were scheduled; async tasks run on threads of their own.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Server server;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private final class Task implements BukkitTask {
        private final Runnable body;
        private final long period;
        private final boolean async;
        private long nextRun;
        private volatile boolean cancelled;

        Task(Runnable body, long delay, long period, boolean async) {
            this.body = body;
            this.period = period;
            this.async = async;
            this.nextRun = currentTick + Math.max(1L, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    private synchronized BukkitTask add(Runnable body, long delay, long period, boolean async) {
        Task task = new Task(body, delay, period, async);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(task, 1L, -1L, false);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(task, delay, -1L, false);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(task, delay, Math.max(1L, period), true);
    }

    /**
     * Runs one tick on the calling (main) thread. A due async task runs on its own thread and the
     * tick waits for it, so that what it hands back to the main thread comes in the next tick.
     */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            for (Task task : tasks) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            synchronized (this) {
                if (task.period > 0) {
                    task.nextRun = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
            try {
                if (task.async) {
                    Thread thread = new Thread(task.body, "Scheduler-Async");
                    thread.start();
                    thread.join();
                } else {
                    task.body.run();
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException exception) {
                server.print("[server] Task threw " + exception);
                exception.printStackTrace();
            }
        }
    }
}
