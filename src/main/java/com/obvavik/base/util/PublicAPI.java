package com.obvavik.base.util;

import java.lang.annotation.Documented;

/**
 * Marks a class that is part of the public API.
 */
@Documented
public @interface PublicAPI {
}
