/*
 * Serves report data to the web client. It finds a report file's place in the reports repository
 * for a build artifact and reads the file's modification time, and for some file names its
 * content. The result is wrapped in a ReportData together with the id of any running calculation
 * job. Trend charts are rendered again from fact-base elements when the stored chart is not newer
 * than its sources. Fact-base item strings can fan out over a project group's projects through
 * "PROJECTS/" and "CHILDREN/" prefixes. Other methods list the reports a project's artifacts
 * define and check read and update permission; a modification time of -1 means missing, and -2
 * means the report's own time should be read.
 */
package com.cydevia.alm.reports.server;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.IReportsRepository;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.web.internal.shared.JSBuildArtifact;
import com.cydevia.alm.builder.web.server.JSBuilderService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.qcentre.internal.projectscore.TestDataAssembler;
import com.cydevia.alm.qcentre.report.TrendChartReporter;
import com.cydevia.alm.qcentre.tools.BuildArtifactAccessor;
import com.cydevia.alm.qcentre.util.ProjectUtils;
import com.cydevia.alm.reports.shared.ArtifactReportsData;
import com.cydevia.alm.reports.shared.FactsFiguresRequest;
import com.cydevia.alm.reports.shared.ProjectReportData;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.reports.shared.ReportPolicyData;
import com.cydevia.alm.reports.shared.TestingData;
import com.cydevia.alm.reports.shared.TrendChartRequest;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.ITrendValueFactElement;
import com.cydevia.qcentre.factbase.serialization.CachedFactBaseRepository;
import com.cydevia.qcentre.factbase.serialization.FactBaseRepository;
import com.cydevia.qcentre.factbase.serialization.IFactBaseRepository;
import com.cydevia.qcentre.factbase.tools.DateTagUtils;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

public class ReportsProvider {


	private static Logger log = Logger.getLogger(ReportsProvider.class);
	/**
	 * Looked up once when the class is initialised, so the platform must already offer the service
	 * at that point; several methods below look it up again into a local of the same name, which
	 * shadows this field.
	 */
	private static IBuilderService builderService = PlatformContext.getPlatform().lookupService(IBuilderService.class);
	private static ISecurityService securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);


	/**
	 * Callback form of the overload below. The modification time passed on is the newest time
	 * across the given fact-base items, or -2 when factbases is null, which makes getReportData
	 * read the report file's own time instead.
	 */
	public static void getReportData(IScope scope, String location, String calculation, String[] factbases, IJSRPCCallback callback) throws Exception {
		IFactBaseRepository factBaseRepository = FactBaseRepository.getFactBaseRepository();

		IBuildArtifact buildArtifact = JSBuilderService.getBuildArtifact(scope);
		ILocation reportLocation = getReportLocationForLocation(buildArtifact, location);
		IJob isUpdateRunning = isUpdateRunning(buildArtifact, calculation);
		String artifactId = JSBuilderService.getArtifactId(scope);

		callback.callback(getReportData(reportLocation, getLastModTime(factbases, artifactId, factBaseRepository), isUpdateRunning));
	}

	/**
	 * Resolves the report under the scope's build artifact, or under the default location when the
	 * scope has no artifact. The result carries the newest fact-base time and the running job for
	 * the calculation, if any.
	 */
	public static ReportData getReportData(IScope scope, String location, String calculation, String[] factbases) {
		IFactBaseRepository factBaseRepository = FactBaseRepository.getFactBaseRepository();

		IBuildArtifact buildArtifact = JSBuilderService.getBuildArtifact(scope);
		ILocation reportLocation = getReportLocationForLocation(buildArtifact, location);
		IJob isUpdateRunning = isUpdateRunning(buildArtifact, calculation);
		String artifactId = JSBuilderService.getArtifactId(scope);

		return getReportData(reportLocation, getLastModTime(factbases, artifactId, factBaseRepository), isUpdateRunning);

	}

	/**
	 * Takes the artifact from a URI string rather than a scope, and a malformed URI becomes a
	 * RuntimeException. The path is appended straight to the artifact's reports location, not to
	 * its folder reports location as getReportLocationForLocation does. The time used is the
	 * report file's own, not that of its fact bases.
	 */
	public static ReportData getReport2Data(String artifactUri, String location, String calculation) {
		IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
		IBuildArtifact buildArtifact;
		try {
			buildArtifact = (IBuildArtifact) dataService.getInstance(SubterraURI.getSubterraURI(artifactUri));
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
		
		IReportsRepository reportsRepository = builderService.getReportsRepository();
		ILocation artifactLocation = reportsRepository.getArtifactReportsLocation(buildArtifact);


		// checkRelativeLocation throws on a ".." segment and otherwise returns its argument
		// unchanged, so it can be used inline here.
		ILocation reportLocation = artifactLocation.append(checkRelativeLocation(location));
		IJob isUpdateRunning = isUpdateRunning(buildArtifact, calculation);

		long lupdated = builderService.getReportsRepository().getLastModificationTime(reportLocation);

		return getReportData(reportLocation, lupdated, isUpdateRunning);

	}

	public static List getElements(String item, String artifact, IFactBaseRepository factBaseRepository) {
		List elements = new LinkedList();
		if (item.startsWith("PROJECTS/")) {
			// Both prefixes are nine characters long, so this drops exactly the prefix.
			item = item.substring(9);
			// The artifact id must resolve to a project group; the cast throws ClassCastException
			// for any other non-null object.
			IProjectGroup projectGroup = (IProjectGroup) BuildArtifactAccessor.getGroupEntiryArtifact(artifact);
			// Visits projects nested at any depth; the subgroups themselves are not passed to the
			// recursion.
			Iterator iterator = projectGroup.getDeepContainedProjects().iterator();
			while (iterator.hasNext()) {
				IProject child = (IProject) iterator.next();
				elements.addAll(getElements(item, child.getId(), factBaseRepository));
			}
		} else if (item.startsWith("CHILDREN/")) {
			item = item.substring(9);
			IProjectGroup projectGroup = (IProjectGroup) BuildArtifactAccessor.getGroupEntiryArtifact(artifact);
			// Direct children only: contained projects by id, then contained groups by normalized
			// object id, so deeper levels are reached only through the subgroups' own recursion.
			Iterator iterator = projectGroup.getContainedProjects().iterator();
			while (iterator.hasNext()) {
				IProject child = (IProject) iterator.next();
				elements.addAll(getElements(item, child.getId(), factBaseRepository));
			}
			iterator = projectGroup.getContainedGroups().iterator();
			while (iterator.hasNext()) {
				IProjectGroup child = (IProjectGroup) iterator.next();
				elements.addAll(getElements(item, child.getObjectId().toNormalizedString(), factBaseRepository));
			}
		} else {
			// A leaf item without ':' yields no elements here, although getLastModTime accepts it
			// as a bare fact-base id.
			int i = item.indexOf(':');
			if (i != -1) {
				String factBaseId = item.substring(0, i);
				String tag = null;
				// An '@' inside the fact-base part splits off a snapshot tag; without one the tag
				// stays null.
				int snapshotIndex = factBaseId.indexOf('@');
				if (snapshotIndex != -1) {
					tag = factBaseId.substring(snapshotIndex + 1);
					factBaseId = factBaseId.substring(0, snapshotIndex);
				}
				String path = item.substring(i + 1);
				// A missing fact base contributes nothing, and an IOException while loading
				// returns the still empty list instead of failing the whole report.
				if (factBaseRepository.exists(factBaseId, artifact, tag, false)) {
					IFactBase factBase;
					try {
						factBase = factBaseRepository.loadFactBase(factBaseId, artifact, tag, false);
					} catch (IOException e) {
						return elements;
					}
					if (factBase != null) {
						// '#' followed by an id with no slash is a direct lookup by element id,
						// and a null result is skipped; anything else is a path query whose
						// matches are all added.
						if (path.startsWith("#") && path.indexOf("/") == -1) {
							IBaseElement element = factBase.findElement(path.substring(1));
							if (element != null) {
								elements.add(element);
							}
						} else {
							elements.addAll(Arrays.asList(factBase.find(path)));
						}
					}
				}
			}
		}
		return elements;
	}

	/**
	 * Returns the newest time across all items: for times 100, -1 and 250 the result is 250. It
	 * stays -1 when the array is empty or no fact base exists, and is -2 when items is null, the
	 * sentinel that getReportData replaces with the report's own time.
	 */
	public static long getLastModTime(String[] items, String artifact, IFactBaseRepository factBaseRepository) {
		long lastModTime = -1;
		if (items != null) {
			for (String item : items) {
				long temp = getLastModTime(item, artifact, factBaseRepository);
				lastModTime = Math.max(lastModTime, temp);
			}
		} else {
			lastModTime = -2;
		}
		return lastModTime;
	}

	/**
	 * Same prefix grammar as getElements. Fanned-out items return the newest time among the
	 * children, with -1 when there are no children; a leaf returns the fact base's time, or -1
	 * when it does not exist.
	 */
	public static long getLastModTime(String item, String artifact, IFactBaseRepository factBaseRepository) {
		if (item.startsWith("PROJECTS/")) {
			item = item.substring(9);
			IProjectGroup projectGroup = (IProjectGroup) BuildArtifactAccessor.getGroupEntiryArtifact(artifact);
			long lastModTime = -1;
			Iterator iterator = projectGroup.getDeepContainedProjects().iterator();
			while (iterator.hasNext()) {
				IProject child = (IProject) iterator.next();
				long lastModChild = getLastModTime(item, child.getId(), factBaseRepository);
				lastModTime = Math.max(lastModTime, lastModChild);
			}
			return lastModTime;
		} else if (item.startsWith("CHILDREN/")) {
			item = item.substring(9);
			IProjectGroup projectGroup = (IProjectGroup) BuildArtifactAccessor.getGroupEntiryArtifact(artifact);

			long lastModTime = -1;
			Iterator iterator = projectGroup.getContainedProjects().iterator();
			while (iterator.hasNext()) {
				IProject child = (IProject) iterator.next();
				long lastModChild = getLastModTime(item, child.getId(), factBaseRepository);
				lastModTime = Math.max(lastModTime, lastModChild);
			}
			iterator = projectGroup.getContainedGroups().iterator();
			while (iterator.hasNext()) {
				IProjectGroup child = (IProjectGroup) iterator.next();
				long lastModChild = getLastModTime(item, child.getObjectId().toNormalizedString(), factBaseRepository);
				lastModTime = Math.max(lastModTime, lastModChild);
			}
			return lastModTime;
		} else {
			// Unlike getElements, an item without ':' counts as a bare fact-base id.
			String factBaseId = item;
			int i = item.indexOf(':');
			if (i != -1) {
				factBaseId = item.substring(0, i);
			}
			String tag = null;
			int snapshotIndex = factBaseId.indexOf('@');
			if (snapshotIndex != -1) {
				tag = factBaseId.substring(snapshotIndex + 1);
				factBaseId = factBaseId.substring(0, snapshotIndex);
			}
			if (factBaseRepository.exists(factBaseId, artifact, tag, false)) {
				return factBaseRepository.getLastModificationTime(factBaseId, artifact, tag, false);
			} else {
				return -1;
			}
		}
	}

	public static ReportData getFactFiguresData(IScope scope, FactsFiguresRequest request) {
		return FactsFiguresReporter.getReportData(scope, request);
	}

	/**
	 * Returns the running build job for this artifact and calculation, or null when either
	 * argument is null. The search runs as the system user. A RuntimeException from it is logged
	 * and turned into null, so a failed search reads as "not updating".
	 */
	@Nullable
	public static IJob isUpdateRunning(IBuildArtifact buildArtifact, final String calculation) {
		if (buildArtifact != null && calculation != null) {
			// The anonymous class can only capture final locals, and the parameter is not final.
			final IBuildArtifact b = buildArtifact;
			return (IJob) securityService.doAsSystemUser(new PrivilegedAction() {
				@Override
				public Object run() {
					try {
						return builderService.getRunningBuildJob(b, null, calculation);
					}
					catch (RuntimeException e) {
						log.error("Error occurred when searching for calculation job (calculation=" + calculation + ", buildArtifact="
								+ b.getObjectId().getLocalId().getObjectName() + ")", e);
						return null;
					}
				}
			});

		}
		return null;
	}

	/**
	 * Renders the trend chart again unless the stored file is strictly newer than both the newest
	 * source fact base and the client's srcLastModTime. With a report at 500, sources at 400 and
	 * srcLastModTime 450 the stored file is reused; with srcLastModTime 600 it is rendered again.
	 */
	public static ReportData getTrendReportData(IScope scope, TrendChartRequest request) {
		IBuildArtifact buildArtifact = JSBuilderService.getBuildArtifact(scope);
		IJob isUpdateRunning = isUpdateRunning(buildArtifact, request.calculation);
		ILocation reportLocation = getReportLocationForLocation(buildArtifact, request.location);
		String artifactId = JSBuilderService.getArtifactId(scope);
		// One wrapper instance serves both the modification-time scan and the element loading
		// below within this request.
		CachedFactBaseRepository factBaseRepository = new CachedFactBaseRepository(FactBaseRepository.getFactBaseRepository());
		String[] items = request.items;
		// A missing report gives -1, which never exceeds a source time of -1 or more, so a missing
		// chart is rendered.
		long reportLastModTime = getReportLastModTime(reportLocation);
		long lastModTime = getLastModTime(items, artifactId, factBaseRepository);


		if (reportLastModTime > lastModTime && reportLastModTime > request.srcLastModTime) {
			ReportData reportData = getReportData(reportLocation, lastModTime, isUpdateRunning);
			return reportData;
		} else {
			// Elements are gathered from every item in request order and may come from several
			// fact bases and projects.
			Collection trends = new ArrayList();

			for (String item : items) {
				trends.addAll(getElements(item, artifactId, factBaseRepository));
			}

			String[] tags;
			// "all" takes every tag found in the collected trend values. Any other value is read
			// as a day count with Integer.valueOf, which throws NumberFormatException for
			// non-numeric text.
			if ("all".equals(request.tags)) {
				tags = getAllTags(trends);
			} else {
				tags = DateTagUtils.prevDaysTags(Integer.valueOf(request.tags));
			}

			// The chart is rendered into memory and then stored with a single writeFile call.
			ByteArrayOutputStream trendOutput = new ByteArrayOutputStream();
			try {
				// Every collected element must be an ITrendValueFactElement; otherwise toArray
				// throws ArrayStoreException.
				new TrendChartReporter().render((ITrendValueFactElement[]) trends.toArray(new ITrendValueFactElement[trends.size()]), tags, request.properties,
						new OutputStreamWriter(trendOutput, "UTF-8"));
				IReportsRepository reportsRepository = builderService.getReportsRepository();
				reportsRepository.writeFile(reportLocation, new ByteArrayInputStream(trendOutput.toByteArray()));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// The time reported is the newest source time, not the moment the chart file was
			// written.
			ReportData reportData = getReportData(reportLocation, lastModTime, isUpdateRunning);
			return reportData;		
		}
	}
	/**
	 * Callback form of the method above. Here an IOException while rendering or writing propagates
	 * as a checked exception instead of being wrapped in a RuntimeException.
	 */
	public static void getTrendReportData(IScope scope, TrendChartRequest request, IJSRPCCallback callback) throws Exception {
		IBuildArtifact buildArtifact = JSBuilderService.getBuildArtifact(scope);
		IJob isUpdateRunning = isUpdateRunning(buildArtifact, request.calculation);
		ILocation reportLocation = getReportLocationForLocation(buildArtifact, request.location);
		String artifactId = JSBuilderService.getArtifactId(scope);
		CachedFactBaseRepository factBaseRepository = new CachedFactBaseRepository(FactBaseRepository.getFactBaseRepository());
		String[] items = request.items;
		long reportLastModTime = getReportLastModTime(reportLocation);
		long lastModTime = getLastModTime(items, artifactId, factBaseRepository);

		if (reportLastModTime > lastModTime && reportLastModTime > request.srcLastModTime) {
			ReportData reportData = getReportData(reportLocation, lastModTime, isUpdateRunning);
			callback.callback(reportData);
		} else {
			Collection trends = new ArrayList();

			for (String item : items) {
				trends.addAll(getElements(item, artifactId, factBaseRepository));
			}

			String[] tags;
			if ("all".equals(request.tags)) {
				tags = getAllTags(trends);
			} else {
				tags = DateTagUtils.prevDaysTags(Integer.valueOf(request.tags));
			}

			ByteArrayOutputStream trendOutput = new ByteArrayOutputStream();
			new TrendChartReporter().render((ITrendValueFactElement[]) trends.toArray(new ITrendValueFactElement[trends.size()]), tags, request.properties,
					new OutputStreamWriter(trendOutput, "UTF-8"));
			IReportsRepository reportsRepository = builderService.getReportsRepository();
			reportsRepository.writeFile(reportLocation, new ByteArrayInputStream(trendOutput.toByteArray()));

			ReportData reportData = getReportData(reportLocation, lastModTime, isUpdateRunning);
			callback.callback(reportData);
		}
	}

	/**
	 * Builds the sorted, duplicate-free union of the trend-value keys: elements with keys {d1, d2}
	 * and {d2, d3} give [d1, d2, d3]. Elements that are not trend value elements are skipped.
	 */
	private static String[] getAllTags(Collection<IBaseElement> trends) {
		SortedSet<String> tags = new TreeSet<String>();
		for (IBaseElement elem : trends) {
			if (elem instanceof ITrendValueFactElement) {
				ITrendValueFactElement trendElem = (ITrendValueFactElement) elem;
				Map values = trendElem.getTrendValues();
				tags.addAll(values.keySet());
			}
		}
		return tags.toArray(new String[tags.size()]);		
	}

	/**
	 * Starts a build for the artifact as the system user and returns at once with only isUpdating
	 * set. It does not wait for the build, and any exception is wrapped in a RuntimeException.
	 */
	public static ReportData updateReport2(final String artifactURI, final String calculation, final boolean integration) {
		try {
			return (ReportData) securityService.doAsSystemUser(new PrivilegedExceptionAction() {
				@Override
				public ReportData run() throws RuntimeException {
					ReportData result = new ReportData();
					result.isUpdating = true;
					JSBuilderService.createBuild(artifactURI, null, calculation, integration);					
					return result;
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}

	/**
	 * The updating state is sent to the client before createReport runs, so the client sees it
	 * even when creating the report then throws.
	 */
	public static void updateReport(final IScope scope, final String calculation, final IJSRPCCallback callback) throws Exception {
		securityService.doAsSystemUser(new PrivilegedExceptionAction() {
			@Override
			public Object run() throws Exception {
				ReportData result = new ReportData();
				result.isUpdating = true;
				callback.callback(result);
				JSBuilderService.createReport(scope, calculation, true);
				return null;
			}
		});
	}

	/**
	 * Returning form: the build is started first and the updating result is returned only if that
	 * start succeeds. GenericBuilderException is wrapped inside, and everything thrown is wrapped
	 * again at the outer catch.
	 */
	public static ReportData updateReport(final IScope scope, final String calculation) {
		try {
			return (ReportData) securityService.doAsSystemUser(new PrivilegedExceptionAction() {
				@Override
				public ReportData run() {
					ReportData result = new ReportData();
					result.isUpdating = true;
					try {
						JSBuilderService.createReport(scope, calculation, true);
					} catch (GenericBuilderException e) {
						throw new RuntimeException(e);
					}
					return result;
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rejects ".." segments first. With no artifact the path goes under a fixed default reports
	 * folder; otherwise the artifact's reports location is mapped to its folder reports location,
	 * and the relative path is appended there.
	 */
	public static ILocation getReportLocationForLocation(IBuildArtifact buildArtifact, String reportLocation) {
		checkRelativeLocation(reportLocation);
		if (buildArtifact == null) {
			return Location.getLocation("/default/.reports/" + reportLocation);
		} else {
			IReportsRepository reportsRepository = builderService.getReportsRepository();
			ILocation artifactLocation = reportsRepository.getArtifactReportsLocation(buildArtifact);
			ILocation artifactReportsLocation = reportsRepository.getFolderReportsLocation(artifactLocation);
			return artifactReportsLocation.append(reportLocation);
		}
	}

	/**
	 * Splits on both '/' and '\' so that neither separator can hide a parent step. Only a segment
	 * that is exactly ".." is rejected: "a/../b" throws, while "a/b..c" passes, and null is
	 * returned unchanged.
	 */
	private static String checkRelativeLocation(String location) {
		if (location != null) {
			for (String segment : location.split("[/\\\\]")) {
				if ("..".equals(segment)) {
					throw new IllegalArgumentException("Invalid report location: " + location);
				}
			}
		}
		return location;
	}

	/**
	 * Reduces the job to its id, with null meaning no update is running.
	 */
	public static ReportData getReportData(ILocation location, long lastModification, IJob job) {
		String jobid = job != null ? job.getId() : null;
		return getReportData(location, lastModification, jobid);
	}

	/**
	 * Returns -1 when the file is missing, the same "missing" value that getLastModTime uses, so
	 * the freshness comparison treats a missing report as outdated.
	 */
	public static long getReportLastModTime(ILocation location) { 
		IReportsRepository reportsRepository = builderService.getReportsRepository();
		boolean exists = reportsRepository.exists(location);
		if (exists) {
			return reportsRepository.getLastModificationTime(location);
		}
		return -1;		
	}

	/**
	 * Builds the client view of one report file: whether it exists, a URL to it, the time label
	 * and the running-job flag. For some file names it also embeds the file's content.
	 */
	public static ReportData getReportData(ILocation location, long lastModification, String jobid) {
		ReportData result = new ReportData();

		IReportsRepository reportsRepository = builderService.getReportsRepository();
		boolean exists = reportsRepository.exists(location);
		result.exists = exists;
		result.reportUrl = "/cydevia/report" + location.getLocationPath();
		if (exists) {
			// -2 means the caller has no source time, so the report file's own time is used.
			if (lastModification == -2) {
				lastModification = reportsRepository.getLastModificationTime(location);
			}
			result.lastModified = lastModification;
			// Carrying the time in the URL gives each version of the file a distinct URL.
			result.reportUrl += "?lastModified=" + lastModification;
			// A source time of -1 or 0 still gives the "not available" label even though the
			// report file exists.
			if (lastModification <= 0) {
				result.lastUpdatedLabel = Localization.getString("report.repository.notAvailable");
			}
			else {
				result.lastUpdatedLabel = JSSharedUtil.formatDateAndTime(new Date(result.lastModified));
			}
		} else {
			result.noDataMessage = Localization.getString("report.repository.message.reportNotExistsInRepository") + Localization.getString("definition.colon") + location.getLocationPath();
			result.lastModified = -1;
		}

		if (jobid != null) {
			result.isUpdating = true;
			result.jobId = jobid;
		}
		else {
			result.isUpdating = false;
		}

		// Only names ending in "html" or "svg" get a content type; for any other name contentType
		// is left unset.
		String sufix = location.getLastComponent();
		if (sufix.endsWith("html")) {
			result.contentType = "text/html";
		}
		else if (sufix.endsWith("svg")) {
			result.contentType = "image/svg+xml";
		}
		// Inner HTML fragments and names containing "facts" are embedded directly in the response.
		// A read failure turns the result into "not existing" with the error text.
		if (location.getLastComponent().endsWith("inner.html") || location.getLastComponent().indexOf("facts") != -1) {
			try {
				InputStream inputStream = reportsRepository.readFile(location);
				// Reads the whole file into memory, closes the stream and decodes the bytes as
				// UTF-8.
				byte[] data = StreamUtils.suckStreamThenClose(inputStream);
				result.reportData = new String(data, "UTF-8");
			} catch (IOException e) {
				result.noDataMessage = Localization.getString("report.repository.exception") + Localization.getString("definition.colon") + e.getLocalizedMessage();
				result.exists = false;
			}
		}

		return result;
	}

	/**
	 * Placeholder result for a URL with no report behind it; it needs no repository access.
	 */
	public static ReportData getNotExistsData(String reportUrl) {
		ReportData result = new ReportData();
		result.exists = false;
		result.reportUrl = reportUrl;
		result.noDataMessage = Localization.getString("report.repository.message.reportDoesNotExist") + Localization.getString("definition.colon") + reportUrl;
		return result;
	}

	/**
	 * Maps each build artifact of the scope's project, in the order the builder returns them, to
	 * one ReportData per report definition parsed from the project's configuration. An
	 * unresolvable artifact is logged and mapped to an empty list.
	 */
	public static LinkedHashMap<JSBuildArtifact, ArrayList<ReportData>> getProjectReports(PortalSiteContext context) {
		IBuilderService builderService = PlatformContext.getPlatform().lookupService(IBuilderService.class);
		LinkedHashMap<JSBuildArtifact, ArrayList<ReportData>> map = new LinkedHashMap<JSBuildArtifact, ArrayList<ReportData>>();
		String projectId = context.getScope().getProjectId();
		// The iterator is cast unchecked; every element is then cast to IBuildArtifact.
		Iterator<IPObject> iterator = (Iterator<IPObject>) builderService.getBuildArtifactsForProject(ProjectUtils.getProject(projectId)).iterator();
		Map reportsDefinitions = ReportsConfig.parse(projectId).getReportDefinitions();
		while (iterator.hasNext()) {
			IBuildArtifact artifact = (IBuildArtifact) iterator.next();
			JSBuildArtifact jsba = (JSBuildArtifact) PObjectDataProvider.transformInstance(artifact, null, false, null, null, true, false, null);
			ArrayList<ReportData> reports = new ArrayList<ReportData>();

			if (artifact.isUnresolvable()) {
				Logger.getLogger(ReportsProvider.class).error("Cannot get reports for unresolvable build artifact: " + artifact.getUri());
			} else {
				ILocation relativeRoot = builderService.getReportsRepository().getArtifactReportsLocation(artifact);
				// groupId:artifactId, passed as the buildArtifact URL parameter.
				String artifactFullId = artifact.getGroupId() + ":" + artifact.getArtifactId();
				String baseUrl = "/cydevia/#/project/" + artifact.getGroupEntity().getLocalId().getObjectName() + "/reports/" + "artifactreport/";
				Iterator it = reportsDefinitions.values().iterator();
				while (it.hasNext()) {
					ReportDefinition reportDefinition = (ReportDefinition) it.next();
					// The definition path goes under a relative ".reports" folder. The URL carries
					// this relative path, while the timestamp is read after resolving it against
					// the artifact's reports root.
					ILocation location = Location.getLocation(".reports").append(reportDefinition.getPath());
					String url = baseUrl + reportDefinition.getId() + "?path=" + location.getLocationPath() + "&calculation=" + reportDefinition.calculation + "&buildArtifact=" + artifactFullId ;
					ReportData data = new ReportData();
					IJob job = isUpdateRunning(artifact, reportDefinition.getCalculation());
					data.jobId = job != null ? job.getId() : null;
					data.reportId = reportDefinition.getId();
					data.reportName = reportDefinition.getName();
					// Read without an existence check; a value of 0 or less gives the "not
					// available" label below.
					data.lastModified = builderService.getReportsRepository().getLastModificationTime(location.getAbsoluteLocation(relativeRoot));
					if (data.lastModified <= 0) {
						data.lastUpdatedLabel = Localization.getString("report.repository.notAvailable");
					}
					else {
						data.lastUpdatedLabel = JSSharedUtil.formatDateAndTime(new Date(data.lastModified));
					}
					data.reportUrl = url;
					data.calculationName = reportDefinition.getCalculation();
					reports.add(data);
				}
			}
			map.put(jsba, reports);
		}

		return map;
	}

	/**
	 * Same listing as getProjectReports, but it keeps only the four test and coverage definition
	 * ids and adds the project-wide success ratio and coverage. Unresolvable artifacts are not
	 * checked here.
	 */
	public static TestingData getTestingData(PortalSiteContext context) {
		IBuilderService builderService = PlatformContext.getPlatform().lookupService(IBuilderService.class);
		TestingData testingData = new TestingData();
		String projectId = context.getScope().getProjectId();
		testingData.successRatio = TestDataAssembler.TestRatio.render(projectId, false);
		testingData.coverage = TestDataAssembler.TestCoverage.render(projectId, false);
		Map<JSBuildArtifact, ArrayList<ReportData>> map = new LinkedHashMap<JSBuildArtifact, ArrayList<ReportData>>();
		Iterator<IPObject> iterator = (Iterator<IPObject>) builderService.getBuildArtifactsForProject(ProjectUtils.getProject(projectId)).iterator();

		Map reportsDefinitions = ReportsConfig.parse(projectId).getReportDefinitions();
		while (iterator.hasNext()) {
			IBuildArtifact artifact = (IBuildArtifact) iterator.next();
			JSBuildArtifact jsba = (JSBuildArtifact) PObjectDataProvider.transformInstance(artifact, null, false, null, null, true, false, null);

			ILocation relativeRoot = builderService.getReportsRepository().getArtifactReportsLocation(artifact);
			String artifactFullId = artifact.getGroupId() + ":" + artifact.getArtifactId();
			String baseUrl = "/cydevia/#/project/" + artifact.getGroupEntity().getLocalId().getObjectName() + "/reports/" + "artifactreport/";
			ArrayList<ReportData> reports = new ArrayList<ReportData>();

			// The ids are compared with the definitions' id field; the set has the same fixed
			// contents for each artifact.
			Collection testReportsIds = new HashSet();
			testReportsIds.add("unit_test_coverage");
			testReportsIds.add("unit_test_sucessratio");
			testReportsIds.add("junit");
			testReportsIds.add("test_coverage");

			Iterator it = reportsDefinitions.values().iterator();
			while (it.hasNext()) {
				ReportDefinition reportDefinition = (ReportDefinition) it.next();

				if (!testReportsIds.contains(reportDefinition.id)) {
					//only test and coverage reports are collected here
					continue;
				}

				ILocation location = Location.getLocation(".reports").append(reportDefinition.getPath());
				String url = baseUrl + reportDefinition.getId() + "?path=" + location.getLocationPath() + "&calculation=" + reportDefinition.calculation + "&buildArtifact=" + artifactFullId ;
				ReportData data = new ReportData();
				IJob job = isUpdateRunning(artifact, reportDefinition.getCalculation());
				data.jobId = job != null ? job.getId() : null;
				data.reportId = reportDefinition.getId();
				data.reportName = reportDefinition.getName();
				data.lastModified = builderService.getReportsRepository().getLastModificationTime(location.getAbsoluteLocation(relativeRoot));
				if (data.lastModified <= 0) {
					data.lastUpdatedLabel = Localization.getString("report.repository.notAvailable");
				}
				else {
					data.lastUpdatedLabel = JSSharedUtil.formatDateAndTime(new Date(data.lastModified));
				}
				data.reportUrl = url;
				data.calculationName = reportDefinition.getCalculation();
				reports.add(data);

			}
			map.put(jsba, reports);
		}

		testingData.reports = map;

		return testingData;
	}

	/**
	 * Lists one report definition across all artifacts of the project, with each entry named by
	 * its artifact's label. reportId must name a defined report; otherwise reportDefinition is
	 * null and dereferencing it throws NullPointerException.
	 */
	public static ProjectReportData getProjectReport(PortalSiteContext context, String reportId) {
		IBuilderService builderService = PlatformContext.getPlatform().lookupService(IBuilderService.class);
		IProject project = ProjectUtils.getProject(context.getScope().getProjectId());
		Iterator<IPObject> iterator = (Iterator<IPObject>) builderService.getBuildArtifactsForProject(project).iterator();
		ProjectReportData projectReportData = new ProjectReportData();
		projectReportData.projectLabel = project.getName();
		Map reportsDefinitions = ReportsConfig.parse(project.getId()).getReportDefinitions();
		ReportDefinition reportDefinition = (ReportDefinition) reportsDefinitions.get(reportId);
		projectReportData.reportId = reportId;
		projectReportData.reportName = reportDefinition.name;

		// Entries are added straight into the list held by the returned object.
		Collection<ReportData> reports = projectReportData.reports;
		while (iterator.hasNext()) {
			IBuildArtifact artifact = (IBuildArtifact) iterator.next();
			ILocation relativeRoot = builderService.getReportsRepository().getArtifactReportsLocation(artifact);
			String artifactFullId = artifact.getGroupId() + ":" + artifact.getArtifactId();
			String baseUrl = "/cydevia/#/project/" + artifact.getGroupEntity().getLocalId().getObjectName() + "/reports/" + "artifactreport/";

			ILocation location = Location.getLocation(".reports").append(reportDefinition.path);
			String url = baseUrl + reportDefinition.getId() + "?path=" + location.getLocationPath() + "&calculation=" + reportDefinition.calculation + "&buildArtifact=" + artifactFullId ;
			ReportData data = new ReportData();
			IJob job = isUpdateRunning(artifact, reportDefinition.getCalculation());
			data.jobId = job != null ? job.getId() : null;
			data.reportId = reportDefinition.getId();
			data.reportName = artifact.getLabel();
			data.lastModified = builderService.getReportsRepository().getLastModificationTime(location.getAbsoluteLocation(relativeRoot));
			if (data.lastModified <= 0) {
				data.lastUpdatedLabel = Localization.getString("report.repository.notAvailable");
			}
			else {
				data.lastUpdatedLabel = JSSharedUtil.formatDateAndTime(new Date(data.lastModified));
			}
			data.reportUrl = url;
			data.calculationName = reportDefinition.getCalculation();
			reports.add(data);
		}

		return projectReportData;
	}

	/**
	 * Lists every report definition for a single artifact resolved from its URI. The base URL here
	 * contains the groupId:artifactId segment instead of "artifactreport/", and jobId is left
	 * unset.
	 */
	public static ArtifactReportsData getReports(String artifactUri) {	

		IBuilderService builderService = PlatformContext.getPlatform().lookupService(IBuilderService.class);
		IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);

		IBuildArtifact artifact;
		JSBuildArtifact jsArtifact;
		try {
			artifact = (IBuildArtifact) dataService.getInstance(SubterraURI.getSubterraURI(artifactUri));
			jsArtifact = (JSBuildArtifact) PObjectDataProvider.transformInstance(artifact, null, false, null, null, true, false, null);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}

		ILocation relativeRoot = builderService.getReportsRepository().getArtifactReportsLocation(artifact);

		String artifactFullId = artifact.getGroupId() + ":" + artifact.getArtifactId();
		// The group entity's object name serves both as the URL's project segment and as the id
		// for parsing the report configuration.
		String projectId = artifact.getGroupEntity().getLocalId().getObjectName();
		String baseUrl = "/cydevia/#/project/" + projectId + "/reports/" + artifactFullId +  "/";
		List<ReportData> reports = new ArrayList<ReportData>();

		Map reportsDefinitions = ReportsConfig.parse(projectId).getReportDefinitions();
		Iterator<ReportDefinition> iterator = reportsDefinitions.values().iterator();
		while (iterator.hasNext()) {
			ReportDefinition reportDefinition = iterator.next();

			ILocation location = Location.getLocation(".reports").append(reportDefinition.getPath());
			String url = baseUrl + reportDefinition.getId() + "?path=" + location.getLocationPath() + "&calculation=" + reportDefinition.calculation + "&buildArtifact=" + artifactFullId ;
			ReportData data = new ReportData();
			data.reportId = reportDefinition.getId();
			data.reportName = reportDefinition.getName();
			data.lastModified = builderService.getReportsRepository().getLastModificationTime(location.getAbsoluteLocation(relativeRoot));
			if (data.lastModified <= 0) {
				data.lastUpdatedLabel = Localization.getString("report.repository.notAvailable");
			}
			else {
				data.lastUpdatedLabel = JSSharedUtil.formatDateAndTime(new Date(data.lastModified));
			}
			data.reportUrl = url;
			data.calculationName = reportDefinition.getCalculation();
			reports.add(data);
		}

		ArtifactReportsData reportsData = new ArtifactReportsData(jsArtifact, reports);

		return reportsData;
	}

	/**
	 * Callback form of the permission check for the scope's project.
	 */
	public static void checkPolicy(IScope scope, IJSRPCCallback callback) {
		callback.callback(checkPolicy(scope.getProjectId()));
	}

	public static ReportPolicyData checkPolicy(IScope scope) {
		return checkPolicy(scope.getProjectId());
	}

	/**
	 * A null project checks permissions against the root project group "/"; otherwise the named
	 * project's context is used.
	 */
	public static ReportPolicyData checkPolicy(String project) {
		final IContextId contextId;
		if (project == null) {
			contextId = ProjectUtils.getProjectGroup("/").getContextId();
		} else {
			contextId = ProjectUtils.getProject(project).getContextId();
		}
		ReportsPolicy reportsPolicy = ReportsPolicy.getPolicy();

		ReportPolicyData data = new ReportPolicyData();
		data.canRead = reportsPolicy.canReadReports(contextId);
		data.canUpdate = reportsPolicy.canUpdateReports(contextId);
		return data;
	}
}
