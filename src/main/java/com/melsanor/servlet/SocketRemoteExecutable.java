package com.melsanor.servlet;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * This class supports executing commands ('Exec') on the server via
 * a socket using a serialized
 * {@link ChannelRequest} instance.
 * In particular, the class writes the request into the output stream associated
 * with a Socket connected to the server, then handles the result
 * sent back in the input stream.
 *
 */
class SocketRemoteExecutable implements VueLogger {

	final static int defaultPort = 5099;

	/** buffer which should be size of largest write. */
	private final static int BUFFER_SIZE = 64 * 1024;
	/** A buffer reused for network operations.  Allows to reduce
	 * number of memory allocations. */
	private final byte[] buffer = new byte[BUFFER_SIZE];


	private Socket socket = null;
	private OutputStream out	= null;
	private InputStream in = null;

	/** Support the logging facility provided by VueLogger (Vue extension). */
	private VueLogger m_logger = null;
	
	// Indicates if an 'Exec' call is being made that hasn't yet finished
	private volatile boolean m_isExec = false;

	SocketRemoteExecutable(VueLogger logger) throws VueRemoteException {
		super();
		m_logger = logger;
	}
	
	/**
	 * Connect to the server given as 'hostname' or 'hostname:port'.
	 */
	public synchronized void connect(String hostName)
	throws VueRemoteException {
		StringTokenizer tok = new StringTokenizer(hostName, ":");
	  String host = tok.nextToken();
	  int port = defaultPort;
	  
	  if (tok.hasMoreTokens())
			port	= Integer.parseInt(tok.nextToken());
		try {
			socket	= createSocket(host, port);
      
      try {
        socket.setTcpNoDelay(true);
      }
      catch (SocketException e) {
      }

			OutputStream outStream	= socket.getOutputStream();
			out	= new BufferedOutputStream(outStream, BUFFER_SIZE);
			InputStream inStream	= socket.getInputStream();
			in = new BufferedInputStream(inStream, BUFFER_SIZE);
		} catch(Exception e) {
			throw new VueRemoteException("Could not initialize socket on " +
          host + ":" + port, e);
		}
	}

	/**
	 * Factory method for creating a (potentially secured) socket.
	 * SSLRemoteExecutable overrides this.
	 */
	protected Socket createSocket(String host, int port) 
	throws UnknownHostException, IOException {
		return new Socket(host, port);
	}

  
	/**
	 * Close connection
	 */
	public synchronized void disconnect() throws VueRemoteException {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				throw new VueRemoteException("Could not close socket", e);
			}
			socket	= null;
			out	= null;
			in = null;
		}
	}
	
	/**
	 * Return the host name used to communicate with the server
	 * @return hostname of server, or null if unconnected
	 */
	public synchronized String getHostName() {
		if (socket == null)
			return null;
	
		return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
	}
	
	/**
	 * Pass method and parameters to the server for execution.
	 * @return member of returned result set
	 */
	public synchronized Object exec(String method, Object[] params,	ObjectID oid) throws VueRemoteException {
		// send the request
		Object result = null;
		log(10, ">> Exec(" + method + ")");
		try {
			ChannelRequest dataPacket = new ChannelRequest(ChannelRequest.CID_VCET, 0, oid, method, params, true);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			new ObjectOutputStream(os).writeObject( new ChannelRequest[] { dataPacket } );
			out.write( bytesFromInt(os.size()) );
			log(10, "request size = " + os.size());
			os.writeTo(out);
			out.flush();
			// get the response
			log(10, "Waiting for response...");
			
			result = readObject();
			if (result instanceof ChannelResponse[]) {
				if (((ChannelResponse[]) result).length == 1 ) {
					result = ((ChannelResponse[]) result)[0].getResult();
				}
			}
		} catch (Exception e) {
			throw new VueRemoteException("Exception when trying to execute remote method: " + method, e);
		}
		if (result instanceof VueRemoteException) {
			throw (VueRemoteException)result;
		} else if (result instanceof Throwable) {
			throw new VueRemoteException("Exception received from server when executing remote method: " + method, (Throwable) result);
		}
		return result;
	}
	
	/**
	 * Transfer all available bytes from an input to an output stream.
	 */
	static final int copyTo(InputStream in, OutputStream out) throws IOException {
		int count = 0;
		for (;;) {
			int c = in.read();
			if (c < 0)
				break;
			out.write(c);
			count++;
		}
		return count;
	}
		
	/**
	 * Transfer a given number of bytes from an input to an output stream.  Uses
	 *  a buffer as an extra speed optimization.
	 */
	static final int copyTo(InputStream in, OutputStream out, int maxBytes, byte[] buffer)
			throws IOException {
		int count = 0, n = -1;
		do {
			int readLen = maxBytes-count;
			if (readLen > buffer.length) readLen = buffer.length;
			if ((n = in.read(buffer, 0, readLen)) > 0) {
				out.write(buffer, 0, n);
				count += n;
			}
		} while (count < maxBytes && n >= 0);
		out.flush();
		return count;
	}

	/**
	 *	If true, then this instance is currently in an Exec() call that
	 * hasn't finished yet.
	 */
	public final boolean isExec() {
		return m_isExec;
	}

  /**
   * @param in
   * @param requestBytes
   * @param out
   * @throws VueRemoteException
   */
  synchronized void exec(InputStream in, int requestBytes, OutputStream out)
	 throws VueRemoteException {
		m_isExec = true;
		try	{
			log(10, ">> Exec(" + requestBytes + ")");
      int bytesRead = 0;
      if (requestBytes > 0) {
        // Transfer requested number of bytes to destination
        bytesRead = copyTo(in, this.out, requestBytes, buffer);
      } else {
        // transfer all available bytes to destination.
        bytesRead = copyTo(in,this.out);
        if (bytesRead == 0) {
          throw new VueRemoteException(
            "Invalid request length : " + requestBytes +
              " and bytes read = " + bytesRead);
        } else {
          // length is unknown, give it a value matching
          // number of bytes read.
          requestBytes = bytesRead;
        }
				log(10, ">> Exec stream size = " + requestBytes);
      }

      // if you didn't read all the request bytes from the input stream it is bad
			if (bytesRead != requestBytes) {
        String err = 
          ">> Failed to copy exec stream.  " +
          "Read " + bytesRead +
          " of " + requestBytes + " bytes";
        log(10,err);
        throw new VueRemoteException(err);
			}

			this.out.flush();

      // copy result from network input stream to caller's output stream
      int bytesToTransfer = readResultSize();
			log(10, ">> result size is " + bytesToTransfer);
      int bytesTransfered = copyTo(this.in, out,bytesToTransfer,buffer);

      if (bytesTransfered != bytesToTransfer) {
        String err = ">> Failed to copy result stream.  "+
                     "Wrote " + bytesTransfered +
                     " of " + bytesToTransfer + " bytes.";
				log(10, err);
        throw new VueRemoteException(err);
      }
		} catch(IOException e) {
			// Log entry needed for debugging
			log(">> IOException during tranfers", e);
			if (e instanceof VueRemoteException) {
				throw (VueRemoteException) e;
			}
			throw new VueRemoteException("Error in exec", e);
		} finally {
			m_isExec = false;
		}
	}
	
	/**
	 * Load array from requested stream.
	 * Throw EOFException if can't fill entire request.
	 */
	public static final void readFully(InputStream in, byte[] array,
				int offset, int length) throws IOException {
		int totalBytes = 0;
		while (totalBytes < length) {
			int nBytes = in.read(array, offset+totalBytes, length-totalBytes);
			if (nBytes < 0) {
				throw new EOFException("Expecting to read " + length +
					" bytes, got " + totalBytes + " instead.");
			}
			totalBytes += nBytes;
		}
	}
	
	public static final void readFully(InputStream in, byte[] array)
				throws IOException {
		readFully(in,array,0,array.length);
	}

	/**
	 * Read first 4 bytes from the network input stream.
	 * Convert bytes to integer value.
	 */
	private int readResultSize() throws IOException {
			// Read result size.  First 4 bytes in socket input stream.
			byte[] resultLenArray = new byte[4];
			readFully(this.in, resultLenArray);

			// Convert the 4-byte result size from the input stream
			// to an integer.
			int resultSize = 0;
			for (int i=0;i<4;i++) {
				// first convert to int (8 bits clipped)
				int tmpval = resultLenArray[i] & 0xFF;
				// Then shift so correct way
				resultSize = (resultSize << 8) + tmpval;
			}
			return resultSize;
	}	

	/**
	 * Write bytes to a byte array.  Assume 4 bytes.
	 */
	public static byte[] bytesFromInt(int value) {
		byte[] byteArray = new byte[4];
		long mask = 0xFF;
		int i = 0;
		while (i<4) {
			long tmpval = value & mask;
			// convert from long to byte.
			byteArray[3-i] = (byte)tmpval;
			value = value >> 8;
			i++;
		}
		return byteArray;
	}

	private Object readObject() throws IOException,
		 ClassNotFoundException {
		Object obj = null;
		int readLen = readResultSize();
		if (readLen <= 0) {
			// Nothing in result
		} else {
			// Read object from socket input stream.
			byte[] byteArray = new byte[readLen];
			readFully(this.in, byteArray, 0, readLen);
			// de-serialize the data.
			ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
			ObjectInputStream ois = new ObjectInputStream(bais);
			obj = ois.readObject();
			ois.close();
		}
		return obj;
	}
	
	public int getDefaultPort() {
		return defaultPort;
	}

	/**
	 * Ensure sockets are closed if finalize is ever called.
	 */
	protected void finalize() {
		try {
			disconnect();
		} catch(VueRemoteException e) {
		}
	}

	/**
	 * Support VueLogger logging interface.
	 */
	public void log(String msg) {
		if (m_logger != null) {
			m_logger.log(msg);
		}
	}

	/**
	 * Support VueLogger logging interface.
	 */
	public void log(String msg, Throwable cause) {
		if (m_logger != null) {
			m_logger.log(msg, cause);
		}
	}

	/**
	 * Support VueLogger logging interface.
	 */
	public void log(int level, String msg) {
		if (m_logger != null) {
			m_logger.log(level, msg);
		}
	}

	/**
	 * Support VueLogger logging interface.
	 */
	public void log(int level, String msg, Throwable cause) {
		if (m_logger != null) {
			m_logger.log(level, msg, cause);
		}
	}

}
