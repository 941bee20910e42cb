/*
 * Configures the installation over HTTP: GET reports the current setup and POST changes it. Both
 * handlers first check whether a database URL is stored; if one is, they open the database and
 * require a system administrator before going on. If none is stored yet, the check is skipped and
 * anyone may read or post the setup. POST reads each value under its new name, then its legacy
 * name, and validates it. It then tests the SMTP server, tests or creates the database, its user
 * and its tables, and saves the global and database settings. After that it reloads the database
 * configuration, creates the administrator on the new database and answers with the same setup
 * object that GET writes. The steps run in a fixed order: settings are saved only after every test
 * passes, and the admin is created only after the new configuration is loaded.
 */
package com.obvavik;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Output;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.mail.MailHosts;
import com.obvavik.member.Members;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Output(
    types = {OutputType.JSON, OutputType.XML}
)
@PublicAPI
public final class Setup extends HttpServlet {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Setup.class);


  // Keys of the database settings file; GET reads and POST writes the same keys, so changing one
  // here changes both sides.
  private static final String DB_URL_PROPERTY       = "DBURL";
  private static final String DB_LOGIN_NAME_PROPERTY     = "LoginName";
  private static final String DB_LOGIN_PASSWORD_PROPERTY  = "LoginPassword";
  private static final String DB_TYPE_PROPERTY            = "DatabaseType";
  private static final String DB_HOST_PROPERTY            = "HostName";
  private static final String DB_NAME_PROPERTY            = "DatabaseName";

  private static final long serialVersionUID = -2727009870527377816L;

// public methods ===============================================================================

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // The encoding must be set before the first parameter is read; UTF-8 is used only when the
    // client sent none.
    if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");

    // An empty or missing DBURL means setup has not run yet; the admin check is then skipped and
    // product_invalid stays false.
    String db_url = DatabaseSettings.get(DB_URL_PROPERTY);

    boolean product_invalid = false;

    if (!Strings.isEmpty(db_url)) {
      // Check the user is super-user
      Database db;
      try {
        db = Database.open();
      } catch (OpenDatabaseException ex) {
        sendError(req, res, "Error when connecting to database", ex);
        return;
      }
      // Each early return aborts the transaction and success commits it; the finally block closes
      // the database on every path, returns included.
      Transaction tr = new Transaction(db);
      try {
        tr.begin();

        Permissions perm = new Permissions();

        // The comparison is by identity, so only the Boolean.TRUE instance selects this branch.
        // Here the check is done without the response and the status is set directly: 403 when the
        // caller is logged in, 401 when not. Otherwise the overload that takes the response is
        // used and nothing more is written here.
        if (req.getAttribute("com.obvavik.layout") == Boolean.TRUE) {
          if (!PermissionManager.check(req, db, perm, new AdminSystemCheck(false))) {
            res.setStatus(perm.isLoggedIn() ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_UNAUTHORIZED);
            tr.abort();
            return; // nothing else to do
          }
        } else if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(false))) {
          tr.abort();
          return; // nothing else to do
        }

        // Checked if needs to enter product key
        product_invalid = !PermissionManager.check(req, db, perm, new NoCheck());

        tr.commit();
      } catch (StartTransactionException ex) {
        sendError(req, res, "Error when connecting to database", ex);
        return;
      } catch (DatabaseException ex) {
        tr.abort();
        sendError(req, res, "Error checking permissions", ex);
        return;
      } finally {
        db.close();
      }
    }


    // Reached when no database is configured or when every check passed.
    writeResponse(req, res, product_invalid, false);
  }

  /**
   * Write response to the request.
   *
   * @param req        the servlet request.
   * @param res        the servlet response.
   * @param product_invalid Whether the product key is invalid.
   * @param login_required  Whether login is required.
   *
   * @throws IOException if there is an error writing the response.
   */
  private void writeResponse(HttpServletRequest req, HttpServletResponse res, boolean product_invalid, boolean login_required) throws IOException {
    // Writes one "setup" object whose fields come from the global and database settings; read
    // defaults are "" or "unlimited". Neither the SMTP password nor the database password is among
    // the fields written.
    String productkey = GlobalSettings.get("productKey", "");

    // The printer is chosen from the request, within the JSON and XML types declared on the class.
    UniversalPrinter out = WebUtilities.getUniversalPrinter(req, res);

    out.startObject("setup");

    out.field("licenseexpired", SecurityUtils.isLicenseExpired(),   OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("loginrequired",  login_required,        OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("productkeyinvalid", product_invalid,    OutputPrinter.FieldOption.XML_ELEMENT);

    out.field("organizationdisabled", OrganizationManager.instance().isDisabled(), OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("organizationerror",    OrganizationManager.instance().hasError(),   OutputPrinter.FieldOption.XML_ELEMENT);

    out.field("smtpserveraddress"     , GlobalSettings.get("smtpServerAddress", ""),      OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("smtpserverport"        , GlobalSettings.get("smtpServerPort", ""),         OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("smtpserverusername"    , GlobalSettings.get("smtpServerUsername", ""),     OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("smtpserverssl"         , GlobalSettings.get("smtpServerSSL", ""),          OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("smtpserverstarttls"    , GlobalSettings.get("smtpServerSTARTTLS", ""),     OutputPrinter.FieldOption.XML_ELEMENT);

    out.field("productkey",       productkey,                                  OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("projects",         GlobalSettings.get("projects", "unlimited"), OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("groups",           GlobalSettings.get("groups", "unlimited"),   OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("members",          GlobalSettings.get("members", "unlimited"),  OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("licenseexpires",   GlobalSettings.get("licenseExpires", ""),    OutputPrinter.FieldOption.XML_ELEMENT);
    // These four settings are read without a default, unlike the ones above.
    out.field("websiteaddress",   GlobalSettings.get("webSiteAddress"),        OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("websitescheme",    GlobalSettings.get("webSiteScheme"),         OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("websiteport",      GlobalSettings.get("webSitePort"),           OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("emaildomain",      GlobalSettings.get("emailDomain"),           OutputPrinter.FieldOption.XML_ELEMENT);

    String database_type    = DatabaseSettings.get(DB_TYPE_PROPERTY);
    String host_name       = DatabaseSettings.get(DB_HOST_PROPERTY);
    String database_name     = DatabaseSettings.get(DB_NAME_PROPERTY);
    String login_name       = DatabaseSettings.get(DB_LOGIN_NAME_PROPERTY);
    // DBURL is read with a "" default here, while doGet reads it with none.
    String db_url           = DatabaseSettings.get(DB_URL_PROPERTY, "");
    String gen_db_url  = generateDBURL(database_type, host_name, database_name);

    out.field("dbtype",          database_type,   OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("dbhostname",      host_name,       OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("dbname",          database_name, OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("dbloginname",      login_name,       OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("dburldefault",    gen_db_url, OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("dburl",           db_url,     OutputPrinter.FieldOption.XML_ELEMENT);
    out.endObject();

    out.flush();
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // Start time for the access log written at the end, on success or on the catch-all failure.
    long start = System.currentTimeMillis();
    if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");

    // Each value is the new lowercase parameter if present, else the legacy name, else null; an
    // empty string counts as present.
    String database_type            = getParameterLegacy(req, "dbtype", DB_TYPE_PROPERTY);
    String host_name               = getParameterLegacy(req, "dbhostname", DB_HOST_PROPERTY);
    String database_name             = getParameterLegacy(req, "dbname", DB_NAME_PROPERTY);
    String custom_db_url           = getParameterLegacy(req, "dburl", DB_URL_PROPERTY);
    String new_login_name           = getParameterLegacy(req, "dbloginname", DB_LOGIN_NAME_PROPERTY);
    String new_login_password       = getParameterLegacy(req, "dbloginpassword", DB_LOGIN_PASSWORD_PROPERTY);
    String dba_login_name         = getParameterLegacy(req, "dbaloginname", "DBALoginName");
    String dba_login_password    = getParameterLegacy(req, "dbaloginpassword", "DBALoginPassword");
    String update_database_param    = getParameterLegacy(req, "updatedatabase", "updateDatabase");
    // Only the exact strings "true" or "yes" turn a flag on; "TRUE" or "1" leave it off.
    boolean update_database           = "true".equals(update_database_param) || "yes".equals(update_database_param);
    String create_database_param = getParameterLegacy(req, "createdatabase", "createDatabase");
    boolean create_database         = "true".equals(create_database_param) || "yes".equals(create_database_param);
    String create_tables_param   = getParameterLegacy(req, "createtables", "createTables");
    boolean create_tables           = "true".equals(create_tables_param) || "yes".equals(create_tables_param);
    String smtp_server_address            = getParameterLegacy(req, "smtpserveraddress", "smtpServerAddress");
    // The SMTP port, username, password and flags have no legacy names; SSL and STARTTLS accept
    // only "true".
    String smtp_server_port               = req.getParameter("smtpserverport");
    String smtp_server_username           = req.getParameter("smtpserverusername");
    String smtp_server_password           = req.getParameter("smtpserverpassword");
    boolean smtp_server_ssl               = "true".equals(req.getParameter("smtpserverssl"));
    boolean smtp_server_starttls          = "true".equals(req.getParameter("smtpserverstarttls"));
    // The current address and domain are captured before anything is saved, so later steps can
    // tell whether they changed.
    String current_web_site_address = GlobalSettings.get("webSiteAddress", "");
    String web_site_address         = getParameterLegacy(req, "websiteaddress", "webSiteAddress");
    // A parameter that is absent keeps the stored value, so a partial POST leaves other settings
    // alone; a parameter sent as empty is kept as empty.
    if (web_site_address == null) web_site_address = current_web_site_address;
    String web_site_scheme    = getParameterLegacy(req, "websitescheme", "webSiteScheme");
    if (web_site_scheme == null) web_site_scheme = GlobalSettings.get("webSiteScheme", "");
    String web_site_port      = getParameterLegacy(req, "websiteport", "webSitePort");
    if (web_site_port == null) web_site_port = GlobalSettings.get("webSitePort", "");
    String current_email_domain = GlobalSettings.get("emailDomain", "");
    String email_domain             = getParameterLegacy(req, "emaildomain", "emailDomain");
    if (email_domain == null) email_domain = current_email_domain;
    String product_key              = getParameterLegacy(req, "productkey", "productKey");
    if (product_key == null) product_key = GlobalSettings.get("productKey", "");
    String projects                 = req.getParameter("projects");
    if (projects == null) projects = GlobalSettings.get("projects", "unlimited");
    String groups                   = req.getParameter("groups");
    if (groups == null) groups = GlobalSettings.get("groups", "unlimited");
    String members                  = req.getParameter("members");
    if (members == null) members = GlobalSettings.get("members", "unlimited");
    String licenseExpires           = getParameterLegacy(req, "licenseexpires", "licenseExpires");
    if (licenseExpires == null) licenseExpires = GlobalSettings.get("licenseExpires", "");

    // Stays null unless update_database is set and the type is MySQL or PostgreSQL; the creation
    // step needs it.
    String create_db_url = null;

    // These start as the stored database settings and are replaced only in the update_database
    // branch below.
    String db_url               = DatabaseSettings.get(DB_URL_PROPERTY);
    String db_driver            = DatabaseSettings.get("DBDriver");

    String login_name           = DatabaseSettings.get(DB_LOGIN_NAME_PROPERTY);
    String login_password       = DatabaseSettings.getPassword();

    String admin_first          = getParameterLegacy(req, "adminfirstname", "AdminFirstName");
    String admin_surname        = getParameterLegacy(req, "adminsurname", "AdminSurname");
    String admin_username       = getParameterLegacy(req, "adminusername", "AdminUsername");
    String admin_email          = getParameterLegacy(req, "adminemail", "AdminEmail");
    String admin_password       = getParameterLegacy(req, "adminpassword", "AdminPassword");


    // Check Values - 1st round - quick check
    if (Strings.isEmpty(web_site_address) ||
            Strings.isEmpty(product_key) ||
            Strings.isEmpty(projects) ||
            Strings.isEmpty(groups) ||
            Strings.isEmpty(members) ||
            (update_database && (
                    Strings.isEmpty(database_type) ||
                            Strings.isEmpty(new_login_name) ||
                            (Strings.isEmpty(custom_db_url) && (Strings.isEmpty(host_name) || Strings.isEmpty(database_name)))
            )) ||
            (create_database && (Strings.isEmpty(host_name) ||  Strings.isEmpty(database_name)))) {

      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "One or more parameters is missing.");
      return;

    }

    // Check password is strong enough
    if (create_database && update_database && !SecurityUtils.isPasswordAtLeast(new_login_password, "STRONG")) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "The DB Login password must be at least Strong.");
      return;
    }

    // The admin fields matter only when tables are created, since only then does createAdmin run.
    if (create_tables && update_database) {

      // check admin email valid
      if (!Emails.isAddress(admin_email)) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid admin email address");
        return;
      }

      // check that the password is not empty
      if (admin_password == null || admin_password.length() == 0) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Admin password cannot be empty");
        return;
      }

      // check that it is strong enough
      if (!SecurityUtils.isPasswordAtLeast(admin_password, "STRONG")) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Admin password is too weak");
        return;
      }

      // check that it is not the same as the username
      if (admin_password.equals(admin_username)) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Admin password cannot be the same as the username");
        return;
      }

      // An empty username passes, and createAdmin then uses the email as the username.
      if (admin_username != null && admin_username.length() != 0) {
        // check that the username matches the expected syntax
        if (!Members.USERNAME.matcher(admin_username).matches()) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Admin username allows letters, numbers, '.', '_', '-' (can't be all numbers)");
          return;
        }
      }

      // check names are not null
      if (Strings.isEmpty(admin_first) || Strings.isEmpty(admin_surname)) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Admin first name and admin surname are required.");
        return;
      }
    }
    // We allow empty username because the email can be used for the login name server-side....

    boolean product_invalid = false;
    boolean login_required = false;

    // Same rule as GET: an admin is required only once a database is configured. The CSRF token is
    // validated after the admin check and inside the transaction.
    if (!Strings.isEmpty(db_url)) {
      // Check the user is admin
      Database db;
      try {
        db = Database.open();
      } catch (OpenDatabaseException ex) {
        sendError(req, res, "Error when connecting to database", ex);
        return;
      }
      Transaction tr = new Transaction(db);
      try {
        tr.begin();

        Permissions perm = new Permissions();
        if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(false))) {
          tr.abort();
          return; // nothing else to do
        }
        SecurityUtils.validateAntiCSRFToken(req);
        tr.commit();
      } catch (StartTransactionException ex) {
        // No abort because begin failed; the database is still closed in finally.
        sendError(req, res, "Error when connecting to database", ex);
        return;
      } catch (DatabaseException ex) {
        tr.abort();
        sendError(req, res, "Error when checking permissions", ex);
        return;
      } finally {
        db.close();
      }
    }


    // Do changes
    try {


      /** *************************************************************************
       * TRY MAIL SERVER................                                        *
       ************************************************************************** */
      // Check whether the smtpserveraddress has changed
      // And check if Mail Server is correct
      // TODO: check if the account is passing SSL and/or STARTTLS
      if (smtp_server_address != null && !smtp_server_address.isEmpty()) {
        // The SMTP test runs only when a non-empty address is posted.
        LOGGER.info("Testing SMTP server: '{}'", smtp_server_address);
        String existingServer = GlobalSettings.get("smtpServerAddress", "");
        // The stored port falls back to mailPort and then to "25".
        String existingPort = GlobalSettings.get("smtpServerPort", GlobalSettings.get("mailPort", "25"));
        String existingUsername = GlobalSettings.get("smtpServerUsername", "");
        String existingPassword = GlobalSettings.get("smtpServerPassword", "");
        // The test runs when the server, port or username differ from the stored ones, or when a
        // posted password differs. Example: the same server and user with no port parameter still
        // runs, because the stored port never equals null.
        if (!(existingServer.equals(smtp_server_address) &&
                existingPort.equals(smtp_server_port) &&
                existingUsername.equals(smtp_server_username))  ||
                (smtp_server_password != null && !existingPassword.equals(smtp_server_password))) {
          try {
            // A missing or empty port means 25, and a non-numeric one sends an error response. A
            // failed connection or read ends the request before anything is saved.
            int port = Integer.parseInt(Strings.isEmpty(smtp_server_port)? "25" : smtp_server_port);
            // Only checks that a TCP connection opens and a greeting line can be read. It sends
            // QUIT and reads the reply, with no authentication, SSL or STARTTLS. Connecting and
            // each read wait 10 seconds at most; the socket is closed on every path.
            try (Socket mail_socket = new Socket()) {
              mail_socket.connect(new InetSocketAddress(smtp_server_address, port), 10000);
              mail_socket.setSoTimeout(10000);
              LOGGER.debug("SMTP server socket: '{}'", mail_socket.getLocalSocketAddress());
              PrintWriter mail_out = new PrintWriter(mail_socket.getOutputStream(), true);
              BufferedReader mail_in = new BufferedReader(new InputStreamReader(mail_socket.getInputStream()));
              mail_in.readLine();
              mail_out.print("QUIT\r\n");
              mail_out.flush();
              mail_in.readLine();
            }
          } catch (NumberFormatException ex) {
            sendError(req, res, "Invalid value for SMTP server port", ex);
            return;
          } catch (IOException ex) {
            sendError(req, res, "Error when testing the Mail Server", ex);
            return;
          }
        }
      }

      /** *************************************************************************
       * TRY DATABASE...........                                        *
       ************************************************************************** */
      if (update_database) {

        // The login name is always replaced. The stored password is kept when no new one is
        // posted, so a host change does not need the password again.
        login_name = new_login_name;
        if (new_login_password != null && !("").equals(new_login_password)) {
          login_password = new_login_password;
        }

        // Try DB access through JDBC
        if ("MySQL".equals(database_type)) {

          // Tries the newer Connector/J class name; on failure it only names the older class,
          // which is loaded later at the instantiation step.
          db_driver = "com.mysql.cj.jdbc.Driver"; // MySQL Connector/J 8.0
          try {
            Class.forName(db_driver);
          } catch (ClassNotFoundException ex) {
            db_driver = "com.mysql.jdbc.Driver";  // MySQL Connector/J 5.0 and before
          }

          // Re-generate the DBURL from the parts if OK and not set differently
          db_url = generateDBURL(database_type, host_name, database_name);

          // If creating a new db we need different connection string
          create_db_url = "jdbc:mysql://" + host_name + "?allowPublicKeyRetrieval=true";

        } else if ("PostgreSQL".equals(database_type)) {

          db_driver = "org.postgresql.Driver";

          // Re-generate the DBURL from the parts if OK and not set differently
          db_url = generateDBURL(database_type, host_name, database_name);

          // If creating a new db we need different connection string
          create_db_url = "jdbc:postgresql://" + host_name + "/";
        }

        // A posted custom URL overrides the generated one for any type, including types with no
        // branch above.
        if (!Strings.isEmpty(custom_db_url)) {
          db_url = custom_db_url;
        }

        // Both package folders get their mapping file before any connection is made; a missing
        // resource throws, which the catch-all turns into a 400.
        renameJDOPackageFile(database_type, "/com/obvavik/db/model");
        renameJDOPackageFile(database_type, "/com/obvavik/db/oauth");

        // Loads and instantiates the driver so that DriverManager can find it for the URLs below.
        Class.forName(db_driver).getDeclaredConstructor().newInstance();

        // This is only a connectivity test. When creating, it uses the DBA account on the server
        // URL; otherwise it uses the new login on db_url. The connection is closed at once, and an
        // SQLException reaches the catch-all.
        Connection con = null;
        if (create_database &&  create_db_url != null) {
          con = DriverManager.getConnection(create_db_url, dba_login_name, dba_login_password);

        } else if (!Strings.isEmpty(db_url)) {
          con = DriverManager.getConnection(db_url, login_name, login_password);
        }
        if (con != null) con.close();

      }

      /** *************************************************************************
       * Create DATABASE:              *
       ************************************************************************** */
      if (create_database && update_database && create_db_url != null && login_password != null) {

        Class.forName(db_driver).getDeclaredConstructor().newInstance();
        Connection con = DriverManager.getConnection(create_db_url, dba_login_name, dba_login_password);
        try {

          if ("MySQL".equals(database_type)) {
            // Backslashes and single quotes are escaped for the SQL literal. The escaped form is
            // also passed to executeSQL, because that is the text that appears in the statement to
            // be masked in the log.
            String escaped_password = login_password.replace("\\", "\\\\").replace("'", "\\'");
            String quoted_database = quoteIdentifier(database_type, database_name);
            String quoted_user = quoteMySQLString(new_login_name);
            executeSQL(con, "create database " + quoted_database + " character set utf8;");
            executeSQL(con, "create user " + quoted_user + "@localhost  identified by '" + escaped_password + "'", escaped_password);
            executeSQL(con, "grant all on " + quoted_database + ".* to " + quoted_user + "@localhost", escaped_password);
            // For a remote host, a second grant with the "%" host pattern lets the user connect
            // from machines other than the server.
            if (!"localhost".equals(host_name)) {
              executeSQL(con, "grant all on " + quoted_database + ".* to " + quoted_user + "@\"%\"  identified by '" + escaped_password + "'", escaped_password);
            }

          } else if ("PostgreSQL".equals(database_type)) {
            // PostgreSQL literals double a single quote instead of using a backslash.
            String escaped_password = login_password.replace("'", "''");
            String quoted_database = quoteIdentifier(database_type, database_name);
            String quoted_user = quoteIdentifier(database_type, new_login_name);
            executeSQL(con, "create database " + quoted_database + " encoding 'UTF8' lc_collate = 'en_US.UTF-8' lc_ctype = 'en_US.UTF-8' template template0;");
            executeSQL(con, "create user " + quoted_user + " encrypted password '" + escaped_password + "'", escaped_password);
            // Since PostgreSQL 15 only the owner may create tables in the public schema of a new database
            executeSQL(con, "alter database " + quoted_database + " owner to " + quoted_user);
            executeSQL(con, "grant connect on database " + quoted_database + " to " + quoted_user);
          }

        } finally {
          // The connection is closed even when a statement fails; a failure on close is only
          // logged, so the first exception still propagates.
          try {
            con.close();
          } catch (SQLException ex) {
            LOGGER.error("Unable to close connection", ex);
          }
        }
      }


      /** *************************************************************************
       * CREATE TABLES                                                   *
       ************************************************************************** */
      if (create_tables && update_database && !Strings.isEmpty(db_url)) {


        // The script path is WEB-INF/sql under the web root plus the type name, for example
        // MySQL.sql; the separator is added only when the real path lacks one.
        String base_path = getServletConfig().getServletContext().getRealPath("/");
        if (!base_path.endsWith(File.separator)) base_path += File.separator;
        base_path += "WEB-INF" + File.separator + "sql";
        File file = Files.descendantFile(new File(base_path), database_type+".sql");

        // Read the file and create the tables
        Class.forName(db_driver).getDeclaredConstructor().newInstance();
        // The script is decoded as ISO-8859-1.
        BufferedReader in = new BufferedReader(new InputStreamReader (new FileInputStream(file), StandardCharsets.ISO_8859_1));
        try (Connection con = DriverManager.getConnection(db_url, login_name, login_password)) {
          String line;
          // Statements are separated by blank lines. Lines are joined with no separator, so
          // "CREATE TABLE t (" followed by "id INT" becomes "CREATE TABLE t (id INT"; script lines
          // must carry their own spacing.
          while ((line = in.readLine()) != null) {
            StringBuilder sql = new StringBuilder();
            while (line != null && !("").equals(line)) {
              sql.append(line);
              line = in.readLine();
            }
            // Remove ';' at the end
            String sql_string = sql.toString();
            // Only one trailing semicolon is removed; a block made only of blank lines yields ""
            // and is skipped.
            if (sql_string.endsWith(";")) sql_string = sql_string.substring(0, sql_string.length()-1);
            if (!("").equals(sql_string)) executeSQL(con, sql_string);
          }

        } finally {
          try {
            // Only the reader is closed here; the connection is closed by the try-with-resources.
            in.close();
          } catch (IOException ex) {
            LOGGER.error("Unable to close file/connection", ex);
          }
        }

      } else if (update_database && !Strings.isEmpty(db_url)) {

        Class.forName(db_driver).getDeclaredConstructor().newInstance();
        try (Connection con = DriverManager.getConnection(db_url, login_name, login_password);
             Statement s = con.createStatement()) {

          LOGGER.info("Retrieving DB version");
          try (ResultSet rs = s.executeQuery("SELECT Version FROM DATABASE_METADATA")) {
            if (rs.next()) {
              String version = rs.getString(1);
              LOGGER.info("Found version : {}", version);
              if (version == null || !version.equals("6.10")) {
                res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid database, database version "+version+" does not match current version 6.10");
                return;
              }
            } else {
              res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid database, cannot retrieve database version");
              return;
            }
          }
        }
      }

      /** *************************************************************************
       * Save values
       ************************************************************************** */
      Settings.set(SettingsFile.GLOBAL, "productKey",        product_key);
      Settings.set(SettingsFile.GLOBAL, "projects",          projects);
      Settings.set(SettingsFile.GLOBAL, "groups",            groups);
      Settings.set(SettingsFile.GLOBAL, "members",           members);
      Settings.set(SettingsFile.GLOBAL, "licenseExpires",    licenseExpires);

      // SMTP values are written only when an address parameter was posted, even an empty one. A
      // stored password is replaced only when a new one is sent.
      if (smtp_server_address != null) {
        Settings.set(SettingsFile.GLOBAL, "smtpServerAddress", smtp_server_address);
        Settings.set(SettingsFile.GLOBAL, "smtpServerPort", smtp_server_port);
        Settings.set(SettingsFile.GLOBAL, "smtpServerUsername", smtp_server_username);
        if (smtp_server_password != null) {
          Settings.set(SettingsFile.GLOBAL, "smtpServerPassword", smtp_server_password);
        }
        Settings.set(SettingsFile.GLOBAL, "smtpServerSSL", smtp_server_ssl ? "true" : "false");
        Settings.set(SettingsFile.GLOBAL, "smtpServerSTARTTLS", smtp_server_starttls ? "true" : "false");
      }
      Settings.set(SettingsFile.GLOBAL, "webSiteAddress",    web_site_address);
      Settings.set(SettingsFile.GLOBAL, "webSiteScheme",     web_site_scheme);
      Settings.set(SettingsFile.GLOBAL, "webSitePort",       web_site_port);
      // An empty domain removes the key instead of storing "".
      if (Strings.isEmpty(email_domain)) {
        Settings.remove(SettingsFile.GLOBAL, "emailDomain");
      } else {
        Settings.set(SettingsFile.GLOBAL, "emailDomain",      email_domain);
      }
      Settings.save(SettingsFile.GLOBAL);

      // Database settings change only on update with a known password. Open databases are closed
      // before the new values take effect, and the JDO settings are loaded before reloadConfig, so
      // that later opens use the new connection.
      if (update_database && login_password != null) {

        // Close existing databases
        Database.closeAll();

        Settings.set(SettingsFile.DATABASE, "DBDriver",       db_driver);
        Settings.set(SettingsFile.DATABASE, DB_URL_PROPERTY,            db_url);
        Settings.set(SettingsFile.DATABASE, DB_TYPE_PROPERTY,           database_type);
        Settings.set(SettingsFile.DATABASE, DB_HOST_PROPERTY,          host_name);
        Settings.set(SettingsFile.DATABASE, DB_NAME_PROPERTY,        database_name);
        Settings.set(SettingsFile.DATABASE, DB_LOGIN_NAME_PROPERTY,          login_name);
        DatabaseSettings.setPassword(login_password);
        Settings.save(SettingsFile.DATABASE);

        // Re-load JDO from context
        Settings.load(SettingsFile.JDO, Settings.getContextPath());

        // Reset the database
        Database.reloadConfig();

      }

      /** ****************************************** ************************** */
      /** Only update the License Server if the web site address has changed      */
      /** ****************************************** ************************** */
      if (!web_site_address.equals(current_web_site_address)) {
        Update.reportToLicenseServer();
      }

      /** ****************************************** ************************** */
      /** Re-initialise mail service if address or domain has changed            */
      /** ****************************************** ************************** */
      if (!email_domain.equals(current_email_domain) ||
              !web_site_address.equals(current_web_site_address)) {
        Initialise.stopMail();
        Initialise.initMail();
      }

      /** *************************************************************************
       * Create Admin...........                                        *
       ************************************************************************** */

      Database db;
      try {
        // Opens the database through the configuration just reloaded, so this is the new database
        // when update_database is set.
        db = Database.open();
      } catch (OpenDatabaseException ex) {
        sendError(req, res, "Error when opening the Database", ex);
        return;
      }
      Transaction tr = new Transaction(db);
      try {
        tr.begin();

        if (update_database) {

          // first, logout as original member is no longer available
          SecurityUtils.logout(db, req, res);
          login_required = true;

          if (create_tables) {
            // createAdmin may commit tr itself before it logs the new admin in.
            login_required = createAdmin(admin_first, admin_surname, admin_username, admin_email, admin_password, db, tr, req);
          } else {
            // With existing tables, the webhook event filters are reloaded from the new database.
            WebhookManager.getInstance().reloadEventFilters(db);
          }
        }

        Permissions perm = new Permissions();
        // Recomputed after the changes so the response reflects the saved product key.
        product_invalid = !PermissionManager.check(req, db, perm, new NoCheck());

        tr.commit();
      } catch (StartTransactionException ex) {
        sendError(req, res, "Error when opening the Database", ex);
        // On any database failure here the stored DBURL is set to "".
        Settings.set(SettingsFile.DATABASE, DB_URL_PROPERTY, "");
        return;
      } catch (DatabaseException ex) {
        sendError(req, res, "Database error", ex);
        Settings.set(SettingsFile.DATABASE, DB_URL_PROPERTY, "");
        return;
      } catch (IOException ex) {
        tr.abort();
        sendError(req, res, "Admin creation error", ex);
        Settings.set(SettingsFile.DATABASE, DB_URL_PROPERTY, "");
        return;
      } finally {
        db.close();
      }

    } catch (Exception ex) {
      // The message adds the exception class unless it is exactly Exception; for example an
      // SQLException saying "Access denied" becomes "java.sql.SQLException: Access denied".
      LOGGER.error("Setup Error", ex);
      String message = "The following error occurred during setup: "+
              (!(Exception.class.getName().equals(ex.getClass().getName()))?(ex.getClass().getName()+": "):"")+
              ex.getMessage();
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
      WebUtilities.logAccess(req, HttpServletResponse.SC_BAD_REQUEST, "setup", start);
      return;
    }

    // organization
    OrganizationManager.instance().load();

    writeResponse(req, res, product_invalid, login_required);
    WebUtilities.logAccess(req, HttpServletResponse.SC_OK, "setup", start);
  }

// private methods ==============================================================================

  private static String quoteIdentifier(String database_type, String name) {
    // Doubles any embedded quote character: MySQL uses backticks and other types use double
    // quotes, for example my`db becomes `my``db`.
    if ("MySQL".equals(database_type)) return "`" + name.replace("`", "``") + "`";
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

  private static String quoteMySQLString(String value) {
    // Produces a MySQL string literal, for example O'Neil becomes 'O\'Neil'.
    return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
  }

  private String generateDBURL(String database_type, String host_name, String database_name) {
    // Returns "" when a part is missing or the type is neither MySQL nor PostgreSQL.
    if (Strings.isEmpty(host_name) || Strings.isEmpty(database_name)) return "";
    else if ("MySQL".equals(database_type))    return "jdbc:mysql://" + host_name + "/" + database_name;
    else if ("PostgreSQL".equals(database_type)) return "jdbc:postgresql://" + host_name + "/" + database_name;
    else return "";
  }

  /**
   * Copy the JDO package information file package-<dbtype>.jdo
   * into the given file folder as package.jdo
   *
   * @param dbtype The DB type - MySQL and PostgreSQL on ObvaVik
   * @param folder The parent folder for the new file
   */
  private void renameJDOPackageFile(String dbtype, String folder){
    // MySQL, PostgreSQL and an empty type all use package-mysql.jdo; any other type uses its
    // lowercase name, for example Oracle gives package-oracle.jdo.
    if ("MySQL".equals(dbtype) || "PostgreSQL".equals(dbtype) || Strings.isEmpty(dbtype)) {
      dbtype = "mysql";
    } else {
      dbtype = dbtype.toLowerCase();
    }
    InputStream pckFile = getClass().getResourceAsStream(folder +"/package-"+dbtype+".jdo");
    try {
      // A resource that reports no available bytes is treated as missing.
      if (pckFile == null || pckFile.available() <= 0) throw new IllegalArgumentException("Failed to locate package file "+folder +"/package-"+dbtype+".jdo");
      // The target is WEB-INF/classes plus the folder under the web root; an existing package.jdo
      // there is overwritten by the stream below.
      String dir = new File(getServletContext().getRealPath("/"), "WEB-INF/classes"+folder).getPath();

      File currentDir = new File(dir);
      if (!currentDir.exists() && !currentDir.mkdirs()) throw new IllegalArgumentException("Failed to create folder "+folder);

      File currentfile = new File(dir, "package.jdo");
      if (!currentfile.exists() && !currentfile.createNewFile()) throw new IllegalArgumentException("Failed to create new package file "+folder+"/package.jdo");

      try (FileOutputStream fos = new FileOutputStream(currentfile)) {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = pckFile.read(buffer)) != -1) fos.write(buffer, 0, read);
      }
    } catch (IOException e) {
      // I/O failures are rethrown as IllegalArgumentException, which doPost's catch-all reports as
      // a 400.
      throw new IllegalArgumentException("Could not copy "+folder+"/package.jdo file: " + e.getMessage());
    } finally {
      if (pckFile != null) {
        try {
          pckFile.close();
        } catch (IOException ex) {
          LOGGER.error("Unable to close package file", ex);
        }
      }
    }
  }

  /**
   * Execute the given SQL using the connection and close the statement when done
   *
   * @param con The database connection to use
   * @param sqlstring The SQL String to execute
   * @throws SQLException if an error occurs
   */
  private void executeSQL(Connection con, String sqlstring) throws SQLException {
    // Logs the statement unmasked.
    executeSQL(con, sqlstring, null);
  }

  /**
   * Execute the given SQL using the connection and close the statement when done
   *
   * @param con The database connection to use
   * @param sqlstring The SQL String to execute
   * @param password The password as it appears in the SQL, hidden in the logs if found
   * @throws SQLException if an error occurs
   */
  private void executeSQL(Connection con, String sqlstring, String password) throws SQLException {
    try (Statement s = con.createStatement()) {
      String logstring = sqlstring;
      if (password != null) {
        // Only the first occurrence is replaced; each statement built in doPost contains the
        // password at most once.
        int i = logstring.indexOf(password);
        if (i != -1) logstring = logstring.substring(0, i) + "[password removed]" + logstring.substring(i+password.length());
      }
      LOGGER.info("Executing: {}", logstring);
      // executeUpdate is used for DDL as well, where JDBC reports 0 rows.
      int rows = s.executeUpdate(sqlstring);
      LOGGER.info("Rows Updated: {}", rows);
    }
  }


  // Makes sure the public group, the host named by the site address and the admin group exist,
  // creating any that are missing. It adds an admin member only when the admin group has no
  // members, so running it again on a database that has one changes no members and returns true.
  // When it adds the member, it commits tr and logs that member into the request, then returns
  // false. Framework and database errors are rethrown as IOException, which doPost handles by
  // aborting.
  public static boolean createAdmin(String adminFirstname, String adminSurname,
                                    String adminUsername, String adminEmail, String adminPassword,
                                    Database db, Transaction tr, HttpServletRequest req) throws IOException {

    boolean login_required = true;

    try {
      Group pub = DatabaseQuery.getGroupByName(db, "public");
      if (pub == null) {
        pub = Group.create(db);
        pub.setName("public");
        pub.setDescription("Public access to documents");
        pub.insert(db);
      }


      // Create host
      String host_name = HostRule.resolveAlias(db, GlobalSettings.get("webSiteAddress"));
      Host host = DatabaseQuery.getHostByName(db, host_name);
      if (host == null) {
        host = Host.create(db);
        host.setName(host_name);
        host.insert(db);
        MailHosts.clearInternalHosts();
      }

      // Check if admin exists
      Group grp = DatabaseQuery.getGroupByName(db, "admin");
      if (grp == null) {
        grp = Group.create(db);
        grp.setName("admin");
        grp.setDescription("ObvaVik Administrators");
        // The instance returned by insert is kept, because its id is used for the membership
        // lookup.
        grp = grp.insert(db);
      }
      // Only create the admin member if the admin group has no members
      Collection<MemberForGroup> mfgi = DatabaseQuery.getMemberForGroupsByGroupId(db, grp.getId());
      if (mfgi.isEmpty()) {

        // Create member
        Member mem = Member.create(db);

        Date now = new Date();
        mem.setCreated(now);
        mem.setActivated(now);
        mem.setFirstName(adminFirstname);
        mem.setSurname(adminSurname);
        mem.setEmail(adminEmail);

        // Use email if no username
        String username = adminUsername == null || adminUsername.length() == 0 ? adminEmail : adminUsername;
        mem.setUsername(username);
        mem.setPassword(SecurityUtils.encodeAndSaltPassword(adminPassword));
        mem = mem.insert(db);

        // Add member to the admin group as editor
        MemberForGroup mfg = MemberForGroup.create(db);
        mfg.setListed(Boolean.TRUE);
        mfg.setNotification("None");
        mfg.setMember(mem);
        mfg.setEditor(Boolean.TRUE);
        grp.addMembersForGroup(mfg);
        mfg.insert(db);

        // The new rows are committed before SecurityUtils.login is called.
        tr.commit();

        SecurityUtils.login(db, username, req);

        // Can now go ahead
        login_required = false;
      }

    } catch (FoundationException | DatabaseException ex) {
      throw new IOException("Failed to create administrator: " + ex.getMessage(), ex);
    }

    return login_required;
  }

  // Every database and SMTP failure goes through here: the error is logged and a 400 with the
  // UNSPECIFIED error id is sent, with the exception message appended.
  private void sendError(HttpServletRequest req, HttpServletResponse res, String message, Throwable ex) throws IOException {
    LOGGER.error(message, ex);
    WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST, FrameworkErrorID.UNSPECIFIED, message+": "+ex.getMessage());
  }

  /**
   * Returns the parameter as a single String, or null if the parameter does not exist.
   *
   * <p>Legacy setting to ensure previous params still function.
   *
   * @param req     The request.
   * @param name    The parameter name.
   * @param legacy  The legacy parameter name.
   *
   * @return the parameter as a single String, or null if the parameter does not exist.
   */
  private String getParameterLegacy(HttpServletRequest req, String name, String legacy) {
    // Example: with dbtype absent and DatabaseType=MySQL the result is MySQL; when both are
    // present the new name wins.
    String value = req.getParameter(name);
    if (value == null) {
      value = req.getParameter(legacy);
    }
    return value;
  }


  @Override
  public String getServletInfo() {
    return "Handles ObvaVik configuration setup.";
  }


}
