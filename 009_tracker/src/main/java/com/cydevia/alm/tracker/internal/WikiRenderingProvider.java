/*
 * Holds a static rendering hook through which wiki markup of a module is rendered. Callers use
 * render, which delegates every argument to the installed accessor.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.model.IModule;

import org.jetbrains.annotations.Nullable;

public class WikiRenderingProvider {
    /**
     * Must be assigned before render is first called, because render calls it without a null
     * check.
     */
    public static IWikiRenderingAccessor wikiRenderingAccessor;

    public static String render(IModule document, String input, @Nullable String pdfExportId, boolean isCompare, String query, String language)
    {
        return wikiRenderingAccessor.render(document, input, pdfExportId, isCompare, query, language);
    }

    public interface IWikiRenderingAccessor
    {
        String render(IModule document, String input, @Nullable String pdfExportId, boolean isCompare, String query, String language);
    }
}
