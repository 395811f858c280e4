/*
 * Holds one configuration file read from the repository: its name, its location path, its raw text
 * and whether it came from a project folder rather than the global one. Instances order by file
 * name, and the text is passed through EscapeChars.forHTMLTag on every read.
 */
package com.cydevia.alm.ui.server.wiki.macro.configuration;

import com.cydevia.core.util.EscapeChars;

import java.text.Collator;

public class EnumConfig implements Comparable {
    /**
     * One Collator for the default locale, shared by all instances, so names compare by locale
     * rules rather than by raw character codes.
     */
    private static Collator collator = Collator.getInstance();
    private String fileName;
    private String file;
    private boolean projectLevel;
    private String fileContent;

    public EnumConfig(String fileName, String file, String fileContent, boolean projectLevel) {
        this.fileName = fileName;
        this.file = file;
        this.projectLevel = projectLevel;
        this.fileContent = fileContent;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getFile() {
        return this.file;
    }

    public String getFileContent() {
        return EscapeChars.forHTMLTag(this.fileContent, true);
    }

    public boolean isProjectLevel() {
        return this.projectLevel;
    }

    public boolean isFromWIProto() {
        return true;
    }

    public boolean isEnum() {
        // Plain suffix check on the name, so "status-enum.xml" and "enum.xml" both count.
        return this.fileName.endsWith("enum.xml");
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException when compared with anything other than an EnumConfig.
        EnumConfig cfg = (EnumConfig)o;
        return collator.compare(this.getFileName(), cfg.getFileName());
    }

    public boolean isCustomFields() {
        return this.fileName.endsWith("custom-fields.xml");
    }
}
