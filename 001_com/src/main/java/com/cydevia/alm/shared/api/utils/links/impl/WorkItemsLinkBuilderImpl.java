/*
 * Builds links to the work items list: create appends a workitems path part to the parent's anchor
 * and sets all collected parameters at once. Each public setter copies the builder and then
 * changes one or two keys on the copy, so the receiver itself is never changed. A key is held at
 * most once, and a later setter for the same key replaces its value.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.links.WorkItemsLinkBuilder;
import com.cydevia.alm.ui.shared.EasyURLPart;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorkItemsLinkBuilderImpl extends AbstractLinkBuilder implements WorkItemsLinkBuilder {
    
    private final LinkBuilderParent parent;
    /**
     * LinkedHashMap keeps keys in the order they were first set, and replacing a value keeps its
     * place.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    
    public WorkItemsLinkBuilderImpl(@NotNull final LinkBuilderParent parent) {
        this.parent = parent;
    }
    
    private WorkItemsLinkBuilderImpl(@NotNull final WorkItemsLinkBuilderImpl other) {
        // Reuses the public constructor and then copies the entries, so the copy has its own map.
        this(other.parent);
        this.params.putAll(other.params);
    }
    
    @NotNull
    @Override
    public EasyLinkBuilder create(@NotNull final LinkKind kind, final boolean outsideOfBaseline) {
        EasyLinkBuilder url = parent.create(kind, outsideOfBaseline);
        EasyURLPart anchor = url.anchor();
        anchor.addPathPart("workitems");
        // Passes the whole map, and it contains only keys with non-blank values.
        anchor.setQueryParams(params);
        return url;
    }

    @NotNull
    @Override
    public WorkItemsLinkBuilder query(@Nullable final String value) {
        return new WorkItemsLinkBuilderImpl(this).set("query", value);
    }

    @NotNull
    @Override
    public WorkItemsLinkBuilder resolution(@Nullable final String value) {
        return new WorkItemsLinkBuilderImpl(this).set("status", value);
    }

    @NotNull
    @Override
    public WorkItemsLinkBuilder personal(@Nullable final String value) {
        return new WorkItemsLinkBuilderImpl(this).set("status", value);
    }

    @NotNull
    @Override
    public WorkItemsLinkBuilder sorting(@Nullable final String value) {
        return new WorkItemsLinkBuilderImpl(this).set("sorting", value);
    }

    @NotNull
    @Override
    public WorkItemsLinkBuilder sidebarTestRun(@Nullable final String testRunPath) {
        // Sets two keys in one call, and a null or blank path still sets sidebar=testrun but drops
        // the testrun key.
        return new WorkItemsLinkBuilderImpl(this).set("sidebar", "testrun").set("testrun", testRunPath);
    }

    @NotNull
    @Override
    public WorkItemsLinkBuilder sidebarPlanning(@Nullable final String planId) {
        return new WorkItemsLinkBuilderImpl(this).set("sidebar", "planning").set("plan", planId);
    }

    @NotNull
    @Override
    public WorkItemsLinkBuilder sidebarPrioritization(@NotNull final String prioritizationField) {
        return new WorkItemsLinkBuilderImpl(this).set("sidebar", "prioritization").set("prioritization", prioritizationField);
    }

    @NotNull
    @Override
    public WorkItemsLinkBuilder sidebarApprovals(boolean myApprovals) {
        // When myApprovals is false, null is stored, which removes the key, so the link carries
        // only sidebar=approvals.
        return new WorkItemsLinkBuilderImpl(this).set("sidebar", "approvals").set("myApprovals", myApprovals ? "true" : null);
    }

    @NotNull
    @Override
    public WorkItemsLinkBuilder tab(@NotNull final String tab) {
        return new WorkItemsLinkBuilderImpl(this).set("tab", tab);
    }

    @Override
    @NotNull
    public WorkItemsLinkBuilder filterAllLevels() {
        // A fixed value, so this key is present once the method has been called.
        return new WorkItemsLinkBuilderImpl(this).set("filter_all_levels", "yes");
    }
    
    @NotNull
    private WorkItemsLinkBuilderImpl set(@NotNull final String key, @Nullable final String value) {
        // Null or blank removes the key, e.g. query("  ") on a builder holding query=a leaves the
        // copy with no query.
        if (value == null || value.trim().isEmpty()) {
            params.remove(key);
        } else {
            // Leading and trailing spaces stay in the stored value, and only values that are
            // entirely blank are dropped.
            params.put(key, value);
        }
        return this;
    }

}
