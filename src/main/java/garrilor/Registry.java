/*
 * Works out where the messaging product is installed, where its data and error directories are,
 * which version it is and which queue managers exist. It then narrows the queue manager list to
 * the names the user supplied. The constructor does all of this work. It copies values from CS
 * when that reports ok. Otherwise it finds the install directory from where this class was loaded,
 * reads registry exports on Windows or a data path elsewhere, and parses mqs.ini. It then picks
 * the product type, builds the web server directories and calls sortQMList last.
 */
package garrilor;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Registry {
	public static final String SCCSID =
	    "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/Registry.java";
	public static final String LONG_COPYRIGHT_STRING =
	    "Licensed Materials - Property of IBM 63H9336 (c) Copyright IBM Corp. 2005, 2017. All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * Appended to mq_directory to form error_directory. It is public and not final, so a change
	 * only takes effect for Registry objects built after it.
	 */
	public static String ERROR_DIR = File.separator + "errors";
	private final static String OS400_PATH = "/QIBM/UserData/mqm/mqs.ini";

	private boolean isWindows = false;

	// Set when running on HP NonStop
	private boolean isHPNS = false;

	private String install_directory;
	private String unix_style_install_directory;
	private String mq_directory = null;
	private String mq_ver;
	private String exe_directory;
	private String error_directory;
	private List<QM> qm_list;
	/**
	 * Static and rewritten by every constructor call, so the last Registry built decides its
	 * value.
	 */
	public static String OS_NAME;
	/**
	 * Used as a regular expression in replaceAll, so on Windows it holds an escaped backslash that
	 * matches one backslash.
	 */
	public static String SEPARATOR = "/";
	public final static String PRODUCT_TYPE_MQ = "mq";
	public final static String PRODUCT_TYPE_MQAPPLIANCE = "mqappliance";
	public final static String PRODUCT_TYPE_RDQM = "rdqm";
	private String prodType;

	// Locations for the WebSphere Liberty install and server data
	private String wlp_directory = null;
	private String wlp_data_directory = null;

	private static final String MQ_INSTALLATION_NAME_PROPERTY = "MQ_INSTALLATION_NAME";
	private static final String DEFAULT_MQ_INSTALLATION_NAME = "Installation1";

	private boolean demoMode;

	private Logger logger;

	/**
	 * Null when the user gave no -qmlist; sortQMList then keeps every queue manager found.
	 */
	private CommaSeparatedList suppliedQMList;

	public static final String EXC_MSG_MISSING_QM = "Missing QM found in -qmlist";

	public Registry(ZipFolder folder,
	                CommandLineArguments cla) throws Exception {
		// The timeout only bounds the reg EXPORT commands on the Windows fallback path.
		int timeout = cla.getTimeout();

		this.logger = Logger.getInstanceOf();

		OS_NAME = System.getProperty("os.name");
		if (!logger.isMQAppliance()) {
			logger.log("", "running on " + OS_NAME);
		}
		this.suppliedQMList = cla.getSuppliedQMList();
		this.demoMode = cla.getDemoMode();
		// Windows and Mac names are folded to a single value each so later comparisons can use one
		// string. NONSTOP_KERNEL keeps its name and only sets isHPNS.
		if (OS_NAME.startsWith("Windows")) {
			SEPARATOR = "\\\\";
			OS_NAME = "Windows";
			isWindows = true;
		}
		else {
			if (OS_NAME.equals("NONSTOP_KERNEL")) {
				isHPNS = true;
			}
			else if (OS_NAME.startsWith("Mac ")) {
				OS_NAME = "MacOS";
			}
		}
		if (!logger.isMQAppliance()) {
			logger.log("Running on " + OS_NAME, true);
		}

		CS commonServices = new CS();
		if (commonServices.isOk()) {
			logger.log("Using commonservices");
			mq_directory = commonServices.getMq_directory();
			mq_ver = commonServices.getMq_ver();
			exe_directory = commonServices.getExe_directory();
			install_directory = commonServices.getInstall_directory();
			// For example "C:\Program Files\X" becomes "C:/Program%20Files/X". Off Windows,
			// SEPARATOR is "/", so only spaces change.
			unix_style_install_directory =
			    install_directory.replaceAll(SEPARATOR, "/").replaceAll(" ",
			                                                            "%20");
			qm_list = commonServices.getQm_list();
			error_directory = mq_directory + ERROR_DIR;
		}
		else {
			logger.log("error from commonservices: "
			           + commonServices.getError());
			String file_name = "";
			if (0 == OS_NAME.compareToIgnoreCase("OS/400")) {
				// OS400
				file_name = OS400_PATH;
				unix_style_install_directory = "/QIBM/ProdData/mqm";
				install_directory = "/QIBM/ProdData/mqm";
				exe_directory = "/QSYS.LIB/QMQM.LIB";
				mq_directory = "/QIBM/UserData/mqm";
			}
			else {
				// Try to determine the location of the currently running
				// collector

				File location = null;
				// The class file's resource path, "garrilor/Registry.class", lets the class loader
				// report the jar or directory this code was loaded from.
				String mainClass =
				    Registry.class.getName().replace('.', '/') + ".class";
				ClassLoader classLoader = Registry.class.getClassLoader();

				if (classLoader == null) {
					logger.log("Cannot load class loader");
				}
				else {
					URL resource = classLoader.getResource(mainClass);
					if (resource != null) {
						try {
							// For a class inside a jar the URI is not hierarchical, so new File
							// throws. The fallback path then keeps a "file:" prefix and a "!/..."
							// suffix, which the steps below strip or cut off.
							location = new File(resource.toURI());
						}
						catch (Exception ex) {
							location = new File(resource.getPath());
						}
					}
				}

				if (location != null) {
					String fileString =
					    URLDecoder.decode(location.toString(), "UTF-8");

					logger.log("Filestring for class: '" + fileString + "'");
					String uri = fileString.replace("file:\\", "");
					uri = uri.replace("file:", "");
					// Since running from jar - fetch the installation path
					int jarEnd =
					    uri.indexOf("com.ibm.mq.tools.ras.jar");
					// The install directory is taken as two levels above the folder holding the
					// jar: ".../java/lib/" gives ".../java/lib/../..", which canonicalises to the
					// install root. If the jar name is absent, install_directory stays null and
					// the defaults below apply.
					if (jarEnd > -1) {
						fileString = uri.substring(0, jarEnd) + ".." + File.separator + ".."; // move
																							  // up
																							  // two
																							  // levels
						logger.log("Filestring for install directory: '"
						           + fileString + "'");
						install_directory = new File(fileString).getCanonicalPath();
						unix_style_install_directory =
						    new File(fileString).getCanonicalPath().replaceAll(SEPARATOR,
						                                                       "/").replaceAll(" ",
						                                                                       "%20");
						exe_directory = install_directory + File.separator + "bin";
					}
				}

				if (install_directory == null) {
					logger.log("Unable to obtain current location - using defaults");
					if (isWindows) {
						install_directory = "C:\\Program Files\\IBM\\MQ";
						unix_style_install_directory =
						    "C:/Program%20Files/IBM/MQ";
					}
					else {
						// AIX defaults to /usr/mqm; every other non-Windows system defaults to
						// /opt/mqm.
						if (0 != OS_NAME.compareToIgnoreCase("AIX")) {
							unix_style_install_directory = "/opt/mqm";
							install_directory = "/opt/mqm";
						}
						else {
							unix_style_install_directory = "/usr/mqm";
							install_directory = "/usr/mqm";
						}
					}
					exe_directory = install_directory + File.separator + "bin";
				}
				// Both registry exports are written into the output folder. If an export fails and
				// its file is missing, reading that key is skipped rather than failing.
				if (isWindows) {
					// On Windows, get the location and the list of qms
					// from the registry keys
					String regPathFile = folder.toString() + File.separator + "reg.out";
					String regPath =
					    "HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\WebSphere MQ";
					String exportCommand =
					    "reg EXPORT \"" + regPath + "\" \"" + regPathFile
					        + "\"";
					CommandProcessor processor =
					    new CommandProcessor(folder, false, OS_NAME, logger, null);
					processor.run(exportCommand, timeout, false);

					WinRegistry registryReader = null;

					if (new File(regPathFile).exists()) {
						registryReader =
						    new WinRegistry(regPathFile, regPath, logger);
						mq_directory = registryReader.getWork_path();
					}
					// There might be a second set of registry keys
					String regPathFileMQS = folder.toString()
					                        + File.separator + "oldreg.out";
					String regPathMQS =
					    "HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\MQSeries";
					processor.run("reg EXPORT \"" + regPathMQS + "\" \""
					              + regPathFileMQS + "\"", timeout, false);
					// The queue manager list comes only from this second key. The work path from
					// the first key takes precedence, and this one fills it only when it is empty.
					registryReader =
					    new WinRegistry(regPathFileMQS, regPathMQS, logger);
					if (new File(regPathFileMQS).exists()) {
						qm_list = registryReader.getQueueManagers();
						// The working path should already have been
						// set if it exists in the first set of registry
						// keys
						if (mq_directory == null
						    || mq_directory.equals("")) // Double
						                                // check
						{
							mq_directory = registryReader.getWork_path();
						}
					}
				}
				else {
					// On unix platforms, the ini file required later
					// should not be in the install directory but in the
					// work path
					if (isHPNS) {
						// If installed under "<root>/opt/mqm", data is taken from
						// "<root>/var/mqm". For example "/home/x/opt/mqm" climbs to "/home/x" and
						// gives "/home/x/var/mqm"; otherwise rootHome stays empty and the result
						// is "/var/mqm".
						String rootHome = "";
						File installDirectoryAsFile =
						    new File(install_directory);
						if (install_directory.endsWith("/opt/mqm")) {
							rootHome =
							    installDirectoryAsFile.getParentFile().getParent();
						}
						mq_directory = rootHome + "/var/mqm";
					}
					else {
						String mqDataPath = System.getenv("MQ_DATA_PATH");
						if (mqDataPath != null) {
							logger.log("Taking MQ_DATA_PATH from environment "
							           + mqDataPath);
							mq_directory =
							    new File(mqDataPath).getCanonicalPath();
						}
						else {
							logger.log("MQ_DATA_PATH is not set, assuming default of /var/mqm");
							mq_directory = "/var/mqm";
						}
					}
				}
				file_name = mq_directory + File.separator + "mqs.ini";
			}

			// mqs.ini is only read when the registry gave no list. If the file is absent, qm_list
			// stays null.
			if (qm_list == null) {
				if (new File(file_name).exists()) {
					MqIniFile mqini = new MqIniFile(file_name, logger);
					qm_list = mqini.getQueueManagers();
				}
			}

			// The version is not determined on this path.
			mq_ver = "unknown";
			error_directory = mq_directory + ERROR_DIR;
		}

		// Identify as a MQ Appliance
		if (commonServices.isMQAppliance()) {
			prodType = PRODUCT_TYPE_MQAPPLIANCE;
		}
		else if (new File(exe_directory + File.separator + "rdqmadm").exists()) {
			// Likewise for the RDQM product
			prodType = PRODUCT_TYPE_RDQM;
		}
		else {
			// Otherwise, assume MQ
			prodType = PRODUCT_TYPE_MQ;
		}

		// getCanonicalPath resolves the ".." steps. On the appliance both directories sit one
		// level above the install directory. Otherwise the data directory is keyed by the
		// installation name from the system property, "Installation1" when it is unset.
		if (commonServices.isMQAppliance()) {
			// MQ Appliance adds an extra 'ibm' directory
			wlp_directory =
			    new File(install_directory + File.separator + ".." + File.separator
			             + "ibm" + File.separator + "wlp").getCanonicalPath();
			wlp_data_directory =
			    new File(install_directory + File.separator + ".." + File.separator
			             + "ibm" + File.separator + "wlp" + File.separator
			             + "usr").getCanonicalPath();
		}
		else {
			String installationName =
			    System.getProperty(MQ_INSTALLATION_NAME_PROPERTY,
			                       DEFAULT_MQ_INSTALLATION_NAME);
			wlp_directory =
			    new File(install_directory + File.separator + "web").getCanonicalPath();
			wlp_data_directory =
			    new File(mq_directory + File.separator + "web"
			             + File.separator + "installations" + File.separator
			             + installationName).getCanonicalPath();
		}

		logger.log("Summary");
		logger.log("-------");
		logger.log("MQ Version = " + mq_ver);
		logger.log("MQ Install Directory = " + install_directory);
		logger.log("MQ Exe Directory = " + exe_directory);
		logger.log("MQ General Directory = " + mq_directory);
		logger.log("MQ Product Type = " + prodType);

		logger.log("WLP Directory = " + wlp_directory);
		logger.log("WLP Data Directory = " + wlp_data_directory);

		// Must run after qm_list is final. It can throw, which aborts construction.
		sortQMList();

		if (qm_list != null) {
			for (QM qm : qm_list) {
				logger.log("Qm: " + qm.getName() + ", DataPath: "
				           + qm.getDataPath() + ", LogPath: " + qm.getLogpath()
				           + ", Installation: " + qm.getInstallationName()
				           + ", MangledName: " + qm.getMangledName()
				           + ", EphemeralPrefix: " + qm.getEphemPrefix()
				           + ", SocketsPrefix: " + qm.getSocketsPrefix());
			}
		}
	}

	public boolean isDemoMode() {
		return demoMode;
	}

	public boolean isWindows() {
		return isWindows;
	}

	public String getProdType() {
		return prodType;
	}

	public String getInstall_directory() {
		return install_directory;
	}

	public String getMq_ver() {
		return mq_ver;
	}

	public String getExe_directory() {
		return exe_directory;
	}

	public void setError_directory(String error_directory) {
		this.error_directory = error_directory;
	}

	public List<QM> getQM_list() {
		return qm_list;
	}

	public String getErrorDirectory() {
		return error_directory;
	}

	public String getMqDirectory() {
		return mq_directory;
	}

	public String getWlpDirectory() {
		return wlp_directory;
	}

	public String getWlpDataDirectory() {
		return wlp_data_directory;
	}

	/**
	 * With no supplied list, qm_list is left as found, possibly null. Otherwise only found queue
	 * managers whose names the supplied list contains are kept, in found order. It throws
	 * EXC_MSG_MISSING_QM if any non-empty supplied name was not found. For example, found A,B,C
	 * with supplied "C,A" gives [A, C], while supplied "A,D" throws.
	 */
	private void sortQMList() throws Exception {
		List<QM> ql = getQM_list();
		List<QM> returnList = new ArrayList<QM>();
		StringBuilder internalList = new StringBuilder();

		if (suppliedQMList == null) {
			logger.log("No QM list supplied by user.");
			returnList = ql;
		}
		else {
			if (ql == null) { // no queue managers were found
				ql = new ArrayList<QM>();
			}
			for (QM qm : ql) {
				String qmName = qm.getName();
				// Joins all found names with commas so that supplied names are checked with the
				// same CommaSeparatedList lookup used for filtering.
				internalList.append(internalList.length() == 0 ? qmName
				                                              : ("," + qmName));
				if (suppliedQMList.listContains(qmName)) {
					logger.log("Registry", "Adding QM: '" + qmName
					                       + "' to sorted list");
					returnList.add(qm);
				}
				else {
					logger.log("Registry", "Removing QM: '" + qmName
					                       + "' from qm_list");
				}
			}

			// Verify that all the supplied QM names
			// exist on the system.
			CommaSeparatedList internalQMList =
			    new CommaSeparatedList(internalList.toString());
			Iterator<String> qmIter = this.suppliedQMList.iterator();
			while (qmIter.hasNext()) {
				String suppliedQM = qmIter.next();
				// Empty entries, such as from a trailing comma, are ignored rather than reported
				// as missing.
				if (suppliedQM.length() > 0
				    && !internalQMList.listContains(suppliedQM)) {
					logger.log("Registry",
					           "ERROR: A specified Queue Manager was not found: "
					               + suppliedQM,
					           true);
					throw new Exception(EXC_MSG_MISSING_QM);
				}
			}
		}
		this.qm_list = returnList;
	}
}
