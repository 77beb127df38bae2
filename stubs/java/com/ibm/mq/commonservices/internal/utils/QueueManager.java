/*
 * Stand-in for IBM MQ's common-services API (com.ibm.mq.commonservices), which only an MQ
 * installation has: the queue managers are the QueueManager stanzas of the data directory's mqs.ini.
 */
package com.ibm.mq.commonservices.internal.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.mq.commonservices.internal.trace.Trace;

public class QueueManager
{
    public static List<String> getListOfQueueManagers(Trace trace) throws IOException
    {
        List<String> names = new ArrayList<String>();
        for (Map<String, String> stanza : readStanzas(mqsIni(trace), "QueueManager"))
        {
            names.add(stanza.get("Name"));
        }
        return names;
    }

    public static String getQueueManagerKey(Trace trace, String qmName, String key) throws IOException
    {
        Map<String, String> stanza = queueManagerStanza(trace, qmName);
        return (stanza == null) ? null : stanza.get(key);
    }

    /** The QueueManager stanza of mqs.ini that names the queue manager, or null. */
    static Map<String, String> queueManagerStanza(Trace trace, String qmName) throws IOException
    {
        for (Map<String, String> stanza : readStanzas(mqsIni(trace), "QueueManager"))
        {
            if (qmName.equals(stanza.get("Name")))
            {
                return stanza;
            }
        }
        return null;
    }

    private static File mqsIni(Trace trace)
    {
        return new File(QueryValue.queryGeneralDataLib(trace), "mqs.ini");
    }

    /**
     * Reads the stanzas of the given name from an MQ ini file ("Name:" heading, then "key=value" lines),
     * each as its keys and values in file order.
     */
    static List<Map<String, String>> readStanzas(File iniFile, String stanzaName) throws IOException
    {
        List<Map<String, String>> stanzas = new ArrayList<Map<String, String>>();
        Map<String, String> current = null;
        BufferedReader in = new BufferedReader(new FileReader(iniFile));
        try
        {
            for (String line = in.readLine(); line != null; line = in.readLine())
            {
                line = line.trim();
                int equals = line.indexOf('=');
                if (line.endsWith(":") && equals == -1)
                {
                    current = null;
                    if (line.substring(0, line.length() - 1).equalsIgnoreCase(stanzaName))
                    {
                        current = new LinkedHashMap<String, String>();
                        stanzas.add(current);
                    }
                }
                else if (current != null && equals > 0 && !line.startsWith("#") && !line.startsWith(";"))
                {
                    current.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                }
            }
        }
        finally
        {
            in.close();
        }
        return stanzas;
    }
}
