/*
 * Runs the signup screen's username check through the webservice stack against three answers and
 * asserts the valid flag and message its callback gets. The three answers are the test backend, a
 * loopback port with nothing listening, and a local HTTP server that answers with text that is not
 * JSON. pointAt changes a static URL and sets the JSON task up again, so this state is shared
 * across tests. The @After method points both back at the test backend after each test.
 */
package com.weltenex.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.weltenex.WelteNexApplication;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.SignupContent;
import com.weltenex.host.AppHost;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Webservice calls (WebserviceManager, JSONTask, JSONCall) as the signup screen makes them: the username check
 * (SignupContent.checkUsernameValidity, action "validate") gets the parsed answer, or the error of a failed call.
 */
@RunWith(RobolectricTestRunner.class)
public class WebserviceManagerTest {

	@Rule
	public final TestRule host = AppHost.settling();

	/** Runs the signup screen's username check and returns {valid, message} as its callback receives them. */
	private static Object[] checkUsername(WelteNexApplication app, String username) throws Exception {
		// The two-slot array lets the anonymous callback hand back both values; result[0] stays
		// null until the callback has run, which is what the wait below polls for.
		final Object[] result = new Object[2];
		app.content.signup.checkUsernameValidity(app, username, null, new SignupContent.CheckUsernameValidityCallback() {
			public void onUsernameValidityResult(String name, boolean valid, String message) {
				result[0] = valid;
				result[1] = message;
			}
		});
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return result[0] != null;
			}
		});
		return result;
	}

	/** Points the app's webservice calls at the given URL, as the application does at start. */
	private static void pointAt(WelteNexApplication app, URL url) {
		// The static URL is set before the JSON task is initialised again, so every later call in
		// any test uses it until it is changed back.
		ApplicationConfiguration.WEBSERVICE_URL = url;
		WebserviceManager.initializeJSONTask(app);
	}

	@After
	public void restoreBackendUrl() throws Exception {
		// Without this, a test run after the failing-connection tests would still call the closed
		// port or the stopped server.
		pointAt((WelteNexApplication) RuntimeEnvironment.getApplication(), AppHost.backend().url());
	}

	@Test
	public void takenUsernameIsReportedWithTheBackendsMessage() throws Exception {
		// "demo" is a user the backend already knows, so the check reports the name as not valid
		// with the backend's own text.
		Object[] result = checkUsername(AppHost.app(), "demo");
		assertEquals(false, result[0]);
		assertEquals("Brugernavnet er optaget", result[1]);
	}

	@Test
	public void refusedConnectionGivesConnectionError() throws Exception {
		WelteNexApplication app = AppHost.app();
		// Port 0 lets the system pick a free loopback port; closing the socket straight away
		// leaves a port with nothing listening, so the call's connection is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		pointAt(app, new URL("http", "127.0.0.1", port, "/plugins/client/json"));

		Object[] result = checkUsername(app, "ny_bruger");
		// A failed call reaches the same callback as a taken name: not valid, with the error's
		// message in place of a backend text.
		assertFalse((Boolean) result[0]);
		assertEquals(WebserviceCallError.ConnectionError.getErrorMessage(), result[1]);
	}

	@Test
	public void answerThatIsNotJsonGivesInvalidResult() throws Exception {
		WelteNexApplication app = AppHost.app();
		// Port 0 again picks a free port; a backlog of 0 leaves the queue length to the system.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			// Every path gets a 200 answer whose body is plain text, so the call reaches the
			// server but its answer cannot be parsed.
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = "not json".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			pointAt(app, new URL("http", "127.0.0.1", server.getAddress().getPort(), "/plugins/client/json"));

			Object[] result = checkUsername(app, "ny_bruger");
			assertFalse((Boolean) result[0]);
			assertEquals(WebserviceCallError.InvalidResult.getErrorMessage(), result[1]);
		} finally {
			// Stopping in finally with no delay ends the server even when an assertion fails; the
			// URL itself is put back by the @After method.
			server.stop(0);
		}
	}
}
