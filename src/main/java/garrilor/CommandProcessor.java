/*
 * Runs external commands through the platform shell, or only logs them when demo mode is set.
 * `run` wraps the command for Windows and hands it to `runCommand`, then turns any failure into
 * log lines, so callers never see an exception. `runCommand` picks the shell by OS name and can
 * strip LD_PRELOAD from the child's environment. It then chooses a working folder under the work
 * directory, discards the child's output, and waits either by polling against a timeout or
 * indefinitely. Both methods are synchronized on the instance, so one processor runs only one
 * command at a time.
 */
package garrilor;

import java.io.File;
import java.util.Map;

public class CommandProcessor
{
    public static final String SHORT_COPYRIGHT_STRING = "(c) Copyright IBM Corporation 2005, 2008";
    public static final String SCCSID = "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/CommandProcessor.java";
    public static final String LONG_COPYRIGHT_STRING =
        "Licensed Materials - Property of IBM " +
        "63H9336 " +
        "(c) Copyright IBM Corp. 2005, 2017. " +
        "All Rights Reserved. " +
        "US Government Users Restricted Rights - " +
        "Use, duplication or disclosure restricted " +
        "by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * Compared exactly against "Windows" and "OS/400"; any other value takes the /bin/sh path.
     */
    private String OS_NAME;
    /**
     * Value of the AMQ_I_SUPPORT_SANITIZER system property, read once in init. Only whether it is
     * null matters: a non-null value turns on LD_PRELOAD removal for commands flagged as not
     * mqProgram.
     */
    private String ISupportSanitizer;
    private boolean demoMode;
    private Registry reg;
    private Logger logger;

    private void init(ZipFolder zf, boolean demoMode, String osName, Logger logger, Registry reg)
    {
        OS_NAME = osName;
        this.demoMode = demoMode;
        this.logger = logger;
        this.reg = reg;
        ISupportSanitizer = System.getProperty("AMQ_I_SUPPORT_SANITIZER");
    }

    public CommandProcessor(ZipFolder zf, boolean demoMode, String osName, Logger logger, Registry reg)
    {
        init(zf, demoMode, osName, logger, reg);
    }

    /**
     * Throws when the exit value is greater than zero, including the sentinel 99 that is kept when
     * the timeout expires or the wait is interrupted; a zero or negative exit value returns
     * normally.
     */
    private synchronized void runCommand(String comm, int timeout, String workDirName, boolean mqProgram) throws Exception
    {
        String logString = "Executing: '" + comm + "'";
        if (timeout > 0)
        {
            logString += " with a timeout of " + timeout;
        }
        else
        {
            logString += " with an indefinite timeout!";
        }
        logger.log(logString);

        ProcessBuilder pb;
        if (!OS_NAME.equals("Windows"))
        {
            if (OS_NAME.equals("OS/400")) // IBM i
            {
                // With -c the whole string goes to the shell, so pipes, redirection and wildcards
                // in comm are interpreted.
                pb = new ProcessBuilder("/bin/qsh", "-c", comm);
            }
            else
            {
                pb = new ProcessBuilder("/bin/sh", "-c", comm);
                if (ISupportSanitizer != null && !mqProgram)
                {
                    // Keep LD_PRELOAD from being applied to non-MQ programs
                    Map<String, String> env = pb.environment();
                    logger.log("Unsetting LD_PRELOAD before invoking non-MQ program");
                    env.remove("LD_PRELOAD");
                }
            }
        }
        else
        {
            pb = new ProcessBuilder("cmd", "/C", comm);
        }

        // If a work directory name is given, run the command in that
        // sub-folder of the work directory.
        if (workDirName != null && 0 != workDirName.length())
        {
            boolean useWorkDir = true;
            final String pathToWorkDir = Zipper.WORK_DIRECTORY_NAME;
            final File workDirFolder = new File(pathToWorkDir + File.separator + workDirName);
            if (!workDirFolder.exists()) {
                if (!workDirFolder.mkdirs())
                {
                    // Non-fatal error!  Warn and continue using the default directory
                    logger.log("Failed to create directory " + workDirName + ", using default working directory");
                    useWorkDir = false;
                }
            }
            else if (!workDirFolder.isDirectory())
            {
                // Existing file with required name, continue using default working directory
                logger.log(pathToWorkDir + File.separator + workDirName + " exists but is not a directory, using default working directory");
                useWorkDir = false;
            }
            if (useWorkDir)
            {
                pb.directory(workDirFolder);
            }
        }
        // nothing reads the command's own output: send it to the null device so a full pipe cannot block it
        pb.redirectErrorStream(true).redirectOutput(new File(OS_NAME.equals("Windows") ? "NUL" : "/dev/null"));
        Process p = pb.start();
        // Sentinel kept if the process never reports an exit value; because it is positive, the
        // check at the end throws.
        int exitValue = 99;
        if (timeout > 0)
        {
            // Polls every 100 ms, so timeout counts seconds: a timeout of 5 gives 50 polls, about
            // 5 s, before giving up.
            int i = 10 * timeout;
            while (i > 0)
            {
                try
                {
                    // exitValue throws IllegalThreadStateException while the process still runs;
                    // once it returns, i is zeroed to leave the loop.
                    exitValue = p.exitValue();
                    i = 0;
                }
                catch (IllegalThreadStateException e)
                {
                    Thread.sleep(100);
                    i--;
                }
            }
        }
        else
        {
            try
            {
                exitValue = p.waitFor();
            }
            catch (InterruptedException e)
            {
                this.logger.log("CommandProcessor", "cmd: '" + comm + "' failed due to: " + e.toString());
            }
        }
        // Kills the child if it is still running after the timeout; has no effect once it has
        // exited.
        p.destroy();
        if (exitValue > 0)
        {
            throw new Exception("ERROR: runCommand: process exitValue = " + exitValue);
        }
    }

    public synchronized void run(String comm, int timeout, boolean mqProgram)
    {
        run(comm, timeout, "", mqProgram);
    }

    /**
     * An empty workDirName, as the three-argument overload passes, keeps the default working
     * directory. Exceptions from runCommand are caught and logged as three indented lines.
     */
    public synchronized void run(String comm, int timeout, String workDirName, boolean mqProgram)
    {
        String command = comm;
        if (demoMode)
        {
            logger.log("run: " + command);
        }
        else
        {
            if (OS_NAME.equals("Windows"))
            {
                // runCommand also launches through cmd /C on Windows, so this string runs inside a
                // nested cmd.
                command = "cmd /C " + command;
            }
            try
            {
                runCommand(command, timeout, workDirName, mqProgram);
            }
            catch (Exception e)
            {
                logger.log("    command " + command);
                logger.log("    failed with following message:");
                logger.log("    " + e.getMessage());
            }
        }
    }
}
