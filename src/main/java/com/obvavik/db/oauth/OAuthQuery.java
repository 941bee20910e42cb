/*
 * Looks up an OAuth client by its identifier with one JDO query. The query is ordered by id, so
 * when several clients share an identifier, the lowest id wins.
 */
package com.obvavik.db.oauth;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;

import java.util.List;

import javax.jdo.JDOException;
import javax.jdo.Query;

/**
 * Queries on the OAuth tables.
 */
public final class OAuthQuery {

  private OAuthQuery() {
  }

  /**
   * @return the client with that identifier, or null.
   */
  public static Client getClientByIdentifier(Database db, String identifier) throws QueryFailedException {
    try {
      Query<Client> q = db.getPersistenceManager().newQuery(Client.class, "identifier == :identifier");
      q.setOrdering("id ascending");
      List<Client> clients = q.setParameters(identifier).executeList();
      return clients.isEmpty() ? null : clients.get(0);
    } catch (JDOException ex) {
      // Any JDO failure becomes a QueryFailedException that carries the cause.
      throw new QueryFailedException("Unable to find client: " + ex.getMessage(), ex);
    }
  }
}
