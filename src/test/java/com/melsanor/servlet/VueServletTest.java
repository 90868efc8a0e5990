package com.melsanor.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.stubs.BackEndServer;
import com.melsanor.stubs.ViewerClient;

import java.io.File;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VueServletTest {
	@ClassRule
	public static TemporaryFolder s_folder = new TemporaryFolder();

	private static BackEndServer s_server;
	private static BackEndServer s_sslServer;
	private static String s_up;
	private static String s_down;

	@BeforeClass
	public static void startServers() throws Exception {
		File keyStore = new File(s_folder.getRoot(), "stub.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "stub", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keyStore.getPath(), "-storepass", "changeit").inheritIO().start();
		// A non-zero exit would leave no keystore and every SSL test would fail later, so the run
		// stops here instead.
		assertEquals(0, keytool.waitFor());
		for (String store : new String[] { "keyStore", "trustStore" }) {
			System.setProperty("javax.net.ssl." + store, keyStore.getPath());
			System.setProperty("javax.net.ssl." + store + "Password", "changeit");
		}
		s_server = new BackEndServer(0, false);
		s_sslServer = new BackEndServer(0, true);
		s_up = "localhost:" + s_server.getPort();
		// Binding port 0 and closing at once yields a port with nothing listening, used as the
		// unreachable host.
		try (ServerSocket free = new ServerSocket(0)) {
			s_down = "localhost:" + free.getLocalPort();
		}
	}

	@AfterClass
	public static void stopServers() throws Exception {
		s_server.close();
		s_sslServer.close();
	}

	@Test
	public void infoPageShowsBuildAndEachServer() throws Exception {
		try (WebApp app = new WebApp("VueServlet", "JVueServer", s_down + ";" + s_up)) {
			String page = app.get("/VueServlet");
			// The build line must show a token followed by a date in parentheses; the pattern
			// fixes only this shape.
			assertTrue(page, page.matches("(?s).*VueServlet Build: [^ ]+ \\(\\d{4}-\\d\\d-\\d\\d .*"));
			assertTrue(page, page.matches("(?s).*Servlet tunneling to " + s_down + ".*ERROR.*Could not initialize socket on " + s_down + ".*"
					+ "Servlet tunneling to " + s_up + ".*OK.*Stand-in server on port " + s_server.getPort() + ".*"));
		}
		try (WebApp app = new WebApp("VueServlet", "JVueServer", s_up, "ServerInfo", "false")) {
			String page = app.get("/VueServlet");
			assertTrue(page, page.contains("VueServlet Build:"));
			assertFalse(page, page.contains("Servlet tunneling to"));
		}
	}

	@Test
	public void adminUpdatesHostListFromAdminAddressOnly() throws Exception {
		// A JVueServer query from an address other than AdminURL leaves the list as it was, so the
		// page still names the old host.
		try (WebApp app = new WebApp("VueServlet", "JVueServer", s_down, "AdminURL", "127.0.0.2")) {
			assertTrue(app.get("/VueServlet?JVueServer=" + s_up).contains("Servlet tunneling to " + s_down));
		}
		try (WebApp app = new WebApp("VueServlet", "JVueServer", s_down, "AdminURL", "127.0.0.1")) {
			// From the admin address the query replaces the host list and answers "OK", after
			// which a call reaches the newly listed host.
			assertEquals("OK\n", app.get("/VueServlet?JVueServer=" + s_down + ";" + s_up));
			assertTrue(ViewerClient.call(app.m_url + "/VueServlet", "init", null, false) instanceof ObjectID);
		}
	}

	@Test
	public void tunnelsToFirstReachableHostOverPooledConnection() throws Exception {
		BackEndServer pooled = new BackEndServer(0, false);
		try (WebApp app = new WebApp("VueServlet", "JVueServer", s_down + ";localhost:" + pooled.getPort() + ";" + s_up)) {
			String url = app.m_url + "/VueServlet";
			assertTrue(ViewerClient.call(url, "init", null, false) instanceof ObjectID);
			// the connection is pooled, so it outlives its listener
			pooled.close();
			String state = (String) ViewerClient.call(url, "serverGetStateDescription", null, false);
			assertEquals("Stand-in server on port " + pooled.getPort() + ": 1 sessions opened, 2 requests served", state);
		}
	}

	@Test
	public void tunnelsToNamedHostOnlyWhenListed() throws Exception {
		try (WebApp app = new WebApp("VueServlet", "JVueServer", s_down + ";" + s_up)) {
			String url = app.m_url + "/VueServlet";
			// The host named in the query string is used when it is in the list.
			assertTrue(ViewerClient.call(url, "init", s_up, false) instanceof ObjectID);
			String unlisted = "localhost:" + s_sslServer.getPort();
			try {
				ViewerClient.call(url, "init", unlisted, false);
				throw new AssertionError("unlisted host reached");
			} catch (VueRemoteException e) {
				// An address outside the list is refused with this message even though a server
				// listens there.
				assertEquals("Cannot connect to " + unlisted, e.getMessage());
			}
		}
	}

	@Test
	public void decodesBase64Body() throws Exception {
		try (WebApp app = new WebApp("VueServlet", "JVueServer", s_up)) {
			// With base64 set, the client sends a MIME Base64 body under a multipart content type,
			// and the call must still reach the server.
			assertTrue(ViewerClient.call(app.m_url + "/VueServlet", "init", null, true) instanceof ObjectID);
		}
	}

	@Test
	public void tunnelsThroughSSL() throws Exception {
		String ssl = "localhost:" + s_sslServer.getPort();
		for (String suites : new String[] { "TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384,*" }) {
			try (WebApp app = new WebApp("VueServlet", "JVueServer", ssl, "EnableSSL", "true", "SSLCipherSuites", suites)) {
				assertTrue(suites, ViewerClient.call(app.m_url + "/VueServlet", "init", null, false) instanceof ObjectID);
			}
		}
	}
}
