package garrilor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the data from the registry file
 * (export of the parts of the Windows registry needed by the garrilor program).
 * Data is stored in a list of QM objects
 */
public class WinRegistry {
    public static final String SHORT_COPYRIGHT_STRING = "(c) Copyright IBM Corporation 2005, 2011";
    public static final String SCCSID = "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/WinRegistry.java";
    public static final String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of IBM 63H9336 (c) Copyright IBM Corp. 2005, 2017. All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private static final String CLASSNAME = "WinRegistry";

    // root keys for path in registry (used for stopping the parsing of registry file)
    private static String REGKEY_NEWROOT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\WebSphere MQ";
    /**
     * The old root keeps its opening bracket so every key built from it can be compared directly
     * with a stanza heading. The new root has no brackets, and state 7 adds them when it compares.
     */
    private static String REGKEY_OLDROOT = "[HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\MQSeries\\CurrentVersion";
    private static String REGKEY_OLDROOTBASE = REGKEY_OLDROOT + "]";
    private static String REGKEY_CONFIGBASE = REGKEY_OLDROOT + "\\Configuration";
    private static String REGKEY_CONFIGQMGR = REGKEY_OLDROOT + "\\Configuration\\QueueManager";
    private static String REGKEY_CONFIGQMGRBASE = REGKEY_CONFIGQMGR + "]";
    /**
     * Ends with a backslash, so it matches only the heading of a single queue manager, never the
     * QueueManager heading itself.
     */
    private static String REGKEY_CONFIGQMGRSTEM = REGKEY_CONFIGQMGR + "\\";

    /**
     * Both stay empty until the first queue manager heading is accepted, and validLine reads empty
     * as no queue manager seen yet. NAME holds the heading without its closing bracket.
     */
    private String regkey_CONFIGQMGR_NAME = "";
    private String regkey_CONFIGQMGR_NAMELOG = "";

    // all queue managers
    private List<QM> qm_list;

    private Logger logger;

    private String work_path = "";

    /**
     * Empty until a WorkPath value is read in state 1 or state 8.
     */
    public String getWork_path() {
        return work_path;
    }

    private void setWork_path(String path) {
        work_path = path;
        logger.log(CLASSNAME, "found work path " + path, 'V');
    }

    // rootLevel selects what is parsed: for the new root only the WorkPath is read,
    // otherwise the queue manager configuration is read from the old root
    /// constructor
    public WinRegistry(String filename, String rootLevel, Logger logger) throws Exception {
        this.logger = logger;
        qm_list = new ArrayList<QM>();

        // If the file cannot be opened in old-root mode, in stays null, the whole parse is skipped
        // and qm_list is left null.
        BufferedReader in = null;
        // The export is decoded as UTF-16, and Java's UTF-16 decoder takes the byte order from a
        // leading byte-order mark.
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-16"));
        } catch (FileNotFoundException e) { // we didn't find the exported registry file
            // Only a missing file for the new root reaches the caller. Any other rootLevel value
            // selects the old-root parse.
            if (rootLevel.equals(REGKEY_NEWROOT)) {
                throw e;
            } else {
                // no message here - a missing file is not reported as a problem
                qm_list = null;
            }
        }
        if (in != null) {
            logger.log(CLASSNAME, "opened file " + filename);

            // read all the records in the registry file - reset lists and flag to record OLDROOT path
            String input_line = "";
            boolean keep_reading = true;
            // These flags are kept as ints: 0 for not yet, 1 once seen. found_configuration_base
            // decides after the loop whether qm_list is kept.
            int found_configuration_base = 0;

            // within the configurationQueueManager part of the data
            int in_configQmgr = 0; // in the configurationQueueManager section

            // you need, 2 lines of data for each qmgr before making an entry in the qm_list
            int found_qmName = 0; // found the name of the qmgr being processed
            int found_qmLogPath = 0; // found the log path for the qmgr being processed

            // data for queue managers to added to the qm_list
            String qm_qmName = "";
            String qm_qmPrefix = "";
            String qm_qmDirectory = "";
            String qm_qmLogPath = "";
            String qm_qmDataPath = "";
            String qm_qmInstName = "";
            String qm_qmEphemeralPrefix = "";
            // Where sockets for this queue manager live: the EphemeralPrefix when one is given,
            // otherwise the Prefix.
            String socketsPrefix = "";

            // current stanza heading
            String stanza_heading = "";

            // Cleared when a state hands the current line to another state. The next pass then
            // reuses input_line instead of reading a new one.
            boolean read_next_line = true;
            int state = 0;

            if (rootLevel.equals(REGKEY_NEWROOT)) {
                state = 7;
            } // jumping into the picture
            else {
                state = 0;
            } // start the normal way

            /* STATES

             0 - searching for Configuration base 
             1 - gobble irrelevant stuff until 'ConfigQmgr' encountered
             2 - looking for next qmgr configuration identifier
             3 - gobbling up information on the current queue manager
             4 - searching for LogPath in 'Log]' stanza
             5 - skipping lines until the next qmgr configuration identifier
             6 - done
             7 - searching for the new root key in the registry
             8 - gobbling up the WorkPath information from the new root key

             */

            while (keep_reading) {
                if (read_next_line) {
                    input_line = in.readLine();
                }
                // Reset at once so a line is re-examined at most once per hand-over.
                read_next_line = true;

                logger.log(CLASSNAME, "read line: " + input_line, 'V');

                if (input_line == null) {
                    // at the end of the file, a queue manager still being read is added as at any other end
                    input_line = "";
                    // An empty line fails every test in state 3, so its closing branch runs and
                    // moves to state 5. The next read is null again, which gives state 6 and stops
                    // the loop.
                    state = (state == 3 || state == 4) ? 3 : 6;
                } else {
                    input_line = input_line.trim();
                    // Blank lines are dropped before the switch, so they never end a stanza or a
                    // queue manager.
                    if (input_line.equals("")) {
                        continue;
                    }

                    // Recorded before the switch so that state 3 checks the heading of the line
                    // now being handled.
                    if (input_line.startsWith("[")) {
                        stanza_heading = input_line; // keep track of stanza name
                    }
                }

                switch (state) {

                    case 0: // look for configuration base

                        // This is an exact match on the bracketed CurrentVersion heading, so the
                        // sub-keys below it do not match.
                        if (0 == input_line.compareTo(REGKEY_OLDROOTBASE)) {
                            logger.log(CLASSNAME, "found ..\\Configuration]", 'V');
                            state++;
                            break;
                        } else {
                            break;
                        }

                    case 1: // gobble irrelevant stuff until 'ConfigQmgr'

                        // Only quoted "name"="value" lines match, and values without quotes fall
                        // through. For "WorkPath"="C:\\mq", group 1 is WorkPath and group 2 is
                        // C:\\mq, which becomes C:\mq once doubled backslashes are collapsed.
                        Pattern p = Pattern.compile("\\s*\"(.+)\"=\"(.+)\"\\s*");
                        Matcher m = p.matcher(input_line);
                        if (m.matches()) {
                            logger.log(CLASSNAME, "found " + input_line);
                            if (0 == m.group(1).compareToIgnoreCase("WorkPath")) {
                                // The export doubles each backslash in string values.
                                setWork_path(m.group(2).replace("\\\\", "\\"));
                            }
                            break;
                        }

                        // A prefix match, so the QueueManager heading moves to state 2 without
                        // being parsed as a queue manager.
                        if (input_line.startsWith(REGKEY_CONFIGQMGRBASE)) {
                            state++;
                            logger.log(CLASSNAME + ":", " moving to state " + state + " input=" + input_line);
                            break;
                        }
                        break; // keep gobbling

                    case 2: // looking for next qmgr configuration identifier

                        // has finished with stanza of current qmgr gathering (having created a entry for it)
                        // so values have all been re-set
                        if (found_configuration_base == 0 && input_line.startsWith(REGKEY_CONFIGBASE)) {
                            // Set by the first later line that starts with the Configuration key,
                            // which every queue manager heading does. Without it the list is
                            // dropped after the loop.
                            found_configuration_base = 1;
                        }

                        if (input_line.startsWith(REGKEY_CONFIGQMGRSTEM)) {
                            // validLine turns away sub-keys of the previous queue manager other
                            // than its Log key.
                            if (validLine(input_line)) {
                                // Keeps the closing bracket, e.g. QM1] from a heading ending in
                                // \QM1]. It is only logged.
                                String tmp = input_line.substring(input_line.lastIndexOf('\\') + 1);
                                // Taken from the heading alone, so a queue manager counts as named
                                // even when its stanza holds no Name value.
                                found_qmName = 1;

                                logger.log(CLASSNAME, "found configuration for QueueManager " + tmp);
                                // The heading without its closing bracket, e.g.
                                // [HKEY_LOCAL_MACHINE\...\QueueManager\QM1.
                                regkey_CONFIGQMGR_NAME = input_line.substring(0, input_line.lastIndexOf(']'));
                                // Joined with File.separator, so it matches the exported \Log key
                                // only where that separator is a backslash.
                                regkey_CONFIGQMGR_NAMELOG = regkey_CONFIGQMGR_NAME + File.separator + "Log";

                                state++;
                                logger.log(CLASSNAME + ":", " moving to state " + state + " input=" + input_line);

                                logger.log(CLASSNAME, "qmgrName = " + regkey_CONFIGQMGR_NAME);
                                logger.log(CLASSNAME, "qmgrLog = " + regkey_CONFIGQMGR_NAMELOG);
                            }
                        }
                        break; // keep looking for next qmgr configuration

                    case 3: // gobbling qmgr information for current queue manager

                        /*
                         "Prefix"="C:\\Program Files\\IBM\\WebSphere MQ"
                         "DataPath"="C:\\Program Files\\IBM\\WebSphere MQ\\qmgrs\\QMGREINS1"
                         "Directory"="QMGREINS1"
                         "Name"="QMGREINS1"
                         */
                        // is there anything of interest there?

                        // get the name value pair of the expected type 
                        p = Pattern.compile("\\s*\"(.+)\"=\"(.+)\"\\s*");
                        // name=value lines are handled here first, and headings fall through to
                        // the tests below.
                        m = p.matcher(input_line);
                        if (m.matches()) {
                            logger.log(CLASSNAME, "found " + input_line);

                            // ONLY gather the qmgr details from the main stanza of a configuration, i.e.
                            /*
                             [QueueManager\QMGREINSTRUMENTATION1]
                             "Prefix"="C:\\Program Files\\IBM\\WebSphere MQ"
                             "DataPath"="C:\\Program Files\\IBM\\WebSphere MQ\\qmgrs\\QMGREINSTRUMENTATION1"
                             "Directory"="QMGREINSTRUMENTATION1"
                             "Name"="QMGREINSTRUMENTATION1"
                             [QueueManager\QMGREINSTRUMENTATION1\Log]
                             "DefaultPrefix"="C:\\Program Files\\IBM\\WebSphere MQ"
                             "LogPrimaryFiles"="3"
                             "LogSecondaryFiles"="2"
                             "LogFileSize"="1024"
                             "LogWriteIntegrity"="TripleWrite"
                             "LogType"="CIRCULAR"
                             "LogBufferPages"="0"
                             "LogPath"="C:\\Program Files\\IBM\\WebSphere MQ\\log\\QMGREINSTRUMENTATION1\\"
                             */

                            // only gobble up the stuff if it relates to the Queue Manager Name stanza
                            // check the current stanza heading

                            if (stanza_heading.equals(regkey_CONFIGQMGR_NAME + "]")) {
                                // Keys are compared without regard to case, and unknown keys are
                                // ignored.
                                if (0 == m.group(1).compareToIgnoreCase("Name")) {
                                    qm_qmName = m.group(2);
                                    logger.log(CLASSNAME, "found qm=" + qm_qmName);
                                } else if (0 == m.group(1).compareToIgnoreCase("Prefix")) {
                                    // change double backslash to single
                                    qm_qmPrefix = m.group(2).replace("\\\\", "\\");
                                } else if (0 == m.group(1).compareToIgnoreCase("DataPath")) {
                                    // change double backslash to single
                                    qm_qmDataPath = m.group(2).replace("\\\\", "\\");
                                } else if (0 == m.group(1).compareToIgnoreCase("Directory")) {
                                    // change double backslash to single
                                    qm_qmDirectory = m.group(2).replace("\\\\", "\\");
                                } else if (m.group(1).equalsIgnoreCase("InstallationName")) {
                                    // Kept as written, unlike the path values, whose doubled
                                    // backslashes are collapsed.
                                    qm_qmInstName = m.group(2);
                                } else if (0 == m.group(1).compareToIgnoreCase("EphemeralPrefix")) {
                                    qm_qmEphemeralPrefix = m.group(2).replace("\\\\", "\\");
                                }
                            } else {
                                logger.log(CLASSNAME, "Ignoring name=value as not in QueueManager main stanza: " + input_line, 'V');
                            }
                            break;
                        }

                        // The Log key of this queue manager hands over to state 4. This is a
                        // prefix test on the heading without its bracket.
                        if (input_line.startsWith(regkey_CONFIGQMGR_NAMELOG)) {
                            state++;
                            logger.log(CLASSNAME + ":", " moving to state " + state + " input=" + input_line);
                            break;
                        }

                        // come to the start of another qmgr details
                        if (input_line.startsWith(regkey_CONFIGQMGR_NAME + "]") || input_line.startsWith(regkey_CONFIGQMGR_NAME + "\\")) {
                            // Any other heading of this queue manager, its own or a sub-key, keeps
                            // state 3. The values under it are skipped by the stanza check above.
                            ;
                        } else {
                            /*
                             1. work out any values not defined
                             2. add entry
                             3. then reset to next value

                             4. if this line was not qm name related (i.e. qmgrsLog) - continue
                             5. if this line was maybe qm name related (i.e. some brand new qm)
                             - re-analyse the line as a new entry
                             */

                            if (qm_qmDataPath.equals("")) {
                                // Default used when no DataPath was given: Prefix C:\mq and
                                // Directory QM1 give C:\mq\qmgrs\QM1 with a backslash separator.
                                qm_qmDataPath = qm_qmPrefix + File.separator
                                        + "qmgrs" + File.separator + qm_qmDirectory;
                            }

                            // Both prefixes fall back to Prefix. An EphemeralPrefix, when present,
                            // also becomes the sockets prefix.
                            if (qm_qmEphemeralPrefix.equals("")) {
                                qm_qmEphemeralPrefix = qm_qmPrefix;
                                socketsPrefix = qm_qmPrefix;
                            } else {
                                socketsPrefix = qm_qmEphemeralPrefix;
                            }

                            // No LogPath came from the Log stanza, so qm.ini under the data path
                            // is read. If that throws, the flag stays 0 and this queue manager is
                            // not added, though its values are still reset below.
                            if (found_qmLogPath == 0) {
                                // open and read the qm.ini file in the data directory to find the log path
                                try {
                                    qm_qmLogPath = QmIniFile.getLogDirectory(qm_qmDataPath + File.separator + "qm.ini", logger);
                                    found_qmLogPath = 1;
                                } catch (Exception e) {
                                    logger.log("Exception reading QM.ini - skipping qmgr");
                                }
                            }

                            // Both flags are needed. found_qmName is always 1 here, since state 3
                            // is entered only from an accepted heading.
                            if (found_qmName != 0 && found_qmLogPath != 0) {
                                // that we have the required information then add the qm to the qm_list
                                addQm(qm_qmName, qm_qmDataPath, qm_qmDirectory, qm_qmLogPath,
                                        qm_qmInstName, qm_qmEphemeralPrefix, socketsPrefix);
                                // reset the flags for when we complete another qm
                                found_qmName = 0;
                                // Reset only after an add. The next accepted heading sets
                                // found_qmName again in any case.
                                found_qmLogPath = 0;
                            }

                            // reset accumulator variables
                            qm_qmName = "";
                            qm_qmPrefix = "";
                            qm_qmDirectory = "";
                            qm_qmLogPath = "";
                            qm_qmInstName = "";
                            qm_qmDataPath = "";
                            qm_qmEphemeralPrefix = "";

                            // When the line that ended this queue manager is the next one's
                            // heading, state 2 gets the same line again. Anything else leads to
                            // state 5, which skips to the next queue manager heading.
                            if (input_line.startsWith(REGKEY_CONFIGQMGR) && !input_line.startsWith(REGKEY_CONFIGQMGRBASE)) {
                                state = 2;
                                read_next_line = false;
                            } else {
                                state += 2;
                            }
                            logger.log(CLASSNAME + ":", " moving to state " + state + " input=" + input_line);
                            break;
                        }
                        break; // get moar data

                    case 4: // looking for name=value LogPath line

                        // Until a LogPath value is taken, every line is consumed here, headings
                        // included.
                        if (found_qmLogPath == 0) {
                            p = Pattern.compile("\\s*\"(.+)\"=\"(.+)\"\\s*");
                            m = p.matcher(input_line);
                            if (m.matches()) {
                                logger.log(CLASSNAME, "found " + input_line);

                                if (0 == m.group(1).compareToIgnoreCase("LogPath")) {
                                    // change double backslash to single
                                    qm_qmLogPath = m.group(2).replace("\\\\", "\\");
                                    found_qmLogPath = 1;
                                }
                            }
                            break; // get moar data
                        }

                        // finished gobbling Logpath - re-analyse this line, it may start the next qmgr
                        read_next_line = false;
                        // The remaining Log values are then ignored by the stanza check in state
                        // 3.
                        state--;
                        logger.log(CLASSNAME + ":", " moving back to state " + state + " input=" + input_line);
                        break;

                    case 5: // skip until the next top level qmgr

                        // come to the start of another qmgr details - go back to state 2
                        if (input_line.startsWith(REGKEY_CONFIGQMGR) && !input_line.startsWith(REGKEY_CONFIGQMGRBASE)) {
                            // A prefix test that excludes the bare QueueManager heading.
                            state = 2;
                            logger.log(CLASSNAME + ":", " moving to state " + state + " input=" + input_line);
                            break;
                        }
                        break; // look for the next top level qmgr

                    case 6: // finished with file

                        // Reached only through a null read, which sets state 6.
                        keep_reading = false;
                        break;

                    case 7:

                        // The new root constant has no brackets, so they are added for an exact
                        // heading match.
                        if (input_line.equals("[" + REGKEY_NEWROOT + "]")) {
                            logger.log(CLASSNAME, "found ..\\WebSphere MQ]", 'V');
                            state++;
                            logger.log(CLASSNAME + ":", " moving to state " + state + " input=" + input_line);
                        }
                        break;

                    case 8:

                        // Only the values directly under the new root are read. The first line
                        // that is not a quoted name=value pair, usually the next heading, stops
                        // the parse.
                        p = Pattern.compile("\\s*\"(.+)\"=\"(.+)\"\\s*");
                        m = p.matcher(input_line);
                        if (m.matches()) {
                            logger.log(CLASSNAME, "found " + input_line);
                            if (m.group(1).equalsIgnoreCase("WorkPath")) {
                                setWork_path(m.group(2).replace("\\\\", "\\"));
                            }
                        } else {
                            keep_reading = false; // got to the end of the matter
                        }
                }
            }
            in.close();

            // we're here while looking at the old root registry export
            // and we didn't find the configuration values in there,
            // so only accept the returned list if something was found
            if (!rootLevel.equals(REGKEY_NEWROOT) && found_configuration_base == 0) {
                logger.log("Did not find Configuration in registry - previous values must be from primary");
                logger.log("qm_list has " + qm_list.size() + " entries in it (should be 0)");
                qm_list = null;
            }
        }

    }

    // add details of found queue manager
    private void addQm(String qmName, String qmDataPath, String qmDirectory, String qmLogPath, String instName, String ephemeralPrefix, String socketsPrefix) {
        logger.log(CLASSNAME, "adding qm: " + qmName + ", inst: " + instName
                + ", data: " + qmDataPath + ", log: " + qmLogPath + ", ephem prefix: " + ephemeralPrefix
                + ", sockets prefix: " + socketsPrefix);

        QM qm = new QM(qmName, qmDataPath, qmDirectory, qmLogPath, instName, ephemeralPrefix, socketsPrefix);
        // qm_list is never null here: it is only nulled when the file is missing or after the
        // loop.
        qm_list.add(qm);
    }

    // get the queue managers found in the registry (null if none were read)
    public List<QM> getQueueManagers() {
        // Null when the old-root file was missing or had no Configuration key. After a new-root
        // parse this is an empty list.
        return qm_list;
    }

    /**
     * Remove lines from qmgrs log stanza which have the start of a qmgr name
     * e.g. don't include the QMJMSDEMO line in:
     [QueueManager\QMGREINSTRUMENTATION1\Log]
     "DefaultPrefix"="C:\\Program Files\\IBM\\WebSphere MQ"
     "LogPrimaryFiles"="3"
     "LogSecondaryFiles"="2"
     "LogFileSize"="1024"
     "LogWriteIntegrity"="TripleWrite"
     "LogType"="CIRCULAR"
     "LogBufferPages"="0"
     "LogPath"="C:\\Program Files\\IBM\\WebSphere MQ\\log\\QMGREINSTRUMENTATION1\\"
     [QueueManager\QMJMSDEMO]
    
     * @param line
     * @return 
     */
    private boolean validLine(String line) {
        boolean valid = true;

        // Applies only once a queue manager heading has been accepted. Before that, every line is
        // valid.
        if (!(regkey_CONFIGQMGR_NAME.equalsIgnoreCase("")) && !(regkey_CONFIGQMGR_NAMELOG.equalsIgnoreCase(""))) {
            if (line.startsWith(regkey_CONFIGQMGR_NAME + File.separator)) {
                // The previous queue manager's Log key is still accepted, while its other sub-keys
                // are rejected.
                if (!(line.equalsIgnoreCase(regkey_CONFIGQMGR_NAMELOG + "]"))) { // valid qmgr log stanza
                    valid = false; // dump line - it's a qmgr name in the log stanza
                }
            }
        }
        return valid;
    }
}
