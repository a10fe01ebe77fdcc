package it.dalterex.inventorypal;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Test helper: runs the fake Drive of stubs/drive in its own JVM, once per test JVM, with the
 * folder, key store and password the build hands the tests, and reads what it keeps.
 */
final class FakeDriveServer {
    /**
     * The folder path comes from a system property set by the build.
     */
    static final File FOLDER = new File(System.getProperty("drive.dir"));
    private static Process process;

    private FakeDriveServer() {
    }

    /** Starts the fake Drive if it is not running yet, and empties its folder. */
    static synchronized void start() throws Exception {
        FOLDER.mkdirs();
        for (File f : FOLDER.listFiles()) {
            f.delete();
        }
        // The process check stops a second launch within this JVM, and listening lets a server
        // already running elsewhere be reused.
        if (process == null && !listening()) {
            // The process is given the server source, folder, trust store and its password as
            // arguments. inheritIO sends its output to the test console.
            process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    System.getProperty("drive.source"), FOLDER.getPath(),
                    System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"))
                    .inheritIO().start();
            // The shutdown hook ends the server when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            long end = System.currentTimeMillis() + 60_000;
            while (!listening()) {
                // A dead process fails at once rather than waiting out the full 60 seconds.
                if (System.currentTimeMillis() > end || !process.isAlive()) {
                    throw new IllegalStateException("the fake Drive did not start");
                }
                Thread.sleep(200);
            }
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            // Any failure to connect within 500 ms counts as not listening.
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Properties meta(File f) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    /** The ids of the files of that name, trashed or not as asked. */
    static List<String> ids(String name, boolean trashed) throws Exception {
        List<String> ids = new ArrayList<>();
        for (File f : FOLDER.listFiles((dir, n) -> n.endsWith(".properties"))) {
            Properties p = meta(f);
            // The trashed flag is compared as the text true or false, so a file with no trashed
            // property never matches either way.
            if (name.equals(p.getProperty("name")) && String.valueOf(trashed).equals(p.getProperty("trashed"))) {
                ids.add(f.getName().replace(".properties", ""));
            }
        }
        return ids;
    }

    /** The content of the one untrashed file of that name, or null when there is none. */
    static byte[] content(String name) throws Exception {
        List<String> ids = ids(name, false);
        // Two untrashed files of one name fail the test, so every content read also checks that a
        // replace did not leave a duplicate.
        if (ids.size() > 1) {
            throw new AssertionError(ids.size() + " files named " + name);
        }
        return ids.isEmpty() ? null : Files.readAllBytes(new File(FOLDER, ids.get(0)).toPath());
    }

    /** Waits up to 20 s for the condition, which the app's worker threads bring about. */
    static void await(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }
}
