/*
 * Handles sign-in, sign-out and authorization-code requests over GET and POST, both routed into
 * one process method that opens a database transaction and picks a handler from the action
 * parameter. Each handler returns an AuthResponse that is printed as an authenticate object; the
 * transaction is committed only after that write. Accepted cross-origin callers get CORS headers
 * before any handler runs. Failures abort the transaction, send an error and log a 500 access
 * entry, and the database is closed in every case once a transaction object exists.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Output;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.CORS;
import com.obvavik.base.security.IdentityConfig;
import com.obvavik.base.security.LockedAccountException;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpHeaderUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// FIXME : Needs to be cleaned up

/**
 * Return authentication information
 *
 * Login, logout and authorization code requests.
 *
 * Parameters:
 *   action=(login, logout, code)
 */
@Output(types={OutputType.JSON, OutputType.XML})
@PublicAPI
public final class Authenticate extends HttpServlet{

  private static final Logger LOGGER = LoggerFactory.getLogger(Authenticate.class);

  // Constants are printed through name().toLowerCase() as the status field, so renaming one
  // changes the value clients receive.
  private enum AuthStatus { logout, failed, locked, activation_required, success, auth_code, external_only }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    this.process(req, res);
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    this.process(req, res);
  }

  // The login branch is chosen in this order: an auth_code parameter selects code login with any
  // HTTP method; otherwise only POST is accepted, and id_token selects token login over password
  // login.
  public void process(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // Start time used by every logAccess call to report how long the request took.
    long start = System.currentTimeMillis();

    WebRequest wr = new WebRequest(req, res);

    String action = wr.getParameter("action");

    // Open the transaction
    Database db = wr.getDatabase();
    // Returns before the try block, so the finally block that closes db is never reached with a
    // null database.
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      // Start the transaction
      tr.begin();

      // Check origin
      String origin = req.getHeader("Origin");
      // The request's origin is echoed back only when CORS accepts it, and credentials are allowed
      // so session cookies set by login reach a cross-origin caller; by the CORS standard a
      // wildcard origin could not be combined with credentials.
      if (origin != null && CORS.isAcceptableOrigin(origin, db)) {
        res.setHeader("Access-Control-Allow-Origin", HttpHeaderUtils.toSafeHeader(origin));
        res.setHeader("Access-Control-Allow-Credentials", "true");
      }

      AuthResponse response;
      if ("logout".equals(action)) {
        response = logout(db, wr);
      } else if ("code".equals(action)) {
        response = getAuthCode(db, wr);
      } else if ("login".equals(action)) {
        String code = wr.getParameter("auth_code");
        if (code != null) {
          response = loginWithCode(db, wr);
        } else {
          // Login must be POST
          if (!"POST".equals(req.getMethod())) {
            // Aborts and returns with no access log entry, unlike the invalid-action branch below;
            // the finally block still closes db.
            wr.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Only POST allowed");
            tr.abort();
            return;
          }
          String token = wr.getParameter("id_token");
          if (token != null) {
            response = loginWithToken(db, wr);
          } else {
            response = loginWithPassword(db, wr);
          }
        }
      } else {
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid action");
        tr.abort();
        WebUtilities.logAccess(req, HttpServletResponse.SC_BAD_REQUEST, "authenticate", start);
        return;
      }

      // Write response
      UniversalPrinter out = WebUtilities.getUniversalPrinter(req, res);
      // The body is printed before commit, so a commit failure is caught after output has already
      // been written.
      response.write(out);

      // Commit transaction
      tr.commit();

      // A successful logout is never access-logged; every other successful action is.
      if (!"logout".equals(action)) WebUtilities.logAccess(req, HttpServletResponse.SC_OK, "authenticate", start);

    } catch (StartTransactionException ex) {
      // No abort here because begin() itself failed and there is no open transaction to roll back.
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "authenticate", start);
    } catch (IOException ex) {
      tr.abort();
      wr.sendError(ex);
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "authenticate", start);
    } catch (Exception ex) {
      tr.abort();
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "authenticate", start);
    } finally {
      // Finally, close the connection
      db.close();
    }
  }

  private AuthResponse logout(Database db, WebRequest wr) throws DatabaseException {
    SecurityUtils.logout(db, wr.request(), wr.response());
    return new AuthResponse(AuthStatus.logout);
  }

  // Requires an id_token; without one it fails. The client comes from client_id (default empty),
  // the member from the token plus the caller's remote IP, and the requested scope is narrowed by
  // the client. The code is issued against the client id, the client's registered redirect URI,
  // the member id and that scope.
  private AuthResponse getAuthCode(Database db, WebRequest wr) throws DatabaseException, OAuthException {
    String token = wr.getParameter("id_token");
    if (token != null) {
      String clientId = wr.getParameter("client_id", "");
      Client client = OAuthQuery.getClientByIdentifier(db, clientId);
      if (client == null) {
        LOGGER.warn("Attempting to sign in with unregistered client");
        return new AuthResponse(AuthStatus.failed);
      }
      // A missing redirect URI becomes the empty string, the same conversion loginWithCode
      // applies, so issuing and consuming pass CodeManager equal values.
      String redirectUri = Objects.toString(client.getRedirectURI(), "");

      Member mem = SecurityUtils.identifyMember(db, token, SecurityUtils.getRemoteIP(wr.request()));
      if (mem == null) {
        LOGGER.warn("Attempting to sign in unknown member");
        return new AuthResponse(AuthStatus.failed);
      }


      String scope = client.filterScopes(wr.getParameter("scope", ""));

      String authCode = CodeManager.singleton().issue(clientId, redirectUri, mem.getId(), scope);

      LOGGER.warn("Issuing auth code");

      return new AuthResponse(AuthStatus.auth_code, authCode);
    } else {
      return new AuthResponse(AuthStatus.failed);
    }
  }

  private AuthResponse loginWithToken(Database db, WebRequest wr) {
    String token = wr.getParameter("id_token");
    Member mem = SecurityUtils.identifyMember(db, token, SecurityUtils.getRemoteIP(wr.request()));
    if (mem == null) {
      return new AuthResponse(AuthStatus.failed);
    } else {
      // Sign-in is done by username, so the session is tied to the member the token resolved to.
      SecurityUtils.login(db, mem.getUsername(), wr.request(), true);
      return new AuthResponse(AuthStatus.success);
    }
  }

  private AuthResponse loginWithCode(Database db, WebRequest wr) throws DatabaseException {
    String code = wr.getParameter("auth_code");
    String clientId =  wr.getParameter("client_id", "");
    Client client = OAuthQuery.getClientByIdentifier(db, clientId);
    if (client == null) {
      LOGGER.warn("Attempting to sign in with unregistered client");
      return new AuthResponse(AuthStatus.failed);
    }
    String redirectUri = Objects.toString(client.getRedirectURI(), "");

    // Gets the code back only when CodeManager matches it against the same client id and
    // client-derived redirect URI that getAuthCode used, so a code issued to one client fails
    // under another.
    AuthorizationCode authorizationCode = CodeManager.singleton().consumeIfMatch(code, clientId, redirectUri);
    // An unknown, mismatched or expired code all give the same failed status.
    if (authorizationCode == null || authorizationCode.hasExpired()) {
      return new AuthResponse(AuthStatus.failed);
    }
    long memberId = authorizationCode.getMemberId();

    Member mem = DatabaseQuery.getMemberById(db, memberId);
    if (mem == null) {
      return new AuthResponse(AuthStatus.failed);
    }
    String email = mem.getEmail();

    IdentityConfig config = SecurityUtils.getIdentityConfig();
    // Even with a valid code, members whose email the identity configuration does not allow for
    // ID-token sign-in are refused.
    if (!config.allowsIDTokenForEmail(email)) {
      LOGGER.warn("Attempting to sign in internal user with an identity provider");
      return new AuthResponse(AuthStatus.failed);
    }

    SecurityUtils.login(db, mem.getUsername(), wr.request(), true);
    return new AuthResponse(AuthStatus.success);
  }


  private AuthResponse loginWithPassword(Database db, WebRequest wr) throws DatabaseException {

    IdentityConfig config = SecurityUtils.getIdentityConfig();
    // The policy is checked on the submitted username before the password is checked, and again
    // below on the stored email, because the username need not be the email address.
    if (!config.allowsPasswordForEmail(wr.getParameter("login-username"))) {
      return new AuthResponse(AuthStatus.external_only);
    }

    // Do not encode the credentials
    String[] credentials = new String[] { wr.getParameter("login-username"), wr.getParameter("login-password") };

    try {
      boolean valid = SecurityUtils.checkPassword(db, credentials, SecurityUtils.getRemoteIP(wr.request()));
      if (!valid) return new AuthResponse(AuthStatus.failed);
    } catch (LockedAccountException ex) {
      // A locked account reports locked rather than failed, whether or not the password was right.
      return new AuthResponse(AuthStatus.locked);
    }
    Member mem = DatabaseQuery.getMemberByUsername(db, credentials[0]);


    if (!config.allowsPasswordForEmail(mem.getEmail())) {
      return new AuthResponse(AuthStatus.external_only);
    }

    if (!MemberRule.isMemberActivated(mem)) {
      // Member needs to be activated
      return new AuthResponse(AuthStatus.activation_required, mem);
    }

    // Runs only after the credentials and activation pass, and before the session login.
    SecurityUtils.validateOriginReferer(wr.request(), db);

    SecurityUtils.login(db, credentials[0], wr.request(), true);

    // The remember-me cookie is set only when remember is true; it defaults to false.
    if (wr.getBooleanParameter("remember", false)) {
      SecurityUtils.setRememberMeCookie(db, wr.request(), wr.response(), mem);
    }


    return new AuthResponse(AuthStatus.success);
  }

  // Each instance sets at most one of activationMember and authCode, depending on the constructor
  // used.
  private static final class AuthResponse {
    AuthStatus status;
    Member activationMember;
    String authCode;

    public AuthResponse(AuthStatus status) {
      this.status = status;
    }

    public AuthResponse(final AuthStatus status, final Member member) {
      this.status = status;
      activationMember = member;
    }

    public AuthResponse(final AuthStatus status, final String code) {
      this.status = status;
      authCode = code;
    }

    void write(UniversalPrinter out) {
      out.startObject("authenticate");
      out.field("status",  this.status.name().toLowerCase());
      // Email is printed only for responses built with a member, which here means
      // activation_required, and only when that member has an email.
      if (this.activationMember != null && MemberRule.hasEmail(this.activationMember)) {
        out.field("email", this.activationMember.getEmail());
      }
      if (this.authCode != null) {
        out.field("code", this.authCode);
      }
      IdentityConfig config = SecurityUtils.getIdentityConfig();
      String href = config.getPortalHref();
      String title =  config.getPortalTitle();
      // The portal block is added to every status, failures included, whenever the identity
      // configuration has a portal href.
      if (href != null) {
        out.startObject("portal");
        out.field("href", href);
        out.field("title", title);
        out.endObject();
      }
      out.endObject();
      out.flush();
    }
  }
}
