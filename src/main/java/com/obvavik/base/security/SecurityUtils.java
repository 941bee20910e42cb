package com.obvavik.base.security;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.obvavik.base.FoundationException;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Product key, passwords, sign-in sessions, remember-me and anti-CSRF cookies, and ID tokens.
 */
public final class SecurityUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtils.class);

  // Session attributes
  private static final String MEMBER_ID = "com.obvavik.member-id";
  private static final String XSRF_TOKEN = "com.obvavik.xsrf-token";

  private static final String XSRF_COOKIE = "XSRF-TOKEN";
  private static final String REMEMBER_COOKIE = "remember";
  private static final int REMEMBER_SECONDS = 14 * 24 * 3600;

  // The maker's public key; the project ships none, so without it every product key is invalid
  private static final String PRODUCT_KEY_RESOURCE = "/com/obvavik/base/security/product-key.pub";

  private static final int ITERATIONS = 310_000;
  private static final int MAX_FAILURES = 5;
  private static final long LOCK_MILLIS = 15 * 60 * 1000L;

  private static final Pattern EMAIL_CLAIM = Pattern.compile("\"email\"\\s*:\\s*\"([^\"\\\\]*)\"");
  private static final Pattern EXP_CLAIM = Pattern.compile("\"exp\"\\s*:\\s*(\\d+)");

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
  private static final Base64.Decoder B64D = Base64.getUrlDecoder();

  // Failed sign-ins in a row per username: {count, time of the last failure}
  private static final Map<String, long[]> FAILURES = new ConcurrentHashMap<>();

  private static volatile PublicKey productPublicKey;

  private SecurityUtils() {
  }

  /**
   * @return true when the global setting productKey is the maker's signature of the licence settings.
   */
  public static boolean isProductKeyValid() {
    PublicKey key = productPublicKey();
    if (key == null) return false;
    String data = String.join("|", GlobalSettings.get("webSiteAddress", ""), GlobalSettings.get("projects", "unlimited"),
        GlobalSettings.get("groups", "unlimited"), GlobalSettings.get("members", "unlimited"),
        GlobalSettings.get("licenseExpires", ""));
    try {
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initVerify(key);
      signature.update(data.getBytes(UTF_8));
      return signature.verify(Base64.getMimeDecoder().decode(GlobalSettings.get("productKey", "")));
    } catch (GeneralSecurityException | IllegalArgumentException ex) {
      return false;
    }
  }

  // Reads the public key (DER) once it is there; null while it is missing.
  private static PublicKey productPublicKey() {
    if (productPublicKey == null) {
      try (InputStream in = SecurityUtils.class.getResourceAsStream(PRODUCT_KEY_RESOURCE)) {
        if (in == null) return null;
        productPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(in.readAllBytes()));
      } catch (IOException | GeneralSecurityException | IllegalArgumentException ex) {
        LOGGER.error("Unable to read the product public key", ex);
      }
    }
    return productPublicKey;
  }

  /**
   * @return true when licenseExpires (yyyy-MM-dd) is before today (or unreadable); false when empty.
   */
  public static boolean isLicenseExpired() {
    String expires = GlobalSettings.get("licenseExpires", "").trim();
    if (expires.isEmpty()) return false;
    try {
      return LocalDate.parse(expires).isBefore(LocalDate.now());
    } catch (DateTimeParseException ex) {
      return true;
    }
  }

  /**
   * @return the password hashed with PBKDF2 and a random salt: pbkdf2$iterations$salt$hash.
   */
  public static String encodeAndSaltPassword(String password) throws FoundationException {
    if (password == null) throw new FoundationException("No password to encode");
    byte[] salt = new byte[16];
    RANDOM.nextBytes(salt);
    try {
      return "pbkdf2$" + ITERATIONS + "$" + B64.encodeToString(salt) + "$" + B64.encodeToString(pbkdf2(password, salt, ITERATIONS));
    } catch (GeneralSecurityException ex) {
      throw new FoundationException("Unable to encode the password", ex);
    }
  }

  private static byte[] pbkdf2(String password, byte[] salt, int iterations) throws GeneralSecurityException {
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
    return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
  }

  // True when the password matches a value made by encodeAndSaltPassword.
  private static boolean matches(String password, String stored) {
    String[] parts = stored == null ? new String[0] : stored.split("\\$");
    if (parts.length != 4 || !"pbkdf2".equals(parts[0])) return false;
    try {
      byte[] hash = pbkdf2(password, B64D.decode(parts[2]), Integer.parseInt(parts[1]));
      return MessageDigest.isEqual(hash, B64D.decode(parts[3]));
    } catch (GeneralSecurityException | IllegalArgumentException ex) {
      return false;
    }
  }

  /**
   * Checks {username, password} against the stored hash.
   *
   * @throws LockedAccountException after 5 failures in a row for the username (for 15 minutes).
   */
  public static boolean checkPassword(Database db, String[] credentials, String ip) throws LockedAccountException, DatabaseException {
    String username = credentials[0];
    if (username == null || credentials[1] == null) return false;
    long[] failures = FAILURES.get(username);
    if (failures != null && failures[0] >= MAX_FAILURES) {
      if (System.currentTimeMillis() - failures[1] < LOCK_MILLIS) throw new LockedAccountException("Account locked");
      FAILURES.remove(username);
    }
    Member member = DatabaseQuery.getMemberByUsername(db, username);
    if (member != null && matches(credentials[1], member.getPassword())) {
      FAILURES.remove(username);
      return true;
    }
    FAILURES.merge(username, new long[] {1, System.currentTimeMillis()}, (old, now) -> new long[] {old[0] + 1, now[1]});
    LOGGER.warn("Failed sign-in from {}", ip);
    return false;
  }

  /**
   * @param level WEAK (any), MEDIUM (8+ characters) or STRONG (8+ with 3 of lower, upper, digit, other).
   */
  public static boolean isPasswordAtLeast(String password, String level) {
    if (password == null) return false;
    if ("WEAK".equals(level)) return true;
    if (password.length() < 8) return false;
    if ("MEDIUM".equals(level)) return true;
    int kinds = 0;
    if (password.chars().anyMatch(Character::isLowerCase)) kinds++;
    if (password.chars().anyMatch(Character::isUpperCase)) kinds++;
    if (password.chars().anyMatch(Character::isDigit)) kinds++;
    if (password.chars().anyMatch(c -> !Character.isLetterOrDigit(c))) kinds++;
    return kinds >= 3;
  }

  public static void login(Database db, String username, HttpServletRequest req) {
    login(db, username, req, false);
  }

  /**
   * Logs the member in: the session (a new one with renewSession) holds the member id and a new anti-CSRF token.
   */
  public static void login(Database db, String username, HttpServletRequest req, boolean renewSession) {
    Member member;
    try {
      member = DatabaseQuery.getMemberByUsername(db, username);
    } catch (DatabaseException ex) {
      throw new IllegalStateException("Unable to find member to log in", ex);
    }
    if (member == null) throw new IllegalArgumentException("No member to log in");
    login(member, req, renewSession);
  }

  private static void login(Member member, HttpServletRequest req, boolean renewSession) {
    HttpSession session = req.getSession(false);
    if (renewSession && session != null) session.invalidate();
    session = req.getSession(true);
    session.setAttribute(MEMBER_ID, member.getId());
    session.setAttribute(XSRF_TOKEN, randomToken());
  }

  /**
   * Ends the session and clears the remember-me cookie.
   */
  public static void logout(Database db, HttpServletRequest req, HttpServletResponse res) {
    HttpSession session = req.getSession(false);
    if (session != null) session.invalidate();
    res.addCookie(cookie(req, REMEMBER_COOKIE, "", 0, true));
  }

  /**
   * Sets the cookie "remember": base64url of username|expiry millis|HMAC-SHA256 keyed by the stored password hash.
   */
  public static void setRememberMeCookie(Database db, HttpServletRequest req, HttpServletResponse res, Member member) {
    String data = member.getUsername() + "|" + (System.currentTimeMillis() + REMEMBER_SECONDS * 1000L);
    String value = data + "|" + B64.encodeToString(hmac(member.getPassword(), data));
    res.addCookie(cookie(req, REMEMBER_COOKIE, B64.encodeToString(value.getBytes(UTF_8)), REMEMBER_SECONDS, true));
  }

  /**
   * @return the member of the session, else the member of a valid remember-me cookie (then logged in), else null.
   */
  public static Member getLoggedInMember(Database db, HttpServletRequest req) throws DatabaseException {
    Object id = sessionAttribute(req, MEMBER_ID);
    Member member = id instanceof Long ? DatabaseQuery.getMemberById(db, (Long) id) : null;
    if (member == null) {
      member = getRememberedMember(db, req);
      if (member != null) login(member, req, true);
    }
    return member;
  }

  // The member of an unexpired remember-me cookie whose HMAC matches, else null.
  private static Member getRememberedMember(Database db, HttpServletRequest req) throws DatabaseException {
    String value = cookieValue(req, REMEMBER_COOKIE);
    if (Strings.isEmpty(value)) return null;
    try {
      // username|expiry|hmac, where only the username may hold '|'
      String text = new String(B64D.decode(value), UTF_8);
      int mac = text.lastIndexOf('|');
      int expiry = mac < 1 ? -1 : text.lastIndexOf('|', mac - 1);
      if (expiry < 0 || Long.parseLong(text.substring(expiry + 1, mac)) < System.currentTimeMillis()) return null;
      Member member = DatabaseQuery.getMemberByUsername(db, text.substring(0, expiry));
      if (member == null) return null;
      byte[] expected = B64.encodeToString(hmac(member.getPassword(), text.substring(0, mac))).getBytes(UTF_8);
      return MessageDigest.isEqual(expected, text.substring(mac + 1).getBytes(UTF_8)) ? member : null;
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  /**
   * Sends the session's anti-CSRF token as cookie XSRF-TOKEN (readable by scripts) unless the request has it.
   */
  public static void sendAntiCSRFCookie(HttpServletRequest req, HttpServletResponse res) {
    Object token = sessionAttribute(req, XSRF_TOKEN);
    // Sent once an answer: both the permission check and the printer ask for it
    if (token != null && !token.equals(cookieValue(req, XSRF_COOKIE)) && req.getAttribute(XSRF_COOKIE) == null) {
      res.addCookie(cookie(req, XSRF_COOKIE, (String) token, -1, false));
      req.setAttribute(XSRF_COOKIE, token);
    }
  }

  /**
   * @throws SecurityException unless header X-XSRF-TOKEN or parameter xsrf-token is the session's token.
   */
  public static void validateAntiCSRFToken(HttpServletRequest req) {
    Object token = sessionAttribute(req, XSRF_TOKEN);
    String sent = req.getHeader("X-XSRF-TOKEN");
    if (sent == null) sent = req.getParameter("xsrf-token");
    if (token == null || sent == null || !MessageDigest.isEqual(((String) token).getBytes(UTF_8), sent.getBytes(UTF_8))) {
      throw new SecurityException("Invalid anti-CSRF token");
    }
  }

  /**
   * @throws SecurityException when an Origin or Referer header is present and not acceptable by CORS.
   */
  public static void validateOriginReferer(HttpServletRequest req, Database db) throws DatabaseException {
    for (String header : new String[] {"Origin", "Referer"}) {
      String value = req.getHeader(header);
      if (value != null && !CORS.isAcceptableOrigin(value, db)) throw new SecurityException(header + " not accepted");
    }
  }

  public static String getRemoteIP(HttpServletRequest req) {
    return req.getRemoteAddr();
  }

  public static IdentityConfig getIdentityConfig() {
    return new IdentityConfig();
  }

  /**
   * @param idToken a JWT signed HS256 with the global setting identitySecret.
   * @return the member whose email is the token's email claim when the token is valid and unexpired, else null.
   */
  public static Member identifyMember(Database db, String idToken, String ip) {
    String secret = GlobalSettings.get("identitySecret");
    if (Strings.isEmpty(secret) || idToken == null) return null;
    try {
      String[] parts = idToken.split("\\.");
      if (parts.length != 3 || !MessageDigest.isEqual(hmac(secret, parts[0] + "." + parts[1]), B64D.decode(parts[2]))) {
        LOGGER.warn("Invalid ID token from {}", ip);
        return null;
      }
      String payload = new String(B64D.decode(parts[1]), UTF_8);
      Matcher email = EMAIL_CLAIM.matcher(payload);
      Matcher exp = EXP_CLAIM.matcher(payload);
      if (!email.find() || !exp.find() || Long.parseLong(exp.group(1)) * 1000 <= System.currentTimeMillis()) return null;
      return DatabaseQuery.getMemberByEmail(db, email.group(1));
    } catch (DatabaseException | RuntimeException ex) {
      LOGGER.warn("Unable to identify member from {}: {}", ip, ex.toString());
      return null;
    }
  }

  // 32 random bytes, base64url
  public static String randomToken() {
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    return B64.encodeToString(bytes);
  }

  // HMAC-SHA256 (an empty or null key is an IllegalArgumentException).
  private static byte[] hmac(String key, String data) {
    if (Strings.isEmpty(key)) throw new IllegalArgumentException("No key");
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
      return mac.doFinal(data.getBytes(UTF_8));
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static Object sessionAttribute(HttpServletRequest req, String name) {
    HttpSession session = req.getSession(false);
    return session == null ? null : session.getAttribute(name);
  }

  private static String cookieValue(HttpServletRequest req, String name) {
    Cookie[] cookies = req.getCookies();
    if (cookies != null) {
      for (Cookie cookie : cookies) {
        if (name.equals(cookie.getName())) return cookie.getValue();
      }
    }
    return null;
  }

  private static Cookie cookie(HttpServletRequest req, String name, String value, int maxAge, boolean httpOnly) {
    Cookie cookie = new Cookie(name, value);
    cookie.setPath("/");
    cookie.setMaxAge(maxAge);
    cookie.setHttpOnly(httpOnly);
    cookie.setSecure(req.isSecure());
    return cookie;
  }
}
