/*
 * Drives /setup on a new webapp and an emptied DB_setup database for each test. The first test
 * checks that refused setups before any database exists save nothing. The others set up fully
 * against an in-process GreenMail SMTP server, then check that /setup requires the administrator
 * and the anti-CSRF token and refuses a database of another version. stop() shuts down the server
 * and the mail server after each test so the next one starts clean. All tests reset the same
 * database, so they cannot share it concurrently.
 */
package com.obvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// A setup takes seconds: an SMTP probe waiting for the server's timeout fails it
@Timeout(20)
class SetupTest {

  /**
   * A separate database, so these resets never touch DB_test, which the configured server of the
   * other tests uses.
   */
  static final String DB = TestServer.DB + "_setup";

  GreenMail smtp;
  TestServer server;

  /**
   * Each field is checked because the first test starts no mail server.
   */
  @AfterEach
  void stop() throws Exception {
    if (this.server != null) this.server.stop();
    if (this.smtp != null) this.smtp.stop();
  }

  @Test
  void beforeAnyDatabaseRefusalsSaveNothing() throws Exception {
    this.server = TestServer.fresh(DB);
    TestServer.Client c = this.server.client();
    // Before any setup, an anonymous GET gets 200 with every setting empty.
    has(c.get("/setup"), 200, "\"productkey\":\"\"", "\"dburl\":\"\"", "\"smtpserveraddress\":\"\"",
        "\"productkeyinvalid\":false", "\"licenseexpired\":false");
    has(c.post("/setup", Map.of("websiteaddress", "localhost", "productkey", "k", "updatedatabase", "true")), 400, "missing");
    Map<String, String> form = form();
    // Only the password changes from a valid form, so the "too weak" refusal comes from the
    // password alone.
    form.put("adminpassword", "weak");
    has(c.post("/setup", form), 400, "too weak");
    form = form();
    form.put("smtpserveraddress", "127.0.0.1");
    // Nothing listens on loopback port 1, so the mail server test fails.
    form.put("smtpserverport", "1");
    has(c.post("/setup", form), 400, "Error when testing the Mail Server");
    // After three refusals the settings are still empty.
    has(c.get("/setup"), 200, "\"productkey\":\"\"", "\"dburl\":\"\"", "\"smtpserveraddress\":\"\"");
  }

  @Test
  void setupMakesTablesAndAdministratorThenRequiresThem() throws Exception {
    TestServer.Client admin = setUp();
    assertEquals("6.10", one("SELECT Version FROM DATABASE_METADATA"));
    // The administrator must be an editor in the group named admin.
    assertEquals("1", one("SELECT count(*) FROM members m JOIN member_for_group f ON f.member_id = m.id"
        + " JOIN groups g ON g.id = f.group_id WHERE m.username = 'admin' AND g.name = 'admin' AND f.editor"));
    assertEquals("localhost", one("SELECT name FROM host"));
    // Read back, which also needs the administrator now
    has(admin.get("/setup"), 200, "\"smtpserveraddress\":\"127.0.0.1\"",
        "\"smtpserverport\":\"" + this.smtp.getSmtp().getPort() + "\"", "\"dbname\":\"" + DB + "\"");
    // A database error in the permission check answers the error alone, without the settings
    try (Connection con = TestServer.jdbc(DB)) {
      // Renaming the table makes the permission query fail. It is renamed back before any
      // assertion, so a failed check cannot leave the database broken.
      con.createStatement().execute("ALTER TABLE members RENAME TO members_x");
      HttpResponse<String> res = admin.get("/setup");
      con.createStatement().execute("ALTER TABLE members_x RENAME TO members");
      has(res, 400, "Error checking permissions");
      assertFalse(res.body().contains("productkey"), res.body());
    }
    TestServer.Client anonymous = this.server.client();
    has(anonymous.get("/setup"), 401);
    // This anonymous post must not save "evil"; the check after the CSRF case confirms that the
    // website address is still localhost.
    has(anonymous.post("/setup", Map.of("websiteaddress", "evil", "productkey", "k")), 401);
    // Without the anti-CSRF token the administrator is refused (the SecurityException reaches the
    // container) and nothing is saved
    has(admin.send(HttpRequest.newBuilder(URI.create(this.server.base + "/setup"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("websiteaddress=evil&productkey=k"))), 500);
    has(admin.get("/setup"), 200, "\"websiteaddress\":\"localhost\"", "\"productkey\":\"" + key());
    // Switching to an existing database ends the session
    Map<String, String> form = form();
    // Without createtables the form points at the existing database, which ends the session, so
    // the client must log in again.
    form.remove("createtables");
    has(admin.post("/setup", form), 200, "\"loginrequired\":true");
    has(admin.get("/setup"), 401);
    admin = this.server.login(TestServer.ADMIN, TestServer.ADMIN_PASSWORD);
    // Not to a database of another version
    try (Connection con = TestServer.jdbc(DB)) {
      // With the stored version set to 6.9, the same form is refused while the old settings still
      // answer.
      con.createStatement().execute("UPDATE DATABASE_METADATA SET Version = '6.9'");
    }
    has(admin.post("/setup", form), 400, "database version 6.9 does not match");
    has(admin.get("/setup"), 200);
  }

  @Test
  void invalidProductKeyLeavesOnlySetupToTheAdministrator() throws Exception {
    TestServer.Client admin = setUp();
    // A partial form is accepted after setup. The key fails its signature check and the past date
    // marks the licence expired, yet both are saved.
    has(admin.post("/setup", Map.of("productkey", "bogus", "licenseexpires", "2000-01-01")), 200,
        "\"productkeyinvalid\":true", "\"licenseexpired\":true");
    has(admin.get("/setup"), 200, "\"productkeyinvalid\":true", "\"licenseexpires\":\"2000-01-01\"");
    // While the key is invalid the administrator gets 403 outside /setup. After a valid key the
    // status is no longer 403, so the block is lifted.
    has(admin.get("/g/create-member"), 403);
    has(admin.post("/setup", Map.of("productkey", key(), "licenseexpires", "")), 200,
        "\"productkeyinvalid\":false", "\"licenseexpired\":false");
    has(admin.get("/g/create-member"), 400);
  }

  /**
   * GreenMail on port 0 takes a free port, which the form then names. The same anonymous client is
   * returned and used as the administrator, so the setup post is expected to leave it logged in
   * (loginrequired false).
   */
  TestServer.Client setUp() throws Exception {
    this.smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
    this.smtp.start();
    this.server = TestServer.fresh(DB);
    TestServer.Client c = this.server.client();
    Map<String, String> form = form();
    form.put("smtpserveraddress", "127.0.0.1");
    form.put("smtpserverport", Integer.toString(this.smtp.getSmtp().getPort()));
    form.put("smtpserverpassword", "Smtp-S3cret");
    HttpResponse<String> res = c.post("/setup", form);
    has(res, 200, "\"loginrequired\":false", "\"productkeyinvalid\":false", "\"smtpserveraddress\":\"127.0.0.1\"");
    // The SMTP password must not be echoed back.
    assertFalse(res.body().contains("S3cret"), res.body());
    return c;
  }

  static Map<String, String> form() throws Exception {
    return TestServer.setupForm(DB, "localhost", key(), "unlimited");
  }

  /**
   * Signed for the same website and member limit that form() sends, so the server accepts it.
   */
  static String key() throws Exception {
    return TestServer.productKey("localhost", "unlimited");
  }

  /**
   * Returns the first column of the first row as a string.
   */
  static String one(String sql) throws Exception {
    try (Connection con = TestServer.jdbc(DB); ResultSet rs = con.createStatement().executeQuery(sql)) {
      rs.next();
      return rs.getString(1);
    }
  }

  /**
   * Checks the status first, then each expected substring, with the body in the failure message.
   */
  static void has(HttpResponse<String> res, int status, String... parts) {
    assertEquals(status, res.statusCode(), res.body());
    for (String part : parts) assertTrue(res.body().contains(part), part + " in " + res.body());
  }
}
