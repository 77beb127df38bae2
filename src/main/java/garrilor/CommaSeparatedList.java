/*
 * Holds names split from comma-separated text and answers whether any name in another
 * comma-separated string matches one of them, ignoring case and surrounding spaces.
 */
package garrilor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommaSeparatedList
{
    private List<String> items = new ArrayList<String>();
    
    public static final String COPYRIGHT_NOTICE = "(c) Copyright IBM Corporation 2005, 2016";
    public static final String SCCSID = "@(#) MQMBID sn=p934-L231004.DE su=_D0rCUGK-Ee6-0-1cOGl6kg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/CommaSeparatedList.java";
    public static final String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of IBM 63H9336 "
            + "(c) Copyright IBM Corp. 2005, 2017. "
            + "All Rights Reserved. US Government Users Restricted Rights - "
            + "Use, duplication or disclosure restricted by GSA ADP Schedule "
            + "Contract with IBM Corp.";
    
    public CommaSeparatedList(String commaSeparatedList)
    {
        // The regex swallows spaces around each comma, so "QM1 , QM2" yields QM1 and QM2;
        // String.split drops trailing empty items.
        String[] splitList = commaSeparatedList.split("\\s*,\\s*");

        for(int listItem = 0; listItem < splitList.length; listItem++)
        {
            items.add(splitList[listItem]);
        }
    }

    public Iterator<String> iterator()
    {
        return items.iterator();
    }

    /**
     * Each stored item is compared with each comma-split token after both are trimmed, ignoring
     * case, and the first match returns true; for example, list QM1,QM2 with input "qm2, QM9"
     * gives true, and no match gives false.
     */
    public boolean listContains(final String inputString)
    {
        boolean result = false;

        String[] splitArray = inputString.split(",");

        for(int listIndex = 0; listIndex < this.items.size(); listIndex++)
        {
            String listItem = items.get(listIndex);

            for(int splitIndex = 0; splitIndex < splitArray.length; splitIndex++)
            {
                String splitItem = splitArray[splitIndex];

                if(listItem.trim().equalsIgnoreCase(splitItem.trim()))
                {
                    return true;
                }
            }
        }
        return result;
    }
}
