// Stand-in for the host's wiki renderer (its wiki plug-in sets the tracker's wiki rendering hook), which is not part of
// this project: it renders no wiki markup and hands a document's wiki blocks on as they are written.
package com.cydevia.alm.server;

import com.cydevia.alm.tracker.internal.WikiRenderingProvider;
import com.cydevia.alm.tracker.model.IModule;

import org.jetbrains.annotations.Nullable;

class PlainWikiRenderer implements WikiRenderingProvider.IWikiRenderingAccessor {

    @Override
    public String render(IModule document, String input, @Nullable String pdfExportId, boolean isCompare, String query, String language) {
        return input;
    }
}
