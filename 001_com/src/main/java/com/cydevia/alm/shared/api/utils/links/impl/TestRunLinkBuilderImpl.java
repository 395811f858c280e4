/*
 * Builds portal links to a single test run page on top of the shared object link builder, adding
 * an optional selection and page mode to the URL anchor. Each setter returns a new instance that
 * carries the id, parent, revision and selection, so one builder can serve as the base for several
 * links. The tab methods pass this builder as the parent of a tab-specific builder, which calls
 * back into create here before adding its own anchor parameters.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.links.PageModeSelector;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.api.utils.links.TestRunLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.TestRunPropertiesLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.TestRunRecordsLinkBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TestRunLinkBuilderImpl extends AbstractObjectLinkBuilder implements TestRunLinkBuilder {

    /**
     * Final and set only through the constructors, so selection(...) always yields a new builder
     * rather than changing this one.
     */
    @Nullable
    private final String selection;
    @Nullable
    private String pageMode;


    public TestRunLinkBuilderImpl(final String id, final LinkBuilderParent parent) {
        super(id, parent);
        this.selection = null;
    }

    private TestRunLinkBuilderImpl(final String id, final LinkBuilderParent parent, final String revision, @Nullable final String selection) {
        super(id, parent, revision);
        this.selection = selection;
    }

    @NotNull
    @Override
    public TestRunLinkBuilder revision(@Nullable final String value) {
        // Keeps the current selection, so revision and selection can be chained in either order.
        return new TestRunLinkBuilderImpl(this.id, this.parent, value, this.selection);
    }

    @NotNull
    @Override
    public TestRunRecordsLinkBuilder tabRecords() {
        return new TestRunRecordsLinkBuilderImpl(this);
    }

    @NotNull
    @Override
    public TestRunPropertiesLinkBuilder tabProperties() {
        return new TestRunPropertiesLinkBuilderImpl(this);
    }

    @NotNull
    public PortalLink tabExecution() {
        return new TestRunExecutionLinkBuilderImpl(this);
    }

    @NotNull
    @Override
    public TestRunLinkBuilder selection(@Nullable final String value) {
        return new TestRunLinkBuilderImpl(this.id, this.parent, this.revision, value);
    }

    @NotNull
    @Override
    protected String getPageName() {
        // Page name handed to the base class, which builds the object URL from it.
        return "testrun";
    }

    @NotNull
    @Override
    public PageModeSelector pageMode() {
        return new PageModeSelectorImpl(this);
    }

    @NotNull
    @Override
    public EasyLinkBuilder create(@NotNull final LinkKind kind, final boolean outsideOfBaseline) {
        // The base class builds the object link first, and the test run parameters are then added
        // to its anchor.
        EasyLinkBuilder builder = super.create(kind, outsideOfBaseline);
        EasyURLPart anchor = builder.anchor();
        // Null, empty and whitespace-only values are skipped, e.g. selection("  ") adds no
        // selection parameter.
        if (!StringUtils.isEmptyTrimmed(this.selection)) {
            anchor.setQueryParam("selection", this.selection);
        }
        if (!StringUtils.isEmptyTrimmed(this.pageMode)) {
            anchor.setQueryParam("page_mode", this.pageMode);
        }
        return builder;
    }
}
