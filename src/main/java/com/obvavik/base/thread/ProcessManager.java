package com.obvavik.base.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs process threads one at a time in the background.
 */
public final class ProcessManager {

  private static ProcessManager instance;

  private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "process-manager");
    t.setDaemon(true);
    return t;
  });

  private ProcessManager() {
  }

  /**
   * @return The process manager (a new one after {@link #stop()})
   */
  public static synchronized ProcessManager getInstance() {
    if (instance == null) instance = new ProcessManager();
    return instance;
  }

  /**
   * Queues the process to run in the background.
   */
  public void start(ProcessThread thread) {
    this.executor.execute(thread);
  }

  /**
   * Stops the processes (running ones are interrupted).
   */
  public void stop() {
    synchronized (ProcessManager.class) {
      if (instance == this) instance = null;
    }
    this.executor.shutdownNow();
  }
}
