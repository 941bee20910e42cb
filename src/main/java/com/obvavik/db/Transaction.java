package com.obvavik.db;

import javax.jdo.JDOException;

/**
 * A transaction on a database: begin, then commit or abort.
 */
public final class Transaction {

  private final javax.jdo.Transaction tx;

  public Transaction(Database db) {
    this.tx = db.getPersistenceManager().currentTransaction();
  }

  public void begin() throws StartTransactionException {
    try {
      tx.begin();
    } catch (JDOException ex) {
      throw new StartTransactionException("Unable to start transaction: " + ex.getMessage(), ex);
    }
  }

  /**
   * Commits the changes; nothing to do when the transaction was already committed or aborted.
   */
  public void commit() throws DatabaseException {
    if (!tx.isActive()) return;
    try {
      tx.commit();
    } catch (JDOException ex) {
      if (tx.isActive()) tx.rollback();
      throw new DatabaseException("Unable to commit transaction: " + ex.getMessage(), ex);
    }
  }

  /**
   * Rolls back the changes; nothing to do when the transaction is not active.
   */
  public void abort() {
    if (tx.isActive()) tx.rollback();
  }
}
