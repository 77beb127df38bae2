/*
 * Gathers installation facts and a description of each queue manager once, inside the constructor,
 * and then exposes them through getters. The constructor initialises the common-services layer
 * with the default Trace. It then queries the version, the install, exec and data directories and
 * the appliance flag. Next it walks every queue manager name, reads its configuration keys, fills
 * in defaults for missing data and ephemeral paths, takes LogPath from its Log attributes and
 * stores one QM per name. Any Throwable ends the work early and is reported through isOk and
 * getError, so callers should check isOk before trusting the other getters.
 */
package garrilor;

import com.ibm.mq.commonservices.internal.trace.Trace;
import com.ibm.mq.commonservices.internal.utils.CommonServices;
import com.ibm.mq.commonservices.internal.utils.NativeCalls;
import com.ibm.mq.commonservices.internal.utils.QueryValue;
import com.ibm.mq.commonservices.internal.utils.QueueManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CS
{
	private boolean mq_appliance = false;
	/**
	 * General data directory; it also becomes the sockets prefix of any queue manager that has no
	 * EphemeralPrefix.
	 */
	private String mq_directory;
	private String mq_ver;
	private String exe_directory;
	private String install_directory;
	/**
	 * Stays empty on success; after a failure it holds the Throwable's message, which may itself
	 * be null.
	 */
	private String error_message = "";

	private boolean ok = true;
	static public final String SHORT_COPYRIGHT_STRING = "(c) Copyright IBM Corporation 2005, 2011";
	static public final String SCCSID = "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/CS.java";
	static public final String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of IBM 63H9336 "
			+ "(c) Copyright IBM Corp. 2005, 2017. "
			+ "All Rights Reserved. US Government Users Restricted Rights - "
			+ "Use, duplication or disclosure restricted by GSA ADP Schedule "
			+ "Contract with IBM Corp.";

	/**
	 * Null until the queue manager walk starts, so after an early failure getQm_list can return
	 * null or a partly filled list.
	 */
	private List<QM> qm_list;

	private Trace trace;

	protected Logger logger;
	
	private String QM_DIR = File.separator + "qmgrs";

	public CS()
	{
		logger = Logger.getInstanceOf();

        try
	    {
            trace = Trace.getDefault();
            // Must come before the QueryValue and QueueManager calls, which all take this trace;
            // it is paired with processTerminate at the end of the try block.
            CommonServices.processInitialize(trace, true);

            // Processing the query values
            mq_ver = QueryValue.queryVersionAsString(trace);
            install_directory = QueryValue.queryInstallDir(trace);
            exe_directory = QueryValue.queryExecDir(trace);

            mq_directory = QueryValue.queryGeneralDataLib(trace);
            mq_appliance = QueryValue.isMQAppliance(trace);

            // Processing the queue managers
            List queueManagerList = QueueManager.getListOfQueueManagers(trace);
            qm_list = new ArrayList<QM>();
            for (Iterator iterator = queueManagerList.iterator(); iterator.hasNext();)
            {
                String qmName = (String) iterator.next();
                logger.log("Processing QueueManager " + qmName);
                String qmDir = QueueManager.getQueueManagerKey(trace, qmName, "Directory");
                String qmPrefix = QueueManager.getQueueManagerKey(trace, qmName, "Prefix");
                String qmEphemPrefix = QueueManager.getQueueManagerKey(trace, qmName, "EphemeralPrefix");
                String qmInst = QueueManager.getQueueManagerKey(trace, qmName, "InstallationName");
                String qmDataPath = QueueManager.getQueueManagerKey(trace, qmName, "DataPath");
                String qmLog = "";
                String qmSocketsPrefix = "";

                // Checking if the datapath was specified, if not using the default based on prefix
                if ((qmDataPath == null) || (qmDataPath.equals("")))
                {
                    logger.log("No datapath value, using default prefixed based directory");
                    qmDataPath = qmPrefix + QM_DIR
                            + File.separator + qmDir;
                }

                // Checking if the qmEphemPrefix was specified
                if ((qmEphemPrefix == null) || (qmEphemPrefix.equals("")))
                {
                    logger.log("No qmEphemPrefix value, using default prefixed based directory");
                    qmEphemPrefix = qmPrefix;
                    qmSocketsPrefix=mq_directory;
                }
                else
                {
                    qmSocketsPrefix=qmEphemPrefix;
                }

                // Getting the qmgr LogPath from the queue manager's Log attributes
                String qmLogAttrs = NativeCalls.getAttrs(trace, qmName, "Log");
                String qmLogAttrsSplit[] = qmLogAttrs.split("\n");
                for (int qmLogAttrsIndex = 0; qmLogAttrsIndex < qmLogAttrsSplit.length; qmLogAttrsIndex++)
                {
                    if (qmLogAttrsSplit[qmLogAttrsIndex].equals("LogPath"))
                    {
                        qmLog = qmLogAttrsSplit[(qmLogAttrsIndex + 1)];
                        break;
                    }

                }
                logger.log("QM: '" + qmName + "'");
                logger.log("qmDataPath: '" + qmDataPath + "'");
                logger.log("qmDir: '" + qmDir + "'");
                logger.log("qmLog: '" + qmLog + "'");
                logger.log("qmInst: '" + qmInst + "'");
                logger.log("qmEphemPrefix: '" + qmEphemPrefix + "'");
                logger.log("qmSocketsPrefix: '" + qmSocketsPrefix + "'");

                QM qm = new QM(qmName, qmDataPath, qmDir, qmLog, qmInst,
                        qmEphemPrefix, qmSocketsPrefix);

                qm_list.add(qm);
            }
            CommonServices.processTerminate(trace);
	    }
	    catch(Throwable e)
	    {
	        error_message = e.getMessage();
	        ok = false;
	    }
	}

	public boolean isOk()
	{
		return ok;
	}

	public boolean isMQAppliance()
	{
		return mq_appliance;
	}

	public String getMq_directory()
	{
		return mq_directory;
	}

	public String getError()
	{
		return error_message;
	}

	public String getMq_ver()
	{
		return mq_ver;
	}

	public String getExe_directory()
	{
		return exe_directory;
	}

	public String getInstall_directory()
	{
		return install_directory;
	}

	/**
	 * Returns the internal list itself rather than a copy, so changes a caller makes are seen by
	 * every holder of this CS.
	 */
	public List<QM> getQm_list()
	{
		return qm_list;
	}
}
