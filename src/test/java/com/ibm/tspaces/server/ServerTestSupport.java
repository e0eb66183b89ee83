package com.ibm.tspaces.server;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts one TSServer per test JVM on the default port 8200 with a fresh temporary checkpoint
 * directory; returns when TSServer.getRef() is set. Idempotent.
 */
public class ServerTestSupport {

    public static synchronized void start() {
        if (TSServer.getRef() != null) {
            return;
        }
        try {
            final File dir = Files.createTempDirectory("tsserver").toFile();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    delete(dir);
                }
            });
            TSServer server = new TSServer(new String[] { "-d", dir.getPath(), "-h", "0" });
            Thread t = new Thread(server, "TSServer");
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            throw new RuntimeException("TSServer did not start", e);
        }
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }
}
