/*
 * Serves a file from the webapp folder for GET and HEAD requests, after checking where it lies and
 * who is asking. getResource takes the location from the "location" parameter, or builds it from
 * the path info when the servlet path is "/publish/session". A location containing "../" or "..\"
 * is rejected, and so is one that is not inside a template pack, unless it is a session or config
 * file. Locations other than session files then pass a permission check inside a database
 * transaction and DevUtils.allowViewing. The file is then resolved under the webapp root set by
 * init and written as gzip, as re-encoded text or as raw bytes.
 */
package com.obvavik.developer;

import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpHeaderUtils;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.ResourceCompressor;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.group.GroupErrorID;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Serves static resources from Template Packs while obeying to project access rules.
 *
 * <p>Publisher session files and configuration files (under '/WEB-INF/sysconfig/' or '/WEB-INF/config/')
 * can also be served.
 */
public final class ResourceServlet extends HttpServlet {

  /**
   * Serial ID.
   */
  private static final long serialVersionUID = 4005269787730968910L;

  /**
   * 2k
   */
  private static final int WRITE_BUFFER = 2*1024;

  /**
   * The Webapp folder.
   */
  private File webapp = null;


  /**
   * Called when the servlet is closed.
   */
  @Override
  public void destroy() {
    this.webapp = null;
  }

  /**
   * @param config The servlet config.
   *
   * @throws ServletException If thrown by superclass.
   *
   * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    if (config != null) {
      ServletContext context = config.getServletContext();
      // The real path of "/" becomes the root that every requested location is resolved against
      // through Files.descendantFile; if config is null the field stays null.
      this.webapp = new File(context.getRealPath("/"));
    }
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // GET and HEAD share one path, and the flag only decides whether the body is written, so HEAD
    // gets the same status, content type, length and Last-Modified headers.
    getResource(request, response, true);
  }

  @Override
  public void doHead(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    getResource(request, response, false);
  }

  private void getResource(HttpServletRequest req, HttpServletResponse res, boolean content) throws IOException, ServletException {
    long start = System.currentTimeMillis();
    Long groupId = null; String groupName = null;

    boolean includeContent = content;

    // Make sure the request has a character encoding
    if (req.getCharacterEncoding() == null) {
      // This is set before any parameter is read, because the servlet API ignores a request
      // encoding set after parameters have been parsed.
      req.setCharacterEncoding("UTF-8");
    }

    // Check the parameters
    WebRequest wr = new WebRequest(req, res);

    boolean publisherSessionFile = false;
    boolean configFile = false;

    String group = req.getParameter("group");
    String location = wr.getParameter("location", false);
    if (location == null) {
      String servlet = req.getServletPath();
      if ("/publish/session".equals(servlet)) {
        // Session files
        location = "/WEB-INF/state" + servlet + req.getPathInfo();
        publisherSessionFile = true;
      } else {
        // Default parameter
        // This either throws the correct error or returns a non null location for logging
        location = wr.getParameter("location", true);
      }
    } else {
      // A config file is recognised only when no group is given; with a group parameter the same
      // location must still be inside a template pack.
      configFile = group == null && (location.startsWith("/WEB-INF/sysconfig/") || location.startsWith("/WEB-INF/config/"));
    }



    // Stops when WebRequest recorded a parameter error, such as a missing required location.
    if (wr.hasError()) return;

    // Check for any dodgy characters in the location
    if (location != null && (location.contains("../") || location.contains("..\\"))) {
      // Both slash styles are refused before the location reaches Files.descendantFile, so a
      // relative segment cannot move the path above the webapp folder.
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "location is invalid");
      WebUtilities.logAccess(req, HttpServletResponse.SC_BAD_REQUEST, "resource", start);
      return;
    }

    // Check this file is a template pack file
    Template kit = publisherSessionFile ? null : TemplateFactory.forLocation(location);
    // Anything that is neither a session file, a config file nor inside a template pack is
    // answered with 403 and logged.
    if (!publisherSessionFile && !configFile && kit == null) {
      res.sendError(HttpServletResponse.SC_FORBIDDEN, "location is invalid");
      WebUtilities.logAccess(req, HttpServletResponse.SC_FORBIDDEN, "resource", start);
      return;
    }

    // Check access (if not a publisher session file)
    if (!publisherSessionFile) {
      boolean allowed = false;

      Database db = WebRequest.getDatabase(res);
      // With no database the method returns without writing a response or an access log of its
      // own.
      if (db == null) return;
      Transaction tr = null;
      try {
        tr = new Transaction(db);
        tr.begin();
        Permissions perm = new Permissions();

        // Check group permissions (or type of file)
        Collection<Group> projects;

        // Check group permissions
        if (group != null) {
          Group groupObject = GroupRule.getGroup(db, group);
          if (groupObject == null) {
            WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
            tr.abort();
            return;
          }
          groupId = groupObject.getId();
          groupName = groupObject.getName();
          // A project group is used as it is, and a plain group is replaced by its template
          // project, so allowViewing tests the location against exactly one project.
          projects = Collections.singletonList(GroupRule.isProject(groupObject) ? groupObject : GroupRule.getTemplateProject(db, groupObject));
          // When the check fails, the transaction is aborted and the method returns without
          // writing any further response; the finally block still closes the database.
          if (!PermissionManager.check(req, res, db, perm, new ConfigureProjectCheck(groupObject))) {
            tr.abort();
            return;
          }
        } else {
          if (!PermissionManager.check(req, res, db, perm, new DevelopCheck())) {
            tr.abort();
            return;
          }
          // Config files need only developer access and skip the project query, so projects stays
          // null and allowed becomes true through configFile.
          projects = configFile ? null : DatabaseQuery.getAllProjects(db);
        }

        // Check location
        allowed = configFile || DevUtils.allowViewing(location, projects);

        tr.commit();
      } catch (StartTransactionException ex) {
        // The failure to start is reported through WebRequest.sendError with the servlet config,
        // and no abort is made here.
        WebRequest.sendError(req, res, ex, getServletConfig());
        WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "resource", start);
        return;
      } catch (Exception ex) {
        // Any other failure aborts the transaction, is logged as 500 and is rethrown as a
        // ServletException for the container to handle.
        tr.abort();
        WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "resource", start);
        throw new ServletException(ex);
      } finally {
        db.close();
      }
      if (!allowed) {
        res.sendError(HttpServletResponse.SC_FORBIDDEN, "location is invalid");
        return;
      }
    }

    // Check file exists
    File file = Files.descendantFile(this.webapp, location);
    // A directory or a missing path both give 404.
    if (!file.isFile()) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND, "location is invalid");
      WebUtilities.logAccess(req, HttpServletResponse.SC_NOT_FOUND, "resource", start);
      return;
    }

    // What media type is that?
    String media = Medias.getMediaType(file);
    if (media != null) {
      res.setContentType(media);
    }

    // If the client asks for byte range
    if (req.getHeader("Range") != null) {
      // Ranges are not honoured: the full file is sent, and this header tells the client that
      // ranges are unsupported.
      res.setHeader("Accept-Ranges", "none");
    }

    // All aboard! Set up the headers and content length
    long contentLength = Medias.isText(media) ? CharsetDetector.decode(file).toString().getBytes(StandardCharsets.UTF_8).length : file.length();
    if (contentLength == 0) {
      // An empty file gets headers only, as with HEAD.
      includeContent = false;
    }

    HttpHeaderUtils.setContentLength(res, contentLength);
    res.setDateHeader("Last-Modified", file.lastModified());

    // Write it out...
    if (includeContent) {
      if ("true".equals(wr.getParameter("download"))) {
        res.setHeader("Content-Disposition", HttpHeaderUtils.toSafeHeader("attachment; filename="+file.getName()));
      }

      // UTF-8 matches the re-encoding used for text bodies, and the response buffer is 2 KB.
      res.setCharacterEncoding("utf-8");
      res.setBufferSize(WRITE_BUFFER);

      if (HttpHeaderUtils.isCompressible(media)) {
        // Vary is set for every compressible media type, even when this client gets the plain
        // body, so caches keep the two variants apart.
        res.setHeader("Vary", "Accept-Encoding");
        // is the client accepting compression?
        if (HttpHeaderUtils.acceptsGZipCompression(req)) {
          byte[] compressed;
          // Compress it before it's sent
          if (Medias.isText(media)) {
            // The whole content is held in memory and compressed before writing, and the
            // Content-Length set earlier is replaced with the compressed length.
            compressed = ResourceCompressor.compress(CharsetDetector.decode(file).toString().getBytes(StandardCharsets.UTF_8));
          } else {
            compressed = ResourceCompressor.compress(FileUtils.readFileToByteArray(file));
          }
          res.setIntHeader("Content-Length", compressed.length);
          res.setHeader("Content-Encoding", "gzip");
          try (ServletOutputStream out = res.getOutputStream()) {
            out.write(compressed);
            out.flush();
          }
          // Returning here skips the access log at the end of the method.
          return;
        }
      }

      if (Medias.isText(media)) {
        // The file is decoded a second time and written through the writer, which re-encodes it as
        // UTF-8.
        CharBuffer c = CharsetDetector.decode(file);
        try (PrintWriter writer = res.getWriter()) {
          writer.print(c.toString());
          writer.flush();
        }
      } else {
        InputStream in = null;
        // The output stream is closed by try-with-resources, and the input stream is closed in
        // finally even if the copy fails.
        try (ServletOutputStream out = res.getOutputStream()) {
          in = new BufferedInputStream(FileUtils.openInputStream(file));
          IOUtils.copy(in, out);
          out.flush();
        } finally {
          IOUtils.closeQuietly(in);
        }
      }
    }

    // Log access
    if (req.getAttribute("com.obvavik.layout") != Boolean.TRUE) {
      // Logs only when the "com.obvavik.layout" attribute is not the Boolean.TRUE instance; the
      // test compares references, not values.
      WebUtilities.logAccess(req, HttpServletResponse.SC_OK, "resource", start);
    }
  }

}
