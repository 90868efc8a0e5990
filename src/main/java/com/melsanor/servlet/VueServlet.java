/*
 * Tunnels client requests that arrive as HTTP POST to a backend server over sockets and returns
 * the reply. On GET it serves a status page or accepts a host-list update. init reads the servlet
 * parameters and builds the host list, which doPost, doGet and isListedHost read through the
 * volatile m_host array. doPost chooses a host and gets a connection from getExecutable, which
 * reuses an idle pooled connection or opens a new one through createRemoteExecutable, then buffers
 * the whole reply in memory before writing it. Pooled connections live in m_hostsCache, keyed by
 * resolved address and port, and removeInvoker drops and closes a connection once a request on it
 * fails.
 */
package com.melsanor.servlet;

import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.PropertyResourceBundle;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** This is the servlet gateway that Vue clients contact when they cannot use a TCP/IP connection directly to a JVueServer,
 * for example when passing through an HTTP proxy.
 * The Vue client tunnels its requests to this servlet with HTTP POST requests, and the servlet forwards them to the JVueServer.
 * <P>
 * When the request names no host, it is routed to the first reachable server of the host list.
 */
public class VueServlet extends HttpServlet implements VueLogger
{
	/**
	 * A POST with exactly this content type carries a Base64-encoded body, which doPost decodes
	 * before forwarding.
	 */
	private static final String	TYPE_MULTIPART_FORM = "multipart/form-data";
	/**
	 * Fallback interval used when RequestsPerGC is present but not a number.
	 */
	private static final int	MAX_GC_COUNT = 1000; 
	/**
	 * Per-host pool size. While a host has fewer pooled connections than this, getInvoker returns
	 * null when all are busy, so a new connection gets opened.
	 */
	private static final int	DEFAULT_INVOKER_COUNT = 30; 
	private static final String ENTRY_JVUESERVER	= "JVueServer";
	/**
	 * Prefix of an admin query string, "JVueServer=". Whatever follows it becomes the new host
	 * list.
	 */
	private static final String ACTION_JVUESERVER	= ENTRY_JVUESERVER + "=";
	
	/**
	 * Always true, so doPost always wraps the servlet output stream in a 64 KB buffer.
	 */
	private static final boolean	BUFFERED = true;	
	private static final int		BUFFER_SIZE	= 64 * 1024;

	/**
	 * Parsed host list of "name:port" entries. It is only ever replaced as a whole by setHostList,
	 * so readers copy the reference once and iterate that copy.
	 */
	private volatile String[]	m_host = null;
	/**
	 * Number of connection attempts per host in getExecutable. Zero or less means no new
	 * connection is ever opened.
	 */
	private int			m_reconnectCount = 2;
	/**
	 * Maps a host string, normalised by convertHostnameToIP to "ip:port", to a Vector of pooled
	 * connections. Each Vector is also locked on its own during lookup and insert.
	 */
	private final Hashtable m_hostsCache	= new Hashtable();
	private final Random	m_random	= new Random();
	private int			m_debugLevel = 0;
	private int			m_invoker_count = DEFAULT_INVOKER_COUNT;
	/**
	 * Zero or less disables the periodic System.gc call in doPost. A positive value N triggers it
	 * on every (N+1)th POST.
	 */
	private int			m_requests_gc = 0;	// do gc if > 0
	private String		m_build = "";	// build of VueServlet
	private String		m_buildDate = "";
	private int			m_gcCount = 0;
	/**
	 * Holds the admin host's resolved IP (without port) after init. doGet compares it with the
	 * caller's address before accepting a host-list update.
	 */
	private String		m_adminURL = null;
	private boolean 	m_enableSSL = false;
	private String 		m_enabledCipherSuites = null;
	/**
	 * Defaults to true when the ServerInfo parameter is absent. Only a value other than "true"
	 * hides the per-server state on the info page.
	 */
	private boolean		m_enableInfo = true;
	
	/*------------------------------------------------------------*/
	// returns the previous host list, if any
	/*------------------------------------------------------------*/
	private final String[] setHostList(
		String hostList)
	{
		// A null list from init, or from a bare "JVueServer=" admin query, falls back to a single
		// local entry.
		if (hostList == null) {
			try {
				// With no configured list, the local host on the default port is the only server.
				hostList = InetAddress.getLocalHost().getHostName() + ":" + SocketRemoteExecutable.defaultPort;
			}
			catch (UnknownHostException e) {
				// Used when the local host name cannot be resolved.
				hostList = "localhost:" + SocketRemoteExecutable.defaultPort;
			}
		}
		final Vector hosts = new Vector();

		// StringTokenizer skips empty tokens, so "a:1;;b:2" gives two hosts, "a:1" and "b:2".
		final StringTokenizer tokenizer = new StringTokenizer(hostList, ";");
		while (tokenizer.hasMoreTokens()) {
			hosts.addElement(tokenizer.nextToken());
		}
		final String[] prevHosts = m_host;
		// A new array replaces the old one instead of being filled in place, and is filled before
		// it is published. Readers that copied m_host keep a complete list.
		final String[] newHosts = new String[ hosts.size() ];
		hosts.copyInto(newHosts); 
		m_host = newHosts;
		return prevHosts;
	}

	/*------------------------------------------------------------*/
	// sets the host list received from the admin tool
	/*------------------------------------------------------------*/
	private final void updateHostList(
		String hostList)
	{
		// The previous list returned by setHostList is discarded. Pooled connections to hosts no
		// longer listed stay in m_hostsCache.
		setHostList(hostList);
	}
	
	/*------------------------------------------------------------*/
	// 
	/*------------------------------------------------------------*/
	public void init(ServletConfig config) throws ServletException 
	{
		super.init(config);
		log("Initializing!");
		
		// The JVueServer parameter takes precedence, and RMIHost is read only when it is absent.
		String hostList	= config.getInitParameter(ENTRY_JVUESERVER);
		if (hostList==null) {
			hostList = config.getInitParameter("RMIHost");
		}
		setHostList(hostList);

		final String verboseParam = config.getInitParameter("Verbose");
		final String debugLevelParam = config.getInitParameter("DebugLevel");
		
		boolean debugLevelSet=false;
		// Once DebugLevel is present, Verbose is ignored, even when DebugLevel is not a number and
		// the level stays 0.
		if (debugLevelParam!=null) {
			try {
				m_debugLevel = Integer.parseInt(debugLevelParam);
			}
			catch(NumberFormatException ex) {
				// a number must be set
			}
			debugLevelSet=true;
		}
		if (! debugLevelSet && verboseParam!=null) {
			try {
				m_debugLevel = Integer.parseInt(verboseParam);
			}
			catch(NumberFormatException ex) {
				// a number must be set
			}
		}
		
		final String tryReconnectParam = config.getInitParameter("TryReconnect");
		if (tryReconnectParam!=null) {
			try {
				m_reconnectCount = Integer.parseInt(tryReconnectParam);
			}
			catch(NumberFormatException ex) {
				// a number must be set
			}
		}
		
		// Non-numeric values and values below 1 both fall back to 30.
		final String invoker_countParam = config.getInitParameter("InvokerCount");
		if (invoker_countParam!=null) {
			try {
				m_invoker_count = Integer.parseInt(invoker_countParam);
			}
			catch(NumberFormatException ex) {
				m_invoker_count = DEFAULT_INVOKER_COUNT;
			}
			if (m_invoker_count<1)
				m_invoker_count = DEFAULT_INVOKER_COUNT;
		}
		
		// A non-numeric value gives 1000 rather than disabling the periodic collection.
		final String requests_gcParam = config.getInitParameter("RequestsPerGC");
		if (requests_gcParam!=null) {
			try {
				m_requests_gc = Integer.parseInt(requests_gcParam);
			}
			catch(NumberFormatException ex) {
				m_requests_gc = MAX_GC_COUNT;
			}
		}
		
		m_adminURL = config.getInitParameter("AdminURL");	 
		log(10, "AdminURL = " + m_adminURL);
		if (m_adminURL != null) {
			m_adminURL = m_adminURL.trim();					// remove white spaces
			if (m_adminURL.length() == 0)
				m_adminURL = null;		// empty Admin URL
			else {
				// The URL is reduced to the IP of its host part. For example "admin.example:8080"
				// becomes that host's address with no port, matching the format of getRemoteAddr.
				m_adminURL = getHostIP(m_adminURL, null);
				if (m_adminURL == null)
					log("Warning : Admin URL is not reachable !!");
				else log(10, "Admin IP " + m_adminURL);
			}
		}
		
		// Build number and date shown on the info page. If the resource or either key is missing,
		// the empty defaults are kept.
		final InputStream inputStream = VueServlet.class.getResourceAsStream("/com/melsanor/servlet/version.properties");
		if (inputStream != null) {
			try {
				final PropertyResourceBundle  bundle = new PropertyResourceBundle(inputStream);
				m_build = bundle.getString("_BUILD");
				m_buildDate = bundle.getString("_BUILDDATE");
				inputStream.close();
			}
			catch ( MissingResourceException e) {
			}
			catch (IOException e) {
			}
		}

		final String enableSSLParam =  config.getInitParameter("EnableSSL");
		// Only the exact text "true", in any case, enables SSL. Any other value, or none, uses
		// plain sockets.
		m_enableSSL  = ( enableSSLParam != null && enableSSLParam.equalsIgnoreCase("true"));
		m_enabledCipherSuites = config.getInitParameter("SSLCipherSuites");

		final String serverInfoParam = config.getInitParameter("ServerInfo");
		this.m_enableInfo = ( serverInfoParam == null ||  "true".equalsIgnoreCase(serverInfoParam));
	}

	/*------------------------------------------------------------*/
	// host and port format is : domainname:port
	// if cannot be resolved then return nullValue
	/*------------------------------------------------------------*/
	String getHostIP( 
		final String	host, 
		final String	nullValue)
	{
		// Only the part before the first ':' is resolved. An empty host string makes nextToken
		// throw NoSuchElementException, which is not caught here and reaches the caller.
		String			ip = null;

		try {
			final StringTokenizer tokens = new StringTokenizer(host, ":");
			final String name = tokens.nextToken();

			final InetAddress inetAddr = InetAddress.getByName(name);
			ip = inetAddr.getHostAddress();
		}
		catch (UnknownHostException e) {
			// An unresolvable name yields the caller's fallback, so callers can ask for null, a
			// message, or the name itself.
			ip = nullValue;
		}

		return ip;
	}
	
	/*------------------------------------------------------------*/
	// host and port format is : domainname:port
	/*------------------------------------------------------------*/
	String convertHostnameToIP( 
		final String	host)
	{
		final StringTokenizer tokens = new StringTokenizer(host, ":");
		final String name = tokens.nextToken();

		String result = getHostIP(name, name);
		if (tokens.hasMoreTokens()) {
			result += ":" + tokens.nextToken();
		}
		return result;
	}
	/*------------------------------------------------------------*/
	// tells whether the host names one of the servers of the host list
	/*------------------------------------------------------------*/
	private boolean isListedHost(final String hostname)
	{
		// Compares as text first, ignoring case and surrounding spaces. Only if that fails does it
		// compare resolved "ip:port" forms, so a client may name a listed server by its IP.
		final String[] hosts = m_host;
		if (hostname == null || hosts == null) {
			return false;
		}
		final String name = hostname.trim();
		for (int i=0; i<hosts.length; i++) {
			if (hosts[i] != null && hosts[i].trim().equalsIgnoreCase(name)) {
				return true;
			}
		}
		try {
			final String address = convertHostnameToIP(name);
			for (int i=0; i<hosts.length; i++) {
				// Blank list entries are skipped because convertHostnameToIP would throw on them.
				if (hosts[i] != null && hosts[i].trim().length() != 0
						&& convertHostnameToIP(hosts[i].trim()).equals(address)) {
					return true;
				}
			}
		}
		catch (NoSuchElementException e) {
			// no host name given
		}
		return false;
	}
	private boolean isSSLEnabled()
	{
		return m_enableSSL;
	}
	private String getEnabledCipherSuites()
	{
		return m_enabledCipherSuites;
	}

	/*------------------------------------------------------------*/
	// Servers administration management
	/*------------------------------------------------------------*/
	public void doGet(
		final HttpServletRequest	request,
		final HttpServletResponse	response) 
			throws ServletException, IOException 
	{
		log(10, ">> doGet");

		// Disables caching so the status page and admin replies are always fetched fresh.
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", -1);

		/*--- admin ------
		 * The admin tool sends to the VueServlet a request
		 * like : VueServlet?JVueServer=ip:port;ip:port....
		 * which replaces the server host list.
		 */
		final String queryString = request.getQueryString();

		// The admin check runs only when an AdminURL was configured and resolved at init and the
		// request has a query string. Every other GET gets the info page.
		if (m_adminURL != null && queryString != null && queryString.length() > 0) {
			// this query has a query string and there an Admin URL property
			// if the query is invoked by the administration tool, the don't show the info page
			String remoteHost = request.getRemoteHost(); 
			// getRemoteAddr is preferred. The host name is resolved only when no address is
			// available.
			String remoteIP   = request.getRemoteAddr(); 
			if (remoteIP == null || remoteIP.length() == 0) {
				remoteIP = getHostIP(remoteHost, null);
			}

			// The update is accepted only from the admin IP and only with the "JVueServer="
			// prefix. For "JVueServer=h1:1;h2:2" the new list is "h1:1;h2:2".
			if ( remoteIP != null && remoteIP.equals(m_adminURL) && queryString.startsWith(ACTION_JVUESERVER)) {
				final String hostList = queryString.substring(ACTION_JVUESERVER.length());
				updateHostList(hostList);

				response.setContentType("text/plain");
				final PrintWriter writer = response.getWriter();
				writer.println("OK");
				writer.close();
				return;
			}
		}
		/*--- end admin ------*/

		returnInfoPage(	response, m_enableInfo);
	}

	/*------------------------------------------------------------*/
	// uses the SSL implementation when enabled, the plain socket one otherwise
	/*------------------------------------------------------------*/
	private SocketRemoteExecutable createRemoteExecutable(final String hostName) throws VueRemoteException
	{
		SocketRemoteExecutable socketRemoteExecutable = null;
		if (isSSLEnabled()) {
			try {
				// The SSL class is loaded by name and built through its (VueLogger, String)
				// constructor with the configured cipher suites.
				final Class clazz = Class.forName("com.melsanor.servlet.SSLRemoteExecutable");
				Class [] params = new Class[] {
					VueLogger.class, 
					String.class 
				};
				Constructor constructor = clazz.getConstructor(params);
				Object [] args = new Object[] {this,  getEnabledCipherSuites()};
				socketRemoteExecutable = (SocketRemoteExecutable) (constructor.newInstance(args));
			} 
			catch (Throwable t) {
				// Any failure, including a missing class, is only logged, and the code falls back
				// to a plain socket below.
				log("Failed to initialize SSL support",t);
			}
		}
		if (socketRemoteExecutable==null)
			socketRemoteExecutable = new SocketRemoteExecutable(this);
		// connect may throw VueRemoteException, which propagates so that getExecutable can count
		// the failed attempt and retry.
		socketRemoteExecutable.connect(hostName);
		return socketRemoteExecutable;
	}

    /*------------------------------------------------------------*/
	// refreshes the info page every 60 seconds
    /*------------------------------------------------------------*/
	private final void returnInfoPage(
		final HttpServletResponse	response)
			throws ServletException, IOException 
	{
		returnInfoPage(response, true);
	}
    /*------------------------------------------------------------*/
	// returns the info page, with the servers state if the parameter is true
	// refreshes the info page every 60 seconds, is Info is true
    /*------------------------------------------------------------*/
	private final void returnInfoPage(
		final HttpServletResponse	response, 
		final boolean				displayInfo)
			throws ServletException, IOException 
	{
		// The Refresh header makes the browser reload the page every 60 seconds, and it is set
		// only when server state is shown.
		if (displayInfo == true) {
			response.setHeader("Refresh", "60");// refresh every 60 seconds
		}
		response.setContentType("text/html");
		final PrintWriter writer = response.getWriter();
		String[] lines = new String[] 
		{
			"<html>\n",
			"<head><title>Example Vendor Ltd. Servlet tunneling</title></head>\n",
			"<body>\n",
			"<dl><center><dt><b><font size=+2>\n",
			"Example Vendor Ltd.\n",
			"</font></b></dt></center></dl>\n",
			"<b> VueServlet Build: " + m_build + " (" + m_buildDate + ") </b><br>\n"
		};
		
		send(lines, writer);

		if (displayInfo == true) {
			final String[] hosts = m_host;
			// Each listed host is probed with a fresh connection that is not taken from the pool
			// and is closed in the finally block, so the page never disturbs pooled connections.
			for(int i=0; i < hosts.length ; i++) {
				String connectionMsg = null;
				String errorStack = null;
	
				try {
					final SocketRemoteExecutable remoteInvoker = createRemoteExecutable(hosts[i]);
					final String  stateDescription;
					try {
						// The state query needs the ObjectID returned by the "init" call, so the
						// two calls must run in this order on the same connection.
						final ObjectID objectID = (ObjectID)remoteInvoker.exec("init", null, null);
						stateDescription =  (String)remoteInvoker.exec("serverGetStateDescription", null, objectID);
					}
					finally {
						remoteInvoker.disconnect();
					}
					
					if (remoteInvoker != null && stateDescription != null) {  
						connectionMsg = 
							"JVueServer is up and running.<br>"
							+ stateDescription;
					}
					else {
						// Reached when the server answered but returned no state description.
						errorStack = 
							"JVueServer has been contacted, but the connection is broken.";
					}
				}
				catch (Throwable e) {
					final StringWriter sw = new StringWriter();
					final PrintWriter pw = new PrintWriter(sw);

					e.printStackTrace(pw);
					pw.flush();
					pw.close();

					sw.flush();
					sw.close();

					errorStack = sw.toString();

					// Each stack trace line gets an HTML line break so the trace keeps its layout
					// in the page.
					final StringTokenizer tokens = new StringTokenizer(errorStack, "\n");
					errorStack = "";
					while (tokens.hasMoreTokens()) {
						errorStack = errorStack + tokens.nextToken() + "<br>\n";
					}
				}

				String[] okLines = null;
				if (connectionMsg != null) {
					okLines = new String[] {
							"Connection state: \n",
							"<font color=\"#00FF00\">\n",	// green
							"OK <br></font>\n",
							"\n",
							connectionMsg,
							"</font>\n"
					};
				}
	
				String[] errorLines = null;
				if (errorStack != null) {
					errorLines = new String[] {
							"Connection state: \n",
							"<font color=\"#FF0000\">\n",	// red
							"ERROR <br></font>\n",
							"<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n",
							"<tr><td><font color=\"#FF0000\">\n",
							errorStack,
							"</font></table></tr></td>\n"
					};
				}
				// Resolution uses only the part before ':'. An unresolvable name shows the
				// fallback text instead of an IP.
				String hostIP = getHostIP(hosts[i], "IP not resolved");
				lines = new String[] {
						"<font size=\"3\" face=\"Arial, Helvetica, sans-serif\">", 
						"<hr WIDTH=\"100%\"><b>\n",
						"Servlet tunneling to " + hosts[i] + " (IP=" + hostIP + ") <br>\n",
						"</b></font>"
					};
				send(lines, writer);
				// At most one of okLines and errorLines is non-null, and send writes nothing for
				// null, so exactly one state block follows the host heading.
				send(okLines, writer);
				send(errorLines, writer);
			}
		}

		lines = new String[] {
				"</hr>\n",
				"</body>\n",
				"</html>"
		};
		send(lines, writer);

		writer.close();
		log(10, "<< doGet");
	}

	private void send(String[] lines, PrintWriter writer) throws IOException {
		// Null and empty arrays write nothing, which lets callers pass optional sections
		// unconditionally.
		if ( lines == null || lines.length == 0)
			return;
		for(int i=0; i<lines.length ; i++)
			writer.println(lines[i]);
	}
	
	/*------------------------------------------------------------*/
	// 
	/*------------------------------------------------------------*/
	private final SocketRemoteExecutable getInvoker(
		String	hostname)
	{
		// The table is read without locking m_hostsCache. A key absent from the table, or an empty
		// pool, yields null so the caller opens a new connection.
		final Vector invokers = (Vector)m_hostsCache.get(hostname);
		SocketRemoteExecutable result = null;
		if (invokers != null && invokers.size() > 0) {
			synchronized (invokers) {
				final int invokerCount = invokers.size();
				for (int i=0; i<invokerCount; i++) {
					final SocketRemoteExecutable cur = (SocketRemoteExecutable)invokers.elementAt(i);
					// isExec marks a connection that is currently executing a request, so the
					// first idle one is reused.
					if (! cur.isExec()) {
						return cur;						// returns first non-locked object
					}
				}
				// all locked, picks a random one once the invoker count is reached
				if (invokerCount >= m_invoker_count) {
					// A pool already at its limit shares a busy connection rather than growing.
					// nextFloat is below 1, so for 30 connections and a value of 0.5 the index is
					// 15, and it never reaches 30.
					result = (SocketRemoteExecutable)invokers.elementAt((int)(invokerCount*m_random.nextFloat()));
				}
			}
		}
		return result;
	}

	/*------------------------------------------------------------*/
	// 
	/*------------------------------------------------------------*/
	private final void addInvoker(
		String	hostname,
		final SocketRemoteExecutable	invoker)
	{
		// A null host or invoker is not pooled, and a non-null invoker is closed instead.
		if (hostname == null || invoker == null) {
			try {
				invoker.disconnect();	
			} catch (Throwable t) {
				// ignore...
			}
			return;
		}
		synchronized (m_hostsCache) {
			// The key is normalised to "ip:port" so it matches the keys used by getInvoker and
			// removeInvoker.
			hostname = convertHostnameToIP(hostname);
			Vector invokers = (Vector)m_hostsCache.get(hostname);
			if (invokers == null) {
				invokers = new Vector();
				invokers.addElement(invoker);
				m_hostsCache.put(hostname, invokers);
			}
			else {
				synchronized (invokers) {
					// getExecutable re-adds connections it reused from the pool, and this check
					// keeps them from being listed twice.
					if (invokers.indexOf(invoker) < 0) {
						invokers.addElement(invoker);
					}
				}
			}
		}
	}

	/*------------------------------------------------------------*/
	// 
	/*------------------------------------------------------------*/
	private final void removeInvoker(
		String	hostname,
		final SocketRemoteExecutable	invoker)
	{
		if (invoker == null) {
			return;
		}
		synchronized (m_hostsCache) {
			// Without a host name, every pool is searched, and the search stops at the first pool
			// that held the invoker.
			if (hostname == null) {
				// no host known: scan all table
				final Enumeration enumeration = m_hostsCache.elements();	
				while ( enumeration.hasMoreElements()) {
					final Vector v = (Vector) enumeration.nextElement();
					if (v.removeElement(invoker)) {
						log(10, "Removed (exhaustive search) invoker for host = " + hostname);
						break;
					}
				}
			}
			else {
				hostname = convertHostnameToIP(hostname);
				final Vector invokers = (Vector)m_hostsCache.get(hostname);

				if (invokers != null && invokers.removeElement(invoker)) {
					log(10, "Removed invoker for host = " + hostname);
				}
			}
		}
		// close the removed SocketRemoteExecutable immediately
		try {
			// The connection is closed even if it was not found in any pool, so a failed
			// connection is never left open.
			invoker.disconnect();	
		} catch (Throwable t) {
			// the invoker cannot disconnect
		}
	}

	/*------------------------------------------------------------*/
	// 
	/*------------------------------------------------------------*/
	private final SocketRemoteExecutable getExecutable(String hostname)
	{
		// Normalising first means getInvoker and the log messages use the same "ip:port" key as
		// the pool.
		hostname = convertHostnameToIP(hostname);

		// first try to get an existing & non-busy connection for host
		SocketRemoteExecutable invoker = getInvoker(hostname);
		if (invoker == null) {
			// creates a new connection to the host
			for (int i=0; i<m_reconnectCount && invoker==null; i++) {
				try {
					log(10, "*** Trying to create socket on " + hostname + "...");

					invoker = createRemoteExecutable(hostname);
				}	
				catch (VueRemoteException ex) {
					log("*** FAILED to create socket on " + hostname);
				}
			}
		}
		if (invoker != null) {
			log(10, "*** Add host " + hostname + " " + invoker);
			// Both new and reused connections pass through addInvoker, so a newly created
			// connection joins the pool for later requests.
			addInvoker(hostname, invoker);
		}
			
		return invoker;
	}

	/*------------------------------------------------------------*/
	// forwards the posted request to the JVueServer named in the query
	// string (or the first reachable one of the host list) and writes
	// back its response, or the exception if the request failed
	/*------------------------------------------------------------*/
	public void doPost(
		final HttpServletRequest	request,
		final HttpServletResponse	response)
			throws ServletException, IOException 
	{	
		if (m_debugLevel >= 10) {
			log(10, ">> doPost");
		}
	
		// get the client input stream
		InputStream requestInputStream = null;
		try {
			final ServletInputStream servletInputStream = request.getInputStream();
			// If the input stream cannot be opened, the method returns without writing a response
			// body.
			requestInputStream = new BufferedInputStream(servletInputStream, BUFFER_SIZE);
		}
		catch (Exception e) {
			log("Exception when opening request input stream", e);
			return;
		}

		final String contentType = request.getContentType();
		
		String hostname = request.getQueryString();
		// This is -1 when the client sent no Content-Length. The value is passed on unchanged
		// unless the body is Base64-decoded.
		int requestLength = request.getContentLength();
		
		if (m_debugLevel >= 10) {
			// The labels show the session id and the auth type. The session id is masked, and
			// cookie values are never logged.
			log(10, "Auth.\t  = " + (request.getRequestedSessionId() != null ? "***" : null));
			log(10, "Req ID\t  = " + request.getAuthType());
			log(10, "Req length\t= " + requestLength);
			log(10, "Req type\t= " + contentType);
		
			final Cookie[] cookies = request.getCookies();
			if (m_debugLevel >= 20 && cookies != null) {
				for (int i=0;i<cookies.length;i++) {
					log(10, "Cookie[" + i + "]  = " + cookies[i].getName()+"=***");
				}
			}
			else {
				log(10, "Cookies    = " + cookies);
			}
			log(10, "Host = " + hostname);
		}

	
		SocketRemoteExecutable invoker = null;

		// With no query string, listed hosts are tried in order and the first one that yields a
		// connection wins. Afterwards hostname holds that host, or the last one tried if all
		// failed.
		if (hostname == null || hostname.trim().length() == 0) {
			// use the list, and try to connect to the first possible 
			final String[] hosts = m_host;
			for (int i=0; invoker==null && i<hosts.length; i++) {
				hostname = hosts[i];
				if (hostname != null && hostname.trim().length() != 0) {
					invoker = getExecutable(hostname);
				}
				else {
					log("Invalid primary server on the host list" + hostname + ".");
				}
			}
		}
		else if (isListedHost(hostname)) {
			invoker = getExecutable(hostname);
		}
		else {
			log("Requested server is not on the host list: " + hostname);
		}

		// The whole reply is collected in memory first so Content-Length can be set before any
		// byte is sent, and so an exception can replace a normal reply.
		final ByteArrayOutputStream responseOutputStreamCache = new ByteArrayOutputStream();
		
		response.setContentType("application/octet-stream");

		OutputStream outputStream	= response.getOutputStream();
		if (BUFFERED) {
			outputStream = new BufferedOutputStream(outputStream, BUFFER_SIZE);
		}

		try { 
			if (invoker == null) { // still nothing, give up
				log("*** Cannot connect! Returning exception");
				// Thrown into the catch below, so the client receives this exception serialized in
				// the response body.
				throw new VueRemoteException("Cannot connect to " + hostname);	
			}
			
			if (m_debugLevel >= 100) {
				log(100, " Before Exec()");
			}

			if (contentType != null && contentType.equals(TYPE_MULTIPART_FORM)) {
				// we need to copy the input stream to a cache output stream 
				// and decode the base64 encoded stream
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// The full encoded body is read into memory, then decoded into a second buffer
				// that becomes the new request stream.
				SocketRemoteExecutable.copyTo(requestInputStream, baos);
				baos.flush();
				baos.close();
				
				final ByteArrayInputStream bain = new ByteArrayInputStream(baos.toByteArray());
				baos =new ByteArrayOutputStream();

				Base64.decode(bain, baos);
				requestInputStream = new ByteArrayInputStream(baos.toByteArray());
				// The posted Content-Length counts encoded bytes and no longer matches the decoded
				// body, so 0 is passed instead.
				requestLength = 0;
			}
			invoker.exec(requestInputStream, requestLength, responseOutputStreamCache); 	
			
			if (m_debugLevel >= 100) {
				log(100, " After Exec()"); 
			}

		} 
		catch (Exception ex) {	
			log("*** Exception in doPost, writing back to client.", ex);
			// The client gets the exception as a serialized Java object in the same octet-stream
			// format as a normal reply.
			final ObjectOutputStream objectOutput = new ObjectOutputStream(responseOutputStreamCache);
			objectOutput.writeObject(ex);
			objectOutput.flush();
			// The connection that failed is removed from its pool and closed. With a null invoker
			// this returns at once.
			removeInvoker(hostname, invoker);
		}

		response.setContentType("application/octet-stream");
		// The length is known exactly because the reply is fully buffered.
		response.setContentLength(responseOutputStreamCache.size());
		
		responseOutputStreamCache.flush();
		responseOutputStreamCache.writeTo(outputStream); // sends cached bytes
		outputStream.flush();
		// The buffer is local to this request, so the reset only releases its contents early.
		responseOutputStreamCache.reset();

		if (m_requests_gc > 0) {
			// do gc if requested
			m_gcCount++;
			// With RequestsPerGC set to 3, the count reaches 4 on the fourth request, System.gc
			// runs, and the count restarts at 0.
			if (m_gcCount > m_requests_gc) {
				log(20, "Calling GC for count = " + m_gcCount);
				System.gc();
				m_gcCount = 0;
			}
		}
		
		if (m_debugLevel >= 10) {
			log(10, "<< doPost");
		}		
	} // end function
	
	/*------------------------------------------------------------*/
	// Servlet log routines
	/*------------------------------------------------------------*/
	public void log(final String msg, final Throwable exception) 
	{
    	// The message and the stack trace are logged as two separate entries, and either may be
    	// null.
    	if (msg != null) {
        	log(msg);
        }
    	if (exception  != null) {
	    	final StringWriter stringWriter  = new StringWriter();
    		final PrintWriter printWriter = new PrintWriter(stringWriter);
        	exception.printStackTrace(printWriter);
        	printWriter.flush();
        	log(stringWriter.toString());
        }
    }

	public void log(final String msg) 
	{
        // Every entry gets the "VueServlet: " prefix, and null messages are dropped.
        if (msg != null) super.log("VueServlet: " + msg);
    }

	public void log(int levelDebug, final String msg) 
	{
		// A message is written only when its level is at most the configured debug level. With the
		// default of 0, only level 0 messages appear.
		if (levelDebug <= m_debugLevel) {
			log(msg);
		}
	}
	
	public void log(int levelDebug, final String msg, final Throwable ex) 
	{
		// Applies the same level filter as the two-argument form before logging the message and
		// stack trace.
		if (levelDebug <= m_debugLevel) {
			log(msg, ex);
		}
	}

}
