/*
 * Stand-in for IBM MQ's common-services API (com.ibm.mq.commonservices), which only an MQ
 * installation has: the trace handle that every call of that API takes. It traces nothing.
 */
package com.ibm.mq.commonservices.internal.trace;

public class Trace
{
    private static final Trace DEFAULT = new Trace();

    public static Trace getDefault()
    {
        return DEFAULT;
    }
}
