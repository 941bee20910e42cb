package com.obvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

class MetadataTest {

  // A group (or project) with a unique name, and its documents folder with these files
  static String group(boolean project, String... files) throws Exception {
    TestServer.configured(); // set up first: it empties the database
    String name = "hmeta-" + System.nanoTime();
    TestServer.sql("INSERT INTO groups (name, owner, project) VALUES (?, ?, ?)", name, "test", project);
    for (String f : files) write(doc(name, f), "text " + f);
    return name;
  }

  static File doc(String group, String path) throws Exception {
    return new File(TestServer.configured().webapp, "WEB-INF/documents/" + group + "/" + path);
  }

  static void write(File f, String text) throws Exception {
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text);
  }

  static String read(File f) throws Exception {
    return f.exists() ? Files.readString(f.toPath()) : "";
  }

  // Polls for up to 20 s
  static void until(Callable<Boolean> done) throws Exception {
    for (int i = 0; i < 200 && !done.call(); i++) Thread.sleep(100);
    assertTrue(done.call());
  }

  static HttpResponse<String> process(TestServer.Client c, String query) throws Exception {
    return c.get("/g/process-metadata?" + query);
  }

  static TestServer.Client admin() throws Exception {
    return TestServer.configured().login(TestServer.ADMIN, TestServer.ADMIN_PASSWORD);
  }

  static void refused(int status, String text, HttpResponse<String> res) {
    assertEquals(status, res.statusCode(), res.body());
    assertTrue(res.body().contains(text), res.body());
  }

  @Test
  void writesMetadataForTheExtension() throws Exception {
    String g = group(false, "a.xml", "sub/b.xml", "c.txt");
    HttpResponse<String> res = process(admin(), "member=admin&extension=xml&group=" + g);
    assertEquals(202, res.statusCode(), res.body());
    // XML: the generator has no @Output
    assertTrue(res.body().contains("name=\"process-metadata\" username=\"admin\""), res.body());
    File b = doc(g, "sub/b.xml.psml");
    until(() -> read(doc(g, "a.xml.psml")).contains("</document>") && read(b).contains("</document>"));
    assertTrue(read(b).contains("name=\"filename\" value=\"b.xml\""), read(b));
    assertFalse(doc(g, "c.txt.psml").exists());
  }

  @Test
  void keepsExistingMetadataUnlessOverwrite() throws Exception {
    String g = group(false, "d.xml", "m.txt");
    File d = doc(g, "d.xml.psml");
    write(d, "old");
    TestServer.Client admin = admin();
    assertEquals(202, process(admin, "member=admin&extension=xml&group=" + g).statusCode());
    // Processes run one at a time: once the next one is done, the first one is too
    assertEquals(202, process(admin, "member=admin&extension=txt&group=" + g).statusCode());
    until(() -> read(doc(g, "m.txt.psml")).contains("</document>"));
    assertEquals("old", read(d));
    assertEquals(202, process(admin, "member=admin&extension=xml&overwrite=true&group=" + g).statusCode());
    until(() -> read(d).contains("</document>"));
  }

  @Test
  void refusesBadRequestsAndNonEditors() throws Exception {
    TestServer server = TestServer.configured();
    TestServer.Client admin = admin();
    String g = group(false, "e.xml", "m.txt"), p = group(true, "p.xml");
    String q = "member=admin&group=" + g;
    refused(400, "PSML", process(admin, q + "&extension=psml"));
    refused(400, "extension", process(admin, q));
    refused(400, "project", process(admin, "member=admin&extension=xml&group=" + p));

    String user = "hmeta" + System.nanoTime();
    HttpResponse<String> res = admin.post("/g/create-member", Map.of("member-username", user,
        "member-password", "Plain-Passw0rd", "auto-activate", "true", "welcome-email", "false"));
    assertEquals(200, res.statusCode(), res.body());
    TestServer.Client plain = server.login(user, "Plain-Passw0rd");
    refused(403, "", process(plain, "extension=xml&member=" + user + "&group=" + g));
    // No refused request started a process: none ran before this one
    process(admin, q + "&extension=txt");
    until(() -> read(doc(g, "m.txt.psml")).contains("</document>"));
    assertFalse(doc(g, "e.xml.psml").exists() || doc(p, "p.xml.psml").exists());
  }
}
