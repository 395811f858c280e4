/*
 * Builds links to a single work item on top of the shared object link builder, adding the revision
 * and any extra parameters as anchor query parameters. The revision and parameters methods return
 * new instances and copy the parameter map into them, so the receiver keeps its own values.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.links.WorkItemLinkBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.shared.EasyURLPart;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorkItemLinkBuilderImpl extends AbstractObjectLinkBuilder implements WorkItemLinkBuilder {

    @NotNull
    private final Map<String, String> parameters = new HashMap<String, String>();
    
    public WorkItemLinkBuilderImpl(@NotNull final String id, @NotNull final LinkBuilderParent parent) {
        super(id, parent);
    }
    
    private WorkItemLinkBuilderImpl(@NotNull final String id, @NotNull final LinkBuilderParent parent, @Nullable String revision) {
        super(id, parent, revision);
    }
    
    
    /**
     * Copies the id, parent, revision and every parameter entry.
     */
    private WorkItemLinkBuilderImpl(@NotNull WorkItemLinkBuilderImpl other) {
        super(other.id, other.parent, other.revision);
        this.addParameters(other.parameters);
    }

    @SuppressWarnings("cl:hashtable")
    @NotNull
    @Override
    public WorkItemLinkBuilder revision(@Nullable final String value) {
        // Copies the parameters into a builder with the new revision, leaving this one unchanged.
        return new WorkItemLinkBuilderImpl(this.id, this.parent, value).addParameters(this.parameters);
    }

    @Override
    @SuppressWarnings("cl:hashtable")
    @NotNull
    public WorkItemLinkBuilder parameters(@NotNull final Map<String, String> parameters) {
        // Adds the given entries to the copied ones, and a key that is already present takes the
        // new value.
        return new WorkItemLinkBuilderImpl(this).addParameters(parameters);
    }

    /**
     * Overrides the base class hook for query parameters on the object link's anchor.
     */
    @Override
    protected void setQueryParameters(@NotNull EasyURLPart anchor) {
        if (!StringUtils.isEmptyTrimmed(this.revision)) {
            anchor.setQueryParam("revision", this.revision);
        }
        
        // Entries with null or blank values are skipped, e.g. a tab entry with an empty value adds
        // nothing.
        for (Map.Entry<String, String> entry : this.parameters.entrySet()) {
            String value = entry.getValue();
            if (!StringUtils.isEmptyTrimmed(value)) {
                anchor.setQueryParam(entry.getKey(), value);
            }
        }
    }

    @NotNull
    @SuppressWarnings("cl:hashtable")
    private WorkItemLinkBuilderImpl addParameters(@NotNull final Map<String, String> parameters) {
        this.parameters.putAll(parameters);
        return this;
    }

    @NotNull
    @Override
    protected String getPageName() {
        return "workitem";
    }

}
