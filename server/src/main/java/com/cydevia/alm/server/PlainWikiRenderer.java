// Stand-in for the host's wiki renderer (its wiki plug-in sets the tracker's wiki rendering hook and the web front's module
// converter's), which is not part of this project: it renders no wiki markup and hands a document's wiki blocks, and an
// old-style module's page, on as they are written.
package com.cydevia.alm.server;

import com.cydevia.alm.tracker.internal.WikiRenderingProvider;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.web.internal.server.ModuleConverter;

import org.jetbrains.annotations.Nullable;

/**
 * Both accessors hand back their text argument unchanged (null included) and ignore every other
 * argument.
 */
class PlainWikiRenderer implements WikiRenderingProvider.IWikiRenderingAccessor, ModuleConverter.IWikiRenderingAccessor {

    @Override
    public String render(IModule document, String input, @Nullable String pdfExportId, boolean isCompare, String query, String language) {
        return input;
    }

    @Override
    public String render(IModule module, String content, String contextId, String panelId) {
        return content;
    }
}
