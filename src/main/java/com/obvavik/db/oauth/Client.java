package com.obvavik.db.oauth;

import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

/**
 * An OAuth client registered with the application (table oauth_client).
 */
public class Client {

  private long id;
  private String identifier;
  private String redirectURI;
  // The scopes the client may ask for, separated by spaces
  private String scopes;

  /**
   * @param requested the scopes asked for, separated by spaces.
   * @return the requested scopes this client allows, in the requested order, separated by spaces.
   */
  public String filterScopes(String requested) {
    if (requested == null || scopes == null) return "";
    List<String> allowed = Arrays.asList(scopes.trim().split("\\s+"));
    StringJoiner kept = new StringJoiner(" ");
    for (String scope : requested.trim().split("\\s+")) {
      if (!scope.isEmpty() && allowed.contains(scope)) kept.add(scope);
    }
    return kept.toString();
  }

  public String getRedirectURI() {
    return redirectURI;
  }
}
