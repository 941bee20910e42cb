package com.obvavik.group;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.db.model.Group;

/**
 * Utilities for groups in generators.
 */
public final class Groups {

  private Groups() {
  }

  /**
   * @return the group of the request (the <code>group</code> parameter) or null.
   */
  public static Group getGroup(GeneratorRequest req) {
    return req.getGroup();
  }
}
