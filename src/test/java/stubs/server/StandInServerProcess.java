package stubs.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the stand-in server (stubs/server/StandInServer.java) as its own process for the tests of
 * this JVM, once, and stops it when the JVM exits. Its output, one line per request, goes to
 * target/standin/server.log. While another build's server holds the ports, it waits.
 */
public final class StandInServerProcess {
    private static final Path LOG = Path.of("target", "standin", "server.log");
    private static Process process;

    private StandInServerProcess() {}

    public static synchronized void start() throws Exception {
        if (process != null && process.isAlive()) return;
        Files.createDirectories(LOG.getParent());
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        long deadline = System.currentTimeMillis() + 180_000;
        while (true) {
            Process started = new ProcessBuilder(java, "stubs/server/StandInServer.java", "stubs/server", "target/standin")
                    .redirectErrorStream(true).redirectOutput(LOG.toFile()).start();
            while (started.isAlive() && !log().contains("listening")) Thread.sleep(100);
            if (started.isAlive()) {
                process = started;
                Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
                return;
            }
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("stand-in server did not start:\n" + log());
            Thread.sleep(2_000);
        }
    }

    /** What the server has printed so far. */
    public static String log() throws IOException {
        return Files.exists(LOG) ? Files.readString(LOG) : "";
    }
}
