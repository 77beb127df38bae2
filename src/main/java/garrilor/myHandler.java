package garrilor;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class myHandler extends DefaultHandler
{
  public static final  String
  SHORT_COPYRIGHT_STRING = "(c) Copyright IBM Corporation 2005, 2008";
  public static final  String
  SCCSID = "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/myHandler.java";
  public static final  String
  LONG_COPYRIGHT_STRING = "Licensed Materials - Property of IBM 63H9336 (c) Copyright IBM Corp. 2005, 2017. All Rights Reserved. US Government Users Restricted Rights - " +
                          "Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  // Attribute names "platform" and "section"
  private static final String PLATFORM = "platform" ;
  private static final String SECTION  = "section" ;

  private static final String FILES   = "files";
  private static final String FILE    = "file";
  private static final String COMMANDS = "commands";
  private static final String COMMAND  = "command";
  private static final String BODY       = "body";

  //States
  private static final  int S_START = 0;
  private static final  int S_READY = 1;
  private static final  int S_COMMAND = 2;
  private static final  int S_FILE = 3;
  private static final  int S_ENDING = -3;
  private static final  int S_ENDED = -2;
  private static final  int S_ERROR = -1;

  private boolean platformOk ;
  private boolean sectionOk  = true ;
  private String  sectionN = "";

  private boolean demoMode = false;
  
  private ZipFolder zip_folder;
  private ZipFile zip_file;
  private Registry reg;
  private CommandProcessor cp;
  private MQStringSubstitution mqSub;
  CommandLineArguments clp;
  private int State;
  private Logger logger;
  private String tag;
  private final String prodType;

  /**
   * This string builder buffer will mark the list of sections actually used  when main processing happens
   * The contents are identical to the Section attribute of the XML file that has been acted upon (in terms of
   * section format) but will only contains matching sections. It will therefore be possible to identify sections
   * in the XML and their actual usage - e.g. knowing which section did not actually match anything in the XML
   */
  private StringBuilder sectionsUsed ;

  // Appends a section name to the builder list, comma separated
  private void addUsedSectionNameToBuilder(String sectionName) {
	String separator = "" ;
	// The first name goes in bare and later ones get a leading comma, so "a" then "b" gives "a,b".
	// An attribute value holding its own list is appended as it stands.
	if ( sectionsUsed.length() == 0 ) separator = sectionName ;
	else separator = "," + sectionName ;
	sectionsUsed.append(separator) ;
  }
  /**
   * This method will return the name of a program that should
   * be used for artifact identification.
   * If the program name is of the format xxxxx/yyyyy/programName
   * It will strip down everything other than the executable program name
   * If an argument list is provided then it will also extract the argument
   * if it fits the previous format (xxxx/yyyy/argument) and use that instead
   * of the down program executable name (case of using mqsudo)
   * Finally if the resulting length goes over 43 characters the string
   * will become: "..." concatenated with the last 43 characters of
   * the previous string.
   *
   * @param programName  The program name with potential full path
   * @param arguments    The potential list of arguments to process behind the command
   * @return name the name to use to represent the command in artifact's directory name
   */
  public String commandNameToUse(String programName, String arguments) {
	  StringBuilder b = new StringBuilder() ;
	  // Program and arguments are parsed as one string, so pipes and && inside the arguments count
	  // too. For "/opt/mqm/bin/dspmq" with "-o all | /usr/bin/grep x" on *nix the result is "dspmq
	  // | grep".
	  String allArgs = programName + " " + arguments ;
	  // We want to parse the program name and allArgs to find the different parts which
	  // are programs separated by && and further split by pipes
	  String[] toks = allArgs.split("&&") ;
	  int tokIndex = 0 ;
	  while(tokIndex < toks.length) {
		 if ( tokIndex > 0 ) {
			  b.append(" && ") ; // && was present so append it to the new string separated by spaces
		  }
	      // Extract command & args separated by && - then we will further deal with pipes
	      String extractedCommand = toks[tokIndex] ;
		  // Now we need to unscramble each part of the command and re-build the same
		  // command with only executable names without full path
		  // We first split by pipe where relevant
		  StringTokenizer subTok = new StringTokenizer(extractedCommand, "|") ;
		  int tokSubIndex = 0 ;
		  // StringTokenizer drops empty pieces, so "a||b" yields two programs, not three.
		  while( subTok.hasMoreTokens() ) {
			  if ( tokSubIndex > 0 ) {
				  b.append(" | ") ; // pipe was present so append it to the new string separated by spaces
			  }
			  // we now have subTok which was a pipe separated token in array position "tokSubIndex"
			  // we process it to extract and build up the exec name only out of the full path that was there prior
			  String progWithMaybeArgs = subTok.nextToken() ;
			  progWithMaybeArgs = progWithMaybeArgs.replaceAll("\"","") ; // remove double quotes
			  progWithMaybeArgs = progWithMaybeArgs.replaceAll("'","") ;  // remove single quotes
			  progWithMaybeArgs = progWithMaybeArgs.trim() ; // remove extraneous space
			  String[] numParts = progWithMaybeArgs.split(" ") ; // numParts[0] == program, for MQ->numParts[1] == program to use with sudo before options
			  // split the program name to extract only the program name without path
			  String tempName = numParts[0] ;
			  // Splits on the platform separator only, so on Windows a path written with forward
			  // slashes keeps its directories.
			  String[] pParts = tempName.split(Pattern.quote(File.separator)) ;
			  tempName = pParts[pParts.length-1] ;
			  // For mqsudo the next word is shown instead, so "/opt/mqm/bin/mqsudo
			  // /opt/mqm/bin/setmqm x" gives "setmqm".
			  if ( tempName.equals("mqsudo") && numParts.length > 1 ) {
				String potName = numParts[1] ;
				String[] splitPotName = potName.split(Pattern.quote(File.separator)) ;
				tempName = splitPotName[splitPotName.length-1] ;
			  }
			  b.append(tempName) ; // add program name to our final string
			  tokSubIndex++ ;
		  }
		  tokIndex++ ;
	  }
	  int bufferLength = b.length() ;
	  final int MAX = 43 ;
	  if (  bufferLength > MAX ) {
		  // Keeps the tail, where the last program names are. A 50 character name becomes "..."
		  // plus its characters 7 to 49, 46 characters in all.
		  return "..." + b.toString().substring(bufferLength - MAX) ;
	  }
	  return b.toString() ;
  }


  public myHandler (ZipFolder zipFolder, Registry reg, ZipFile z_file, CommandLineArguments clp,Logger logger)
  {
    this.platformOk = false;
    this.logger = logger;
    this.zip_folder = zipFolder;
    this.zip_file = z_file;
    this.reg = reg;
    this.clp = clp;
    // The handler's demo mode comes from the command line and only turns off verbose file copying.
    // The CommandProcessor below is given the registry's demo mode instead.
    this.demoMode = this.clp.getDemoMode();
    mqSub = new MQStringSubstitution(this.reg);
    this.cp = new CommandProcessor(zipFolder,
                                   reg.isDemoMode(),
                                   Registry.OS_NAME,
                                   this.logger,
                                   this.reg);
    this.sectionsUsed = new StringBuilder();
    // Stays S_ERROR until startDocument, so a <body> seen outside a parse is rejected.
    this.State = S_ERROR;
    prodType = this.reg.getProdType();
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException
  {
    this.logger.log("processingInstruction(" + target + "," + data + ")",true);
  }

  @Override
  public void startDocument() throws SAXException
  {
    this.State = S_START;
  }

  @Override
  public void endDocument() throws SAXException
  {
    // Only a closing </body> sets S_ENDING. A document that ends inside a section, or before
    // <body>, fails here.
    if (S_ENDING != this.State)
    {
      throw new SAXException("ERROR: unexpected end of document tag");
    } else {
      // Checks that all requested sections have been done (if selective sections processing).
      if ( clp.getSection().length() > 0 && ! clp.processAllSections() )  {
        // Logs a message if one of the named sections did not match with anything found in the XML
        CommaSeparatedList sectionsUsed = new CommaSeparatedList(this.sectionsUsed.toString()) ;
        CommaSeparatedList commandSections = new CommaSeparatedList(clp.getSection()) ;
        for ( Iterator<String> iter = commandSections.iterator(); iter.hasNext() ; ) {
          String nextSection = iter.next() ;
          if ( ! nextSection.equals("all") && ! nextSection.equals("nodefault") ) {// it is ok not to match these two entries
            if ( ! sectionsUsed.listContains(nextSection) ) {
              this.logger.log("WARNING: A named section was not found: " + nextSection,true) ;
            }
          }
        }
      }
      this.State = S_ENDED;
    }
  }

  @Override
  public void startElement(String namespaceURI, String sName, String qName, Attributes aList)throws SAXException
  {
    // The tag text is rebuilt for every element and read by startFile and startCommand for verbose
    // logging. So there it describes the element being handled.
    this.tag = "<" + qName + " ";
    for (int i=0; i< aList.getLength(); i++) {
      String attName = aList.getQName(i);
      String attVal = aList.getValue(i);
      this.tag += attName + "=\"" + attVal + "\" ";
    }
    this.tag += "/>";
    if (0 == qName.compareToIgnoreCase(BODY)) {
      // The main tag for all the relevant details
      if (S_START != this.State)
      {
        throw new SAXException("ERROR: unexpected <BODY> tag");
      }
      this.State = S_READY;
    } else if (0 == qName.compareToIgnoreCase(COMMANDS)) {
      // Command or commands
      if (S_READY != this.State)
      {
        throw new SAXException("ERROR: unexpected <COMMANDS> tag state = " + this.State);
      } // end if
      // Overwrite state is on for the span of a <commands> or <files> section and is switched off
      // again at its end tag in endElement.
      this.logger.enableOverwriteState();
      this.State =S_COMMAND;
      startCommands(aList);
    } else if (0 == qName.compareToIgnoreCase(COMMAND)) {
      this.startCommand(aList);
    } else if (0 == qName.compareToIgnoreCase(FILES)) {
      // Found <Files> tag
      if (S_READY != this.State)
      {
        throw new SAXException("ERROR: unexpected <FILES> tag state = " + this.State);
      } // end if
      this.logger.enableOverwriteState();
      this.State =S_FILE;
      startFiles(aList);
    } else if (0 == qName.compareToIgnoreCase(FILE)) {
       // Single file to copy over
       startFile(aList);
    } else {
      // Unknown opening tags are only logged, but endElement throws for the same tag, so parsing
      // still stops at its closing tag.
      this.logger.log("Error unknown XML tag: <" + qName + ">");
    } // end if
  } // End startElement method

  private void startFiles(Attributes aList)throws SAXException
  {
    this.logger.log("Found <Files> section");
    String logstr = " - ";
    // platformOk is not reset here, so a header without a platform attribute keeps the result of
    // the previous <files> or <commands> header. sectionOk falls back to the default-sections
    // setting when the tag has no section attribute.
    this.sectionOk = this.clp.processDefaultSections();
    for (int i=0; i< aList.getLength(); i++) {
      String attName = aList.getQName(i);
      String attVal = aList.getValue(i);
      String logthis = attName+"("+attVal+"); ";
      logstr += logthis;
      if (0 == attName.compareToIgnoreCase(PLATFORM)) {
        // Success -
        CommaSeparatedList myPlatforms = new CommaSeparatedList(attVal);
        this.platformOk = myPlatforms.listContains(Registry.OS_NAME);
        this.logger.log("Found platform=" + attVal + ", matches=" + this.platformOk);
      } else if (0 == attName.compareToIgnoreCase(SECTION)) {
        // If all selective sections processing is not selected, check the XML section
        if ( ! this.clp.processAllSections() ) {
          String mySectionParam = clp.getSection();
          CommaSeparatedList mysections = new CommaSeparatedList(attVal);
          // setting sectionOk to the result of the matching (unless section parameter is empty)
          if ( mySectionParam.length() > 0 ) {
            // The whole section parameter from the command line is looked up in this header's
            // list.
            sectionOk = mysections.listContains(mySectionParam) ;
          }
          else { sectionOk = false ; } // if length is 0 then set to false
          this.logger.log("Found section=" + attVal + ", matches=" + sectionOk);
          // platformOk holds whatever has been read so far. The section is recorded as used only
          // if platform came earlier in this tag, or an earlier header left platformOk true.
          if ( platformOk && sectionOk ) { // Add to used sections
            addUsedSectionNameToBuilder(attVal) ;
          }
        } else { // all sections selected - still process XML section but remove duplicates
          // With all sections selected every section runs, apart from those rejected by
          // checkSectionIsNotADuplicate.
          sectionOk = checkSectionIsNotADuplicate(attVal) ;
          this.logger.log("Found section=" + attVal + ", processing all sections");
        }
      } else {
        throw new SAXException("Error: unrecognised attribute '" + attName + "' on <files> tag line: " + logstr);
      } // end if
    } // end for loop

  } // End startFiles method


  private void startFile(Attributes aList)throws SAXException
  {
    String path = "";
    String detailName = "";
    String qmName = "";
    String env = "";
    String exclude = "";
    boolean e2a = false;
    boolean recursive = false;
    if ( this.platformOk && this.sectionOk ) {
      String logstr = " - ";
      for (int i=0; i< aList.getLength(); i++) {
        String attName = aList.getQName(i);
        String attVal = aList.getValue(i);
        String logthis = attName+"("+attVal+"); ";
      logstr += logthis;
      if (0 == attName.compareToIgnoreCase("path")) {
        path = attVal;
      } else if (0 == attName.compareToIgnoreCase("detail")) {
        detailName = attVal;
      } else if (0 == attName.compareToIgnoreCase("qm")) {
        qmName = attVal;
      } else if (0 == attName.compareToIgnoreCase("e2a")) {
        // Any value other than yes, in any case, leaves the flag false.
        if (attVal.equalsIgnoreCase("yes")) {
          e2a = true;
        } // end if
      } else if (attName.equalsIgnoreCase("recursive")) {
        if (attVal.equalsIgnoreCase("yes")) {
          recursive = true;
        } // end if
      } else if (attName.equalsIgnoreCase("env")) {
        env = attVal;
      } else if(0 == attName.compareToIgnoreCase("exclude")){
        exclude = attVal;
      } else {
        throw new SAXException("Error: unrecognised attribute '" + attName + "' on < file> tag line: " + logstr);
      } // end if
      } // end for loop

      this.logger.log("", "tag = " + this.tag, 'V' );

      // a negated env ("!type") that does not name the product type is treated as absent
      if ( !env.equals("") && env.substring(0, 1).equals("!") && !prodType.equalsIgnoreCase(( env.substring(1)) )) {
        env = "";
      }

      // Single file to copy over
      this.logger.log("Processing file entry : " + logstr ) ;
      // mq entries also run on an MQ appliance and under product type rdqm. The rdqm test is
      // case-sensitive, unlike the others.
      if ( prodType.equalsIgnoreCase(env) || // product type
           env.equals("") ||        // Env is absent so we will include that entry
             (logger.isMQAppliance() && "mq".equalsIgnoreCase(env)) || // env is mq and runs on MQ appliance
             ("rdqm".equals(prodType) && "mq".equalsIgnoreCase(env))) { // env is mq and runs on RDQM
        // Do the copy
        if ( qmName.length() > 0 ) {
          // Build list of QM(s) to work with
          List<QM> qmList = new ArrayList<QM>();
          // "*" selects every queue manager the registry knows. Otherwise registry names are
          // matched against the comma list, and listed names the registry does not know are
          // ignored.
          if (0 == qmName.compareToIgnoreCase("*")) {
            qmList = reg.getQM_list();
          }
          else {
            // perform a simple string compare against the known QM names
            this.logger.log("myHandler","startFile for qm(s): " + qmName) ;
            CommaSeparatedList listOfQM = new CommaSeparatedList(qmName);
            List<QM> listQM = reg.getQM_list();
            for (QM myQM : listQM) {
              String qmname = myQM.getName();
              if (listOfQM.listContains(qmname)) {
                this.logger.log("myHandler", "Match found for: " + qmname) ;
                qmList.add(myQM);
              }
            }
          }
          // An empty match only logs. Nothing is copied.
          if ( (qmList != null) && (qmList.size() > 0) ) {
            for ( QM qm : qmList ) {
              // Path, detail name and exclusion are substituted per queue manager, so one entry
              // copies once for each of them.
              String myPath = mqSub.processLine(path,qm);
              String myDetailName = mqSub.processLine(detailName,qm);
              String myExclusion = mqSub.processLine(exclude,qm);
              this.processFile(myPath,myDetailName,myExclusion,recursive,e2a);
            }
          }
          else {
            this.logger.log("StartFile","No QMs found that match " + qmName) ;
          }
        } else {
          String myPath = mqSub.processLine(path,null);
          String myDetailName = mqSub.processLine(detailName,null);
          String myExclusion = mqSub.processLine(exclude,null);
          this.processFile(myPath,myDetailName,myExclusion,recursive,e2a);
        }
      } else {
        this.logger.log("Skipping file: "+ path + "/" + detailName);
        this.logger.log("env ( " + env + " ) does not match product type ( " + prodType + " )");
      } // end if
    } // end if
  }  // End startFile method

  private void
  processFile(String myPath, String myFname, String exclude,boolean recursive,boolean e2a) {
    // Differences between Windows and *nix: substitute environment variables
    // Windows: %APPDATA% for example requires processing
    // *nix: $HOME - some files taken from within the user $HOME path
    String expVar = "";
    String envVarString = "";
    String[] envVarArray = {"APPDATA", "USERPROFILE"};
    String[] nixVarArray = {"HOME"};
    String[] myVarArray;

    if (reg.isWindows()) {
      myVarArray = envVarArray;
      expVar = "%";
      // On Windows the name is closed by a second %, as in %APPDATA%. The *nix form has no closing
      // mark.
      envVarString = "%" ;
    } else {
      myVarArray = nixVarArray;
      expVar = "$";
    }

    // Each variable is replaced in turn, so with HOME=/home/u, "$HOME/.mq" becomes "/home/u/.mq".
    // A variable that is referenced but unset skips the whole entry, and an unset one that is not
    // referenced is ignored.
    for (int i=0; i<myVarArray.length; i++) {
      String mySearch = expVar+myVarArray[i]+envVarString;
      String myReplacement = System.getenv(myVarArray[i]);
      String path = myPath ;
      boolean search = (path.indexOf(mySearch) != -1);
      if ( myReplacement == null && search) {
        this.logger.log("myHandler", "Failed to find: " + mySearch + " environment variable");
        this.logger.log("myHandler", "Skipping processing of: " + path);
        return;
      } // end if
      if ( search ) {
        path = path.replace(mySearch,myReplacement);
      }
      if ( !path.equals(myPath) ) {
        this.logger.log("myHandler", "Replaced env var " + mySearch + " with " + myReplacement + " in: " + myPath);
        this.logger.log("myHandler", "Resulted in " + path);
      }
      myPath = path;
    } // end env var testing
    //
    // Assuming all good so far then
    int last35 = 35 ;
    if(logger.isMQAppliance()) {
    	this.logger.log("Processing MQ files...",true);
    }
    // Only the last 35 characters of a long path are shown, so a 50 character path shows
    // characters 15 to 49 after "...".
    if ( myPath.length() > last35 ) {
    	this.logger.log("Processing all files from: ..." + myPath.substring(Math.max(myPath.length() - last35, 0)), true, false);
    }
    else {
    	this.logger.log("Processing all files from: " + myPath, true, false);
    }
    //
    File srcName = new File(myPath);   // Convert to a file
    //
    // Work out what to do with this file
    String target = "";
    boolean verbose = !this.demoMode;
    this.zip_file.addFiles(srcName, verbose, true, recursive, myFname, e2a, target, exclude);


  } // end of processFile method

  private void startCommands(Attributes aList)throws SAXException
  {
    String logstr = " - ";
    this.logger.log("Found <Commands> section");
    // Reinitialise section name - for each section header there might be a new section name - if there is no name then the section name becomes empty
    this.sectionN = "";
    this.sectionOk = this.clp.processDefaultSections(); // check specification - do we want ALL sections or not...
    for (int i=0; i< aList.getLength(); i++) {
      String attName = aList.getQName(i);
      String attVal = aList.getValue(i);
      String logthis = attName+"("+attVal+"); ";
      logstr+=logthis;
      this.logger.log("Command attribute " + attName + " " + attVal);
      if (0 == attName.compareToIgnoreCase(PLATFORM)) {
        // Success -
        CommaSeparatedList myPlatforms = new CommaSeparatedList(attVal);
        this.platformOk = myPlatforms.listContains(Registry.OS_NAME);
        this.logger.log("Found platform=" + attVal + ", matches=" + this.platformOk);
      } else if (0 == attName.compareToIgnoreCase(SECTION)) {
        // If all selective sections processing is not selected, check the XML section
      if ( ! this.clp.processAllSections() ) {
          String mySectionParam = clp.getSection();
          CommaSeparatedList mysections = new CommaSeparatedList(attVal);
          // setting sectionOk to the result of the matching (unless section parameter is empty)
          if ( mySectionParam.length() > 0 ) {
            sectionOk = mysections.listContains(mySectionParam) ;
          }
          else {
            sectionOk = false ;
          } // if length is 0 then set to false
          this.logger.log("Found section=" + attVal + ", matches=" + sectionOk);
          if (platformOk && sectionOk) {
            // we have a match so add it to the used sections
            addUsedSectionNameToBuilder(attVal);
            // section's name is used as directory name
            this.sectionN = attVal ;
          }
        }
        else { // check whether we need to process this section (not a duplicate) - if so then use it otherwise ignore it
          sectionOk = checkSectionIsNotADuplicate(attVal) ;
          this.logger.log("Found section=" + attVal + ", processing all sections.");
        }
      } else {
        throw new SAXException("Error: unrecognised attribute '" + attName + "' on <commands> tag line: " + logstr);
      } // end if attributename
    } // end for loop
  }
  private boolean checkSectionIsNotADuplicate(String sectionToCheck) {
    boolean isNotDuplicate = true ;
	if ( this.clp.processAllSections()) {
	  // Only the webui section on an MQ appliance is dropped, and only when all sections are
	  // processed. Every other section passes.
	  if ( logger.isMQAppliance() && sectionToCheck.equals("webui") ) {
		  // if processing all sections AND we are on appliance then skip the webui section
	    System.out.println("Removing duplicate " + sectionToCheck) ;
	    isNotDuplicate = false ;
	  }
	}
    return isNotDuplicate ;
  }

  /*
     * Processes a command from the list in the file.  When this method is called
     * the text between the command tags is the name of the command the arguments
     * sent to the command needs to be added to this.
     *
     * @param aList  This is an Attributes object must have at least 1 attribute
     * the name of the command to be run.
     * @throws  SAXException when an unrecognised attribute arrises
     *
   */
  private void startCommand(Attributes aList)throws SAXException
  {
    if ( this.platformOk && this.sectionOk ) {
      String logstr = " - ";
      String cmdName = "";
      String commandName = "";
      String arguments = "";
      String originalArgs = "";
      String output = "";
      String qmName = "";
      String env = "";
      String timeout_str = "";
      /* flag to specify whether quote should be added to command
       * parameter for command entries: noquote="true" (for commands that fail with regular quote)
       */
      int noQuote = 0 ;
      String allArgs = "" ;
      String fullStdErrPathName = "" ;
      for (int i=0; i< aList.getLength(); i++){
        String attName = aList.getQName(i);
        String attVal = aList.getValue(i);
        String logthis = attName+"("+attVal+"); ";
        logstr += logthis;
        this.logger.log("command attribute = " + attName + " " + attVal);
        if (0 == attName.compareToIgnoreCase("name")) {
          cmdName = attVal;
          commandName = attVal;
        } else if (0 == attName.compareToIgnoreCase("args")) {
          // The arguments are given a prefix of the collection folder plus, when a section name is
          // set, the section directory. This prefix goes to processArgLine together with the raw
          // args.
          allArgs =  zip_folder.toString() + File.separator ; // add path for zips
          if ( sectionN.length() > 0 ) { // we may have been given some directory name in section name; so we use it
            allArgs += sectionN + File.separator ;
          }
          allArgs  = mqSub.processArgLine(attVal, allArgs, allArgs) ;
          // add a single space first to separate from program
          arguments = " " + allArgs ;
          // The raw attribute is kept for the display name, so the collection path added above
          // does not appear in the log.
          originalArgs = attVal ;
          this.logger.log("command arguments  = " + arguments);
        } else if (0 == attName.compareToIgnoreCase("output")) {
          output = attVal;
        } else if (0 == attName.compareToIgnoreCase("qm")) {
          qmName = attVal;
        } else if (0 == attName.compareToIgnoreCase("env")) {
          env = attVal;
        } else if (0 == attName.compareToIgnoreCase("timeout")) {
          timeout_str = attVal;
        } else if (0 == attName.compareToIgnoreCase("noquote")) { // noquote="true" for commands that fail with regular quote
          if ( attVal.trim().equalsIgnoreCase("true") ) {
            noQuote = 1 ; // do not place exec command in quotes on windows only
          }
        } else {
          throw new SAXException("Error: unrecognised attribute '" + attName + "' on <command> tag line: " + logstr);
        } // end if
      } // end for loop
      // build the command
      // We differentiate MQ commands as they should be checked
      String tempCmdString = mqSub.processLine(cmdName,null);
      boolean isMQCmd = this.mqSub.isMqProgram(tempCmdString);

      // a negated env ("!type") that does not name the product type is treated as absent
      if ( !env.equals("")  && env.substring(0, 1).equals("!")) {
          this.logger.log("NOT ENV CASE " + env);
          if ( !prodType.equalsIgnoreCase((env.substring(1)) )){
            env = "";
            this.logger.log("changing env to empty");
          }
      }
      if ( prodType.equalsIgnoreCase(env) || // product type
           env.equals("") ||        // Env is absent so we will include that entry
    		   (logger.isMQAppliance() && "mq".equalsIgnoreCase(env)) || // env is mq and runs on MQ appliance
    		   ("rdqm".equals(prodType) && "mq".equalsIgnoreCase(env))) { // env is mq and runs on RDQM
      //

        // If we have any output to send to a file
        if (0 != output.length()) {  // build the redirection of stdout and stderr
          String fileNamePath = "";
          // Directory is given by section
          String pathPrefix = "" ;
          if ( sectionN.length() > 0 ) {
            pathPrefix = sectionN + File.separator ;
          }
          if (reg.isWindows() == true) {
            // note the quotes for the name of the files - in case there are any spaces
            String t_stdout = " >" + "\"" + zip_folder.toString() + File.separator + pathPrefix + output + ".stdout\"";
            String t_stderr = " 2>" + "\"" + zip_folder.toString() + File.separator + pathPrefix + output + ".stderr\"";
            // unquoted stderr path, used to remove the file if it stays empty
            fullStdErrPathName = zip_folder.toString() + File.separator + pathPrefix + output + ".stderr";
            output = t_stdout + t_stderr;
          } else { // unix streams
            // note the lack of quotes for the name of the files
            String t_stdout = " >" + zip_folder.toString() + File.separator + pathPrefix + output + ".stdout";
            String t_stderr = " 2>" + zip_folder.toString() + File.separator + pathPrefix + output + ".stderr";
            fullStdErrPathName = zip_folder.toString() + File.separator + pathPrefix + output + ".stderr";
            output = t_stdout + t_stderr;
          }
        } // end if output
        //
        // work out what timeout value to use - there may be a default one from the command line
        // that may be overridden by the XML file itself unless the command line overrides it.
        int timeout = clp.getTimeout();
        // A timeout given on the command line wins over the XML. Otherwise a valid XML timeout
        // replaces the default, and an invalid one is logged and ignored.
        if ( 0 != timeout_str.length() && this.clp.isTimeoutOverridden() == false) {
          try {
            timeout = Integer.parseInt(timeout_str);
          } catch (NumberFormatException ne) {
            this.logger.log("myHandler", "The specified timeout is invalid " + ne.getMessage()+ne);
          } // end catch
        } // end if timeout_str
        String reportLongRunning = "" ;
        // A zero or negative timeout is only flagged in the log here. It is passed to run
        // unchanged.
        if ( timeout <= 0 ) reportLongRunning = " (long-running)" ;
        this.logger.log("", "tag = " + this.tag, 'V');
        // check for qmName
        if (qmName.length() > 0) {
          // Build list of QM(s) to work with
          List<QM> qmList = new ArrayList<QM>();
          if (0 == qmName.compareToIgnoreCase("*")) {
            qmList = reg.getQM_list();
          } else {
            // perform a simple string compare against the known QM names
            this.logger.log("myHandler","startCommand for qm(s): " + qmName) ;
            CommaSeparatedList listOfQM = new CommaSeparatedList(qmName);
            List<QM> listQM = reg.getQM_list();
            for (QM myQM : listQM) {
              String qmname = myQM.getName();
              if (listOfQM.listContains(qmname)) {
                // list contains
                qmList.add(myQM);
              }
            }
          }
          if ( (qmList != null) && (qmList.size() > 0) ) {
            for (QM qm : qmList) {
              // substitute the QM specific values
              String arg = mqSub.processLine(arguments,qm);
              String outp = mqSub.processLine(output,qm);
              String errorFileName = mqSub.processLine(fullStdErrPathName,qm) ;
              String cmdToUse;
              // next we check if we need to add quote
              if (reg.isWindows()) {
                if ( noQuote == 0 ) {
                	// On Windows the command and its arguments are quoted as one unit and the
                	// redirection stays outside, as in "cmd -x" >"...stdout" 2>"...stderr".
                	cmdToUse = "\"" + tempCmdString + arg + "\"" + outp;
                }
                else {
                  cmdToUse = tempCmdString + arg + outp;
                }
              } else { // no double quote around command part on *nix
                cmdToUse = tempCmdString + arg + outp;
              }
              this.logger.log("Executing command: " + commandNameToUse(commandName,originalArgs) + reportLongRunning,true);
              this.cp.run(cmdToUse, timeout,sectionN,isMQCmd); // use section Name - so adding it here.
              // check whether the .stderr is of 0 bytes and delete it
              if (output.length() > 0) {
                boolean status = deleteFileIfEmpty(errorFileName);
                if ( ! status ) {
                  this.logger.log("Warning: couldn't delete file: " + errorFileName) ;
                }
              }
            } // end of for loop
          } // end if no result empty list
        } // end {qm command local specification}...
        else {  // there is no QM in command execution we simply execute the command into the section
          String arg = mqSub.processLine(arguments,null);
          String outp = mqSub.processLine(output,null);
          String errorFileName = mqSub.processLine(fullStdErrPathName,null) ;
          // we check whether we want to add regular quote around the command itself or not
          String cmdToUse;
          if (reg.isWindows()) {
            if ( noQuote == 0 ) {
              cmdToUse = "\"" + tempCmdString + arg + "\"" + outp;
            }
            else {
          	  cmdToUse = tempCmdString + arg + outp;
            }
          } else { // no double quote around command part
            cmdToUse = tempCmdString + arg + outp;
          }
          this.logger.log("Executing command: " + commandNameToUse(commandName,originalArgs) + reportLongRunning, true);
          this.cp.run(cmdToUse, timeout,sectionN,isMQCmd); // use current section
          if (outp.length() > 0) {
            boolean status = deleteFileIfEmpty(errorFileName);
            if ( ! status ) {
              this.logger.log("Warning: couldn't delete file: " + errorFileName);
            }
          }
        } // end if no qm command local specification
      } else {
        this.logger.log("Skipping command: "+ tempCmdString );
        this.logger.log("env ( " + env + " ) does not match product type ( " + prodType + " )");
      } // end if
    } // end if
  } // end of command method

  @Override
  public void endElement(String namespaceURI, String sName, String qName)throws SAXException
  {
    if ( 0 == qName.compareToIgnoreCase(BODY)) {
      if (S_READY != this.State){
        throw new SAXException("ERROR: unexpected </BODY> tag");
      }
      this.State =S_ENDING;
    } else if (0 == qName.compareToIgnoreCase(COMMANDS)) {
      if( (S_COMMAND != this.State )){
        throw new SAXException("ERROR: unexpected <" + qName + "> tag");
      }
      this.logger.disableOverwriteState();
      this.State = S_READY;
    } else if (0 == qName.compareToIgnoreCase(COMMAND)) {
         // do nothing
    } else if (0 == qName.compareToIgnoreCase(FILES) ){
      if( (S_FILE != this.State )){
        throw new SAXException("ERROR: unexpected <" + qName + "> tag");
        }
      this.logger.disableOverwriteState();
      this.State = S_READY;
    } else if (0 == qName.compareToIgnoreCase(FILE)) {
       // do nothing
    } else {
      throw new SAXException("ERROR: unknown </" + qName + "> tag");
    } // end if

  }

  /**
   * Text between tags is ignored; every setting comes from attributes.
   */
  @Override
  public void characters(char[] buf, int offset, int len) throws SAXException
  {
    // do nothing
  }

  // getter to return the used sections
  public StringBuilder getSectionsUsed() { return this.sectionsUsed ; }

  /**
   * Delete the file if it is empty
   * @param fname  The name of the file to be deleted.
   **/
  public boolean deleteFileIfEmpty(String fname){
    boolean status = true;
    File fileToDelete = null ;
    // A null or empty name counts as success with nothing deleted. File.length() is also 0 for a
    // missing file, so a missing file leads to a delete attempt that returns false.
    if ( fname != null && fname.length () != 0 )  fileToDelete = new File(fname);
    // successful only if it exists
    if ( null != fileToDelete && 0 == fileToDelete.length() )
    {
       status =  fileToDelete.delete();
    }
    return status;
  }
}
