package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.util.Flags;
import com.obvavik.group.Groups;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This generator is used to add an administrator user to ObvaVik.
 *
 * <ul>
 *   <li>By default, this generator will send notification emails to the new user.<br>
 *       This can be overridden by setting the {@code send-email} parameter to false.</li>
 *
 *    <li>The user must have system administrator permission in order to create a new administrator account.</li>
 * </ul>
 *
 * <h3>Parameters:</h3>
 * <ul>
 *   <li><code>firstname![opt]: </code> The first name of the user.</li>
 *   <li><code>surname![opt]:</code> The surname of the user.</li>
 *   <li><code>email:</code> The email address of the user.</li>
 *   <li><code>member-username![opt]:</code> The username of the user.<br>
 *       If not specified, the email address is used as the username.</li>
 *   <li><code>member-password![opt]:</code> The password assigned to the user.<br>
 *       If the password is not specified, it will be randomly generated.</li>
 *   <li><code>send-email![opt]<code> Set to {@code true} to send a notification to the new user.</li>
 *   <li><code>auto-activate![opt]<code> Set to {@code true} to immediately activate the new user.</li>
 * </ul>
 *
 */
@Output(types = {OutputType.JSON, OutputType.XML})
@Requires(database = true)
@PublicAPI
public final class CreateAdministrator implements Generator, SingleCheck {

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CreateAdministrator.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only system administrators may create administrators.
    return new AdminSystemCheck();
  }

  // Either promotes an existing member or creates one, then adds the member to the "admin" group
  // as a listed editor with no notifications.
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    //  firstname, surname, email, username, password

    // Get member information from management interface
    String email = req.getParameter(StandardParameters.email, "");
    String username = req.getParameter(StandardParameters.member_username);
    String password = req.getParameter(StandardParameters.member_password);
    String first_name = req.getParameter(StandardParameters.firstname, "Member");
    String timestamp = Long.toString(new Date().getTime());
    // The default surname is the last four digits of the millisecond clock: a value ending in
    // 12345 gives "2345".
    String surname = req.getParameter(StandardParameters.surname, timestamp.substring(timestamp.length() - 4));
    boolean sendNotification = req.getParameter(StandardParameters.send_email, true);
    boolean autoActivate = req.getParameter(StandardParameters.auto_activate, false);

    Database db = req.getDatabase();

    // Get the system group for administrators
    Group group = DatabaseQuery.getGroupByName(db, "admin");

    Group email_group = Groups.getGroup(req);

    // check that an email/username isn't already registered
    Member mem = null;
    // An email lookup takes priority. If the email belongs to a member whose username differs from
    // the supplied one, the request is rejected. The username is looked up only when there is no
    // email.
    if (email != null && !email.isEmpty()) {
      mem = DatabaseQuery.getMemberByEmail(db, email);
      if (mem != null && username != null && !username.equals(mem.getUsername())) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_EMAIL_DO_NOT_MATCH);
        return;
      }
    } else if (username != null) {
      mem = DatabaseQuery.getMemberByUsername(db, username);
    }

    boolean memberCreated = false;
    if (mem == null) {
      // now validate the contents of all fields once
      if (!Members.checkEmailUsername(email, username, null, true, req.getDatabase(), res))
        return;

      // Check maximum number of members
      String max_mem = GlobalSettings.get("members", "unlimited");
      if (!"unlimited".equals(max_mem)) {
        long nbMembers = DatabaseQuery.getNumberMembers(db);
        // Any setting other than "unlimited" must parse as an int, or parseInt throws. The limit
        // is reached at equality: "50" with 50 members rejects.
        if (nbMembers >= Integer.parseInt(max_mem)) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MORE_MEMBERS);
          return;
        }
      }

      mem = Member.create(db);

      mem.setCreated(new Date());
      mem.setFirstName(first_name);
      mem.setSurname(surname);
      // "No Email" is a placeholder, and an empty username falls back to the email.
      mem.setEmail(Strings.isEmpty(email) ? "No Email" : email);
      mem.setUsername(Strings.isEmpty(username) ? email : username);

      String memflags = "";

      if (password != null) {
        if (!Members.checkPassword(password, true, res))
          return;
      } else {
        password = RuleUtils.generatePassword(12);
        memflags += "p"; // This will show the member has an auto-generated password
      }

      // A username equal to the password is refused.
      if (mem.getUsername().equals(password)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_CREDENTIALS);
        return;
      }

      try {
        mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));
      } catch (FoundationException e) {
        throw new GeneratorException(e);
      }

      if (!autoActivate) {
        memflags += "u";  // This will show the member is awaiting email activation and approval so the accounts page will show the approval options
      } else {
        mem.setActivated(new Date());
      }

      mem.setSubmitPref(memflags);

      mem = mem.insert(db);

      memberCreated = true;
    }

    // check if the member is already an admin
    // If the membership is "marked as deleted", we can still add it as admin
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), mem.getId());
    // A live membership is rejected, while one marked as deleted is reused instead of creating a
    // second row.
    if (mfg != null) {
      // If the membership is "marked as deleted", we can still add it
      if (!MemberForGroupRule.isDeletedMember(mfg)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_ALREADY_IN_GROUP,
            "Member is already an administrator.");
        return;
      }
    } else {
      mfg = MemberForGroup.create(db);
    }

    mfg.setListed(Boolean.TRUE);
    mfg.setNotification("None");
    mfg.setMember(mem);
    mfg.setEditor(Boolean.TRUE);
    group.addMembersForGroup(mfg);
    // The membership is inserted before the email checks below. Those errors return without
    // removing it.
    mfg.insert(db);

    // MEMBER ADDED SUCCESSFULLY

    if (sendNotification && !MemberRule.hasEmail(mem)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_HAS_NO_EMAIL,
          "If send-email is true, member must have an email address.");
      return;
    }

    // send a new member or reset password email and reset the password
    try {
      String newPwd = RuleUtils.generatePassword(12);

      if (!MemberRule.isMemberActivated(mem)) {
        // member is not activated on system yet
        // set the change password flag
        mem.setSubmitPref(Flags.add(mem.getSubmitPref(), 'p'));

        if (sendNotification) {
          Emails.sendNewMember(db, mem, email_group, req.getAuthenticatedMember(), Emails.getNotifyAsyncParameter(req));
        }
      } else {
        if (sendNotification) {
          String useragent = req.getHeader("User-Agent");
          Emails.sendResetPasswordEmail(db, email_group, mem, Emails.ResetReason.FORCED, useragent, Emails.getNotifyAsyncParameter(req));
        }
      }
      mem.setPassword(SecurityUtils.encodeAndSaltPassword(newPwd));
    } catch (EmailException e) {
      // Returns before any output, but the member and membership are already inserted.
      res.setError(GeneratorStatus.SERVER_ERROR,
          "Failed to send reset password/activate email to the member: " + e.getMessage());
      return;
    } catch (FoundationException ex) {
      LOGGER.error("Failed to encode new password", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to encode new password: " + ex.getMessage());
      return;
    }

    // respond
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("administrator-creation");

    if (memberCreated) {
      out.field("member-created", true);
    }
    out.writeMember(mem, true);

    out.endObject();
    out.flush();

    // Runs only after the response is flushed.
    new UserDetailsManager().remove(mem.getId());
  }
}
