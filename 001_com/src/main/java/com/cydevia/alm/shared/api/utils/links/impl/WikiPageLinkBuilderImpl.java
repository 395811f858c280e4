/*
 * Builds links to a wiki page from an optional space path, a page name and a parent builder. The
 * create method asks the parent for the base link and then adds the wiki path part, the space when
 * it is not the default one, and the page name. It finishes with the revision, any extra
 * parameters and the hash. The revision method returns a copy, while additionalParameters and hash
 * set fields on the current instance and return it.
 */
package com.cydevia.alm.shared.api.utils.links.impl;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.links.WikiPageLinkBuilder;
import com.cydevia.alm.ui.shared.EasyURLPart;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WikiPageLinkBuilderImpl extends AbstractLinkBuilder implements WikiPageLinkBuilder {

    private static final String REVISION = "rev";
    
    /**
     * Holds the revision under the rev key and keeps insertion order.
     */
    @NotNull
    private final Map<String, String> map = new LinkedHashMap<String, String>();
    @Nullable
    private final String spacePath;
    private final String name;
    private final LinkBuilderParent parent;
    private ReadOnlyStrictMap<String, String> parameters;
    private String hash;

    @SuppressWarnings("unused")
    private WikiPageLinkBuilderImpl() {
        this.spacePath = null;
        this.name = null;
        this.parent = null;
    }
    
    /**
     * Copies all values, including the map entries, so later puts on the copy's map leave the
     * original's map unchanged.
     */
    private WikiPageLinkBuilderImpl(@NotNull final WikiPageLinkBuilderImpl other) {
        this(other.spacePath, other.name, other.parent);
        this.map.putAll(other.map);
        this.parameters = other.parameters;
        this.hash = other.hash;
    }
    
    public WikiPageLinkBuilderImpl(@Nullable final String spacePath, @NotNull final String name, @NotNull final LinkBuilderParent parent) {
        this.spacePath = spacePath;
        this.name = name;
        this.parent = parent;

        // The fields are assigned before these checks, but a failing check throws, so no
        // half-checked instance is returned.
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("name is null or empty");
        }
        if (parent == null) {
            throw new NullPointerException("parent is null");
        }
    }

    @Nullable
    private String get(@NotNull final String name) {
        return this.map.get(name);
    }
    
    @NotNull
    @Override
    public EasyLinkBuilder create(@NotNull final LinkKind kind, final boolean outsideOfBaseline) {
        final String revision = get(REVISION);
        // A non-blank revision also makes the parent build an outside-of-baseline link, as if
        // outsideOfBaseline were true.
        boolean hasRevision = (revision != null) && !revision.trim().isEmpty();
        EasyLinkBuilder url = parent.create(kind, hasRevision || outsideOfBaseline);
        EasyURLPart anchor = url.anchor();
        
        // The Home page of the default space maps to a home path part with no wiki prefix, e.g.
        // name Home in the default space gives .../home, while name Setup gives .../wiki/Setup.
        boolean isHome = "Home".equals(this.name) && !DocumentLinkBuilderImpl.isNonDefaultWikiSpace(spacePath);
        if (!isHome) {
            anchor.addPathPart("wiki");
        }
        if (DocumentLinkBuilderImpl.isNonDefaultWikiSpace(spacePath)) {
            anchor.addPathPart(spacePath);
        }
        anchor.addPathPart(isHome ? "home" : this.name);
        
        if (hasRevision) {
            anchor.setQueryParam(REVISION, revision);
        }
        
        // Extra parameters are set after rev, in the map's iteration order.
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                anchor.setQueryParam(entry.getKey(), entry.getValue());
            }
        }
        
        if (hash != null) {
            anchor.setHash(hash);
        }

        return url;
    }
    
    @Override
    @NotNull
    public WikiPageLinkBuilder revision(@Nullable final String value) {
        // Works on a fresh copy, so this builder keeps its previous revision.
        return new WikiPageLinkBuilderImpl(this).put(REVISION, value);
    }
    
    @NotNull
    private WikiPageLinkBuilderImpl put(@NotNull final String name, @Nullable final String value) {
        // A null value is stored as is, and create then treats it as no revision.
        map.put(name, value);
        return this;
    }

    @NotNull
    @Override
    public WikiPageLinkBuilder additionalParameters(@NotNull final ReadOnlyStrictMap<String, String> map) {
        this.parameters = map;
        return this;
    }
    
    @NotNull
    @Override
    public WikiPageLinkBuilder hash(@Nullable final String hash) {
        this.hash = hash;
        return this;
    }

}
