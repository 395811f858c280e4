package com.cydevia.alm.reindexer.internal;

import com.cydevia.alm.reindexer.IIndexRefresherJobUnit;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.JobParameterPrimitiveType;
import com.cydevia.platform.jobs.spi.SimpleJobParameter;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.SubterraURI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This factory is used to create {@link IIndexRefresherJobUnit} instances.
 */
public class IndexRefresherJobUnitFactory implements IJobUnitFactory {

	private IDataService dataService;
	
	public IndexRefresherJobUnitFactory() {
	}
	
	public void setDataService(@NotNull IDataService dataService) {
		this.dataService = dataService;
	}
	
	@Override
	public IJobUnit createJobUnit(String name) throws GenericJobException {
		IJobUnit jobUnit = new IndexRefresherJobUnit(name, this);
		return jobUnit;
	}

	@Override
	public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
		BasicJobDescriptor desc = new BasicJobDescriptor(IIndexRefresherJobUnit.JOB_LABEL, jobUnit);
		
		JobParameterPrimitiveType stringType = new JobParameterPrimitiveType(String.class.getSimpleName(), String.class);
		
		desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "index", "Index", stringType));
		desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "query", "Query", stringType));
		
		return desc;
	}
	
	@Override
	public String getName() {
		return "index.refresher";
	}
	
	// refreshes index
	private final class IndexRefresherJobUnit extends AbstractJobUnit implements IIndexRefresherJobUnit {
		// index name(s) as given, comma separated
		private @Nullable String index = null;
		
		// index name(s)
		private @NotNull List<String> indexes = Arrays.asList(new String[]{"WorkItem"});
		
		// query to filter items in the index
		private @Nullable String query = null;
		
		// refresh group size
		private static final int groupSize = 50;

		public IndexRefresherJobUnit(@NotNull String name, @NotNull IJobUnitFactory creator) {
			super(name, creator);
		}
		
		@Override
		public void activate() throws GenericJobException {
			// Only an unfiltered job can cover another: a job with a query refreshes just a
			// subset, so it must not cancel anything.
			if (!ObjectUtils.emptyString(query)) {
				// query is specified, other jobs cannot be compared by their queries
				return;
			}
			
			// cancel other pending refresher jobs covered by this one
			List<IJob> rootJobs = getJob().getJobManager().getRootJobs();
			
			String projectId = getScopeAsProjectId(this);
			
			for (IJob rootJob : rootJobs) {
				// A non-null status means the job has already finished. Skipping this job's own id
				// keeps it from cancelling itself, since its own indexes trivially cover
				// themselves.
				if (rootJob.getStatus() != null || rootJob.getId().equals(getJob().getId())) {
					// job has already finished or it is this job
					continue;
				}
				
				IJobUnit jobUnit = rootJob.getJobUnit();
				String creatorName = jobUnit.getCreator().getName();
				if (!"index.refresher".equals(creatorName)) {
					continue;
				}
				
				// The cast depends on every unit created by a factory named "index.refresher"
				// implementing IIndexRefresherJobUnit. That name must stay in step with getName().
				IIndexRefresherJobUnit otherJob = (IIndexRefresherJobUnit)jobUnit;
				// A job that never had its index set yields an empty list here, and containsAll on
				// an empty list is always true, so such a job is covered on index grounds alone.
				List<String> otherIndexes = parseList(otherJob.getIndex());
				
				String otherProjectId = getScopeAsProjectId(otherJob);

				// this job covers the other job's indexes and project scope
				if (indexes.containsAll(otherIndexes) && (projectId == null || projectId.equals(otherProjectId))) {
					// cancel the job
					getLogger().info("Cancelling job: " + rootJob.getId());
					rootJob.cancel();
				}
			}
		}
		
		/**
		 * Gets job unit's scope project id.
		 * 
		 * @param jobUnit	job unit to obtain project id for
		 * @return			project id or <code>null</code> if given job unit has no project specified via scope
		 */
		private @Nullable String getScopeAsProjectId(@NotNull IJobUnit jobUnit) {
			IContext scope = jobUnit.getScope();
			// return project id from scope if any
			return scope != null ? scope.getId().getContextName() : null;
		}
		
		@Override
		protected IJobStatus runInternal(IProgressMonitor progress) {
			// This looks up the data service from the platform rather than using the injected
			// field. getQueryWithScope still reads the field, so both must be available.
			IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);

			int totalSteps = 0;	// unknown amount of work
			
			progress.beginTask(getName(), totalSteps);
			try {
				getLogger().info("Query: " + query);
				getLogger().info("Indexes: " + indexes);
				
				List<String> failedIndexes = new ArrayList<>();
				
				for (String index : indexes) {
					getLogger().info("Processing index: " + index);
					
					// get query with scope associated with this index
					String queryWithScope = getQueryWithScope(index);
					getLogger().info("Using query: " + queryWithScope);

					if (progress.isCanceled()) {
						return getStatusCancelled(null);
					}
					
					try {
						// search for items to refresh
						IPObjectList objs = dataService.searchInstances(index, queryWithScope, null);
						getLogger().info("Found " + objs.size() + " objects");
						
						// process found items
						if (objs.size() > 0) {
							List<SubterraURI> uris = objs.getUrisList();
							// Caches are cleared for all found items before any group is
							// signalled, so every refresh in the loop reads fresh data.
							dataService.clearCaches(uris);
							
							// Splitting into groups of groupSize lets the job be cancelled between
							// groups. For example, 120 URIs become groups of 50, 50 and 20.
							List<List<SubterraURI>> lists = CollectionsUtil.splitList(uris, groupSize);
							for (int i = 0; i < lists.size(); i++) {
								List<SubterraURI> list = lists.get(i);
								if (progress.isCanceled()) {
									return getStatusCancelled(null);
								}
								
								getLogger().info(" - refreshing group #" + (i+1) + "/" + lists.size());
								dataService.objectsChanged(list);
							}
						}
					}
					catch (RuntimeException e) {
						failedIndexes.add(index);	// collect failed indexes
						getLogger().error("Refresh failed for index: " + index, e);
					}
				}

				if (!failedIndexes.isEmpty()) {
					// All failed indexes are listed in a single message, joined with ", ", for
					// example "WorkItem, WorkRecord".
					return getStatusFailed(Localization.getString("core.job.indexRefresh.failed.reindexerRefreshIndexes", new String[]{String.join(", ", failedIndexes)}), null);
				}
				
				return getStatusOK(null);
			}
			finally {
				// Progress is closed on every exit path, including cancel and failure returns.
				progress.done();
			}	
		}
		
		@Override
		public void setIndex(@Nullable String index) {
			// Null is rejected even though the parameter is marked @Nullable. A null index would
			// leave the list of indexes unchanged.
			if (index == null) {
				throw new IllegalArgumentException("index is null");
			}

			this.index = index;
			// Both the raw string (compared by other jobs in activate) and the parsed list are
			// kept. Blank entries are dropped, so "WorkItem, ,Module" gives [WorkItem, Module].
			indexes = parseList(index);
		}

		@Override
		public String getIndex() {
			return index;
		}
		
		@Override
		public void setQuery(@Nullable String query) {
			this.query = query;
		}
		
		@Override
		public String getQuery() {
			return query;
		}
		
		/**
		 * Gets up to date query for the given index. This should include the specified custom query and the job scope
		 * (project) if specified.
		 * 
		 * @param index		index to get query for
		 * @return			query for the given index
		 */
		private @NotNull String getQueryWithScope(@NotNull String index) {
			String projectId = getScopeAsProjectId(this);
			String scopeQuery = createScopeQuery(index, projectId);
			
			// Combines the scope query with the custom query. Either part may be null when there
			// is no project scope or no query.
			return dataService.getQueryHelper().andQuery(scopeQuery, query);
		}
		
		/**
		 * Creates scope query for the given index and project id.
		 * 
		 * @param index		index to create the scope query for
		 * @param projectId	project id to create the scope query for
		 * @return			scope query or <code>null</code> if project id is null
		 */
		private @Nullable String createScopeQuery(@NotNull String index, @Nullable String projectId) {
			String query = null;
			if (projectId != null) {
				// work records are scoped by the project of their work item
				if (index.equals("WorkRecord")) {
					// For example, project "p1" gives "workItem.project.id:p1".
					query = "workItem.project.id:" + projectId;
				}
				else {
					query = "project.id:" + projectId;
				}
			}
			return query;
		}
		
		/**
		 * Parses list of string values separated by comma.
		 * 
		 * @param s	value to parse
		 * @return	list of parsed string values or empty list
		 */
		private @NotNull List<String> parseList(@Nullable String s) {
			if (s == null) {
				return Collections.emptyList();
			}
			
			List<String> list = new ArrayList<>();
			for (String index : s.split(",")) {
				String str = index.trim();
				if (str.length() > 0) {
					list.add(str);
				}
			}
			return list;
		}
	}
}
