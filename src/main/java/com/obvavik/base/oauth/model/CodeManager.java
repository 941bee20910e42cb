package com.obvavik.base.oauth.model;

import com.obvavik.base.security.SecurityUtils;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Issues and consumes one-time authorization codes, kept in memory for 10 minutes.
 */
public final class CodeManager {

  private static final long LIFETIME_MILLIS = 10 * 60 * 1000L;

  private static final CodeManager SINGLETON = new CodeManager();

  private final Map<String, AuthorizationCode> codes = new ConcurrentHashMap<>();

  private CodeManager() {
  }

  public static CodeManager singleton() {
    return SINGLETON;
  }

  /**
   * @return a new random code for the member; the scope is not kept since a code only signs the member in.
   */
  public String issue(String clientId, String redirectUri, long memberId, String scope) {
    this.codes.values().removeIf(AuthorizationCode::hasExpired);
    String code = SecurityUtils.randomToken();
    this.codes.put(code, new AuthorizationCode(clientId, redirectUri, memberId, System.currentTimeMillis() + LIFETIME_MILLIS));
    return code;
  }

  /**
   * @return the code, removed, when it was issued for this client and redirect URI (even expired), else null.
   */
  public AuthorizationCode consumeIfMatch(String code, String clientId, String redirectUri) {
    AuthorizationCode found = code == null ? null : this.codes.get(code);
    if (found == null || !Objects.equals(found.clientId, clientId)
        || !Objects.equals(found.redirectUri, redirectUri)) return null;
    return this.codes.remove(code, found) ? found : null;
  }
}
