/*
 * Writes registry exports as reg EXPORT does, in UTF-16LE with a byte order mark and CRLF line
 * ends, into one temp directory, and reads them with WinRegistry. setUp sets the static
 * Registry.OS_NAME to Windows before any WinRegistry is built. The WebSphere MQ root yields the
 * work path. The MQSeries root yields queue managers from the keys under QueueManager, each
 * completed from the qm.ini written at its data path. A missing export gives null queue managers
 * for the old root but throws for the new root.
 */
package garrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** WinRegistry on UTF-16 exports of the Windows registry, as `reg EXPORT` writes them. */
public class WinRegistryTest
{
    private static final String NEW_ROOT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\WebSphere MQ";
    private static final String OLD_ROOT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\MQSeries";
    /**
     * QMGRS is left without its closing bracket, so each use adds either "]" or a queue manager
     * key and "]".
     */
    private static final String QMGRS = "[" + OLD_ROOT + "\\CurrentVersion\\Configuration\\QueueManager";

    private static Logger logger;
    private static File dir;

    @BeforeClass
    public static void setUp() throws Exception
    {
        // This static must be set before the first WinRegistry is built.
        Registry.OS_NAME = "Windows";
        logger = new Logger();
        dir = Files.createTempDirectory("winreg").toFile();
    }

    @Test
    public void workPathFromTheWebSphereMqRoot() throws Exception
    {
        // Values carry doubled backslashes, as the export escapes them. The expected work path has
        // single ones.
        File export = export("reg.out", "[" + NEW_ROOT + "]",
            "\"FilePath\"=\"C:\\\\Program Files\\\\IBM\\\\MQ\"",
            "\"WorkPath\"=\"C:\\\\ProgramData\\\\IBM\\\\MQ\"",
            "",
            "[" + NEW_ROOT + "\\Installation]");
        assertEquals("C:\\ProgramData\\IBM\\MQ", new WinRegistry(export.getPath(), NEW_ROOT, logger).getWork_path());
    }

    @Test
    public void queueManagersFromTheMqSeriesRoot() throws Exception
    {
        File qm1 = new File(dir, "qmgrs/QM1");
        File qm2 = new File(dir, "data/QM2");
        // Each queue manager gets a qm.ini whose LogPath lies under its own data path.
        for (File data : new File[] { qm1, qm2 })
        {
            RulesTest.write(new File(data, "qm.ini"), "Log:\n   LogPath=" + data + "/log\n");
        }
        // QM1 is located by Prefix and Directory, and QM2 by DataPath. Blank lines end each key's
        // block of values.
        File export = export("oldreg.out", "[" + OLD_ROOT + "]", "",
            "[" + OLD_ROOT + "\\CurrentVersion]", "\"WorkPath\"=\"C:\\\\ProgramData\\\\IBM\\\\MQ\"", "",
            "[" + OLD_ROOT + "\\CurrentVersion\\Configuration]", "",
            QMGRS + "]", "",
            QMGRS + "\\QM1]", "\"Name\"=\"QM1\"", "\"Prefix\"=\"" + dir + "\"", "\"Directory\"=\"QM1\"", "",
            QMGRS + "\\QM1\\Log]", "\"LogPrimaryFiles\"=\"3\"", "",
            QMGRS + "\\QM2]", "\"Name\"=\"QM2\"", "\"DataPath\"=\"" + qm2 + "\"", "\"Directory\"=\"QM2\"", "",
            "[" + OLD_ROOT + "\\CurrentVersion\\Services]", "\"Count\"=\"0\"");

        List<QM> qms = new WinRegistry(export.getPath(), OLD_ROOT, logger).getQueueManagers();
        assertEquals(2, qms.size());
        assertEquals("QM1", qms.get(0).getName());
        // QM1's data path is built as Prefix/qmgrs/Directory.
        assertEquals(qm1.getPath(), qms.get(0).getDataPath());
        // The registry's Log key for QM1 has no LogPath, so the log path comes from the qm.ini.
        assertEquals(qm1 + "/log", qms.get(0).getLogpath());
        assertEquals("QM2", qms.get(1).getName());
        assertEquals(qm2.getPath(), qms.get(1).getDataPath());
    }

    @Test
    public void theQueueManagerAfterALogPathAndTheLastQueueManagerAreRead() throws Exception
    {
        File qm2 = new File(dir, "last/QM2");
        RulesTest.write(new File(qm2, "qm.ini"), "Log:\n   LogPath=" + qm2 + "/log\n");
        // the Log stanza's key is built as WinRegistry builds it: with a backslash on Windows
        File export = export("lastreg.out", "[" + OLD_ROOT + "\\CurrentVersion]", "",
            "[" + OLD_ROOT + "\\CurrentVersion\\Configuration]", "",
            QMGRS + "]", "",
            QMGRS + "\\QM1]", "\"Name\"=\"QM1\"", "\"DataPath\"=\"" + dir + "\"", "\"Directory\"=\"QM1\"", "",
            QMGRS + "\\QM1" + File.separator + "Log]", "\"LogPrimaryFiles\"=\"3\"", "\"LogPath\"=\"/logs/QM1\"", "",
            QMGRS + "\\QM2]", "\"Name\"=\"QM2\"", "\"DataPath\"=\"" + qm2 + "\"", "\"Directory\"=\"QM2\"");

        // QM1's Log key is followed directly by another queue manager, and QM2 is the last key in
        // the file with no blank line after it. Both must still be read.
        List<QM> qms = new WinRegistry(export.getPath(), OLD_ROOT, logger).getQueueManagers();
        assertEquals(2, qms.size());
        // The LogPath in the registry's Log key is the one reported for QM1.
        assertEquals("/logs/QM1", qms.get(0).getLogpath());
        assertEquals("QM2", qms.get(1).getName());
        // The last queue manager's log path comes from its qm.ini.
        assertEquals(qm2 + "/log", qms.get(1).getLogpath());
    }

    @Test
    public void missingExports() throws Exception
    {
        String missing = new File(dir, "missing.out").getPath();
        // For the old root, a missing export gives null rather than an empty list.
        assertNull(new WinRegistry(missing, OLD_ROOT, logger).getQueueManagers());
        try
        {
            // For the new root, the constructor itself throws when the export is missing.
            new WinRegistry(missing, NEW_ROOT, logger);
            fail("a missing export of the WebSphere MQ root is an error");
        }
        catch (FileNotFoundException expected)
        {
        }
    }

    private static File export(String name, String... lines) throws Exception
    {
        // The byte order mark and the header line with a blank line after it come first, as in an
        // exported file.
        StringBuilder text = new StringBuilder("\uFEFFWindows Registry Editor Version 5.00\r\n\r\n");
        for (String line : lines)
        {
            text.append(line).append("\r\n");
        }
        File file = new File(dir, name);
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_16LE));
        return file;
    }
}
