/*
 * Stand-in for IBM MQ's common-services API (com.ibm.mq.commonservices), which only an MQ
 * installation has. The installation is the one that the environment names, as MQ's
 * setmqenv leaves it: without MQ_INSTALLATION_PATH no MQ libraries can be loaded.
 */
package com.ibm.mq.commonservices.internal.utils;

import com.ibm.mq.commonservices.internal.trace.Trace;

public class CommonServices
{
    public static void processInitialize(Trace trace, boolean initialize) throws Exception
    {
        if (QueryValue.queryInstallDir(trace) == null)
        {
            throw new Exception("MQ_INSTALLATION_PATH is not set: the MQ libraries cannot be loaded");
        }
    }

    public static void processTerminate(Trace trace)
    {
    }
}
