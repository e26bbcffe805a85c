// Runs each SQL function through the engine stand-in against the Voltage stand-in.
package com.quarinex.udf;

import static org.junit.Assert.*;

import com.quarinex.exec.FunctionRunner;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import voltage.VoltageServer;

public class EncryptFunctionsTest {
  private static HttpServer server;

  @BeforeClass
  public static void startVoltage() throws Exception {
    // The stub server is started with the identity and secret from the same resource
    // VoltageRestApi loads, so that class's requests pass the server's 401 check.
    Properties settings = new Properties();
    settings.load(EncryptFunctionsTest.class.getResourceAsStream("/voltage.properties"));
    // Port 0 lets the system pick a free port; the port actually bound is then put in voltage.url,
    // which VoltageRestApi's setting() prefers over the resource value.
    server = VoltageServer.start(0, settings.getProperty("voltage.identity"),
        settings.getProperty("voltage.sharedSecret"));
    System.setProperty("voltage.url",
        "http://localhost:" + server.getAddress().getPort() + "/vibesimple/rest/v1/protect");
  }

  @AfterClass
  public static void stopVoltage() {
    server.stop(0);
    System.clearProperty("voltage.url");
  }

  /**
   * Runs three rows through the named function and expects each output to equal a direct encrypt
   * call on the same text; the literal "NULL" row gives null because the runner skips eval for
   * NULL_IF_NULL functions.
   */
  private static void assertProtects(String name, String value, String longValue) throws Exception {
    assertEquals(Arrays.asList(VoltageRestApi.encrypt(value), null, VoltageRestApi.encrypt(longValue)),
        FunctionRunner.run(name, value, "NULL", longValue));
    // Also checks that protect changed the longer value rather than echoing it back.
    assertNotEquals(longValue, VoltageRestApi.encrypt(longValue));
  }

  @Test
  public void encryptLnid() throws Exception {
    assertProtects("encryptLnid", "-7", "1234567890123");
  }

  @Test
  public void encryptLnids() throws Exception {
    assertProtects("encryptLnids", "ab-12", "Lnid 12345, Lnid 67890");
  }

  @Test
  public void encryptLnidOld() throws Exception {
    assertProtects("encryptLnidOld", "-7", "1234567890123");
  }

  @Test
  public void encryptLnidsOld() throws Exception {
    assertProtects("encryptLnidsOld", "ab-12", "Lnid 12345, Lnid 67890");
  }

  @Test
  public void errorPaths() throws Exception {
    // 300 bytes exceed the runner's 256-byte default buffer, so the VarChar input has to be
    // reallocated before the bytes are copied in.
    String longValue = "x".repeat(300);
    assertEquals(List.of(VoltageRestApi.encrypt(longValue)), FunctionRunner.run("encryptLnids", longValue));
    // Overriding only the secret makes the stub server answer 401, which encrypt turns into an
    // IllegalStateException whose message carries the status; the finally block restores the
    // resource's secret for the other tests.
    System.setProperty("voltage.sharedSecret", "wrong");
    try {
      for (String name : List.of("encryptLnid", "encryptLnids", "encryptLnidOld", "encryptLnidsOld")) {
        assertTrue(assertThrows(IllegalStateException.class, () -> FunctionRunner.run(name, "12345"))
            .getMessage().contains("401"));
      }
    } finally {
      System.clearProperty("voltage.sharedSecret");
    }
  }
}
