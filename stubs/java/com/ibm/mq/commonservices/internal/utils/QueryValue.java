/*
 * Stand-in for IBM MQ's common-services API (com.ibm.mq.commonservices), which only an MQ
 * installation has: the installation's facts, read from the environment.
 * MQ_INSTALLATION_PATH is the install directory, MQ_DATA_PATH the data directory (else /var/mqm);
 * MQ_STANDIN_VERSION and MQ_STANDIN_APPLIANCE=true are settings of this stand-in alone.
 */
package com.ibm.mq.commonservices.internal.utils;

import java.io.File;

import com.ibm.mq.commonservices.internal.trace.Trace;

public class QueryValue
{
    public static String queryVersionAsString(Trace trace)
    {
        return System.getenv("MQ_STANDIN_VERSION");
    }

    public static String queryInstallDir(Trace trace)
    {
        return System.getenv("MQ_INSTALLATION_PATH");
    }

    public static String queryExecDir(Trace trace)
    {
        return queryInstallDir(trace) + File.separator + "bin";
    }

    public static String queryGeneralDataLib(Trace trace)
    {
        String dataPath = System.getenv("MQ_DATA_PATH");
        return (dataPath == null) ? "/var/mqm" : dataPath;
    }

    public static boolean isMQAppliance(Trace trace)
    {
        return "true".equalsIgnoreCase(System.getenv("MQ_STANDIN_APPLIANCE"));
    }
}
