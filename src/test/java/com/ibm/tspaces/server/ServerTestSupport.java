package com.ibm.tspaces.server;

import java.io.File;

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
            TSServer server = new TSServer(new String[] { "-d", WireClient.tempDir().getPath(),
                    "-h", "0" });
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
