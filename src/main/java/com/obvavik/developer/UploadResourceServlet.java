/*
 * Handles developer uploads of resource files into folders under the webapp root, either as a raw
 * request body named by the X-File-Name header or as numbered multipart file parts. doPut and
 * doPost open a database and begin a transaction. They check permissions and the anti-CSRF token,
 * resolve and validate the target file, write the bytes and record a TemplateHistory backup. They
 * then print an XML description of what was stored and commit only after that output is written.
 * The webapp root set in init is the base for every target path and every backup path, and destroy
 * clears it.
 */
package com.obvavik.developer;

import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateHistory;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.developer.config.Resource;
import com.obvavik.group.GroupErrorID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet to upload resource files.
 */
public final class UploadResourceServlet extends HttpServlet {

  /**
   * As per requirement.
   */
  private static final long serialVersionUID = -6517647547309137220L;

  /**
   * Callback given to UniversalPrinter.writeFile in the single-file printXML; it adds a status
   * field of "uploaded" only when the written file exists at print time.
   */
  private static final UniversalPrinter.FileFields UPLOADED_ATTRIBUTE = (out, f, location) -> {
    if (f.exists())
      out.field("status", "uploaded");
  };

  /**
   * Request header that names the uploaded file for raw-body uploads; PUT requires it, and POST
   * uses the raw-body path only when it is present on a non-multipart request.
   */
  private static final String FILENAME_HEADER = "X-File-Name";

  /**
   * Logger to display contents.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UploadResourceServlet.class);

  /**
   * The root of the webapp.
   */
  private File webapp;

  /**
   * Derives the webapp root from the real path of "/" in the servlet context; with a null config
   * the root stays null.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    if (config != null) {
      ServletContext context = config.getServletContext();
      this.webapp = new File(context.getRealPath("/"));
    }
  }

  /**
   * Stores one raw request body as a single file, under the group's dropbox folder when a "group"
   * parameter is given, otherwise under the "location" path. It replies with an XML description of
   * the stored file.
   */
  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Start time passed to every logAccess call so the access log can record the request duration.
    long start = System.currentTimeMillis();
    Long groupId = null; String groupName = null;
    // set encoding (assume it is UTF-8)
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // open the database
    Database db = WebRequest.getDatabase(res);
    // Without a database the request ends here, before any transaction or access log entry.
    if (db == null) return;

    Transaction tr = new Transaction(db);
    // catch any internal error
    try {
      // A failure to begin lands in the StartTransactionException handler, which reports the error
      // and logs a 500.
      tr.begin();

      // check we have the right permissions
      Permissions perm = new Permissions();
      // On a failed DevelopCheck the transaction is aborted and nothing more is written here.
      if (!PermissionManager.check(req, res, db, perm, new DevelopCheck())) {
        tr.abort();
        return;
      }
      // check the CSRF token
      SecurityUtils.validateAntiCSRFToken(req);

      // check the pre-conditions
      if (!checkPutPreconditions(req, res)) return;

      // figure out the destination file:
      File destination;
      // Template used only to build the TemplateHistory that backs up the written file.
      Template kit;

      // The group branch wins when both "group" and "location" are given; checkPutPreconditions
      // only requires one of them.
      if (req.getParameter("group") != null) {
        Group group = GroupRule.getGroup(db, req.getParameter("group"));
        if (group == null) {
          WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
          tr.abort();
          return;
        }
        groupId = group.getId();
        groupName = group.getName();
        // A group whose template resolves to null cannot receive files, so the request gets a 400
        // before any folder is created.
        String template = GroupRule.getTemplate(group);
        if (template == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Group cannot be customised (owner is null)");
          tr.abort();
          return;
        }
        kit = new Template(template);
        // make sure the directory exist
        File dropbox = Files.descendantFile(this.webapp, DeveloperZone.DROPBOX.folder(kit));
        dropbox.mkdirs();
        // FilenameUtils.getName keeps only the last path segment of the header, so "img/logo.png"
        // would become "logo.png"; checkPutPreconditions has already rejected names containing a
        // slash.
        destination = Files.descendantFile(dropbox, FilenameUtils.getName(req.getHeader(FILENAME_HEADER)));
      } else {
        String location = req.getParameter("location");
        // The trailing slash is appended before the location is handed to TemplateFactory, as in
        // both POST helpers.
        kit = TemplateFactory.forLocation(location+"/");
        LOGGER.debug("Using location: {}", location);

        // Editing rights for a bare location are checked with no project; a refusal sends 403 and
        // returns.
        if (!DevUtils.allowEditing(db, location, null)) {
          res.sendError(HttpServletResponse.SC_FORBIDDEN, "Cannot upload at specified location");
          return;
        }

        // toFile throws IOException for a null location, one containing "..", or a name failing
        // its pattern; that exception leaves doPut through its throws clause rather than through
        // the DatabaseException handler.
        destination = toFile(location, FilenameUtils.getName(req.getHeader(FILENAME_HEADER)));
        if (destination == null) {
          res.sendError(HttpServletResponse.SC_FORBIDDEN, "Cannot upload at specified location");
          return;
        }
      }

      // check if the file already exist
      if (destination.exists() && !"true".equals(req.getParameter("overwrite"))) {
        res.sendError(HttpServletResponse.SC_CONFLICT, "Destination file already exist and overwrite is set to false");
        return;
      }

      // make sure the directory exist
      destination.getParentFile().mkdirs();
      // mkdirs reports failure only through its return value, so existence is checked again before
      // writing.
      if (!destination.getParentFile().exists()) {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to create destination folder");
        return;
      }

      LOGGER.debug("destination: {}", destination);

      // then save the file
      try (InputStream in = req.getInputStream();
           OutputStream out = FileUtils.openOutputStream(destination)){
        IOUtils.copy(in, out);
      }

      // backup
      TemplateHistory history = new TemplateHistory(kit, this.webapp);
      // The backup is keyed by the file's path relative to the webapp root, prefixed with a slash.
      history.backup("/" + Files.path(this.webapp, destination));


      // display the file saved
      printXML(res, destination);

      // Commit follows printXML, so a failure while printing reaches the handlers without
      // committing.
      tr.commit();
      WebUtilities.logAccess(req, HttpServletResponse.SC_OK, "upload-resource", start, groupId, groupName);
    } catch (StartTransactionException ex) {
      WebRequest.sendError(req, res, ex, getServletConfig());
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload-resource", start, groupId, groupName);
    } catch (DatabaseException ex) {
      // roll back any change
      tr.abort();
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload-resource", start, groupId, groupName);
      // throw an exception
      throw new ServletException(ex);
    } finally {
      db.close();
    }
  }

  /**
   * Accepts one raw body or many multipart files and replies with an XML list of what was stored.
   * With a "group" parameter, permission is a ConfigureProjectCheck on that group, and uploads are
   * limited to manager-editable names. Without one, a DevelopCheck applies.
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    long start = System.currentTimeMillis();
    Long groupId = null; String groupName = null;
    // set encoding (assume it is UTF-8)
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // open the database
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;

    Transaction tr = new Transaction(db);
    // catch any internal error
    try {
      tr.begin();
      // Stays null when no group is given; the helpers treat a non-null project as the signal to
      // apply the manager filename rule.
      Group project = null;

      Permissions perm = new Permissions();
      if (req.getParameter("group") != null) {
        Group group = GroupRule.getGroup(db, req.getParameter("group"));
        if (group == null) {
          WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
          tr.abort();
          return;
        }
        groupId = group.getId();
        groupName = group.getName();
        // A group that is itself a project is used directly; any other group is replaced by its
        // template project.
        project = GroupRule.isProject(group) ? group: GroupRule.getTemplateProject(db, group);

        if (!PermissionManager.check(req, res, db, perm, new ConfigureProjectCheck(group))) {
          tr.abort();
          return;
        }
      } else {
        if (!PermissionManager.check(req, res, db, perm, new DevelopCheck())) {
          tr.abort();
          return;
        }
      }

      // check the CSRF token
      SecurityUtils.validateAntiCSRFToken(req);

      // find out if it is one file or a bunch
      Collection<UploadedResource> uploaded = new ArrayList<>();
      // A request that is neither multipart nor carries X-File-Name leaves the list empty, so the
      // reply is an empty root element and the transaction still commits.
      if (ServletFileUpload.isMultipartContent(req)) {
        uploaded.addAll(getFromMultipart(db, req, res, project));
      } else if (req.getHeader(FILENAME_HEADER) != null){
        uploaded.addAll(getFromRequestContent(db, req, res, project));
      }

      // display the file saved
      printXML(res, uploaded);

      tr.commit();
      WebUtilities.logAccess(req, HttpServletResponse.SC_OK, "upload-resource", start, groupId, groupName);
    } catch (StartTransactionException ex) {
      WebRequest.sendError(req, res, ex, getServletConfig());
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload-resource", start, groupId, groupName);
    } catch (FileUploadBase.SizeLimitExceededException ex) {
      // roll back any change
      tr.abort();
      // print error
      res.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
          "Content length exceeds "+GlobalSettings.get("maxUploadSize", 100000000));
      // Reads past the unread body so the 413 reply can be delivered; the loop repeats only while
      // a single skip covers Long.MAX_VALUE bytes.
      try (InputStream in = req.getInputStream()) {
        while (in.skip(Long.MAX_VALUE) == Long.MAX_VALUE);
      }
      WebUtilities.logAccess(req, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "upload-resource", start, groupId, groupName);
    } catch (Exception ex) {
      // roll back any change
      tr.abort();
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload-resource", start, groupId, groupName);
      // throw an exception
      throw new ServletException(ex);
    } finally {
      db.close();
    }
  }

  @Override
  public String getServletInfo() {
    return "Returns/updates the contents of a resource.";
  }

  @Override
  public void destroy() {
    // clear the webapp root
    this.webapp = null;
  }

  /**
   * Parses the multipart body and writes each file part whose field name ends in "-" plus digits,
   * grouping parts by that number. It returns one UploadedResource per index that received a file.
   */
  private Collection<UploadedResource> getFromMultipart(Database db, HttpServletRequest req, HttpServletResponse res, Group project) throws QueryFailedException, IOException, FileUploadException {
    // DiskFileItemFactory may hold parsed parts in temporary storage, which is why every rejection
    // path calls delete on all items.
    FileItemFactory factory = new DiskFileItemFactory();
    Map<Integer, UploadedResource> uploaded = new HashMap<>();
    List<FileItem> items = parseRequest(factory, req);
    // Defaults used when the form sends no "location" or "overwrite" field: the webapp root and no
    // overwriting.
    String location = "/";
    boolean overwrite = false;
    // we must get all the parameters first
    for (FileItem item : items) {
      String name = item.getFieldName();
      if ("location".equals(name)) {
        location = item.getString();
      } else if ("overwrite".equals(name)) {
        overwrite = "true".equals(item.getString());
      }
    }

    // A refusal sets 403 but returns the empty map's values normally, so doPost still prints an
    // empty list and commits.
    if (!DevUtils.allowEditing(db, location, project)) {
      res.setStatus(HttpServletResponse.SC_FORBIDDEN);
      items.forEach(FileItem::delete);
    } else {
      for (FileItem item : items) {
        LOGGER.debug("parsing: {}", item.getFieldName());
        String fieldName = item.getFieldName();
        // Example: "file-2" gives index 2; "file" has no dash and "my-file" has a non-numeric
        // suffix, so both are skipped.
        int dash = fieldName.lastIndexOf('-');
        if (dash >= 0 && fieldName.substring(dash + 1).matches("\\d+")) {
          Integer i = Integer.parseInt(fieldName.substring(dash + 1));
          UploadedResource ur = uploaded.get(i);
          if (ur == null) {
            ur = new UploadedResource();
            // Every index shares the request-wide overwrite flag collected in the first pass.
            ur.setOverwrite(overwrite);
            uploaded.put(i, ur);
          }
          if (!item.isFormField()) {
            LOGGER.debug("found: {}({}) [{}]", item.getName(), FilenameUtils.getName(item.getName()), item.getContentType());

            String filename = FilenameUtils.getName(item.getName());

            // can we save it that way?
            if (project != null && !managerCanEdit(filename)) {
              res.setStatus(HttpServletResponse.SC_FORBIDDEN);
              items.forEach(FileItem::delete);
              return Collections.emptyList();
            }

            // check it does not already exist
            File target = toFile(location, filename);
            // Files written for earlier parts stay on disk when a later part hits this conflict.
            if (target.exists()) {
              if (!ur.overwrite) {
                res.sendError(HttpServletResponse.SC_CONFLICT, "Destination file already exist and overwrite is set to false");
                items.forEach(FileItem::delete);
                return Collections.emptyList();
              } else if (!target.delete()) {
                throw new IOException("Unable to delete existing file.");
              }
            }

            // then save it if allowed
            target.getParentFile().mkdirs();
            if (!target.getParentFile().exists())
              throw new IOException("Failed to create destination folder");

            // The resource is attached before writing, so the final filter keeps it even though
            // the write may still throw.
            ur.setResource(new Resource(target, true));
            try {
              item.write(target);
            } catch (Exception ex) {
              throw new IOException("Unable to write uploaded resource", ex);
            }
            // backup
            TemplateHistory history = new TemplateHistory(TemplateFactory.forLocation(location+"/"), this.webapp);
            history.backup("/" + Files.path(this.webapp, target));
          }
        }
      }
    }
    // The values come from a HashMap, so their order need not follow the order of the parts. An
    // index that only had form fields has no resource and is left out.
    uploaded.values().removeIf(ur -> ur._resource == null);
    return uploaded.values();
  }

  /**
   * Writes the raw request body to one file named by X-File-Name under the "location" parameter.
   * It returns a one-element list, or an empty list after setting 403 or sending 409.
   */
  private Collection<UploadedResource> getFromRequestContent(Database db, HttpServletRequest req,  HttpServletResponse res, Group project) throws QueryFailedException, IOException {
    // just one file
    String location = req.getParameter("location");
    LOGGER.debug("location: {}", location);

    // A null location is passed to allowEditing as is; if allowed, toFile later rejects it with
    // IOException.
    if (!DevUtils.allowEditing(db, location, project)) {
      res.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return Collections.emptyList();
    }

    // Unlike doPut, the header is not reduced with FilenameUtils.getName; toFile's pattern rejects
    // any name containing a slash or backslash after its first character.
    String name = req.getHeader(FILENAME_HEADER);
    LOGGER.debug("found: {}({})", name, FilenameUtils.getName(name));

    // is this only for managers?
    if (project != null && !managerCanEdit(name)) {
      res.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return Collections.emptyList();
    }

    // check the file doesn't already exist (and we can overwrite it) 
    File target = toFile(location, name);
    // Overwriting needs the query parameter to be exactly "true"; the existing file is truncated
    // by openOutputStream rather than deleted.
    boolean overwrite = "true".equals(req.getParameter("overwrite"));
    if (target.exists() && !overwrite) {
      res.sendError(HttpServletResponse.SC_CONFLICT, "Destination file already exist and overwrite is set to false");
      return Collections.emptyList();
    }

    // then save it if allowed
    target.getParentFile().mkdirs();
    if (!target.getParentFile().exists())
      throw new IOException("Failed to create destination folder");

    UploadedResource ur = new UploadedResource(new Resource(target, true));
    ur.setOverwrite(overwrite);
    // The write failure is rethrown with a fixed message and the original as cause.
    try (FileOutputStream out = FileUtils.openOutputStream(target)){
      IOUtils.copy(req.getInputStream(), out);
    } catch (IOException ex) {
      throw new IOException("Unable to write uploaded resource", ex);
    }
    // backup
    TemplateHistory history = new TemplateHistory(TemplateFactory.forLocation(location+"/"), this.webapp);
    history.backup("/" + Files.path(this.webapp, target));
    return Collections.singletonList(ur);
  }

  /**
   * Checks the pre-conditions for the PUT request.
   *
   * @param req The HTTP request
   * @param res The HTTP response
   *
   * @return <code>true</code> if the request was valid;
   *         <code>false</code> if the request failed the test
   *
   * @throws IOException Should there be an I/O exception reported to the client.
   */
  private static boolean checkPutPreconditions(HttpServletRequest req, HttpServletResponse res) throws IOException {

    // check the content length
    if (req.getHeader("Content-Length") == null) {
      // PUT requires an explicit Content-Length so the size limit can be checked before reading
      // the body.
      res.sendError(HttpServletResponse.SC_LENGTH_REQUIRED, "HTTP header 'Content-Length' is required");
      return false;
    }

    int length = req.getIntHeader("Content-Length");
    // Limit from the maxUploadSize setting, defaulting to 100000000 bytes; a declared length of
    // 150000000 would exceed the default and get 413.
    int maxLength = GlobalSettings.get("maxUploadSize", 100000000);

    if (length > maxLength) {
      res.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "Content length exceeds "+maxLength);
      // make sure we consume all of the input
      try (InputStream in = req.getInputStream()) {
        while (in.skip(Long.MAX_VALUE) == Long.MAX_VALUE);
      }
      return false;
    }

    // check the filename
    String name = req.getHeader(FILENAME_HEADER);
    if (name == null) {
      res.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "HTTP header 'X-File-Name' is required");
      return false;
    }

    // The first character may be anything but "." or "/", and every later one must be ASCII other
    // than "/" or "\". At least two characters are needed, so "a.css" passes while ".htaccess" and
    // "x" fail.
    if (!name.matches("[^./][\\x00-\\x7F&&[^/\\\\]]+")) {
      res.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "HTTP header 'X-File-Name' is invalid");
      return false;
    }

    // Either parameter is enough here; doPut checks the chosen one afterwards.
    if (req.getParameter("location") == null && req.getParameter("group") == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "HTTP parameter 'location' or 'group'  is required");
      return false;
    }

    return true;
  }

  /**
   * Outputs details about the uploaded resources.
   *
   * @param res The HTTP response
   * @param uploaded The uploaded resources
   */
  private static void printXML(HttpServletResponse res, Collection<UploadedResource> uploaded) throws IOException {
    // Builds the whole document in memory and prints it once; the response writer is flushed but
    // not closed.
    res.setContentType("application/xml");
    // display the resource contents
    PrintWriter out = res.getWriter();
    try {
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.Yes);
      // Each UploadedResource adds its own "uploaded-resource" element inside this root.
      xml.openElement("upload-resource-servlet", true);
      for (UploadedResource r :  uploaded) {
        r.toXML(xml);
      }
      xml.closeElement();
      xml.flush();
      out.print(xml);
    } finally {
      out.flush();
    }
  }

  /**
   * Outputs details about the stored/updated resource.
   *
   * @param res The HTTP response
   * @param file The stored file
   */
  private void printXML(HttpServletResponse res, File file) throws IOException {
    // Describes the single stored file relative to the context path; UPLOADED_ATTRIBUTE adds the
    // uploaded status.
    res.setContentType("application/xml");
    // display the resource contents
    try (PrintWriter out = res.getWriter();
         UniversalPrinter p = UniversalPrinter.newWriter(OutputType.XML)) {
      p.writeFile(file, new File(Settings.getContextPath()), 0, true, UPLOADED_ATTRIBUTE);
      p.flush();
      out.print(p);
    }
  }

  /**
   * Validates both parts, then resolves the path under the webapp root through
   * Files.descendantFile. For example, location "/dev/css" and name "site.css" are joined as
   * "/dev/css" + separator + "site.css".
   */
  private File toFile(String location, String name) throws IOException {
    if (location == null || location.contains(".."))
      throw new IOException("Invalid location");
    if (name == null || !name.matches("[^./][\\x00-\\x7F&&[^/\\\\]]+"))
      throw new IOException("Invalid filename");
    return Files.descendantFile(this.webapp, location + File.separator + name);
  }

  private static List<FileItem> parseRequest(FileItemFactory factory, HttpServletRequest req) throws FileUploadException {
    // parse the request
    ServletFileUpload upload = new ServletFileUpload(factory);
    // A total size above maxUploadSize makes parseRequest throw SizeLimitExceededException, which
    // doPost answers with 413.
    upload.setSizeMax(GlobalSettings.get("maxUploadSize", 100000000));
    // Caps the number of parts at 10000; exceeding it makes parseRequest throw, which doPost wraps
    // in ServletException.
    upload.setFileCountMax(10000);
    return upload.parseRequest(req);
  }

  /**
   * Used to see if we can save the file with a given filename
   * @param filename the name of the file to save
   * @return true if the user can edit this file
   */
  private boolean managerCanEdit(String filename) {
    // An exact, case-sensitive match on a single filename; every other name is refused under a
    // project.
    return "word-export-template.docx".equals(filename);
  }

  /**
   * Pairs a stored Resource with the overwrite flag it was written under. Its XML writes that flag
   * as an attribute ahead of the resource's own output; toXML needs a non-null resource, which
   * both upload paths ensure.
   */
  private static final class UploadedResource implements XMLWritable {

    private Resource _resource;
    private boolean overwrite;

    /**
     * Used by the multipart path, which creates the entry at the first part with a given index and
     * may attach the resource later.
     */
    public UploadedResource() {
    }

    /**
     * Used by the raw-body path, where the resource is known at creation time.
     */
    public UploadedResource(Resource resource) {
      this._resource = resource;
    }


    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("uploaded-resource");
      xml.attribute("overwrite", this.overwrite? "true": "false");
      // Delegates to the Resource, which writes its own description inside this element.
      _resource.toXML(xml);
      xml.closeElement();
    }

    public void setOverwrite(boolean overwrite) {
      this.overwrite = overwrite;
    }

    public void setResource(Resource resource) {
      _resource = resource;
    }


  }

}
