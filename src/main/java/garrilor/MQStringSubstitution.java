package garrilor;

/**
 * Replaces MQ, WLP and queue manager tokens in a line with the real directories and names.
 */
public class MQStringSubstitution extends StringSubstitution
{
    public static final String SHORT_COPYRIGHT_STRING = "(c) Copyright IBM Corporation 2010, 2016";
    public static final String SCCSID = "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/MQStringSubstitution.java";
    public static final String LONG_COPYRIGHT_STRING =
        "Licensed Materials - Property of IBM " +
        "63H9336 " +
        "(c) Copyright IBM Corp. 2010, 2016. " +
        "All Rights Reserved. " +
        "US Government Users Restricted Rights - " +
        "Use, duplication or disclosure restricted " +
        "by GSA ADP Schedule Contract with IBM Corp.";

    // Queue manager tokens
    private static String qm = "QM::";
    private static String sqm = "SQM::";
    private static String qml = "QML::";
    private static String qmd = "QMD::";
    private static String qme = "QME::";
    private static String qms = "QMS::";

    // MQ installation and WLP tokens
    private static String mq = "MQ::";
    private static String mql = "MQL::";
    private static String mqd = "MQD::";
    private static String mqbin = "MQBIN::";
    private static String mqi = "MQI::";
    private static String wlp = "WLP::";
    private static String wlpd = "WLPD::";

    private String mqInstall = "";
    private String mqData = "";
    private String mqBin = "";
    private String wlpInstall = "";
    private String wlpData = "";

    public MQStringSubstitution(Registry reg)
    {
        super(reg);
        getMQDirs();
    }

    /** Reads the MQ and WLP directories from the registry.
     */
    private void getMQDirs()
    {
        // Read once at construction, so later registry changes are not seen by this instance.
        mqInstall = reg.getInstall_directory();
        mqData = reg.getMqDirectory();
        mqBin = reg.getExe_directory();
        wlpInstall = reg.getWlpDirectory();
        wlpData = reg.getWlpDataDirectory();
    }

    public String processLine(String line, QM qm)
    {
        // Empty lines return before any check, so an unset MQ_INSTALLATION_NAME is only found on a
        // non-empty line.
        if (line.equalsIgnoreCase("")) {
            return line;
        }
        logger.log("MQStringSub", "Old Line: " + line);

        // replace using one of the MQ:: tokens the actual MQ install, data and bin dirs
        line = replace(line, mq, mqInstall);
        line = replace(line, mqd, mqData);
        line = replace(line, mqbin, mqBin);

        // get the current MQ installation name from the environment

        String mqInstallationName;

        mqInstallationName = System.getenv("MQ_INSTALLATION_NAME");

        // A missing MQ_INSTALLATION_NAME ends the whole process with status 1 instead of returning
        // to the caller.
        if (mqInstallationName == null) {
            logger.log("Environment variable MQ_INSTALLATION_NAME has not been set.");
            logger.log("The crtmqenv command has failed to set MQ_INSTALLATION_NAME in the runmqras.sh / runmqras.bat script.");
            System.out.println("Exiting - can't continue with a NULL MQ_INSTALLATION_NAME environment variable");

            System.exit(1);
        }
        // replace using the MQ_INSTALLATION_NAME token  e.g MQI::
        line = replace(line, mqi, mqInstallationName);

        // replace using one of the WLP tokens the actual wlp install and data dirs
        line = replace(line, wlp, wlpInstall);
        line = replace(line, wlpd, wlpData);

        // Without a queue manager the QM tokens are left in the line.
        if (qm != null) {
            String qmName = qm.getName();
            qmName = makeNameSafe(qmName);
            String qmNameMangled = qm.getMangledName();
            qmNameMangled = makeOutputSafe(qmNameMangled);
            // replace using one of the QM:: tokens
            line = replace(line, sqm, qmNameMangled);
            line = replace(line, qml, qm.getLogpath());
            line = replace(line, qmd, qm.getDataPath());
            line = replace(line, qme, qm.getEphemPrefix());
            line = replace(line, qms, qm.getSocketsPrefix());
            // The parameter qm hides the static token field, so the field is named through the
            // class.
            line = replace(line, MQStringSubstitution.qm, qmName);
        }



        logger.log("MQStringSub", "New Line: " + line);

        return line;
    }

    /**
     * Determine whether command s would run an MQ program or not by checking whether the command
     * string contains the location of the executables.
     */
    public boolean isMqProgram(String s)
    {
        // A plain substring test: any command that mentions the install or bin directory anywhere
        // counts as an MQ program.
        return (s.contains(mqInstall) || s.contains(mqBin));
    }
}
