/*
 * Creates a member account for callers passing ManageAccountCheck. Input is validated in order:
 * names, email and username, password, username not equal to password, no existing member by
 * username or email, and the configured member cap. It then inserts the member with a salted
 * password, submit flags and optional activation. Afterwards it records the change, optionally
 * builds a personal project and group, and optionally sends a welcome email. A failed email is
 * reported in the output instead of as an error.
 */
package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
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
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Date;

/**
 * Create a new member.
 */
@Output(types={OutputType.JSON, OutputType.XML})
@Requires(database=true)
@PublicAPI
public final class CreateMember implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageAccountCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    // Get member information from management interface
    String first_name = req.getParameter(StandardParameters.firstname, "Member");
    String timestamp = Long.toString(new Date().getTime());
    // Without a surname, the last four digits of the current millisecond time are used, so a time
    // ending in 98765 gives surname 8765.
    String surname    = req.getParameter(StandardParameters.surname,  timestamp.substring(timestamp.length()-4));
    String email      = req.getParameter(StandardParameters.email,    "");
    String password   = req.getParameter(StandardParameters.member_password);
    String username   = req.getParameter(StandardParameters.member_username,    "");
    boolean sendNewMemberNotification = req.getParameter(StandardParameters.welcome_email, true);
    boolean createPersonalGroup = req.getParameter(StandardParameters.personal_group, false);
    boolean autoActivate = req.getParameter(StandardParameters.auto_activate, false);

    Database db = req.getDatabase();

    if (!Members.checkNames(first_name, surname, res))
      return;

    // now validate the contents of all fields once
    if (!Members.checkEmailUsername(email, username, null, false, req.getDatabase(), res))
      return;

    // An empty email becomes the placeholder "No Email"; the username falls back to the email only
    // when an email was given.
    if (email.isEmpty())
      email = "No Email";
    else if ("".equals(username))
      username = email;   // use email as username if no username provided

    // do password check
    if (password != null && !Members.checkPassword(password, false, res))
      return;

    // A null password never equals the username, so a password generated later skips this check.
    if (username.equals(password)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_CREDENTIALS);
        return;
    }
    // check if username already exists
    // if no valid email address is provided, don't check the email address
    Member mem = DatabaseQuery.getMemberByUsername(db, username);
    // The email lookup is skipped for the placeholder, so several members without an email do not
    // count as duplicates of each other.
    if (mem == null && !"No Email".equals(email)) {
      mem = DatabaseQuery.getMemberByEmail(db, email);
    }

    if (mem != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS);
      return;
    }

    // Check maximum number of members
    String max_mem = GlobalSettings.get("members", "unlimited");
    if (!"unlimited".equals(max_mem)) {
      long nbMembers = DatabaseQuery.getNumberMembers(db);
      // With members set to 100 and 100 existing members, creation is refused; a value that is
      // neither unlimited nor a number makes parseInt throw out of process.
      if (nbMembers >= Integer.parseInt(max_mem)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MORE_MEMBERS);
        return;
      }
    }

    // MEMBER DETAILS VALID

    String flags = "";

    // If no password is provided, we generate a default one
    if (password == null) {
        password = RuleUtils.generatePassword();
        // Flag p is added only when the password was generated here, and u below only when the
        // member is not auto-activated, so flags ends up as empty, p, u or pu.
        flags += "p";
    }

    // Create the member
    mem = Member.create(db);
    // The same instant is used for the creation and activation dates.
    Date now = new Date();
    mem.setCreated(now);
    mem.setFirstName(first_name);
    mem.setSurname(surname);
    mem.setEmail(email);
    mem.setUsername(username);
    try {
      mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));
    } catch (FoundationException e) {
      throw new GeneratorException(e);
    }

    // Do we auto activate it?
    if (!autoActivate) {
      flags+="u";
    } else {
      // just activate it
      mem.setActivated(now);
    }
    mem.setSubmitPref(flags);
    mem = mem.insert(db);

    // Recorded after insert, so the member passed in is the inserted one.
    ChangesManager.getInstance().createMember(db, mem);

    if (createPersonalGroup) {
      Group members = GroupRule.getMemberProject(db);
      // The personal project is created under the member project first and then passed in when
      // creating the personal group.
      GroupRule.createMemberPersonalGroup(db, mem, GroupRule.createMemberPersonalProject(db, mem, members), null);
    }

    boolean welcomeEmailFailed = false;
    // send a new member email
    if (sendNewMemberNotification) {
      try {
        Member creator = req.getAuthenticatedMember();
        Emails.sendNewMember(db, mem, req.getGroup(), creator, Emails.getNotifyAsyncParameter(req));
      } catch (EmailException ex) {
        // An email failure is logged and flagged; the member stays created and the response still
        // succeeds.
        welcomeEmailFailed = true;
        req.getLogger(this).error("Failed to write new member email", ex);
      }
    }

    // respond
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("member-creation");

    // Written only when the welcome email failed; it is absent otherwise, including when no email
    // was requested.
    if (welcomeEmailFailed) out.field("welcome-email-failed", true);
    out.writeMember(mem, true);

    out.endObject();
    out.flush();
  }

}
