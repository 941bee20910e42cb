/*
 * Checks the /authenticate endpoint end to end against a running TestServer: password logins with
 * and without the remember cookie, the refusals (lockout, unactivated, external-only, unknown
 * user, wrong method or action), id token logins, one-time auth codes, logout, CORS headers and a
 * permission check on uploads. The members used are created once by the BeforeAll method through
 * the admin client, and each test then opens fresh clients so that cookies from one check never
 * leak into another. Results are read from the JSON body's status field rather than the HTTP code,
 * which stays 200 for refused logins.
 */
package com.obvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuthenticateTest {

  static final String PASS = "hauth-Pass1";
  static final String EXT = "hauth-ext@partner.example";
  static TestServer server;

  @BeforeAll
  static void members() throws Exception {
    server = TestServer.configured();
    TestServer.Client admin = server.login(TestServer.ADMIN, TestServer.ADMIN_PASSWORD);
    // Each row is username, email and the auto-activate flag; hauth-new stays unactivated for the
    // activation_required case, and hauth-ext uses the partner email whose logins come back as
    // external_only.
    for (String[] m : new String[][] {{"hauth-lock", "hauth-lock@example.com", "true"},
        {"hauth-new", "hauth-new@example.com", "false"}, {"hauth-ext", EXT, "true"}, {"hauth-plain", "hauth-plain@example.com", "true"}}) {
      HttpResponse<String> res = admin.post("/g/create-member", Map.of("member-username", m[0], "email", m[1],
          "member-password", PASS, "auto-activate", m[2], "welcome-email", "false"));
      assertEquals(200, res.statusCode(), res.body());
    }
  }

  /**
   * Pairs the varargs as name/value, so the params must come in even numbers or the loop reads
   * past the end.
   */
  static HttpResponse<String> auth(TestServer.Client c, String... params) throws Exception {
    Map<String, String> form = new HashMap<>();
    for (int i = 0; i < params.length; i += 2) form.put(params[i], params[i + 1]);
    return c.post("/authenticate", form);
  }

  /**
   * Asserts 200 first, so a refusal shows up as a status string and never as an HTTP error;
   * TestServer.find returns null when the pattern does not match.
   */
  static String status(HttpResponse<String> res) {
    assertEquals(200, res.statusCode(), res.body());
    return TestServer.find("\"status\":\"([^\"]*)\"", res.body());
  }

  static String login(TestServer.Client c, String user, String pass) throws Exception {
    return status(auth(c, "action", "login", "login-username", user, "login-password", pass));
  }

  /**
   * Runs the identity provider stub as a separate Java source launch with the shared test secret,
   * the email and a lifetime in seconds (300 by default; a negative value gives a token already
   * expired), and reads the token from its standard output.
   */
  static String idToken(String email, String... seconds) throws Exception {
    String java = System.getProperty("java.home") + "/bin/java";
    Process p = new ProcessBuilder(java, "stubs/identity-provider/IssueIdToken.java", "test-secret", email,
        seconds.length > 0 ? seconds[0] : "300").start();
    String token = new String(p.getInputStream().readAllBytes()).trim();
    assertEquals(0, p.waitFor());
    return token;
  }

  @Test
  void loginWithPasswordAndRemember() throws Exception {
    TestServer.Client c = server.client();
    assertEquals("success", status(auth(c, "action", "login", "login-username", TestServer.ADMIN,
        "login-password", TestServer.ADMIN_PASSWORD, "remember", "true")));
    assertNotNull(c.cookie("JSESSIONID"));
    // The remember cookie from a real login is replayed alone in a new client, which must reach
    // the admin-only /setup without logging in.
    HttpCookie remember = c.cookies.getCookieStore().getCookies().stream()
        .filter(k -> k.getName().equals("remember")).findFirst().orElseThrow();
    TestServer.Client fresh = server.client();
    fresh.cookies.getCookieStore().add(URI.create(server.base), remember);
    assertEquals(200, fresh.get("/setup").statusCode());
    // Without remember, no cookie; a forged cookie for admin is refused
    TestServer.Client plain = server.client();
    assertEquals("success", login(plain, "hauth-plain", PASS));
    assertNull(plain.cookie("remember"));
    TestServer.Client forged = server.client();
    // The forged value keeps the first 43 characters of the real cookie value but changes the
    // expiry time, so the server must reject it even though part of it is genuine.
    String value = "admin|" + (System.currentTimeMillis() + 100000) + "|" + remember.getValue().substring(0, 43);
    forged.cookies.getCookieStore().add(URI.create(server.base), HttpCookie.parse("remember="
        + Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes()) + "; Path=/").get(0));
    assertEquals(401, forged.get("/setup").statusCode());
  }

  @Test
  void loginRefusals() throws Exception {
    TestServer.Client c = server.client();
    // Five wrong passwords lock the account, after which even the right password gives locked and
    // no session cookie is set.
    for (int i = 0; i < 5; i++) assertEquals("failed", login(c, "hauth-lock", "wrong-password"));
    assertEquals("locked", login(c, "hauth-lock", PASS));
    assertNull(c.cookie("JSESSIONID"));
    HttpResponse<String> res = auth(c, "action", "login", "login-username", "hauth-new", "login-password", PASS);
    assertEquals("activation_required", status(res));
    assertEquals("hauth-new@example.com", TestServer.find("\"email\":\"([^\"]*)\"", res.body()));
    assertEquals("external_only", login(c, "hauth-ext", PASS));
    // The external_only refusal applies whether the member is named by username or by email.
    assertEquals("external_only", login(c, EXT, PASS));
    assertEquals("failed", login(c, "hauth-nobody", PASS));
    // A password login is accepted on POST only; GET returns 405.
    assertEquals(405, c.get("/authenticate?action=login&login-username=hauth-plain&login-password=" + PASS).statusCode());
    assertEquals(400, auth(c, "action", "hauth").statusCode());
  }

  @Test
  void loginWithIdToken() throws Exception {
    String token = idToken(EXT);
    TestServer.Client c = server.client();
    assertEquals("success", status(auth(c, "action", "login", "id_token", token)));
    // The token login succeeds, but the session is not an administrator's, so /setup answers 403
    // rather than 401.
    assertEquals(403, c.get("/setup").statusCode());
    String[] parts = token.split("\\.");
    String other = idToken("admin@example.com").split("\\.")[1];
    TestServer.Client t = server.client();
    // The header and signature of one token are joined to the payload issued for the admin email,
    // so the signature no longer matches and the login fails.
    assertEquals("failed", status(auth(t, "action", "login", "id_token", parts[0] + "." + other + "." + parts[2])));
    assertEquals("failed", status(auth(t, "action", "login", "id_token", idToken(EXT, "-60"))));
    assertEquals("failed", status(auth(t, "action", "login", "id_token", idToken("hauth-none@partner.example"))));
    // Client t never logged in, so none of the failed tokens gave it a session.
    assertEquals(401, t.get("/setup").statusCode());
  }

  @Test
  void authCode() throws Exception {
    TestServer.sql("INSERT INTO oauth_client (identifier, redirect_uri, scopes) VALUES ('hauth-client', 'http://localhost/cb', 'openid')");
    String token = idToken(EXT);
    TestServer.Client c = server.client();
    assertEquals("failed", status(auth(c, "action", "code", "id_token", token, "client_id", "hauth-unknown")));
    // A code request needs both a registered client_id and an id_token; missing either gives
    // failed.
    assertEquals("failed", status(auth(c, "action", "code", "client_id", "hauth-client")));
    HttpResponse<String> res = auth(c, "action", "code", "id_token", token, "client_id", "hauth-client");
    assertEquals("auth_code", status(res));
    String code = TestServer.find("\"code\":\"([^\"]*)\"", res.body());
    // Issuing a code does not log the caller in.
    assertNull(c.cookie("JSESSIONID"));
    // A code is accepted on GET, once, for its own client only
    String login = "/authenticate?action=login&auth_code=" + code + "&client_id=";
    // The attempt with the wrong client fails without using up the code, since the next call with
    // the right client still succeeds.
    assertEquals("failed", status(c.get(login + "hauth-unknown")));
    assertEquals("success", status(c.get(login + "hauth-client")));
    assertEquals(403, c.get("/setup").statusCode());
    // A fresh client replaying the same code fails because the code was consumed.
    assertEquals("failed", status(server.client().get(login + "hauth-client")));
  }

  @Test
  void logout() throws Exception {
    TestServer.Client c = server.client();
    assertEquals("success", status(auth(c, "action", "login", "login-username", "hauth-plain", "login-password", PASS,
        "remember", "true")));
    assertNotNull(c.cookie("remember"));
    assertEquals("logout", status(auth(c, "action", "logout")));
    // Logout removes the remember cookie as well as the session, so /setup falls back to 401.
    assertNull(c.cookie("remember"));
    assertEquals(401, c.get("/setup").statusCode());
  }

  @Test
  void corsHeaders() throws Exception {
    for (String origin : new String[] {"http://localhost", "http://evil.example"}) {
      HttpResponse<String> res = server.client().send(server.client().request("/authenticate?action=logout")
          .header("Origin", origin).GET());
      // Only the localhost origin is echoed with credentials allowed; for the other origin both
      // headers are absent.
      boolean ok = origin.endsWith("localhost");
      assertEquals(ok ? origin : null, res.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
      assertEquals(ok ? "true" : null, res.headers().firstValue("Access-Control-Allow-Credentials").orElse(null));
    }
    // A password login from an unacceptable origin is refused
    TestServer.Client c = server.client();
    HttpResponse<String> res = c.send(c.request("/authenticate").header("Origin", "http://evil.example")
        .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(
        "action=login&login-username=hauth-plain&login-password=" + PASS)));
    // The body is searched for success because the refusal status is not fixed here; only the
    // absence of a login and of a session cookie is checked.
    assertNull(TestServer.find("(success)", res.body()), res.body());
    assertNull(c.cookie("JSESSIONID"));
  }

  @Test
  void permissionChecks() throws Exception {
    TestServer.Client plain = server.client();
    assertEquals("success", login(plain, "hauth-plain", PASS));
    // An editor of a group with no template project has no project to configure
    TestServer.sql("INSERT INTO groups (name, owner, project) VALUES (?, NULL, false), (?, ?, true)", "hauth-team", "hauthproj", "hauthproj");
    // Makes hauth-plain an editor of hauth-team, which is not a project, so the upload into the
    // hauthproj template must be refused with 403.
    TestServer.sql("INSERT INTO member_for_group (member_id, group_id, editor) SELECT m.id, g.id, true FROM members m, groups g"
        + " WHERE m.username = ? AND g.name = ?", "hauth-plain", "hauth-team");
    assertEquals(403, plain.send(plain.request("/upload-resource?group=hauth-team&location=/template/hauthproj/js")
        .header("X-File-Name", "z.js").POST(HttpRequest.BodyPublishers.ofString("z"))).statusCode());
  }
}
