/*
 * Starts a loopback HTTP server before each test whose reply depends on the path, and sends
 * ApiClient.execute a POST to each path. A reply is kept only with status 200, a status field, and
 * an errorMsg whenever status is not 1; a body flagged isencrypt is decrypted first. The other
 * tests check the parse helpers' fallbacks, and that the secure client uses PinnedSSLSocketFactory
 * and refuses a certificate issued for another host.
 */
package cnc.cad.netmaster.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import cnc.cad.netmaster.utils.NmUtil;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.SSLException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reply envelope rule of ApiClient.execute and its parse helpers, against a local responder. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
	/**
	 * Replaced before each test and stopped after it.
	 */
	private HttpServer server;

	@Before
	public void startResponder() throws Exception {
		// Port 0 lets the system choose a free port on loopback; call reads it back from the
		// server's address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path goes to one handler, which picks the body and status code from the path.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			int code = 200;
			String body;
			if (path.equals("/ok")) {
				body = "{\"status\":1,\"result\":{\"v\":\"a\"}}";
			} else if (path.equals("/fail")) {
				body = "{\"status\":-2,\"errorMsg\":\"expired\"}";
			} else if (path.equals("/failNoMsg")) {
				body = "{\"status\":0}";
			} else if (path.equals("/noStatus")) {
				body = "{\"result\":{}}";
			} else if (path.equals("/encrypted")) {
				// The header marks the body as encrypted with NmUtil.callEncrypt, which execute
				// has to undo.
				exchange.getResponseHeaders().add("isencrypt", "1");
				body = NmUtil.callEncrypt("{\"status\":1,\"token\":\"t1\"}");
			} else {
				// Any other path answers 500 with a body that is otherwise valid, so only the
				// status code is under test.
				code = 500;
				body = "{\"status\":1}";
			}
			// The declared length is the UTF-8 byte count, not the string length.
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopResponder() {
		// Stops at once, with no wait for open exchanges.
		server.stop(0);
	}

	private JSONObject call(String path) {
		return new ApiClient().execute(new HttpPost("http://127.0.0.1:" + server.getAddress().getPort() + path));
	}

	@Test
	public void executeKeepsOnlyValidEnvelopes() throws Exception {
		// A status-1 reply is returned whole, with its result object.
		assertEquals("a", call("/ok").getJSONObject("result").getString("v"));
		assertEquals("expired", call("/fail").getString("errorMsg"));
		assertNull("a failed status without errorMsg is no reply", call("/failNoMsg"));
		assertNull("a body without status is no reply", call("/noStatus"));
		assertNull("a non-200 answer is no reply", call("/error"));
		assertEquals("an isencrypt body is decrypted", "t1", call("/encrypted").getString("token"));
	}

	@Test
	public void parseHelpersFallBackToEmptyAndZero() throws Exception {
		ApiClient client = new ApiClient();
		// A null object and a missing key both give the empty string.
		assertEquals("", client.getJsonString(null, "k"));
		assertEquals("", client.getJsonString(new JSONObject("{\"a\":1}"), "k"));
		// "12x" is not a number, so it falls back to 0.
		assertEquals(Long.valueOf(0), client.parseLong("12x"));
		assertEquals(Integer.valueOf(42), client.parseInteger("42"));
		// 40000 is above the short maximum of 32767, so it also falls back to 0.
		assertEquals(Short.valueOf((short) 0), client.parseShort("40000"));
	}

	@Test
	public void theSecureClientIsPinnedAndChecksTheHostName() throws Exception {
		HttpClientHelper.getDefaultClient();
		HttpClient client = HttpClientHelper.getSecureClient();
		// The https scheme of the secure client must use the pinned socket factory.
		assertTrue(client.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory()
				instanceof PinnedSSLSocketFactory);
		// A 404 answer means the TLS handshake with the pinned certificate succeeded and the
		// request went through.
		assertEquals(404, client.execute(new HttpGet("https://api.example/")).getStatusLine().getStatusCode());
		try {
			client.execute(new HttpGet("https://198.18.0.11/")); // a speed-test server's address, not in the certificate
			fail("a certificate for other host names is refused");
		} catch (SSLException expected) {
		}
	}
}
