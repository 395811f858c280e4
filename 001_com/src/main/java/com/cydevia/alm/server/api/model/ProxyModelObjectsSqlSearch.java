/*
 * Runs a raw SQL search through the platform data service, either on current data or on a baseline
 * revision set by baseline(). Each result is wrapped lazily through the owning ModelObjects, which
 * resolves each element's prototype separately, so a single result can mix object kinds. The
 * search is rebuilt rather than changed when the revision is set.
 */
package com.cydevia.alm.server.api.model;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjects;
import com.cydevia.alm.shared.api.model.ModelObjectsSqlSearch;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyModelObjectsSqlSearch extends ModelObjectsSearchBase<ModelObject> implements ModelObjectsSqlSearch {
	
	@NotNull
	private final ModelObjects objects;
	
	@NotNull
	private final String sql;
	
	@Nullable
	private final String revision;
	
	public ProxyModelObjectsSqlSearch(@NotNull ModelObjects objects_, @NotNull String sql_) {
		this(objects_, sql_, null);
	}
	
	private ProxyModelObjectsSqlSearch(@NotNull ModelObjects objects_, @NotNull String sql_, @Nullable String revision_) {
		this.objects = objects_;
		this.sql = sql_;
		this.revision = revision_;
	}
	
	@Override
	@NotNull
	public ModelObjectsSqlSearch baseline(@Nullable String revision_) {
		return new ProxyModelObjectsSqlSearch(objects, sql, revision_);
	}
	
	@Override
	@NotNull
	protected IterableWithSize<ModelObject> execute() {
		IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
		// A null revision searches current data; any other value searches that baseline.
		IPObjectList instances = revision == null ? dataService.sqlSearch(sql) : dataService.sqlSearchInBaseline(sql, revision);
		StrictList<IPObject> elements = new StrictListImpl<IPObject>(instances);
		return new LazyWrappingIterable<IPObject, ModelObject>(elements) {
			@Override
			@NotNull
			protected ModelObject wrap(@NotNull IPObject element) {
				// Each element is resolved by its own prototype, and this throws
				// UnsupportedOperationException for prototypes the enum does not know.
				return objects.getForOldApiObject(element);
			}
		};
	}
	
	@Override
	@Nullable
	protected String createSizeCacheKey() {
		// Without a revision the result can change between calls, so no size key is produced. With
		// revision "7" and sql "select x" the key is "SQL/7/select x".
		if (revision == null) {
			// can not store size in cache without revision info
			return null;
		}
		return "SQL/" + revision + "/" + sql;
	}
}
