/*
 * Implements an FTP client that uploads a binary stream to a server and keeps a timestamped
 * in-memory trace of everything it sends and receives. The constructors only split "host",
 * "host:port" or "[ipv6]:port" into host and port. open() connects the control socket, reads the
 * greeting, logs in, sends SYST and changes to the configured directory. Every command goes
 * through command(), which writes one CRLF-terminated line and calls receiveResponse() to read the
 * final reply into shared reply fields and check its code against ProtocolChecker's per-command
 * list. putBinaryStream() sets binary type, opens a passive or active data socket, sends STOR,
 * copies the stream and then reads the completion reply. remoteStatus gates the calls: open()
 * needs INIT, the directory and transfer calls need OPEN, and close() moves to CLOSED and writes
 * the trace to a file.
 */
package garrilor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * open, getServerDirectory, makeDirectory, putBinaryStream and close are synchronized on the
 * instance, so only one of them at a time drives the shared control streams and reply fields.
 */
public class FTPHandler {
    
    public static final String SHORT_COPYRIGHT_STRING = "(c) Copyright Acme Software 2005, 2008";

    /** Standard C source inventory */
    public static final String SCCSID = "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/FTPHandler.java"; //$NON-NLS-1$

    public static final String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of Acme Software 63H9336 (c) Copyright Acme Software 2005, 2008. All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software."; //$NON-NLS-1$
    
    /** Represents the file transfer types available through FTP*/
    public static class TransferMode
    {
        private final String mode;
       
        /** ASCII file transfer mode */
        public static final TransferMode ASCII = new TransferMode ("ascii"); //$NON-NLS-1$
       
        /** Binary file transfer mode */
        public static final TransferMode BINARY = new TransferMode ("binary"); //$NON-NLS-1$

        /**
         * The constructor is private, so ASCII and BINARY are the only instances and
         * setServerTransferMode can compare them with ==.
         */
        private TransferMode (String s)
        {
          mode = s;
        }
       
        /** @return String that represents this object */
        public String toString () { return mode; }
    }
    
    /** Represents the type of connection to use when transferring data */
    public static class ConnectionType
    {
        private final String connectionType;
        
        /** Active connections initiate server to client */
        public static final ConnectionType ACTIVE = new ConnectionType ("active"); //$NON-NLS-1$

        /** Passive connections initiate client to server */
        public static final ConnectionType PASSIVE = new ConnectionType ("passive"); //$NON-NLS-1$
        
        /**
         * The constructor is private, so ACTIVE and PASSIVE are the only instances; getDataSocket
         * compares them with == and equals, which give the same result here.
         */
        private ConnectionType (String s)
        {
          connectionType = s;
        }
       
        /** @return String that represents this object */
        public String toString () { return connectionType; }
    }
    
    /** Use for internal status */
    protected static class RemoteStatus
    {
        private final String status;

        /** Initial status state */
        public static final RemoteStatus INIT = new RemoteStatus ("init"); //$NON-NLS-1$

        /** Failed connection attempt */
        public static final RemoteStatus FAILED = new RemoteStatus ("failed"); //$NON-NLS-1$

        /** Open connection */
        public static final RemoteStatus OPEN = new RemoteStatus ("open"); //$NON-NLS-1$

        /** Connection closed */
        public static final RemoteStatus CLOSED = new RemoteStatus ("closed"); //$NON-NLS-1$

        /** Exclusive transfer transaction, in-progress */
        public static final RemoteStatus TRANSFER = new RemoteStatus ("transfer"); //$NON-NLS-1$

        /**
         * The constructor is private, so the five constants are the only states and remoteStatus
         * can be compared with == and !=.
         */
        private RemoteStatus (String s)
        {
          status = s;
        }

        /** @return String that represents this object */
        public String toString () { return status; }
    }

    /** Use for internal status */
    protected RemoteStatus remoteStatus;

    /** FTP server */
    protected String server;
    
    /** User name */
    protected String user;
    
    /** Password */
    protected String password;

    /** Internal class name */
    private String className  = "FTP";

    /** Raw FTP protocol reply */
    private String reply = "";

    /** FTP protocol reply code */
    private String replyCode = "";

    /** FTP protocol reply text */
    private String replyText = "";

    /** Control socket */
    private Socket    socket = null;

    /** Cooked control connection reader */
    private BufferedReader in = null;
    
    /** Cooked control connection writer */
    private PrintWriter out = null;
    
    /** Remote port */
    private int port = PORT_DEFAULT;

    /** Connection type */
    private ConnectionType connectionType = ConnectionType.PASSIVE;
    
    /** Desired remote server directory. */
    private String directory = "";
    
    /** Aggregate connect and socket timeout in milliseconds */
    private int timeout = TIMEOUT_DEFAULT;
      
    /** Debugging flag */
    private boolean isTracing = true;
    
    /** Single transfer buffer */
    private final byte []transferBuffer = new byte [BUFFER_SIZE];
    
    /** Internal commands */
    private static final String CONNECT     = "FTP_INIT";
    /**
     * Command words that take an argument end in a space, because command() appends the argument
     * directly. The same strings, trailing space included, form the lookup keys in
     * ProtocolChecker, for example "CWD " plus "250".
     */
    private static final String CMD_ACCT    = "ACCT ";
    private static final String CMD_CWD     = "CWD ";
    private static final String CMD_CDUP    = "CDUP";
    private static final String CMD_DELE    = "DELE ";
    private static final String CMD_MKD     = "MKD ";
    private static final String CMD_PASV    = "PASV";
    private static final String CMD_PASS    = "PASS ";
    private static final String CMD_PORT    = "PORT ";
    private static final String CMD_PWD     = "PWD";
    private static final String CMD_QUIT    = "QUIT";
    private static final String CMD_RMD     = "RMD ";
    private static final String CMD_REST    = "REST ";
    private static final String CMD_RETR    = "RETR ";
    private static final String CMD_RNTO    = "RNTO ";
    private static final String CMD_RNFR    = "RNFR ";
    private static final String CMD_STOR    = "STOR ";
    private static final String CMD_SYST    = "SYST";
    private static final String CMD_USER    = "USER ";
    private static final String CMD_TYPE    = "TYPE ";
    private static final String CMD_LIST    = "LIST";
    private static final String CMD_NLST    = "NLST";
    private static final String CMD_EPRT    = "EPRT ";
    
    /** Internal protocol constants: */
    private static final String MODE_ASCII              = "A";
    /**
     * Arguments for the TYPE command: "A" selects ASCII and "I" selects image, which is binary.
     */
    private static final String MODE_BINARY             = "I";
    /**
     * Charset for the control connection's reader and writer; protocol lines are plain ASCII.
     */
    private static final String ENCODING                = "US-ASCII";
    /**
     * Chunk size for each read in pumpInputStreamToStream; the progress estimate also multiplies
     * by it.
     */
    private static final int BUFFER_SIZE                = 4096;
    private static final int PORT_DEFAULT               = 21;
    /**
     * Inclusive bounds for portPart; a parsed port outside 1..65535 falls back to 21.
     */
    private static final int PORT_MIN                   = 1;
    private static final int PORT_MAX                   = 65535;
    /**
     * In milliseconds, used both as the connect timeout and as the read timeout on the control
     * socket and on passive data sockets.
     */
    private static final int TIMEOUT_DEFAULT            = 5000;

    /**
     * When true, close() writes the whole in-memory trace to a file, even when the handler was
     * never opened.
     */
    private boolean writeLogToFile = true;
    /**
     * When true, every traced line is also passed to the logger as it is recorded.
     */
    private boolean writeLogToScreen = false;
    File logFile;
    /**
     * Holds each traced line with a timestamp prefix for the life of the handler and is never
     * cleared; writeLogsToFile dumps it.
     */
    private ArrayList<String> logs;
    /**
     * Receives the screen echo of the trace, the transfer progress lines and the messages about
     * the log file.
     */
    private Logger logger;
    
    /**
     * Uses binary mode, the default timeout and a passive connection; server may carry a port
     * suffix, which the chained constructor splits off.
     */
    public FTPHandler( String server, String directory, Logger logger )
    {
        this(server, TransferMode.BINARY, TIMEOUT_DEFAULT, ConnectionType.PASSIVE, directory,
        		logger);
    }

    public FTPHandler(String server, int timeout, String directory, Logger logger)
    {
        this(server, TransferMode.BINARY, timeout, ConnectionType.PASSIVE, directory,
        		logger);
    }

    /**
     * @param server The name of the ftp server to be used for the ftp communication
     * @param timeout wait timeout in milliseconds
     * @param type ftp connection type to be set
     * @param directory The name of the ftp directory to be used for the ftp communication
     * @param logger The name of the Logger object to be used for the printing the logs on the console
     */
    public FTPHandler(String server, int timeout, ConnectionType type, String directory,
    		Logger logger)
    {
        this(server, TransferMode.BINARY, timeout, type, directory,
        		logger);
    }

    /**
     * @param server The name of the ftp server to be used for the ftp communication
     * @param mode transfer mode
     * @param type The ftp connection type to be used for the ftp communication
     * @param directory The name of the ftp directory to be used for the ftp communication
     * @param logger The name of the Logger object to be used for the printing the logs on the console
     */
    public FTPHandler(String server, TransferMode mode, ConnectionType type, String directory,
    		Logger logger)
    {
        this(server, mode, TIMEOUT_DEFAULT, type, directory,
        		logger);
    }   
    
    public FTPHandler(String server, ConnectionType type, String directory, Logger logger)
    {
        this(server, TransferMode.BINARY, TIMEOUT_DEFAULT, type, directory, logger);
    }

    /**
     * @param server The name of the ftp server to be used for the ftp communication
     * @param mode transfer mode
     * @param timeout wait timeout in milliseconds
     * @param type The ftp connection type to be used for the ftp communication
     * @param directory The name of the ftp directory to be used for the ftp communication
     * @param logger The name of the Logger object to be used for the printing the logs on the console
     */
    private FTPHandler(String server, TransferMode mode, int timeout, ConnectionType type, String directory,
    		Logger logger)
    {
    	// Splits the combined server string before the main constructor runs. For example,
    	// "[::1]:2121" gives host "::1" and port 2121, "host:2121" gives "host" and 2121, and a
    	// plain "host" gives "host" and 21.
    	this( serverPart( server ), portPart( server ), mode, timeout, type, directory, logger );
    }

    /**
     * @param server The name of the ftp server to be used for the ftp communication
     * @param port The port number to be used for the ftp communication
     * @param mode transfer mode
     * @param timeout wait timeout in milliseconds
     * @param connectionType The ftp connection type to be used for the ftp communication
     * @param directory The name of the ftp directory to be used for the ftp communication
     * @param log The name of the Logger object to be used for the printing the logs on the console
     */    
    private FTPHandler(String server, int port, TransferMode mode, int timeout, ConnectionType connectionType,
    		String directory, Logger log)
    {
    	// Performs no network I/O; the handler starts in INIT, which is the only state open()
    	// accepts.
    	remoteStatus = RemoteStatus.INIT;
        in        = null;
        out       = null;
        isTracing = true;
        writeLogToFile = true;
        writeLogToScreen = false;
        logs = new ArrayList<String>();
        logger = log;
        
        if (isTracing) 
        	log ("Creating new Handler with server :"+server+" Port: "+port+" Transfer type: "+mode+" Timeout: "+timeout
        			+" ConnectionType: "+connectionType+" Directory "+directory+".");
        this.server = server;
        this.port = port;
        this.timeout = timeout;
        this.connectionType = connectionType;
        this.directory = directory;

        if (isTracing) 
        	log ("Creating Handler complete.");  
    }
    
    /**
     * Trims the input, then returns the text between '[' and the last ']' for a bracketed host, or
     * everything before the last ':' otherwise. For example, "[fe80::1]:21" gives "fe80::1" and
     * "host:990" gives "host". Empty input returns empty, and a '[' with no closing ']' returns
     * the trimmed text unchanged.
     */
    private static final String serverPart(String serverAndPort)
    {
    	final String trimmed = serverAndPort.trim( );

    	if (trimmed.length( ) == 0) return trimmed;
    	if(trimmed.charAt( 0 ) =='[')
    	{
    		int posEnd = trimmed.lastIndexOf( ']' );
    		if( -1 == posEnd ) return trimmed;
    		return trimmed.substring( 1, posEnd );
    	}
    	
    	int portPos = trimmed.lastIndexOf( ':' );
    		if( -1 == portPos ) return trimmed;
    		return trimmed.substring(0,portPos);
    	
    }

    /**
     * Mirrors serverPart. For a bracketed host only the text after ']' is searched for ':'.
     * Missing, non-numeric or out-of-range ports all yield 21. For example, "host:70000" gives 21,
     * "host:abc" gives 21, and "[::1]" leaves an empty tail with no colon, so it also gives 21.
     */
    private static final int portPart(String serverAndPort)
    {
    	String s = serverAndPort.trim( );

    	if (s.length( ) == 0) return PORT_DEFAULT;
    	if( s.charAt( 0 ) == '[' )
    	{
    		int posBr = s.lastIndexOf( ']' );
    		if( posBr == -1 ) return PORT_DEFAULT;
    		s = s.substring( posBr + 1 );
    	}

		int port=PORT_DEFAULT;
    	int portPos = s.lastIndexOf( ':' );
		if( portPos != -1 )
    		try{ port = Integer.parseInt( s.substring( portPos+1 ) ); }
    		catch(NumberFormatException nfe){ }
		
		return inRange( port, PORT_MIN, PORT_MAX ) ? port : PORT_DEFAULT; 
    }
    
    /**
     * Both bounds are inclusive.
     */
    private static final boolean inRange(int num, int min, int max )
    {
    	return min <= num && num <= max;
    }
    
    public boolean isTracing() { return this.isTracing; }
    public void setTracing(boolean tracing) { this.isTracing = tracing; }

    /**
     * Open works only from INIT, so each handler connects at most once. The order is: connect,
     * greeting, login, SYST, state OPEN, and then CWD. Any failure on the way is logged, close()
     * is called so the socket and streams are released and the trace is written, and the original
     * exception is rethrown.
     */
    public synchronized void open(String user, String password, String accountInfo) throws Exception
    {
    	if (isTracing) 
        	log (className+": Trying to open connection for user: "+user
        			+" Account info: "+accountInfo+". ");

        try 
        {
        	if (remoteStatus != RemoteStatus.INIT)
                throw ftpStateException("OPEN", server, "State:"+remoteStatus.toString());

        	this.user = user;
            this.password = password;
            
            // The state becomes FAILED before any network work, so a failure leaves the handler
            // out of INIT. That makes the close() in the catch blocks run its teardown, because
            // close() returns early only for INIT, and it also prevents open() from being retried.
            remoteStatus = RemoteStatus.FAILED; 

            /* create the control socket */
            socket = new Socket();
            // InetSocketAddress looks up the host name when it is constructed; an unresolved
            // address means that lookup failed.
            InetSocketAddress sa = new InetSocketAddress(server, port);
            if (sa.isUnresolved())
                throw ftpConnectException("OPEN", server, "Address unresolved for server address"+sa.toString()+". ");
            
            // The same timeout becomes the read timeout for every later readLine on the control
            // connection, so a silent server makes receiveResponse fail instead of hanging.
            try { socket.connect(sa, timeout); socket.setSoTimeout(timeout); }
            catch(SocketException e){
            	log(e);
            	throw ftpConnectException("OPEN", server, "timeout("+timeout+"): "+e.getMessage());
            }
            catch(SocketTimeoutException e){
            	log(e);
            	throw ftpConnectException("OPEN", server, "timeout("+timeout+"): "+e.getMessage());
            }
            catch(IOException e){
            	log(e);
            	throw ftpConnectException("OPEN", server, "socket I/O: "+e.getMessage());
            }

            /* create the cooked streams from the socket */
            try
            {
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ENCODING));
                // Auto-flush only fires on println, so command() uses print and then calls flush
                // itself.
                out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), ENCODING), true);
            }
            catch (IOException e)
            {
            	log(e);
                throw ftpConnectException("OPEN", server, "stream I/O: "+e.getMessage());
            }
            
            /* receive the reply on connect */
            try
            {
                // CONNECT is a key used only internally, so the greeting is checked against its
                // own codes: 120, 220 and 421.
                receiveResponse(CONNECT);
            }
            catch(Exception e)
            {
            	log(e);
               throw ftpConnectException("OPEN", server, "protocol: "+e.getMessage()); 
            }
            
            // A 421 greeting passes the code check but is not positive, so it is reported as a
            // refusal here.
            if (!isPositiveReplyType())
            	throw ftpConnectException("OPEN", server, "refused: "+getReply()); 
            
            // Login and SYST run while the state is still FAILED; OPEN is set before
            // setServerDirectory because that method rejects every other state.
            login(user, password, accountInfo);
            initSystemType();
            remoteStatus = RemoteStatus.OPEN;
            
            setServerDirectory(directory);
        }
        catch(FtpException.Login e){
        	log(e);
        	close();
        	throw e;
        }
        catch(FtpException.Protocol e){
        	log(e);
        	close();
        	throw e;
        }
        catch(Exception e){
        	log(e);
        	close();
        	throw e;
        }
        finally {
        	if (isTracing) log(className+": "+"OPEN"+" has ended execution.");
        }
    }

    /**
     * Reads control lines until testAndSetReply accepts one as the final line of a reply. Earlier
     * lines of a multi-line reply are only collected for the error message. A read timeout or end
     * of stream becomes a protocol exception, as does a final code that is not listed for the
     * command.
     */
    private void receiveResponse(String command) throws Exception
    {
        if (isTracing) log("RECEIVE RESPONSE: Initiating response receipt.");
            
        try
        {
        	String t = "";
            String u = "";
            // For example, "220-Welcome" is rejected because its fourth character is '-' and is
            // collected, while "220 Ready" is accepted and ends the loop.
            try { while (true){ t = log(in.readLine()); if ( testAndSetReply(t) )break; u+=t+"\n"; } }
            catch (IOException e){ 
            	log(e);
            	throw ftpProtocolException("RECEIVE RESPONSE", server, command+"=>response: "+u); 
            }

            if (!ProtocolChecker.isValidReplyCode(command, getReplyCode())) 
            	throw ftpProtocolException("RECEIVE RESPONSE", server, command+"=>response: "+getReply());
        } 
        finally { 
        	if (isTracing) log("RECEIVE RESPONSE :Ended execution of response receipt.");
        }
    }
    
    /**
     * A line is final only if it starts with three digits followed by a space. A bare "220" is too
     * short and is not final. A null line from readLine means the stream ended and is turned into
     * an IOException so receiveResponse reports it.
     */
    private boolean testAndSetReply(String rep) throws IOException { 
    	if (rep==null) throw new IOException("End of Stream reached");
    	if( rep.length() <= 3)return false; 
    	if (rep.charAt(3) != ' ' || !Character.isDigit(rep.charAt(0)) 
	    	|| !Character.isDigit(rep.charAt(1))|| !Character.isDigit(rep.charAt(2)))return false;  
        reply = rep; 
        replyCode = rep.substring(0,3); 
        replyText = rep.substring(4); 
        return true; 
    }
    
    private String getReplyCode() { return replyCode; }

    /**
     * Only the stored copy carries the timestamp; the screen echo gets the raw text. Returning the
     * argument lets calls wrap readLine, and a null line is recorded as "null" and passed on
     * unchanged.
     */
    private String log(String str){
    	logs.add(new Timestamp(System.currentTimeMillis()).toString() + " " + str);
    	if (writeLogToScreen)
    		logger.log( str, true );
    	return str;
    }
    
    /**
     * Records the exception's toString followed by its full stack trace as a single trace entry.
     */
    private String log(Exception e){
    	StringWriter stringWriter = new StringWriter();
    	PrintWriter printWriter = new PrintWriter(stringWriter);
    	String t = e.toString();
    	try{
    		e.printStackTrace(printWriter);
    		t += stringWriter.getBuffer().toString();
    	}
    	catch(Exception ex)
    	{
    		if (writeLogToScreen)
    			logger.log( "Exception occurred while logging the Exception to the log file: "+e.getMessage(), e );
    	}
    		return log(t); 
    }

    /**
     * Writes to a fixed path. createNewFile does nothing if the file already exists, and
     * FileWriter without append truncates it, so each call replaces the previous trace. Returns
     * true only when every line was written and the writer was closed.
     */
    private boolean writeLogsToFile(){
    	boolean bFileCreated = false;
    	File file = new File("c:/Temp/runmqrasFtpLogFile.txt");

		FileWriter fileWriter = null;
		try{
			file.createNewFile();
			fileWriter = new FileWriter(file);
			for(int i=0;i<logs.size();i++)
			{
				fileWriter.write(logs.get(i));
				fileWriter.write("\n");
			}
			fileWriter.close();
			logger.log("FTPHandler Log file created.", true);
			bFileCreated = true;
		}
		catch(IOException e){
			logger.log("An error occurred in writing the FTPHandler log file.", true);
			log(e);
			if (fileWriter != null) try { fileWriter.close(); } catch (IOException ioe) {}
		}
		return bFileCreated;
    }
    
    /**
     * Only 1xx and 2xx replies count as positive; 3xx intermediate replies such as 331 "need
     * password" count as negative here, so callers check the exact code for those.
     */
    private boolean isPositiveReplyType()
    {
        switch ( getReplyCode().charAt(0) ) 
        {
            case '1':
            case '2':
                return true;

            case '3':
            case '4':
            case '5':
            default:
                return false;
        }
    }
    
    private String getReply() { return reply; }
    private String getReplyText() { return replyText; }
    
    /**
     * Sends USER, then PASS only if the reply was 331, then ACCT if the server asked for it with
     * 332 or if login has already succeeded and account text was given. For example, USER→331,
     * PASS→230 with empty account text finishes after two commands, while PASS→332 adds ACCT. Any
     * exception inside, including a protocol error for an unlisted code, is turned into a login
     * exception that carries the last reply.
     */
    private void login(String user, String password, String accountInfo) throws Exception
    {
        if (isTracing) log("LOGIN: Logging in intiated.");
            
        try 
        {
            command(CMD_USER, user);

            if (getReplyCode().equals("331")) 
            	command(CMD_PASS, password);
            
            // && binds tighter than ||, so this reads as 332, or positive-and-non-empty account
            // text.
            if (getReplyCode().equals("332") || isPositiveReplyType() && accountInfo.length() > 0) 
            	command(CMD_ACCT, accountInfo);
            
            if (!isPositiveReplyType()) 
            	throw ftpLoginException("LOGIN", server, user, getReply());
            
        }
        catch( Exception e )
        {
        	log(e);
            throw ftpLoginException("LOGIN", server, user, getReply());
        }
        finally {
        	if (isTracing) 
        		log("LOGIN: Ended execution for logging in.");
        }
        
    }
    
    /**
     * Sends the command and its argument as one CRLF-terminated line and then reads and validates
     * the reply. If the writer is null (before open or after close) it returns without sending
     * anything, and the reply fields keep their previous values. The password is masked in both
     * trace lines.
     */
    private void command(String command, String s) throws Exception
    {
		if (isTracing) 
			if ( command.equals(CMD_PASS) ) log("COMMAND : Sending command "+command+" ********. ");
			else log("COMMAND : Sending command "+command+" "+s+". ");

        try{
	    	if (out == null) return;
	    	String line = command + s;
	    	// Never write the password into the log
	    	if ( command.equals(CMD_PASS) ) log(command + "********");
	    	else log(line);
	        out.print(line + "\r\n");
	        out.flush();
	        receiveResponse(command); 
        }
	    finally 
	    {
        	if (isTracing) log("COMMAND : Sending command execution ended.");
	    }
    }
    
    /**
     * Requires OPEN and sends PWD. It returns the text between the first and last double quote of
     * the reply text, so 257 "/home/user" is current gives /home/user. It returns null when the
     * reply has fewer than two quote characters.
     */
    public synchronized String getServerDirectory() throws Exception
    {
        if (isTracing) 
			log("GET SERVER DIRECTORY : Getting server directory initiated.");
            
        try
        {
        
	        if (remoteStatus != RemoteStatus.OPEN)
				throw new Exception();

	        command(CMD_PWD);
	
	        String hostDir = getReplyText();
	
	        int lastIndex = hostDir.lastIndexOf("\"");
	        if (lastIndex == -1) return null;
	        int firstIndex = hostDir.indexOf("\"");
	        if (firstIndex == lastIndex) return null;
	
	        return hostDir.substring(firstIndex+1, lastIndex);
        }
        finally {
			 if (isTracing) log("GET SERVER DIRECTORY : Ended Execution for get server directory.");
        }
    }
    
    /**
     * Sends a command that takes no argument; with an empty argument, the line is just the command
     * word.
     */
    private void command(String command) throws Exception {
		command(command, "");
    }
    
    /**
     * Requires OPEN. A reply code outside CWD's list fails inside receiveResponse; a listed but
     * negative code, such as 550, raises a connect exception here that carries the reply.
     */
    public void setServerDirectory(String directory) throws Exception
    {
        if (isTracing) 
        	log("SET SERVER DIRECTORY: Changing Server Directory to "+directory);
        
        try {
	        if (remoteStatus != RemoteStatus.OPEN)
	        	throw ftpStateException("SET SERVER DIRECTORY", server, "State:"+remoteStatus.toString());
	        
	        command(CMD_CWD, directory);
	        
	        if (!isPositiveReplyType())
	        	throw ftpConnectException("SET SERVER DIRECTORY", server, "CWD " 
	        			+ directory+"=>"+getReply());
	
	        
        }finally{
        	if (isTracing) log("SET SERVER DIRECTORY: Execution ended for setting server directory to "+directory);
		}	

    }

    /**
     * Sends SYST and ignores both the reply and any exception, so a server that rejects SYST or
     * answers with an unlisted code still completes open().
     */
    private void initSystemType(){
    	
    	if (isTracing)
    		log("INITIALISE SYSTEM TYPE: Initialising System Type.");
        try {
	        command(CMD_SYST);
        }
        catch(Exception e){
        }
        if (isTracing) log("INITIALISE SYSTEM TYPE: Initialising System Type complete.");
    	
    }
    
    /**
     * Requires OPEN and sends MKD; reply codes outside MKD's list make receiveResponse throw.
     */
    public synchronized void makeDirectory(String directory) throws Exception
    {
    	if (isTracing)
			log("MAKE DIRECTORY: Making Directory initiated for directory "+directory);
        try
        {
        	if (remoteStatus != RemoteStatus.OPEN)
                throw ftpStateException("MAKE DIRECTORY", server, "State:"+remoteStatus.toString());
            command(CMD_MKD, directory);
        }
        finally {
        	if (isTracing) log("MAKE DIRECTORY: Exceution ended for directory creation.");
        }
    }
    
    /**
     * Requires OPEN and a non-null stream. It switches to binary type and sends REST when
     * startOffset is positive. The data socket is opened and STOR is sent, and the stream is
     * copied. The data socket is closed, and only then is the completion reply read from the
     * control connection. An IOException during the copy becomes a transfer exception.
     */
    public synchronized void putBinaryStream(InputStream input, String remoteFile, long startOffset) throws Exception
    {
        if (isTracing) log("PUT BINARY STREAM: Initiated trying to put binary stream.");

        try 
        {
        	if (remoteStatus != RemoteStatus.OPEN)
                    throw ftpStateException("PUT BINARY STREAM", server, "State:"+remoteStatus.toString());
			 
            //check if the inputstream is null
          if (input == null)
            throw ftpTransferException("PUT BINARY STREAM", server, remoteFile, "null InputStream"); 
 
          Socket data_socket = null;
          OutputStream output = null;

          try {
          		setServerTransferMode(TransferMode.BINARY);
            	if( null != (data_socket = getDataSocket(CMD_STOR, remoteFile, startOffset)) )
                {
                	output = data_socket.getOutputStream(); 
			   		//Send the data over the data connection.
          	   		pumpInputStreamToStream(input, output); 
                }
          		
          }catch(IOException e){							        
        	 log(e);
             throw ftpTransferException("PUT BINARY STREAM", server, remoteFile, "stream I/O:"); 
          }finally {
        	  // Closing the output and the data socket tells the server the upload has ended; the
        	  // server sends its completion reply on the control connection only after that, which
        	  // is why the reply is read afterwards.
        	  if( null != output )try{ output.close(); }catch(IOException ioe){log(ioe);}
			  if( null != data_socket )try{ data_socket.close(); }catch(IOException ioe){log(ioe);}
          }
          
          // The reply read here is the final one for STOR (for example 226); a listed negative
          // code turns into a transfer exception just below.
          if (null != data_socket)
        	  receiveResponse(CMD_STOR);
          //Check the response from the host.
          if (!isPositiveReplyType())
        	  throw ftpTransferException("PUT BINARY STREAM", server, remoteFile, getReply());
        } 

        finally 
        {
          if (isTracing) log("PUT BINARY STREAM: Execution ended for putting binary stream.");
        }
    }
    
    /**
     * Copies the whole input in BUFFER_SIZE chunks until read returns -1. Progress is estimated
     * from the size reported by available() at the start and the number of chunks written, with
     * one progress line per step. For example, with 10000 bytes reported, chunk 1 gives 40% and
     * logs "40 %", chunk 2 gives 81% and logs "80 %", and chunk 3 is capped at 100% and logs "100
     * %".
     */
    private void pumpInputStreamToStream(InputStream input, OutputStream output)
		throws IOException
    {
    	// When the stream reports 0, the divisor becomes 1, so the first chunk already shows 100%.
    	int available = Math.max(1, input.available()); // 0 when the stream cannot tell its size
    	int transferSize = transferBuffer.length;
		int readCount;
		int percent;
		int oldpercent=0;
		int count=1;
		while ((readCount = input.read(transferBuffer)) != -1)
		{
		    output.write(transferBuffer,0,readCount);
		    // The long arithmetic keeps count*100*4096 from overflowing an int once count goes
		    // past about 5242 chunks.
		    percent=(int)(((long)count*100*transferSize)/available);
		    if(percent>100)
		    	percent=100;
		    // The counter rises by one for each log line, so a large jump in percent produces one
		    // progress line per chunk until the counter catches up.
		    if((percent/10)>oldpercent)
		    {
		    	logger.log("Transferred: "+(percent/10)*10+" %.", true);
		    	logger.log("", true);
		    	oldpercent++;
		    }
		    count++;
		}
    }


    /**
     * Sends TYPE A or TYPE I; a listed but negative reply raises a protocol exception naming the
     * full command.
     */
    private void setServerTransferMode(TransferMode mode) throws Exception
    { 
    	String s = mode == TransferMode.ASCII ? MODE_ASCII : MODE_BINARY;

    	command(CMD_TYPE, s); 
        if (!isPositiveReplyType()) 
        	throw ftpProtocolException("setServerTransferType", server, CMD_TYPE+s+"=>"+getReply()); 
    }
    
    /**
     * Sets up the data channel before the transfer command so the server knows where to send or
     * receive data. In passive mode it connects now, and in active mode it listens and announces
     * the address. It then sends REST (if the offset is positive) and the command. On failure both
     * sockets are closed. A 550 reply gives a file exception and any other negative reply gives a
     * connect exception.
     */
    private Socket getDataSocket(String command, String s, long startOffset) throws Exception
    {
        if (isTracing) log("GET DATA SOCKET: Initiated getting data socket.");

        try {
			//If we are in passive mode, ask the server to open a server socket
	        Socket dataSocket = null;
	        ServerSocket si = null;
	        if (connectionType == ConnectionType.PASSIVE)
	            dataSocket = getPassiveDataSocket();
	        else
	            si = getActiveDataSocket();
            try
            {
	          //Start the transfer.	
	          if ( startOffset > 0) command(CMD_REST, Long.toString(startOffset));
	          command(command, s);
            }
            catch (Exception e) 
            {	
                try { if (dataSocket != null) dataSocket.close(); if (si != null) si.close();} catch (IOException ioe) {}
	            throw e;
            }
	        if (!isPositiveReplyType()) 
	        {
	            try { if (dataSocket != null) dataSocket.close(); if (si != null) si.close(); } catch (IOException ioe) {}
	            
	            // The reply code is always three characters, so this test is true exactly when the
	            // code is 550.
	            if (getReplyCode().indexOf("550") != -1)
	            	throw ftpFileException("GET DATA SOCKET", server, "protocol" + command + "=>" + getReply());
	            else	
	            	throw ftpConnectException("GET DATA SOCKET", server, "protocol: " + command + "=>" + getReply());
	        }

	        // In active mode the server connects back only after it accepts the transfer command,
	        // so accept runs after the positive reply. The listener is closed once its one
	        // connection arrives.
	        if (connectionType.equals(ConnectionType.ACTIVE))
				try
	            {
	                dataSocket = si.accept();        
	                si.close();
	            }
	            catch (IOException e)
	            {
	            	log(e);
	                throw ftpConnectException("GET DATA SOCKET", server, "socket I/O:" + e.getMessage());
	            }
		    return dataSocket;
		}
		finally {
			 if (isTracing) log("GET DATA SOCKET: Ending execution for getting data socket");
        }
    }
 
    /**
     * Sends PASV and parses the six comma-separated numbers inside the parentheses of the reply,
     * for example "(10,0,0,1,19,137)". Only the last two numbers are used, and the data connection
     * goes to the same host as the control connection. A reply without parentheses or with fewer
     * than six numbers makes the parsing throw a runtime exception.
     */
    private Socket getPassiveDataSocket() throws Exception
    {
        if (isTracing) log("GET PASSIVE DATA SOCKET: Method initiated");
        
        Socket dataSocket = null;

        try {
        	//If we are in passive mode, ask the server to open a socket
	        command(CMD_PASV);

	        if (!isPositiveReplyType()) throw ftpConnectException("GET PASSIVE DATA SOCKET", server, "create passive:" + getReply());

	        // get the host and port
	        String s[] = new String[6];
	        String a = getReplyText();
	        a = a.substring(a.indexOf('(') + 1, a.lastIndexOf(')'));
	        StringTokenizer st = new StringTokenizer(a, ",");
	        for (int i = 0; i < 6; i++)
	        {
	            s[i] = st.nextToken();
	        }

	        // The port is high byte times 256 plus low byte; for example, 19 and 137 give 4864 +
	        // 137 = 5001.
	        int port = Integer.parseInt(s[4]) * 256 + Integer.parseInt(s[5]);
	
	        //Open a socket and connect
	        dataSocket = new Socket();    
	        InetSocketAddress sa = new InetSocketAddress(server, port);
	        try{
	        	dataSocket.connect(sa, timeout);
	        	dataSocket.setSoTimeout(timeout);
	        }
	        catch(SocketException e){
	        	log(e);
	        	throw ftpConnectException("GET PASSIVE DATA SOCKET", sa.toString(), "timeout("+timeout+")");
        	}
	        catch(SocketTimeoutException e){
	        	log(e);
	        	throw ftpConnectException("GET PASSIVE DATA SOCKET", sa.toString(), "timeout("+timeout+")");
        	}
	        catch(IOException e){
	        	log(e);
	        	throw ftpConnectException("GET PASSIVE DATA SOCKET", sa.toString(), "socket I/O:" + e.getMessage());
        	}
		} finally {
			if (isTracing) log("GET PASSIVE DATA SOCKET: Execution ended for getting passive data socket");
        }
        
        return dataSocket;
    }
        
    /**
     * Listens on a port chosen by the system and announces the control socket's local address and
     * that port. An IPv6 address is announced with EPRT as |2|addr|port|. An IPv4 address is
     * announced with PORT as four address numbers and two port bytes. A negative reply raises a
     * connect exception, and the still-open listener is returned to getDataSocket on success.
     */
    private ServerSocket getActiveDataSocket() throws Exception
    {
        if (isTracing) log("GET ACTIVE DATA SOCKET: Initiated getting active data socket.");
        
        ServerSocket serverSocket = null;

        try {
		    int high, low;
		    int[] ports = new int[6];
	        
		    // Get the host's IP address
		    InetAddress localInetAddress = this.socket.getLocalAddress();
		    String localAddress = localInetAddress.getHostAddress();
		    
	        //Create a new server socket
		    try{ serverSocket = new ServerSocket(0); }
		    catch(IOException e){
		    	log(e);
		    	throw ftpConnectException("GET ACTIVE DATA SOCKET", server, "ServerSocket I/O:" + e.getMessage());
	    	}
	        // Get the port
	        int localPort = serverSocket.getLocalPort();
	        if ( localInetAddress instanceof Inet6Address )
	        {
	        	// IPv6 addresses are announced with the EPRT command instead of PORT
	        	command(CMD_EPRT, "|2|"+localAddress+"|"+localPort+"|");
		        if (!isPositiveReplyType()) 
		        	throw ftpConnectException("GET ACTIVE DATA SOCKET", server, "create ipv6 active:" + getReply());
	        }else{
		        // Generate the ports string for the PORT command
		        StringTokenizer st = new StringTokenizer(localAddress, ".");
		        for (int i = 0; i < 4; i++) ports[i] = Integer.parseInt(st.nextToken());
		        high = localPort / 256;
		        low = localPort % 256;
		        ports[4] = high;
		        ports[5] = low;
		        String portsString = String.valueOf(ports[0]);
		        for (int i = 1; i < ports.length; i++) portsString += "," + String.valueOf(ports[i]);
		        
	            command(CMD_PORT, portsString);
		        if (!isPositiveReplyType()) 
		        	throw ftpConnectException("GET ACTIVE DATA SOCKET", server, "create ipv4 active:" + getReply());
	        }
	        return serverSocket;
	    }finally {
	    	if (isTracing) log("GET ACTIVE DATA SOCKET: Ended execution for getting passive data socket");
        }
    }
    
	/**
	 * Does nothing on the connection while in INIT, but the finally block still writes the trace.
	 * Otherwise it sends QUIT and ignores any failure, closes the writer, reader and socket,
	 * clears them and sets CLOSED. Because open() requires INIT, a closed handler cannot be
	 * reopened.
	 */
	public synchronized void close() throws Exception
    {
        if (isTracing) 
        	log("CLOSE: Initiated trying to close connection.");

        try {
	        if (remoteStatus == RemoteStatus.INIT) return;
	        try
	        {
	            command(CMD_QUIT);
	        }
	        catch (Exception e) { }
	        finally
	        {
	            if (out != null) out.close();
	            if (in != null) try { in.close(); } catch (IOException e) {}
	            if (socket != null) try { socket.close(); } catch (IOException e) {}  /* close the control socket */
	            in = null;
	            out = null;
	            socket = null;
	            remoteStatus = RemoteStatus.CLOSED;
	        }
        }
        finally {
        	if (isTracing)
        		log("CLOSE: Ended Execution for closing the connection.");
        	// This is inside the outer finally, so the trace file is written on every exit from
        	// close(), including the early return for INIT.
        	if(writeLogToFile)
        		writeLogsToFile();
        }

    }

	public boolean isWriteLogToFile() {
		return writeLogToFile;
	}

	public void setWriteLogToFile(boolean writeLogToFile) {
		this.writeLogToFile = writeLogToFile;
	}

	public boolean isWriteLogToScreen() {
		return writeLogToScreen;
	}

	public void setWriteLogToScreen(boolean writeLogToScreen) {
		this.writeLogToScreen = writeLogToScreen;
	}

	/**
	 * Each of these factories creates a new FtpException and asks it for the matching exception,
	 * which the caller then throws.
	 */
	protected final FtpException.Login ftpLoginException(String operation, String server, String user, String description)
    { return new FtpException().ftpLoginException(operation, server, user, description); }
    
    private FtpException.Connect ftpConnectException(String operation, String server, String description)
    { return new FtpException().ftpConnectException(operation, server, description); }

    private FtpException.State ftpStateException(String operation, String server, String description)
    { return new FtpException().ftpStateException(operation, server, description); }

    private Exception ftpProtocolException(String operation, String server, String description)
    { return new FtpException().ftpProtocolException(operation, server, description); }
    
    private Exception ftpFileException(String operation, String server, String description)
    { return new FtpException().ftpFileException(operation, server, description); }
    
    private Exception ftpTransferException(String operation, String server, String file, String description)
    { return new FtpException().ftpTransferException(operation, server, file, description); }

    /**
     * Whitelist of reply codes accepted for each command; receiveResponse rejects any final reply
     * whose code is not listed for the command that was sent.
     */
    private static final class ProtocolChecker
    {
         /**
          * Each entry is a command constant followed by a three-digit code, so the trailing space
          * in argument-taking commands is part of the key, as in "STOR 226". A new command needs
          * its codes added here, or every reply to it will fail validation.
          */
         public static String[] listOfcodes ={ 
             CONNECT+"120", CONNECT+"220", CONNECT+"421",      	 
             CMD_ACCT+"230", CMD_ACCT+"202", CMD_ACCT+"530", CMD_ACCT+"500", CMD_ACCT+"501", CMD_ACCT+"503", CMD_ACCT+"421",
             CMD_CDUP+"200", CMD_CDUP+"500", CMD_CDUP+"501", CMD_CDUP+"502", CMD_CDUP+"421", CMD_CDUP+"530", CMD_CDUP+"550",
             CMD_CWD+"250", CMD_CWD+"500", CMD_CWD+"501", CMD_CWD+"502", CMD_CWD+"421", CMD_CWD+"530", CMD_CWD+"550",
             CMD_DELE+"250", CMD_DELE+"450", CMD_DELE+"550", CMD_DELE+"500", CMD_DELE+"501", CMD_DELE+"502",
             CMD_DELE+"421", CMD_DELE+"530",
             CMD_EPRT+"200", CMD_EPRT+"500", CMD_EPRT+"501", CMD_EPRT+"421", CMD_EPRT+"530", CMD_EPRT+"522",
             CMD_LIST+"125", CMD_LIST+"150", CMD_LIST+"226", CMD_LIST+"250", CMD_LIST+"425", CMD_LIST+"426", CMD_LIST+"451",
             CMD_LIST+"450", CMD_LIST+"500", CMD_LIST+"501", CMD_LIST+"502", CMD_LIST+"421", CMD_LIST+"530",
             CMD_NLST+"125", CMD_NLST+"150", CMD_NLST+"226", CMD_NLST+"250", CMD_NLST+"425", CMD_NLST+"426", CMD_NLST+"451",
             CMD_NLST+"450", CMD_NLST+"500", CMD_NLST+"501", CMD_NLST+"502", CMD_NLST+"421", CMD_NLST+"530",
             CMD_MKD+"257", CMD_MKD+"500", CMD_MKD+"501", CMD_MKD+"502", CMD_MKD+"421", CMD_MKD+"530", CMD_MKD+"550",
             CMD_PASV+"227", CMD_PASV+"500", CMD_PASV+"501", CMD_PASV+"502", CMD_PASV+"421", CMD_PASV+"530",
             CMD_PASS+"230", CMD_PASS+"202", CMD_PASS+"530", CMD_PASS+"500", CMD_PASS+"501", CMD_PASS+"503", CMD_PASS+"421",
             CMD_PASS+"332",
             CMD_PORT+"200", CMD_PORT+"500", CMD_PORT+"501", CMD_PORT+"421", CMD_PORT+"530",
             CMD_PWD + "257", CMD_PWD + "500", CMD_PWD + "501", CMD_PWD + "502", CMD_PWD + "421", CMD_PWD+"550",
             CMD_QUIT+"221", CMD_QUIT+"500",
             CMD_RETR+"125", CMD_RETR+"150", CMD_RETR+"226", CMD_RETR+"250", CMD_RETR+"425", CMD_RETR+"426", CMD_RETR+"451",
             CMD_RETR+"450", CMD_RETR+"550", CMD_RETR+"500", CMD_RETR+"501", CMD_RETR+"421", CMD_RETR+"530",
             CMD_RNFR+"450", CMD_RNFR+"550", CMD_RNFR+"500", CMD_RNFR+"501", CMD_RNFR+"502", CMD_RNFR+"421", CMD_RNFR+"530",
             CMD_RNFR+"350",
             CMD_RNTO+"250", CMD_RNTO+"532", CMD_RNTO+"553", CMD_RNTO+"500", CMD_RNTO+"501", CMD_RNTO+"502",
             CMD_RNTO+"503", CMD_RNTO+"421", CMD_RNTO+"530",
             CMD_REST+"500", CMD_REST+"501", CMD_REST+"502", CMD_REST+"421", CMD_REST+"530", 	CMD_REST+"350",
             CMD_RMD+"250", CMD_RMD+"500", CMD_RMD+"501", CMD_RMD+"502", CMD_RMD+"421", CMD_RMD+"530", CMD_RMD+"550",
             CMD_STOR+"125", CMD_STOR+"150", CMD_STOR+"226", CMD_STOR+"250", CMD_STOR+"425", CMD_STOR+"426", CMD_STOR+"451",
             CMD_STOR+"551", CMD_STOR+"552", CMD_STOR+"532", CMD_STOR+"450", CMD_STOR+"452", CMD_STOR+"553", CMD_STOR+"500",
             CMD_STOR+"501", CMD_STOR+"421", CMD_STOR+"530",
             CMD_SYST + "215", CMD_SYST + "500", CMD_SYST + "501", CMD_SYST + "502", CMD_SYST + "421",
             CMD_TYPE+"200", CMD_TYPE+"500", CMD_TYPE+"501", CMD_TYPE+"504", CMD_TYPE+"421", CMD_TYPE+"530",
             CMD_USER+"230", CMD_USER+"530", CMD_USER+"500", CMD_USER+"501", CMD_USER+"421", CMD_USER+"331", CMD_USER+"332"
         };
        /**
         * Builds the lookup set once from the array so each check is a single contains call.
         */
        private static final Set<String> validCmdReplyCodes = new HashSet<String>(Arrays.asList( listOfcodes ));        
        
        
        /**
         * Builds the key in the same way as listOfcodes. For example, "TYPE " and "200" give "TYPE
         * 200", which is in the set, while "TYPE " and "226" give a key that is absent and returns
         * false.
         */
        public static final boolean isValidReplyCode(String command, String replyCode){
            String codeToCheck = command + replyCode;
            return validCmdReplyCodes.contains(codeToCheck);
        }    		
    }    
}
