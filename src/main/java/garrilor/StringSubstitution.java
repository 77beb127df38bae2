/*
 * Rewrites strings for command lines and output names. processArgLine swaps the "WorkDir::" and
 * "ZIP::" placeholders for real values. makeOutputSafe replaces '/', '%' and '&' with underscores.
 * makeNameSafe escapes those same characters using the escape character for the platform the
 * Registry reports.
 */
package garrilor;

public class StringSubstitution {
	public static final String SCCSID =
	    "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/StringSubstitution.java";

	private static String wdir = "WorkDir::";
	private static String zip = "ZIP::";

	protected Registry reg;
	protected Logger logger;

	public StringSubstitution(Registry r) {
		this.reg = r;
		this.logger = Logger.getInstanceOf();
	}

	public String processArgLine(String input,
	                             String workDir,
	                             String zipName) {
		String working = replace(input, wdir, workDir);
		working = replace(working, zip, zipName);
		return working;
	}

	protected String replace(String in, String from, String to) {
		String returnValue = in;

		// Repeats until no occurrence remains, so the result never contains from.
		while (returnValue.indexOf(from) != -1) {
			returnValue = returnValue.replace(from, to);
		}

		return returnValue;
	}

	private boolean isUnsafeChar(char c) {
		boolean retVal = false;

		if ("/%&".indexOf(c) != -1) {
			retVal = true;
		}
		return retVal;
	}

	public String makeOutputSafe(String in) {
		String retVal = "";
		char[] inChars = in.toCharArray();

		for (int i = 0; i < inChars.length; i++) {
			if (isUnsafeChar(inChars[i])) {
				// For example "a/b%c" becomes "a_b_c".
				retVal += "_";
			}
			else {
				retVal += inChars[i];
			}
		}
		logger.log("Output string: '" + in + "'. Returned output string: '"
		           + retVal + "'");

		return retVal;
	}

	public String makeNameSafe(String in) {
		String retVal = "";
		char[] inChars = in.toCharArray();

		for (int i = 0; i < inChars.length; i++) {
			if (isUnsafeChar(inChars[i])) {
				// Windows shells escape with '^' and others with a backslash, so "a&b" becomes
				// "a^&b" or "a\&b".
				if (reg.isWindows()) {
					retVal += "^" + inChars[i];
				}
				else {
					retVal += "\\" + inChars[i];
				}
			}
			else {
				retVal += inChars[i];
			}
		}
		logger.log("Name string: '" + in + "'. Returned name string: '"
		           + retVal + "'");

		return retVal;
	}
}
