// Stand-in for the host's report of a synchronization of the security back end with the users and contexts.
package com.cydevia.platform.security;

import java.util.ArrayList;
import java.util.List;

public class SecuritySynchronizationReport {

    private final List<String> lines = new ArrayList<String>();

    public void add(String line) {
        lines.add(line);
    }

    public List<String> getLines() {
        return lines;
    }

    /** The report as HTML, one line per paragraph, the text escaped. */
    public String toHTMLString() {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append("<p>").append(line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</p>");
        }
        return sb.toString();
    }
}
