/*
 * Runs one Maven build or calculation job for a build artifact and then copies the build's output
 * folders into the build information repository. A caller gets a unit from createJobUnit and
 * configures it through the IBuildJobUnit setters. activate then checks that the required setters
 * were called, creates a per-job local Maven repository under the work directory and spawns a
 * "build.deploy" job that shares the same settings. runInternal checks the security configuration,
 * gathers properties and derives the Maven goals, then runs Maven. Its finally block releases any
 * calculation environment and, for builds, deploys the results. The inner unit reads the factory's
 * three services through BuildJobUnitFactory.this, so they must be injected before units are
 * activated or run.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.IBuildInformationRepository;
import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.IMasterBuildJobUnit;
import com.cydevia.alm.builder.IReportsRepository;
import com.cydevia.alm.builder.ISourceRepository;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildDescriptor;
import com.cydevia.alm.builder.model.ICalculationDescriptor;
import com.cydevia.alm.builder.model.ISiteCalculationDescriptor;
import com.cydevia.alm.builder.spi.BIRDeployer;
import com.cydevia.alm.builder.spi.BuildPropertiesHelper;
import com.cydevia.alm.builder.spi.IBuildArtifactEngineer;
import com.cydevia.alm.builder.spi.IBuildArtifactEngineerRepository;
import com.cydevia.alm.builder.spi.IContextualBuildArtifact;
import com.cydevia.alm.builder.spi.IContextualBuildArtifactRepository;
import com.cydevia.alm.builder.spi.IPreparedBuildArtifact;
import com.cydevia.alm.builder.spi.StatusEvent;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.config.ISecurityConfiguration;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.SubjectStorage;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IJobUnitRepository;
import com.cydevia.platform.jobs.ILogEvent;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.HiddenJobDescriptor;
import com.cydevia.platform.jobs.spi.service.JobStatus;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.DirectoryScanner;
import org.jetbrains.annotations.Nullable;

/**
 * Job unit factory that creates BuildJobUnit instances and describes them as hidden jobs.
 */
public class BuildJobUnitFactory implements IJobUnitFactory {

	/**
	 * Returned by getName().
	 */
	public static final String JOB_NAME = "build.build";

	/**
	 * Read by activate() to find the "build.deploy" factory; like the other two services, its
	 * setter rejects null, so once set it cannot be cleared.
	 */
	private IJobService jobService;

	/**
	 * Used only on the calculation path, to map an artifact to the artifact of its group entity.
	 */
	private IBuilderService builderService;

	/**
	 * Used only by prepareCalculationEnvironment, to get the subject that is stored for the
	 * calculation run.
	 */
	private ISecurityService securityService;

	protected IJobService getJobService() {
		return jobService;
	}

	public void setJobService(final IJobService jobService) {
		if (jobService == null) {
			throw new IllegalArgumentException("jobService is null");
		}
		this.jobService = jobService;
	}

	protected IBuilderService getBuilderService() {
		return builderService;
	}

	public void setBuilderService(final IBuilderService builderService) {
		if (builderService == null) {
			throw new IllegalArgumentException("builderService is null");
		}
		this.builderService = builderService;
	}

	protected ISecurityService getSecurityService() {
		return securityService;
	}

	public void setSecurityService(final ISecurityService securityService) {
		if (securityService == null) {
			throw new IllegalArgumentException("securityService is null");
		}
		this.securityService = securityService;
	}

	/**
	 * Configuration contract of a build unit. The setters must be called before activation;
	 * activate() fails for each required value still missing. The descriptor names and the
	 * properties may stay null.
	 */
	public interface IBuildJobUnit extends IJobUnit {

		void setBuildArtifact(IBuildArtifact buildArtifact);

		void setBuildDescriptorName(String name);

		void setCalculationDescriptorName(String name);

		void setMavenRunner(IMavenRunner runner);

		void setBuildArtifactEngineerRepository(IBuildArtifactEngineerRepository repo);

		void setContextualBuildArtifactRepository(IContextualBuildArtifactRepository repo);

		void setDeploymentSpace(File dir);

		void setSourceRepository(ISourceRepository repo);

		void setBuildStamp(String stamp);

		void setBuildTag(String buildTag);

		void setBuildInformationRepository(IBuildInformationRepository repo);

		void setReportsRepository(IReportsRepository repo);

		void setProperties(Properties props);

	}

	/**
	 * Inner, not static, so it can reach the factory's services. It holds per-job configuration
	 * plus transient calculation state that runInternal's finally block cleans up.
	 */
	private final class BuildJobUnit extends AbstractJobUnit implements IBuildJobUnit {

		private static final String LOCAL_MAVEN_REPOSITORY_NAME = "_maven-repo";

		/**
		 * Assigned in activate(); passed to Maven as the local repository unless the
		 * shared-repository property is true.
		 */
		private File localMavenRepository;
		private IBuildArtifact buildArtifact;
		private IBuildArtifactEngineerRepository engineerRepo;
		private String buildDescriptorName;
		private IBuildInformationRepository bir;
		private String buildStamp;
		private String buildTag;
		private String calculationDescriptorName;
		private IContextualBuildArtifactRepository ctxRepo;
		private File deploymentSpace;
		private IMavenRunner mavenRunner;
		private IReportsRepository reportsRepo;
		private ISourceRepository sourceRepo;

		public BuildJobUnit(String name, IJobUnitFactory creator) {
			super(name, creator);
		}

		/**
		 * The order matters: configuration is checked first so the spawned deploy job never
		 * receives missing values, and the repository directory exists before it is registered as
		 * a job resource. An IOException from registration becomes a GenericJobException.
		 */
		@Override
		public void activate() throws GenericJobException {
			checkConfiguration();
			initLocalMavenRepository();
			try {
				getJob().addResource(new FileJobResource(localMavenRepository));
			} catch (IOException e) {
				throw new GenericJobException(
						"Local Maven repository location " + localMavenRepository
								+ " seems invalid", e);
			}

			//
			// Spawn the deploy job:
			//

			IJobManager mgr = getJob().getJobManager();
			// Needs setJobService to have been called on the factory.
			IJobUnitRepository unitRepo = BuildJobUnitFactory.this.getJobService().getJobUnitRepository();
			// The factory registered as "build.deploy" must create an IDeployJobUnit, or this cast
			// throws ClassCastException.
			DeployJobUnitFactory.IDeployJobUnit deployJob = (DeployJobUnitFactory.IDeployJobUnit) unitRepo.getJobUnitFactory(
					"build.deploy").createJobUnit(
					DeployJobUnitFactory.createDeployJobName(getBuildArtifact(),
							getDeploymentSpace()));
			deployJob.setBuildArtifact(getBuildArtifact());
			deployJob.setBuildArtifactEngineerRepository(getBuildArtifactEngineerRepository());
			deployJob.setBuildDescriptorName(getBuildDescriptorName());
			deployJob.setCalculationDescriptorName(getCalculationDescriptorName());
			deployJob.setContextualBuildArtifactRepository(getContextualBuildArtifactRepository());
			deployJob.setDeploymentSpace(getDeploymentSpace());
			deployJob.setScope(getScope());
			deployJob.setSourceRepository(getSourceRepository());
			deployJob.setWorkDir(getWorkDir());
			deployJob.setProperties(additionalProperties);
			// The deploy job is spawned with this unit's job as its parent.
			mgr.spawnJob(deployJob, getJob());
		}

		private void initLocalMavenRepository() {
			// The directory sits under the work directory, so each work directory gets its own
			// repository.
			localMavenRepository = new File(getWorkDir(), LOCAL_MAVEN_REPOSITORY_NAME);
			localMavenRepository.mkdirs();
		}

		/**
		 * Checks only values without which the job cannot run; the build and calculation
		 * descriptor names and the additional properties are optional and are not checked here.
		 */
		private void checkConfiguration() throws GenericJobException {
			if (bir == null) {
				throw new GenericJobException(
						"setBuildInformationRepository() was not called");
			}
			if (buildArtifact == null) {
				throw new GenericJobException("setBuildArtifact() was not called");
			}
			if (buildStamp == null) {
				throw new GenericJobException("setBuildStamp() was not called");
			}
			if (buildTag == null) {
				throw new GenericJobException("setBuildTag() was not called");
			}
			if (ctxRepo == null) {
				throw new GenericJobException(
						"setContextualBuildArtifactRepository() was not called");
			}
			if (deploymentSpace == null) {
				throw new GenericJobException("setDeploymentSpace() was not called");
			}
			if (engineerRepo == null) {
				throw new GenericJobException(
						"setBuildArtifactEngineerRepository() was not called");
			}
			if (mavenRunner == null) {
				throw new GenericJobException("setMavenRunner() was not called");
			}
			if (sourceRepo == null) {
				throw new GenericJobException("setSourceRepository() was not called");
			}
			if (reportsRepo == null) {
				throw new GenericJobException("setReportsRepository() was not called");
			}
		}

		public void setBuildArtifact(final IBuildArtifact buildArtifact) {
			if (buildArtifact == null) {
				throw new IllegalArgumentException("buildArtifact is null");
			}
			this.buildArtifact = buildArtifact;
		}

		public IBuildArtifact getBuildArtifact() {
			return buildArtifact;
		}

		public void setBuildArtifactEngineerRepository(
				final IBuildArtifactEngineerRepository repo) {
			if (repo == null) {
				throw new IllegalArgumentException("repo is null");
			}
			engineerRepo = repo;
		}

		public IBuildArtifactEngineerRepository getBuildArtifactEngineerRepository() {
			return engineerRepo;
		}

		/**
		 * A null name means no build step: isBuild() is then false and runInternal derives no
		 * build goals and does no BIR deployment.
		 */
		public void setBuildDescriptorName(final String name) {
			buildDescriptorName = name;
		}

		public String getBuildDescriptorName() {
			return buildDescriptorName;
		}

		public void setBuildInformationRepository(final IBuildInformationRepository repo) {
			if (repo == null) {
				throw new IllegalArgumentException("repo is null");
			}
			bir = repo;
		}

		public IBuildInformationRepository getBuildInformationRepository() {
			return bir;
		}

		public void setBuildStamp(final String stamp) {
			if (stamp == null) {
				throw new IllegalArgumentException("stamp is null");
			}
			buildStamp = stamp;
		}

		public String getBuildStamp() {
			return buildStamp;
		}

		public void setBuildTag(final String buildTag) {
			if (buildTag == null) {
				throw new IllegalArgumentException("buildTag is null");
			}
			this.buildTag = buildTag;
		}

		/**
		 * A null name means no calculation step; when both names are set, build goals come first
		 * and calculation goals follow.
		 */
		public void setCalculationDescriptorName(final String name) {
			calculationDescriptorName = name;
		}

		public String getCalculationDescriptorName() {
			return calculationDescriptorName;
		}

		public void setContextualBuildArtifactRepository(
				final IContextualBuildArtifactRepository repo) {
			if (repo == null) {
				throw new IllegalArgumentException("repo is null");
			}
			ctxRepo = repo;
		}

		public IContextualBuildArtifactRepository getContextualBuildArtifactRepository() {
			return ctxRepo;
		}

		public void setDeploymentSpace(final File dir) {
			if (dir == null) {
				throw new IllegalArgumentException("dir is null");
			}
			deploymentSpace = dir;
		}

		public File getDeploymentSpace() {
			return deploymentSpace;
		}

		public void setMavenRunner(final IMavenRunner runner) {
			if (runner == null) {
				throw new IllegalArgumentException("runner is null");
			}
			mavenRunner = runner;
		}

		public IMavenRunner getMavenRunner() {
			return mavenRunner;
		}

		public void setReportsRepository(final IReportsRepository repo) {
			if (repo == null) {
				throw new IllegalArgumentException("repo is null");
			}
			reportsRepo = repo;
		}

		public IReportsRepository getReportsRepository() {
			return reportsRepo;
		}

		public void setSourceRepository(final ISourceRepository repo) {
			if (repo == null) {
				throw new IllegalArgumentException("repo is null");
			}
			sourceRepo = repo;
		}

		public ISourceRepository getSourceRepository() {
			return sourceRepo;
		}

		/**
		 * Walks from this unit's job up the parent chain and returns the first unit that
		 * implements IMasterBuildJobUnit, the nearest one. For example, with the chain build,
		 * master, root it returns the master. If there is none, it throws a RuntimeException.
		 */
		private IMasterBuildJobUnit getMasterJobUnit() {
			for (IJob job = getJob(); job != null; job = job.getParent()) {
				IJobUnit unit = job.getJobUnit();
				if (unit instanceof IMasterBuildJobUnit) {
					IMasterBuildJobUnit master = (IMasterBuildJobUnit) unit;
					return master;
				}
			}
			throw new RuntimeException("INTERNAL ERROR");
		}

		/**
		 * Context passed to runMaven under the keys build, job, logger and buildArtifactFinder;
		 * this requires a master build unit among the ancestors.
		 */
		private Map createContextDataForMaven() {
			Map data = new HashMap();
			IMasterBuildJobUnit master = getMasterJobUnit();
			data.put("build", master.getBuild());
			data.put("job", master.getJob());
			data.put("logger", getLogger());
			data.put("buildArtifactFinder", new BuildArtifactFinder(getBuildArtifact()));
			return data;
		}

		/**
		 * Returns -1 rather than a count; runInternal begins its task with a total of 0 and
		 * reports worked(1) once after Maven and once after deployment.
		 */
		public int getWorkLength() {
			return -1;
		}

		private boolean isBuild() {
			if (buildDescriptorName != null) {
				return true;
			} else {
				return false;
			}
		}

		private boolean isCalculation() {
			if (calculationDescriptorName != null) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Returns a failed status for denied permission, an unknown calculation descriptor, a
		 * GenericBuilderException or a deployment IOException. It returns a cancelled status when
		 * cancellation is seen, and otherwise OK with the last StatusEvent message. Every path
		 * calls progress.done().
		 */
		@Override
		protected IJobStatus runInternal(final IProgressMonitor progress) {
			// check if we can execute it
			IJobStatus failedStatus = checkIfCanExecute();
			// checkIfCanExecute returns null when execution is allowed.
			if (failedStatus != null) {
				return failedStatus;
			}

			IBuildArtifact buildArtifact = getBuildArtifact();
			progress.beginTask(getName(), 0);
			// Set to true only around runMaven, so a GenericBuilderException thrown by the runner
			// is returned without being logged here, while exceptions from the earlier steps are
			// logged first.
			boolean noFailureLogging = false;
			// Set when the builder step failed, so that a later deployment IOException is only
			// logged and does not replace the failed status.
			boolean buildFailure =false;
			try {
				IContextualBuildArtifactRepository ctxRepo = getContextualBuildArtifactRepository();
				final IContextualBuildArtifact ctxArtifact = ctxRepo.getContextualBuildArtifact(buildArtifact);
				try {
					try {
						// The properties combine the contextual artifact, both descriptor names
						// and the properties given through setProperties.
						Properties props = BuildPropertiesHelper.gatherProperties(
								ctxArtifact, buildDescriptorName, calculationDescriptorName,
								additionalProperties);

						// Copied into final locals so the anonymous engineering context can
						// capture them.
						final ISourceRepository sourceRepoCopy = sourceRepo;
						final IContextualBuildArtifactRepository ctxRepoCopy = ctxRepo;
						IBuildArtifactEngineer engineer = engineerRepo
								.getBuildArtifactEngineer(buildArtifact.getType());
						// The engineer gets the source repository, the contextual artifact and its
						// repository. getPreparedBuildArtifact returns null, and registering an
						// output file throws IllegalStateException.
						IBuildArtifactEngineer.IEngineeringContext context = new IBuildArtifactEngineer.IEngineeringContext() {

							@Override
							public void registerOutputFile(File file) {
								throw new IllegalStateException();
							}

							@Override
							public ISourceRepository getSourceRepository()
							{
								return sourceRepoCopy;
							}

							@Override
							public IPreparedBuildArtifact getPreparedBuildArtifact() {
								return null;
							}

							@Override
							public IContextualBuildArtifact getContextualBuildArtifact()
							{
								return ctxArtifact;
							}

							@Override
							public IContextualBuildArtifactRepository getContextualBuildArtifactRepository()
							{
								return ctxRepoCopy;
							}
						};

						List goals = new ArrayList();
						if (isBuild()) {
							// Goals from the engineer take priority, even if that list is empty.
							// Only when it returns null is the "goals" property split on
							// whitespace, so "clean   install" gives [clean, install]. If that
							// property is absent too, the single goal "deploy" is used.
							List buildGoals = engineer.deriveMavenGoals(context,
									buildDescriptorName);
							if (buildGoals == null) {
								String configGoals = BuildPropertiesHelper.getPropertyValue(
										props, BUILD_CONFIG_GOALS);
								if (configGoals == null) {
									goals.add(DEFAULT_GOAL);
								} else {
									goals.addAll(Arrays.asList(configGoals.split("\\s+")));
								}
							} else {
								goals.addAll(buildGoals);
							}
						}
						if (isCalculation()) {
							ICalculationDescriptor calculationDescriptor = buildArtifact
									.getCalculationDescriptorWithExtensions(calculationDescriptorName);
							// Returning from here, and from any later return in this block, still
							// runs the finally block below, including the BIR deployment when a
							// build descriptor is also set.
							if (calculationDescriptor == null) {
								String textMsg = Localization.getString(
										"core.job.build.failed.unknownCalculationDescriptor",
										new String[] {calculationDescriptorName});
								return getStatusFailed(textMsg, null);
							}
							List calcGoals = calculationDescriptor.getGoals();
							// Only site calculations get a default goal; any other calculation
							// with no goals adds nothing to the list.
							if (calcGoals.isEmpty()
									&& calculationDescriptor instanceof ISiteCalculationDescriptor) {
								// default for site calculation
								calcGoals = Collections.singletonList("post-site");
							}
							goals.addAll(calcGoals);
							// For calculation runs, the plugin registry name is overridden and
							// plugin update checks are turned off.
							props.setProperty(BuildPropertiesHelper
									.getFullPropertyName("maven.plugin.registry.name"),
									"calculations-plugin-registry.xml");
							props.setProperty(BuildPropertiesHelper
									.getFullPropertyName("maven.check.plugin.updates"),
									"false");
							// Runs after the goals are fixed. It stores the subject and writes a
							// temporary file, and the finally block's cleanup undoes both.
							prepareCalculationEnvironment(props);
						}
						File pomFile = (File) ctxArtifact.getAttachedValue("local.pom");
						IMavenRunner mavenRunner = getMavenRunner();
						// Logged just before the run, so the log shows the exact properties Maven
						// receives.
						dumpProperties(props);
						// Defaults to false. When the property is true, null is passed instead of
						// the per-job repository directory.
						boolean sharedLocalMavenRepo = ObjectHelper
								.getPBoolean(
										BuildPropertiesHelper.getPropertyValue(props,
												BUILD_CONFIG_SHARED_LOCAL_REPOSITORY),
										false);
						// Last cancellation check before Maven starts; the cancelled status still
						// goes through the finally block.
						if (progress.isCanceled()) {
							return getStatusCancelled(null);
						}
						noFailureLogging = true;
						mavenRunner.runMaven(
								pomFile,
								props,
								goals,
								getLogger(),
								createContextDataForMaven(),
								sharedLocalMavenRepo ? null : localMavenRepository);
						noFailureLogging = false;
						progress.worked(1);
					} catch (GenericBuilderException e) {
						if (!noFailureLogging && getLogger().isErrorEnabled()) {
							getLogger().error(e.getMessage(), e);
						}
						buildFailure = true;
						return getStatusFailed(e.getMessage(), e);
					}
				} finally {
					// Runs whether Maven succeeded, failed or was cancelled, and even if
					// preparation stopped partway.
					if (isCalculation()) {
						cleanupCalculationEnvironment();
					}
					// Deployment also runs after a failed Maven run. A return in this finally
					// block replaces any status already being returned from the try block.
					if (isBuild()) {
						if (progress.isCanceled()) {
							return getStatusCancelled(null);
						}

						// deploy the result folder(s)
						try {
							deployToBIR(ctxArtifact, buildArtifact);
						} catch (IOException e) {
							if (getLogger().isErrorEnabled()) {
								getLogger().error(e.getMessage(), e);
							}
							// If the build already failed, the IOException is only logged, and the
							// pending failed status from the catch block is returned.
							if (!buildFailure){
								return getStatusFailed(e.getMessage(), e);
							}
						}
						progress.worked(1);
					}
				}

				// look for StatusEvent
				String statusMessage = null;
				// Scans every log event of this unit. The message of the last StatusEvent becomes
				// the OK status message, or null if there is none.
				Iterator events = getLogger().getLogEvents().iterator();
				while (events.hasNext()) {
					ILogEvent event = (ILogEvent) events.next();
					Object message = event.getMessage();
					if (message instanceof StatusEvent) {
						StatusEvent statusEvent = (StatusEvent) message;
						statusMessage = statusEvent.getMessage();
					}
				}
				return getStatusOK(statusMessage);
			} finally {
				progress.done();
			}
		}

		private static final String DEFAULT_GOAL = "deploy";

		private static final String BUILD_CONFIG_GOALS = "goals";
		private static final String BUILD_CONFIG_SHARED_LOCAL_REPOSITORY = "shared.local.repository";
		private static final String PATTERN_SPLIT_REGEXP = "[, ]+";

		@Nullable
		private IJobStatus checkIfCanExecute() {
			ISecurityConfiguration secConfig =
					Configuration.getInstance().security();

			if(isCalculation()) {
				if(!secConfig.canExecuteCalculations()) {
					getLogger().info(
							Localization.getString("security.executingCalculationsDisabled.message"));
					return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, null,
							Localization.getString("security.executingCalculationsDisabled"), null);
				}
			} else {
				if(!secConfig.canExecuteBuilds()) {
					getLogger().info(
							Localization.getString("security.executingBuildsDisabled.message"));
					return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, null,
							Localization.getString("security.executingBuildsDisabled"), null);
				}
			}
			return null;
		}

		private String getWSBaseURL() {
			String wsBaseURL = System.getProperty("calc.base.url", System
					.getProperty("base.url"));
			if (wsBaseURL == null) {
				getLogger()
						.warn(
								"Unable to determine webservices URL, neither 'base.url' nor 'calc.base.url' is set");
				wsBaseURL = "http://localhost";
			}
			return wsBaseURL;
		}

		private String getCydeviaPropertiesPaths() {
			// Builds a newline-separated list with the common property file first, then the
			// property file. For example, "/a/common.properties\n/a/cydevia.properties"; it is
			// empty when neither property is set.
			List<String> paths = new ArrayList<String>();
			String commonPropertyFile = System.getProperty("com.cydevia.commonPropertyFile");
			if (commonPropertyFile != null) {
				paths.add(commonPropertyFile);
			}
			// Only a missing property file is warned about; a missing common property file is left
			// out silently.
			String propertyFile = System.getProperty("com.cydevia.propertyFile");
			if (propertyFile != null) {
				paths.add(propertyFile);
			} else {
				getLogger().warn(
						"Unable to determine cydevia.properties location, 'com.cydevia.propertyFile' is not set");
			}
			StringBuilder pathsString = new StringBuilder();
			for (String path : paths) {
				if (pathsString.length() > 0) {
					pathsString.append("\n");
				}
				pathsString.append(path);
			}
			return pathsString.toString();
		}

		/**
		 * Both fields are set by prepareCalculationEnvironment and read by
		 * cleanupCalculationEnvironment, which runs in a finally block and so needs them kept
		 * outside the method.
		 */
		private File calcSupportFile;
		private String[] storedSubjectCredentials;

		/**
		 * Puts the two values returned for the stored subject, the base URL, the property file
		 * paths, the absolute work directory and the timestamp into the properties as
		 * calc.support.0 to calc.support.5. It then writes a temporary properties file of
		 * reports-location and project mappings and records its path as calc.support.file. Any
		 * IOException becomes a GenericBuilderException.
		 */
		private void prepareCalculationEnvironment(Properties props)
				throws GenericBuilderException {
			// Stored before the file is written, so if writing fails the subject is still released
			// by cleanup, because this field is already set.
			storedSubjectCredentials = SubjectStorage.getInstance().storeSubject(
					BuildJobUnitFactory.this.getSecurityService().getCurrentSubject());

			props.setProperty(BuildPropertiesHelper.getFullPropertyName("calc.support.0"),
					storedSubjectCredentials[0]);
			props.setProperty(BuildPropertiesHelper.getFullPropertyName("calc.support.1"),
					storedSubjectCredentials[1]);
			props.setProperty(BuildPropertiesHelper.getFullPropertyName("calc.support.2"),
					getWSBaseURL());
			props.setProperty(BuildPropertiesHelper.getFullPropertyName("calc.support.3"),
					getCydeviaPropertiesPaths());
			props.setProperty(BuildPropertiesHelper.getFullPropertyName("calc.support.4"),
					getWorkDir().getAbsolutePath());
			props.setProperty(BuildPropertiesHelper.getFullPropertyName("calc.support.5"),
					getCssTimestamp());

			try {
				// write calc support file
				calcSupportFile = File.createTempFile("CalcSupport", ".properties");
				// A fallback only; cleanupCalculationEnvironment deletes the file as soon as the
				// run ends.
				calcSupportFile.deleteOnExit();
				Properties calcSupportFileProps = new Properties();
				IBuildArtifact calcArtifact = getBuildArtifact();
				// The mappings always start from the group entity's artifact: any other artifact
				// is swapped for the artifact of its group entity, so the whole group tree is
				// recorded.
				if (!"_group_entity".equals(calcArtifact.getType())) {
					calcArtifact = BuildJobUnitFactory.this.getBuilderService().getBuildArtifactForGroupEntity(
							calcArtifact.getGroupEntity());
				}
				addCalcRRMappingSupportProp(calcSupportFileProps, calcArtifact);
				addCalcProjectSupportProp(calcSupportFileProps, calcArtifact);
				FileOutputStream calcSupportFileOutputStream = new FileOutputStream(
						calcSupportFile);
				// The stream is closed in finally even when store throws.
				try {
					calcSupportFileProps.store(calcSupportFileOutputStream, null);
				} finally {
					calcSupportFileOutputStream.close();
				}
				props.setProperty(BuildPropertiesHelper.getFullPropertyName("calc.support.file"),
						calcSupportFile.getAbsolutePath());
			} catch (IOException e) {
				throw new GenericBuilderException(
						"Error occurred while preparing calculation environment: "
								+ e.getLocalizedMessage(), e);
			}
		}

		private String getCssTimestamp() {
			return "";
		}

		/**
		 * Maps "rrMapping:group:artifact" to the artifact's folder reports location, for example
		 * "rrMapping:g:a", and recurses into contained artifacts. Because existing keys are
		 * skipped, an artifact contained more than once is written once and the recursion stops on
		 * repeated artifacts.
		 */
		private void addCalcRRMappingSupportProp(Properties calcSupportFileProps,
				IBuildArtifact artifact) {
			String key = "rrMapping:" + artifact.getGroupId() + ":" + artifact.getArtifactId();
			if (calcSupportFileProps.containsKey(key)) {
				return;
			}
			ILocation loc = getReportsRepository().getArtifactReportsLocation(artifact);
			loc = getReportsRepository().getFolderReportsLocation(loc);
			calcSupportFileProps.setProperty(key, loc.getLocationPath());
			Iterator iter = artifact.getContainedArtifacts().iterator();
			while (iter.hasNext()) {
				IBuildArtifact containedArtifact = (IBuildArtifact) iter.next();
				addCalcRRMappingSupportProp(calcSupportFileProps, containedArtifact);
			}
		}

		/**
		 * Maps "project:group:artifact" to the group and artifact id of the artifact's
		 * group-entity artifact. Group-entity artifacts map to themselves, so "project:g:a" gives
		 * "g:a". The method then writes type and URI entries, plus id mappings for projects and
		 * groups, and recurses into contained artifacts, skipping keys already written.
		 */
		private void addCalcProjectSupportProp(Properties calcSupportFileProps,
				IBuildArtifact artifact) {
			String key = "project:" + artifact.getGroupId() + ":" + artifact.getArtifactId();
			if (calcSupportFileProps.containsKey(key)) {
				return;
			}
			String projectGroupId = artifact.getGroupId();
			String projectArtifactId = artifact.getArtifactId();
			if (!"_group_entity".equals(artifact.getType())) {
				IBuildArtifact groupEntityArtifact = BuildJobUnitFactory.this.getBuilderService()
						.getBuildArtifactForGroupEntity(artifact.getGroupEntity());
				projectGroupId = groupEntityArtifact.getGroupId();
				projectArtifactId = groupEntityArtifact.getArtifactId();
			}
			calcSupportFileProps.setProperty(key, projectGroupId + ":"
					+ projectArtifactId);

			String type = artifact.getType();
			if ("_group_entity".equals(type)) {
				// A group entity that is not an IProject is cast to IProjectGroup, which throws
				// ClassCastException for any other kind.
				if (artifact.getGroupEntity() instanceof IProject) {
					final IProject project = (IProject) artifact.getGroupEntity();
					type = "project";
					calcSupportFileProps.setProperty("project_id:" + artifact.getGroupId()
							+ ":" + artifact.getArtifactId(), project.getId());
					calcSupportFileProps.setProperty("group_id:" + project.getId(), artifact
							.getGroupId());
					calcSupportFileProps.setProperty("artifact_id:" + project.getId(), artifact
							.getArtifactId());
				} else {
					final IProjectGroup group = (IProjectGroup) artifact.getGroupEntity();
					type = "group";
					final String groupSymbolicId = group.getObjectId().toNormalizedString();
					calcSupportFileProps.setProperty("group_id:" + groupSymbolicId, artifact
							.getGroupId());
					calcSupportFileProps.setProperty("artifact_id:" + groupSymbolicId,
							artifact.getArtifactId());
				}
			}
			// Holds "project" or "group" for group-entity artifacts and the artifact's own type
			// otherwise.
			calcSupportFileProps.setProperty("type:" + artifact.getGroupId()
					+ ":" + artifact.getArtifactId(), type);
			calcSupportFileProps.setProperty("group_entity_uri:" + artifact.getGroupId()
					+ ":" + artifact.getArtifactId(), artifact.getGroupEntity().getUri()
					.toString());

			Iterator iter = artifact.getContainedArtifacts().iterator();
			while (iter.hasNext()) {
				IBuildArtifact containedArtifact = (IBuildArtifact) iter.next();
				addCalcProjectSupportProp(calcSupportFileProps, containedArtifact);
			}
		}

		private void cleanupCalculationEnvironment() {
			// The null checks cover runs where preparation never stored a subject or never created
			// the file.
			if (storedSubjectCredentials != null) {
				SubjectStorage.getInstance().releaseStoredSubject(
						storedSubjectCredentials[0], storedSubjectCredentials[1]);
			}
			if (calcSupportFile != null) {
				calcSupportFile.delete();
			}
		}

		/**
		 * Deploys this artifact's deployment definitions from its local deployment space, then
		 * recurses into contained artifacts. mainArtifact stays the same throughout, so every
		 * artifact's output lands under the main artifact's build location for the build stamp. A
		 * local path that is neither a file nor a directory is skipped.
		 */
		private void deployToBIR(IContextualBuildArtifact ctxArtifact,
				IBuildArtifact mainArtifact)
				throws IOException {
			File baseDir = (File) ctxArtifact.getAttachedValue("local.deployment.space");
			IBuildArtifact buildArtifact = ctxArtifact.getBuildArtifact();
			IBuildArtifactEngineer engineer = engineerRepo.getBuildArtifactEngineer(buildArtifact
				.getType());

			final ISourceRepository sourceRepoCopy = sourceRepo;
			final IContextualBuildArtifactRepository ctxRepoCopy = ctxRepo;
			BuildPropertiesHelper.gatherProperties(
					ctxArtifact, getBuildDescriptorName(), getCalculationDescriptorName(),
					additionalProperties);
			IBuildArtifactEngineer.IEngineeringContext context = new IBuildArtifactEngineer.IEngineeringContext() {

				@Override
				public void registerOutputFile(File file) {
					throw new IllegalStateException();
				}

				@Override
				public ISourceRepository getSourceRepository()
				{
					return sourceRepoCopy;
				}

				@Override
				public IPreparedBuildArtifact getPreparedBuildArtifact() {
					return null;
				}

				@Override
				public IContextualBuildArtifact getContextualBuildArtifact()
				{
					return ctxArtifact;
				}

				@Override
				public IContextualBuildArtifactRepository getContextualBuildArtifactRepository()
				{
					return ctxRepoCopy;
				}
			};

			// The same build descriptor name is looked up on every artifact visited by the
			// recursion.
			IBuildDescriptor buildDesc = buildArtifact.getBuildDescriptor(buildDescriptorName);
			List deployDefsToProcess = new ArrayList();
			List deployDefs = buildDesc.getBuildDeploymentDefinitions();
			Iterator iter = deployDefs.iterator();
			while (iter.hasNext()) {
				IBuildDescriptor.IBuildDeploymentDefinition def = (IBuildDescriptor.IBuildDeploymentDefinition) iter
						.next();
				// Derived definitions are expanded by the engineer. Every entry collected here is
				// later cast to ISimpleBuildDeploymentDefinition, so the expansion must yield
				// simple definitions.
				if (def instanceof IBuildDescriptor.IDerivedBuildDeploymentDefinition) {
					IBuildDescriptor.IDerivedBuildDeploymentDefinition derivedDef = (IBuildDescriptor.IDerivedBuildDeploymentDefinition) def;
					Collection expanded = engineer.expandDerivedBuildDeploymentDefinition(context,
							derivedDef);
					deployDefsToProcess.addAll(expanded);
				} else {
					deployDefsToProcess.add(def);
				}
			}

			String buildStamp = getBuildStamp();
			IBuildInformationRepository bir = getBuildInformationRepository();
			ILocation birLoc = bir.getProjectBuildLocation(mainArtifact, buildStamp);

			iter = deployDefsToProcess.iterator();
			while (iter.hasNext()) {
				IBuildDescriptor.ISimpleBuildDeploymentDefinition deployDef = (IBuildDescriptor.ISimpleBuildDeploymentDefinition) iter
						.next();

				File localDir = new File(baseDir, deployDef.getLocalDirectory().getPath());
				File basedir;
				List included = new ArrayList();
				// A single file is deployed from its parent folder: the local path
				// "target/app.jar" gives the base "target" and the included name "app.jar".
				if (localDir.isFile()) {
					basedir = localDir.getParentFile();
					included.add(localDir.getName());
				} else if (localDir.isDirectory()) {
					basedir = localDir;
					DirectoryScanner scanner = new DirectoryScanner();
					scanner.setBasedir(basedir);
					if (deployDef.isUsingDefaultExcludes()) {
						scanner.addDefaultExcludes();
					}
					String incPatterns = deployDef.getInclusionPatterns();
					if (incPatterns != null) {
						String[] patterns = incPatterns.split(PATTERN_SPLIT_REGEXP);
						scanner.setIncludes(patterns);
					}
					String excPatterns = deployDef.getExclusionPatterns();
					if (excPatterns != null) {
						String[] patterns = excPatterns.split(PATTERN_SPLIT_REGEXP);
						scanner.addExcludes(patterns);
					}
					scanner.scan();
					// Directories are taken first, and one whose ancestor is already chosen is
					// dropped, so each chosen tree is deployed once as a whole. Given "docs" and
					// then "docs/img", only "docs" is kept. Files under a chosen directory are
					// dropped as well, while "readme.txt" at the base is kept.
					String[] includedDirs = scanner.getIncludedDirectories();
					List<File> dirFiles = new ArrayList<File>(includedDirs.length);
					for (String fileName : includedDirs) {
						File f = new File(basedir, fileName);
						if (!isParentInList(f, dirFiles)) {
							included.add(fileName);
							dirFiles.add(f);
						}
					}
					String[] includedFiles = scanner.getIncludedFiles();
					for (String fileName : includedFiles) {
						File f = new File(basedir, fileName);
						if (!isParentInList(f, dirFiles)) {
							included.add(fileName);
						}
					}
				} else {
					continue;
				}

				final String label = deployDef.getLabel();
				final ILocation targetFolder = deployDef.getTargetFolder();

				Iterator includedIter = included.iterator();
				while (includedIter.hasNext()) {
					String fileName = (String) includedIter.next();
					// The target is the BIR build location, then the definition's target folder,
					// then the relative name with platform separators turned into '/', so
					// "lib\a.jar" becomes "lib/a.jar".
					ILocation targetLoc =
							birLoc.append(
									targetFolder
											.append(fileName.replace(File.separatorChar, '/')));
					File file = new File(basedir, fileName);
					getLogger().info(
							"Deploying " + file + " to BIR location " + targetLoc.getLocationPath());
					// Move deletes the local file; copy leaves it in place.
					if (deployDef.isMove()) {
						getLogger().info("... with delete of " + file);
						bir.moveFromLocalFile(file, targetLoc);
					} else {
						bir.copyFromLocalFile(file, targetLoc);
					}
				}

				getLogger().info(
						"Build deployment artifact \"" + label + "\" was deployed to BIR location "
								+ birLoc.append(targetFolder).getLocationPath());
				// The deployment is recorded on the contextual artifact once per definition, with
				// the label and target folder rather than each file.
				BIRDeployer.addBIRDeployments(ctxArtifact, Collections
						.singletonList(new BIRDeployer.IBuildDeploymentArtifact() {

							@Override
							public ILocation getLocation() {
								return targetFolder;
							}

							@Override
							public String getLabel() {
								return label;
							}

						}));
			}

			Collection containedArtifacts = buildArtifact.getContainedArtifacts();
			iter = containedArtifacts.iterator();
			while (iter.hasNext()) {
				IBuildArtifact containedArtifact = (IBuildArtifact) iter.next();
				// Contained artifacts are resolved through the contextual repository and deployed
				// with the same main artifact.
				IContextualBuildArtifact ctxContainedArtifact = ctxRepo
						.getContextualBuildArtifact(containedArtifact);
				deployToBIR(ctxContainedArtifact, mainArtifact);
			}
		}

		/**
		 * True if file equals or lies under any directory already chosen.
		 */
		private boolean isParentInList(File file, List<File> dirs) {
			for (File dir : dirs) {
				if (isUnderDirectory(file, dir)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Compares absolute paths. The separator is appended before the prefix test, so "/a/lib2"
		 * is not treated as under "/a/lib", while "/a/lib/x" is. A directory path longer than the
		 * file path returns false early.
		 */
		private boolean isUnderDirectory(File f, File dir) {
			String fPath = f.getAbsolutePath();
			String dirPath = dir.getAbsolutePath();
			if (fPath.equals(dirPath)) {
				return true;
			}
			if (dirPath.length() > fPath.length()) {
				return false;
			}
			if (!dirPath.endsWith(File.separator)) {
				dirPath += File.separatorChar;
			}
			return fPath.startsWith(dirPath);
		}

		/**
		 * Set through setProperties and not checked by checkConfiguration. It is passed to
		 * property gathering and to the spawned deploy job.
		 */
		private Properties additionalProperties;

		/**
		 * Logs the build properties sorted by key; stored subject credentials are masked.
		 * 
		 * @param props
		 */
		private void dumpProperties(final Properties props)
		{
			StringBuffer buf = new StringBuffer();
			buf.append("Build properties:\n\n");
			List keys = new ArrayList(props.keySet());
			// Sorting gives a stable log order; keys are cast to String, so a non-String key would
			// throw ClassCastException.
			Collections.sort(keys);
			Iterator iter = keys.iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				buf.append(key);
				buf.append('=');
				if (key.equals(BuildPropertiesHelper.getFullPropertyName("calc.support.0"))
						|| key.equals(BuildPropertiesHelper.getFullPropertyName("calc.support.1"))) {
					buf.append("****");
				} else {
					buf.append(props.getProperty(key));
				}
				buf.append('\n');
			}
			getLogger().info(buf);
		}

		@Override
		public void setProperties(Properties props) {
			additionalProperties = props;
		}
	}

	/**
	 * Indexes the root artifact and every artifact contained in it, at any depth, under the key
	 * "group:artifact", once at construction. When two artifacts share a key, the first one found
	 * is kept. Lookups with a null id throw IllegalArgumentException, and an unknown key returns
	 * null.
	 */
	private static class BuildArtifactFinder implements IBuildArtifactFinder {

		public BuildArtifactFinder(IBuildArtifact rootArtifact) {
			addBuildArtifact(rootArtifact);
		}

		private final Map artifacts = new HashMap();

		private void addBuildArtifact(IBuildArtifact artifact) {
			String key = createBuildArtifactKey(artifact.getGroupId(), artifact
					.getArtifactId());
			if (artifacts.containsKey(key)) {
				return;
			}
			artifacts.put(key, artifact);
			Collection contained = artifact.getContainedArtifacts();
			Iterator iter = contained.iterator();
			while (iter.hasNext()) {
				IBuildArtifact containedArtifact = (IBuildArtifact) iter.next();
				addBuildArtifact(containedArtifact);
			}
		}

		public IBuildArtifact findBuildArtifact(String groupId, String artifactId) {
			return (IBuildArtifact) artifacts.get(createBuildArtifactKey(groupId, artifactId));
		}

		private String createBuildArtifactKey(String groupId, String artifactId) {
			if (groupId == null) {
				throw new IllegalArgumentException("groupId is null");
			}
			if (artifactId == null) {
				throw new IllegalArgumentException("artifactId is null");
			}
			return groupId + ":" + artifactId;
		}

		/**
		 * Artifacts of type "_group_entity" count as artificial.
		 */
		public boolean isArtificialBuildArtifact(IBuildArtifact artifact) {
			return "_group_entity".equals(artifact.getType());
		}
	}

	/**
	 * Each call returns a new, unconfigured unit; the caller must call its setters before
	 * activation.
	 */
	public IJobUnit createJobUnit(String name) throws GenericJobException {
		return new BuildJobUnit(name, this);
	}

	/**
	 * Every unit gets a hidden descriptor with the same fixed label.
	 */
	public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
		return new HiddenJobDescriptor("Build artifact (internal)", jobUnit);
	}

	public String getName() {
		return JOB_NAME;
	}

}
