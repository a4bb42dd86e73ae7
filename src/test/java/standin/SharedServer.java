package standin;

import java.nio.file.Path;

/**
 * The one stand-in server of the test JVM, on port 443 as the mod's URLs need. It lives outside the
 * game's packages, so every game the tests start talks to the same server.
 */
public final class SharedServer {
    private static StandInServer server;

    private SharedServer() {}

    /** Makes sure a server runs, so that its certificate exists before any HTTPS client is made. */
    public static synchronized StandInServer ensureRunning() throws Exception {
        return server != null ? server : restart(3600);
    }

    /** A fresh server with no users, rows or files; its tokens last the seconds given. */
    public static synchronized StandInServer restart(long expiresInSeconds) throws Exception {
        stop();
        server = StandInServer.start(443, "standin-anon-key", "skins", "community_skins", Path.of("stubs/players"),
                Path.of("target/standin"), expiresInSeconds);
        return server;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
