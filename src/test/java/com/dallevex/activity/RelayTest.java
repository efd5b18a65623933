/*
 * Sends a summary through the bridge's request call and checks the script that carries the answer
 * back to the page. One test runs with RelayStub listening on local port 443; the other runs with
 * no server, where the answer is a 503.
 */
package com.dallevex.activity;

import static org.junit.Assert.*;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import relay.RelayStub;

/** The page's summary goes through the bridge to the relay (the stand-in in stubs/) and back. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
  /**
   * Polls up to 200 times, 50 ms apart (about 10 s), with App.idle(0) in each round so posted
   * results reach the page. It stops once the last script mentions viosNetworkResult, and returns
   * the last script even if that never happens.
   */
  private static String reply(MainActivity activity, String id, String body) throws Exception {
    App.bridge(activity).request(id, body);
    for (int i = 0; i < 200 && (App.lastScript(activity) == null || !App.lastScript(activity).contains("viosNetworkResult")); i++) {
      Thread.sleep(50);
      App.idle(0);
    }
    return App.lastScript(activity);
  }

  @Test public void summaryReachesRelayAndReplyReachesPage() throws Exception {
    MainActivity activity = App.launch();
    RelayStub relay = new RelayStub(Path.of("stubs", "relay.p12"), 443).start();
    String body = "{\"profile\":{\"name\":\"Ana\"},\"days\":[]}", script;
    try {
      script = reply(activity, "7", body);
    } finally {
      // The server is stopped in finally, so a failed request doesn't leave port 443 bound for
      // other tests.
      relay.stop();
    }
    assertTrue(script, script.startsWith("window.viosNetworkResult&&window.viosNetworkResult(\"7\",200,"));
    String json = script.substring(script.indexOf(",200,") + 5, script.length() - 1);
    // The third argument is a JSON string literal. Wrapping it as {"v": ...} lets JSONObject
    // unescape it, and the result is then parsed again as the relay's own JSON.
    JSONObject answer = new JSONObject(new JSONObject("{\"v\":" + json + "}").getString("v"));
    // The body is plain ASCII, so its char count equals the byte count the relay reports.
    assertEquals(body.length(), answer.getInt("bytes"));
    assertEquals("[\"profile\",\"days\"]", answer.getJSONArray("keys").toString());
  }

  @Test public void noServerGivesThePageAnError() throws Exception {
    String script = reply(App.launch(), "8", "{}");
    assertTrue(script, script.contains("(\"8\",503,") && script.contains("error"));
  }
}
