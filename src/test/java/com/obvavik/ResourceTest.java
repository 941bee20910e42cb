/*
 * Exercises the webapp's file endpoints over HTTP: /resource reads files under the webapp,
 * /upload-resource writes them from PUT, raw POST or multipart bodies, and /g/import-project-files
 * unpacks a zip pack into a group's template folder. All tests share the server that
 * TestServer.configured() sets up and one administrator client. start() logs that client in,
 * inserts two groups and writes the stylesheet that several tests read. The file helpers work
 * directly on the server's copy of the webapp, so a test can prepare input files and check on disk
 * what a request wrote.
 */
package com.obvavik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResourceTest {

  /**
   * Template folder of the group hresacme inserted in start(); the tests expect locations under it
   * to be open to the administrator, while /template/hresother gives 403.
   */
  static final String T = "/template/hresacme";
  /**
   * Static and set once in start(), because configured() hands every caller the same cached
   * server.
   */
  static TestServer server;
  static TestServer.Client admin;

  @BeforeAll
  static void start() throws Exception {
    server = TestServer.configured();
    admin = server.login(TestServer.ADMIN, TestServer.ADMIN_PASSWORD);
    // Rows go straight into the database: hresacme is a project owned by the name used in T, and
    // hresdef is a non-project group owned by 'default', which importRules uses to show that a
    // pack under /template/default is refused.
    TestServer.sql("INSERT INTO groups (name, owner, project) VALUES ('hresacme', 'hresacme', true), ('hresdef', 'default', false)");
    // These 15 ASCII bytes are the size that the HEAD request in getResource expects as
    // Content-Length.
    write(T + "/css/a.css", "body{color:red}".getBytes());
  }

  /**
   * A path starting with "/" still resolves inside the webapp folder, because File(File, String)
   * treats the child as relative to the parent; this gives the same root that the location
   * parameter names.
   */
  static File file(String path) {
    return new File(server.webapp, path);
  }

  static void write(String path, byte[] data) throws Exception {
    File f = file(path);
    // Creates folders such as dropbox or WEB-INF/state/... on first use. The result is ignored, so
    // a folder that already exists is fine.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), data);
  }

  static String read(String path) throws Exception {
    return Files.readString(file(path).toPath());
  }

  /**
   * The query string follows the '?' added here. A null name leaves out the X-File-Name header,
   * which putRules expects to be answered with 412.
   */
  static HttpResponse<String> put(TestServer.Client c, String query, String name, String body) throws Exception {
    var b = c.request("/upload-resource?" + query).PUT(BodyPublishers.ofString(body));
    if (name != null) b.header("X-File-Name", name);
    return c.send(b);
  }

  /**
   * Builds one multipart/form-data part for the boundary XB, with the CRLF separators that format
   * requires. For example, part("overwrite", null, "true") gives --XB, the Content-Disposition
   * line with name="overwrite", a blank line, then true. A non-null file adds filename=, which
   * makes the part a file upload.
   */
  static String part(String name, String file, String value) {
    return "--XB\r\nContent-Disposition: form-data; name=\"" + name + "\""
        + (file == null ? "" : "; filename=\"" + file + "\"") + "\r\n\r\n" + value + "\r\n";
  }

  /**
   * The closing delimiter --XB-- is added here, so callers pass only their parts. The query is
   * appended unchanged, so it must bring its own '?' or be "".
   */
  static HttpResponse<String> multipart(TestServer.Client c, String query, String body) throws Exception {
    return c.send(c.request("/upload-resource" + query).header("Content-Type", "multipart/form-data; boundary=XB")
        .POST(BodyPublishers.ofString(body + "--XB--\r\n")));
  }

  @Test
  void getResource() throws Exception {
    String a = "/resource?location=" + T + "/css/a.css";
    HttpResponse<String> res = admin.get(a);
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("body{color:red}", res.body());
    assertTrue(res.headers().firstValue("Content-Type").get().startsWith("text/css"));
    // The byte handler is needed because HttpClient does not undo Content-Encoding: the body holds
    // the raw gzip stream, which is then inflated to compare it with the file.
    HttpResponse<byte[]> gz = admin.http.send(admin.request(a).header("Accept-Encoding", "gzip").build(), HttpResponse.BodyHandlers.ofByteArray());
    assertEquals("gzip", gz.headers().firstValue("Content-Encoding").orElse(null));
    assertArrayEquals("body{color:red}".getBytes(), new GZIPInputStream(new ByteArrayInputStream(gz.body())).readAllBytes());
    res = admin.get(a + "&download=true");
    assertEquals("attachment; filename=a.css", res.headers().firstValue("Content-Disposition").orElse(null));
    // A HEAD request still reports the full Content-Length of 15 but carries an empty body.
    res = admin.send(admin.request(a).method("HEAD", BodyPublishers.noBody()));
    assertEquals(200, res.statusCode());
    assertEquals("15", res.headers().firstValue("Content-Length").orElse(null));
    assertEquals("", res.body());
    // Text is sent as UTF-8: the length is that of the UTF-8 bytes
    write(T + "/css/bom.css", new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'p', '{', '}'});
    assertEquals("p{}", admin.get("/resource?location=" + T + "/css/bom.css").body());
    // A lone byte 0xE9 is not valid UTF-8. The expected body holds U+00E9, so the server is
    // expected to read such a file with a single-byte charset instead of failing or substituting a
    // replacement character.
    write(T + "/css/latin.css", new byte[] {'/', '*', (byte) 0xE9, '*', '/'});
    assertEquals("/*\u00e9*/", admin.get("/resource?location=" + T + "/css/latin.css").body());
  }

  @Test
  void resourceRules() throws Exception {
    // Any ".." gives 400, even when the path would lead back into T.
    assertEquals(400, admin.get("/resource?location=" + T + "/../hresacme/css/a.css").statusCode());
    // WEB-INF is refused in general, yet the jdo.properties request further down is expected to
    // succeed for the administrator.
    assertEquals(403, admin.get("/resource?location=/WEB-INF/web.xml").statusCode());
    assertEquals(403, admin.get("/resource?location=/template/hresother/a.css").statusCode());
    assertEquals(404, admin.get("/resource?location=" + T + "/css/none.css").statusCode());
    // A folder is answered like a missing file, with 404.
    assertEquals(404, admin.get("/resource?location=" + T + "/css").statusCode());
    HttpResponse<String> res = admin.get("/resource?location=/WEB-INF/config/jdo.properties");
    assertEquals(200, res.statusCode());
    assertEquals(read("/WEB-INF/config/jdo.properties"), res.body());
    TestServer.Client anonymous = server.client();
    // Without a login the answer is 401, not 403.
    assertEquals(401, anonymous.get("/resource?location=/WEB-INF/config/jdo.properties").statusCode());
    // Files under WEB-INF/state/publish are expected to be served at /publish/... without a login.
    write("/WEB-INF/state/publish/session/hres1/out.txt", "done".getBytes());
    assertEquals("done", anonymous.get("/publish/session/hres1/out.txt").body());
  }

  @Test
  void putResource() throws Exception {
    // Here location names a folder and the header gives the file name. The answer is markup with
    // path and status attributes.
    HttpResponse<String> res = put(admin, "location=" + T + "/css", "b.css", "p{}");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("path=\"" + T + "/css/b.css\"") && res.body().contains("status=\"uploaded\""), res.body());
    assertEquals("p{}", read(T + "/css/b.css"));
    // The history folder mirrors the resource path under /WEB-INF/history/<group>. The test
    // expects exactly one entry, whose name is the file name followed by a dot and a suffix.
    String[] history = file("/WEB-INF/history/hresacme" + T + "/css").list();
    assertTrue(history.length == 1 && history[0].startsWith("b.css."), String.join(",", history));
  }

  @Test
  void putRules() throws Exception {
    // With only a group and no location, the upload goes to T/dropbox.
    assertEquals(200, put(admin, "group=hresacme", "d.txt", "drop").statusCode());
    assertEquals("drop", read(T + "/dropbox/d.txt"));
    // A file that already exists gives 409 unless overwrite=true is added.
    assertEquals(409, put(admin, "group=hresacme", "d.txt", "again").statusCode());
    assertEquals(200, put(admin, "group=hresacme&overwrite=true", "d.txt", "again").statusCode());
    assertEquals("again", read(T + "/dropbox/d.txt"));
    // Both a name starting with a dot and a missing file name give 412.
    assertEquals(412, put(admin, "group=hresacme", ".htaccess", "x").statusCode());
    assertEquals(412, put(admin, "group=hresacme", null, "x").statusCode());
    assertEquals(403, put(admin, "location=/template/hresother/css", "x.css", "x").statusCode());
    // A body of unknown length is sent chunked, with no Content-Length
    HttpResponse<String> res = admin.send(admin.request("/upload-resource?group=hresacme").header("X-File-Name", "e.txt")
        .PUT(BodyPublishers.ofInputStream(() -> new ByteArrayInputStream("e".getBytes()))));
    // The server is expected to demand a Content-Length (411) and to write nothing.
    assertEquals(411, res.statusCode());
    assertFalse(file(T + "/dropbox/e.txt").exists());
  }

  @Test
  void postResources() throws Exception {
    // The location and overwrite form fields come before the file parts, the way the query
    // parameters do in put. The non-file note-3 field must not stop the upload.
    HttpResponse<String> res = multipart(admin, "", part("location", null, T + "/js") + part("overwrite", null, "true")
        + part("file-1", "x.js", "var x;") + part("file-2", "y.js", "var y;") + part("note-3", null, "n"));
    assertEquals(200, res.statusCode(), res.body());
    // The overwrite flag is echoed on the element that wraps the resource entries.
    assertTrue(res.body().contains("overwrite=\"true\"><resource path=\"" + T + "/js/x.js\"")
        && res.body().contains("path=\"" + T + "/js/y.js\""), res.body());
    assertEquals("var x;", read(T + "/js/x.js"));
    assertEquals("var y;", read(T + "/js/y.js"));
    // A plain POST body with X-File-Name is treated as a single upload, like PUT.
    res = admin.send(admin.request("/upload-resource?location=" + T + "/js&overwrite=true").header("X-File-Name", "x.js")
        .POST(BodyPublishers.ofString("let x;")));
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("overwrite=\"true\""), res.body());
    assertEquals("let x;", read(T + "/js/x.js"));
  }

  @Test
  void managerRules() throws Exception {
    // Creates an ordinary member; the SQL that follows makes them an editor of hresacme directly
    // in the database.
    assertEquals(200, admin.post("/g/create-member", Map.of("member-username", "hresdev", "email", "hresdev@example.com",
        "member-password", "Dev-Passw0rd", "auto-activate", "true", "welcome-email", "false")).statusCode());
    TestServer.sql("INSERT INTO member_for_group (member_id, group_id, editor) SELECT m.id, g.id, true FROM members m, groups g"
        + " WHERE m.username = 'hresdev' AND g.name = 'hresacme'");
    TestServer.Client dev = server.login("hresdev", "Dev-Passw0rd");
    String a = "/resource?location=" + T + "/css/a.css";
    // Even for a file inside the group's folder, the editor needs the group parameter; an unknown
    // group gives 400.
    assertEquals(403, dev.get(a).statusCode());
    assertEquals(200, dev.get(a + "&group=hresacme").statusCode());
    assertEquals(400, dev.get(a + "&group=hresnone").statusCode());
    // Through PUT the template upload is refused even with the group.
    assertEquals(403, put(dev, "group=hresacme", "word-export-template.docx", "w").statusCode());
    String loc = part("location", null, T + "/word");
    // Multipart without the group is refused, and so is a different file name with the group. Only
    // word-export-template.docx under T/word gets through below.
    assertEquals(403, multipart(dev, "", loc + part("file-1", "word-export-template.docx", "w")).statusCode());
    assertEquals(403, multipart(dev, "?group=hresacme", loc + part("file-1", "other.docx", "w")).statusCode());
    HttpResponse<String> res = multipart(dev, "?group=hresacme", loc + part("file-1", "word-export-template.docx", "w"));
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("w", read(T + "/word/word-export-template.docx"));
    assertFalse(file(T + "/word/other.docx").exists());
  }

  /**
   * Each entry contains its own name as bytes, so a file's content shows which entry it came from.
   * The archive comment is the zip's end-of-file comment, which the import reads to decide
   * from-obvavik.
   */
  static byte[] zip(String comment, String... entries) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String e : entries) {
        zip.putNextEntry(new ZipEntry(e));
        zip.write(e.getBytes());
      }
      zip.setComment(comment);
    }
    return bytes.toByteArray();
  }

  @Test
  void importProjectFiles() throws Exception {
    // The comment "ObvaVik 6.10" makes the check report from-obvavik true, while importRules shows
    // that "zip 3.0" gives false.
    write(T + "/dropbox/p.zip", zip("ObvaVik 6.10", "css/z.css", "js/z.js"));
    String g = "/g/import-project-files?group=hresacme&pack=" + T + "/dropbox/p.zip";
    // check-only lists each entry with its target path under the group's folder and writes
    // nothing, as the assertion after it confirms.
    HttpResponse<String> res = admin.get(g + "&check-only=true");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("\"check\":true,\"from-obvavik\":true,\"files\":[{\"name\":\"z.css\",\"path\":\""
        + T + "/css/z.css\",\"type\":\"file\"},{\"name\":\"z.js\""), res.body());
    assertFalse(file(T + "/css/z.css").exists());
    res = admin.get(g);
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("css/z.css", read(T + "/css/z.css"));
    assertEquals("js/z.js", read(T + "/js/z.js"));
  }

  @Test
  void importRules() throws Exception {
    write(T + "/dropbox/bad.zip", "not a zip".getBytes());
    // The second entry climbs out of the target folder. The whole import must fail with 400 and
    // write not even ok.txt, so every entry is checked before anything is unpacked.
    write(T + "/dropbox/slip.zip", zip("", "ok.txt", "../../../WEB-INF/slip.txt"));
    write(T + "/dropbox/plain.zip", zip("zip 3.0", "p.txt"));
    String g = "/g/import-project-files?group=hresacme&pack=";
    assertTrue(admin.get(g + T + "/dropbox/plain.zip&check-only=true").body().contains("\"from-obvavik\":false"));
    assertEquals(400, admin.get(g + T + "/dropbox/bad.zip").statusCode());
    HttpResponse<String> res = admin.get(g + T + "/dropbox/slip.zip");
    assertEquals(400, res.statusCode(), res.body());
    assertFalse(file(T + "/ok.txt").exists());
    assertFalse(file("/WEB-INF/slip.txt").exists());
    // Packs in another group's folder are refused with 403, including the non-project group
    // hresdef whose owner is 'default'.
    write("/template/default/dropbox/p.zip", zip("", "a.txt"));
    write("/template/hresother/dropbox/p.zip", zip("", "a.txt"));
    assertEquals(403, admin.get("/g/import-project-files?group=hresdef&pack=/template/default/dropbox/p.zip").statusCode());
    assertEquals(403, admin.get(g + "/template/hresother/dropbox/p.zip").statusCode());
  }
}
