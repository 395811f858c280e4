/*
 * Computes plan statistics by running SQL against the index database at the plan's revision, using
 * either a subclass query or a query generated from a first pass over all planned work items.
 * calculateResult picks the path: the generated-query path needs a non-null revision, a configured
 * internal PostgreSQL and at least one calculated-field configuration. Choosing that path stores
 * the configuration provider that the three configuration getters read afterwards. In that path,
 * queryForAllPlannedItems runs the general query and passes its rows to a generator that returns
 * the second query; an empty result yields zero statistics. Subclasses supply buildQuery and a
 * DbWorkerImpl whose collectData fills the counters that run packs into PlanStatistics.
 */
package com.cydevia.alm.tracker.internal.model;

import com.google.inject.Inject;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IPlanStatistics;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig;
import com.cydevia.subterra.index.IDb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractPlanDbStatisticsCalculator extends
        AbstractPlanStatisticsCalculator implements PlanStatisticsCalculator {

	private static Logger log = Logger.getLogger(AbstractPlanDbStatisticsCalculator.class);

	/**
	 * Base for result-set workers: subclasses read rows in collectData and add into the four
	 * counters, which run then combines with the plan's hour flag and ideal progress factor. run
	 * never resets the counters, so they start from whatever an earlier run left.
	 */
	protected abstract class DbWorkerImpl implements IDb.DbWorker<IPlanStatistics> {

		protected float doneValue = 0;
		protected float todoValue = 0;
		protected int unresolved = 0;
		protected int resolved = 0;

		@Override
		@NotNull
		public IPlanStatistics run(@NotNull final ResultSet resultSet)
				throws Exception {
			collectData(resultSet);
			return new PlanStatistics(doneValue, todoValue, resolved,
					unresolved, plan.areValuesInHours(),
					calculateIdealProgressFactor());
		}

		protected abstract void collectData(ResultSet resultSet) throws Exception;

		/**
		 * Reads the column aliased countValue from the current row, so the query given to
		 * calculate must select a column with that alias or getInt throws SQLException.
		 */
		protected int getCount(ResultSet resultSet) throws SQLException {
			return resultSet.getInt(countValueColumn);
		}

		/**
		 * Only the integer 1 counts as resolved; 0, any other number and SQL NULL (which getInt
		 * reads as 0) count as unresolved.
		 */
		protected boolean isResolved(ResultSet resultSet) throws SQLException {
			if (1 == resultSet.getInt(resolutionColumn)) {
				return true;
			}
			return false;
		}

	}// end of DbWorkerImpl

	/**
	 * Column aliases that getCount and isResolved read, so the final query must alias its columns
	 * with exactly these names.
	 */
	protected static final String resolutionColumn = "isResolved";
	protected static final String countValueColumn = "countValue";

	/**
	 * Aliases the general query gives to the work item primary key, URI and type columns and to
	 * the project id column (see GeneralPlanQueryBuilder.fields).
	 */
	static final String type = "typeValue";
	static final String uri = "uriValue";
	static final String pk = "pkValue";
	static final String project = "projectId";

	/**
	 * Null until useCalculatedFieldsQueries runs with a revision on PostgreSQL; while it is null
	 * the three configuration getters return empty collections.
	 */
	private CalculatedFieldsConfigurationProvider cfConfigurations;

	private IDb dbService;

	/**
	 * Passed to every executeQuery call; a null revision also rules out the calculated-fields
	 * path.
	 */
	@Nullable
	protected final Long revision;

	public AbstractPlanDbStatisticsCalculator(@NotNull IPlan plan, @Nullable final Long revision) {
		super(plan);
		this.revision = revision;
		// Member injection runs inside the constructor, so setDB has set dbService before any
		// query method can be called.
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}

	@Inject
	public void setDB(@NotNull final IDb db) {
		this.dbService = db;
	}

	@NotNull
	protected IDb getDb() {
		return dbService;
	}

	@NotNull
	protected String queryForAllPlannedItems(@NotNull final IDb.DbWorker<String> dbWorker) {
		final String query = buildGeneralQuery();
		long duration = System.currentTimeMillis();
		try {
			return ObjectUtils.notNull(dbService.executeQuery(query, dbWorker, revision, true));
		} finally {
			duration = System.currentTimeMillis() - duration;
			log.info("Query execution (1st): " +  duration + " ms, revision = " + revision + " from " + getClass().getSimpleName());
		}
	}

	@NotNull
	protected IPlanStatistics calculate(@NotNull final String query, @NotNull final IDb.DbWorker<IPlanStatistics> dbWorker) {
		long duration = System.currentTimeMillis();
		try {
			return ObjectUtils.notNull(dbService.executeQuery(query, dbWorker, revision, true));
		} finally {
			duration = System.currentTimeMillis() - duration;
			log.info("Query execution (final): " + duration + " ms, revision = " + revision + " from " + getClass().getSimpleName());
		}
	}

	@NotNull
	protected abstract String buildQuery();

	@NotNull
	protected String buildGeneralQuery() {
		GeneralPlanQueryBuilder queryBuilder = new GeneralPlanQueryBuilder();

		queryBuilder.select();
		queryBuilder.fields().joinWorkItemProject()
				.inGivenPlanAndProject(plan);

		return queryBuilder.toString();
	}

	private class GeneralPlanQueryBuilder extends PlanQueryBuilder {

		@NotNull
		protected GeneralPlanQueryBuilder fields() {
			query.append("\nWORKITEM.C_PK AS ").append(pk).append(", ");
			query.append( "\nWORKITEM.C_URI AS ").append(uri).append(", ");
			query.append( "\nWORKITEM.C_TYPE AS ").append(type).append(", ");
			// No trailing comma here because the FROM clause comes next.
			query.append("\nPROJECT.C_ID AS ").append(project).append(" ");
			return this;
		}

		@NotNull
		protected GeneralPlanQueryBuilder joinWorkItemProject() {
			query.append("\nFROM WORKITEM \n, PROJECT");
			query.append("\nWHERE PROJECT.C_URI = WORKITEM.FK_URI_PROJECT");
			// Deliberately left open: the following builder call supplies the rest of this
			// condition.
			query.append("\nand  WORKITEM.C_URI ");
			return this;
		}

	}

	@Override
	@NotNull
	public Map<String, CalculatedFieldsConfig.CalculatedFieldConfig> getCalculatedFieldsConfigurations(@NotNull final String projectId, @NotNull final String typeId) {
		// Delegates to the provider created by useCalculatedFieldsQueries; before that, or when
		// that path was not chosen, an empty map is returned.
		return cfConfigurations != null ? cfConfigurations.getCalculatedFieldsConfigurations(projectId, typeId)
				: Collections.emptyMap();
	}

	@Override
	@NotNull
	public Set<String> getParentRoles(@NotNull final String projectId) {
		return cfConfigurations != null ? cfConfigurations.getParentRoles(projectId) : Collections.emptySet();
	}

	@Override
	@NotNull
	public Set<String> getCustomFieldIds(@NotNull final String projectId) {
		return cfConfigurations != null ? cfConfigurations.getCustomFieldIds(projectId) : Collections.emptySet();
	}

	@NotNull
	protected PlanStatistics getDefaultStatistics() {
		return new PlanStatistics(0, 0, 0, 0, plan.areValuesInHours(), calculateIdealProgressFactor());
	}

	@NotNull
	protected IPlanStatistics calculateResult(@NotNull final CalculatedFieldsPlanQueryGenerator cfQueryGenerator,
			@NotNull final IDb.DbWorker<IPlanStatistics> finalDbworker, @NotNull final Set<String> planningFields) {
		// Example: with revision 42, PostgreSQL and a configured calculated field, the general
		// query runs first and its generated query second. With a null revision, buildQuery's
		// query runs directly.
		if (useCalculatedFieldsQueries(planningFields)) {
			final String query = getHistoryQueryForCalculatedFields(cfQueryGenerator);
			// An empty generated query is treated as no data, and the second database call is
			// skipped.
			if (query.isEmpty()) {
				return getDefaultStatistics();
			}
			return calculate(query, finalDbworker);
		} else {
			return calculate(buildQuery(), finalDbworker);
		}
	}

	private boolean useCalculatedFieldsQueries(@NotNull final Set<String> planningFields) {
		// The null-revision check comes first, so no configuration provider is built when there is
		// no revision.
		if (revision == null || !isPostgresql()) {
			return false;
		}
		// Replaces the stored provider on each call, so the getters reflect the planning fields of
		// the latest calculateResult.
		cfConfigurations = new CalculatedFieldsConfigurationProvider(plan, planningFields);
		return cfConfigurations.hasAnyCalculatedFieldsConfiguration();
	}

	private boolean isPostgresql() {
		// PostgreSQL counts as in use when the internalPG setting is non-empty after trimming.
		return StringUtils.getNullIfEmptyTrimmed(Configuration.getInstance().database().internalPG()) != null;
	}

	@NotNull
	private String getHistoryQueryForCalculatedFields(@NotNull final CalculatedFieldsPlanQueryGenerator cfQueryGenerator) {
		return queryForAllPlannedItems(createParentLevelDbWorker(cfQueryGenerator));
	}

	@NotNull
	private IDb.DbWorker<String> createParentLevelDbWorker(@NotNull final CalculatedFieldsPlanQueryGenerator cfQueryGenerator) {
		// Adapts the generator into a worker: the general query's ResultSet is wrapped in
		// GeneralPlanQueryResultCollector, and the generator's string becomes the worker's result.
		return new IDb.DbWorker<String>() {

			@Override
			@NotNull
			public String run(@NotNull final ResultSet resultSet) throws Exception {
				return cfQueryGenerator.generate(new GeneralPlanQueryResultCollector(resultSet));
			}
		};

	}

}
