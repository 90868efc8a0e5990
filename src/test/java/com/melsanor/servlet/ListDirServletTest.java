/*
 * Drives ListDirServlet through an embedded web app and checks the HTML listing it returns. One
 * app, started once for the class with the web.xml parameters, covers the default root, moving
 * into a sub-folder and many parallel requests. Tests that need other parameters start their own
 * app, either pointing RootDir at a temporary folder or leaving a mandatory parameter empty.
 */
package com.melsanor.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListDirServletTest {
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * Shared by every test in the class, so the parallel requests of the concurrency test all
	 * reach the same server.
	 */
	private static WebApp s_app;

	@BeforeClass
	public static void start() throws Exception {
		s_app = new WebApp("ListDirServlet");
	}

	@AfterClass
	public static void stop() throws Exception {
		s_app.close();
	}

	@Test
	public void listsRootDirOfWebXml() throws Exception {
		String page = s_app.get("/ListDirServlet");
		String self = s_app.m_url + "/ListDirServlet";
		assertTrue(page, page.contains("<body bgcolor=\"#00e0e0\">"));
		// Folder entries link back to the servlet with the folder path in the Directory query.
		assertTrue(page, page.contains("<a href=\"" + self + "?Directory=WEB-INF\">[WEB-INF]</a>"));
		// At the root no parent link is offered.
		assertFalse(page, page.contains("[..]"));
	}

	@Test
	public void opensSubFolderWithParentLink() throws Exception {
		String page = s_app.get("/ListDirServlet?Directory=WEB-INF");
		assertTrue(page, page.contains("<a href=\"" + s_app.m_url + "/ListDirServlet\">[..]</a>"));
		assertTrue(page, page.contains("setFile('http://localhost:8080/WEB-INF/web.xml')\"> web.xml</a>"));
	}

	@Test
	public void concurrentRequestsListTheirOwnFolder() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<String>> pages = new ArrayList<>();
		// Sends 400 requests over 8 threads, half for the sub-folder and half for the root, so
		// that one request's folder showing up in another's page would be caught.
		for (int i = 0; i < 400; i++) {
			String query = i % 2 == 0 ? "?Directory=WEB-INF" : "";
			// The query is put in front of the page so the check below knows which folder was
			// asked for.
			pages.add(pool.submit(() -> query + s_app.get("/ListDirServlet" + query)));
		}
		pool.shutdown();
		for (Future<String> page : pages) {
			String text = page.get();
			// A page must show the WEB-INF heading and the web.xml entry exactly when its query
			// was the sub-folder one, that is when its text starts with "?".
			assertEquals(text, text.startsWith("?"), text.contains("<b>http://localhost:8080/WEB-INF/</b>") && text.contains("> web.xml</a>"));
		}
	}

	@Test
	public void hrefFormatParentLinkAndDotDot() throws Exception {
		File root = m_folder.getRoot();
		new File(root, "Sub/Deeper").mkdirs();
		Files.write(new File(root, "Sub/ReadMe.URL").toPath(), new byte[0]);
		// HREFFormat is written with &amp; because it goes into the override XML; the servlet sees
		// a plain &, and every %URL in it is replaced, as the first assertion shows.
		try (WebApp app = new WebApp("ListDirServlet", "RootDir", root.getPath(), "RootURL", "http://files",
				"HREFFormat", "/view?file=%URL&amp;again=%URL", "Background", "white")) {
			String self = app.m_url + "/ListDirServlet";
			String page = app.get("/ListDirServlet?Directory=Sub");
			assertTrue(page, page.contains("<a href=\"/view?file=http://files/Sub/ReadMe.URL&again=http://files/Sub/ReadMe.URL\"> ReadMe.URL</a>"));
			assertTrue(page, page.contains("<a href=\"" + self + "?Directory=Sub/Deeper\">[Deeper]</a>"));
			assertTrue(page, page.contains("bgcolor=\"white\""));

			page = app.get("/ListDirServlet?Directory=Sub/Deeper");
			assertTrue(page, page.contains("<a href=\"" + self + "?Directory=Sub\">[..]</a>"));

			// A path that climbs above the root lands back at the root: the page shows the root
			// URL and has no parent link.
			page = app.get("/ListDirServlet?Directory=Sub/../..");
			assertTrue(page, page.contains("<b>http://files/</b>"));
			assertTrue(page, page.contains("[Sub]"));
			assertFalse(page, page.contains("[..]"));
		}
	}

	@Test
	public void startUpChecksStopTheServlet() throws Exception {
		// Each case gives a parameter, its bad value and the text the error page must contain; the
		// failed start-up check turns the first request into a 500.
		String[][] cases = {
			{ "RootDir", "", "The RootDir parameter is mandatory" },
			{ "RootDir", "no/such/folder", "no/such/folder does not exist" },
			{ "RootURL", "", "The RootURL parameter is mandatory" } };
		for (String[] c : cases) {
			try (WebApp app = new WebApp("ListDirServlet", c[0], c[1])) {
				String[] reply = app.send("/ListDirServlet", null, null);
				assertEquals("500", reply[0]);
				assertTrue(reply[1], reply[1].contains(c[2]));
			}
		}
	}
}
