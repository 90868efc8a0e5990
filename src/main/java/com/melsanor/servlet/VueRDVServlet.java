package com.melsanor.servlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This servlet enables to forward an Html client command to AutoVue and get AutoVue reply.<br/> 
 * This operates the other way around since the Html client issues a command and waits for the reply.<br/> 
 * The time AutoVue takes to reply can be very variable.<br/>
 * During a render action, the load depends on the size of the document to be rendered as well as the computing 
 * and networking resources of the JEE server, the client machine and the ViewStation on which the rendering takes place.<br/>
 */
public class VueRDVServlet extends HttpServlet {

	//Servlet parameters given through the URL query
	private static final String INIT_SESSION_REQUEST = "INIT_SESSION";//Enables to create the session
	private static final String SCRIPT_REQUEST = "SCRIPT";//Enables to deliver a command from the Html client through this servlet
	
	private static final String AVPEEK_REQUEST = "AV_PEEK";//AutoVue applet calls this to get the next command to execute
	private static final String AVREPLY_REQUEST = "AV_REPLY";//AutoVue applet calls this to forward a command result to the Html client
	private static final String AVNOTIFICATION_REQUEST = "AV_NOTIFICATION";//AutoVue applet calls this to forward a notification to the Html client

	private static final String AV_MAIL_BOXES = "AutoVue Mailboxes";//Name of the session member which is the mailbox
	private static final String AV_CLOSING = "AutoVue is closing";//Message sent by AutoVue to close the Rendez-Vous session
	private static final String REQUEST_FORMAT_JSON = "application/json";//Typical request body sent by a Script request
	private static final String REQUEST_FORMAT_URLFORM = "application/x-www-form-urlencoded";//Typical request body sent by an AutoVue request

	/**
	 * The init method is called by the JEE server.
	 */
	@Override
	public void init() throws ServletException
	{
		log("Initialized");
	}

	/**
	 * Processes servlet requests from both the Html page and the AutoVue APplet
	 * @param request servlet request
	 * @param response servlet response
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		String requestType = getParameter(request, "RequestType");
		
		if(requestType != null)
		{
		// RequestType is matched case-insensitively; an absent or unknown type falls through to
		// the 400 below.
		switch(requestType.toUpperCase())
			{
			case INIT_SESSION_REQUEST:
				processSessionInitRequest(request);
				return;
				
			case SCRIPT_REQUEST:
				processScriptRequest(request, response);
				return;
				
			case AVPEEK_REQUEST:
				processAvPeekRequest(request, response);
				return;
				
			case AVREPLY_REQUEST:
			case AVNOTIFICATION_REQUEST:
				processAvReplyRequest(request, response);
				return;
			}// End of the switch statement
		}
		String errorMessage = "Cannot interpret the request";
		log("ERROR:\n" + errorMessage + ": "+ request.getQueryString() + "\n");
		
		response.setStatus(400);
		setMessage(response, errorMessage);
	}

	/**
	 * This method enables to initialize the Rendez-Vous session
	 * @param request servlet request
	 */
	private void processSessionInitRequest(HttpServletRequest request)
	{
		HttpSession session = request.getSession();
		// A repeated init keeps the existing map and its mailboxes. This request writes no body.
		if(session.getAttribute(AV_MAIL_BOXES) == null)
		{
			session.setAttribute(AV_MAIL_BOXES, new AvMailBoxes(session.getId()));
		}
	}

	/**
	 * This method enables to forward a command from the Html page to AutoVue and return AutoVue's response.
	 * By default, if the response time of AutoVue exceeds a time-out, this returns an error. 
	 * This time-out is set by the constant AVCOMMAND_TIMEOUT in the class VueMailBox. 
	 * @param request servlet request
	 * @param response servlet response
	 */
	private void processScriptRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		int id = 0;//By default the command is a listen command
		String strId = getParameter(request, "Id");//Id zero is used to listen for notifications
		if(strId != null)
		{
			id = Integer.parseInt(strId);
		}
		String ticket = getParameter(request, "Ticket");
		
		AvMailBoxes avMailBoxes = null;
		HttpSession session = request.getSession(false);
		if (session != null)
		{
			avMailBoxes = (AvMailBoxes) session.getAttribute(AV_MAIL_BOXES);
		}
		if(avMailBoxes == null)
		{
			String errorMessage = "Cannot process the script request";
			String detailedMsg = ". No Rendez-Vous session initialized";
			log("ERROR:\n" + errorMessage + " ("+ request.getQueryString() + ")" + detailedMsg);
						
			response.setStatus(412);
			setMessage(response, (errorMessage + detailedMsg));//The Html client may want to give more details to the user
			return;
		}
		
		VueMailBox mailBox = avMailBoxes.get(ticket);
		// Mailboxes are created only by AutoVue's first peek, so a script request that arrives
		// before that gets 503.
		if(mailBox == null)
		{
			response.setStatus(503);
			setMessage(response, "AutoVue is not responding");
			return;
		}
		
		String message = getMessage(request);

		if(message == null)
		{
			log("ERROR:\nReceiving an empty Script request: "+ request.getQueryString() + ". "+ 
			"Check the log of the HTML Client to see whether it is sending it. Verify also the setup of the J2EE server deploying this servlet" +  "\n");

			response.setStatus(204);//No content...
			
			setMessage(response, "No script command in the request body");

			return;
		}
			
		try
		{
			VueMailBox.Reply reply = mailBox.handleCommand(message,  id);
			if(reply == null)
			{
				response.setStatus(202);//The process is not complete yet
				setMessage(response, "In progress...");
			}
			else
			{
				// A 303 reply is not forwarded to the page; its message is thrown as an
				// IOException out of the request.
				if(reply.status == 303)
				{
					throw new IOException(reply.message);
				}
				response.setStatus(reply.status);//Return a response to the Html client
				setMessage(response, reply.message);
			}
		}
		catch(TimeoutException e)//Too much silence from AutoVue client
		{
			//AutoVue has quit
			if(message.contains("\"method\":\"getNextEvents\"") || message.contains("\"method\":\"closeAutoVue\""))//Does not look like a command is pending...
			{
				// Polls for events and close requests get an empty JSON-RPC result with the
				// default 200 status, so the page sees no event instead of an error.
				setMessage(response, "{\"jsonrpc\":\"2.0\",\"id\":0,\"result\":null}");//Simulate the end of an event
			}
			else
			{
				// Any other request is answered with 410. In both cases the mailbox is removed, so
				// later script requests with this ticket get 503 until AutoVue peeks again.
				log("CANCELLED:\nCannot address the request ("+message+") because AutoVue client (Ticket: "+ticket+") stopped responding");

				response.setStatus(410);//AutoVue Client appears to be dead ...
				setMessage(response, "Cannot address the request because AutoVue stopped responding");
			}
			//Regardless of the message, the mailbox is released
			avMailBoxes.release(ticket);
		}
		catch(IllegalStateException e)
		{
			response.setStatus(500);
			setMessage(response, e.getMessage());			
		}
	}
	
	/**
	 * This method is called by AutoVue client to get the next command from the Html page.<br/>
	 * This must return null if there is no command to handle for the time being
	 * @param request servlet request
	 * @param response servlet response
	 */
	private void processAvPeekRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		String ticket = getParameter(request, "Ticket");
		
		AvMailBoxes avMailBoxes = null;
		HttpSession session = request.getSession(false);
		if (session != null)
		{
			avMailBoxes = (AvMailBoxes) session.getAttribute(AV_MAIL_BOXES);
		}
		if(avMailBoxes == null)
		{
			String errorMsg = "Cannot fetch a script command. No Rendez-Vous session initialized";
			log("ERROR:\n" + errorMsg);
			
			response.setStatus(412);
			setMessage(response, errorMsg);

			return;
		}	
			
		VueMailBox mailBox;
		// An unknown ticket registers a new AutoVue client. The peek right after this starts its
		// timeout window.
		synchronized(avMailBoxes)
		{
			mailBox = avMailBoxes.get(ticket);
			if(mailBox == null)
			{
				mailBox = new VueMailBox(ticket, this);
				avMailBoxes.put(ticket, mailBox);
				log("");
				log("START INSTANCE:\nRegistering a new AutoVue client with the ticket: "+ ticket);
			}
		}
		
		String message = mailBox.peekCommand();
		if(message == null)
		{
			// The 202 carries no body.
			response.setStatus(202);//Nothing to process, the AutoVue client can listen again
		}
		else
		{
			// The status stays at the default 200.
			setMessage(response, message);
		}
	}
	
	/**
	 * This method is called by AutoVue client to forward an AutoVue response back to the Html page.
	 * @param request servlet request
	 * @param response servlet response
	 */
	private void processAvReplyRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		String ticket = getParameter(request, "Ticket");
		
		AvMailBoxes avMailBoxes = null;
		HttpSession session = request.getSession(false);
		if (session != null)
		{
			avMailBoxes = (AvMailBoxes) session.getAttribute(AV_MAIL_BOXES);
		}
		if(avMailBoxes == null)
		{
			String errorMsg = "Cannot send AutoVue reply";
			String detailedMsg = ". Failed to retrieve the Rendez-Vous session";
			log("ERROR:\n" + errorMsg + " ("+ request.getQueryString() + ")" + detailedMsg);

			response.setStatus(412);
			setMessage(response, (errorMsg + detailedMsg));

			return;
		}	
		
		VueMailBox mailBox = avMailBoxes.get(ticket);
		if(mailBox == null)
		{//Also a warning for an unreliable Ticket
			String errorMsg ="Ticket is not valid";

			response.setStatus(400);
			setMessage(response, errorMsg);
		}
		else
		{
			// Both AV_REPLY and AV_NOTIFICATION reach this method; the request type picks the
			// reply or the notification slot of the mailbox.
			boolean isNotification = AVNOTIFICATION_REQUEST.equalsIgnoreCase(getParameter(request, "RequestType"));
			
			String statusStr = getParameter(request, "Status");	
			String message = getMessage(request);

			// A notification whose body is AV_CLOSING, or one with neither body nor Status, closes
			// the mailbox instead of carrying a reply.
			if(isNotification && (AV_CLOSING.equals(message) || ((message == null) && (statusStr == null))))
			{
				avMailBoxes.release(ticket);//Release the mailbox
			}
			else if(message != null && !message.isEmpty())
			{
				if(statusStr == null)
				{
					// A missing status fails to parse below and is forwarded as 500.
					statusStr = "Missing";
				}				
				int status;
				try
				{
					status = Integer.parseInt(statusStr);
				}
				catch(NumberFormatException | NullPointerException e)
				{
					log("INTERNAL ERROR:\nThe status sent by AutoVue client is not valid: "+ statusStr, e);
					status = 500;
				}
				mailBox.sendReply(status, message, isNotification);
			}
			else
			{
				String errorMsg = "AutoVue response carries an empty request body (Internal Error). "+ 
						"Check the log of AutoVue Client to see whether it is relaying the script response properly. " +
						"Verify also the setup of the J2EE server deploying this servlet";
				
				log("ERROR:\n" + errorMsg + "\n");
				
				response.setStatus(500);
				setMessage(response, "The server received an invalid script reply: Empty request body");

				//Also forward this error to the mailbox 
				//in order to unblock the Html page which is likely to wait while the mailbox is in "CommandInProcess" state
				mailBox.sendReply(500, errorMsg, isNotification);				
			}
		}
	}

	/**
	 * Handles the HTTP 
	 * <code>GET</code> 
	 * method.
	 * @param request servlet request
	 * @param response servlet response
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		processRequest(request, response);
	}

	/**
	 * Handles the HTTP 
	 * <code>POST</code> 
	 * method.
	 * @param request servlet request
	 * @param response servlet response
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		processRequest(request, response);
	}

	/** 
	 * Returns a short description of the servlet.
	 * @return a String containing servlet description
	 */
	@Override
	public String getServletInfo()
	{
		return "Java Servlet in charge of Rendezvous communication between AutoVue and an HTML client";
	}

	//////////////////////////////////////////////////////////////////////////
	// private classes, methods
	//////////////////////////////////////////////////////////////////////////
	
	private class AvMailBoxes extends HashMap<String, VueMailBox>//Mailboxes by ticket
	{
	    private String m_sessionID;

	    public AvMailBoxes() {}
	    
	    public AvMailBoxes(String sessionID)
	    {
	        m_sessionID = sessionID;
			log("");
			log("START SESSION (ID : " + m_sessionID + ")");
	    }

	    /**
	     * Logs the end of the session only for maps built with a session ID.
	     */
	    @Override
	    protected void finalize() throws Throwable
	    {
	        super.finalize();
			if(m_sessionID != null)
			{
				log("END SESSION (ID : " + m_sessionID + ")\n");
			}
	    }  

	    /**
	     * The requests of one session share this map, so it is read and changed under its lock.
	     */
	    @Override
	    public synchronized VueMailBox get(Object ticket)
	    {
			return super.get(ticket);
	    }

	    /**
	     * Returns false when the ticket has no mailbox.
	     */
	    synchronized boolean release(String ticket) throws ServletException
	    {
			VueMailBox mailBox = remove(ticket);
			if(mailBox == null)
			{
				return false;
			}
			
			log("\nEND INSTANCE: Closing the mailbox of AutoVue Client (Ticket: " + ticket + ")\n");
			return true;
		}
	}
		
	/**
	 * This returns the value associated with the parameter 'name' in the query.
	 * @param request servlet request
	 * @param name of the parameter of interest
	 * @return The value of this parameter
	 */
	private static String getParameter(HttpServletRequest request, String name)
	{
		String queryString = request.getQueryString();
		if(queryString == null)
		{
			return null;
		}

		// Matches the name case-insensitively in the raw query string, takes the last occurrence
		// and returns the value without URL decoding. Parameters sent in a form body are not seen
		// here. Example: for "RequestType=AV_REPLY&Ticket=abc&Status=200" and "Ticket", first is
		// 21, moves to 28, end is 31, giving "abc".
		int first = queryString.toUpperCase().lastIndexOf(name.toUpperCase() + '=');
		if(first < 0)
		{
			return null;
		}
		first += (name.length() + 1);
		int end = queryString.indexOf('&', first);
		if(end < 0)
		{
			return queryString.substring(first);
		}
		return queryString.substring(first, end);
	}
	
	/**
	 * This returns the message sent in the request body.
	 * @param request servlet request
	 * @return The message, or null if there is none
	 */
	private String getMessage(HttpServletRequest request) throws IOException
	{
		// The content type is matched without its parameters, such as a charset suffix. Any other
		// type falls to the default case and the raw body is read.
		switch(String.valueOf(request.getContentType()).split(";")[0].trim())//A missing content type falls to the default case
		{
		case REQUEST_FORMAT_URLFORM:
			String[] params = request.getParameterMap().get("AutoVueMessage");
			return (params == null || params.length == 0)? null : params[0];
			
		case REQUEST_FORMAT_JSON:
		default:
			// Only the first line of the body is read; an empty body gives null.
			return request.getReader().readLine();
		}
	}
	
	
	private void setMessage(HttpServletResponse response, String message) throws IOException
	{
		// Callers set the status before calling this, because flushing commits the response and a
		// later status change has no effect.
		response.setContentType(REQUEST_FORMAT_JSON);//Could be an issue if the body of the AutoVue reply is base64 data
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(message);
		response.getWriter().flush();
	}

}// class closing
