/*
 * Serves GET and POST under /g/<name> by running a Generator that is built by reflection from the
 * init-param of that name and cached per name. For each request it reads the Requires and Output
 * annotations of the generator class. It opens a database and begins a transaction when a
 * database, group or member is required, validates the named parameters, the member and the group,
 * and runs the permission check before calling the generator. The transaction is committed only
 * when the response carries no error; otherwise the finally block aborts it, and in every case it
 * closes the database and logs the access with the last status reached.
 */
package com.obvavik.base.generator;

import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs the generator named after <code>/g/</code>, whose class is given by the init-param of that name.
 *
 * <p>Honours {@link Requires}, checks the generator's permission, commits unless the response has an
 * error and writes the output in a format allowed by {@link Output}.
 */
public final class GeneratorServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  // The generators instantiated so far, by name
  private final transient Map<String, Generator> generators = new ConcurrentHashMap<>();

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    process(req, res);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    process(req, res);
  }

  private void process(HttpServletRequest req, HttpServletResponse res) throws IOException {
    long start = System.currentTimeMillis();
    String path = req.getPathInfo();
    // A missing path, or one without a leading slash, gives the empty name. getGenerator maps that
    // to no generator, so the request is answered with 404.
    String name = path != null && path.startsWith("/") ? path.substring(1) : "";
    Long groupId = null;
    String groupName = null;
    // Starts at 500 so the access log reports a server error when an exception escapes before a
    // real status is set.
    int status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    Database db = null;
    Transaction tr = null;
    try {
      Generator generator = getGenerator(name);
      if (generator == null) {
        status = HttpServletResponse.SC_NOT_FOUND;
        WebRequest.sendError(req, res, status, FrameworkErrorID.UNKNOWN_GENERATOR, "Unknown generator '" + name + "'");
        return;
      }
      Requires requires = generator.getClass().getAnnotation(Requires.class);
      OutputType type = getOutputType(req, generator.getClass().getAnnotation(Output.class));

      // Database and transaction
      if (requires != null && (requires.database() || requires.group() || requires.member())) {
        db = new WebRequest(req, res).getDatabase();
        if (db == null) {
          // The 503 is only recorded for the access log; this method writes nothing to the
          // response on this path.
          status = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
          return;
        }
        tr = new Transaction(db);
        tr.begin();
      }

      // Group, member and named parameters: the last one at fault answers 400
      Group group = null;
      Member member = null;
      String bad = null;
      if (requires != null) {
        // Each failure overwrites bad, and the checks run in the order named parameters, member,
        // group. A missing member together with an unknown group therefore reports INVALID_GROUP.
        for (String p : requires.parameters()) {
          if (Strings.isEmpty(req.getParameter(p))) bad = p;
        }
        if (requires.member() && (member = GeneratorRequest.findMember(db, req.getParameter(StandardParameters.member))) == null)
          bad = StandardParameters.member;
        if (requires.group() && (group = GeneratorRequest.findGroup(db, req.getParameter(StandardParameters.group))) == null)
          bad = StandardParameters.group;
      }
      if (group != null) {
        groupId = group.getId();
        groupName = group.getName();
      }
      if (bad != null) {
        status = HttpServletResponse.SC_BAD_REQUEST;
        // Named parameters only fail when empty, so they always count as missing. A group or
        // member parameter that is present but finds no row counts as invalid instead.
        boolean missing = Strings.isEmpty(req.getParameter(bad));
        ErrorID id = missing ? FrameworkErrorID.MISSING_PARAMETER
            : bad.equals(StandardParameters.group) ? FrameworkErrorID.INVALID_GROUP : FrameworkErrorID.INVALID_MEMBER;
        WebRequest.sendError(req, res, status, id, (missing ? "Missing" : "Invalid") + " parameter '" + bad + "'");
        return;
      }

      // Permission (PermissionManager answers itself)
      Permissions permissions = new Permissions();
      GeneratorRequest greq = new GeneratorRequest(req, db, group, member, permissions);
      // Generators that do not implement SingleCheck fall back to ForbiddenCheck.
      PermissionCheck check = generator instanceof SingleCheck ? ((SingleCheck) generator).getPermissionCheck(greq) : new ForbiddenCheck();
      if (!PermissionManager.check(req, res, db, permissions, check)) {
        // The status that PermissionManager set is copied only for the access log.
        status = res.getStatus();
        return;
      }

      // Process, then commit unless there is an error
      GeneratorResponse gres = new GeneratorResponse(type);
      generator.process(greq, gres);
      // Clearing tr after the commit stops the finally block from aborting a committed
      // transaction. When there is an error, tr stays set and is aborted there.
      if (tr != null && !gres.hasError()) {
        tr.commit();
        tr = null;
      }

      // Output: the error replaces the output
      UniversalPrinter out = gres.getUniversalWriter();
      if (gres.hasError()) {
        // A fresh printer is used, so anything the generator wrote before setting the error is
        // dropped.
        out = UniversalPrinter.newWriter(type);
        out.startObject("error");
        out.field("status", gres.getStatus().code());
        out.field("id", gres.getErrorID().name());
        out.field("message", gres.getErrorMessage());
        out.endObject();
      }
      res.setStatus(gres.getStatus().code());
      res.setContentType(type.contentType() + ";charset=utf-8");
      res.getWriter().write(out.toString());
      res.getWriter().flush();
      status = gres.getStatus().code();
    } catch (GeneratorException | DatabaseException | IOException | ReflectiveOperationException | RuntimeException ex) {
      // Any failure, including one after the commit or while writing, is logged as 500. Because tr
      // is null after a commit, only an uncommitted transaction gets aborted.
      status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
      WebRequest.sendError(req, res, ex, getServletConfig());
    } finally {
      if (tr != null) tr.abort();
      if (db != null) db.close();
      WebUtilities.logAccess(req, status, name, start, groupId, groupName);
    }
  }

  // The generator of that name, instantiated once; null when no init-param names it
  private Generator getGenerator(String name) throws ReflectiveOperationException {
    // Two concurrent first requests for the same name may each create an instance; the later put
    // replaces the earlier one.
    Generator generator = this.generators.get(name);
    if (generator == null) {
      String className = name.isEmpty() ? null : getInitParameter(name);
      if (className == null) return null;
      // The class needs an accessible no-argument constructor. A missing class or constructor
      // raises a ReflectiveOperationException, and a class that does not implement Generator makes
      // asSubclass throw ClassCastException; both reach the catch in process and answer 500.
      generator = Class.forName(className).asSubclass(Generator.class).getDeclaredConstructor().newInstance();
      this.generators.put(name, generator);
    }
    return generator;
  }

  // The type asked for by Accept among those allowed, else the first type allowed; XML without @Output
  private static OutputType getOutputType(HttpServletRequest req, Output output) {
    // The first allowed type whose content type appears anywhere in Accept wins. Types are tried
    // in the order listed in Output, not the order of Accept.
    if (output == null || output.types().length == 0) return OutputType.XML;
    String accept = req.getHeader("Accept");
    for (OutputType type : output.types()) {
      if (accept != null && accept.contains(type.contentType())) return type;
    }
    return output.types()[0];
  }
}
