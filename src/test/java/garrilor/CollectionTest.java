/*
 * Runs a full collection with the default options twice and checks both runs with the same
 * assertCollected. The first run keeps MQ_INSTALLATION_PATH in the child's environment, so queue
 * managers are found through commonservices. The second removes it, so the run logs the
 * commonservices error and reads mqs.ini instead.
 */
package garrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** A collection with the shipped runmqras.xml on the stand-in MQ installation. */
public class CollectionTest
{
    @Test
    public void collectsThroughCommonServices() throws Exception
    {
        // Even with no options, collect() appends -outputdir, so the zip goes into this run's own
        // fresh output directory.
        RunmqrasRun run = new RunmqrasRun().collect();
        assertCollected(run);
        assertTrue(run.console().contains("Using commonservices"));
    }

    @Test
    public void collectsFromMqsIniWithoutCommonServices() throws Exception
    {
        RunmqrasRun run = new RunmqrasRun();
        // This must happen before collect(). The child first loses every inherited MQ_ variable
        // and then gets this map, so after the removal it has no installation path at all.
        run.env.remove("MQ_INSTALLATION_PATH");
        run.collect();
        assertCollected(run);
        assertFalse(run.console().contains("Using commonservices"));
        assertTrue(run.console().contains("error from commonservices"));
    }

    private static void assertCollected(RunmqrasRun run) throws Exception
    {
        // Passing stdout as the message prints the whole run output when the exit code is not 0.
        assertEquals(run.stdout, 0, run.exitCode);
        assertTrue(run.stdout, run.stdout.contains("\ngarrilor has successfully finished\n"));
        Map<String, String> zip = run.zip();
        // zipHas matches the end of an entry name, so these paths hold whatever prefix the zip
        // puts before them.
        for (String path : new String[] { "stubs/var/mqm/mqs.ini", "stubs/var/mqm/errors/AMQERR01.LOG",
                "qmgrs/QM1/qm.ini", "qmgrs/QM2/qm.ini", "qmgrs/QM1/errors/AMQERR01.LOG",
                "qmgrs/QM2/errors/AMQERR01.LOG" })
        {
            assertTrue(path + " in " + zip.keySet(), run.zipHas(path));
        }
        // Trace files come only with -section trace, so the default collection must leave them
        // out.
        assertFalse(run.zipHas("trace/AMQ1234.0.TRC"));
        assertTrue(zip.get("uname.stdout").length() > 0);
        assertTrue(zip.containsKey("runmqras.xml"));
        assertTrue(zip.containsKey("autopdzip/autopd/autopd-collection-environment-v2.xml"));
        assertTrue(zip.containsKey("console.log"));
        // The constructor never creates this directory, so it must not exist after the run either.
        assertFalse(run.work.exists());
    }
}
