/*
 * Runs one collection. Command-line pairs are gathered into CommandLineArguments, and the host
 * name is appended to the zip name. The work directory is then created through ZipFolder, the
 * ZipFile opened and a Registry built, and one myHandler is fed the input XML file or files by
 * SAX. The outputs are zipped in this order: each used section's folder, the remaining
 * work-directory files, a generated config XML, the input XML files and finally console.log. On
 * success the zip and logger are closed, the work directory is emptied and an optional FTP upload
 * follows. Failures end with exit codes 21, 22, 24 or 25.
 */
package garrilor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 *	Top level driver class for the runmqras utility.
 */
/*
   @(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/Zipper.java
*/
public class Zipper
{
  /**
   * Version data
   */
  public static final String SHORT_COPYRIGHT_STRING = "(c) Copyright IBM Corporation 2005, 2021";
  public static final String SCCSID = "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/Zipper.java";
  public static final String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of IBM 63H9336 (c) Copyright IBM Corp. 2005, 2017. All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  /**
   *  The name of the xml file holding the command and path data.
   */
  public static String XML_FILE_NAME;

  /**
   * The name of the secondary xml file to be used during execution
   */
  public static String SECONDARY_XML_FILE_NAME;

  /**
   *  Name of zip file to be generated.
   */
  public static String ZIP_FILE_NAME;
  /**
   *  Name of the temporary work directory where generated files are placed.
   */
  public static String WORK_DIRECTORY_NAME;

  /**
   * Value to be consulted before running any flow that uses either input file
   */
  public static boolean MULTIPLE_INPUTS = false;
  
  /**
   *  help
   */
  private static void showHelp()
  {
    // Shown for -help or -?, and after any argument error when not on the appliance; main then
    // returns or exits with 21.
    System.out.println("");
    System.out.println("General parameters:");
    System.out.println("-inputfile file       : fully qualified name of the XML input file");
    System.out.println("-custominput file     : fully qualified name of an additonal XML input file");
    System.out.println("-zipfile file         : name of the zip output file");
    System.out.println("-outputdir dir        : provide the destination path of the zip file");
    System.out.println("-workdirectory dir    : fully qualified name of an empty work directory");
    System.out.println("-section name,name    : execute named sections from comma separated list in XML");
    System.out.println("-qmlist qm,qm         : run commands only for those QMs supplied");
    System.out.println("-noqmdata             : omit queue manager data collection. It is not valid to supply both -qmlist and -noqmdata");
    System.out.println("-timeout secs         : timeout period for commands in seconds (0 indefinite)");
    System.out.println("-demo                 : list commands which would have been processed and files which would have been gathered");
    System.out.println("-v                    : verbose output into console log");
    System.out.println("-ftp <IBM|custom>     : ftp the zip file on completion");
    System.out.println("      IBM             -Send file straight to IBM (requires -pmrno or -caseno)");
    System.out.println("      custom          -Send the file to a user provided location");
    System.out.println("");
    System.out.println("For use with -ftp IBM:");
    System.out.println("-pmrno pmrNumber      : provide a PMR number for the file name");
    System.out.println("-caseno caseNumber    : provide a case number for the file name");
    System.out.println("                      [ only one of either -pmrno or -caseno may be supplied ]");
    System.out.println("");
    System.out.println("For use with -ftp custom:");
    System.out.println("-ftpserver server     : name of server to be used for the ftp connection");
    System.out.println("-ftpusername username : username to be used for the ftp connection");
    System.out.println("-ftppassword password : password to be used for the ftp connection");
    System.out.println("-ftpdirectory path    : directory to be used for the ftp connection");
    System.out.println("");
    System.out.println("Other options: ");
    System.out.println("-help                 : provide simple help");
    System.out.println("-sub                  : Shows what keywords will be substitued in the xml");
    return;
  }

  /**
   *  appliance garrilor help
   */
  private static void applianceshowHelp() 
  {
    // Appliance variant of the help: it leaves out -inputfile, -custominput, -zipfile, -outputdir,
    // -workdirectory and -sub.
    System.out.println("");
    System.out.println("General parameters:");
    System.out.println("-section name,name    : execute named sections");
    System.out.println("-qmlist qm,qm         : run commands only for those QMs supplied");
    System.out.println("-noqmdata             : omit queue manager data collection. It is not valid to supply both -qmlist and -noqmdata");
    System.out.println("-timeout secs         : timeout period for commands in seconds (0 indefinite)");
    System.out.println("-demo                 : list commands which would have been processed and files which would have been gathered");
    System.out.println("-v                    : verbose output into console log");
    System.out.println("-ftp <IBM|custom>     : ftp the zip file on completion");
    System.out.println("      IBM             -Send file straight to IBM (requires -pmrno or -caseno)");
    System.out.println("      custom          -Send the file to a user provided location");
    System.out.println("");
    System.out.println("For use with -ftp IBM:");
    System.out.println("-pmrno pmrNumber      : provide a PMR number for the file name");
    System.out.println("-caseno caseNumber    : provide a case number for the file name");
    System.out.println("                      [ only one of either -pmrno or -caseno may be supplied ]");
    System.out.println("");
    System.out.println("For use with -ftp custom:");
    System.out.println("-ftpserver server     : name of server to be used for the ftp connection");
    System.out.println("-ftpusername username : username to be used for the ftp connection");
    System.out.println("-ftppassword password : password to be used for the ftp connection");
    System.out.println("-ftpdirectory path    : directory to be used for the ftp connection");
    System.out.println("");
    System.out.println("Other options: ");
    System.out.println("-help                 : provide simple help");
    return;
  }

  /**
   *  Help on what can be substituted
   */
  private static void showSubstitution()
  {
    // Only prints the token list for -sub; main returns straight after, so nothing is collected.
    System.out.println("The following values will be substituted in the XML file(s):");
    System.out.println("ZIP::     - Location of Zip File");
    System.out.println("WorkDir:: - Temp Dir where all files are zipped from");
    System.out.println("MQ::      - MQ install path");
    System.out.println("MQD::     - MQ Data install path");
    System.out.println("MQBIN::   - MQ bin path");
    System.out.println("QM::      - Queue Manager name");
    System.out.println("SQM::     - Safe Queue Manager name for files");
    System.out.println("QML::     - Queue Manager logs location");
    System.out.println("QMD::     - Queue Manager data location");
    System.out.println("QME::     - Queue Manager ephemeral prefix");
    System.out.println("QMS::     - Queue Manager sockets prefix");
    System.out.println("WLP::     - Liberty Profile location");
    System.out.println("WLPD::    - Liberty Profile data location");
    return;
  }
  /**
   * @param args
   * @throws Exception
   */
  public static void main( final String args[]) throws Exception
  {

    /**
     * Get runtime.
     */
    Runtime rt = Runtime.getRuntime();

    /**
     * Get instance of logger.
     */
    Logger logger = new Logger();

    // The start banner is suppressed on the appliance, as are other non-essential messages further
    // down.
    if( !logger.isMQAppliance() )
    {
      logger.log("garrilor", "garrilor starts...", true);
    }

    // CLA gathers every key/value pair and is later consulted for file names, work directory and
    // FTP settings.
    CommandLineArguments CLA = new CommandLineArguments(logger);

    try {
      /**
       * Parse the command line arguments
       */
      String key = "";
      // Arguments are read as "-key [value]" pairs. For example "-v -qmlist QM1,QM2" gives key
      // "-v", then "-qmlist" is seen as the next key, so i steps back and v gets an empty value;
      // the next pass takes "-qmlist" with "QM1,QM2".
      String val = "";
      for( int i = 0; i < args.length; i++)
      {
        key = args[i];
        val = "";
        i++;
        if( i < args.length )
        {
          val = args[i];
          // A value can never begin with '-': "-timeout -5" stores timeout with an empty value and
          // then fails on key "-5" only if later checks reject it. An empty argument makes
          // charAt(0) throw, which lands in the Throwable catch below.
          if( '-' == val.charAt(0) )
          {
            i--;
            val = "";
          }
        }
        // A bare word in key position aborts parsing and leads to help plus exit 21.
        if( '-' != key.charAt(0) )
        {
          throw new Exception("key does not start with a '-': " + key);
        }
        // CLA receives keys without the leading dash.
        key = key.substring(1);
        // Help and -sub end the program at once, even if other arguments came before them; nothing
        // is collected.
        if (("help".equals(key)) || ("?".equals(key)))
        {
          if( logger.isMQAppliance() )
          {
            applianceshowHelp();
          }
          else
          {
            showHelp();
          }
          return;
        }
        else if (("sub".equals(key)))
        {
          showSubstitution();
          return;
        }
        // Recorded as given; the "section defs" default and the validity check are applied only
        // after the loop.
        CLA.add(key, val);
      }
      /**
       * Add default values to the command line aruguments
       */
      CLA.add("section","defs");
      /**
       * Make sure all the key/values are valid
       */
      CLA.check();
    }
    catch( Throwable e1 )
    {
      // Parse errors, add errors and check failures all end here: the message is logged, help is
      // printed and the JVM exits with 21.
      logger.log("Error: " + e1.getMessage(), true);
      if( logger.isMQAppliance() )
      {
        applianceshowHelp();
        rt.exit(21);
      }
      else
      {
        showHelp();
        rt.exit(21);
      }
    }

    /**
     * Have the values we need
     */
    MULTIPLE_INPUTS = CLA.getCustomInputSupplied();
    // The primary input is always parsed; the secondary one only when a custom input was supplied.
    XML_FILE_NAME = CLA.getInputFile();

    if( MULTIPLE_INPUTS == true )
    {
      SECONDARY_XML_FILE_NAME = CLA.getCustomInputFile();
    }

    // The name from CLA is only a base; the host suffix below changes it before the ZipFile is
    // created.
    ZIP_FILE_NAME = CLA.getZipFile();
    try
    {
      // If the host lookup throws, the catch keeps the unmodified name and logs a warning instead
      // of failing.
      String hostToAppend = "-" + InetAddress.getLocalHost().getHostName();
      // only the file name, not the directory, is cut at ".zip"
      int zipAt = ZIP_FILE_NAME.indexOf(".zip", ZIP_FILE_NAME.lastIndexOf(File.separator) + 1);
      // Example: "/tmp/out.zip" on host "h1" cuts at the ".zip" found after the last separator,
      // giving "/tmp/out-h1.zip"; "/tmp/out" without the suffix also becomes "/tmp/out-h1.zip".
      String zipName = ZIP_FILE_NAME.substring(0,zipAt != -1?zipAt:ZIP_FILE_NAME.length()) + hostToAppend  + ".zip";
      ZIP_FILE_NAME = zipName;
    }
    catch( Exception e2 )
    {
      logger.log("Warning: unable to determine hostname, using default name for zip file",true,false);
    }
    WORK_DIRECTORY_NAME = CLA.getWorkDirectory();
    ZipFile gz = null;

    /**
    * Create temp directory.
    */
    ZipFolder zf = ZipFolder.createInstanceOf( WORK_DIRECTORY_NAME );
    // A null result means mkdirs failed. createTempDir reads ZipFolder.f_td, which only
    // validateTempDir sets, so validation must already have happened.
    if( null == zf )
    {
      // Exit code 22 is reserved for a work directory that cannot be created.
      logger.log("Error: creating work directory (" + WORK_DIRECTORY_NAME + ") failed!", true);
      rt.exit(22);
    }

    /**
    * Create external logger now that temp dir is created.
    */
    logger.setFile(WORK_DIRECTORY_NAME);
    // The zip is opened only after the work directory exists and the logger writes into it.
    try
    {
      gz = new ZipFile( new File( ZIP_FILE_NAME ) );
    }
    catch( Exception e )
    {
      // Exit 21 here, the same code as argument errors.
      logger.log( "Error: creating zip file (" + ZIP_FILE_NAME + ") " + e.getMessage(), e );
      rt.exit(21);
    }

    // Any Registry failure other than the missing-queue-manager message is only logged; the run
    // continues and the handler receives a null registry.
    Registry registry = null;
    try
    {
      registry = new Registry( zf, CLA );
    }
    catch (Exception e)
    {
      // The exception message is compared with the Registry constant to tell invalid options (exit
      // 24) from other errors.
      if( Registry.EXC_MSG_MISSING_QM.equals(e.getMessage()) )
      {
        logger.log("garrilor", "garrilor exit, invalid options specified", true);
        rt.exit(24);
      }
      else
      {
        logger.log("garrilor: common services error " + e.getMessage(), e);
      }
    }

    /**
    * Begin parsing the xml file.
    */
    SAXParserFactory spf = SAXParserFactory.newInstance();

    // Stays null only if parsing never started, and in that case exit 24 has already been called.
    myHandler DH = null;
    try
    {
      SAXParser sp = spf.newSAXParser();
      logger.log("using xml_file = " + XML_FILE_NAME);
      DH = new myHandler( zf, registry, gz, CLA, logger );
      // The same handler parses both files, so whatever it accumulates, such as the sections used,
      // spans the primary and secondary inputs.
      sp.parse( new File(XML_FILE_NAME), DH );

      if( MULTIPLE_INPUTS == true )
      {
        logger.log("using secondary_xml_file = " + SECONDARY_XML_FILE_NAME);
        sp.parse( new File(SECONDARY_XML_FILE_NAME), DH );
      }
    }
    catch (Exception e)
    {
      // Any parser setup or parse error exits with 24, before anything is zipped.
      logger.log( "garrilor: error: XML parser has failed: " + e.getMessage(), e );
      rt.exit(24);
    }

    boolean isOS400 = false;
    // The OS/400 flag is passed to every addFiles call to allow reading of job logs.
    if( Registry.OS_NAME.equals("OS/400") )
    {
      isOS400 = true;
    }
    /**
     * Add content files.
     */
    if( null != DH )
    {
      // The handler's list of used sections drives zipping: each non-empty name is a subfolder of
      // the work directory, zipped recursively under that name as prefix and deleted afterwards.
      CommaSeparatedList csl = new CommaSeparatedList(DH.getSectionsUsed().toString());
      for( Iterator<String> it = csl.iterator(); it.hasNext(); )
      {
        String str = it.next();
        if( 0 != str.length() )
        {
          gz.addFiles( new File( WORK_DIRECTORY_NAME + File.separator + str ) /* fh */,
                       true,  /* recurse ? */
                       true,  /* add ? */
                       true,  /* delete ? */
                       "", /* filter */
                       isOS400, /* allow reading of job logs */
                       str /* prefix */,
                       null ); /*console_name*/
        }
      }
    }
    /**
     * Add remaining work directory files.
     */
    boolean finale = gz.addFiles( zf.getHandle() /* fh */,
                                  true, /* recurse ? */
                                  false, /* add ? */
                                  false, /*delete ? */
                                  "", /* filter */
                                  isOS400, /* allow reading of job logs */
                                  "", /* prefix */
                                  "console.log" ); /*console_name*/

    /**
     * Add autopd config file
     */
    String autopdDir = "autopdzip" + File.separator + "autopd";
    // The same relative path serves as the file location under the work directory and as the entry
    // name inside the zip.
    String theXMLFile = autopdDir + File.separator + "autopd-collection-environment-v2.xml";
    try
    {
      /**
       * Create the config directory and write the file
       */
      new File( zf.toString() + File.separator + autopdDir ).mkdirs();
      // The config file is written fresh each run; if any step throws, the streams are left to the
      // catch and the file may be missing or partial.
      FileOutputStream fs = new FileOutputStream( zf.toString() + File.separator + theXMLFile );
      PrintStream ps = new PrintStream( fs );
      ps.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      ps.println("<collectionEnvironmentInfo         ");
      ps.println("  pluginTaxonomyId=\"SSFKSJ\" ");
      ps.println("  toolName=\"runmqras\"" );
      ps.println("  toolVersion=\"@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/Zipper.java\"");
      ps.println("  xmlns=\"http://www.ibm.com/autopd/collectionEnvironment\"");
      ps.println("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
      ps.println("  xsi:schemaLocation=\"http://www.ibm.com/autopd/collectionEnvironment ../autoPD-collection-env.xsd \">");
      ps.println("</collectionEnvironmentInfo>");
      ps.flush();
      ps.close();
      fs.close();
    }
    catch (Exception e)
    {
      // Failures to write it are logged everywhere except on the appliance, and the run continues
      // either way.
      if( ! logger.isMQAppliance() ) // not logged on the MQ appliance
      {
        logger.log( "garrilor: error: Cannot produce autopd config file: " + e.getMessage(), e );
      }
    }
    // Attempted even if writing failed, so a missing config file shows up only through ZipFile's
    // own handling.
    gz.addFile(zf.toString() + File.separator + theXMLFile /* name */,
                theXMLFile /* prefix */,
                true /* remove if it exists */,
                true /* console out */,
                false /* no recursion */);

    /**
     * Store the XML file(s) in the zip file
     */
    try
    {
      // The input XML files are stored with a null prefix; failures here are logged but do not
      // change the exit outcome.
      gz.addFile(XML_FILE_NAME,null,true /*Remove if it exists*/,false,false);

      if( MULTIPLE_INPUTS == true )
      {
        gz.addFile(SECONDARY_XML_FILE_NAME,null,true /* remove if it exists */,false,false);
      }
    }
    catch( Exception e3 )
    {
      logger.log("Failed to add xml file(s) to zip file due to: " + e3.getMessage(), e3);
    }//end try&catch

    /**
     * console.log can only be added if the log is complete
     * else the last part of log won't be uploaded
     */
    gz.addFile(WORK_DIRECTORY_NAME + File.separator + "console.log",null,true,false,false);

    // finale is the result of the addFiles call on the remaining work-directory files; it alone
    // decides between the success path and exit 25.
    if( finale )
    {
      if( logger.isMQAppliance() )
      {
        logger.disableOverwriteState();
        logger.log("runmqras has successfully finished.", true);
        logger.log("The zip file can be found at mqdiag://" + ZIP_FILE_NAME.substring(ZIP_FILE_NAME.lastIndexOf("/") +1) + "\n", true);
      }
      else
      {
        logger.log("garrilor has successfully finished", true);
        logger.log("The zip file can be found at " + ZIP_FILE_NAME + "\n", true);
      }
      // The zip is closed before destroy so it is complete. destroy keeps only the entry whose
      // full path string equals gz.getFilename(), and removes the directory itself only if
      // ZipFolder created it and it ends up empty.
      gz.close();
      logger.close();
      ZipFolder.destroy(gz.getFilename());

      if( CLA.isToFtp() )
      {
        // Defaults for a direct upload; for -ftp custom, each non-empty supplied value replaces
        // its default.
        String server = "ftp.ecurep.ibm.com";
        String username = "anonymous";
        String password = "";
        String directory = "toibm/websphere";

        if( CLA.isCustom() )
        {
          if( ( CLA.getFtpServer() != null) && !"".equals( CLA.getFtpServer() ) )
          {
            server = CLA.getFtpServer();
          }
          if( ( CLA.getFtpUsername() != null) && !"".equals( CLA.getFtpUsername() ) )
          {
            username = CLA.getFtpUsername();
          }
          if( ( CLA.getFtpPassword() != null) && !"".equals( CLA.getFtpPassword() ) )
          {
            password = CLA.getFtpPassword();
          }
          // For custom uploads the directory default is the current remote directory, not the
          // direct-upload path.
          directory = ".";
          if( ( CLA.getFtpDirectory() != null) && !"".equals( CLA.getFtpDirectory() ) )
          {
            directory = CLA.getFtpDirectory();
          }
        }
        // The upload reads the zip from its final path, which destroy preserved when it lay in the
        // work directory.
        FTPClient ftp = new FTPClient(server,username,password,directory,gz.getFilename(),logger);
        ftp.ftpFile();
      }
    }
    else
    {
      // On failure destroy is skipped, so the work directory keeps every collected file for manual
      // recovery.
      logger.log( "garrilor has finished but failed to write compressed file", false );
      if( logger.isMQAppliance() )
      {
        logger.disableOverwriteState();
        logger.log( "runmqras finished with errors. Do you have enough space in mqdiag folder?", true );
        // As on success, the appliance reports only the last path component of the work directory.
        logger.log( "These files will be left in mqdiag://" + WORK_DIRECTORY_NAME.substring(WORK_DIRECTORY_NAME.lastIndexOf("/")+1) + "\n", false );
      }
      else
      {
        logger.log("These files will be left in " + WORK_DIRECTORY_NAME, true);
      }
      logger.close();
      // Exit 25 marks a run that collected data but could not write the compressed file.
      rt.exit(25);
    }
  }
}
