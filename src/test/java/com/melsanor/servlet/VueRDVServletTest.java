/*
 * Exercises VueRDVServlet's rendez-vous between a script caller and a polling viewer, all within
 * one cookie session. INIT_SESSION must come first. The viewer then polls with AV_PEEK under a
 * ticket, a SCRIPT request queues a command that the next AV_PEEK hands out, and the viewer's
 * AV_REPLY or AV_NOTIFICATION becomes the status and body of a later SCRIPT poll with the same Id.
 * A fresh app for each test keeps session state from carrying over between tests.
 */
package com.melsanor.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VueRDVServletTest {
	private static final String RDV = "/VueRDVServlet?RequestType=";
	private static final String JSON = "application/json";
	private static final String TEXT = "text/plain";

	private WebApp m_app;

	@Before
	public void start() throws Exception {
		m_app = new WebApp("VueRDVServlet");
	}

	@After
	public void stop() throws Exception {
		m_app.close();
	}

	/**
	 * Compares status and body as one array, with the query as the assertion message so that a
	 * failing step can be told apart.
	 */
	private void expect(String status, String body, String query, String contentType, String message) throws Exception {
		assertArrayEquals(query, new String[] { status, body }, m_app.send(RDV + query, contentType, message));
	}

	/**
	 * For bodies whose full text is not fixed, only a substring is checked.
	 */
	private void expectPart(String status, String bodyPart, String query, String contentType, String message) throws Exception {
		String[] reply = m_app.send(RDV + query, contentType, message);
		assertEquals(query, status, reply[0]);
		assertTrue(reply[1], reply[1].contains(bodyPart));
	}

	@Test
	public void commandRoundTrip() throws Exception {
		String command = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"open\"}";
		expect("200", "", "INIT_SESSION", null, null);
		// A peek with nothing queued answers 202 with an empty body.
		expect("202", "", "AV_PEEK&Ticket=T", null, null);
		expect("202", "In progress...", "SCRIPT&Ticket=T&Id=1", JSON, command);
		// The peek hands the viewer the command exactly as the script posted it.
		expect("200", command, "AV_PEEK&Ticket=T", null, null);
		expect("202", "In progress...", "SCRIPT&Ticket=T&Id=1", JSON, command);
		// The Status parameter of the reply becomes the status the script sees, here 201.
		expect("200", "", "AV_REPLY&Ticket=T&Status=201", TEXT, "{\"result\":42}");
		expect("201", "{\"result\":42}", "SCRIPT&Ticket=T&Id=1", JSON, command);
		// The JSON content type is still recognised with a charset suffix.
		expect("202", "In progress...", "SCRIPT&Ticket=T&Id=2", JSON + "; charset=UTF-8", command);
		expect("200", command, "AV_PEEK&Ticket=T", null, null);
		// A form-encoded reply is read from its AutoVueMessage field and URL-decoded as UTF-8, so
		// the non-ASCII file name reaches the script unchanged.
		expect("200", "", "AV_REPLY&Ticket=T&Status=200", "application/x-www-form-urlencoded; charset=UTF-8",
				"AutoVueMessage=%7B%22file%22%3A%22%E6%96%87.pdf%22%7D");
		expect("200", "{\"file\":\"\u6587.pdf\"}", "SCRIPT&Ticket=T&Id=2", JSON, command);
	}

	@Test
	public void listenNotificationAndClosing() throws Exception {
		// The closing message is a private constant, read by reflection so that the test sends the
		// same text the servlet compares against.
		Field closing = VueRDVServlet.class.getDeclaredField("AV_CLOSING");
		closing.setAccessible(true);
		String listen = "{\"method\":\"listen\"}";
		expect("200", "", "INIT_SESSION", null, null);
		expect("202", "", "AV_PEEK&Ticket=T", null, null);
		expect("202", "In progress...", "SCRIPT&Ticket=T&Id=0", JSON, listen);
		expect("200", listen, "AV_PEEK&Ticket=T", null, null);
		expect("200", "", "AV_NOTIFICATION&Ticket=T&Status=200", TEXT, "{\"event\":7}");
		expect("200", "{\"event\":7}", "SCRIPT&Ticket=T&Id=0", JSON, listen);
		// After the viewer announces that it is closing, the listening script gets 503.
		expect("200", "", "AV_NOTIFICATION&Ticket=T", TEXT, (String) closing.get(null));
		expectPart("503", "is not responding", "SCRIPT&Ticket=T&Id=0", JSON, listen);
	}

	@Test
	public void errorStatuses() throws Exception {
		expect("412", "Cannot process the script request. No Rendez-Vous session initialized",
				"SCRIPT&Ticket=T&Id=1", JSON, "{}");
		expect("200", "", "INIT_SESSION", null, null);
		// With a session but no viewer peeking yet, the script is told that the viewer is not
		// responding.
		expectPart("503", "is not responding", "SCRIPT&Ticket=T&Id=1", JSON, "{}");
		expect("202", "", "AV_PEEK&Ticket=T", null, null);
		// An empty command body gives 204 and queues nothing.
		expect("204", "", "SCRIPT&Ticket=T&Id=1", JSON, "");
		expect("202", "In progress...", "SCRIPT&Ticket=T&Id=1", JSON, "{}");
		// A second Id while the first is still pending is refused with 500.
		expect("500", "The Rendez-Vous servlet is already processing the command with ID:1",
				"SCRIPT&Ticket=T&Id=2", JSON, "{}");
		expect("400", "Cannot interpret the request", "UNKNOWN", null, null);
		expect("400", "Ticket is not valid", "AV_REPLY&Ticket=Other&Status=200", TEXT, "{}");
	}

	@Test
	public void silentViewerTimesOut() throws Exception {
		expect("200", "", "INIT_SESSION", null, null);
		expect("202", "", "AV_PEEK&Ticket=A", null, null);
		expect("202", "", "AV_PEEK&Ticket=B", null, null);
		// Sleeps a little over two seconds so that both earlier peeks are older than the time-out
		// the expectations below rely on.
		Thread.sleep(2100);
		expectPart("410", "Cannot address the request", "SCRIPT&Ticket=A&Id=3", JSON, "{\"method\":\"open\"}");
		// Under ticket B a getNextEvents call gets an immediate null result with id 0 instead of
		// being queued.
		expect("200", "{\"jsonrpc\":\"2.0\",\"id\":0,\"result\":null}", "SCRIPT&Ticket=B&Id=4", JSON,
				"{\"jsonrpc\":\"2.0\",\"method\":\"getNextEvents\"}");
		expectPart("503", "is not responding", "SCRIPT&Ticket=A&Id=3", JSON, "{}");
	}
}
