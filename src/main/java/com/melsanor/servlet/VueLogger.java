package com.melsanor.servlet;

/**
 * Logging facility that the servlet hands to its socket classes.
 * The int argument is the debug level of the message.
 */
public interface VueLogger {
	void log(String msg);

	void log(String msg, Throwable cause);

	void log(int level, String msg);

	void log(int level, String msg, Throwable cause);
}
