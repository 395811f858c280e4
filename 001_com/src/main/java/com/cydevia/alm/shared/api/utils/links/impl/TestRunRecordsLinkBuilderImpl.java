/*
 * Adds the records tab to a link produced by its parent builder and can narrow it further by a
 * result value. The result method wraps this builder in an anonymous builder. That builder first
 * runs this create and then adds a result parameter.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.api.utils.links.TestRunRecordsLinkBuilder;
import com.cydevia.alm.ui.shared.EasyURLPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunRecordsLinkBuilderImpl extends AbstractLinkBuilder implements TestRunRecordsLinkBuilder {
    
    private final LinkBuilderParent parent;
    
    /**
     * This builder creates a link to a test run records tab page
     * @param parent is a parent builder
     */
    public TestRunRecordsLinkBuilderImpl(@NotNull final LinkBuilderParent parent) {
        // Fails here at construction instead of on the first create call.
        if (parent == null) {
            throw new NullPointerException("parent is null");
        }
        this.parent = parent;
    }
    
    @NotNull
    @Override
    public EasyLinkBuilder create(@NotNull final LinkKind kind, final boolean outsideOfBaseline) {
        EasyLinkBuilder linkBuilder = parent.create(kind, outsideOfBaseline);
        EasyURLPart anchor = linkBuilder.anchor();
        
        anchor.setQueryParam("tab", "records");
        
        return linkBuilder;
    }

    @Override
    @NotNull
    public PortalLink result(@Nullable final String value) {
        // A null or blank result returns this builder unchanged, so the link carries only
        // tab=records.
        if (value == null || value.trim().isEmpty()) {
            return this;
        }
        
        // The returned object is only a PortalLink, so no records-specific calls can follow
        // result.
        return new AbstractLinkBuilder() {
            @Override
            @NotNull
            public EasyLinkBuilder create(@NotNull final LinkKind kind, final boolean outsideOfBaseline) {
                // Delegates to the outer builder, so the parent's parameters and tab=records are
                // already on the anchor before result is set.
                EasyLinkBuilder linkBuilder = TestRunRecordsLinkBuilderImpl.this.create(kind, outsideOfBaseline);
                
                EasyURLPart anchor = linkBuilder.anchor();
                anchor.setQueryParam("result", value);

                return linkBuilder;
            }
        };
    }
    
}
