package com.obvavik.base.changes;

import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.webhook.manager.WebhookManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns changes to the data into events handed to the webhooks.
 */
public final class ChangesManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ChangesManager.class);

  private static final ChangesManager INSTANCE = new ChangesManager();

  private ChangesManager() {
  }

  /**
   * @return the single instance.
   */
  public static ChangesManager getInstance() {
    return INSTANCE;
  }

  /**
   * Triggers the event <code>member.created</code> for this member.
   */
  public void createMember(Database db, Member member) {
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.JSON);
    out.startObject("change");
    out.field("event", "member.created");
    out.startObject("member");
    out.field("id", member.getId());
    out.field("username", member.getUsername());
    out.endObject();
    out.endObject();
    trigger(db, "member.created", out.toString());
  }

  // Loads the webhooks when they never were, then hands the event over.
  private void trigger(Database db, String event, String json) {
    WebhookManager webhooks = WebhookManager.getInstance();
    if (!webhooks.isLoaded()) {
      try {
        webhooks.reloadEventFilters(db);
      } catch (DatabaseException ex) {
        LOGGER.error("Failed to load the webhooks", ex);
        return;
      }
    }
    webhooks.trigger(event, json);
  }
}
