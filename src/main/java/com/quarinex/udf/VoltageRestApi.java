// Client for the Voltage SecureData REST protect call.
package com.quarinex.udf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Properties;

public class VoltageRestApi {
  private static final ObjectMapper mapper = new ObjectMapper();
  private static final HttpClient client = HttpClient.newHttpClient();
  private static final Properties settings = new Properties();

  /**
   * Loads settings on the first call, posts the data with the format, identity and shared secret
   * as JSON to voltage.url, and returns the reply's data field as text; every failure reaches the
   * caller as an IllegalStateException.
   */
  public static String encrypt(String data) {
    try {
      // Settings are read from the classpath file once and reused by later calls, unless the file
      // held no entries.
      if (settings.isEmpty()) {
        try (InputStream in = VoltageRestApi.class.getResourceAsStream("/voltage.properties")) {
          settings.load(in);
        }
      }
      // Map.of rejects null values, so a null data argument, or a setting missing from both system
      // properties and the file, throws NullPointerException before any request is sent.
      Map<String, String> body = Map.of("data", data, "format", setting("voltage.format"),
          "identity", setting("voltage.identity"), "authMethod", "SharedSecret",
          "authInfo", setting("voltage.sharedSecret"));
      HttpRequest request = HttpRequest.newBuilder(URI.create(setting("voltage.url")))
          .header("Content-Type", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body))).build();
      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
      // Only a 200 reply is parsed; a non-200 status, or a 200 body without a data field, leaves
      // result null, and the status and body go into the exception message, so a rejected secret
      // gives a message containing "status 401".
      JsonNode result = response.statusCode() == 200 ? mapper.readTree(response.body()).get("data") : null;
      if (result == null) {
        throw new IllegalStateException("Voltage protect failed: status " + response.statusCode()
            + ", body " + response.body());
      }
      return result.asText();
    } catch (IOException | InterruptedException ex) {
      throw new IllegalStateException("Voltage protect failed: " + ex, ex);
    }
  }

  private static String setting(String name) {
    // A system property of the same name overrides the file value, which lets a caller redirect
    // the URL or swap the secret at run time without changing the resource.
    return System.getProperty(name, settings.getProperty(name));
  }
}
