/*
 * Reads Apache httpd configuration directives and switches a whole configuration file off or on.
 * The constructor keeps each line that looks like a directive followed by a value in a Properties
 * map. The getters read ServerName and ServerAdmin from that map, splitting ServerName at its
 * first colon into host and port. The static disable and enable methods rewrite the file by adding
 * or removing a leading # on each line.
 */
package com.cydevia.alm.install;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpdConf {
    
    private Properties props;
    
    private static final String SERVER_NAME = "ServerName";
    private static final String SERVER_ADMIN = "ServerAdmin";
    
    /**
     * Group 1 is a directive made only of letters from the start of the line, then exactly one
     * whitespace character, then a value starting with a non-whitespace character; indented or
     * commented lines therefore never match.
     */
    private static final Pattern pattern = Pattern.compile("([a-zA-Z]+)\\s([^\\s].*)");
    private static final String COMMENT_PREFIX = "#";

    
    public HttpdConf(File httpdConfFile) throws IOException {
        if (httpdConfFile == null) {
            throw new IllegalArgumentException("httpdConfFile is null");
        }
        if (! httpdConfFile.exists()) {
            throw new IllegalArgumentException("httpdConfFile does not exist: " + httpdConfFile.getAbsolutePath());
        }
        props = new Properties();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(httpdConfFile));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    // A directive that appears more than once keeps its last value.
                    props.put(matcher.group(1), matcher.group(2));
                }
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
    
    private String getValue(String name) {
        return props.getProperty(name);
    }
    
    public String getServerName() {
        return getValue(SERVER_NAME);
    }
    
    public String getServerAdmin() {
        return getValue(SERVER_ADMIN);
    }
    
    /**
     * For a ServerName of host:8080 this returns host; without a colon the whole value is
     * returned, and with no ServerName an empty string.
     */
    public String getNameFromServerName() {
        String serverName = getServerName();
        if (serverName == null) {
            return "";
        }
        int idx = serverName.indexOf(':');
        if (idx >= 0) {
            return serverName.substring(0, idx);
        }
        return serverName;
    }

    /**
     * host:8080 yields 8080; no colon or no ServerName yields an empty string.
     */
    public String getPortFromServerName() {
        String serverName = getServerName();
        if (serverName == null) {
            return "";
        }
        int idx = serverName.indexOf(':');
        if (idx >= 0) {
            return serverName.substring(idx + 1, serverName.length());
        }
        return "";
    }
    
    public static void disable(File httpdConfFile) throws IOException {
        List<String> lines = readLines(httpdConfFile);
        for (int i = 0; i < lines.size(); i++) {
            // Lines that are already commented get a second #, so enable can restore them exactly.
            lines.set(i, COMMENT_PREFIX + lines.get(i));
        }
        writeLines(lines, httpdConfFile);
    }
    
    public static void enable(File httpdConfFile) throws IOException {
        boolean disabled = true;
        List<String> lines = readLines(httpdConfFile);
        // Stripping stops at the first line without a leading #; the file then counts as not
        // disabled and nothing is written, so the lines already changed in memory are dropped.
        check: for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith(COMMENT_PREFIX)) {
                lines.set(i, line.substring(COMMENT_PREFIX.length()));
            } else {
                disabled = false;
                break check;
            }
        }
        if (disabled) {
            writeLines(lines, httpdConfFile);
        }
    }
    
    private static List<String> readLines(File file) throws IOException {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        return lines;
    }
    
    private static void writeLines(List<String> lines, File file)
            throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        try {
            for (String line : lines) {
                writer.write(line);
                writer.newLine();
            }
        } finally {
            writer.close();
        }
    }
}
