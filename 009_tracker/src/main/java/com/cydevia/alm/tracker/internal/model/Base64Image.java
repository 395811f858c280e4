/*
 * Turns an image data URI into raw image bytes plus a generated attachment name: fromSource parses
 * and decodes the URI, and the name comes from generateName and formatDate.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.core.util.Base64;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Base64Image {

    private static final String ATTACHMENT_DATE_FORMAT = "yyyyMMdd-HHmmss";

    private static final String ATTACHMENT_PREFIX = "screenshot";

    public static class ImageData {

        private final byte[] data;

        private final String name;

        private final String extension;

        private ImageData(@NotNull byte[] data, @NotNull String name, @NotNull String extension) {
            this.data = data;
            this.name = name;
            this.extension = extension;
        }

        @NotNull
        public String getName() {
            return name;
        }

        @NotNull
        public String getFileName() {
            return name + "." + extension;
        }

        @NotNull
        public byte[] getData() {
            return data;
        }
    }

    /**
     * Returns null unless src starts with "data:image". Otherwise "data:image/png;base64,AAAA"
     * gives extension "png", the text between the first "/" and the first ";". Everything after
     * the first comma is decoded. A source with no ";" makes substring throw.
     */
    @Nullable
    public static ImageData fromSource(@NotNull String src) {
        if (!src.startsWith("data:image")) {
            return null;
        }

        String extension = src.substring(src.indexOf("/") + 1, src.indexOf(";"));
        String dataString = src.substring(src.indexOf(",") + 1);

        return new ImageData(Base64.decode(dataString), generateName(), extension);
    }

    /**
     * The name is "screenshot-" plus the current time formatted as yyyyMMdd-HHmmss, so images
     * parsed within the same second get the same name and differ at most in extension.
     */
    @NotNull
    private static String generateName() {
        StringBuilder sb = new StringBuilder();
        sb.append(Base64Image.ATTACHMENT_PREFIX);
        sb.append("-").append(formatDate());
        return sb.toString();
    }

    @NotNull
    private static String formatDate() {
        ThreadSafeDateFormatWrapper formatter = new ThreadSafeDateFormatWrapper(new SimpleDateFormat(ATTACHMENT_DATE_FORMAT));
        return formatter.format(new Date());
    }
}
