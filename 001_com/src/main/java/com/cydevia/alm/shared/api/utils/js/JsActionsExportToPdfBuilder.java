package com.cydevia.alm.shared.api.utils.js;

import org.jetbrains.annotations.NotNull;

/**
 * PDF export combines project, space and document targeting with export settings.
 */
public interface JsActionsExportToPdfBuilder extends JsActionsWithProjectBuilder<JsActionsExportToPdfBuilder>,
        JsActionsWithSpaceBuilder<JsActionsExportToPdfBuilder>, JsActionsWithDocumentBuilder<JsActionsExportToPdfBuilder> {

    /**
     * Name of the paper size to export to
     */
    @NotNull JsActionsExportToPdfBuilder paperSize(@NotNull String paperSize);

    /**
     * Supported values are (case sensitive):
     * <ul>
     * <li>portrait</li>
     * <li>landscape</li>
     * </ul>
     */
    @NotNull JsActionsExportToPdfBuilder orientation(@NotNull String orientation);

    /**
     * Chooses whether content width is adjusted to the page during export.
     */
    @NotNull JsActionsExportToPdfBuilder adjustWidth(boolean doAdjustWidth);

    /**
     * Chooses whether page header and footer are included in the exported PDF.
     */
    @NotNull JsActionsExportToPdfBuilder includeHeaderFooter(boolean doIncludeHeaderFooter);
}
