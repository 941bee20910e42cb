package com.obvavik.db;

import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.Strings;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

/**
 * A connection to the database: one JDO persistence manager from a factory shared by all.
 */
public final class Database {

  // Built on the first open() from the JDO and database settings
  private static PersistenceManagerFactory factory;

  // The instances opened and not yet closed
  private static final Set<Database> OPEN = ConcurrentHashMap.newKeySet();

  private final PersistenceManager pm;

  private Database(PersistenceManager pm) {
    this.pm = pm;
  }

  /**
   * @return a new instance, which the caller closes.
   * @throws OpenDatabaseException when no database is configured or it cannot be reached.
   */
  public static Database open() throws OpenDatabaseException {
    try {
      Database db = new Database(getFactory().getPersistenceManager());
      OPEN.add(db);
      return db;
    } catch (JDOException ex) {
      throw new OpenDatabaseException("Unable to open the database: " + ex.getMessage(), ex);
    }
  }

  public PersistenceManager getPersistenceManager() {
    return pm;
  }

  /**
   * Stores a new model instance; returns the persistent one.
   */
  public <T> T insert(T object) throws DatabaseException {
    try {
      return pm.makePersistent(object);
    } catch (JDOException ex) {
      throw new DatabaseException("Unable to insert " + object.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
    }
  }

  // Rolls back a transaction left active
  public void close() {
    OPEN.remove(this);
    if (pm.isClosed()) return;
    if (pm.currentTransaction().isActive()) pm.currentTransaction().rollback();
    pm.close();
  }

  public static void closeAll() {
    for (Database db : new ArrayList<>(OPEN)) db.close();
    reloadConfig();
  }

  // Drops the factory and the cached administrator flags: the next open() builds it again from the settings
  public static synchronized void reloadConfig() {
    if (factory != null && !factory.isClosed()) factory.close();
    factory = null;
    UserDetailsManager.clear();
  }

  private static synchronized PersistenceManagerFactory getFactory() throws OpenDatabaseException {
    if (factory != null) return factory;
    String url = DatabaseSettings.get("DBURL");
    if (Strings.isEmpty(url)) throw new OpenDatabaseException("No database is configured");
    // A copy: the settings themselves are left untouched
    Properties props = new Properties();
    props.putAll(Settings.getProperties(SettingsFile.JDO));
    props.setProperty("javax.jdo.option.ConnectionURL", url);
    setIfPresent(props, "ConnectionDriverName", DatabaseSettings.get("DBDriver"));
    setIfPresent(props, "ConnectionUserName", DatabaseSettings.get("LoginName"));
    setIfPresent(props, "ConnectionPassword", DatabaseSettings.getPassword());
    try {
      factory = JDOHelper.getPersistenceManagerFactory(props);
    } catch (JDOException ex) {
      throw new OpenDatabaseException("Unable to configure the database: " + ex.getMessage(), ex);
    }
    return factory;
  }

  private static void setIfPresent(Properties props, String option, String value) {
    if (value != null) props.setProperty("javax.jdo.option." + option, value);
  }
}
