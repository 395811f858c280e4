/*
 * Links to a plan by id, adding optional selection and page_mode parameters on top of the shared
 * object link with its plan page part, id and revision. revision() and selection() return new
 * builders that carry the other value along. pageMode() returns a selector wrapping this builder,
 * so its page_mode is appended to this plan's full output.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.links.PageModeSelector;
import com.cydevia.alm.shared.api.utils.links.PlanLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanLinkBuilderImpl extends AbstractObjectLinkBuilder implements PlanLinkBuilder {

    @Nullable
    private final String selection;
    @Nullable
    private String pageMode;

    public PlanLinkBuilderImpl(@NotNull String id, @NotNull LinkBuilderParent root) {
        super(id, root);
        this.selection = null;
    }

    private PlanLinkBuilderImpl(@NotNull String id, @NotNull LinkBuilderParent parent, @Nullable String revision, @Nullable String selection) {
        super(id, parent, revision);
        this.selection = selection;
    }

    @Override
    @NotNull
    public PlanLinkBuilder revision(@Nullable String value) {
        // Keeps the current selection; a null or blank value leaves no revision parameter.
        return new PlanLinkBuilderImpl(id, parent, value, selection);
    }

    @Override
    @NotNull
    public PortalLink tabProperties() {
        // Goes through tab(), which calls this class's create, so the selection survives into the
        // tab link.
        return tab("properties"); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public PlanLinkBuilder selection(@Nullable String treeElementId) {
        return new PlanLinkBuilderImpl(id, parent, revision, treeElementId);
    }

    @Override
    @NotNull
    protected String getPageName() {
        return "plan";
    }

    @Override
    @NotNull
    public PageModeSelector pageMode() {
        return new PageModeSelectorImpl(this);
    }

    @Override
    @NotNull
    public EasyLinkBuilder create(@NotNull LinkKind kind, boolean outsideOfBaseline) {
        // The parent logic adds the plan path, id and revision first; selection follows.
        EasyLinkBuilder eb = super.create(kind, outsideOfBaseline);
        EasyURLPart part = eb.anchor();
        if (!StringUtils.isEmptyTrimmed(this.selection)) {
            part.setQueryParam("selection", this.selection); //$NON-NLS-1$
        }
        if (!StringUtils.isEmptyTrimmed(this.pageMode)) {
            part.setQueryParam("page_mode", this.pageMode); //$NON-NLS-1$
        }
        return eb;
    }

}
