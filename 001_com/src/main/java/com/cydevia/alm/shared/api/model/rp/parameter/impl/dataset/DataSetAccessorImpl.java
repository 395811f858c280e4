/*
 * Builds a DataSet for a data-set parameter, either at a revision or limited to a time interval,
 * by running the parameter's Lucene or SQL query through the transaction. The accessor is a
 * one-shot builder: category and sort may be set first, and the first revision or interval call
 * marks it finished, after which any further call throws IllegalStateException. Lucene queries are
 * rendered through Velocity when the query type asks for it, decorated by the category, given the
 * type's subtype and wrapped with the scope before the search. SQL queries are rendered and have
 * comment markers rewritten. Each returned DataSet holds the search result and builds its portal
 * link on every openInTableLink call.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectsBase;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.DataSet;
import com.cydevia.alm.shared.api.model.rp.parameter.DataSetAccessor;
import com.cydevia.alm.shared.api.model.rp.parameter.IntervalField;
import com.cydevia.alm.shared.api.model.rp.parameter.SeparateByCategory;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisInterval;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.api.utils.links.PortalLinkBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.shared.navigation.IScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DataSetAccessorImpl extends DataSetAccessorAdapter {
	
	@NotNull private final DataSetParameterImpl parameter;
	@NotNull private final ReadOnlyTransaction transaction;
	/**
	 * Set only through category(), which allows it only for Lucene queries; null means the Lucene
	 * query is not decorated.
	 */
	private SeparateByCategoryImpl category;
	/**
	 * Null stands for no sorting; blank values are stored as null. It goes to the search and to
	 * WorkItem links.
	 */
	@Nullable private String sort;
	/**
	 * Set by revision or interval, so each accessor yields at most one DataSet.
	 */
	private boolean finished;
	
	DataSetAccessorImpl(@NotNull DataSetParameterImpl parameter, @NotNull ReadOnlyTransaction transaction) {
		
		this.parameter = parameter;
		this.transaction = transaction;
		
	}
	
	private void checkFinished() {
		
		if (finished) {
			
			throw new IllegalStateException("This accessor is already finished.");
			
		}
		
	}
	
	@Override
	@NotNull
	@GwtIncompatible
	public DataSet revision(@Nullable final String revision) {
		
		// Marked finished before branching, so even the empty result and the unsupported case use
		// up the accessor.
		checkFinished();
		finished = true;
		
		// Revision "0" returns DataSet.empty without running any query; a null revision is passed
		// on to baseline.
		if ("0".equals(revision)) {
			
			return DataSet.empty;
			
		}
		
		// Lucene is checked before SQL; a query type with neither flag throws.
		if (parameter.query.queryType.isLucene) {
			
			return createForLuceneAndRevision(revision);
			
		} else if (parameter.query.queryType.isSql) {
			
			return createForSqlAndRevision(revision);
			
		} else {
			
			throw new UnsupportedOperationException();
			
		}
		
	}
	
	@NotNull
	@GwtIncompatible
	private DataSet createForLuceneAndRevision(@Nullable final String revision) {
		
		String query = createLuceneQuery();
		// The unscoped query is kept as well because project links carry the project themselves
		// and take the query without the scope clause.
		final String queryWithScope = addScopeToLuceneQuery(query);
		// The prototype picks the object collection, and the cast gives access to search().
		final IterableWithSize<? extends ModelObject> items = ((ModelObjectsBase<?, ?>)(transaction.byEnum(parameter.type
				.prototype()))).search().query(queryWithScope).sort(sort).baseline(revision);
		
		return new DataSet() {
			
			@Override
			public int size() {
				
				return items.size();
			}
			
			@Override
			@NotNull
			public IterableWithSize<? extends ModelObject> items() {
				
				return items;
			}
			
			@Override
			@Nullable
			public PortalLink openInTableLink() {
				
				return createLinkForLuceneQuery(query, queryWithScope);
			}
			
			@Override
			@Nullable
			public String queryToShow() {
				
				return queryWithScope;
			}
			
		};
		
	}
	
	@Nullable
	private PortalLink createLinkForLuceneQuery(@NotNull String query, @NotNull String queryWithScope) {
		
		// A null project id sends WorkItem links to the repository with the fully scoped query;
		// the other types then get no link.
		String projectId = ((ScopeImpl) parameter.scope()).getOldScope().getProjectId();
		
		switch (parameter.type.prototype()) {
			
			case WorkItem:
				
				if (projectId != null) {
					
					return transaction.context().createPortalLink().project(projectId).workItems()
							.query(parameter.type.addSubtypeToLuceneQuery(query)).sorting(sort);
				}
				
				return transaction.context().createPortalLink().repository().workItems().query(queryWithScope)
						.sorting(sort);
				
			// With no project id, Plan falls through to TestRun, whose check also fails, and
			// default returns null.
			case Plan:
				
				if (projectId != null) {
					
					return transaction.context().createPortalLink().project(projectId).plans().query(query);
				}
				
			case TestRun:
				
				if (projectId != null) {
					
					return transaction.context().createPortalLink().project(projectId).testRuns()
							.query(parameter.type.addSubtypeToLuceneQuery(query));
				}
				
			default:
				return null;
		}
		
	}
	
	@Nullable
	private PortalLink createLinkForSqlQuery(@NotNull String query) {
		
		String projectId = ((ScopeImpl) parameter.scope()).getOldScope().getProjectId();
		PortalLinkBuilder linkBuilder = transaction.context().createPortalLink();
		
		if (parameter.type.prototype() == PrototypeEnum.WorkItem) {
			
			// The query is wrapped for the portal link, e.g. "select x" becomes "SQL:(select x)".
			// Only WorkItem gets a link.
			query = new StringBuilder("SQL:(").append(query).append(")").toString();
			
			return ((projectId != null) ? linkBuilder.project(projectId).workItems().query(query)
					: linkBuilder.repository().workItems().query(query));
		} else {
			
			return null;
		}
		
	}
	
	@NotNull
	@GwtIncompatible
	private DataSet createForSqlAndRevision(@Nullable final String revision) {
		
		// SQL is searched over all objects with no scope or subtype added; the query text itself
		// decides what is matched.
		final String query = createSqlQuery();
		final IterableWithSize<? extends ModelObject> items = transaction.objects().searchBySql(query)
				.baseline(revision);
		
		return new DataSet() {
			
			@Override
			public int size() {
				
				return items.size();
			}
			
			@Override
			@NotNull
			public IterableWithSize<? extends ModelObject> items() {
				
				return items;
			}
			
			@Override
			@Nullable
			public PortalLink openInTableLink() {
				
				return createLinkForSqlQuery(query);
			}
			
			@Override
			@Nullable
			public String queryToShow() {
				
				return query;
			}
			
		};
	}
	
	@NotNull
	private String createSqlQuery() {
		
		String query = parameter.query.generateSqlQuery();
		
		if (parameter.query.queryType.isVelocity) {
			
			query = new VelocityQueryRenderer(transaction, parameter.scope(), createLogTag(),
					parameter.getRenderingContext()).renderSql(query);
			
		}
		
		// Lines that start with // become -- lines, e.g. "\n// note" turns into "\n-- note". The
		// first line has no preceding newline and is left unchanged.
		query = query.replace("\n//", "\n--");
		
		return query;
	}
	
	@NotNull
	private String createLuceneQuery() {
		
		String query = parameter.query.luceneQuery;
		
		if (parameter.query.queryType.isVelocity) {
			
			query = new VelocityQueryRenderer(transaction, parameter.scope(), createLogTag(),
					parameter.getRenderingContext()).renderLucene(query);
			
		}
		
		// Decoration runs after Velocity rendering, so the category applies to the rendered text.
		if (category != null) {
			
			query = category.decorateLuceneQuery(query);
			
		}
		
		return query;
	}
	
	@NotNull
	private String createLogTag() {
		
		return new StringBuilder("Query for parameter: ").append(parameter.label()).toString();
	}
	
	@NotNull
	private String addScopeToLuceneQuery(@Nullable String query) {
		
		query = parameter.type.addSubtypeToLuceneQuery(query);
		
		// Parentheses keep the scope clause from binding to only part of the query, e.g. "a OR b"
		// becomes "(a OR b)". An empty or blank query stays unwrapped.
		if (!StringUtils.isEmptyTrimmed(query)) {
			
			query = new StringBuilder("(").append(query).append(")").toString();
			
		}
		
		IScope oldScope = ((ScopeImpl) parameter.scope()).getOldScope();
		
		// Only a ReadOnlyTransactionImpl gets the scope clause; other transactions get the query
		// with only the subtype added.
		if (transaction instanceof ReadOnlyTransactionImpl) {
			
			return PObjectTableDataProvider.handleScopeToQuery(oldScope, query);
			
		} else {
			
			return ObjectUtils.notNull(query);
		}
		
	}
	
	@Override
	@NotNull
	public DataSet interval(@NotNull IntervalField field, @NotNull TimeAxisInterval interval) {
		
		checkFinished();
		finished = true;
		
		// Interval sets exist only for Lucene queries; SQL throws after the accessor has already
		// been marked finished.
		if (parameter.query.queryType.isLucene) {
			
			return createForLuceneInterval(field, interval);
			
		} else {
			
			throw new UnsupportedOperationException();
			
		}
		
	}
	
	@NotNull
	@GwtIncompatible
	private DataSet createForLuceneInterval(@NotNull IntervalField field, @NotNull TimeAxisInterval interval) {
		
		String query = createLuceneQueryForInterval(field, interval);
		final String queryWithScope = addScopeToLuceneQuery(query);
		// No baseline is set here, so interval searches run on current data.
		final IterableWithSize<? extends ModelObject> items = ((ModelObjectsBase<?, ?>)(transaction.byEnum(parameter.type
				.prototype()))).search().query(queryWithScope).sort(sort);
		
		return new DataSet() {
			
			@Override
			public int size() {
				
				return items.size();
			}
			
			@Override
			@NotNull
			public IterableWithSize<? extends ModelObject> items() {
				
				return items;
			}
			
			@Override
			@Nullable
			public PortalLink openInTableLink() {
				
				return createLinkForLuceneQuery(query, queryWithScope);
			}
			
			@Override
			@Nullable
			public String queryToShow() {
				
				return queryWithScope;
			}
			
		};
		
	}
	
	private String createLuceneQueryForInterval(@NotNull IntervalField field, @NotNull TimeAxisInterval interval) {
		
		String query = StringUtils.getNotNullTrimmed(createLuceneQuery());
		// For base query q and field id f, the result is "f:<interval>" when q is blank and "(q)
		// AND f:<interval>" otherwise.
		String intervalQuery = new StringBuilder(String.valueOf(field.id())).append(":").append(interval.asLuceneQuery()).toString();
		
		if (query.isEmpty()) {
			
			return intervalQuery;
			
		} else {
			
			return (new StringBuilder("(").append(query).append(") AND ").append(intervalQuery).toString());
			
		}
		
	}
	
	@Override
	@NotNull
	public DataSetAccessor category(@Nullable SeparateByCategory category) {
		
		checkFinished();
		
		// The check runs before the value is stored, so even a null category throws for non-Lucene
		// queries.
		if (!parameter.query.queryType.isLucene) {
			
			throw new UnsupportedOperationException();
			
		}
		
		// The argument has to be a SeparateByCategoryImpl or null, or the cast fails.
		this.category = (SeparateByCategoryImpl) category;
		return this;
		
	}
	
	@Override
	@NotNull
	public DataSetAccessor sort(@Nullable String sort) {
		
		checkFinished();
		this.sort = sort;
		
		// Blank input such as "  " is stored as null, so neither search nor link receives an empty
		// sort.
		if (StringUtils.isEmptyTrimmed(sort)) {
			
			this.sort = null;
			
		}
		
		return this;
	}
	
}
