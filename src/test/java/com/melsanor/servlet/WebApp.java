/*
 * Runs the web app under src/main/webapp in an embedded Jetty on a free port and sends plain HTTP
 * requests to it for the tests. The constructor writes any init-params it is given into a
 * temporary override descriptor before starting. Send carries the session cookie of one response
 * into later requests, so all calls on one instance act as one client session.
 */
package com.melsanor.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app of WEB-INF/web.xml in an embedded Jetty on a free port. The init-params given
 * (name, value, ...) override those of one servlet. Requests share one session cookie.
 */
class WebApp implements AutoCloseable {
	/**
	 * Base URL with the port Jetty picked; tests append servlet paths to it.
	 */
	final String m_url;
	private final Server m_server = new Server(0);
	/**
	 * Only the name=value part of the last Set-Cookie seen; null until a response sets one.
	 */
	private String m_cookie;

	WebApp(String servlet, String... params) throws Exception {
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// Without params no override is written and web.xml applies as it is.
		if (params.length > 0) {
			StringBuilder xml = new StringBuilder("<web-app><servlet><servlet-name>" + servlet + "</servlet-name>");
			for (int i = 0; i < params.length; i += 2) {
				// Names and values go into the XML as given, so the caller must escape & or < in a
				// value, as the HREFFormat test does. Params must come in pairs: an odd count ends
				// in ArrayIndexOutOfBoundsException.
				xml.append("<init-param><param-name>" + params[i] + "</param-name><param-value>" + params[i + 1] + "</param-value></init-param>");
			}
			File override = File.createTempFile("override-web", ".xml");
			override.deleteOnExit();
			Files.write(override.toPath(), (xml + "</servlet></web-app>").getBytes(StandardCharsets.UTF_8));
			context.setOverrideDescriptor(override.getPath());
		}
		m_server.setHandler(context);
		m_server.start();
		// The port is read only after start, since port 0 becomes a real port when the connector
		// binds.
		m_url = "http://localhost:" + ((ServerConnector) m_server.getConnectors()[0]).getLocalPort();
	}

	/** Sends the request and gives the status and the body. */
	String[] send(String path, String contentType, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(m_url + path).openConnection();
		// Reuses the session of earlier requests; the rendez-vous tests depend on this.
		if (m_cookie != null) {
			connection.setRequestProperty("Cookie", m_cookie);
		}
		// A body turns the request into a POST through setDoOutput; with no body it stays a GET.
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		String cookie = connection.getHeaderField("Set-Cookie");
		if (cookie != null) {
			m_cookie = cookie.split(";")[0];
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// For statuses of 400 and up the body is in the error stream, which may be null; the loop
		// then gives an empty body.
		try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
			for (int c; in != null && (c = in.read()) >= 0; ) {
				bytes.write(c);
			}
		}
		// The body is decoded as UTF-8 whatever charset the response declares.
		return new String[] { String.valueOf(status), bytes.toString("UTF-8") };
	}

	String get(String path) throws Exception {
		return send(path, null, null)[1];
	}

	public void close() throws Exception {
		m_server.stop();
	}
}
