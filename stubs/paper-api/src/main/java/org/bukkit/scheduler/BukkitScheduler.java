// Stand-in for Paper's API (stubs/paper-api), from the plug-in's calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/** Sync tasks run inside tick() on the thread that calls it; async ones on a pool of their own. */
public class BukkitScheduler {
    private static final class Task {
        final JavaPlugin plugin;
        final Runnable body;
        final boolean async;
        final long period;
        long nextTick;

        Task(JavaPlugin plugin, Runnable body, boolean async, long nextTick, long period) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(body -> {
        Thread thread = new Thread(body, "Async Task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    public void runTask(JavaPlugin plugin, Runnable body) {
        schedule(plugin, body, false, 0, 0);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable body, long delay) {
        schedule(plugin, body, false, delay, 0);
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable body, long delay, long period) {
        schedule(plugin, body, false, delay, period);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable body) {
        pool.execute(() -> run(plugin, body));
    }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable body, long delay, long period) {
        schedule(plugin, body, true, delay, period);
    }

    /** Host side: drops a plug-in's pending and repeating tasks. */
    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    /** Host side: lets running async tasks finish, as a server does when it stops. */
    public void shutdown() throws InterruptedException {
        pool.shutdown();
        pool.awaitTermination(10, TimeUnit.SECONDS);
    }

    /** Host side: one server tick, a twentieth of a second in the console. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Iterator<Task> iterator = tasks.iterator(); iterator.hasNext(); ) {
                Task task = iterator.next();
                if (task.nextTick > currentTick) continue;
                due.add(task);
                if (task.period > 0) {
                    task.nextTick += task.period;
                } else {
                    iterator.remove();
                }
            }
        }
        for (Task task : due) {
            if (task.async) {
                pool.execute(() -> run(task.plugin, task.body));
            } else {
                run(task.plugin, task.body);
            }
        }
    }

    // A delay of 0 still waits for the next tick, as in Paper.
    private synchronized void schedule(JavaPlugin plugin, Runnable body, boolean async, long delay, long period) {
        tasks.add(new Task(plugin, body, async, currentTick + Math.max(1, delay), period));
    }

    private static void run(JavaPlugin plugin, Runnable body) {
        try {
            body.run();
        } catch (RuntimeException error) {
            Logger logger = plugin == null ? Logger.getGlobal() : plugin.getLogger();
            logger.log(Level.WARNING, "Задача завершилась с ошибкой", error);
        }
    }
}
