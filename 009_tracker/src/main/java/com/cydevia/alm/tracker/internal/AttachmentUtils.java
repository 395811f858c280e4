/*
 * Static helpers for attachments: choose a sidebar icon path from a file name's extension, extract
 * that extension, test for image formats, and strip directory parts from a client-supplied path.
 */
package com.cydevia.alm.tracker.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttachmentUtils {
    public static final String ATTACHMENT_WORD = "ria/images/sidebars/AttachmentWord.png";
    public static final String ATTACHMENT_ALL_OTHERS = "ria/images/sidebars/AttachmentAllOthers.png";
    public static final String ATTACHMENT_EXCEL = "ria/images/sidebars/AttachmentExcel.png";
    public static final String ATTACHMENT_PDF = "ria/images/sidebars/AttachmentPDF.png";
    public static final String ATTACHMENT_IMAGE = "ria/images/sidebars/AttachmentImage.png";
    
    /**
     * Matched by suffix and case-insensitively in isSupportedFormat, so "JPEG" and "jpeg" both
     * count.
     */
    private static final String[] SUPPORTED_FORMATS = {"jpg", "jpeg", "bmp", "gif", "png"}; 

    private AttachmentUtils() {
        // Do nothing
    }

    public static @NotNull String getImageUrlFromFileName(@Nullable String filename) {
        // The suffix keeps its leading dot, which is removed below. Example: "Plan.DOCX" gives
        // ".DOCX", then "DOCX", and the Word icon. A name without a dot gives null and the generic
        // icon.
        String extension = getFileNameSuffix(filename);

        if (extension != null) {
            if (extension.startsWith(".")) {
                extension = extension.substring(1);
            }
            
            if ("doc".equalsIgnoreCase(extension)
                    || "docx".equalsIgnoreCase(extension)) {
                return ATTACHMENT_WORD;
            }
            if ("xls".equalsIgnoreCase(extension)
                    || "xlsx".equalsIgnoreCase(extension)) {
                return ATTACHMENT_EXCEL;
            }
            if ("pdf".equalsIgnoreCase(extension)) {
                return ATTACHMENT_PDF;
            }
            if (isSupportedFormat(extension)) {
                return ATTACHMENT_IMAGE;
            }
        }
        return ATTACHMENT_ALL_OTHERS;
    }
    
    /**
     * Returns the extension name component of a given filename. The filename is
     * split at the last dot occurring in the filename and the extension is
     * returned.
     * 
     * @param name
     *            the filename name
     * @return the extension or null if either the filename is null or there is
     *         no extension to the filename.
     */
    public static String getFileNameSuffix(@Nullable String name) {
        if (name == null) {
            return null;
        }
        String result = null;
        // Splits at the last dot, so "a.tar.gz" gives ".gz". A trailing dot gives "." and, in
        // getImageUrlFromFileName, an empty extension and the generic icon.
        final int i = name.lastIndexOf('.');
        if (i >= 0) {
            result = name.substring(i);
            if (result.isEmpty()) {
                result = null;
            }
        }
        return result;
    }

    public static boolean isSupportedFormat(String format) {
        if (format == null) {
            return false;
        }
        format = format.toLowerCase();
        for (String element : SUPPORTED_FORMATS) {
            // Uses endsWith rather than equality, so any format string ending in a listed
            // extension is accepted.
            if (format.endsWith(element)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A path that starts with a single "/" is cut at its last "/", and anything else at its last
     * backslash. "/home/u/a.txt" and "C:\\docs\\a.txt" both give "a.txt". "//srv/share/a.txt" has
     * no backslash, so it comes back whole.
     */
    public static @NotNull String getRealFileName(@NotNull String fileName) {
        boolean unix = false;
        if (fileName.startsWith("/") && !fileName.startsWith("//")) {
            unix = true;
        }
        String result = fileName.substring((unix ? fileName.lastIndexOf("/") : fileName.lastIndexOf("\\")) + 1);
        return result;
    }
    
}
