/*
 * Opens SSL sockets in place of the plain sockets of its superclass, so connect and exec run over
 * an encrypted channel. The cipher suite setting is parsed once at construction, and each
 * createSocket applies it: null keeps the factory defaults, an entry of "*" enables every
 * supported suite, and otherwise exactly the listed names are enabled.
 */
package com.melsanor.servlet;

import com.melsanor.core.VueRemoteException;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Executes remote requests over an SSL socket.
 */
class SSLRemoteExecutable extends SocketRemoteExecutable  {
  private String[] m_enabledCipherSuites;
  
  /**
   * @param logger
   * @param cipherSuites comma separated cipher suites to enable, or "*" for all
   */
  public SSLRemoteExecutable(VueLogger logger, String cipherSuites) 
			throws VueRemoteException {
    super(logger);
    m_enabledCipherSuites = parseCipherSuites(cipherSuites);
  }
    
  protected Socket createSocket(String host, int port)
  throws UnknownHostException, IOException {
    SSLSocketFactory sslfac = (SSLSocketFactory) 
        SSLSocketFactory.getDefault();
    // The default factory uses the JVM's default SSL settings.
    SSLSocket socket = (SSLSocket) sslfac.createSocket(host, port);
    
    // Null means no setting or one with no tokens, so the socket keeps its default suites.
    if (m_enabledCipherSuites != null ) {
	if (isEnableAll()) {
		socket.setEnabledCipherSuites(socket.getSupportedCipherSuites());
	} else {
  	    socket.setEnabledCipherSuites(m_enabledCipherSuites);
	}
    }
    return socket;
  }

  // Cipher suites are comma separated values.
  private String[] parseCipherSuites(String in) {
    String[] rc = null;
    if (in != null) {
      // StringTokenizer drops empty tokens and does not trim, so " a,,b" gives " a" and "b".
      StringTokenizer stringTok = new StringTokenizer(in,",");
      int numOfCiphers = stringTok.countTokens();
      if (numOfCiphers > 0) {
        rc = new String[numOfCiphers];
        for (int i=0; (i<numOfCiphers&&stringTok.hasMoreTokens()); i++) {
          rc[i] = stringTok.nextToken();
        }
      }
    }
    return rc;
  }
	private boolean isEnableAll() {
		String[] ciphers = m_enabledCipherSuites;
		for (int i=0; ciphers != null && i<ciphers.length; i++) {
			String ciph = ciphers[i];
			// Entries are trimmed only here, so " *" still enables all suites.
			if ((ciph != null) && (ciph.trim()).equals("*")) {
				return true;
			}
		}
		return false;
	}
}
