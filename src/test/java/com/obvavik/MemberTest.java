/*
 * Exercises the create-member and create-administrator generators through HTTP as the admin
 * client, checking the JSON reply, the rows left in the test database, the mail the test mail
 * server receives and, in one test, a webhook call. The ok and error helpers post a form as admin
 * and assert 200 or 400 with a given error id, matching the MemberErrorID names raised by checks
 * such as Members.checkEmailUsername and checkPassword. Tests that change shared state (webhooks,
 * the members limit) restore it in a finally block, since every test uses the same server and
 * database.
 */
package com.obvavik;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MemberTest {

  static final String CM = "/g/create-member", CA = "/g/create-administrator";
  static TestServer server;
  static TestServer.Client admin;

  @BeforeAll
  static void start() throws Exception {
    server = TestServer.configured();
    admin = server.login(TestServer.ADMIN, TestServer.ADMIN_PASSWORD);
  }

  /**
   * A LinkedHashMap keeps the form fields in the order given; the varargs must come in name/value
   * pairs.
   */
  static HttpResponse<String> post(TestServer.Client c, String path, String... kv) throws Exception {
    Map<String, String> form = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) form.put(kv[i], kv[i + 1]);
    return c.post(path, form);
  }

  static String ok(String path, String... kv) throws Exception {
    HttpResponse<String> res = post(admin, path, kv);
    assertEquals(200, res.statusCode(), res.body());
    return res.body();
  }

  static void error(String id, String path, String... kv) throws Exception {
    HttpResponse<String> res = post(admin, path, kv);
    assertEquals(400, res.statusCode(), res.body());
    // The error id is matched as text in the JSON body, so the id must equal the enum constant
    // name.
    assertTrue(res.body().contains("\"id\":\"" + id + "\""), res.body());
  }

  // The first column of the first row, or null
  static String query(String sql, Object... values) throws Exception {
    // Reads the test database directly, outside the server, so the assertions see what was
    // committed.
    try (Connection con = TestServer.jdbc(TestServer.DB + "_test"); PreparedStatement s = TestServer.prepare(con, sql, values);
        ResultSet rs = s.executeQuery()) {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  // How many times the member is an editor of that group
  static String editorOf(String username, String group) throws Exception {
    return query("SELECT count(*) FROM member_for_group f JOIN members m ON m.id=f.member_id JOIN groups g"
        + " ON g.id=f.group_id WHERE f.editor AND m.username=? AND g.name=?", username, group);
  }

  // The subject of the last mail to that address, or null
  static String mail(String to) throws Exception {
    MimeMessage[] m = TestServer.mail.getReceivedMessagesForDomain(to);
    // The last message is taken when several were sent, so a later test on the same address sees
    // its own mail.
    return m.length == 0 ? null : m[m.length - 1].getSubject();
  }

  // Setup on the same database reloads the webhooks, and logs out
  static void reloadWebhooks() throws Exception {
    ok("/setup", "updatedatabase", "true", "dbtype", "PostgreSQL", "dbhostname", "localhost",
        "dbname", TestServer.DB + "_test", "dbloginname", "obvavik", "dbloginpassword", "obvavik");
    // The setup call ends the admin session, so admin is replaced with a new login for the
    // following ok and error calls.
    admin = server.login(TestServer.ADMIN, TestServer.ADMIN_PASSWORD);
  }

  static void limit(String members) throws Exception {
    // The product key is generated for the host and the given limit, so each limit needs its own
    // key.
    ok("/setup", "members", members, "productkey", TestServer.productKey("localhost", members));
  }

  @Test
  void createMember() throws Exception {
    BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    // Port 0 picks a free port; the handler records each request body and answers 204 with no
    // body.
    HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    hook.createContext("/", x -> {
      calls.add(new String(x.getRequestBody().readAllBytes(), UTF_8));
      x.sendResponseHeaders(204, -1);
      x.close();
    });
    hook.start();
    String url = "http://127.0.0.1:" + hook.getAddress().getPort() + "/hook";
    try {
      // The events text has spaces after the comma, which WebhookManager.reloadEventFilters strips
      // when it splits the list, so member.created matches.
      TestServer.sql("INSERT INTO webhook (url, events) VALUES (?, ?)", url, "group.created, member.created");
      reloadWebhooks();
      String body = ok(CM, "firstname", "Hanna", "surname", "One", "email", "hm-one@example.com", "member-username",
          "hm-one", "member-password", "Hm-one-pass1", "auto-activate", "true", "personal-group", "true");
      assertTrue(body.contains("\"username\":\"hm-one\"") && body.contains("\"status\":\"activated\""), body);
      String id = query("SELECT id FROM members WHERE username=? AND email=? AND first_name=? AND surname=?"
          + " AND submit_pref=? AND activated IS NOT NULL", "hm-one", "hm-one@example.com", "Hanna", "One", "");
      assertNotNull(id);
      assertEquals("1", query("SELECT count(*) FROM groups WHERE name=? AND project", "members-hm-one"));
      assertEquals("1", editorOf("hm-one", "members-hm-one-personal"));
      assertEquals("Welcome to localhost", mail("hm-one@example.com"));
      // WebhookManager posts on its own background thread, so the call is awaited for up to ten
      // seconds instead of read at once.
      String call = calls.poll(10, TimeUnit.SECONDS);
      assertTrue(call != null && call.contains("\"member.created\"") && call.contains("\"id\":" + id + ","), call);
      // Activated with the password given
      server.login("hm-one", "Hm-one-pass1");
    } finally {
      hook.stop(0);
      // The webhook row is removed and the filters reloaded even on failure, so later tests never
      // post to the stopped server.
      TestServer.sql("DELETE FROM webhook WHERE url=?", url);
      reloadWebhooks();
    }
  }

  @Test
  void duplicateUsernameOrEmail() throws Exception {
    ok(CM, "email", "hm-dup@example.com", "member-username", "hm-dup", "welcome-email", "false");
    assertNull(mail("hm-dup@example.com"));
    // Clashes are found on the username alone and on the email alone, both reported as
    // USER_EXISTS.
    error("USER_EXISTS", CM, "email", "hm-dup2@example.com", "member-username", "hm-dup");
    error("USER_EXISTS", CM, "email", "hm-dup@example.com", "member-username", "hm-dup2");
    // No email: no clash on the placeholder; the welcome mail fails, not the request
    ok(CM, "member-username", "hm-ne1");
    // The second member without email is still created; the reply only flags that the welcome mail
    // could not be sent.
    assertTrue(ok(CM, "member-username", "hm-ne2").contains("\"welcome-email-failed\":true"));
  }

  @Test
  void invalidDetails() throws Exception {
    String[][] cases = {
      {"INVALID_NAME", "firstname", " ", "email", "hm-bad@example.com"},
      {"INVALID_EMAIL", "email", "hm-bad@"},
      {"INVALID_USERNAME", "member-username", "12345"},
      {"MISSING_EMAIL_USERNAME", "firstname", "Hm"},
      {"WEAK_PASSWORD", "member-username", "hm-bad", "member-password", "Short-1"},
      {"INVALID_CREDENTIALS", "member-username", "hm-bad-pass", "member-password", "hm-bad-pass"}};
    // Each row holds the expected error id followed by the form pairs; copyOfRange drops the id
    // before posting. For example " " as first name is rejected because checkNames trims it to
    // empty, and "12345" fails the USERNAME pattern that refuses all-digit names.
    for (String[] c : cases) error(c[0], CM, Arrays.copyOfRange(c, 1, c.length));
    // Administrators need a strong password
    error("WEAK_PASSWORD", CA, "email", "hm-bad@example.com", "member-password", "weak-password");
  }

  @Test
  void membersLimit() throws Exception {
    // Sets the limit to the current count plus one, so exactly one more member fits; with 12
    // members the limit becomes 13.
    String n = Long.toString(Long.parseLong(query("SELECT count(*) FROM members")) + 1);
    try {
      limit(n);
      ok(CM, "member-username", "hm-limit1", "welcome-email", "false");
      error("NO_MORE_MEMBERS", CM, "member-username", "hm-limit2");
      // The limit applies to create-administrator too when it would add a new member.
      error("NO_MORE_MEMBERS", CA, "email", "hm-limit3@example.com");
      // Only new members count
      ok(CA, "member-username", "hm-limit1", "send-email", "false");
    } finally {
      limit("unlimited");
    }
  }

  @Test
  void createAdministrator() throws Exception {
    String body = ok(CA, "email", "hm-adm@example.com");
    // With only an email, the new member is unactivated and its username is the email, as editorOf
    // and the query below rely on.
    assertTrue(body.contains("\"member-created\":true") && body.contains("\"status\":\"unactivated\""), body);
    assertEquals("1", editorOf("hm-adm@example.com", "admin"));
    assertEquals("pu", query("SELECT submit_pref FROM members WHERE username=?", "hm-adm@example.com"));
    assertEquals("Welcome to localhost", mail("hm-adm@example.com"));

    // An activated member: the password is reset
    ok(CM, "email", "hm-ex@example.com", "member-username", "hm-ex", "member-password", "Hm-ex-pass1",
        "auto-activate", "true", "welcome-email", "false");
    String hash = query("SELECT password FROM members WHERE username=?", "hm-ex");
    body = ok(CA, "email", "hm-ex@example.com", "member-username", "hm-ex");
    assertTrue(!body.contains("member-created") && body.contains("\"username\":\"hm-ex\""), body);
    assertEquals("1", editorOf("hm-ex", "admin"));
    assertEquals("Reset your password on localhost", mail("hm-ex@example.com"));
    // The password hash must change, showing the password of an existing activated member was
    // reset rather than kept.
    assertNotEquals(hash, query("SELECT password FROM members WHERE username=?", "hm-ex"));
    error("MEMBER_ALREADY_IN_GROUP", CA, "email", "hm-ex@example.com");
    // The email already belongs to hm-ex, so pairing it with another username is refused.
    error("USERNAME_EMAIL_DO_NOT_MATCH", CA, "email", "hm-ex@example.com", "member-username", "hm-ex2");
  }

  @Test
  void administratorWithoutEmail() throws Exception {
    ok(CM, "member-username", "hm-ne", "welcome-email", "false");
    // Sending the mail needs an email address; the refusal leaves no admin membership behind.
    error("MEMBER_HAS_NO_EMAIL", CA, "member-username", "hm-ne", "send-email", "true");
    assertEquals("0", editorOf("hm-ne", "admin"));
    ok(CA, "member-username", "hm-ne", "send-email", "false");
    assertEquals("1", editorOf("hm-ne", "admin"));
  }

  @Test
  void callersWithoutPermission() throws Exception {
    ok(CM, "member-username", "hm-plain", "member-password", "Hm-plain-pass1", "auto-activate", "true");
    ok(CM, "member-username", "hm-ed", "member-password", "Hm-ed-pass1", "auto-activate", "true", "personal-group", "true");
    TestServer.Client plain = server.login("hm-plain", "Hm-plain-pass1");
    assertEquals(403, post(plain, CM, "member-username", "hm-by-plain").statusCode());
    assertEquals(403, post(plain, CA, "member-username", "hm-plain", "send-email", "false").statusCode());
    // An anonymous caller gets 401 while a logged-in member without rights gets 403.
    assertEquals(401, post(server.client(), CM, "member-username", "hm-anon").statusCode());
    // A group editor manages accounts, not administrators
    TestServer.Client editor = server.login("hm-ed", "Hm-ed-pass1");
    assertEquals(200, post(editor, CM, "member-username", "hm-by-ed").statusCode());
    assertEquals(403, post(editor, CA, "member-username", "hm-ed", "send-email", "false").statusCode());
    // Neither refused request created a member.
    assertNull(query("SELECT id FROM members WHERE username IN (?, ?)", "hm-by-plain", "hm-anon"));
    // Promoted: the session has the rights at once
    ok(CA, "member-username", "hm-plain", "send-email", "false");
    // The plain client logged in before its promotion, yet its existing session can now create
    // administrators.
    assertEquals(200, post(plain, CA, "member-username", "hm-ed", "send-email", "false").statusCode());
  }
}
