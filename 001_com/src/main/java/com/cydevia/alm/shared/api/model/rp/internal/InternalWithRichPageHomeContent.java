/*
 * Reads and writes a rich page's HTML body and supplies its PDF export properties.
 */
package com.cydevia.alm.shared.api.model.rp.internal;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.tracker.internal.exporter.ExportProperties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InternalWithRichPageHomeContent {

    @NotNull
    String getPageHtml();

    /**
     * Accepts null, even though getPageHtml is declared non-null.
     */
    void setPageHtml(@Nullable String wikiHtml);

    @NotNull
    @GwtIncompatible
    ExportProperties getPdfExportProperties();

}
