/*
 * Parses a top-level configuration file into a list of QM records. The constructor does all the
 * work and getQueueManagers returns the result. The constructor runs a line-by-line state machine:
 * state 0 waits for the AllQueueManagers: header, state 1 dispatches on stanza headers, state 2
 * collects key=value pairs of one QueueManager: stanza, state 3 picks up LogDefaultPath from a
 * LogDefaults: stanza, and state 4 flushes any open stanza at end of file. Each finished stanza
 * gets its missing values derived and is passed to addQm. addQm resolves a log path, possibly by
 * reading that stanza's own qm.ini through QmIniFile, and appends a QM to the shared list.
 */
package garrilor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MqIniFile {

    public static final String SHORT_COPYRIGHT_STRING =
        "(c) Copyright Acme Software 2005, 2011";
    public static final String SCCSID =
        "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg " +
        "pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/MqIniFile.java";
    public static final String LONG_COPYRIGHT_STRING =
        "Licensed Materials - Property of Acme Software 63H9336 " +
        "(c) Copyright Acme Software 2005, 2017. All Rights Reserved. " +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with Acme Software.";

    public static final String CLASSNAME = "MqIniFile";

    private Logger logger;
    /**
     * Filled in file order by addQm during construction; the getter hands out this same list
     * object.
     */
    private ArrayList<QM> qm_list;

    public MqIniFile(final String file, final Logger logger) throws Exception {
        this.logger = logger;
        qm_list = new ArrayList<>();

        logger.log(CLASSNAME, "Opening file " + file);

        BufferedReader infile = null;
        // Registry.OS_NAME selects the charset: on OS/400 the file is decoded with the Cp037 code
        // page, elsewhere FileReader uses the platform default charset.
        if (Registry.OS_NAME.equals("OS/400")) { // check to see if it is an OS/400
            logger.log(CLASSNAME, "Reading as ebcdic file", 'V');
            infile = new BufferedReader(new InputStreamReader(new FileInputStream(file), "Cp037"));
        }
        else {
            logger.log(CLASSNAME, "Reading as ascii file", 'V');
            infile = new BufferedReader(new FileReader(file));
        }
        // state picks the switch branch below; read_line becomes 0 only in state 4, which ends the
        // loop; in_qm_stanza records whether a QueueManager stanza is open so state 4 knows
        // whether to flush it.
        int state = 0;
        int read_line = 1;
        int in_qm_stanza = 0;
        // Per-stanza values are reset to empty after each addQm so one stanza's keys never carry
        // into the next; log_default is not reset and is passed to every later addQm.
        String name = ""; // name of the qm that we read
        String mangled_name = "";
        String qm_prefix = "";
        String qm_dataPath = "";
        String library = "";
        String directory = "";
        String log_default = "";
        String installation_name = "";
        String qm_ephem_prefix = "";
        String qm_sockets_prefix = "";
        
        
        while (0 != read_line) {
            String line = infile.readLine();
            // At end of file the line stays null, but state is forced to 4, whose branch never
            // reads the line; this same pass runs state 4 and the loop then stops.
            if (null == line) {
                logger.log(CLASSNAME, "reached EOF", 'V');
                state = 4; // jump to the end of file state
            }
            else {
                // Trimming lets indented headers and keys match; all header and key comparisons
                // below ignore case.
                line =  line.trim();
            }
            logger.log(CLASSNAME, "read line: " + line, 'V');
            switch (state) {
                case 0: //looking for AllQueueManagers:
                    // Everything before the AllQueueManagers: header is ignored, so a file without
                    // that header yields an empty list.
                    if (0 == line.compareToIgnoreCase("AllQueueManagers:")) {
                        state = 1;
                        logger.log(CLASSNAME, "0: found AllQueueManagers:", 'V');
                    }
                    else {
                        if (!(line.startsWith("#")))
                            logger.log(CLASSNAME, "0: skipping line: " + line, 'V');
                    }
                    break;
                case 1: //inside AllQueuemangers
                    // Only QueueManager: and LogDefaults: headers leave this state; other stanzas,
                    // their keys and blank lines are passed over.
                    if (0 == line.compareToIgnoreCase("QueueManager:")) {
                        in_qm_stanza = 1;
                        state = 2;
                        logger.log(CLASSNAME, "1: found QueueManager:", 'V');
                    }
                    else if (0 == line.compareToIgnoreCase("LogDefaults:")) {
                        state = 3;
                        logger.log(CLASSNAME, "1: found LogDefaults:", 'V');
                    }
                    else {
                        if (!(line.startsWith("#"))) {
                          if (line.endsWith(":")) // we found a different section
                              logger.log(CLASSNAME, "1: skipping section: " + line, 'V');
                          else
                              logger.log(CLASSNAME, "1: skipping line: " + line, 'V');
                        }
                    }
                    break;
                case 2: //read the qm stanza
                    // The greedy first group splits at the last '=', e.g. 'Name=QMA' gives key
                    // 'Name' and value 'QMA'; a line with an empty side such as 'Name=' does not
                    // match and goes to the non-match branch.
                    Pattern p = Pattern.compile("\\s*(.+)=(.+)\\s*");
                    Matcher m = p.matcher(line);
                    boolean match = m.matches();
                    if (match) {
                        logger.log(CLASSNAME, "2: found " + line);
                        // A repeated key overwrites the earlier value, and unknown keys are only
                        // logged.
                        if (0 == m.group(1).compareToIgnoreCase("Name"))
                            name = m.group(2);
                        else if (0 == m.group(1).compareToIgnoreCase("Prefix"))
                            qm_prefix = m.group(2);
                        else if (0 == m.group(1).compareToIgnoreCase("DataPath"))
                            qm_dataPath = m.group(2);
                        else if (0 == m.group(1).compareToIgnoreCase("Library"))
                            library = m.group(2);
                        else if (0 == m.group(1).compareToIgnoreCase("Directory"))
                            directory = m.group(2);
                        else if (0 == m.group(1).compareToIgnoreCase("InstallationName"))
                            installation_name = m.group(2);
                        else if (0 == m.group(1).compareToIgnoreCase("EphemeralPrefix"))
                            qm_ephem_prefix = m.group(2);
                        else {
                            logger.log(CLASSNAME, "2: skipping line: " + line, 'V');
                        }
                        state = 2;
                        }
                    else {
                        // Only a header line ends the current stanza; blank lines and other
                        // non-pairs do not, so a stanza lasts until the next line ending in ':' or
                        // until end of file.
                        if (line.endsWith(":")) {// finished with that QM
                            logger.log("QM name: " + name);
                            logger.log("QM pre: " + qm_prefix);
                            logger.log("QM data: " + qm_dataPath);
                            logger.log("QM Lib: " + library);
                            logger.log("QM Dir: " + directory);
                            logger.log("QM Inst: " + installation_name);
                            logger.log("QM ephem prefix: " + qm_ephem_prefix);
                            logger.log("QM sockets prefix: " + qm_sockets_prefix);
                            // With no DataPath, Prefix '/p' and Directory 'QMA' give
                            // '/p/qmgrs/QMA' on a '/' separator; the ephemeral prefix falls back
                            // to Prefix, and since no key sets the sockets prefix it takes the
                            // ephemeral prefix.
                            if (qm_dataPath.equals(""))
                                qm_dataPath = qm_prefix + File.separator + "qmgrs" +
                                              File.separator + directory;
                            if (qm_ephem_prefix.equals(""))
                                qm_ephem_prefix = qm_prefix;
                            if (qm_sockets_prefix.equals(""))
                                qm_sockets_prefix = qm_ephem_prefix;
                            addQm(name, qm_dataPath, library, directory, installation_name, log_default, qm_ephem_prefix, qm_sockets_prefix);
                            // After storing, the header that closed this stanza is examined: a
                            // further QueueManager: opens a new stanza at once.
                            name = "";
                            qm_dataPath = "";
                            qm_prefix = "";
                            library = "";
                            directory = "";
                            installation_name = "";
                            qm_ephem_prefix = "";
                            qm_sockets_prefix = "";
                           if (0 == line.compareToIgnoreCase("QueueManager:")) {
                                logger.log(CLASSNAME, "2: found QueueManager:", 'V');
                                state = 2;
                            }
                            else {
                                // Any other header returns to state 1 with no stanza open; that
                                // header line itself is not dispatched again in state 1.
                                logger.log(CLASSNAME, "2: skipping section: " + line, 'V');
                                in_qm_stanza = 0;
                                state = 1;
                            }
                       }
                        else {
                            logger.log(CLASSNAME, "2: skipping line: " + line, 'V');
                        }
                    }
                    break;
                case 3: // read log stanza
                    // log_default is read at addQm time, so a LogDefaults: stanza only affects
                    // QueueManager stanzas flushed after it.
                    Pattern p2 = Pattern.compile("\\s*(.+)=(.+)\\s*");
                    Matcher m2 = p2.matcher(line);
                    boolean match2 = m2.matches();
                      if (match2) {
                        logger.log(CLASSNAME, "3: found " + line, 'V');
                        if (0 == m2.group(1).compareToIgnoreCase("LogDefaultPath"))
                            log_default = m2.group(2);
                    }
                    else if (0 == line.compareToIgnoreCase("QueueManager:")) {
                        logger.log(CLASSNAME, "3: found QueueManager:", 'V');
                        in_qm_stanza = 1;
                        state = 2;
                    }
                    else {
                        if (!(line.endsWith(":"))) {
                            logger.log(CLASSNAME, "3: skipping line: " + line, 'V');
                        }
                        else {
                            state = 1; // another section leaves the log stanza
                        }
                    }
                    break;
                case 4:
                    // The open stanza, if any, is flushed here with the same derived values as the
                    // state 2 flush, so the last QueueManager stanza in the file is still stored.
                    read_line = 0;
                    if (0 != in_qm_stanza) { // we were in a section and just finished
                        logger.log("QM name: " + name);
                        logger.log("QM pre: " + qm_prefix);
                        logger.log("QM data: " + qm_dataPath);
                        logger.log("QM Lib: " + library);
                        logger.log("QM Dir: " + directory);
                        logger.log("QM Inst: " + installation_name);
                        logger.log("QM ephem prefix: " + qm_ephem_prefix);
                        logger.log("QM sockets prefix: " + qm_sockets_prefix);
                        if (qm_dataPath.equals(""))
                            qm_dataPath = qm_prefix + File.separator + "qmgrs" +
                                          File.separator + directory;
                        if (qm_ephem_prefix.equals("")) {
                            qm_sockets_prefix = qm_prefix;
                            qm_ephem_prefix = qm_prefix;
                        }
                        else {
                          qm_sockets_prefix = qm_ephem_prefix;
                        }
                        addQm(name, qm_dataPath, library, directory, installation_name, log_default, qm_ephem_prefix, qm_sockets_prefix);
                    }
                    break;
                default:
                    break;
            }
        }
        infile.close();
    }
    /**
     * With no Library, the log path is the LogPath read from dataPath/qm.ini, falling back to
     * log_default plus directory, e.g. LogDefaultPath '/logs' and Directory 'QMA' give
     * '/logs/QMA'. With Library 'L1', the path is '/QSYS.LIB/L1.LIB' on a '/' separator and qm.ini
     * is not read.
     */
    private void addQm(String name, String dataPath, String library, String directory, String installation_name, String log_default, String ephem_prefix, String sockets_prefix) {
        String logPath = "";
        if (library.equals("")) // we don't have a library
        {
            try {
                logPath = QmIniFile.getLogDirectory(dataPath + File.separator + "qm.ini", logger);
            }
            catch (IOException e) {
                // FileReader reports a missing qm.ini as a FileNotFoundException, which is an
                // IOException, so logPath stays empty and the fallback below applies.
                logger.log("IO exception reading QM.ini");
            }
            if (logPath.equals("")) {
                logger.log("Failed to get log directory from QM.ini, using default");
                logPath = log_default + File.separator + directory;
            }
        }
        else
            logPath =  File.separator + "QSYS.LIB" + File.separator + library + ".LIB";
        logger.log(CLASSNAME,
            "adding qm: " + name + ", inst: " + installation_name +
            ", data: " + dataPath + ", log: " + logPath + ", qm_ephem_prefix: " +
            ephem_prefix + ", qm_sockets_prefix: " + sockets_prefix);
        // directory goes into the QM's mangledName slot; QM strips trailing separators from the
        // log path.
        QM qm = new QM(name, dataPath, directory, logPath, installation_name,
                       ephem_prefix, sockets_prefix);
        qm_list.add(qm);
    }

    /**
     * Returns the live list, so changes made by a caller are seen by this object.
     */
    public ArrayList<QM> getQueueManagers() {
        return qm_list;
    }
}
