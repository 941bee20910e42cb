package com.obvavik.base.security;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The identity provider settings: the email domains that must sign in through it, and its portal.
 */
public final class IdentityConfig {

  private final Set<String> externalDomains = new HashSet<>();

  private final String portalHref;

  private final String portalTitle;

  IdentityConfig() {
    for (String domain : GlobalSettings.get("identityExternalDomains", "").split(",")) {
      if (!domain.isBlank()) this.externalDomains.add(domain.trim().toLowerCase(Locale.ROOT));
    }
    this.portalHref = emptyToNull(GlobalSettings.get("identityPortalHref"));
    this.portalTitle = emptyToNull(GlobalSettings.get("identityPortalTitle"));
  }

  /**
   * @return false when the email belongs to an external domain (a value without '@' is allowed).
   */
  public boolean allowsPasswordForEmail(String email) {
    String domain = domainOf(email);
    return domain == null || !this.externalDomains.contains(domain);
  }

  /**
   * @return true when the email belongs to an external domain.
   */
  public boolean allowsIDTokenForEmail(String email) {
    String domain = domainOf(email);
    return domain != null && this.externalDomains.contains(domain);
  }

  public String getPortalHref() {
    return this.portalHref;
  }

  public String getPortalTitle() {
    return this.portalTitle;
  }

  private static String domainOf(String email) {
    int at = email == null ? -1 : email.lastIndexOf('@');
    return at < 0 ? null : email.substring(at + 1).trim().toLowerCase(Locale.ROOT);
  }

  private static String emptyToNull(String value) {
    return Strings.isEmpty(value) ? null : value;
  }
}
