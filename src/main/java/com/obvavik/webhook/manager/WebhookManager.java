package com.obvavik.webhook.manager;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Webhook;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the webhooks of the WEBHOOK table and POSTs the events to those that want them.
 */
public final class WebhookManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebhookManager.class);

  private static final WebhookManager INSTANCE = new WebhookManager();

  // The webhooks: URL and the events it wants (or "*"); null until loaded.
  private volatile List<Hook> hooks = null;

  private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "webhooks");
    thread.setDaemon(true);
    return thread;
  });

  private WebhookManager() {
  }

  /**
   * @return the single instance.
   */
  public static WebhookManager getInstance() {
    return INSTANCE;
  }

  /**
   * @return true once the webhooks were loaded.
   */
  public boolean isLoaded() {
    return this.hooks != null;
  }

  /**
   * Reloads the webhooks from the database.
   */
  public void reloadEventFilters(Database db) throws DatabaseException {
    List<Hook> loaded = new ArrayList<>();
    for (Webhook webhook : DatabaseQuery.getAllWebhooks(db)) {
      String events = webhook.getEvents() == null ? "" : webhook.getEvents();
      loaded.add(new Hook(webhook.getUrl(), Arrays.asList(events.trim().split("\\s*,\\s*"))));
    }
    this.hooks = loaded;
  }

  /**
   * POSTs the JSON in the background to every loaded webhook that wants the event.
   */
  public void trigger(String event, String json) {
    List<Hook> current = this.hooks;
    if (current == null) return;
    for (Hook hook : current) {
      if (hook.events.contains("*") || hook.events.contains(event)) {
        this.executor.execute(() -> post(hook.url, json));
      }
    }
  }

  // Sends the JSON to the URL, logging failures.
  private static void post(String url, String json) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(json.getBytes(StandardCharsets.UTF_8));
      }
      int status = connection.getResponseCode();
      if (status >= 300) LOGGER.warn("Webhook {} answered {}", url, status);
      connection.disconnect();
    } catch (Exception ex) {
      LOGGER.error("Failed to call webhook {}", url, ex);
    }
  }

  // A webhook: its URL and events.
  private static final class Hook {
    final String url;
    final List<String> events;

    Hook(String url, List<String> events) {
      this.url = url;
      this.events = events;
    }
  }
}
