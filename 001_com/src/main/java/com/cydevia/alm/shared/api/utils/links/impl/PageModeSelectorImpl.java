/*
 * Wraps a parent link and adds a page_mode parameter once a mode is chosen. Unlike most builders
 * here it changes in place: edit() sets the mode on this instance and returns it as the final
 * link.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.links.PageModeSelector;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;

public class PageModeSelectorImpl extends AbstractLinkBuilder implements PageModeSelector {

    protected final LinkBuilderParent parent;
    private String pageMode;

    PageModeSelectorImpl(@NotNull LinkBuilderParent parent) {
        this.parent = parent;
    }

    @Override
    @NotNull
    public PortalLink edit() {
        pageMode = "edit"; //$NON-NLS-1$
        return this;
    }

    @Override
    @NotNull
    public EasyLinkBuilder create(@NotNull LinkKind kind, boolean outsideOfBaseline) {
        EasyLinkBuilder eb = this.parent.create(kind, outsideOfBaseline);
        EasyURLPart part = eb.anchor();
        // Without edit(), the output equals the parent's link.
        if (!StringUtils.isEmptyTrimmed(this.pageMode)) {
            part.setQueryParam("page_mode", this.pageMode); //$NON-NLS-1$
        }
        return eb;
    }

}
