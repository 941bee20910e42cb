package com.obvavik;

import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts and stops the web application: settings, organization, mail, database and processes.
 */
public final class Initialise implements ServletContextListener {

  /**
   * The mail session used by the emails, null when no SMTP server is set.
   */
  private static volatile Session mailSession = null;

  @Override
  public void contextInitialized(ServletContextEvent event) {
    String path = event.getServletContext().getRealPath("/");
    Settings.setContextPath(path);
    for (SettingsFile file : SettingsFile.values()) {
      Settings.load(file, Settings.getContextPath());
    }
    OrganizationManager.instance().load();
    initMail();
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    stopMail();
    Database.closeAll();
    ProcessManager.getInstance().stop();
  }

  /**
   * Builds the mail session from the SMTP global settings.
   */
  public static void initMail() {
    String address = GlobalSettings.get("smtpServerAddress");
    if (Strings.isEmpty(address)) return;
    Properties props = new Properties();
    props.put("mail.smtp.host", address);
    props.put("mail.smtp.port", GlobalSettings.get("smtpServerPort", GlobalSettings.get("mailPort", "25")));
    props.put("mail.smtp.ssl.enable", GlobalSettings.get("smtpServerSSL", "false"));
    props.put("mail.smtp.starttls.enable", GlobalSettings.get("smtpServerSTARTTLS", "false"));
    String username = GlobalSettings.get("smtpServerUsername");
    Authenticator auth = null;
    if (!Strings.isEmpty(username)) {
      props.put("mail.smtp.auth", "true");
      String password = GlobalSettings.get("smtpServerPassword", "");
      auth = new Authenticator() {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
          return new PasswordAuthentication(username, password);
        }
      };
    }
    mailSession = Session.getInstance(props, auth);
  }

  /**
   * Drops the mail session.
   */
  public static void stopMail() {
    mailSession = null;
  }

  /**
   * @return the mail session or null when no SMTP server is set.
   */
  public static Session getMailSession() {
    return mailSession;
  }
}
