/*
 * Holds options for rendering a module: a required target, plus an optional query and language
 * fixed at construction. It also has two flags that stay false until their setters run. The
 * setters return this, so they can be chained after the constructor.
 */
package com.cydevia.alm.tracker.internal.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleRenderParams {
    @NotNull
    private final String target;
    @Nullable
    private final String query;
    @Nullable
    private final String language;
    private boolean renderWikiAsSources;
    private boolean skipResolvableContent;

    public ModuleRenderParams(@NotNull String target, @Nullable String query, @Nullable String language) {
	this.target = target;
	this.query = query;
	this.language = language;
    }

    @NotNull
    public String getTarget() {
	return this.target;
    }

    @Nullable
    public String getQuery() {
	return this.query;
    }

    @Nullable
    public String getLanguage() {
	return this.language;
    }

    public boolean renderWikiAsSources() {
	return this.renderWikiAsSources;
    }

    @NotNull
    public ModuleRenderParams renderWikiAsSources(boolean renderWikiAsSources) {
	this.renderWikiAsSources = renderWikiAsSources;
	return this;
    }

    public boolean skipResolvableContent() {
	return this.skipResolvableContent;
    }

    @NotNull
    public ModuleRenderParams skipResolvableContent(boolean skipResolvableContent) {
	this.skipResolvableContent = skipResolvableContent;
	return this;
    }
}
