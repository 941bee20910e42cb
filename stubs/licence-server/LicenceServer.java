// Stand-in for the licence server, which cannot be had here: a small HTTP server on loopback that
// logs each report and always refuses it (403). Never anything else.
// Run: java stubs/licence-server/LicenceServer.java [port]   (default 8091), then set the global
// setting licenseServer=http://127.0.0.1:<port>/report
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServer {

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      System.out.println("Report refused: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
      exchange.sendResponseHeaders(403, -1);
      exchange.close();
    });
    server.start();
    System.out.println("Licence server stand-in on 127.0.0.1:" + port);
  }
}
