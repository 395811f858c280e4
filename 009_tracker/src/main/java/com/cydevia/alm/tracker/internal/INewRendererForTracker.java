/*
 * Renderer contract whose methods all return non-null strings: two render a module with render
 * parameters, one of them against a given base URL, and one renders a work item's description for
 * saving.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.ModuleRenderParams;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;

public interface INewRendererForTracker {

    @NotNull
    String renderFromModule(@NotNull IModule module, @NotNull ModuleRenderParams params);

    @NotNull
    String render(@NotNull IModule module, @NotNull ModuleRenderParams params, @NotNull String baseURLAddress);

    @NotNull
    String renderForSave(@NotNull IWorkItem wi, @NotNull String description);
}
