// Stand-in for the host's status file: the server's start status as written to <alm.data>/status.txt (e.g. "Started OK").
package com.cydevia.core.boot;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public final class StatusFile {

    private static final StatusFile INSTANCE = new StatusFile();

    private StatusFile() {
    }

    public static StatusFile getInstance() {
        return INSTANCE;
    }

    /** The first line of the status file, or null while there is none. */
    public String getStatus() {
        File file = new File(System.getProperty("alm.data", "data"), "status.txt");
        if (!file.isFile()) {
            return null;
        }
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            return lines.isEmpty() ? null : lines.get(0).trim();
        } catch (IOException e) {
            return null;
        }
    }
}
