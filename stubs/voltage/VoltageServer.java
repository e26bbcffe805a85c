// Stand-in for the Voltage SecureData REST service: format-preserving protect on localhost.
package voltage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class VoltageServer {
  private static final ObjectMapper mapper = new ObjectMapper();

  public static HttpServer start(int port, String identity, String sharedSecret) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/vibesimple/rest/v1/protect", exchange -> {
      JsonNode request = mapper.readTree(exchange.getRequestBody());
      String data = request.path("data").asText();
      if (!identity.equals(request.path("identity").asText())
          || !sharedSecret.equals(request.path("authInfo").asText())) {
        answer(exchange, 401, Map.of("error", "unknown identity or secret"));
      } else if (data.isEmpty()) {
        answer(exchange, 400, Map.of("error", "no data"));
      } else {
        answer(exchange, 200, Map.of("data", protect(data, sharedSecret, request.path("format").asText())));
      }
    });
    server.start();
    return server;
  }

  /**
   * Unlike the real Voltage protect call, which applies format-preserving encryption defined by
   * the named format, this stub shifts each ASCII digit or letter by one byte of an HMAC-SHA256
   * keystream keyed with the shared secret, uses the format name only as keystream input, and
   * passes all other characters through unchanged.
   */
  static String protect(String data, String sharedSecret, String format) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(sharedSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      StringBuilder result = new StringBuilder();
      byte[] keystream = null;
      for (int i = 0; i < data.length(); i++) {
        if (i % 32 == 0) {
          keystream = mac.doFinal((format + ":" + i / 32).getBytes(StandardCharsets.UTF_8));
        }
        int shift = keystream[i % 32] & 0xff;
        char c = data.charAt(i);
        char base = c >= '0' && c <= '9' ? '0' : c >= 'a' && c <= 'z' ? 'a' : c >= 'A' && c <= 'Z' ? 'A' : 0;
        result.append(base == 0 ? c : (char) (base + (c - base + shift) % (base == '0' ? 10 : 26)));
      }
      return result.toString();
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static void answer(HttpExchange exchange, int status, Map<String, String> body) throws IOException {
    byte[] bytes = mapper.writeValueAsBytes(body);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  public static void main(String[] args) throws IOException {
    System.out.println("Listening on " + start(Integer.parseInt(args[0]), args[1], args[2]).getAddress());
  }
}
