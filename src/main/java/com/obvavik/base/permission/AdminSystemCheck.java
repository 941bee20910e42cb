package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Allows administrators (members of the group "admin"); optionally even while the product key is invalid.
 */
public final class AdminSystemCheck implements PermissionCheck {

  final boolean productKeyRequired;

  public AdminSystemCheck() {
    this(true);
  }

  /**
   * @param productKeyRequired false to allow administrators while the product key is invalid (to enter it).
   */
  public AdminSystemCheck(boolean productKeyRequired) {
    this.productKeyRequired = productKeyRequired;
  }

  @Override
  public boolean check(Database db, Permissions perm) {
    return perm.isAdministrator();
  }
}
