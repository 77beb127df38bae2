/*
 * Starts one FTP server on the loopback address for the whole class and points runs of -ftp custom
 * at it. The server has a single user with write permission, whose home holds an upload directory.
 * startServer fills the shared static server, home and port, and every test reads them through
 * upload. One test checks that the uploaded file is byte for byte the local zip. The other uses a
 * wrong password and checks that the failure is only logged: the exit code stays 0 and the zip is
 * kept.
 */
package garrilor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** -ftp custom: the zip is sent to an FTP server on this machine. */
public class FtpTest
{
    private static FtpServer server;
    private static File home;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // The zip is looked for at home/upload/<name>, which matches the relative -ftpdirectory
        // given in upload.
        home = Files.createTempDirectory("ftphome").toFile();
        new File(home, "upload").mkdir();
        BaseUser user = new BaseUser();
        user.setName("runmqras");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        // Without WritePermission the server would refuse the store, and the success test would
        // fail.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user);

        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port. The real port can be read only after the server
        // has started.
        listenerFactory.setPort(0);
        Listener listener = listenerFactory.createListener();
        FtpServerFactory serverFactory = new FtpServerFactory();
        serverFactory.addListener("default", listener);
        serverFactory.setUserManager(users);
        server = serverFactory.createServer();
        server.start();
        port = listener.getPort();
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    @Test
    public void uploadsTheZip() throws Exception
    {
        RunmqrasRun run = upload("secret");
        assertEquals(run.stdout, 0, run.exitCode);
        assertTrue(run.stdout, run.stdout.contains("FTP HANDLER: File transfer complete."));
        File zip = run.zips()[0];
        // Comparing the raw bytes catches any change made on the way, such as converted line
        // endings.
        assertArrayEquals(Files.readAllBytes(zip.toPath()),
                Files.readAllBytes(new File(home, "upload/" + zip.getName()).toPath()));
    }

    @Test
    public void wrongPasswordIsLoggedAndTheZipKept() throws Exception
    {
        RunmqrasRun run = upload("wrong");
        // A failed transfer leaves the exit code at 0, so only the logged exception shows it.
        assertEquals(run.stdout, 0, run.exitCode);
        assertTrue(run.stdout, run.stdout.contains("Exception occurred when trying to transfer file"));
        // The zip stays in the output directory after the failed upload, and it is still readable
        // with its console.log.
        assertEquals(1, run.zips().length);
        assertTrue(run.zip().containsKey("console.log"));
    }

    private static RunmqrasRun upload(String password) throws Exception
    {
        return new RunmqrasRun().collect("-ftp", "custom", "-ftpserver", "127.0.0.1:" + port,
                "-ftpusername", "runmqras", "-ftppassword", password, "-ftpdirectory", "upload");
    }
}
