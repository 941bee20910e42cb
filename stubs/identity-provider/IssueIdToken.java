// Stand-in for the identity provider: issues the ID token (a JWT signed HS256) that it would hand out.
// Usage: java stubs/identity-provider/IssueIdToken.java <secret> <email> [seconds, default 300]
// The secret is the global setting identitySecret; a negative number of seconds gives an expired token.

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Prints an ID token with the claims email and exp.
 */
public class IssueIdToken {

  public static void main(String[] args) throws Exception {
    long exp = System.currentTimeMillis() / 1000 + (args.length > 2 ? Long.parseLong(args[2]) : 300);
    String email = args[1].replace("\\", "\\\\").replace("\"", "\\\"");
    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
    String data = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "."
        + b64.encodeToString(("{\"email\":\"" + email + "\",\"exp\":" + exp + "}").getBytes(UTF_8));
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(args[0].getBytes(UTF_8), "HmacSHA256"));
    System.out.println(data + "." + b64.encodeToString(mac.doFinal(data.getBytes(UTF_8))));
  }
}
