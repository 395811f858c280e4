package com.cydevia.alm.tracker.web.internal.server.pdfexport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Options of a PDF export as the user chose them.
 */
public interface IPdfProperties {

    /**
     * Page orientation.
     */
    enum Orientation {
        PORTRAIT,
        LANDSCAPE;

        /**
         * "landscape" (any case) gives LANDSCAPE; anything else, null included, gives PORTRAIT.
         */
        @NotNull
        public static Orientation create(@Nullable String value) {
            // The value is trimmed and compared ignoring case, so " Landscape " gives LANDSCAPE
            // while "landscapes" gives PORTRAIT.
            return value != null && LANDSCAPE.name().equalsIgnoreCase(value.trim()) ? LANDSCAPE : PORTRAIT;
        }
    }

    /**
     * Paper size name (e.g. "A4"), or null for the default.
     */
    @Nullable
    String paperSize();

    @NotNull
    Orientation orientation();

    /**
     * Whether wide content is scaled down to the page width.
     */
    boolean adjustWidth();

    boolean generateBookmarks();

    boolean includeHeaderFooter();
}
