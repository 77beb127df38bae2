/*
 * Reads one qm.ini-style file and returns the value of the first LogPath key inside a Log: stanza,
 * or an empty string if none is found. A two-state loop skips blank and '#' lines, waits for the
 * Log: header, then scans key=value lines until LogPath is found or a non-pair line ends the
 * stanza. The charset is chosen from Registry.OS_NAME in the same way as in MqIniFile.
 */
package garrilor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QmIniFile {

    public static final String SHORT_COPYRIGHT_STRING =
        "(c) Copyright Acme Software 2005, 2011";
    public static final String SCCSID =
        "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg " +
        "pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/QmIniFile.java";
    public static final String LONG_COPYRIGHT_STRING =
        "Licensed Materials - Property of Acme Software 63H9336 " +
        "(c) Copyright Acme Software 2005, 2011. All Rights Reserved. " +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with Acme Software.";

    public static final String CLASSNAME = "QmIniFile";


    /**
     * Open and read errors propagate as IOException; MqIniFile.addQm catches them and falls back
     * to its default log path.
     */
    public static String getLogDirectory(String filename, Logger logger) throws IOException {
      logger.log(CLASSNAME, "Opening file " + filename);
      BufferedReader infile = null;
        
      if (Registry.OS_NAME.equals("OS/400")) { // check to see if it is an OS/400
          logger.log(CLASSNAME, "Reading as ebcdic file", 'V');
          infile = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "Cp037"));
      }
      else {
          logger.log(CLASSNAME, "Reading as ascii file", 'V');
          infile = new BufferedReader(new FileReader(filename));
      }      
      int read_line = 1;
      boolean found_log = false;
      int state = 0;
      String log_path = "";

      // Stops at the first LogPath found, so later Log stanzas and repeated keys are never read;
      // reaching end of file first leaves log_path empty.
      while ((0 != read_line) && (! found_log)) {
          String line = infile.readLine();
          if (null == line) {
              logger.log(CLASSNAME, "reached EOF", 'V');
              break;
          }

          line =  line.trim();
          logger.log(CLASSNAME, "read line: " + line, 'V');
          // Dropping blank and comment lines before the switch means they neither end a Log stanza
          // nor count as its pairs.
          if (line.equals("") || line.startsWith("#"))
              continue;

          switch (state) {
              case 0: // looking for Log:
                  if (0 == line.compareToIgnoreCase("Log:")) {
                      state = 1;
                  }
                  break;
              case 1: // read details of the log stanza
                  // The greedy first group splits at the last '=', so 'LogPath=/logs/QMA' yields
                  // '/logs/QMA'; the key comparison ignores case.
                  Pattern p = Pattern.compile("\\s*(.+)=(.+)\\s*");
                  Matcher m = p.matcher(line);
                  boolean match = m.matches();
                  if (match) {
                      // Other keys in the stanza are ignored. Any line that is not a pair, such as
                      // the next header, returns to state 0, and that header is not itself tested
                      // for Log:.
                      if (0 == m.group(1).compareToIgnoreCase("LogPath")) {
                          log_path = m.group(2);
                          logger.log(CLASSNAME, "Found logpath =" + log_path);
                          found_log = true;
                      }
                  }
                  else
                      state = 0; // end of log section
                  break;
          }
      }
      infile.close();
      return log_path;
    }
}
