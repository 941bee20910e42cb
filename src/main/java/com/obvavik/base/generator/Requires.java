package com.obvavik.base.generator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * What the generator servlet must provide before a generator runs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Requires {

  // A database with a transaction begun
  boolean database() default false;

  // The group named by the group parameter
  boolean group() default false;

  // The member named by the member parameter
  boolean member() default false;

  // The parameters that must not be missing
  String[] parameters() default {};
}
