/*
 * Runs the child JVM through RunmqrasRun once for each option or mix of options. Each test then
 * checks the exit code, stdout, the zip's entry names, or the console.log inside the zip. Argument
 * errors exit with 21 and an unknown -qmlist name exits with 24; the other runs shown expect 0.
 * Some tests feed XML inputs from src/test/resources. The sleep helper sets SLEEP_SECONDS in the
 * child's environment before collecting, to vary how long a command runs.
 */
package garrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

/** Each command-line job of runmqras, run as a user does. */
public class OptionsTest
{
    /**
     * One line of the usage text, used as a marker that the usage was printed. Its spacing must
     * match the printed text exactly.
     */
    private static final String USAGE = "-qmlist qm,qm         : run commands only for those QMs supplied";

    @Test
    public void helpAndSubstitutionTokens() throws Exception
    {
        // Both spellings of help must print the same usage.
        for (String option : new String[] { "-help", "-?" })
        {
            RunmqrasRun run = new RunmqrasRun().run(option);
            assertEquals(0, run.exitCode);
            assertTrue(run.stdout, run.stdout.contains(USAGE));
            assertTrue(run.stdout.contains("-inputfile file"));
        }
        // -sub prints the substitution tokens instead of the usage.
        RunmqrasRun run = new RunmqrasRun().run("-sub");
        assertEquals(0, run.exitCode);
        assertTrue(run.stdout, run.stdout.contains("SQM::     - Safe Queue Manager name for files"));
    }

    @Test
    public void argumentErrorsPrintTheUsageAndExit21() throws Exception
    {
        // A new RunmqrasRun is used only to get a fresh, existing directory. The file created next
        // makes it non-empty, which -workdirectory must reject.
        File notEmpty = new RunmqrasRun().output;
        new File(notEmpty, "file").createNewFile();
        // In each row, the first element is text the error must contain and the rest are the
        // arguments. run() is used, so no -outputdir is added unless a row gives its own.
        String[][] cases = {
            { "key does not start with a '-': demo", "demo" },
            { "Unexpected commandLine argument: [bogus = \"\"]", "-bogus" },
            { "Invalid PMR number pattern", "-pmrno", "123" },
            { "Invalid case number pattern", "-caseno", "12" },
            { "At most one of -zipfile or -pmrno", "-zipfile", "z.zip", "-pmrno", "12345,678,901" },
            { "At most one of -pmrno or -caseno", "-pmrno", "12345,678,901", "-caseno", "TS012345678" },
            { "invalid timeout value: value outside of range 0::3600", "-timeout", "4000" },
            { "invalid timeout value: For input string: \"x\"", "-timeout", "x" },
            { "At most one of -noqmdata or -qmlist", "-noqmdata", "-qmlist", "QM1" },
            { "IBM FTP servers have been disabled", "-ftp", "IBM" },
            { "File: '/no/such/input.xml' doesnt exist", "-inputfile", "/no/such/input.xml" },
            { "must be empty to prevent", "-workdirectory", notEmpty.getPath() },
            { "Dir: '/no/such/dir' doesnt exist", "-outputdir", "/no/such/dir" },
        };
        for (String[] c : cases)
        {
            // This drops the expected text. For example, {"invalid timeout...", "-timeout",
            // "4000"} becomes the two arguments -timeout 4000.
            String[] args = new String[c.length - 1];
            System.arraycopy(c, 1, args, 0, args.length);
            RunmqrasRun run = new RunmqrasRun().run(args);
            assertEquals(run.stdout, 21, run.exitCode);
            // Both the "Error: " prefix and the specific message must appear, and the usage must
            // follow (checked next).
            assertTrue(run.stdout, run.stdout.contains("Error: ") && run.stdout.contains(c[0]));
            assertTrue(run.stdout, run.stdout.contains(USAGE));
        }
    }

    @Test
    public void sectionTraceAddsTheTraceFiles() throws Exception
    {
        assertTrue(new RunmqrasRun().collect("-section", "trace").zipHas("trace/AMQ1234.0.TRC"));
    }

    @Test
    public void sectionAllRunsEverySection() throws Exception
    {
        // all must take in the trace, defs and default blocks alike, without warning of any
        // section it cannot find.
        RunmqrasRun run = new RunmqrasRun().collect("-section", "all");
        assertEquals(0, run.exitCode);
        assertTrue(run.zipHas("trace/AMQ1234.0.TRC"));
        assertTrue(run.zipHas("QM1.dmpmqcfg.stderr"));
        assertTrue(run.zipHas("uname.stdout"));
        assertFalse(run.console().contains("A named section was not found"));
    }

    @Test
    public void sectionNodefaultLeavesOutTheDefaultBlocks() throws Exception
    {
        // nodefault drops the blocks that a plain run collects, while the defs block still runs.
        RunmqrasRun run = new RunmqrasRun().collect("-section", "nodefault");
        assertEquals(0, run.exitCode);
        assertFalse(run.zipHas("uname.stdout"));
        // This is a suffix match, so it rules out every entry ending in mqs.ini, whatever
        // directory it is in.
        assertFalse(run.zipHas("mqs.ini"));
        assertTrue(run.zipHas("defs/QM1.dmpmqcfg.stderr"));
    }

    @Test
    public void unknownSectionIsWarnedOf() throws Exception
    {
        RunmqrasRun run = new RunmqrasRun().collect("-section", "nosuch");
        assertEquals(0, run.exitCode);
        assertTrue(run.console().contains("WARNING: A named section was not found: nosuch"));
    }

    @Test
    public void qmlistCollectsOnlyTheNamedQueueManagers() throws Exception
    {
        // Only QM2's files and definitions may appear. A name that matches no queue manager ends
        // the run with exit code 24.
        RunmqrasRun run = new RunmqrasRun().collect("-qmlist", "QM2");
        assertEquals(0, run.exitCode);
        assertTrue(run.zipHas("qmgrs/QM2/qm.ini"));
        assertTrue(run.zipHas("defs/QM2.dmpmqcfg.stderr"));
        assertFalse(run.zipHas("qmgrs/QM1/qm.ini"));
        assertFalse(run.zipHas("defs/QM1.dmpmqcfg.stderr"));

        run = new RunmqrasRun().collect("-qmlist", "NOSUCH");
        assertEquals(run.stdout, 24, run.exitCode);
        assertTrue(run.stdout.contains("A specified Queue Manager was not found: NOSUCH"));
    }

    @Test
    public void noqmdataCollectsNoQueueManagerData() throws Exception
    {
        RunmqrasRun run = new RunmqrasRun().collect("-noqmdata");
        assertEquals(0, run.exitCode);
        assertTrue(run.zipHas("stubs/var/mqm/mqs.ini"));
        // Every entry name is checked, so no queue manager file or dmpmqcfg output may appear
        // anywhere in the zip.
        for (String name : run.zip().keySet())
        {
            assertFalse(name, name.contains("qmgrs/") || name.contains("dmpmqcfg"));
        }
    }

    @Test
    public void custominputRunsTooAndBothXmlFilesAreZipped() throws Exception
    {
        // -custominput adds to the default input rather than replacing it: the output of both
        // inputs and both XML files end up in the zip.
        RunmqrasRun run = new RunmqrasRun().collect("-custominput", "src/test/resources/custom.xml");
        assertEquals(0, run.exitCode);
        Map<String, String> zip = run.zip();
        assertEquals("custom entry\n", zip.get("custom.stdout"));
        assertTrue(zip.containsKey("custom.xml"));
        assertTrue(zip.containsKey("runmqras.xml"));
        assertTrue(zip.containsKey("uname.stdout"));
    }

    @Test
    public void inputfileWhosePathHasAQuoteAndAnAmpersand() throws Exception
    {
        RunmqrasRun run = new RunmqrasRun();
        // The input is placed next to the output directory, in a directory whose name has a quote
        // and an ampersand. The test checks that such a path still reaches the collection intact.
        File input = new File(run.output.getParentFile(), "it's & co/custom.xml");
        input.getParentFile().mkdir();
        Files.copy(new File("src/test/resources/custom.xml").toPath(), input.toPath());
        run.collect("-inputfile", input.getPath());
        assertEquals(run.stdout, 0, run.exitCode);
        assertEquals("custom entry\n", run.zip().get("custom.stdout"));
    }

    @Test
    public void demoOnlyLogsTheCommandsAndAddsNoFileData() throws Exception
    {
        // -demo logs each command and file but collects nothing. The zip therefore holds exactly
        // these three entries, in this order, since zip() keeps entry order.
        RunmqrasRun run = new RunmqrasRun().collect("-demo");
        assertEquals(0, run.exitCode);
        assertTrue(run.console().contains("run: uname -a"));
        assertTrue(run.console().contains("added file stubs/var/mqm/mqs.ini"));
        assertEquals("[autopdzip/autopd/autopd-collection-environment-v2.xml, runmqras.xml, console.log]",
                run.zip().keySet().toString());
    }

    @Test
    public void timeoutEndsALongCommandAndOverridesTheXmlTimeout() throws Exception
    {
        long start = System.currentTimeMillis();
        // The command sleeps 30 seconds, but -timeout 1 must cut it off well under the 15-second
        // bound. The console then shows exitValue 99 for it.
        RunmqrasRun run = sleep("30").collect("-inputfile", "src/test/resources/sleep.xml", "-timeout", "1");
        assertTrue(System.currentTimeMillis() - start < 15000);
        assertTrue(run.console().contains("process exitValue = 99"));

        // the XML's timeout of 1 second is used when -timeout is not given, else the option's
        run = sleep("3").collect("-inputfile", "src/test/resources/sleep.xml");
        // Without -timeout, the XML's own 1-second limit cuts off a 3-second sleep.
        assertTrue(run.console().contains("process exitValue = 99"));
        // A 10-second option outlasts the 3-second sleep, so the command ends by itself and logs
        // no failure.
        run = sleep("3").collect("-inputfile", "src/test/resources/sleep.xml", "-timeout", "10");
        assertTrue(run.console().contains("with a timeout of 10"));
        assertFalse(run.console().contains("failed with following message"));
    }

    @Test
    public void aCommandWithMoreOutputThanAPipeHoldsEnds() throws Exception
    {
        // seq 1 100000 prints far more than a pipe holds. The command must still finish without a
        // failure message.
        RunmqrasRun run = new RunmqrasRun().collect("-inputfile", "src/test/resources/output.xml");
        assertTrue(run.console().contains("Executing: 'seq 1 100000'"));
        assertFalse(run.console(), run.console().contains("failed with following message"));
    }

    /**
     * run() puts this map into the child after removing only MQ_ variables, so SLEEP_SECONDS
     * reaches the child.
     */
    private static RunmqrasRun sleep(String seconds) throws Exception
    {
        RunmqrasRun run = new RunmqrasRun();
        run.env.put("SLEEP_SECONDS", seconds);
        return run;
    }

    @Test
    public void zipNamesFromPmrCaseAndZipfile() throws Exception
    {
        // Every zip name ends with a dash, the host name and .zip.
        String host = "-" + java.net.InetAddress.getLocalHost().getHostName() + ".zip";
        RunmqrasRun run = new RunmqrasRun().collect("-pmrno", "12345,678,901");
        // The commas of the PMR number become dots. For example, 12345,678,901 gives
        // 12345.678.901.runmqras_ followed by twelve digits and the host suffix.
        assertTrue(run.zips()[0].getName(), run.zips()[0].getName().matches("12345\\.678\\.901\\.runmqras_\\d{12}" + host));
        run = new RunmqrasRun().collect("-caseno", "TS012345678");
        assertTrue(run.zips()[0].getName(), run.zips()[0].getName().matches("TS012345678\\.runmqras_\\d{12}" + host));
        run = new RunmqrasRun().collect("-zipfile", "name");
        // -zipfile gives the name as it stands, plus the host suffix, with no digits added.
        assertEquals("name" + host, run.zips()[0].getName());
    }

    @Test
    public void verboseLinesOnlyWithV() throws Exception
    {
        // The tag lines appear in console.log only with -v.
        assertTrue(new RunmqrasRun().collect("-v").console().contains("tag = <file path=\"MQD::\""));
        assertFalse(new RunmqrasRun().collect().console().contains("tag = <file"));
    }
}
