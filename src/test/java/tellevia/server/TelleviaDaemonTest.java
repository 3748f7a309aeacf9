/*
 * Exercises the daemon's option parsing and port check, refusal of a wrong password, and a fault
 * answer followed by release of the database session. It also tests gzipped answers under a
 * non-UTF-8 default charset, and a running daemon over real sockets with per-connection logs.
 */
package tellevia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import tellevia.RequestTestBase;
import tellevia.global_switch.ImplementationSwitches;
import tellevia.sql.DatabaseConnection;
import tellevia.sql.DatabaseConnectionException;
import tellevia.sql.PostgreSQLDatabaseConnectionFactory;
import tellevia.util.PropertyReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class TelleviaDaemonTest {
    private static boolean analyze(String... args) {
        // Returns whether analyze accepted the arguments; the other constructor values are fixed
        // for every call.
        return new TelleviaDaemon.TelleviaDaemonOptionAnalyzer(args, "TelleviaDaemon", 5050, "db", "u", "p", ".")
            .analyze();
    }

    @Test
    public void optionsAndPortsAreChecked() {
        // Known options with their values are accepted. An unknown option, a non-numeric port and
        // a port with no value are refused.
        assertTrue(analyze("--help", "--port", "6000", "--gzip", "--connection-log-directory", "d"));
        assertFalse(analyze("--bogus"));
        assertFalse(analyze("--port", "abc"));
        assertFalse(analyze("--port"));
        // 70000 lies above the largest TCP port, 65535, so run reports failure.
        assertFalse(new TelleviaDaemon(70000, "db", "u", "p", false, false).run());
    }

    @Test
    public void wrongPasswordRefusesTheConnection() {
        ImplementationSwitches.createInstance();
        try {
            // The constructor itself connects, so a wrong password fails here, and the next line
            // is reached only if the connection succeeded.
            new ConnectionHandler(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(),
                                  PropertyReader.getProperty("tellevia.db.name"),
                                  PropertyReader.getProperty("tellevia.db.uid"), "wrong",
                                  false, false, "test", false, false, null, 0);
            throw new AssertionError("connected with a wrong password");
        } catch (DatabaseConnectionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("password"));
        }
    }

    @Test
    public void unreadableRequestAnswersAFaultAndReleasesTheDatabase() throws Exception {
        String name = PropertyReader.getProperty("tellevia.db.name");
        String user = PropertyReader.getProperty("tellevia.db.uid");
        String password = PropertyReader.getProperty("tellevia.db.pass");
        DatabaseConnection db = new PostgreSQLDatabaseConnectionFactory().create();
        db.connect(name, user, password);
        try {
            // The count includes this test's own connection, so equal counts mean the handler's
            // connection was released.
            long before = backends(db);
            // Plain bytes sent while gzip input is enabled cannot be read, and the answer must be
            // a fault that says so.
            String answer = new String(RequestTestBase.send("<plain/>".getBytes(StandardCharsets.UTF_8), true, false),
                                       StandardCharsets.UTF_8);
            assertTrue(answer, answer.contains("<faultstring>Not in GZIP format<"));
            // The count is polled up to 50 times at 100 ms intervals, because a released session
            // may not leave pg_stat_activity at once.
            for (int tries = 0; tries < 50 && backends(db) != before; tries++) {
                Thread.sleep(100);
            }
            assertEquals(before, backends(db));
        } finally {
            db.close();
        }
    }

    @Test
    public void gzippedAnswerIsNotBrokenByEncodingConversion() throws Exception {
        String encoding = System.getProperty("file.encoding");
        // Switched to ISO-8859-1 only for this request and restored in finally, so other tests
        // keep the original setting.
        System.setProperty("file.encoding", "ISO-8859-1");
        byte[] gzipped;
        try {
            gzipped = RequestTestBase.send(("<misp:GetCapabilities " + RequestTestBase.MISP + "/>")
                                           .getBytes(StandardCharsets.UTF_8), false, true);
        } finally {
            System.setProperty("file.encoding", encoding);
        }
        // The gzipped answer must decompress and decode as UTF-8 with its markup intact.
        String answer = new String(new GZIPInputStream(new ByteArrayInputStream(gzipped)).readAllBytes(),
                                   StandardCharsets.UTF_8);
        assertTrue(answer, answer.contains("<soap:Body><misp:Capabilities"));
    }

    private static long backends(DatabaseConnection db) throws Exception {
        // Counts server sessions on the current database, including the test's own.
        try (ResultSet r = db.getConnection().createStatement().executeQuery
                 ("select count(*) from pg_stat_activity where datname = current_database()")) {
            r.next();
            return r.getLong(1);
        }
    }

    @Test
    public void daemonAnswersGzippedRequestsAndLogsEachConnection() throws Exception {
        File logDirectory = Files.createTempDirectory("tellevia").toFile();
        int port;
        // Port 0 lets the system pick a free port, which is read and then released for the daemon
        // to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ImplementationSwitches.createInstance();
        TelleviaDaemon daemon = new TelleviaDaemon(port, PropertyReader.getProperty("tellevia.db.name"),
                                                   PropertyReader.getProperty("tellevia.db.uid"),
                                                   PropertyReader.getProperty("tellevia.db.pass"), true, true);
        daemon.setConnectionLog(true, logDirectory);
        // A daemon thread, so the server thread does not keep the JVM alive after the tests end.
        Thread thread = new Thread(daemon::run);
        thread.setDaemon(true);
        thread.start();

        String request = "<misp:GetCapabilities " + RequestTestBase.MISP + "/>";
        // Two connections check that the log files are numbered per connection, starting from 0.
        for (int connection = 0; connection < 2; connection++) {
            try (Socket socket = connect(port)) {
                GZIPOutputStream out = new GZIPOutputStream(socket.getOutputStream());
                out.write(request.getBytes(StandardCharsets.UTF_8));
                // finish writes the gzip trailer, and shutdownOutput ends the request so that the
                // server's read sees end of stream.
                out.finish();
                socket.shutdownOutput();
                String answer = new String(new GZIPInputStream(socket.getInputStream()).readAllBytes(),
                                           StandardCharsets.UTF_8);
                assertTrue(answer, answer.contains("<soap:Body><misp:Capabilities"));
                // Both logs hold uncompressed text: the request as it was sent and the answer as
                // it was decoded.
                assertEquals(request, read(new File(logDirectory, "log-" + connection + "-from-client")));
                assertEquals(answer, read(new File(logDirectory, "log-" + connection + "-to-client")));
            }
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Socket connect(int port) throws Exception {
        // Retries refused connections every 100 ms, 52 attempts in all, because the daemon thread
        // may not be listening yet.
        for (int tries = 0; ; tries++) {
            try {
                return new Socket("localhost", port);
            } catch (ConnectException e) {
                if (tries > 50) throw e;
                Thread.sleep(100);
            }
        }
    }
}
