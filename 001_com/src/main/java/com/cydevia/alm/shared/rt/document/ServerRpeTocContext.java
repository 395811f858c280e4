/*
 * Provides TOC context for `RpeHeadingPart` headings. Localization comes from the UI context,
 * labels and link-target ids come from the heading part itself, and the outline-number flag is the
 * one given to the constructor. Recalculation is always required and there is never an outline
 * prefix. The overloads for work item or heading base parts and for work item references throw
 * `UnsupportedOperationException`, so callers may pass only `RpeHeadingPart` values.
 */
package com.cydevia.alm.shared.rt.document;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemOrHeadingPartBase;
import com.cydevia.alm.shared.rpe.parts.impl.RpeHeadingPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.TocContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerRpeTocContext implements TocContext {

    @NotNull
    private final UiContext context;
    private final boolean isOutlineNumbersEnabled;

    public ServerRpeTocContext(@NotNull UiContext context, boolean isOutlineNumbersEnabled) {
        this.context = context;
        this.isOutlineNumbersEnabled = isOutlineNumbersEnabled;
    }

    @Override
    @NotNull
    public SharedLocalization localization() {
        return context.localization();
    }

    @Override
    @Nullable
    public String getLabel(@NotNull RpeHeadingPart part) {
        return part.getCompleteLabel();
    }

    @Override
    @Nullable
    public String getLabel(@NotNull WorkItemOrHeadingPartBase part) {
        // Only the `RpeHeadingPart` overload is supported; calling this with a work item or
        // heading base part always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    @Nullable
    public String getIcon(@NotNull WorkItemOrHeadingPartBase part) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRecalculationRequired() {
        return true;
    }

    @Override
    public boolean isOutlineNumbersEnabled() {
        return isOutlineNumbersEnabled;
    }

    @Override
    @Nullable
    public String getOutlinePrefix() {
        return null;
    }

    @Override
    @NotNull
    public String getIdForLinkTarget(@NotNull RpeHeadingPart value) {
        // Removes CR, LF and every whitespace character from the label, so "Scope of Work" becomes
        // "ScopeofWork".
        return value.getLabel().replaceAll("[\r\n\\s]", "");
    }

    @Override
    @NotNull
    public String getIdForLinkTarget(@NotNull WorkItemOrHeadingPartBase part) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Nullable
    public String getLabel(@NotNull WorkItemReference reference) {
        throw new UnsupportedOperationException();
    }

}
