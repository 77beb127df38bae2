/*
 * Groups the FTP failure kinds as inner exception classes of one outer exception. Each one holds
 * the method name, the server and a detail text, and renders them in toString. Because the inner
 * classes are non-static, each needs an enclosing FtpException instance, which the factory methods
 * supply: calling ftpLoginException on an instance builds a Login bound to it. None of the inner
 * constructors passes text to super, so getMessage returns null and the description is only
 * available through toString.
 */
package garrilor;

public class FtpException extends Exception
{
	private static final long serialVersionUID = 4649698275501819900L;

	public static final String SHORT_COPYRIGHT_STRING = "(c) Copyright IBM Corporation 2005, 2008";
	public static final String SCCSID = "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/FtpException.java";
	public static final String LONG_COPYRIGHT_STRING =
							"Licensed Materials - Property of IBM " +
							"63H9336 " +
							"(c) Copyright IBM Corp. 2005, 2017. " +
							"All Rights Reserved. " +
							"US Government Users Restricted Rights - " +
							"Use, duplication or disclosure restricted " +
							"by GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * Each factory method only builds the exception and returns it; the caller must throw it.
	 */
	public Connect ftpConnectException(String methodName, String server, String msg)
	{
		return new Connect(methodName, server, msg);
	}

	public State ftpStateException(String name, String server, String msg)
	{
		return new State(name, server, msg);
	}

	public Login ftpLoginException(String name, String server, String user, String reply)
	{
		return new Login(name, server, user, reply);
	}

	public Protocol ftpProtocolException(String name, String server, String msg)
	{
		return new Protocol(name, server, msg);
	}

	public File ftpFileException(String name, String server, String msg)
	{
		return new File(name, server, msg);
	}

	/**
	 * Declared to return Exception rather than Transfer, so a caller needs a cast to reach the
	 * Transfer type.
	 */
	public Exception ftpTransferException(String name, String server, String ftpfile, String msg)
	{
		return new Transfer(name, server, ftpfile, msg);
	}

	/**
	 * Inside FtpException this name hides java.io.File, so the I/O class must be written with its
	 * full name here.
	 */
	public class File extends Exception
	{
		private String methodName;
		private String server;
		private String message;

		/**
		 * Serializing an inner exception also serializes the enclosing FtpException, because a
		 * non-static inner class keeps a reference to it.
		 */
		private static final long serialVersionUID = -7994002721412424568L;

		/**
		 * Package-private, like the Transfer, Connect and Login constructors. The Protocol and
		 * State constructors are public, but all of them still need an enclosing instance.
		 */
		File(String methodName, String server, String message)
		{
			this.methodName = methodName;
			this.server = server;
			this.message = message;
		}

		public String toString()
		{
			String temp = "Exception occurred in the file transfer process ";
			temp += "while calling method: " + methodName;
			temp += " using server: " + server;
			temp += ". Error Message: " + message;
			return temp;
		}

	}

	public class Protocol extends Exception
	{
		private static final long serialVersionUID = -7994002621412424528L;
		private String methodName;
		private String server;
		private String reply;

		/**
		 * toString labels reply as the command used and the reply received, so callers are
		 * expected to put both into it.
		 */
		public Protocol(String methodName, String server, String reply)
		{
			this.methodName = methodName;
			this.server = server;
			this.reply = reply;
		}

		public String toString()
		{
			String temp = "Protocol Exception occurred while executing method: ";
			temp += methodName + " using server: " + server;
			temp += ". The command used and reply received : " + reply;
			return temp;
		}
	}

	public class Transfer extends Exception
	{
		private String methodName;
		private String server;
		private String ftpfile;
		private String message;

		private static final long serialVersionUID = -7994002721412664528L;

		Transfer(String methodName, String server, String ftpfile, String message)
		{
			this.methodName = methodName;
			this.server = server;
			this.ftpfile = ftpfile;
			this.message = message;
		}

		public String toString()
		{
			String temp = "Exception occurred in the file tranfer process ";
			temp += "while calling method: " + methodName;
			temp += " using server: " + server;
			temp += " and file: " + ftpfile;
			temp += ". Error Message: " + message;
			return temp;
		}

	}

	public class State extends Exception
	{
		private String methodName;
		private String server;
		private String stateMessage;

		private static final long serialVersionUID = -7994066721412424528L;

		public State(String methodName, String server, String stateMessage)
		{
			this.methodName = methodName;
			this.server = server;
			this.stateMessage = stateMessage;
		}

		public String toString()
		{
			String temp = "Exception occurred, the state is incorrect for the operation you are trying to perform";
			temp += " using method : " + methodName;
			// stateMessage follows the server with no separator or label, so it must bring its own
			// leading space or punctuation. For server h and stateMessage " not connected", the
			// text ends "using server: h not connected.".
			temp += " using server: " + server + stateMessage + ".";

			return temp;
		}
	}

	public class Connect extends Exception
	{
		private String methodName;
		private String server;
		private String message;

		private static final long serialVersionUID = -7994002721412424668L;

		Connect(String methodName, String server, String message)
		{
			this.methodName = methodName;
			this.server = server;
			this.message = message;
		}

		public String toString()
		{
			String temp = "Exception occurred in the connection process ";
			temp += "while calling method: " + methodName;
			temp += " using server: " + server;
			temp += ". Error Message: " + message;
			return temp;
		}
	}

	public class Login extends Exception
	{
		private String methodName;
		private String server;
		private String user;
		private String replyCode;

		private static final long serialVersionUID = -7996002721412424528L;

		/**
		 * replyCode arrives through the factory's reply parameter and is printed after "Reply
		 * code:".
		 */
		Login(String methodName, String server, String user, String replyCode)
		{
			this.methodName = methodName;
			this.server = server;
			this.user = user;
			this.replyCode = replyCode;
		}

		public String toString()
		{
			String temp = "A Login Exception occurred while executing method: ";
			temp += methodName + " in trying to login to server: " + server;
			temp += " as user: " + user;
			temp += ". Reply code: " + replyCode;
			return temp;
		}
	}




}
