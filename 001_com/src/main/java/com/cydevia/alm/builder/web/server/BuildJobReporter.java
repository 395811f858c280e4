/*
 * Writes an HTML report for a build to a writer. renderReport checks read permission first, then
 * replays a stored report.html from the build information repository if one exists. Otherwise it
 * fills a Velocity context through buildContext and evaluates the final template for finished
 * builds, or the running template for builds with a live job. A finished build's output goes to a
 * temporary file, which is copied to the writer, stored as report.html for later calls and then
 * deleted. When rendering cannot go ahead, generateBackupReport writes a short summary instead.
 */
package com.cydevia.alm.builder.web.server;

import com.cydevia.alm.builder.IBuildInformationRepository;
import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.web.server.transformer.BuildTransformer;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.internal.buildreports.BuildWorkItemReportsConfig;
import com.cydevia.alm.tracker.model.IBuildLinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ITrackerBuild;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.server.velocity.FormatterTool;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.context.Context;

public class BuildJobReporter {

	private Logger log = Logger.getLogger(BuildJobReporter.class);

	/**
	 * Platform services are looked up once, when the instance is constructed.
	 */
	private IBuilderService builderService = (IBuilderService) PlatformContext.getPlatform().lookupService(IBuilderService.class);

	private IRepositoryConfigService configService = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);

	private IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);

	private IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);

	private final String DURATION_SEC_SUFFIX = Localization.getString("calendar.duration.second.abbreviation");

	private final String DURATION_MIN_SUFFIX = Localization.getString("calendar.duration.minute.abbreviation");

	/**
	 * Resolved through the bundle path and later opened with FileReader, so these are file-system
	 * paths.
	 */
	private String buildReportTemplate = getTemplate("buildreport-final.vm");

	private String runningBuildReportTemplate = getTemplate("buildreport-running.vm");

	private static String getTemplate(String template) {
		return BundleHelper.getPath("com.cydevia.alm.ui", "webapp/webui/buildreport/" + template);
	}

	public void renderReport(IBuild build, PrintWriter out) {
		// Without read access only the denial message is written, and neither the repository nor
		// the templates are touched.
		if (!builderService.getBuildsPolicy().canReadBuild(build.getContextId())) {
			out.write("<div style='padding:10px;height:100%;'><b>" + Localization.getString("definition.accessDenied") + ".</b></div>");
			return;
		}

		IBuildInformationRepository bir = builderService.getBuildInformationRepository();

		ILocation htmllocation = build.getBIRLocation().append("report.html");

		// render existing build report
		if (bir.exists(htmllocation)) {
			Reader reader = null;
			try {
				// Any failure while reading the stored copy is swallowed, and control falls
				// through to generating a new report.
				reader = new InputStreamReader(bir.readFile(htmllocation), "UTF-8");
				FileHelper.copyReaderToWriter(reader, out);
				return;
			} catch (Exception e) {
				// fall back to generating a new report
			} finally {
				StreamUtils.safeClose(reader);
			}
		}

		// generate new build report
		Context velocityContext = new VelocityContext();
		velocityContext.put("localization", new Localization());
		File storeFile = null;
		try {
			String template;
			IJob job;
			// Finish time picks the branch. A finished build gets a null job, the final template
			// and a temporary file. A running build needs a job with a job unit; without one it
			// gets the backup report.
			if (build.getFinishTime() != null) {
				buildContext(velocityContext, build, null);
				template = buildReportTemplate;
				storeFile = File.createTempFile("buildreport-", null);
			} else {
				job = builderService.getJobForBuild(build);
				if (job == null || job.getJobUnit() == null) {
					generateBackupReport(build, out);
					return;
				}
				buildContext(velocityContext, build, job);
				template = runningBuildReportTemplate;
			}
			// The template path serves both as the file that is read and as the log tag passed to
			// Velocity.evaluate.
			FileReader reader = new FileReader(template);
			PrintWriter pw = out;
			try {
				// Only a finished build renders into the temporary file, so its output can be
				// stored. A running build streams straight into out, which is left open for the
				// caller.
				if (storeFile != null) {
					pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(storeFile), "UTF-8"));
				}
				Velocity.evaluate(velocityContext, pw, template, reader);
			} finally {
				if (storeFile != null) {
					StreamUtils.safeClose(pw);
				}
				StreamUtils.safeClose(reader);
			}
		} catch (Exception e) {
			// Any exception from context building, template reading or evaluation is logged and
			// replaced by the backup report.
			log.error("Error while generating build report", e);
			generateBackupReport(build, out);
			return;
		}

		// a finished build's report is written out and stored in the repository
		if (storeFile != null) {
			try {
				Reader reader = null;
				try {
					reader = new InputStreamReader(new FileInputStream(storeFile), "UTF-8");
					FileHelper.copyReaderToWriter(reader, out);
				} finally {
					StreamUtils.safeClose(reader);
				}
				InputStream is = null;
				try {
					is = new FileInputStream(storeFile);
					bir.writeFile(htmllocation, is);
				} finally {
					StreamUtils.safeClose(is);
				}
			} catch (IOException e) {
				return;
			} finally {
				storeFile.delete();
			}
		}
	}

	/**
	 * Each field line may throw, for example when the status or author is null. Lines written
	 * before the failure stay in the output, and the finally block always appends the
	 * cannot-render notice.
	 */
	private static void generateBackupReport(IBuild build, PrintWriter pw) {
		pw.println("<html><body>");
		pw.println("<p style=\"font-family: Arial, Helvetica, sans-serif; font-size: 13px;\">");
		if (build.isUnresolvable()) {
			pw.println(Localization.getString("form.builds.buildNotFound") + "<br/><br/>");
		}
		try {
			pw.println("<b>" + Localization.getString("field.Build.status.label") + ":</b> " + build.getBuildStatus().getType().getName() + "<br/>");
			pw.println("<b>" + Localization.getString("field.Build.buildId.label") + ":</b> " + build.getBuildStamp() + "<br/>");
			pw.println("<b>" + Localization.getString("field.Build.project.label") + ":</b> " + ((IProject) build.getBuildArtifact().getGroupEntity()).getName() + "<br/>");
			pw.println("<b>" + Localization.getString("field.Build.author.label") + ":</b> " + build.getAuthor().getName() + "<br/>");
			pw.println("<br/>");
		} catch (Exception e) {
			// ignore
		} finally {
			pw.println(Localization.getString("build.cannotRenderBuildReport"));
		}
		pw.println("</p>");
		pw.println("</body></html>");
	}

	private void buildContext(Context context, IBuild build, IJob job) {
		context.put("formatter", new FormatterTool());
		context.put("build", build);
		String buildDurationString = "";
		// A finished build's log sits under its repository directory. A running build links to the
		// job report by job id, so job must be non-null whenever finish time is null, which
		// renderReport ensures.
		String baseDirUrl = "/cydevia/bir" + build.getBIRLocation().getLocationPath();

		String logUrl;
		if (build.getFinishTime() != null) {
			logUrl = baseDirUrl + "/log";
		} else {
			logUrl = "/cydevia/job-report/?jobId=" + job.getId();
		}
		context.put("logUrl", logUrl);

		// Without a start time, baseDirUrl and the status label are left unset and the duration
		// stays an empty string.
		if (build.getStartTime() != null) {
			context.put("baseDirUrl", baseDirUrl);
			context.put("buildStatusLabel", BuildTransformer.getBuildStatus(build.getBuildStatus()));

			// A running build is measured up to the current time.
			long buildFinish = build.getFinishTime() != null ? build.getFinishTime().getTime() : System.currentTimeMillis();
			long buildDuration = buildFinish - build.getStartTime().getTime();

			// Durations over 300000 ms are shown as truncated whole minutes, otherwise as whole
			// seconds. For example, 754000 ms gives 12.57 and shows "12" plus the minute suffix,
			// while exactly 300000 ms shows "300" plus the second suffix.
			if (buildDuration > (5 * 60 * 1000l)) {
				double duration = buildDuration / (60 * 1000.0);
				buildDurationString = String.valueOf((int) duration) + " " + DURATION_MIN_SUFFIX;
			} else {
				double duration = buildDuration / 1000.0;
				buildDurationString = String.valueOf((int) duration) + " " + DURATION_SEC_SUFFIX;
			}
		}
		context.put("buildDuration", buildDurationString);

		// A failure anywhere in this block is only logged, so any keys already put stay in the
		// context and the template still renders.
		try {
			context.put("renderer", renderer);
			IProject project = projectService.getProjectForContextId(build.getContextId());
			context.put("projectId", project.getId());

			ITrackerBuild trackerBuild = (ITrackerBuild) build.adapt(ITrackerBuild.class);

			// With no configuration for the context, reportConfigs and linkedWorkItems are never
			// set.
			BuildWorkItemReportsConfig cfg = BuildWorkItemReportsConfig.getConfiguration(build.getContextId(), configService);
			if (cfg != null) {
				Collection configs = cfg.getReportConfigurations();
				context.put("reportConfigs", configs);

				Map linkedWorkItems = new HashMap();

				IEnumeration roleEnum = dataService.getEnumerationForKey("Build", "linkedWorkItems.LIST.role", build.getContextId());

				Iterator iter = configs.iterator();
				while (iter.hasNext()) {
					BuildWorkItemReportsConfig.BuildWorkItemReportConfig config = (BuildWorkItemReportsConfig.BuildWorkItemReportConfig) iter.next();

					// Each configured role id is wrapped into an option of the build's role
					// enumeration, but the map is keyed by the raw role id.
					ILinkRoleOpt role = (ILinkRoleOpt) roleEnum.wrapOption(config.getLinkRole(), build);

					linkedWorkItems.put(config.getLinkRole(), getLinkedWorkItems(trackerBuild, role));
				}

				context.put("linkedWorkItems", linkedWorkItems);
			}
		} catch (Throwable e) {
			log.error("Build work item report rendering failed", e);
		}
	}

	/**
	 * A single shared helper is exposed to every template as "renderer"; it holds no state.
	 */
	private static Renderer renderer = new Renderer();

	public static class Renderer {
		/**
		 * Returns an empty string for a null option or a blank icon URL. The URL is trimmed and
		 * placed into the img tag as is.
		 */
		public String renderOptionImage(IEnumOption option) {
			String result = "";
			if (option != null) {
				String iconUrl = AbstractTransformer.getEnumIconUrl(option);

				iconUrl = iconUrl != null ? iconUrl.trim() : iconUrl;

				if (iconUrl != null && iconUrl.length() > 0) {
					result = "<img style=\"border: 0px none; vertical-align: middle\" src=\"" + iconUrl + "\">";
				}
			}
			return result;
		}

		public String renderOptionText(IEnumOption option) {
			return option != null ? option.getName() : "";
		}

		/**
		 * Joins names with ", " and skips null entries. An unresolvable user is shown by the
		 * object name of its local id.
		 */
		public String renderUsers(Collection users) {
			StringBuffer buff = new StringBuffer();
			if (users != null) {
				Iterator iter = users.iterator();
				while (iter.hasNext()) {
					IUser user = (IUser) iter.next();
					if (user != null) {
						String label;
						if (!user.isUnresolvable()) {
							label = user.getName();
						} else {
							label = user.getObjectId().getLocalId().getObjectName();
						}

						if (buff.length() > 0) {
							buff.append(", ");
						}
						buff.append(label);
					}
				}
			}
			return buff.toString();
		}

	}

	/**
	 * Keeps links whose role equals the given option, drops links with no resolvable work item and
	 * wraps the rest in a list bound to the data service.
	 */
	private IPObjectList getLinkedWorkItems(ITrackerBuild build, ILinkRoleOpt role) {
		List workItems = new ArrayList();

		Collection allLinks = build.getLinkedWorkItemsStructs();

		Iterator iter = allLinks.iterator();
		while (iter.hasNext()) {
			IBuildLinkedWorkItemStruct link = (IBuildLinkedWorkItemStruct) iter.next();

			if (role.equals(link.getLinkRole())) {
				IWorkItem workItem = link.getLinkedItem();
				if (workItem != null) {
					workItems.add(workItem);
				}
			}
		}

		return (IPObjectList) new PObjectList(dataService, workItems);
	}
}
