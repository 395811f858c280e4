/*
 * Implements the builder service. It finds build artifacts and builds by composing query strings
 * for the data service, and it starts master build and clean jobs through the job services. It
 * finds running builds by scanning the job manager's active jobs. Collaborators are injected
 * through setters before init(), and the guarded setters throw once init has completed. In a
 * cluster, init subscribes to a reload message that forceConfigurationReload publishes after
 * reloading locally, so other nodes reprocess the same group entity's builder configuration as the
 * system user.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.IBuildInformationRepository;
import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.ICleanJobUnit;
import com.cydevia.alm.builder.IMasterBuildJobUnit;
import com.cydevia.alm.builder.IReportsRepository;
import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildArtifactSelector;
import com.cydevia.alm.builder.model.IBuildStatus;
import com.cydevia.alm.builder.security.BuildsPolicy;
import com.cydevia.alm.builder.security.IBuildsPolicy;
import com.cydevia.alm.builder.spi.IBuildArtifactEngineerRepository;
import com.cydevia.alm.builder.spi.IBuildArtifactRecognizerRepository;
import com.cydevia.alm.builder.spi.IBuildExtenderRepository;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.internal.GroupEntityIndexFunction;
import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.messages.ClusterMessage;
import com.cydevia.cluster.messages.ClusterMessageSubscriber;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.platform.jobs.scheduler.NodeSelector;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IQueryHelper;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.ContextId;

import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BuilderService implements IBuilderService {

	private static final Logger log = Logger.getLogger(BuilderService.class);


	/**
	 * Topic name shared by the publisher in forceConfigurationReload and the subscriber in
	 * initCluster; both must use this same value.
	 */
	private static final String MSG_RELOAD_ARTIFACTS = "reloadArtifacts";

	private final String buildNode;

	{
		// Read once per instance. A null value means no dedicated build node, so getNodeForBuild
		// falls back to any node.
		buildNode = System.getProperty("com.cydevia.cluster.build.node");
	}


	private IBuildInformationRepository bir;
	private IReportsRepository rr;

	private BuildsPolicy buildsPolicy;

	// services
	private IDataService dataService;
	private IJobService jobService;
	private IBuildArtifactEngineerRepository engRepo;
	private IBuildArtifactRecognizerRepository reconRepo;
	private IBuildExtenderRepository buildExtenderRepository;
	private ClusterService clusterService;
	private IProjectService projectService;

	private ISecurityService securityService;

	/**
	 * Volatile so failIfInitialized on any thread sees the true written at the end of init.
	 */
	private volatile boolean initialized = false;

	/**
	 * Matches the artifact index field groupEntity.id against the string form of the group
	 * entity's context id.
	 */
	private String getBuildArtifactGroupEntityQuery(IGroupEntity groupEntity) {
	    return "groupEntity.id:\"" + GroupEntityIndexFunction.getStringValue(groupEntity.getContextId()) + "\"";
    }

	@Override
	public IPObjectList getBuildArtifactsForProject(IProject project) {
		if (project == null) {
			throw new IllegalArgumentException("project is null");
		}

		final IQueryHelper queryHelper = getDataService().getQueryHelper();

		String query;

		query = getBuildArtifactGroupEntityQuery(project);
		// Excludes the artifact of type _group_entity that stands for the project itself, leaving
		// only its regular artifacts, sorted by label.
		query = queryHelper.andQuery(query, "NOT type:_group_entity");

		return getDataService().searchInstances("BuildArtifact", query, "label");
	}

	@Override
	public IBuildArtifact getBuildArtifactForGroupEntity(IGroupEntity groupEntity) {
		if (groupEntity == null) {
			throw new IllegalArgumentException("groupEntity is null");
		}

		final IQueryHelper queryHelper = getDataService().getQueryHelper();

		String query;

		query = getBuildArtifactGroupEntityQuery(groupEntity);
		// The reverse of getBuildArtifactsForProject: keeps only the artifact that represents the
		// group entity itself.
		query = queryHelper.andQuery(query, "type:_group_entity");

		IPObjectList found = getDataService().searchInstances("BuildArtifact", query, null);
		// With exactly one hit, it is returned directly. With several, for example two, the first
		// whose getGroupEntity equals the argument wins; if none equals it, the first in list
		// order is returned.
		if (found.size() != 1) {
			if (log.isDebugEnabled()) {
                log.debug("Incorrect number of group entity build artifacts: " + found);
			}

			for (Iterator iter = found.iterator(); iter.hasNext();) {
				IBuildArtifact buildArtifact = (IBuildArtifact) iter.next();
				if (groupEntity.equals(buildArtifact.getGroupEntity())) {
					if (log.isDebugEnabled()) {
                        log.debug("... using matching " + buildArtifact);
					}
					return buildArtifact;
				}
			}

			if (log.isDebugEnabled()) {
                log.debug("... using first one");
			}
			return (IBuildArtifact) CollectionsUtil.getFirst(found);
		}

		return (IBuildArtifact) CollectionsUtil.getFirst(found);
	}

	@Override
	public IPObjectList findBuildArtifacts(IBuildArtifactSelector selector) {
		if (selector == null) {
			throw new IllegalArgumentException("selector is null");
		}

		// An empty prefix is passed because the fields belong to BuildArtifact itself.
		String query = getBuildArtifactQuery("", selector.getGroupId(), selector.getArtifactId(), selector
				.getRepositoryTag());
		return getDataService().searchInstances("BuildArtifact", query, "label");
	}

	/**
	 * For groupId and artifactId, null or "*" leaves that field unconstrained. For repositoryTag,
	 * "*" leaves it unconstrained, while null requires the field to have no value. Example:
	 * (prefix "", "g", "*", null) gives "groupId:g" AND-ed with "NOT HAS_VALUE:repositoryTag".
	 * Passing "*" for all three returns null.
	 */
	private String getBuildArtifactQuery(String prefix, String str_groupId, String str_artifactId, String str_repositoryTag) {
		final IQueryHelper queryHelper = getDataService().getQueryHelper();

		String query = null;
		if (str_groupId != null && !"*".equals(str_groupId)) {
			query = prefix + "groupId:" + str_groupId;
		}
		if (str_artifactId != null && !"*".equals(str_artifactId)) {
			String artifactIdQuery = prefix + "artifactId:" + str_artifactId;
			if (query == null)
				query = artifactIdQuery;
			else
				query = queryHelper.andQuery(query, artifactIdQuery);
		}

		if (!"*".equals(str_repositoryTag)) {
			String repositoryTagQuery;

			if (str_repositoryTag != null)
				repositoryTagQuery = prefix + "repositoryTag:" + str_repositoryTag;
			else
				repositoryTagQuery = "NOT HAS_VALUE:" + prefix + "repositoryTag";

			// When no other clause exists, the tag clause is joined to the match-all "*:*". For
			// example, ("", "*", "*", null) gives "*:* AND NOT HAS_VALUE:repositoryTag".
			if (query == null)
				query = "*:* AND " + repositoryTagQuery;
			else
				query = queryHelper.andQuery(query, repositoryTagQuery);
		}

		return query;
	}

	@Override
    public IBuild runBuild(IBuildArtifact buildArtifact, String buildDescriptorName, String calculationDescriptorName, String buildTag, String deploymentSpaceName,
            Properties extensionProperties)
            throws GenericBuilderException {
		try {
			IJobSchedulerService schedulerService = (IJobSchedulerService) PlatformContext.getPlatform().lookupService(IJobSchedulerService.class);

			String jobLabel = MasterBuildJobUnitFactory.createBuildJobName(buildArtifact, buildDescriptorName, calculationDescriptorName);

			// These keyed parameters go to the "master.build" job. "scope" is the artifact's
			// context id and "localDeploymentSpaceName" carries deploymentSpaceName.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("buildArtifact", buildArtifact);
			params.put("buildDescriptorName", buildDescriptorName);
			params.put("calculationDescriptorName", calculationDescriptorName);
			params.put("buildTag", buildTag);
			params.put("localDeploymentSpaceName", deploymentSpaceName);
			params.put("properties", extensionProperties);
			params.put("scope", buildArtifact.getContextId());

			NodeSelector nodeSelector = getNodeForBuild();

			JobExecutionRequest request = new JobExecutionRequest("master.build", jobLabel, params, nodeSelector);

			// The unit type is checked after scheduling. The IllegalStateException thrown for a
			// wrong type is not a GenericJobException, so it propagates unwrapped.
			IJob job = schedulerService.scheduleImmediately(request);
			IJobUnit jobUnit = job.getJobUnit();
			if (!(jobUnit instanceof IMasterBuildJobUnit)) {
                String msg = "Error while executing build, expected master build but was: " + jobUnit;
				log.error(msg);
				throw new IllegalStateException(msg);
			}

			IMasterBuildJobUnit masterBuildJobUnit = (IMasterBuildJobUnit) jobUnit;

			// An IllegalStateException from getBuild is turned into a GenericBuilderException that
			// carries the job status message and error.
			try {
				return masterBuildJobUnit.getBuild();
			} catch (IllegalStateException ex) {
				throw new GenericBuilderException("Fatal error during activation: "
						+ job.getStatus().getMessage(), job.getStatus().getError());
			}
		} catch (GenericJobException ex) {
			throw new GenericBuilderException(ex);
		}
	}

	@Nullable
	private NodeSelector getNodeForBuild() {
		// A node is pinned only when both conditions hold. Outside a cluster, or with the property
		// unset, any node may run the build.
		return clusterService.isCluster() && buildNode != null ? NodeSelector.forNode(buildNode) : NodeSelector.ANY_NODE;
	}

	@Override
	public IBuild isBuildRunning(IBuildArtifact buildArtifact, String buildDescriptorName, String calculationDescriptorName) {
		IJob job = getRunningBuildJob(buildArtifact, buildDescriptorName, calculationDescriptorName);
		if (job != null) {
			// The cast holds because getRunningBuildJob returns only jobs whose unit is an
			// IMasterBuildJobUnit.
			IMasterBuildJobUnit masterBuildJobUnit = (IMasterBuildJobUnit) job.getJobUnit();
			return masterBuildJobUnit.getBuild();
		}

		return null;
	}

	@Override
	public IJob getRunningBuildJob(IBuildArtifact buildArtifact, String buildDescriptorName, String calculationDescriptorName) {
		MeasureTime measureTime = new MeasureTime();
		if (buildArtifact == null) {
			throw new IllegalArgumentException("artifact is null");
		}

		// At least one descriptor name is required, because matching below compares only non-null
		// names.
		if (buildDescriptorName == null && calculationDescriptorName == null) {
			throw new IllegalArgumentException();
		}

		for (Iterator jobs = jobService.getJobManager().getJobs().iterator(); jobs.hasNext();) {
			IJob handle = (IJob) jobs.next();
			JobState jobState = handle.getState();
			// Scans every job linearly. Only jobs in the activating, running or waiting state
			// count; other states are skipped.
			if (handle.getJobUnit() instanceof IMasterBuildJobUnit && (jobState.equals(JobState.STATE_ACTIVATING) || jobState.equals(JobState.STATE_RUNNING) || jobState.equals(JobState.STATE_WAITING))) {
				IMasterBuildJobUnit masterBuildJobUnit = (IMasterBuildJobUnit) handle.getJobUnit();

				// The names combine with OR. Example: build descriptor "b" with a null calculation
				// descriptor matches any active job whose build descriptor is "b", whatever its
				// calculation descriptor.
				boolean descriptorEquals = false;

				if (buildDescriptorName != null && buildDescriptorName.equals(masterBuildJobUnit.getBuildDescriptorName()))
					descriptorEquals = true;
				if (calculationDescriptorName != null && calculationDescriptorName.equals(masterBuildJobUnit.getCalculationDescriptorName()))
					descriptorEquals = true;
				// The requested artifact is passed first, so a running job for an artifact of an
				// enclosing group entity also counts as a match.
				if( descriptorEquals && eqalsOrParent(buildArtifact, masterBuildJobUnit.getBuildArtifact())) {
					log.debug("isBuildRunnning " + buildDescriptorName + "/" + calculationDescriptorName + " FOUND " + measureTime);
					return handle;
				}
			}
		}
		log.debug("isBuildRunnning " + buildDescriptorName + "/"+ calculationDescriptorName + " NOT FOUND " + measureTime);
		return null;
	}

	// first.equals(second) or first is inside second
	private boolean eqalsOrParent(IBuildArtifact first, IBuildArtifact second) {
		// True when the artifacts are equal, or their group entities are equal, or the first group
		// entity's location reports the second's location as a root location.
		if (first.equals(second)) {
			return true;
		}

		IGroupEntity firstGroupEntity = first.getGroupEntity();
		IGroupEntity secondGroupEntity = second.getGroupEntity();
		if (firstGroupEntity.equals(secondGroupEntity)) {
			return true;
		}

		return firstGroupEntity.getLocation().hasRootLocation(secondGroupEntity.getLocation());
	}

	@Override
	public IJob runCleanJob(String localDeploymentSpaceName)
			throws GenericBuilderException {
		try {
			// A unit from the "build.clean" factory is labelled with the space name. The space
			// name is set on the unit before the job is spawned and scheduled.
			IJobManager mgr = getJobService().getJobManager();
			IJobUnitFactory jobUnitFactory = getJobService()
                    .getJobUnitRepository().getJobUnitFactory(
                            "build.clean");
			ICleanJobUnit cleanJob = (ICleanJobUnit) jobUnitFactory
					.createJobUnit("Clean up shared local deployment space "
							+ localDeploymentSpaceName);

			cleanJob.setLocalDeploymentSpaceName(localDeploymentSpaceName);
			IJob job = mgr.spawnJob(cleanJob, null);
			job.schedule();
			return job;
		} catch (GenericJobException e) {
			throw new GenericBuilderException(e);
		}

	}

	@Override
	public IBuildInformationRepository getBuildInformationRepository() {
		return bir;
	}

	/**
	 * Like the other guarded setters, this rejects null and throws once init has run.
	 */
	public void setBuildInformationRepository(IBuildInformationRepository bir) {
		failIfInitialized();
		if (bir == null) {
			throw new IllegalArgumentException("bir is null");
		}
		this.bir = bir;
	}

	@Override
	public IReportsRepository getReportsRepository() {
		return rr;
	}

	public void setReportsRepository(IReportsRepository rr) {
		failIfInitialized();
		if (rr == null) {
			throw new IllegalArgumentException("rr is null");
		}
		this.rr = rr;
	}

	private IDataService getDataService() {
		return dataService;
	}

	public void setDataService(IDataService dataService) {
		failIfInitialized();
		if (dataService == null) {
			throw new IllegalArgumentException("dataService is null");
		}
		this.dataService = dataService;
	}

	private IJobService getJobService() {
		return jobService;
	}

	public void setJobService(IJobService jobService) {
		failIfInitialized();
		if (jobService == null) {
			throw new IllegalArgumentException("jobService is null");
		}
		this.jobService = jobService;
	}

	@Override
	public IPObjectList getBuilds() {
		return getDataService().searchInstances("Build", null, null);
	}

	/**
	 * The query reaches the group entity through the build's buildArtifact reference, hence the
	 * "buildArtifact." path, unlike the artifact query above.
	 */
	private String getBuildGroupEntityQuery(IGroupEntity groupEntity) {
		return "buildArtifact.groupEntity.id:\"" + GroupEntityIndexFunction.getStringValue(groupEntity.getContextId()) + "\"";
	}

	@Override
	public IPObjectList getBuilds(IProject project) {
		return queryBuilds(project, null, null);
	}

	@Override
	public IPObjectList getBuilds(IBuildArtifact buildArtifact) {
		return queryBuilds(buildArtifact, null, null);
	}

	@Override
	public IPObjectList queryBuilds(String query, String sort) {
	    return getDataService().searchInstances("Build", query, sort);
	}

	@Override
	public IPObjectList queryBuilds(IProject project, String query, String sort) {
		if (project == null) {
			throw new IllegalArgumentException("project is null");
		}

		String q = getBuildGroupEntityQuery(project);
		// The extra query is AND-ed only when it is non-null and non-empty.
		if (query != null && query.length() > 0)
			q = getDataService().getQueryHelper().andQuery(q, query);
		return getDataService().searchInstances("Build", q, sort);
	}

	@Override
	public IPObjectList queryBuilds(IBuildArtifact artifact, String query, String sort) {
		if (artifact == null) {
			throw new IllegalArgumentException("artifact is null");
		}

		final IQueryHelper queryHelper = getDataService().getQueryHelper();

		String q = getBuildGroupEntityQuery(artifact.getGroupEntity());
		// Uses the "buildArtifact." prefix so the same artifact rules apply through the reference.
		// A null repository tag on the artifact restricts the search to builds whose artifact has
		// no tag.
		String artifactQuery = getBuildArtifactQuery("buildArtifact.", artifact.getGroupId(), artifact.getArtifactId(), artifact.getRepositoryTag());
		q = queryHelper.andQuery(q, artifactQuery);
		if (query != null && query.length() > 0)
			q = queryHelper.andQuery(q, query);
		return queryBuilds(q, sort);
	}

	@Override
	public void removeFinishedBuild(@Nullable IBuild build) {
		if (build == null) {
			throw new IllegalArgumentException("build is null");
		}

		// check if the build is actually running
		if (checkIsBuildRunning(build)) {
			throw new IllegalStateException("Unable to remove unfinished build " + build.getUri());
		}

		getDataService().delete(build);
	}

	@Override
	public boolean checkIsBuildRunning(@NotNull IBuild build) {
		IBuildStatus status = build.getBuildStatus();
		IBuildStatus.BuildStatusType statusType = status.getType();
		// A build marked running or waiting whose job can no longer be found counts as not
		// running, so removeFinishedBuild may delete it.
		if (statusType == IBuildStatus.BuildStatusType.STATUS_TYPE_RUNNING || statusType == IBuildStatus.BuildStatusType.STATUS_TYPE_WAITING) {
			if (getJobForBuild(build) != null) {
				// the build is running, don't touch it.
				return true;
			}
		}
		return false;
	}

	@Override
	public IJob getJobForBuild(IBuild build) {
		if (build == null) {
			throw new IllegalArgumentException("build is null");
		}

		String jobId = build.getJobId();
		// A build without a job id has no job to look up, so the result is null.
		if (jobId == null) {
			return null;
		}

		return getJobService().getJobManager().getJob(jobId);
	}

	@Override
	public IBuildArtifactEngineerRepository getBuildArtifactEngineerRepository() {
		return engRepo;
	}

	public void setBuildArtifactEngineerRepository(IBuildArtifactEngineerRepository engRepo) {
		failIfInitialized();
		if (engRepo == null) {
			throw new IllegalArgumentException("engRepo is null");
		}
		this.engRepo = engRepo;
	}

	@Override
	public IBuildArtifactRecognizerRepository getBuildArtifactRecognizerRepository() {
		return reconRepo;
	}

	public void setBuildArtifactRecognizerRepository(IBuildArtifactRecognizerRepository reconRepo) {
		failIfInitialized();
		if (reconRepo == null) {
			throw new IllegalArgumentException("reconRepo is null");
		}
		this.reconRepo = reconRepo;
	}


	@Override
	public IBuildExtenderRepository getBuildExtenderRepository() {
		return buildExtenderRepository;
	}


	public void setBuildExtenderRepository(IBuildExtenderRepository buildExtenderRepository) {
		failIfInitialized();
		if (buildExtenderRepository == null) {
			throw new IllegalArgumentException("buildExtenderRepository " +
					"is null");
		}
		this.buildExtenderRepository = buildExtenderRepository;
	}

	/**
	 * These three setters have neither a null check nor a failIfInitialized guard.
	 */
	public void setClusterService(ClusterService clusterService) {
		this.clusterService = clusterService;
	}

	public void setProjectService(IProjectService projectService) {
		this.projectService = projectService;
	}

	public void setSecurityService(ISecurityService securityService) {
		this.securityService = securityService;
	}

    /**
     * Must run after the setters; a second call throws through failIfInitialized. Five
     * collaborators are checked here. The flag is set last, so it stays false if any step before
     * it throws. getBuildsPolicy returns null until this runs.
     */
    public void init() {
		failIfInitialized();

		if (bir == null) { throw new IllegalStateException("setBuildInformationRepository() was not called"); }
		if (rr == null) { throw new IllegalStateException("setReportsRepository() was not called"); }
		if (dataService == null) { throw new IllegalStateException("setDataService() was not called"); }
		if (projectService == null) { throw new IllegalStateException("setProjectService() was not called"); }
		if (clusterService == null) { throw new IllegalStateException("setClusterService() was not called"); }

		buildsPolicy = new BuildsPolicy();
		buildsPolicy.setDataService(dataService);
		
		if (clusterService.isCluster()) {
			initCluster();
		}
		initialized = true;
	}

	private void initCluster() {
		clusterService.messages().subscribe(MSG_RELOAD_ARTIFACTS, new ClusterMessageSubscriber<String>() {

			@Override
			public void receiveMessage(@NotNull final ClusterMessage<String> message) {
				// The reload runs as the system user. A GenericBuilderException is rethrown as a
				// RuntimeException because run() cannot throw checked exceptions.
				securityService.doAsSystemUser(new PrivilegedAction<Void>() {

					@Override
					public Void run() {
						// The message carries the context id published by
						// forceConfigurationReload, so a project group resolves as the group.
						IGroupEntity groupEntity = projectService.getGroupEntityForContextId(ContextId.getContextIdFromString(message.getData()));
						try {
							forceConfigurationReloadInternal(groupEntity);
						} catch (GenericBuilderException ex) {
							throw new RuntimeException(ex);
						}
						return null;
					}
				});
			}
		});
	}

	protected void failIfNotInitialized() {
		if (!initialized) { throw new IllegalStateException("Service not initialized"); }
	}

	/**
	 * Guards every mutating setter that calls it, so injected collaborators cannot change after
	 * init.
	 */
	protected void failIfInitialized() {
		if (initialized) { throw new IllegalStateException("Service is initialized"); }
	}

	@Override
	public void forceConfigurationReload(IGroupEntity groupEntity) throws GenericBuilderException {
		// The local reload runs first. The cluster message is published only if that reload did
		// not throw, using the normalized context id string that the subscriber parses back.
		forceConfigurationReloadInternal(groupEntity);
		if (clusterService.isCluster()) {
			clusterService.messages().publishMessage(MSG_RELOAD_ARTIFACTS, groupEntity.getContextId().toNormalizedString());
		}
	}

	private void forceConfigurationReloadInternal(IGroupEntity groupEntity) throws GenericBuilderException {
		// force reprocessing of the builder configuration of the group entity
		IBuilderPersistenceModule builderPersistenceModule = (IBuilderPersistenceModule) PlatformContext.getPlatform().lookupService(IBuilderPersistenceModule.class);
		try {
			builderPersistenceModule.processConfiguration(groupEntity.getContextId(), true);
		} catch (Exception e) {
			// Any exception is wrapped, with the group entity's display name and the cause's
			// localized message.
			throw new GenericBuilderException("Unable to reload configuration of " + getGroupEntityName(groupEntity) + ": " + e.getLocalizedMessage(), e);
		}
	}

	private String getGroupEntityName(IGroupEntity groupEntity) {
		if (groupEntity instanceof IProject) {
			IProject project = (IProject) groupEntity;
			return project.getName();
		} else if (groupEntity instanceof IProjectGroup) {
			IProjectGroup projectGroup = (IProjectGroup) groupEntity;
			return projectGroup.getName();
		}
		// Types other than project and project group fall back to String.valueOf, which yields
		// "null" for a null entity.
		return String.valueOf(groupEntity);
	}

	@Override
	public IBuildsPolicy getBuildsPolicy() {
		// Created in init, so this is null before init has run.
		return buildsPolicy;
	}

}
