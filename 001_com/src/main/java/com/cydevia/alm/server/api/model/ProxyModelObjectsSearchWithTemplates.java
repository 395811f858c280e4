/*
 * Extends the prototype search with a flag that limits results either to templates or to
 * non-templates. By default templates are excluded; templates() returns a copy that finds only
 * templates. Every other builder method carries the flag into the new copy. The flag is added to
 * the query in createFullQuery and to the size cache key.
 */
package com.cydevia.alm.server.api.model;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectsSearch;
import com.cydevia.alm.shared.api.model.ModelObjectsSearchWithTemplates;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Search that either finds only templates or excludes them. */
public class ProxyModelObjectsSearchWithTemplates<T extends ModelObject> extends ProxyModelObjectsSearch<T> implements ModelObjectsSearchWithTemplates<T> {
	
	private final boolean templates;
	
	public ProxyModelObjectsSearchWithTemplates(@NotNull ProxyModelObjectsBase<T, ?> objects_, @Nullable String defaultSort_) {
		// Starts with the templates flag false, so the search excludes templates until templates()
		// is called.
		this(objects_, null, null, null, -1, defaultSort_, false);
	}
	
	private ProxyModelObjectsSearchWithTemplates(@NotNull ProxyModelObjectsBase<T, ?> objects_, @Nullable String query_, @Nullable String sort_, @Nullable String revision_, int limit_, @Nullable String defaultSort_, boolean templates_) {
		super(objects_, query_, sort_, revision_, limit_, defaultSort_);
		this.templates = templates_;
	}
	
	@Override
	@NotNull
	public ModelObjectsSearch<T> query(@Nullable String query_) {
		return new ProxyModelObjectsSearchWithTemplates<T>(objects, query_, sort, revision, limit, defaultSort, templates);
	}
	
	@Override
	@NotNull
	public ModelObjectsSearch<T> sort(@Nullable String sort_) {
		return new ProxyModelObjectsSearchWithTemplates<T>(objects, query, sort_, revision, limit, defaultSort, templates);
	}
	
	@Override
	@NotNull
	public ModelObjectsSearch<T> baseline(@Nullable String revision_) {
		return new ProxyModelObjectsSearchWithTemplates<T>(objects, query, sort, revision_, limit, defaultSort, templates);
	}
	
	@Override
	@NotNull
	public ModelObjectsSearch<T> limit(int limit_) {
		return new ProxyModelObjectsSearchWithTemplates<T>(objects, query, sort, revision, limit_, defaultSort, templates);
	}
	
	@Override
	@NotNull
	public ModelObjectsSearch<T> templates() {
		return new ProxyModelObjectsSearchWithTemplates<T>(objects, query, sort, revision, limit, defaultSort, true);
	}
	
	@Override
	@NotNull
	protected String createFullQuery() {
		// Non-template mode matches all documents except those with any isTemplate value. The
		// query helper then ANDs this clause with the user query.
		String templatesQuery = templates ? "isTemplate:true" : "(*:* AND NOT HAS_VALUE:isTemplate)";
		IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
		return dataService.getQueryHelper().andQuery(query, templatesQuery);
	}
	
	@Override
	@Nullable
	protected String createSizeCacheKey() {
		String key = super.createSizeCacheKey();
		// Adds "/true" or "/false" so template and non-template counts for the same query are
		// cached apart. Stays null when the base search has no revision.
		return key != null ? key + "/" + templates : null;
	}
}
