package com.obvavik.base.thread;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A background process run by the {@link ProcessManager}, with a status and a message.
 */
public abstract class ProcessThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessThread.class);

  private final String id = UUID.randomUUID().toString();

  private final String name;

  private final String username;

  private volatile String status = "waiting";

  private volatile String message;

  /**
   * @param name The name of the process
   * @param username The username of the member who started it
   */
  protected ProcessThread(String name, String username) {
    this.name = name;
    this.username = username;
  }

  /**
   * Does the work; the status becomes "failed" when it throws.
   */
  protected abstract void process() throws Exception;

  @Override
  public final void run() {
    this.status = "running";
    try {
      process();
      this.status = "complete";
    } catch (Exception ex) {
      LOGGER.warn("Process {} ({}) failed", this.name, this.id, ex);
      this.message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
      this.status = "failed";
    }
  }

  protected void setMessage(String message) {
    this.message = message;
  }

  public String getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public String getUsername() {
    return this.username;
  }

  /**
   * @return "waiting", "running", "complete" or "failed"
   */
  public String getStatus() {
    return this.status;
  }

  public String getMessage() {
    return this.message;
  }
}
