package com.melsanor.servlet;

import java.io.Serializable;
import java.util.concurrent.TimeoutException;

import javax.servlet.GenericServlet;

/**
 * This class enables to forward an Html client command to AutoVue and get AutoVue reply.<br/> 
 * This operates the other way around since the Html client issues a command and waits for the reply.<br/> 
 * The time AutoVue takes to reply can be very variable.<br/>
 * During a render action, the load depends on the size of the document to be rendered as well as the computing 
 * and networking resources of the JEE server, the client machine and the ViewStation on which the rendering takes place.<br/>
 */
public class VueMailBox implements Serializable
{
	private enum State {Idle, CommandAvailable, CommandInProcess, ReplyAvailable}

	private static final int AVCOMMAND_TIMEOUT = 2000;//Timeout for a regular command
	private static final int AVINIT_TIMEOUT = 40000;//Longer timeout for initializations
	
	private String m_script_command;
	private String m_listen_command;

	private Reply m_reply;
	private Reply m_notification;
	private long m_avLastCall;

	private final String m_ticket;
	private final GenericServlet m_logger;

	VueMailBox(String ticket, GenericServlet logger)
	{
		m_ticket = ticket;
		m_logger = logger;
		
		m_avLastCall = System.currentTimeMillis();
	}
	
	/**
	 * Receives a new command from the Html page <br/>
	 * @param message The command to be forwarded
	 * @param id ID of the command. Zero is for notifications
	 * @return The AutoVue reply
	 */
	synchronized Reply handleCommand(String message, int id) throws TimeoutException, IllegalStateException
	{		
		// Checked before any state change, so once AutoVue has been silent for more than 2000 ms
		// even a finished reply is not handed over.
		if(m_avLastCall < System.currentTimeMillis()-AVCOMMAND_TIMEOUT)
		{
			throw new TimeoutException();
		}

		Reply response = null;
		
		// While a listen command is posted or still pending this returns null, which the servlet
		// answers with 202.
		if(id == 0)//Like a listen command. Nominal cases...
		{
			if(getState(true) == State.Idle )
			{
				m_listen_command = message;
				m_notification = new Reply(id);
			}
			else if(getState(true) == State.ReplyAvailable)
			{
				response = m_notification;
				m_notification = null;
			}
		}
		else if(getState(false) == State.Idle )
		{
			m_logger.log("COMMAND:\nPosting to AutoVue mailbox (Ticket: " + m_ticket+ ") the command (ID:" + id + "): " + message);

			m_script_command = message;
			m_reply = new Reply(id);
		}
		else//A reply to a previous command is expected 
		{
			// Only the command being processed may poll. m_reply is non-null here because the
			// state is not Idle.
			if(id != m_reply.getId())//Invalid case ...
			{
				throw new IllegalStateException("The Rendez-Vous servlet is already processing the command with ID:" + m_reply.getId() );
			}
			
			if(getState(false) ==  State.ReplyAvailable)//Normal case
			{
				response = m_reply;
				m_reply = null;
			}			
		}
		return response;
	}

	/**
	 * This enables to get the latest command received from the Html page.<br/>
	 * This method is called by the AutoVue client<br/>
	 * @return The command to be handled by AutoVue
	 */
	synchronized String peekCommand()
	{
		// AutoVue is peeking again without having replied to the last command. The pending reply
		// gets a 500 so the waiting Html page stops polling.
		if(getState(false) == State.CommandInProcess)
		{
			m_reply.set(500, "Internal Error: AutoVue didn't respond properly to the command. Check the log output of AutoVue client.");
		}
		
		int id = 0;
		String result = m_listen_command;
		m_listen_command = null;

		// A pending listen command is delivered first; a script command waits for a later peek.
		if(result == null && getState(false) == State.CommandAvailable)
		{
			id = m_reply.getId();
			result = m_script_command;
			m_script_command = null;
		}
		m_avLastCall = System.currentTimeMillis();

		if(id > 0)
		{
			m_logger.log("PEEK:\nAutoVue (Ticket: " + m_ticket + ") peeked the command (ID:" + id + ")");
			
			if(id == 1)//Case where the client AutoVue is starting. The initialization might take time
			{
				// Gives the first command 40000 ms instead of 2000 ms. A peek at t=10000 sets
				// m_avLastCall to 48000, so handleCommand times out only after t=50000.
				m_avLastCall += (AVINIT_TIMEOUT-AVCOMMAND_TIMEOUT);
			}			
		}	
		return result;
	}

	/**
	 * This enables to return the AutoVue reply to the Html page.<br/>
	 * This method is called by the AutoVue client<br/>
	 * @param status The status of the reply
	 * @param message The command reply retrieved from AutoVue
	 * @param isNotification Whether the reply is a notification
	 */
	synchronized void sendReply(int status, String message, boolean isNotification)
	{
		// Only a command that AutoVue has already peeked can take a reply.
		if(getState(isNotification) != State.CommandInProcess)
		{
			throw new IllegalStateException("Internal Error: Cannot forward AutoVue Reply because the Rendez-Vous servlet has no command waiting for a response");
		}
		
		if(isNotification)
		{
			m_logger.log("NOTIFICATION:\nAutoVue (Ticket: " + m_ticket + ") sent a notification: " + message);
			
			m_notification.set(status, message);
		}
		else
		{
			m_logger.log("REPLY:\nAutoVue (Ticket: " + m_ticket + ") to the command (ID:" + m_reply.getId() + ") with status ("+status+"): " + message);
			
			m_reply.set(status, message);
		}
		
		m_avLastCall = System.currentTimeMillis();				
	}
	
	/**
	 * Derives the state from which fields are set. No Reply means Idle. A Reply with a message
	 * means ReplyAvailable. A Reply whose command has already been peeked means CommandInProcess.
	 * Otherwise it is CommandAvailable. A cycle runs Idle, CommandAvailable, CommandInProcess,
	 * ReplyAvailable, then back to Idle once handleCommand hands the reply over.
	 */
	private State getState(boolean isNotification)
	{
		Reply reply = (isNotification)? m_notification : m_reply;
		if(reply == null)
		{
			return State.Idle;
		}
		if(reply.getMessage() !=  null)
		{
			return State.ReplyAvailable;
		}
		if(((isNotification)? m_listen_command : m_script_command) == null)
		{
			return State.CommandInProcess;
		}
		return State.CommandAvailable;
	}
	
	/**
	 * A non-null message marks the reply as complete. Status and message are set together under
	 * the Reply lock.
	 */
	static class Reply implements Serializable
	{
		final int id;
		int status;
		String message;
		
		Reply(int id){this.id = id;}
		
		final int getId() {return id;}
		final int getStatus() {return status;}
		final synchronized String getMessage() {return message;}
		final synchronized void set(int status, String response) 
		{
			this.status = status; 
			message = response;
		}		
	}
}
