/*
 * Builds job units that clean up: they delete a shared local deployment space directory and remove
 * builds older than a day limit while keeping a minimum number of successful ones. The factory
 * holds values injected through setters (builder service, query helper, deployment space root),
 * and the inner CleanJobUnit reads them through its enclosing instance. Callers set parameters on
 * a unit, then activate validates them, resolves the directory and registers the factory's state
 * listener. runInternal then does the deletions and reports progress, and the listener calls
 * finalizeJob when the job finishes or aborts. getJobDescriptor declares the four optional
 * parameters, and BuildArtifactsJobParameter turns raw values into selector arrays.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.ICleanJobUnit;
import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildArtifactSelector;
import com.cydevia.alm.builder.model.IBuildStatus;
import com.cydevia.alm.builder.spi.BuildArtifactSelector;
import com.cydevia.core.util.FileHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.jobs.spi.AbstractJobParameter;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.JobParameterPrimitiveType;
import com.cydevia.platform.jobs.spi.SimpleJobParameter;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IQueryHelper;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.data.identification.IObjectId;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CleanJobUnitFactory implements IJobUnitFactory {

	/**
	 * Resolved once, when the class is loaded, and shared by every descriptor this factory builds.
	 */
	private static final String JOB_LABEL = Localization.getString("cydevia.jobs.build.clean");

	private IBuilderService builderService;
	private IQueryHelper queryHelper;

	@Override
	public String getName() {
		return "build.clean";
	}

	/**
	 * One listener instance is shared by all units of this factory and is registered by each unit
	 * in activate. It ignores jobs whose unit is not a CleanJobUnit.
	 */
	private IJobStateListener jobStateListener = new IJobStateListener() {

		@Override
		public void stateChanged(IJob job, JobState state) {
			if (!(job.getJobUnit() instanceof CleanJobUnit)) {
				return;
			}
			CleanJobUnit unit = (CleanJobUnit) job.getJobUnit();
			if (state == JobState.STATE_FINISHED || state == JobState.STATE_ABORTED) {
				unit.finalizeJob();
			}

		}
	};

	public void setBuilderService(IBuilderService builderService) {
		this.builderService = builderService;
	}

	/**
	 * Only the query helper is kept, so dataService must be non-null and set before any unit runs
	 * a query.
	 */
	public void setDataService(IDataService dataService) {
		this.queryHelper = dataService.getQueryHelper();
	}

	private File sharedLocalDeploymentSpaceRoot = null;

	protected File getSharedLocalDeploymentSpaceRoot() {
		return this.sharedLocalDeploymentSpaceRoot;
	}

	/**
	 * Null, empty or whitespace-only input disables shared spaces. Activate then leaves deplSpace
	 * null, and runInternal only logs that they are not enabled.
	 */
	public void setSharedLocalDeploymentSpaceRoot(String dir) {
		if (dir == null || dir.trim().length() == 0) {
			sharedLocalDeploymentSpaceRoot = null;
		}
		else {
			sharedLocalDeploymentSpaceRoot = new File(dir);
		}
	}

	@Override
	public IJobUnit createJobUnit(String name) throws GenericJobException {
		return new CleanJobUnit(name, this);
	}

	/**
	 * Non-static so that it can reach builderService, queryHelper and jobStateListener of the
	 * factory that created it.
	 */
	public final class CleanJobUnit extends AbstractJobUnit implements ICleanJobUnit {

		public CleanJobUnit(String name, IJobUnitFactory creator) {
			super(name, creator);
		}
		@Override
		public void activate() throws GenericJobException {
			super.activate();
			getJob().addJobStateListener(CleanJobUnitFactory.this.jobStateListener);
			// At least one of the two cleanup tasks must be requested. The boolean flag is needed
			// because an unset int would read as 0.
			if (localDeploymentSpaceName == null && !maxBuildAgeDaysSet) {
				throw new GenericJobException("localDeploymentSpaceName or maxBuildAgeDays is required");
			}
			// A name without a configured root leaves deplSpace null, so the directory step is
			// skipped rather than rejected.
			if (localDeploymentSpaceName != null) {
				File deplSpaceRoot = getSharedLocalDeploymentSpaceRoot();
				if (deplSpaceRoot != null) {
					this.deplSpace = new File(deplSpaceRoot, this.localDeploymentSpaceName);
				}
				if (this.deplSpace != null) {
					try {
						// The directory is registered as a job resource, and an IOException from
						// that is rethrown as GenericJobException.
						getJob().addResource(new FileJobResource(this.deplSpace));
					}
					catch (IOException e) {
						throw new GenericJobException("Deployment space " + deplSpace + " seems invalid", e);
					}
				}
			}
			// These checks apply only when age-based cleanup is requested. For example,
			// maxBuildAgeDays 0 is rejected, while minSuccessfulBuildsCount 0 is allowed and keeps
			// no extra old builds.
			if (maxBuildAgeDaysSet) {
				if (!minSuccessfulBuildsCountSet) {
					throw new GenericJobException("minSuccessfulBuildsCount is required if maxBuildAgeDays is set");
				}
				if (artifacts == null) {
					throw new GenericJobException("buildArtifacts is required if maxBuildAgeDays is set");
				}
				if (maxBuildAgeDays <= 0) {
					throw new GenericJobException("maxBuildAgeDays must be > 0, not " + maxBuildAgeDays);
				}
				if (minSuccessfulBuildsCount < 0) {
					throw new GenericJobException("minSuccessfulBuildsCount must be >= 0, not " + minSuccessfulBuildsCount);
				}
			}
			// Fixes the reference date for the age cut-off at activation time; setCurrentDate
			// replaces it only if called afterwards.
			currentDate = new Date();
		}

		private File deplSpace = null;

		private int maxBuildAgeDays;
		private boolean maxBuildAgeDaysSet;
		private int minSuccessfulBuildsCount;
		private boolean minSuccessfulBuildsCountSet;
		private Collection<IBuildArtifact> artifacts;
		private Date currentDate;
		private String localDeploymentSpaceName;

		/**
		 * One unit for the directory plus one per artifact, matching the worked(1) calls in
		 * runInternal, where each artifact reports once whether it is skipped or processed.
		 */
		public int getWorkLength() {
			int length = 0;
			if (this.deplSpace != null) {
				length++;
			}
			if (maxBuildAgeDays > 0 && artifacts != null) {
				length += artifacts.size();
			}
			return length;
		}

		/**
		 * Failures to remove single builds do not stop the loop. An IllegalStateException counts
		 * as a running build, and any other exception marks the run failed. Any exception escaping
		 * the steps becomes a failed status with its message, and done is always called in
		 * finally.
		 */
		@Override
		protected IJobStatus runInternal(IProgressMonitor progress) {
			int runningBuilds = 0;
			boolean failed = false;
			try {
				progress.beginTask("Cleaning up local deployment space and old builds", getWorkLength());
				if (this.deplSpace != null) {
					setTaskName("Cleaning up shared local deployment space " + localDeploymentSpaceName + " (located in " + deplSpace + ")", progress);
					if (progress.isCanceled()) {
						return getStatusCancelled(null);
					}
					FileHelper.delete(deplSpace);
					progress.worked(1);
				}
				else {
					if (getLogger().isInfoEnabled()) {
						getLogger().info("Shared local deployment spaces are not enabled.");
					}
				}

				if (maxBuildAgeDaysSet) {
					setTaskName("Cleaning BIR", progress);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(currentDate);
					for (IBuildArtifact artifact : artifacts) {
						if (artifact.isUnresolvable()) {
							getLogger().info("Skipping unresolvable build artifact: " + artifact.getObjectId());
							progress.worked(1);
							continue;
						}
						setTaskName("Processing builds of artifact " + artifact.getGroupId() + ":" + artifact.getArtifactId(), progress);
						// Each artifact clones the shared calendar so the base date never shifts.
						// Example: with currentDate on day 10 and maxBuildAgeDays 3, oldDate is
						// day 6 and newDate is day 7, so the new query starts at day 7 and the old
						// query ends at day 6.
						Calendar oldDate = (Calendar) calendar.clone();
						oldDate.add(Calendar.DAY_OF_MONTH, -(maxBuildAgeDays + 1));
						Calendar newDate = (Calendar) oldDate.clone();
						newDate.add(Calendar.DAY_OF_MONTH, 1);
						String newQuery = "startTime:" + queryHelper.fromToDateOnlyQuery(newDate.getTime(), null);
						newQuery = queryHelper.andQuery(newQuery, "buildStatus.type:OK");
						// Seeded with the recent resolvable successful builds, so old successful
						// builds are kept only to make up any shortfall below
						// minSuccessfulBuildsCount.
						int leftSuccessfulCount = 0;
						Collection newOKBuilds = builderService.queryBuilds(artifact, newQuery, null);
						for (Iterator it = newOKBuilds.iterator(); it.hasNext(); ) {
							IBuild build = (IBuild) it.next();
							if (!build.isUnresolvable()) {
								leftSuccessfulCount++;
							}
						}
						getLogger().info("Count of new resolvable successful builds: " + leftSuccessfulCount);

						String oldQuery = "startTime:" + queryHelper.fromToDateOnlyQuery(null, oldDate.getTime());
						// The order given by the "~startTime" sort decides which old successful
						// builds are the ones kept.
						Collection<?> oldBuilds = builderService.queryBuilds(artifact, oldQuery, "~startTime");
						getLogger().info("Found " + oldBuilds.size() + " builds older than " + maxBuildAgeDays + " days");
						for (Object item : oldBuilds) {
							IBuild build = (IBuild) item;
							if (progress.isCanceled()) {
								return getStatusCancelled(null);
							}
							if (build.isUnresolvable()) {
								getLogger().info("Skipping unresolvable build: " + build.getObjectId());
								continue;
							}
							// Example: with a minimum of 3 and 1 recent OK build, the first 2 old
							// OK builds in query order are kept and every later old build is
							// deleted. Old builds whose status is not OK are deleted regardless.
							if (leftSuccessfulCount < minSuccessfulBuildsCount && build.getBuildStatus().getType().equals(IBuildStatus.BuildStatusType.STATUS_TYPE_OK)) {
								leftSuccessfulCount++;
								getLogger().info("Skipping successful build to satisfy successful builds count condition: " + build.getBuildStamp());
								continue;
							}
							try {
								getLogger().info("Deleting build: " + build.getBuildStamp());
								builderService.removeFinishedBuild(build);
							}
							catch (IllegalStateException ex) {
								getLogger().error(" - failed to remove build: " + build.getBuildStamp(), ex);
								++runningBuilds;
							}
							catch (Exception e) {
								getLogger().error(" - failed to remove build: " + build.getBuildStamp(), e);
								failed = true;
							}
						}
						progress.worked(1);
					}
				}

				// A general failure takes precedence over the running-builds message.
				if (failed) {
					return this.getStatusFailed(Localization.getString("core.job.clean.failed.seeLogs"), null);
				}
				if (runningBuilds > 0) {
					return getStatusFailed(Localization.getString("form.builds.RunningBuildsNotRemoved", new String[] { String.valueOf(runningBuilds) }), null);
				}
				return this.getStatusOK(null);
			}
			catch (Exception e) {
				return this.getStatusFailed(e.getMessage(), e);
			}
			finally {
				progress.done();
			}
		}

		/**
		 * Activate overwrites currentDate, so this only takes effect when called after activation.
		 */
		public void setCurrentDate(Date date) {
			currentDate = date;
		}

		private void setTaskName(String taskName, IProgressMonitor monitor) {
			monitor.setTaskName(taskName);
			if (getLogger().isInfoEnabled()) {
				getLogger().info(taskName);
			}
		}

		@Override
		public void setLocalDeploymentSpaceName(String localDeploymentSpaceName) {
			if (localDeploymentSpaceName == null) {
				throw new IllegalArgumentException("localDeploymentSpaceName is null");
			}
			// The stored name is the value returned by secureDeploymentSpaceName. Activate later
			// resolves it as a child of the shared root directory.
			this.localDeploymentSpaceName = MasterBuildJobUnitFactory.secureDeploymentSpaceName(localDeploymentSpaceName);
		}

		@Override
		public void setBuildArtifacts(IBuildArtifactSelector... selectors) {
			artifacts = null;
			if (selectors != null) {
				Map<IObjectId, IBuildArtifact> map = new HashMap<IObjectId, IBuildArtifact>();
				for (IBuildArtifactSelector selector : selectors) {
					IPObjectList artifacts = builderService.findBuildArtifacts(selector);
					for (Iterator<?> iter = artifacts.iterator(); iter.hasNext();) {
						IBuildArtifact artifact = (IBuildArtifact) iter.next();
						map.put(artifact.getObjectId(), artifact);
					}
				}
				artifacts = map.values();
			}
		}

		@Override
		public void setMaxBuildAgeDays(int days) {
			// The flag records that a value was given, so an explicit 0 is distinguishable from no
			// call and gets rejected by activate.
			this.maxBuildAgeDaysSet = true;
			this.maxBuildAgeDays = days;
		}

		@Override
		public void setMinSuccessfulBuildsCount(int count) {
			this.minSuccessfulBuildsCountSet = true;
			this.minSuccessfulBuildsCount = count;
		}

		/**
		 * Called by the factory's listener on finish or abort to drop the artifact references held
		 * by the unit.
		 */
		public void finalizeJob() {
			artifacts = null;
		}
	}

	@Override
	public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
		BasicJobDescriptor desc = new BasicJobDescriptor(JOB_LABEL, jobUnit);
		// Every parameter is optional here; the required combinations are enforced in activate
		// instead.
		final JobParameterPrimitiveType stringType = new JobParameterPrimitiveType("String of characters", String.class);
		final JobParameterPrimitiveType integerType = new JobParameterPrimitiveType("Integer", Integer.class);
		desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "localDeploymentSpaceName", "Local deployment space name", stringType).setRequired(false));
		desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "maxBuildAgeDays", "Max build age in days", integerType).setRequired(false));
		desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "minSuccessfulBuildsCount", "Min Successful Builds Count", integerType).setRequired(false));
		desc.addParameter(new BuildArtifactsJobParameter(desc.getRootParameterGroup(), "buildArtifacts", "Build Artifacts").setRequired(false));
		return desc;
	}

	/**
	 * List type for the buildArtifacts parameter. createList copies items into an
	 * IBuildArtifactSelector array, so any item that is not a selector makes toArray throw
	 * ArrayStoreException.
	 */
	final class BuildArtifactParameterType implements IJobDescriptor.IJobParameterListType {

		@Override
		public Object createList(List items) {
			return items.toArray(new IBuildArtifactSelector[items.size()]);
		}

		private final IJobDescriptor.IJobParameterType itemType = new JobParameterPrimitiveType("BuildArtifacts", IBuildArtifactSelector.class);

		@Override
		public IJobDescriptor.IJobParameterType getItemType() {
			return this.itemType;
		}

		@Override
		public String getDescription() {
			return null;
		}

		@Override
		public String getLabel() {
			return "Build Artifacts";
		}

		@Override
		public Class<?> getTypeClass() {
			return IBuildArtifactSelector[].class;
		}

	}

	private final class BuildArtifactsJobParameter extends AbstractJobParameter {

		public BuildArtifactsJobParameter(IJobDescriptor.IJobParameterGroup group, String name, String label) {
			super(group, name, label, new BuildArtifactParameterType());
		}

		/**
		 * A Map is accepted only with exactly one value, which is parsed into a single selector.
		 * Maps of any other size fall through and end in the IllegalArgumentException. List items
		 * that are already selectors are kept, others are parsed from their string form. Object[]
		 * elements are all parsed from strings.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public IBuildArtifactSelector[] convertValue(Object value) {
			if (value == null) {
				return null;
			}
			if (value instanceof IBuildArtifactSelector[]) {
				return (IBuildArtifactSelector[]) value;
			}
			if (value instanceof Map<?, ?>) {
				Map<String, String> map = (Map<String, String>) value;
				if (map.values().size() == 1) {
					return new IBuildArtifactSelector[] { getSelector(String.valueOf(map.values().iterator().next())) };
				}
			}
			if (value instanceof List<?>) {
				List<IBuildArtifactSelector> selectors = new ArrayList<IBuildArtifactSelector>();
				List<?> list = (List<?>) value;
				for (Object item : list) {
					if (item instanceof IBuildArtifactSelector) {
						selectors.add((IBuildArtifactSelector) item);
					}
					else {
						selectors.add(getSelector(String.valueOf(item)));
					}
				}
				return selectors.toArray(new IBuildArtifactSelector[list.size()]);
			}
			if (value instanceof Object[]) {
				Object[] array = (Object[]) value;
				IBuildArtifactSelector[] converted = new IBuildArtifactSelector[array.length];
				for (int i = 0; i < array.length; i++) {
					Object item = array[i];
					converted[i] = getSelector(String.valueOf(item));
				}
				return converted;
			}
			throw new IllegalArgumentException("Unable to convert from " + value + " to the list of build artifact selectors");
		}

		private IBuildArtifactSelector getSelector(String s) {
			return BuildArtifactSelector.fromString(s);
		}
	}

}
