package com.obvavik.group;

import com.obvavik.base.generator.ErrorID;

/**
 * The errors reported about groups.
 */
public enum GroupErrorID implements ErrorID {

  /** The group parameter names no group. */
  INVALID_GROUP_PARAMETER

}
