/*
 * Builds links to the test runs list by appending a testruns path part to the parent's anchor and
 * adding optional status, executed and query parameters. Every setter returns a new instance that
 * copies the other three values, so a partly configured builder can be shared and extended without
 * affecting other links.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.links.TestRunsLinkBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TestRunsLinkBuilderImpl extends AbstractLinkBuilder implements TestRunsLinkBuilder {
    @NotNull
    private final LinkBuilderParent parent;
    @Nullable
    private final String query;
    @Nullable
    private final String status;
    @Nullable
    private final Integer executed;
    
    public TestRunsLinkBuilderImpl(@NotNull final LinkBuilderParent parent) {
        this(parent, null, null, null);
    }
    
    private TestRunsLinkBuilderImpl(@NotNull final LinkBuilderParent parent,
            @Nullable final String query, @Nullable final String status, @Nullable final Integer executed) {
        // Checked here because the public constructor delegates to this one, so every instance has
        // a parent.
        if (parent == null) {
            throw new NullPointerException("parent is null");
        }
        this.parent = parent;
        this.query = query;
        this.status = status;
        this.executed = executed;
    }
    
    @NotNull
    @Override
    public EasyLinkBuilder create(@NotNull final LinkKind kind, final boolean outsideOfBaseline) {
        EasyLinkBuilder url = parent.create(kind, outsideOfBaseline);
        EasyURLPart anchor = url.anchor();
        anchor.addPathPart("testruns");
        // Null, empty and whitespace-only status and query values are omitted from the link.
        if (!StringUtils.isEmptyTrimmed(this.status)) {
            anchor.setQueryParam("status", this.status);
        }
        // Only null is skipped, so executed(0) still adds executed=0.
        if (this.executed != null) {
            anchor.setQueryParam("executed", this.executed.toString());
        }
        if (!StringUtils.isEmptyTrimmed(this.query)) {
            anchor.setQueryParam("query", this.query);
        }
        return url;
    }

    @Override
    @NotNull
    public TestRunsLinkBuilder status(@Nullable final String id) {
        // Arguments go in the order parent, query, status, executed, and swapping them would put a
        // value under the wrong parameter.
        return new TestRunsLinkBuilderImpl(this.parent, this.query, id, this.executed);
    }

    @Override
    @NotNull
    public TestRunsLinkBuilder query(@Nullable final String value) {
        return new TestRunsLinkBuilderImpl(this.parent, value, this.status, this.executed);
    }

    @Override
    @NotNull
    public TestRunsLinkBuilder executed(@Nullable final Integer value) {
        return new TestRunsLinkBuilderImpl(this.parent, this.query, this.status, value);
    }
}
