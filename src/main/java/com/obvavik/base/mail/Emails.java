package com.obvavik.base.mail;

import com.obvavik.Initialise;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain text emails sent to members through the mail session of {@link Initialise}.
 */
public final class Emails {

  /**
   * Why the member must reset the password.
   */
  public enum ResetReason {

    /** An administrator forced the reset. */
    FORCED
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(Emails.class);

  // A simple syntax: local part, '@', domain labels separated by dots.
  private static final Pattern ADDRESS = Pattern.compile("[^@\\s\"(),:;<>\\[\\]\\\\]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*");

  // Sends the asynchronous emails one after the other.
  private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "emails");
    thread.setDaemon(true);
    return thread;
  });

  private Emails() {
  }

  /**
   * @return true when the text has the syntax of an email address.
   */
  public static boolean isAddress(String email) {
    return email != null && ADDRESS.matcher(email).matches();
  }

  /**
   * @return the <code>notify-async</code> parameter (default false).
   */
  public static boolean getNotifyAsyncParameter(GeneratorRequest req) {
    return req.getParameter("notify-async", false);
  }

  /**
   * Sends the welcome email to a new member, asking to set a password.
   */
  public static void sendNewMember(Database db, Member member, Group group, Member creator, boolean async) throws EmailException {
    StringBuilder text = new StringBuilder();
    text.append("Hello ").append(member.getFirstName()).append(",\n\n");
    text.append("An account was created for you on ").append(site());
    if (creator != null) text.append(" by ").append(creator.getFirstName()).append(' ').append(creator.getSurname());
    text.append(".\n");
    if (group != null) text.append("Group: ").append(group.getName()).append('\n');
    text.append("Your username: ").append(member.getUsername()).append("\n\n");
    text.append("Before signing in, you must set your password: ").append(siteURL()).append('\n');
    send(member, "Welcome to " + site(), text.toString(), async);
  }

  /**
   * Sends the email asking the member to reset the password.
   */
  public static void sendResetPasswordEmail(Database db, Group group, Member member, ResetReason reason,
      String userAgent, boolean async) throws EmailException {
    StringBuilder text = new StringBuilder();
    text.append("Hello ").append(member.getFirstName()).append(",\n\n");
    text.append("An administrator has reset the password of your account on ");
    text.append(site()).append(".\n");
    text.append("Your username: ").append(member.getUsername()).append("\n\n");
    text.append("Please set a new password: ").append(siteURL()).append('\n');
    if (userAgent != null) text.append("\nRequested from: ").append(userAgent).append('\n');
    send(member, "Reset your password on " + site(), text.toString(), async);
  }

  // Builds the message and sends it (on the background thread when async).
  private static void send(Member member, String subject, String text, boolean async) throws EmailException {
    Session session = Initialise.getMailSession();
    if (session == null) throw new EmailException("No mail server configured");
    if (!MemberRule.hasEmail(member)) throw new EmailException("Member has no email address");
    MimeMessage message = new MimeMessage(session);
    try {
      String domain = GlobalSettings.get("emailDomain");
      message.setFrom(new InternetAddress("no-reply@" + (Strings.isEmpty(domain) ? site() : domain)));
      message.setRecipient(Message.RecipientType.TO, new InternetAddress(member.getEmail()));
      message.setSubject(subject, "UTF-8");
      message.setSentDate(new Date());
      message.setText(text, "UTF-8");
    } catch (MessagingException ex) {
      throw new EmailException("Invalid email: " + ex.getMessage(), ex);
    }
    if (async) {
      ASYNC.execute(() -> {
        try {
          Transport.send(message);
        } catch (MessagingException ex) {
          LOGGER.error("Failed to send email to {}", member.getEmail(), ex);
        }
      });
    } else {
      try {
        Transport.send(message);
      } catch (MessagingException ex) {
        throw new EmailException("Failed to send email: " + ex.getMessage(), ex);
      }
    }
  }

  // The web site address (host name).
  private static String site() {
    return GlobalSettings.get("webSiteAddress", "localhost");
  }

  // The URL of the web site, e.g. https://example.org:8443/
  private static String siteURL() {
    String scheme = GlobalSettings.get("webSiteScheme", "");
    String port = GlobalSettings.get("webSitePort", "");
    return (Strings.isEmpty(scheme) ? "http" : scheme) + "://" + site() + (Strings.isEmpty(port) ? "" : ":" + port) + "/";
  }
}
