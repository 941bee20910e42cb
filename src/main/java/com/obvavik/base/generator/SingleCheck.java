package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;

/**
 * A generator guarded by one permission check.
 */
public interface SingleCheck {

  PermissionCheck getPermissionCheck(GeneratorRequest req);
}
