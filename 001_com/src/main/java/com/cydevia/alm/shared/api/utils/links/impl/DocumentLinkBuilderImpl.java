/*
 * Builds links to a wiki document named by an optional space and a required name. Each fluent
 * method copies the builder with its parameter map and adds entries to the copy, so earlier
 * builders never change and can be reused. create() asks the parent for a base link and appends
 * wiki, then the space unless it is the default, then the name. It then writes the stored
 * parameters in a fixed order. A non-blank revision makes the parent build outside the baseline,
 * and a second revision switches the view to compare.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.links.DocumentLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.DocumentTreeLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.shared.EasyURLPart;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DocumentLinkBuilderImpl extends AbstractLinkBuilder implements DocumentLinkBuilder {

    /**
     * Query parameter values by parameter name. Values may be null. create reads them by key in
     * its own order, so insertion order does not shape the output.
     */
    private final Map<String, String> map;
    private final String space;
    private final String name;
    private final LinkBuilderParent root;

    private DocumentLinkBuilderImpl() {
        this.map = new LinkedHashMap<String, String>();
        this.space = null;
        this.name = null;
        this.root = null;
    }

    /**
     * Goes through the public constructor, so name and root are checked again, then takes every
     * entry of the source map.
     */
    private DocumentLinkBuilderImpl(@NotNull DocumentLinkBuilderImpl parent) {
        this(parent.space, parent.name, parent.root);
        this.map.putAll(parent.map);
    }

    /**
     * Space may be null or blank. Name and root go through validateNotNull, and a whitespace-only
     * name is rejected.
     */
    public DocumentLinkBuilderImpl(@Nullable String space, @NotNull String name, @NotNull LinkBuilderParent root) {
        this.map = new LinkedHashMap<String, String>();
        ObjectUtils.validateNotNull(name, "name"); //$NON-NLS-1$
        if (name.trim().isEmpty()) {
            throw new IllegalArgumentException("name is empty"); //$NON-NLS-1$
        }
        ObjectUtils.validateNotNull(root, "parent"); //$NON-NLS-1$
        this.space = space;
        this.name = name;
        this.root = root;
    }

    @Nullable
    private String get(@NotNull String key) {
        return this.map.get(key);
    }

    /**
     * Writes a parameter only when its stored value is non-blank, so a value cleared with null,
     * e.g. filter("a").filter(null), yields no query parameter.
     */
    private void copy(@NotNull EasyURLPart part, @NotNull String name) {
        String value = get(name);
        if (value != null && !value.trim().isEmpty()) {
            part.setQueryParam(name, value);
        }
    }

    /**
     * Checks whether the space is a non-default wiki space.
     *
     * @param spaceId
     *            - space id to check
     * @return true if space needs to be rendered
     */
    public static boolean isNonDefaultWikiSpace(@Nullable String spaceId) {
        // Null, blank and _default all mean the default space, which adds no path part; a space of
        // Specs yields wiki/Specs/<name>.
        return spaceId != null && !spaceId.trim().isEmpty() && !spaceId.equals("_default"); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public EasyLinkBuilder create(@NotNull LinkKind kind, final boolean outsideOfBaseline) {
        final String revision = get("revision"); //$NON-NLS-1$
        final String revision2 = get("revision2"); //$NON-NLS-1$

        boolean altGiven = revision != null && !revision.trim().isEmpty();
        boolean rev2Given = revision2 != null && !revision2.trim().isEmpty();
        // Either a revision or the caller's flag makes the parent build outside the baseline.
        EasyLinkBuilder eb = this.root.create(kind, altGiven || outsideOfBaseline);
        EasyURLPart pathBuilder = eb.anchor();
        pathBuilder.addPathPart("wiki"); //$NON-NLS-1$
        if (isNonDefaultWikiSpace(this.space)) {
            pathBuilder.addPathPart(this.space);
        }
        pathBuilder.addPathPart(this.name);
        copy(pathBuilder, "query"); //$NON-NLS-1$
        copy(pathBuilder, "sidebar"); //$NON-NLS-1$
        copy(pathBuilder, "testrun"); //$NON-NLS-1$
        copy(pathBuilder, "myApprovals"); //$NON-NLS-1$
        copy(pathBuilder, "mySignatures"); //$NON-NLS-1$
        copy(pathBuilder, "status"); //$NON-NLS-1$
        // View is copied first so that a second revision can then set it to compare. history() and
        // compareView() each refuse once the other has run, so a history view and a second
        // revision never both come from them.
        copy(pathBuilder, "view"); //$NON-NLS-1$
        if (rev2Given) {
            pathBuilder.setQueryParam("view", "compare"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (altGiven) {
            pathBuilder.setQueryParam("revision", revision); //$NON-NLS-1$
        }
        if (rev2Given) {
            pathBuilder.setQueryParam("revision2", revision2); //$NON-NLS-1$
        }
        copy(pathBuilder, "selection"); //$NON-NLS-1$
        copy(pathBuilder, "tab"); //$NON-NLS-1$
        copy(pathBuilder, "sorting"); //$NON-NLS-1$
        return eb;
    }

    /**
     * Changes this instance; every caller applies it to a fresh copy, which keeps returned
     * builders unchanged.
     */
    @NotNull
    private DocumentLinkBuilderImpl put(@NotNull String key, @Nullable String value) {
        this.map.put(key, value);
        return this;
    }

    @Override
    @NotNull
    public DocumentLinkBuilder revision(@Nullable String value) {
        // Passing null clears an earlier revision, because the copy's entry is overwritten.
        return new DocumentLinkBuilderImpl(this).put("revision", value); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public DocumentLinkBuilder selection(@Nullable String headingRecordId) {
        return new DocumentLinkBuilderImpl(this).put("selection", headingRecordId); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public PortalLink compareView(@NotNull String revision, @NotNull String revision2) {
        ObjectUtils.validateNotNull(revision, "revision"); //$NON-NLS-1$
        ObjectUtils.validateNotNull(revision2, "revision2"); //$NON-NLS-1$
        // A view already set, as history() does, makes this throw IllegalStateException.
        if (get("view") != null) { //$NON-NLS-1$
            throw new IllegalStateException("View is already specified."); //$NON-NLS-1$
        }
        return new DocumentLinkBuilderImpl(this).put("revision", revision).put("revision2", revision2); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    @NotNull
    public DocumentTreeLinkBuilder tabTree() {
        // The tree builder takes this document as its parent, so its tab=tree is set after this
        // builder's own parameters, including any tab.
        return new DocumentTreeLinkBuilderImpl(this);
    }

    @Override
    @NotNull
    public DocumentLinkBuilder tab(@NotNull String tabId) {
        return new DocumentLinkBuilderImpl(this).put("tab", tabId); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public DocumentLinkBuilder filter(@Nullable String query) {
        return new DocumentLinkBuilderImpl(this).put("query", query); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public DocumentLinkBuilder sidebarTestRun(@Nullable String testRunName) {
        // Sets two entries, the sidebar kind and the test run name; a null name leaves only
        // sidebar=testrun in the link.
        return new DocumentLinkBuilderImpl(this).put("sidebar", "testrun").put("testrun", testRunName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    @Override
    @NotNull
    public DocumentLinkBuilder history() {
        // Refuses when compareView() has already set a second revision.
        if (get("revision2") != null) { //$NON-NLS-1$
            throw new IllegalStateException("Second revision is specified."); //$NON-NLS-1$
        }
        return new DocumentLinkBuilderImpl(this).put("view", "history"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    @NotNull
    public DocumentLinkBuilder sidebarApprovals(boolean myApprovals) {
        DocumentLinkBuilderImpl result = new DocumentLinkBuilderImpl(this).put("sidebar", "approvals"); //$NON-NLS-1$ //$NON-NLS-2$
        // False adds nothing and keeps any myApprovals entry copied from an earlier call.
        if (myApprovals) {
            result.put("myApprovals", String.valueOf(true)); //$NON-NLS-1$
        }
        return result;
    }

    @Override
    @NotNull
    public DocumentLinkBuilder sidebarSignatures(@Nullable String status, boolean mySignatures) {
        DocumentLinkBuilderImpl result = new DocumentLinkBuilderImpl(this).put("sidebar", "signatures"); //$NON-NLS-1$ //$NON-NLS-2$
        // Without a status, neither status nor mySignatures is added, whatever mySignatures is.
        if (status != null) {
            result = result.put("status", status); //$NON-NLS-1$
            if (mySignatures) {
                result = result.put("mySignatures", String.valueOf(true)); //$NON-NLS-1$
            }
        }
        return result;
    }

    @Override
    @NotNull
    public DocumentLinkBuilder sorting(@Nullable String sorting) {
        return new DocumentLinkBuilderImpl(this).put("sorting", sorting); //$NON-NLS-1$
    }

}
