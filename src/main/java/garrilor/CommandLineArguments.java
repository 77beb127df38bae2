/*
 * Collects command-line options one name/value pair at a time through add; check then validates
 * them, fills defaults from system properties and derives the final zip file path, after which the
 * getters serve the settled values. add only records and normalises values: section lists are
 * merged, and PMR and case numbers become zip file names. check applies the cross-option rules and
 * the file system checks, so it must run after every add. Problems surface as an Exception whose
 * message is usually logged first.
 */
package garrilor;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CommandLineArguments {
	private Logger logger;
	static final String copyright_notice = "Licensed Materials - Property of IBM 5724-H72, 5655-R36, 5724-L26, 5655-L82"
			+ "                (c) Copyright IBM Corp. 2008, 2011 All Rights Reserved."
			+ " US Government Users Restricted Rights - Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	public static final String SCCSID = "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/CommandLineArguments.java";
	/**
	 * SimpleDateFormat pattern for the minute-resolution stamp placed in generated zip names.
	 */
	public static final String CURRENT_DATE_TIME_STAMP = "yyyyMMddHHmm";
	private String inputFile;
	// Optional additional input file supplied by the user
	private String customInputFile = null;
	private String zipFile;
	private String workDirectory;
	private String section = "";
	private String timeout;
	/**
	 * Stays 10 unless a -timeout value parses; 0 means no limit.
	 */
	private int timeout_value = 10;
	private boolean timeoutOverridden = false;
	private String pmrNo;
	private String caseNo;
	private String outputDir;
	private CommaSeparatedList qmList = null;
	private boolean noQmData = false;
	private boolean demoMode = false;
	private boolean verboseMode = false;
	/**
	 * Set from section values: nodefault clears processDefaultSections and all sets
	 * processAllSections, and neither flag is ever reset.
	 */
	private boolean processDefaultSections = true;
	private boolean processAllSections = false;
	private boolean toFtp = false;
	private boolean isCustom = false;
	private String ftpServer;
	private String ftpUsername;
	private String ftpPassword;
	private String ftpDirectory;

	public CommandLineArguments(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Escapes the five XML special characters as entities and writes NUL as the two characters
	 * backslash and zero; for example, a<b&c becomes a&lt;b&amp;c.
	 */
	private String xmlEncode(String stringToEncode) {
		StringBuffer encoded = new StringBuffer();
		for (int index = 0; index < stringToEncode.length(); index++) {
			char character = stringToEncode.charAt(index);
			switch (character) {
			case '\0':
				// Null, not required for xml.
				encoded.append("\\0");
				break;
			case '"':
				encoded.append("&quot;");
				break;
			case '\'':
				encoded.append("&apos;");
				break;
			case '<':
				encoded.append("&lt;");
				break;
			case '>':
				encoded.append("&gt;");
				break;
			case '&':
				encoded.append("&amp;");
				break;
			default:
				encoded.append(character);
				break;
			}
		}
		return encoded.toString();
	}

	/**
	 * Option names match case-insensitively. Flag options such as demo, v and noqmdata ignore the
	 * value, and an unknown name throws with both the name and the value in the message.
	 */
	public void add(String parameterName, String parameterValue)
			throws Exception {
		if ("inputfile".equalsIgnoreCase(parameterName)) {
			logger.log("inputfile - " + parameterValue);
			inputFile = parameterValue;
		} else if ("zipfile".equalsIgnoreCase(parameterName)) {
			zipFile = parameterValue;
			logger.log("zipfile - " + parameterValue);
		} else if ("demo".equalsIgnoreCase(parameterName)) {
			demoMode = true;
			logger.log("running in demonstration mode");
		} else if ("workdirectory".equalsIgnoreCase(parameterName)) {
			workDirectory = parameterValue;
			logger.log("workdirectory - " + parameterValue);
		} else if ("section".equalsIgnoreCase(parameterName)) {
			// Repeated section options accumulate rather than replace; see checkSectionString.
			section = checkSectionString(parameterValue, section);
			logger.log("section - " + section);
		} else if ("timeout".equalsIgnoreCase(parameterName)) {
			timeout = parameterValue;
			logger.log("timeout - " + parameterValue);
		} else if ("v".equalsIgnoreCase(parameterName)) {
			verboseMode = true;
			logger.setVerboseMode();
		} else if ("pmrno".equalsIgnoreCase(parameterName)) {
			// Stores the derived zip file name, not the raw PMR text; check later prefixes it with
			// the output directory.
			pmrNo = checkPMRValue(parameterValue);
			logger.log("pmrno - " + parameterValue);
		} else if ("caseno".equalsIgnoreCase(parameterName)) {
			caseNo = checkCaseValue(parameterValue);
			logger.log("caseno - " + parameterValue);
		} else if ("outputdir".equalsIgnoreCase(parameterName)) {
			outputDir = parameterValue;
			logger.log("outputdir - " + parameterValue);
		} else if ("customInput".equalsIgnoreCase(parameterName)) {
			customInputFile = parameterValue;
			logger.log("customInput - " + parameterValue);
		} else if ("qmlist".equalsIgnoreCase(parameterName)) {
			qmList = new CommaSeparatedList(parameterValue);
			logger.log("qmList - " + parameterValue);
		} else if ("noqmdata".equalsIgnoreCase(parameterName)) {
			noQmData = true;
			logger.log("queue manager data will be ommitted");
		} else if ("ftp".equalsIgnoreCase(parameterName)) {
			toFtp = true;
			// Only a value of custom marks the FTP target as custom; check rejects any other value
			// later.
			if (parameterValue.equalsIgnoreCase("custom"))
				isCustom = true;
			logger.log("ftp - " + toFtp);
		} else if ("ftpserver".equalsIgnoreCase(parameterName)) {
			ftpServer = parameterValue;
			logger.log("FTP Server -" + ftpServer);
		} else if ("ftpusername".equalsIgnoreCase(parameterName)) {
			ftpUsername = parameterValue;
			logger.log("FTP username- " + ftpUsername);
		} else if ("ftppassword".equalsIgnoreCase(parameterName)) {
			ftpPassword = parameterValue;
			// Logs only that a password was given, never its value.
			logger.log("FTP password has changed from default to password provided by user");
		} else if ("ftpdirectory".equalsIgnoreCase(parameterName)) {
			ftpDirectory = parameterValue;
			logger.log("FTP Directory- " + ftpDirectory);
		} else {
			throw new Exception("Unexpected commandLine argument: ["
					+ parameterName + " = \"" + parameterValue + "\"]");
		}
	}

	/**
	 * Steps run in a fixed order: input file, custom input, work directory, output directory,
	 * conflicting options, zip path, FTP, queue manager options, then timeout. The output
	 * directory defaults to the already resolved work directory, so that step has to follow it,
	 * and the zip path is built from the resolved output directory.
	 */
	public void check() throws Exception {
		boolean okay = true;
		String timeoutMessage = "";
		logger.log("Checking supplied paths");
		if ((inputFile == null) || (inputFile.length() < 1)) {
			// Falls back to the defaultRasInput system property; an empty property counts as
			// missing.
			inputFile = System.getProperty("defaultRasInput");
			if ((inputFile == null) || (inputFile.length() < 1)) {
				String errorMsg = "inputFile not specified and no default path available to use";
				logger.log(errorMsg);
				throw new Exception(errorMsg);
			} else {
				checkIsValidFile(inputFile);
				logger.log("Using default Input path: " + inputFile, true,
						false);
			}
		} else {
			checkIsValidFile(inputFile);
			logger.log("Using Input file: " + inputFile, true, false);
		}
		if ((customInputFile == null) || (customInputFile.length() < 1)) {
			logger.log("No Custom Input file supplied");
		} else {
			checkIsValidFile(customInputFile);
			logger.log("Also using Custom Input file: " + customInputFile, true);
		}
		if ((workDirectory == null) || (workDirectory.length() < 1)) {
			workDirectory = System.getProperty("defaultRasWork");
			if ((workDirectory == null) || (workDirectory.length() < 1)) {
				String errorMsg = "workDirectory not specified and no default path available to use";
				logger.log(errorMsg);
				throw new Exception(errorMsg);
			} else {
				// Work directories go through ZipFolder.validateTempDir rather than
				// checkIsValidDir.
				ZipFolder.validateTempDir(workDirectory);
				logger.log("Using default Work path: " + workDirectory, true,
						false);
			}
		} else {
			ZipFolder.validateTempDir(workDirectory);
			logger.log("Using Work path: " + workDirectory, true, false);
		}
		if ((outputDir == null) || (outputDir.length() < 1)) {
			outputDir = workDirectory;
			logger.log("Using default output path: " + outputDir, true, false);
		} else {
			checkIsValidDir(outputDir);
			logger.log("Using output path: " + outputDir, true, false);
		}
		// zipfile, pmrno and caseno are mutually exclusive; each pair is checked separately so the
		// message names the clashing pair.
		if ((zipFile != null) && (pmrNo != null)) {
			String errorMsg = "Argument error: At most one of -zipfile or -pmrno may be supplied";
			logger.log(errorMsg);
			throw new Exception(errorMsg);
		}
		// Check on Case Number
		if (zipFile != null && caseNo != null) {
			String errorMsg = "Argument error: At most one of -zipfile or -caseno may be supplied";
			logger.log(errorMsg);
			throw new Exception(errorMsg);

		}
		// Check that if both the case and pmr number were given then reject the
		// job.
		if ((pmrNo != null) && (caseNo != null)) {
			String errorMsg = "Argument error: At most one of -pmrno or -caseno may be supplied";
			logger.log(errorMsg);
			throw new Exception(errorMsg);

		}

		// pmrNo and caseNo already end in .runmqras_<stamp>.zip, so only the output directory is
		// prepended.
		if (pmrNo != null) {
			zipFile = outputDir + File.separator + pmrNo;
			logger.log("Using Zip File path: " + zipFile, true, false);
		} else if (caseNo != null) {
			zipFile = outputDir + File.separator + caseNo;
			logger.log("Using Zip File path: " + zipFile, true, false);
		} else {
			if (zipFile != null && zipFile.length() >= 1) {
				// A bare name such as out.zip is placed in the output directory; a value
				// containing the platform separator is used as given.
				if (zipFile.indexOf(File.separator) == -1) {
					logger.log("Zipfile: " + zipFile
							+ " doesnt contain a file path");
					zipFile = outputDir + File.separator + zipFile;
				} else {
					logger.log("Zipfile: " + zipFile
							+ " determined as containing a file path.");
				}
			} else {
				// With no name given, the file becomes outputDir/runmqras_<yyyyMMddHHmm>.zip.
				Calendar calendar = Calendar.getInstance();
				DateFormat fmt = new SimpleDateFormat(CURRENT_DATE_TIME_STAMP);
				String nowString = fmt.format(calendar.getTime());
				zipFile = "runmqras_" + nowString + ".zip";
				zipFile = zipFile.trim();
				zipFile = outputDir + File.separator + zipFile;
			}
			logger.log("Using Zip File path: " + zipFile, true, false);
		}
		if (isToFtp() == true) {
			// Only the custom FTP mode is accepted; otherwise the flag is cleared before throwing.
			if (!isCustom) {
				setToFtp(false);
				String errorMsg = "The FTP IBM option will no longer work as the IBM FTP servers have been disabled";
				logger.log(errorMsg);
				throw new Exception(errorMsg);
			}
		}
		// noqmdata and qmlist cannot be combined, since getSuppliedQMList would replace the
		// supplied list.
		if (noQmData == true && qmList != null) {
			String errorMsg = "Argument error: At most one of -noqmdata or -qmlist may be supplied";
			logger.log(errorMsg);
			throw new Exception(errorMsg);
		}
		// check timeout parameters
		if (timeout != null) {
			try {
				// If parsing fails, timeout_value keeps its earlier value and okay becomes false,
				// so the exception below carries the parser's message. For example, -timeout 3601
				// parses but fails the range test, while -timeout 0 is accepted and logged as
				// indefinite.
				timeout_value = Integer.parseInt(timeout);
				timeoutOverridden = true;
			} catch (Exception err) {
				okay = false;
				timeoutMessage = err.getMessage();
			}
			if (timeout_value == 0) {
				logger.log(
						"User has chosen to have an indefinite timeout value",
						true);
			} else if ((timeout_value < 0) || (timeout_value > 3600)) {
				timeoutMessage = "value outside of range 0::3600";
				okay = false;
			}
			if (!okay) {
				throw new Exception("invalid timeout value: " + timeoutMessage);
			}
		}
	}

	/**
	 * Commas and dots both act as separators, so 12345,678,901 and 12345.678.901 are both accepted
	 * and become 12345.678.901.runmqras_<stamp>.zip. The result always uses dots, and the test
	 * checks that the part lengths are 5, 3 and 3.
	 */
	private String checkPMRValue(String potentialPMRValue) throws Exception {
		String returnValue = potentialPMRValue;
		String replaceValue = returnValue.replaceAll(",", ".");
		String[] pmrNo = replaceValue.split("\\.");
		// Accepted pmrNo should be of the form nnnnn,xxx,nnn
		if (pmrNo.length == 3 && pmrNo[0].length() == 5
				&& pmrNo[1].length() == 3 && pmrNo[2].length() == 3) {

			Calendar calendar = Calendar.getInstance();
			DateFormat fmt = new SimpleDateFormat(CURRENT_DATE_TIME_STAMP);
			String nowString = fmt.format(calendar.getTime());

			replaceValue = replaceValue + ".runmqras_" + nowString + ".zip";
			replaceValue = replaceValue.trim();

			returnValue = replaceValue;
		} else
			throw new Exception(
					"Argument error: Invalid PMR number pattern supplied. Expected format is 'nnnnn,xxx,nnn' , where n is a numeric digit");

		return returnValue;

	}

	/**
	 * The lookbehind/lookahead split cuts between a non-digit and the digit after it, so
	 * TS012345678 gives TS and 012345678 (lengths 2 and 9) and is accepted as
	 * TS012345678.runmqras_<stamp>.zip. Text with several letter-to-digit changes gives more than
	 * two parts and is rejected.
	 */
	private String checkCaseValue(String potentialCaseValue) throws Exception {
		String returnValue = potentialCaseValue;
		String[] caseNo = potentialCaseValue
				.split("(?<=\\D)(?=\\d)");
		// Accepted caseNo should be of the form = XXnnnnnnnnn
		if (caseNo.length == 2 && caseNo[0].length() == 2
				&& caseNo[1].length() == 9) {

			Calendar calendar = Calendar.getInstance();
			DateFormat fmt = new SimpleDateFormat(CURRENT_DATE_TIME_STAMP);
			String nowString = fmt.format(calendar.getTime());

			potentialCaseValue = potentialCaseValue + ".runmqras_" + nowString
					+ ".zip";
			potentialCaseValue = potentialCaseValue.trim();

			returnValue = potentialCaseValue;
		} else
			throw new Exception(
					"Argument error: Invalid case number pattern supplied. Expected format is 'XXnnnnnnnnn', where X is an alphabetic character, and n is a numeric digit");

		return returnValue;

	}

	/**
	 * A missing path and a path that is not a plain file, such as a directory, produce different
	 * messages; both are logged and thrown.
	 */
	private void checkIsValidFile(String fileToCheck) throws Exception {
		boolean ok = true;
		String message = "*** File: '" + fileToCheck;
		File file = new File(fileToCheck);
		if (!file.exists()) {
			ok = false;
			message += "' doesnt exist! ***";
		} else if (!file.isFile()) {
			ok = false;
			message += "' is not a valid File! ***";
		}
		if (!ok) {
			logger.log(message);
			throw new Exception(message);
		}
	}

	/**
	 * Same pattern as checkIsValidFile, but it requires a directory.
	 */
	private void checkIsValidDir(String dirToCheck) throws Exception {
		boolean ok = true;
		String message = "*** Dir: '" + dirToCheck;
		File file = new File(dirToCheck);
		if (!file.exists()) {
			ok = false;
			message += "' doesnt exist! ***";
		} else if (!file.isDirectory()) {
			ok = false;
			message += "' is not a valid Directory! ***";
		}
		if (!ok) {
			logger.log(message);
			throw new Exception(message);
		}
	}

	private String checkSectionString(String sectionString,
			String suppliedSection) {
		// Firstly we need to determine if 'All' or 'NoDefault' was supplied in
		// csv list
		// Couple of initial variable declarations.
		String returnString = suppliedSection;
		String lowerCaseTest = sectionString.toLowerCase();
		// Wrapping the lower-cased list in commas lets ",all," match all only as a whole item,
		// including when it is first or last: trace,all matches, allx does not.
		String modifiedLowerTest = "," + lowerCaseTest + ",";

		if (modifiedLowerTest.indexOf(",all,") != -1) {
			processAllSections = true;
		}

		if (modifiedLowerTest.indexOf(",nodefault,") != -1) {
			processDefaultSections = false;
		}

		// Value of the 'section' on the command line
		// if its already set, then append the latest value
		// Defined on the command line by 'section'(lowercase)

		if (suppliedSection.equals("")) {
			returnString = lowerCaseTest;
		} else {
			returnString = suppliedSection + "," + lowerCaseTest;
		}

		return returnString;
	}

	// Accessors required for commandLine
	public String getWorkDirectory() {
		return workDirectory;
	}

	public String getSection() {
		return section;
	}

	public int getTimeout() {
		return timeout_value;
	}

	public boolean isTimeoutOverridden() {
		return timeoutOverridden;
	}

	public boolean getDemoMode() {
		return demoMode;
	}

	public boolean isVerboseMode() {
		return verboseMode;
	}

	public String getZipFile() {
		return zipFile;
	}

	public boolean isToFtp() {
		return toFtp;
	}

	public void setToFtp(boolean fTPDeactivatedStatus) {
		this.toFtp = fTPDeactivatedStatus;
	}

	public String getInputFile() {
		return inputFile;
	}

	/* this method returns the output directory */
	public String getOutputDir() {
		return outputDir;
	}

	public String getCustomInputFile() {
		return customInputFile;
	}

	/**
	 * True even for an empty string, since only null counts as not supplied.
	 */
	public boolean getCustomInputSupplied() {
		if (customInputFile != null)
			return true;
		else
			return false;
	}

	/**
	 * With noqmdata set, qmList is replaced by a list built from empty text, so callers get a list
	 * object rather than the -qmlist value or null.
	 */
	public CommaSeparatedList getSuppliedQMList() {
		if (noQmData) {
			qmList = new CommaSeparatedList("");
		}
		return qmList;
	}

	public boolean processDefaultSections() {
		return processDefaultSections;
	}

	public boolean processAllSections() {
		return processAllSections;
	}

	public boolean isCustom() {
		return isCustom;
	}

	public void setCustom(boolean isCustom) {
		this.isCustom = isCustom;
	}

	public String getFtpServer() {
		return ftpServer;
	}

	public void setFtpServer(String ftpServer) {
		this.ftpServer = ftpServer;
	}

	public String getFtpUsername() {
		return ftpUsername;
	}

	public void setFtpUsername(String ftpUsername) {
		this.ftpUsername = ftpUsername;
	}

	public String getFtpPassword() {
		return ftpPassword;
	}

	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}

	public String getFtpDirectory() {
		return ftpDirectory;
	}

	public void setFtpDirectory(String ftpDirectory) {
		this.ftpDirectory = ftpDirectory;
	}

}
