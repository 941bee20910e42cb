package com.obvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class SetupTest {

  @Test
  void configuredServerHasAdmin() throws Exception {
    TestServer server = TestServer.configured();
    TestServer.Client admin = server.login(TestServer.ADMIN, TestServer.ADMIN_PASSWORD);
    HttpResponse<String> res = admin.get("/setup");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("\"productkeyinvalid\":false"), res.body());
  }
}
