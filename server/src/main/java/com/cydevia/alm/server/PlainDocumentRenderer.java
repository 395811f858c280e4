// Stand-in for the document renderer the web front sets (001_com's TrackerModuleRenderer, out with 001's read-only
// transaction chain): it renders no macros and hands a document's page and a work item's text on as they are stored.
package com.cydevia.alm.server;

import com.cydevia.alm.tracker.internal.INewRendererForTracker;
import com.cydevia.alm.tracker.internal.model.ModuleRenderParams;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;

import org.jetbrains.annotations.NotNull;

class PlainDocumentRenderer implements INewRendererForTracker {

    @Override
    @NotNull
    public String renderFromModule(@NotNull IModule module, @NotNull ModuleRenderParams params) {
        Text page = module.getHomePageContent();
        return render(module, params, page == null ? "" : page.convertToHTML().getContent());
    }

    @Override
    @NotNull
    public String render(@NotNull IModule module, @NotNull ModuleRenderParams params, @NotNull String content) {
        return content;
    }

    @Override
    @NotNull
    public String renderForSave(@NotNull IWorkItem wi, @NotNull String description) {
        return description;
    }
}
