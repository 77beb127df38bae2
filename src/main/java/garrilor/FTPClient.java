package garrilor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;

/**
 * Uploads one local file to an FTP server in binary mode under its own file name. It reports the
 * outcome as a boolean instead of throwing.
 */
public class FTPClient
{
    public static final String SHORT_COPYRIGHT_STRING = "(c) Copyright IBM Corporation 2005, 2008";
    public static final String SCCSID = "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/FTPClient.java";
    public static final String LONG_COPYRIGHT_STRING =
        "Licensed Materials - Property of IBM " +
        "63H9336 " +
        "(c) Copyright IBM Corp. 2005, 2008. " +
        "All Rights Reserved. " +
        "US Government Users Restricted Rights - " +
        "Use, duplication or disclosure restricted " +
        "by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * FTPHandler object to manage the FTP connection and file transfer
     */
    private FTPHandler ftpHandler;
    /**
     * String to hold the username to use in the FTP authentication
     */
    private String user;
    /**
     * String to hold the password for the user to use in the FTP authentication
     */
    private String password;
    /**
     * The path to file that is to be transferred.
     */
    private String fileToTransfer;
    /**
     * Logger object.
     */
    private Logger logger;

    /**
     * Public constructor that will set-up the FTPHandler object and other
     * variables required to transfer a file.
     *
     * @param server String to hold the server to be used in the FTP
     * @param user String containing the username to use for the FTP server
     * @param password String containing the password for the user to use in the FTP
     * @param directory The name of the directory on the FTP site to transfer the file to.
     * @param fileToTransfer The path to the file to be transferred.
     *
     */
    public FTPClient(String server, String user, String password, String directory, String fileToTransfer, Logger logger)
    {
        this.user = user;
        this.password = password;
        this.fileToTransfer = fileToTransfer;
        this.logger = logger;

        ftpHandler = new FTPHandler(server, directory, logger);
        // Handler messages go to the log file only, not to the console.
        ftpHandler.setWriteLogToFile(true);
        ftpHandler.setWriteLogToScreen(false);
    }

    /**
     * Method to transfer the file defined by fileToTransfer, to the user's server.
     *
     * @return Boolean as to whether or not the file transfer was successful.
     */
    public boolean ftpFile()
    {
        // Stays false unless every step up to closing the connection succeeds. Any exception is
        // logged and leaves it false.
        boolean success = false;
        try
        {
            logger.log("FTP HANDLER: Opening connection to the server.", true);
            ftpHandler.open(user, password, "");
            logger.log("FTP HANDLER: Connection established for user -" + user + ".", true);
            // Only the file name is sent. The directory part of the local path is dropped, and the
            // remote directory comes from the constructor.
            String filename = extractFilename(fileToTransfer);
            logger.log("FTP HANDLER: Starting file transfer.", true);
            DataInputStream fis = new DataInputStream(new BufferedInputStream(new FileInputStream(fileToTransfer)));
            ftpHandler.putBinaryStream(fis, filename, 0L);
            logger.log("FTP HANDLER: File transfer complete.", true);
            ftpHandler.close();
            logger.log("FTP HANDLER: Connection closed", true);
            success = true;
        }
        catch (Exception e)
        {
            logger.log("Exception occurred when trying to transfer file: " + e.getMessage(), e);
        }

        return success;

    }

    /**
     * This method extracts the filename from the given file path.
     *
     * @return String representing the filename part of the path
     */
    private String extractFilename(String fileToTransfer)
    {
        int start = 0;

        // Scans from the end so the last separator wins. Both '/' and '\\' count, so Windows and
        // Unix paths are handled alike. For "C:\\logs/out.zip" the result is "out.zip". With no
        // separator the whole string is returned, and a trailing separator gives an empty name.
        for (int pos = fileToTransfer.length() - 1; pos >= 0; pos--)
        {
            if (fileToTransfer.charAt(pos) == '/' || fileToTransfer.charAt(pos) == '\\')
            {
                start = pos + 1;
                break;
            }
        }

        return fileToTransfer.substring(start);
    }
}
