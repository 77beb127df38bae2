package garrilor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Writes dated messages to console.log and, if asked, to the console. Messages logged before
 * setFile are kept in memory and written out when the file is opened.
 */
public class Logger
{
    public static final String SHORT_COPYRIGHT_STRING = "(c) Copyright IBM Corporation 2005, 2008";
    public static final String SCCSID = "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/Logger.java";
    public static final String LONG_COPYRIGHT_STRING =
        "Licensed Materials - Property of IBM " +
        "63H9336 " +
        "(c) Copyright IBM Corp. 2005, 2017. " +
        "All Rights Reserved. " +
        "US Government Users Restricted Rights - " +
        "Use, duplication or disclosure restricted " +
        "by GSA ADP Schedule Contract with IBM Corp.";

    //
    // Singleton implementation
    //
    private static Logger the_logger = null;

    private FileOutputStream out; // declare a file output object
    private PrintStream ps = null; // declare a print stream object
    private List<String> store; //declare an array list object
    private boolean verboseMode;

    // Needed for printStackTrace()
    private StringWriter sw;
    private PrintWriter pw;

    private CS cs;

    // Used for logging progress bar type messages
    private int lastMessageLength;

    private LogState currentLoggingState;

    /**
     * Returns a boolean indicating whether garrilor is running on MQ Appliance or not
     */
    public boolean isMQAppliance()
    {
        return cs.isMQAppliance();
    }

    /**
     * Enables overwriting logging state. Messages logged will be logged on
     * same line using carriage return.
     */
    public void enableOverwriteState()
    {
        currentLoggingState = LogState.LogStateProgress;
    }

    /**
     * Finish logging overwriting messages.
     * Normal logging will be resumed.
     */
    public void disableOverwriteState()
    {
        // Complete by adding a newline
        if (currentLoggingState == LogState.LogStateProgress && lastMessageLength > 0)
        {
            // Ends the line only if a progress message was actually printed, so no blank line
            // appears otherwise.
            lastMessageLength = 0;
            System.out.print("\n");
        }
        currentLoggingState = LogState.LogStateNormal;
    }

    /**
     * Enables error report state. Messages logged will be formatted as
     * errors, and overwrite mode will be lost. It will be necessary to
     * enable overwrite state after reporting the error if further message
     * overwriting is required.
     */
    public void enableErrorReportState()
    {
        // Disable overwrite state
        if (currentLoggingState == LogState.LogStateProgress)
        {
            // Ends the progress line first so the error starts on a fresh line. From normal state
            // nothing changes, and the error is printed without the prefix.
            disableOverwriteState();

            // Set to error report state
            currentLoggingState = LogState.LogStateErrorReport;
        }
    }

    public boolean isVerboseMode()
    {
        return verboseMode;
    }

    public void setVerboseMode()
    {
        verboseMode = true;
        // Logged at level 'N' and without the console flag, so it goes only to the log.
        log("", "running in verbose mode ", 'N');
    }

    public Logger() throws IOException
    {
        out = null;
        verboseMode = false;
        store = new ArrayList<String>(); //create an array list object
        sw = new StringWriter();
        pw = new PrintWriter(sw);

        cs = new CS();

        // Default logging state
        currentLoggingState = LogState.LogStateNormal;
        lastMessageLength = 0;

        // Singleton
        if (the_logger == null)
        {
            the_logger = this;
        }
    }

    /**
     * Returns the singleton instance.
     */
    public static Logger getInstanceOf()
    {
        return the_logger;
    }

    public void setFile(String dir) throws Exception
    {
        // An existing console.log in dir is overwritten. Buffered messages are written in the
        // order logged, then the buffer is emptied so they are not written twice.
        out = new FileOutputStream(dir + java.io.File.separator + "console.log"); //create an output object for file
        ps = new PrintStream(out); //create a print stream object
        Iterator<String> iter = store.iterator();
        while (iter.hasNext())
        {
            ps.println(iter.next());
            ps.flush();
        }
        store.clear();
    }

    private enum LogState
    {
        LogStateNormal,
        LogStateProgress,
        LogStateErrorReport
    }

    /**
     * Log the message
     *
     * @param toConsole
     *            Also send the message to the console
     * @param onApplianceConsole
            Should message be sent to console even on MQ Appliance
     */
    public void log(String origin, String message, char level, boolean toConsole, boolean onApplianceConsole)
    {
        // Level 'V' is dropped unless verbose mode is on; every other level is always logged.
        if ((level == 'V' && isVerboseMode()) || (level != 'V'))
        {
            String date = getDate();

            // Until setFile is called, and again after close, messages are kept in memory instead
            // of written.
            if (ps == null && store != null)
            {
                String storedMessage;
                if (origin.length() > 0)
                {
                    storedMessage = date + ":     " + origin + ":" + message;
                }
                else
                {
                    storedMessage = date + ":    " + message;
                }
                store.add(storedMessage);
            }
            else
            {
                ps.print(date + ":    ");
                if (origin.length() > 0)
                {
                    ps.print(origin + ":");
                }
                ps.println(message);
                ps.flush();

            }

            // Only log to console if not in appliance mode
            if (toConsole && (!isMQAppliance() || (onApplianceConsole && isMQAppliance())))
            {
                switch (currentLoggingState)
                {
                    case LogStateNormal:
                    {
                        System.out.println(message);
                        break;
                    }
                    case LogStateProgress:
                    {
                        int msgLen = message.length();

                        // Go to beginning of line for message overwriting
                        System.out.print("\r");
                        System.out.print(message);

                        // If the new message is shorter, pad with spaces
                        if (lastMessageLength > 0)
                        {
                            // For example, after "Copying 100 files" (17 characters), "Done" (4)
                            // gets 13 spaces so none of the old text stays visible.
                            int pad = lastMessageLength - msgLen;
                            if (pad > 0)
                            {
                                for (int i = 0; i < pad; i++)
                                {
                                    System.out.print(' ');
                                }
                            }
                        }
                        lastMessageLength = msgLen;
                        break;
                    }
                    // Error state is only entered from progress state, so switching back to
                    // progress after one error line restores the earlier behaviour.
                    case LogStateErrorReport:
                    {
                        // Messages logged in error reporting state are printed
                        // normally but with error: prefix
                        System.out.println("error: " + message);
                        // Reset to defaults
                        enableOverwriteState();
                        break;
                    }
                    default:
                    {
                        // Do nothing
                    }
                }
            }
        }
    }

    public void log(String origin, String message, char level, boolean toConsole)
    {
        // Passing toConsole twice means console messages are also shown on MQ Appliance.
        log(origin, message, level, toConsole, toConsole);
    }

    public void log(String origin, String message, char level)
    {
        log(origin, message, level, false);
    }

    public void log(String message, boolean toConsole)
    {
        log("", message, 'N', toConsole);
    }

    public void log(String message, boolean toConsole, boolean onApplianceConsole)
    {
        log("", message, 'N', toConsole, onApplianceConsole);
    }

    public void log(String message)
    {
        log(message, false);
    }

    public void log(String message, Exception e)
    {
        /**
         * Use printStackTrace() to print the error to a string and
         * then via toString() print that it in the log.
         */
        e.printStackTrace(pw);

        // Report error
        enableErrorReportState();
        // The stack trace is appended to the message and toConsole is true, so the trace also
        // reaches the console.
        log("", message.concat(sw.toString()), 'N', true);

        /**
         * Now reset the string buffer by wiping its contents.
         */
        sw.getBuffer().setLength(0);
    }

    public void log(String origin, String message, boolean toConsole)
    {
        log(origin, message, 'N', toConsole);
    }

    public void log(String origin, String message)
    {
        log(origin, message, false);
    }

    /**
     * Throws if the file was never opened or is already closed. Afterwards, messages go back to
     * the in-memory buffer.
     */
    public void close() throws Exception
    {
        if (ps != null)
        {
            ps.close(); // close the print stream
            ps = null;
            out = null;
        }
        else
            throw new Exception("ERROR: console file has not been opened");
    }

    public String getDate()
    {
        // Date.toString gives the default time zone in its fixed format.
        Date d = new Date();
        return d.toString();
    }
}
