package com.obvavik.common.io;

/**
 * A template, whose files live under <code>/template/[name]/</code> in the webapp.
 */
public final class Template {

  private final String name;

  public Template(String name) {
    this.name = name;
  }

  public String name() {
    return this.name;
  }

  /**
   * @return <code>true</code> for the "default" template
   */
  public boolean isDefault() {
    return "default".equals(this.name);
  }
}
