/*
 * Runs products.xml under three product types and checks which entries' output reaches the zip. A
 * bin/rdqmadm file under MQ_INSTALLATION_PATH makes the type rdqm. Setting MQ_STANDIN_APPLIANCE to
 * true makes it the appliance, which changes the usage text, the final message and the entries
 * run. Plain mq is what the default environment of RunmqrasRun gives.
 */
package garrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

/** The RDQM and MQ Appliance product types, and their entries of the XML input. */
public class ProductTypeTest
{
    private static final String PRODUCTS_XML = "src/test/resources/products.xml";

    @Test
    public void rdqmRunsItsEntriesAndSkipsNotRdqm() throws Exception
    {
        // An empty rdqmadm file in an empty installation directory is enough to make the type
        // rdqm.
        File install = Files.createTempDirectory("rdqm").toFile();
        new File(install, "bin").mkdir();
        new File(install, "bin/rdqmadm").createNewFile();
        RunmqrasRun run = new RunmqrasRun();
        run.env.put("MQ_INSTALLATION_PATH", install.getPath());
        run.collect("-inputfile", PRODUCTS_XML);
        assertEquals(0, run.exitCode);
        assertTrue(run.console().contains("MQ Product Type = rdqm"));
        Map<String, String> zip = run.zip();
        assertEquals("mq\n", zip.get("mq.stdout"));
        assertEquals("rdqm\n", zip.get("rdqm.stdout"));
        // Entries marked for plain MQ only are skipped under rdqm.
        assertFalse(zip.containsKey("notrdqm.stdout"));
    }

    @Test
    public void plainMqSkipsRdqmAndRunsNotRdqm() throws Exception
    {
        RunmqrasRun run = new RunmqrasRun().collect("-inputfile", PRODUCTS_XML);
        assertTrue(run.console().contains("MQ Product Type = mq"));
        Map<String, String> zip = run.zip();
        assertTrue(zip.containsKey("mq.stdout"));
        assertFalse(zip.containsKey("rdqm.stdout"));
        assertEquals("not rdqm\n", zip.get("notrdqm.stdout"));
    }

    @Test
    public void applianceUsageAndCollection() throws Exception
    {
        RunmqrasRun run = new RunmqrasRun();
        run.env.put("MQ_STANDIN_APPLIANCE", "true");
        // The same run object is reused. env stays set for the collect that follows, while the
        // exit code, stdout and cached entries are replaced.
        run.run("-help");
        assertEquals(0, run.exitCode);
        assertTrue(run.stdout, run.stdout.contains("-section name,name    : execute named sections\n"));
        // The appliance usage does not list -inputfile, yet the collection below still accepts
        // that option.
        assertFalse(run.stdout.contains("-inputfile"));

        run.collect("-inputfile", PRODUCTS_XML, "-section", "all");
        assertEquals(0, run.exitCode);
        String zipName = run.zips()[0].getName();
        assertTrue(run.stdout, run.stdout.contains("runmqras has successfully finished."));
        assertTrue(run.stdout, run.stdout.contains("The zip file can be found at mqdiag://" + zipName));
        Map<String, String> zip = run.zip();
        assertTrue(zip.containsKey("mq.stdout"));
        // Even -section all leaves out the webui entry on the appliance.
        assertFalse(zip.containsKey("webui.stdout"));
    }
}
