/*
 * Streams a stored work report to the browser as a download. doGet resolves the owning context
 * from either a project id or a project group path, checks the same tracker policy permission used
 * when creating reports, then copies the report's content into the response. A failed name or
 * permission check ends the request with an HTTP error before any content is written.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.workreport.IReport;
import com.cydevia.alm.tracker.workreport.IWorkReportManager;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WorkReportServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final String CONTENT_TYPE = "application/vnd.ms-excel";
	private static final String CHARSET = "UTF-8";

	private static final String PARAM_PROJECT = "project";
	private static final String PARAM_PATH = "path";
	private static final String PARAM_NAME = "name";

	private ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(
			ITrackerService.class);

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String projectId = request.getParameter(PARAM_PROJECT);
		String groupPath = request.getParameter(PARAM_PATH);
		String fileName = request.getParameter(PARAM_NAME);
		// The name is used both to look up the report and in the download header, so only a single
		// path segment is accepted; anything else gets 400.
		if (!isPlainFileName(fileName)) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		IContextId contextId = null;
		IProjectService projectService =
			(IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
		// The project parameter wins when present; otherwise the path parameter is read as a group
		// location in the "default" repository with a leading slash added, e.g. path "dev/team"
		// becomes "/dev/team".
		if (projectId != null) {
			contextId = projectService.getProject(projectId).getContextId();
		} else {
			ILocation loc = Location.getLocationWithRepository("default", "/" + groupPath);
			contextId = projectService.getProjectGroupOwningLocation(loc).getContextId();
		}
		// Downloading reuses the create permission; a denial returns 403 with a localized message.
		if (!trackerService.getTrackerPolicy().canCreateWorkReport(contextId)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN,
					Localization.getString("permissions.com.cydevia.tracker.workreport.accessDenied.label"));
			return;
		}
		IWorkReportManager workReportManager =
			(IWorkReportManager) PlatformContext.getPlatform().lookupService(IWorkReportManager.class);
		IReport report = workReportManager.getWorkReport(contextId, fileName);

		response.setContentType(CONTENT_TYPE);
		response.setCharacterEncoding(CHARSET);

		// The name is quoted in the header so the browser saves the file under the stored report
		// name.
		response.addHeader("content-disposition", "attachment; filename=\"" + fileName + "\"");
		InputStream in = report.getContent();
		OutputStream out = response.getOutputStream();
		// The finally block closes the output and then the input whether or not the copy throws.
		try {
			StreamUtils.copy(in, out);
		} finally {
			out.close();
			in.close();
		}
	}

	/**
	 * Same rule as the data provider's check: a non-empty single path segment with no slash or
	 * backslash, and not "." or "..".
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !".".equals(name) && !"..".equals(name);
	}
}
