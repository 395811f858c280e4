// Stand-in for the host's process executor: runs a command and hands each line of its output and error streams to a watcher.
package com.cydevia.core.util.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProcessExecutor {

    /** Told of the command and of every line it prints. */
    public interface IProcessWatcher {

        void arguments(String cmd, String[] args, String[] envp, File dir);

        void output(String line);

        void error(String line);
    }

    private ProcessExecutor() {
    }

    /** Runs cmd with args in dir (envp null: this process's environment) and returns its exit code. */
    public static int execute(String cmd, String[] args, String[] envp, File dir, IProcessWatcher watcher) throws IOException {
        if (watcher != null) {
            watcher.arguments(cmd, args, envp, dir);
        }
        List<String> command = new ArrayList<>();
        command.add(cmd);
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir);
        if (envp != null) {
            builder.environment().clear();
            for (String entry : envp) {
                int eq = entry.indexOf('=');
                builder.environment().put(entry.substring(0, eq), entry.substring(eq + 1));
            }
        }
        Process process = builder.start();
        process.getOutputStream().close();
        Thread err = new Thread(() -> pump(process.getErrorStream(), watcher, true), "process-stderr");
        err.start();
        pump(process.getInputStream(), watcher, false);
        try {
            int code = process.waitFor();
            err.join();
            return code;
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for " + cmd, e);
        }
    }

    private static void pump(InputStream in, IProcessWatcher watcher, boolean error) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (watcher == null) {
                    continue;
                }
                if (error) {
                    watcher.error(line);
                } else {
                    watcher.output(line);
                }
            }
        } catch (IOException e) {
            if (watcher != null) {
                watcher.error(e.toString());
            }
        }
    }
}
