/*
 * Builds a test webapp per database name: it copies src/main/webapp and target/classes into
 * target/test-webapp-<name>, writes in the test's public key and global properties, and starts it
 * in Jetty on a free loopback port. fresh() empties the database schema first. configured() also
 * posts the setup form once and caches the server, so every caller shares it and its mail server.
 * Product keys are signed with the private half of the RSA pair made in the static block, so a key
 * verifies only on servers built in the same JVM. Client keeps cookies and echoes XSRF-TOKEN as a
 * header on every request.
 */
package com.obvavik;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the real webapp (web.xml, Initialise, servlets) in an embedded Jetty on loopback, against the
 * PostgreSQL database that .ci/run starts, with the test's own product key pair.
 */
public final class TestServer {

  /** Database name prefix: databases PREFIX_test and PREFIX_setup, owned by role obvavik */
  static final String DB = System.getProperty("test.db", "obvavik");

  /**
   * Used both by setupForm and by tests that log in.
   */
  static final String ADMIN = "admin";
  static final String ADMIN_PASSWORD = "Adm1n-Passw0rd";

  /**
   * Generated once per JVM; checked exceptions are wrapped because a static initializer cannot
   * throw them.
   */
  private static final KeyPair KEYS;
  static {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      KEYS = generator.generateKeyPair();
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Guarded by the synchronized configured(), so a single server is created.
   */
  private static TestServer configured;

  /**
   * Started by configured() and left running for the whole JVM.
   */
  static GreenMail mail;

  final File webapp;
  private final Server server;
  final String base;

  private TestServer(String name) throws Exception {
    // Named after the database, so the setup and configured servers share no files. Deleting the
    // folder first removes what an earlier run left.
    this.webapp = new File("target/test-webapp-" + name).getAbsoluteFile();
    FileUtils.deleteDirectory(this.webapp);
    FileUtils.copyDirectory(new File("src/main/webapp"), this.webapp);
    File classes = new File(this.webapp, "WEB-INF/classes");
    FileUtils.copyDirectory(new File("target/classes"), classes);
    // The test's own public key, where the product reads it, in this copy of the class path only
    Files.write(new File(classes, "com/obvavik/base/security/product-key.pub").toPath(), KEYS.getPublic().getEncoded());
    // Settings that Setup has no parameter for: the identity provider's secret and external domain
    Files.writeString(new File(this.webapp, "WEB-INF/config/global.properties").toPath(),
        "identitySecret=test-secret\nidentityExternalDomains=partner.example\n");
    this.server = new Server();
    ServerConnector connector = new ServerConnector(this.server);
    // No port is set, so Jetty binds a free one, read back after start().
    connector.setHost("127.0.0.1");
    this.server.addConnector(connector);
    WebAppContext context = new WebAppContext(this.webapp.getPath(), "/");
    this.server.setHandler(context);
    this.server.start();
    this.base = "http://127.0.0.1:" + connector.getLocalPort();
  }

  /**
   * A new webapp with no settings, on an emptied database.
   */
  static TestServer fresh(String database) throws Exception {
    // The schema is emptied before the webapp starts, so it finds no tables.
    resetDatabase(database);
    return new TestServer(database);
  }

  /**
   * The webapp set up once on database DB_test, with a test mail server and the administrator.
   */
  static synchronized TestServer configured() throws Exception {
    // The first call does the work; later calls return the cached server.
    if (configured == null) {
      mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
      mail.start();
      TestServer server = fresh(DB + "_test");
      Client admin = server.client();
      Map<String, String> form = setupForm(DB + "_test", "localhost", productKey("localhost", "unlimited"), "unlimited");
      form.put("smtpserveraddress", "127.0.0.1");
      form.put("smtpserverport", Integer.toString(mail.getSmtp().getPort()));
      HttpResponse<String> res = admin.post("/setup", form);
      // A failed setup throws here, so the tests stop early with the server's answer.
      if (res.statusCode() != 200) throw new IllegalStateException(res.body());
      configured = server;
    }
    return configured;
  }

  /**
   * Insertion order keeps the request body stable; callers then put or remove fields. Projects and
   * groups are fixed to unlimited, matching the message that productKey signs.
   */
  static Map<String, String> setupForm(String database, String website, String key, String members) {
    Map<String, String> form = new LinkedHashMap<>();
    form.put("websiteaddress", website);
    form.put("productkey", key);
    form.put("projects", "unlimited");
    form.put("groups", "unlimited");
    form.put("members", members);
    form.put("updatedatabase", "true");
    form.put("createtables", "true");
    form.put("dbtype", "PostgreSQL");
    form.put("dbhostname", "localhost");
    form.put("dbname", database);
    form.put("dbloginname", "obvavik");
    form.put("dbloginpassword", "obvavik");
    form.put("adminfirstname", "Ada");
    form.put("adminsurname", "Admin");
    form.put("adminusername", ADMIN);
    form.put("adminemail", "admin@example.com");
    form.put("adminpassword", ADMIN_PASSWORD);
    return form;
  }

  /**
   * A product key signed with the test's own private key for these licence details.
   */
  static String productKey(String website, String members) throws Exception {
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(KEYS.getPrivate());
    // For example, productKey("localhost", "unlimited") signs the UTF-8 bytes of
    // localhost|unlimited|unlimited|unlimited|, and the Base64 of the signature is the key.
    signature.update((website + "|unlimited|unlimited|" + members + "|").getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(signature.sign());
  }

  static void resetDatabase(String database) throws Exception {
    try (Connection con = jdbc(database); Statement s = con.createStatement()) {
      // Removes every table in public. The database and the obvavik role must already exist.
      s.execute("DROP SCHEMA public CASCADE");
      s.execute("CREATE SCHEMA public");
    }
  }

  static Connection jdbc(String database) throws Exception {
    return DriverManager.getConnection("jdbc:postgresql://localhost/" + database, "obvavik", "obvavik");
  }

  // The statement with its values as parameters
  static PreparedStatement prepare(Connection con, String statement, Object... values) throws Exception {
    PreparedStatement s = con.prepareStatement(statement);
    // JDBC parameters start at 1, hence i + 1.
    for (int i = 0; i < values.length; i++) s.setObject(i + 1, values[i]);
    return s;
  }

  static void sql(String statement, Object... values) throws Exception {
    // Always runs on DB_test, the database of the configured server.
    try (Connection con = jdbc(DB + "_test"); PreparedStatement s = prepare(con, statement, values)) {
      s.execute();
    }
  }

  Client client() {
    return new Client();
  }

  /**
   * A client logged in with that username and password.
   */
  Client login(String username, String password) throws Exception {
    Client c = client();
    // Any answer without "success" throws, showing the body.
    HttpResponse<String> res = c.post("/authenticate", Map.of("action", "login", "login-username", username, "login-password", password));
    if (!res.body().contains("success")) throw new IllegalStateException(res.body());
    return c;
  }

  void stop() throws Exception {
    this.server.stop();
  }

  static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    // The regex needs a capturing group; null means no match.
    return m.find() ? m.group(1) : null;
  }

  /**
   * A browser: keeps its cookies, asks for JSON and sends the anti-CSRF token it was given.
   */
  final class Client {

    /**
     * Each client has its own cookie store, so every client is a separate session.
     */
    final CookieManager cookies = new CookieManager();
    final HttpClient http = HttpClient.newBuilder().cookieHandler(this.cookies).build();

    HttpRequest.Builder request(String path) {
      HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).header("Accept", "application/json");
      // Read on every request, so a token that changes at login is picked up.
      String token = cookie("XSRF-TOKEN");
      if (token != null) b.header("X-XSRF-TOKEN", token);
      return b;
    }

    String cookie(String name) {
      return this.cookies.getCookieStore().getCookies().stream()
          .filter(c -> c.getName().equals(name)).map(c -> c.getValue()).findFirst().orElse(null);
    }

    HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
      return this.http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> get(String path) throws Exception {
      return send(request(path).GET());
    }

    HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
      StringBuilder body = new StringBuilder();
      for (Map.Entry<String, String> e : form.entrySet()) {
        if (body.length() > 0) body.append('&');
        // Keys and values are URL-encoded as UTF-8 and joined with '&'; for example, a space
        // becomes '+'.
        body.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
      }
      return send(request(path).header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }
  }
}
