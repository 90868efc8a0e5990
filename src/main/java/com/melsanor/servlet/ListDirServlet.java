/*
 * Serves an HTML page listing one directory below a root directory set at init. Each GET first
 * runs parseQuery, which turns the Directory query value into the current directory and URL
 * fields. getHTMLFileList then lists that directory, linking subdirectories back to this servlet
 * and files through the HREFFormat template. Because the current directory lives in instance
 * fields shared by all requests, doGet is synchronized so one request's parse and listing are not
 * interleaved with another's. The page is written as header, optional parent link, listing, then
 * trailer.
 */
package com.melsanor.servlet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 *	Lists the files and directories below a configured root directory
 *	as HTML links.
 *
 */
public class ListDirServlet extends HttpServlet {
	private String m_rootDir = "";
	private String m_rootURL = "";
	/**
	 * Path relative to m_rootDir, rewritten by parseQuery on every request; empty means the root
	 * itself.
	 */
	private String m_currentDir = "";
	private String m_currentURL = "";
	private String m_bgColor = null;
	private String m_selectedHREFFormat;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		m_rootDir = config.getInitParameter("RootDir");
		
		// init fails unless RootDir is non-empty and names an existing path, and RootURL is
		// non-empty.
		if( (m_rootDir == null) || (m_rootDir.equals("")) ) {
			throw new ServletException("The RootDir parameter is mandatory. Stopping service.");
		}
		else if( !new File( m_rootDir ).exists() ) {
			throw new ServletException(m_rootDir + " does not exist. Stopping service.");
		}

		m_rootURL = config.getInitParameter("RootURL");

		if( (m_rootURL == null) || (m_rootURL.equals("")) ) {
			throw new ServletException("The RootURL parameter is mandatory. Stopping service.");
		}

		// The trailing separator lets paths be joined by plain concatenation, e.g. root "/data"
		// becomes "/data/" and current dir "docs/" gives "/data/docs/".
		if( !m_rootDir.endsWith( File.separator ) )
			m_rootDir += File.separator;

		if( !m_rootURL.endsWith( "/" ) )
			m_rootURL += "/";

		m_currentDir = "";
		m_currentURL = "";
		
		m_bgColor = config.getInitParameter("Background");

		if( m_bgColor == null )
			m_bgColor = "#00e0e0";

		m_selectedHREFFormat = config.getInitParameter("HREFFormat");

		// The %URL placeholder in this template is filled in by getHREF with each file's URL.
		if( m_selectedHREFFormat == null )
			m_selectedHREFFormat = "JavaScript:parent.AppletFrame.setFile('%URL')";
	}

	public synchronized void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		parseQuery(req.getQueryString());
		
		String request = new String( HttpUtils.getRequestURL(req) );
		
		String[] listing = getHTMLFileList( request );
		
		String parent = null;
		
		// The two strings are equal only when m_currentDir is empty, so the root page gets no
		// parent link.
		if( !m_rootDir.equals(m_rootDir + m_currentDir) ) {
			String currentDir = m_currentDir;
			String parentDir;
			
			// Drops the trailing separator, then cuts at the last one: "a/b/" gives "a/b", then
			// parent "a"; "a/" gives "a", no separator, parent "", which links back to the root
			// with no query.
			if( currentDir.endsWith(File.separator) ) {
				currentDir = currentDir.substring(0,
							currentDir.lastIndexOf(File.separator));
			}

			int index = currentDir.lastIndexOf(File.separator);
			
			if (index != -1)
				parentDir = currentDir.substring(0,index);
			else
				parentDir = "";

			parent = "<a href=\"" + request +
				(parentDir.equals("") ? "" : ("?Directory=" + escapeHTML(parentDir)) ) +
				"\">" + "[..]" + "</a> <br>\n";
		}
		
		res.setContentType("text/html");

		final String[] header = { 
			"<html>\n", 
			"<body bgcolor=\"" + m_bgColor + "\">\n",
			"<center>\n", 
			"<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n",
			"<tr>" + "<td>\n",
			"<font size=\"2\" face=\"Arial, Helvetica, sans-serif\">",
			"<style><!-- A:hover {color: red;} --></style>\n",
			"<BR><b>" + m_rootURL + escapeHTML(m_currentURL) + "</b><BR>" };
       		
		final String[] trailer = { 
			"</font>\n", 
			"</td>\n", 
			"</tr>\n", 
			"</table>\n", 
			"</body>\n", 
			"</html>\n" };
	       	
		OutputStream out = res.getOutputStream();

		send(header,out);
		if( parent != null ) {
			final String[] p = new String[1];
			p[0] = parent;
			send(p,out);
		}
		send(listing,out);
		send(trailer,out);

		out.close();
	}
	
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	}
	
	/**
	 *	Get the query parameters. They are used to switch directories.
	 */
	private void parseQuery(String queryString) {
		// A missing or empty query returns to the root before any separator is appended, so
		// m_currentDir stays empty.
		if( (queryString == null) || (queryString.equals("")) ) {
			m_currentDir = "";
			m_currentURL = "";
			return;
		}
		
		String directory = "";
		
		Hashtable params = HttpUtils.parseQueryString(queryString);
		Object obj = params.get("Directory");

		// parseQueryString maps each key to a String[]; only the first value is used.
		if( obj instanceof String[] ) {
			// Parameters are easier to get when several values
			// are associated with the same key.
			directory = ((String[])obj)[0];
		}
		else if( obj instanceof String ) {
			// Give another chance just in case
			// for some reason there is only one value
			// associated with the key
			directory = (String)obj;
		}

		// Any value containing ".." resets the view to the root.
		if( (directory != null) && (directory.indexOf("..") != -1) ) {
			// Dont allow this
			m_currentDir = "";
			m_currentURL = "";
			return;
		}

		if( (directory == null) || (directory.equals("")) ) {
			m_currentDir = "";
			m_currentURL = "";
		}
		else {
			m_currentDir = directory;
			m_currentURL = directory.replace(File.separatorChar, '/');
		}
		
		if( !m_currentDir.endsWith( File.separator ) )
			m_currentDir += File.separator;

		if( !m_currentURL.endsWith( "/" ) )
			m_currentURL += "/";
	}

	private void message(String msg) {
		System.out.println( msg );
	}

	private String getHREF( String file ) {
		final String fileString = "%URL";

		// String.replace swaps every literal occurrence, e.g. "open('%URL')" with "docs/a.html"
		// gives "open('docs/a.html')".
		String formatStr = m_selectedHREFFormat.replace(fileString, file);
		
		return(formatStr);
	}

	/**
	 * Extract all HTML files from the specified directory
	 */
	private String[] getHTMLFileList(String request) throws IOException {
		File dir = new File( m_rootDir + m_currentDir );
		
		// list returns null when the path is not a readable directory; the null listing is then
		// skipped by send.
		String[] in = dir.list();
		
		if( in == null )
			return(null);

		for( int loop=0; loop<in.length; loop++ ) {
			File f = new File( m_rootDir + m_currentDir + in[loop] );
			// Each name is overwritten in place with its anchor; directories link with Directory
			// set to the current path plus the name.
			if( f.isDirectory() ) {
				in[loop] = "<a href=\"" + request +
					"?Directory=" + m_currentDir + in[loop] +
					"\">" + "[" + in[loop] + "]" + "</a> <br>\n";
			} else {
				in[loop] = "<a href=\"" + getHREF(m_rootURL + m_currentURL + in[loop]) +
					"\"> " + in[loop] + "</a> <br>\n";
			}
		}

		return(in);
	}
	
	/**
	 * Send the given array of Strings to the output stream
	 */
	private void send(String[] t, OutputStream out) throws IOException {
		if( t == null )
			return;
		
		for( int i=0; i<t.length; i++ ) {
			// getBytes encodes with the platform default charset.
			out.write( t[i].getBytes() );
		}
	}

	/**
	 * Escape the characters that have a meaning in HTML
	 */
	private String escapeHTML(String s) {
		// Replaces the five listed characters with entities, e.g. "a&b" becomes "a&amp;b"; all
		// others pass through.
		StringBuffer sb = new StringBuffer();
		for( int i=0; i<s.length(); i++ ) {
			char c = s.charAt(i);
			switch( c ) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
