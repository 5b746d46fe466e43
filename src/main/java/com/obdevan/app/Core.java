/*
 * Launches the core executable as a child process with a mode and a socket path as its arguments,
 * adds entries to its environment and hands it one JSON request on standard input.
 */
package com.obdevan.app;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Starts the core program, shipped as libownvps.so in the app's native library folder. */
final class Core {

    private Core() {
    }

    /** Runs `libownvps.so mode socketPath` with env added and the request written to its stdin. */
    static Process start(Context c, String mode, String socketPath, String requestJson,
                         Map<String, String> env) throws IOException {
        // The caller waits for the socket file to appear, so a stale one from an earlier run goes.
        new File(socketPath).delete();
        // The executable is found by file name in nativeLibraryDir, the folder the platform
        // reports for this app's native libraries.
        File exe = new File(c.getApplicationInfo().nativeLibraryDir, "libownvps.so");
        ProcessBuilder pb = new ProcessBuilder(exe.getAbsolutePath(), mode, socketPath);
        // Entries in env are added to the inherited environment and replace any variables of the
        // same name.
        pb.environment().putAll(env);
        Process p = pb.start();
        // Closing the stream after the write ends the child's stdin, so the core reads end of
        // input right after the request. The process keeps running, and the caller owns it.
        try (OutputStream in = p.getOutputStream()) {
            in.write(requestJson.getBytes(StandardCharsets.UTF_8));
        }
        return p;
    }
}
