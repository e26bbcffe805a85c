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

  public static String encrypt(String data) {
    try (InputStream in = VoltageRestApi.class.getResourceAsStream("/voltage.properties")) {
      Properties settings = new Properties();
      settings.load(in);
      Map<String, String> body = Map.of("data", data, "format", setting(settings, "voltage.format"),
          "identity", setting(settings, "voltage.identity"), "authMethod", "SharedSecret",
          "authInfo", setting(settings, "voltage.sharedSecret"));
      HttpRequest request = HttpRequest.newBuilder(URI.create(setting(settings, "voltage.url")))
          .header("Content-Type", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body))).build();
      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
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

  private static String setting(Properties settings, String name) {
    return System.getProperty(name, settings.getProperty(name));
  }
}
