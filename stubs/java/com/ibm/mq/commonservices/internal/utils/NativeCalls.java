/*
 * Stand-in for IBM MQ's common-services API (com.ibm.mq.commonservices), which only an MQ
 * installation has: a queue manager's attributes are read from its qm.ini.
 */
package com.ibm.mq.commonservices.internal.utils;

import java.io.File;
import java.util.List;
import java.util.Map;

import com.ibm.mq.commonservices.internal.trace.Trace;

public class NativeCalls
{
    /**
     * Returns the keys and values of the named stanza of the queue manager's qm.ini,
     * one a line, each key followed by its value.
     */
    public static String getAttrs(Trace trace, String qmName, String stanzaName) throws Exception
    {
        Map<String, String> qm = QueueManager.queueManagerStanza(trace, qmName);
        String dataPath = qm.get("DataPath");
        if (dataPath == null || dataPath.equals(""))
        {
            dataPath = qm.get("Prefix") + File.separator + "qmgrs" + File.separator + qm.get("Directory");
        }
        StringBuilder attrs = new StringBuilder();
        List<Map<String, String>> stanzas = QueueManager.readStanzas(new File(dataPath, "qm.ini"), stanzaName);
        if (!stanzas.isEmpty())
        {
            for (Map.Entry<String, String> attr : stanzas.get(0).entrySet())
            {
                attrs.append(attr.getKey()).append('\n').append(attr.getValue()).append('\n');
            }
        }
        return attrs.toString();
    }
}
