package garrilor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Runs garrilor.Zipper in a child JVM as a user does, from the repository root, with the stand-in
 * MQ installation in its environment and a fresh work directory and output directory.
 */
final class RunmqrasRun
{
    /**
     * The work directory is not created here: the run must make it and remove it again.
     */
    final File work;
    final File output;
    final Map<String, String> env = new LinkedHashMap<String, String>();
    int exitCode;
    String stdout;
    private Map<String, String> entries;

    RunmqrasRun() throws Exception
    {
        File tmp = Files.createTempDirectory("runmqras").toFile();
        work = new File(tmp, "work");
        output = new File(tmp, "out");
        // -outputdir must name an existing directory.
        output.mkdir();
        env.put("MQ_INSTALLATION_NAME", "Installation1");
        env.put("MQ_INSTALLATION_PATH", "/opt/mqm");
        // This is a relative path, which resolves because the child runs from the repository root.
        env.put("MQ_DATA_PATH", "stubs/var/mqm");
    }

    /** Runs a collection into the output directory with the given options. */
    RunmqrasRun collect(String... args) throws Exception
    {
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        all.add("-outputdir");
        all.add(output.getPath());
        return run(all.toArray(new String[0]));
    }

    /** Runs runmqras with exactly the given options. */
    RunmqrasRun run(String... args) throws Exception
    {
        // The test JVM's own java runs the compiled classes. The two properties point the run at
        // the XML input and at this run's work directory.
        List<String> command = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", "target/classes",
            "-DdefaultRasInput=src/main/resources/runmqras.xml",
            "-DdefaultRasWork=" + work.getPath(),
            "garrilor.Zipper"));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so a single stream needs draining and the child cannot
        // block on a full stderr pipe.
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        // Inherited MQ_ variables are dropped, so only env reaches the child, and a key removed
        // from env is truly unset.
        pb.environment().keySet().removeIf(name -> name.startsWith("MQ_"));
        pb.environment().putAll(env);
        Process p = pb.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is read to its end before waiting, so the child never stalls on a full pipe.
        copy(p.getInputStream(), out);
        if (!p.waitFor(120, TimeUnit.SECONDS))
        {
            p.destroyForcibly();
            throw new AssertionError("runmqras did not end: " + out);
        }
        exitCode = p.exitValue();
        stdout = out.toString("UTF-8");
        // The cached entries are cleared, so that zip() reads the zip of this run when the object
        // is reused.
        entries = null;
        return this;
    }

    /** The zip files in the output directory. */
    File[] zips()
    {
        return output.listFiles((dir, name) -> name.endsWith(".zip"));
    }

    /** The entries of the one zip in the output directory, by name, read once a run. */
    Map<String, String> zip() throws Exception
    {
        if (entries != null)
        {
            return entries;
        }
        File[] zips = zips();
        // Exactly one zip is required. A second collecting run on the same object would leave two
        // zips and fail here.
        if (zips.length != 1)
        {
            throw new AssertionError("expected one zip in " + output + ": " + Arrays.toString(zips) + "\n" + stdout);
        }
        entries = new LinkedHashMap<String, String>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zips[0])))
        {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
            {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                copy(in, data);
                // Every entry is decoded as UTF-8 text; the tests compare only text entries.
                entries.put(e.getName(), new String(data.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /** The console.log that the zip holds. */
    String console() throws Exception
    {
        return zip().get("console.log");
    }

    /** Whether the zip holds an entry whose name ends with the given path. */
    boolean zipHas(String pathEnd) throws Exception
    {
        for (String name : zip().keySet())
        {
            // Matching on the end of the name makes any folder prefix inside the zip irrelevant.
            if (name.endsWith(pathEnd))
            {
                return true;
            }
        }
        return false;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) throws Exception
    {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer))
        {
            out.write(buffer, 0, n);
        }
    }
}
