/*
 * Calls the rules directly in this JVM: list matching in CommaSeparatedList,
 * myHandler.commandNameToUse, and the reading of mqs.ini and qm.ini by MqIniFile. setUp builds one
 * Logger, CommandLineArguments, Registry and myHandler for all tests, and passes null where a test
 * needs no collaborator. write creates parent directories and is also used by WinRegistryTest.
 */
package garrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, called directly. */
public class RulesTest
{
    private static Logger logger;
    private static myHandler handler;

    @BeforeClass
    public static void setUp() throws Exception
    {
        logger = new Logger();
        CommandLineArguments cla = new CommandLineArguments(logger);
        Registry reg = new Registry(null, cla);
        // The nulls stand for the collaborators that commandNameToUse does not need.
        handler = new myHandler(null, reg, null, cla, logger);
    }

    @Test
    public void listContains()
    {
        // Items are trimmed and compared ignoring case. A query holding commas matches if any of
        // its items matches. A part of a name such as QM does not match.
        CommaSeparatedList list = new CommaSeparatedList("QM1 , qm2,Trace");
        assertTrue(list.listContains("qm1"));
        assertTrue(list.listContains("QM2"));
        assertTrue(list.listContains(" trace "));
        assertTrue(list.listContains("defs,nosuch, trace"));
        assertFalse(list.listContains("QM"));
        assertFalse(list.listContains("defs,QM3"));
    }

    @Test
    public void commandNameToUse()
    {
        assertEquals("dspmqver", handler.commandNameToUse("/opt/mqm/bin/dspmqver", ""));
        // For the mqsudo wrapper, the name comes from the first word of the arguments, without its
        // directory.
        assertEquals("dmpmqcfg", handler.commandNameToUse("/opt/mqm/bin/mqsudo", "/opt/mqm/bin/dmpmqcfg -m QM1"));
        // Directories and arguments are dropped, but the && and | joins between programs are kept.
        assertEquals("ls && cat | grep", handler.commandNameToUse("ls", "-l /tmp && /bin/cat \"/a b\" | /bin/grep x"));
        String name = handler.commandNameToUse("first_program_with_a_long_name", "&& second_program_with_a_long_name");
        // The joined name is shortened at the front: only the last eight characters of the first
        // program remain after the "...".
        assertEquals("...ong_name && second_program_with_a_long_name", name);
    }

    @Test
    public void mqsIniAndQmIni() throws Exception
    {
        File dir = Files.createTempDirectory("mqdata").toFile();
        // QMA is located by Prefix and Directory and has an EphemeralPrefix. QMB is located by
        // DataPath and has no qm.ini.
        write(new File(dir, "mqs.ini"),
            "AllQueueManagers:\n   DefaultPrefix=" + dir + "\n"
            + "LogDefaults:\n   LogDefaultPath=/logs\n"
            + "QueueManager:\n   Name=QMA\n   Prefix=" + dir + "\n   Directory=QMA!\n   EphemeralPrefix=/ephem\n"
            + "QueueManager:\n   Name=QMB\n   Prefix=/prefix\n   Directory=QMB\n   DataPath=" + dir + "/data/QMB\n");
        write(new File(dir, "qmgrs/QMA!/qm.ini"), "Log:\n   LogPrimaryFiles=3\n   LogPath=/var/log/QMA/\n");

        List<QM> qms = new MqIniFile(new File(dir, "mqs.ini").getPath(), logger).getQueueManagers();
        assertEquals(2, qms.size());
        QM qma = qms.get(0);
        assertEquals("QMA", qma.getName());
        // With no DataPath, the data path is built as Prefix/qmgrs/Directory.
        assertEquals(dir + "/qmgrs/QMA!", qma.getDataPath());
        assertEquals("QMA!", qma.getMangledName());
        // The trailing slash of LogPath in qm.ini is removed.
        assertEquals("/var/log/QMA", qma.getLogpath());
        assertEquals("/ephem", qma.getEphemPrefix());
        // The sockets prefix follows the ephemeral prefix.
        assertEquals("/ephem", qma.getSocketsPrefix());
        QM qmb = qms.get(1);
        assertEquals("QMB", qmb.getName());
        assertEquals(dir + "/data/QMB", qmb.getDataPath());
        // QMB has no qm.ini, so its log path is LogDefaultPath followed by its name: /logs plus
        // /QMB.
        assertEquals("/logs/QMB", qmb.getLogpath());
        // With no EphemeralPrefix, both prefixes fall back to Prefix.
        assertEquals("/prefix", qmb.getEphemPrefix());
        assertEquals("/prefix", qmb.getSocketsPrefix());
    }

    static void write(File file, String text) throws Exception
    {
        // mkdirs lets callers write nested files such as qmgrs/QMA!/qm.ini in one step.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
