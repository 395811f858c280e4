/*
 * Streams templates to the client in one of two modes chosen by request parameters. With "descId"
 * it fetches an export template by name from the tracker's export manager and copies its content
 * to the response. That template is scoped to a project's context or to the root project group of
 * the "default" repository. Without "descId" it serves a project template from the project
 * lifecycle manager: a custom icon when "ico" is given, or else the whole template as a ZIP. The
 * services are static fields looked up once when the class loads.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportManager;
import com.cydevia.alm.tracker.exporter.IExportTemplate;
import com.cydevia.alm.tracker.exporter.IExporterDescriptor;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ProjectTemplateDownloadServlet extends DownloadServlet {

    private static final Logger logger = Logger.getLogger(ProjectTemplateDownloadServlet.class);
    private static IProjectService projectService = (IProjectService) PlatformContext.getPlatform()
            .lookupService(IProjectService.class);
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform()
            .lookupService(ITrackerService.class);
    private static IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform()
            .lookupService(IRepositoryService.class);

    private static final long serialVersionUID = -3682412386132674344L;

    protected void doGet(HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        logger.info("Template download: " + req.getRequestURI());
        logger.info(req.getParameterMap());
        final String id = req.getParameter("id");
        final String defaultTemplate = req.getParameter("default");
        final String descriptorId = req.getParameter("descId");
        final String projectId = req.getParameter("projectId");

        // Export-template mode needs only "id"; "projectId" may be absent, which selects the
        // repository root context.
        if (descriptorId != null) {
            // With no template name the method returns without setting any header or writing a
            // body.
            if (id == null)
                return;

            // The attachment header is set before streaming starts; the file name comes from the
            // inherited getFileName.
            setContentDispositionAttachment(resp, getFileName(req));

            new TransactionalExecuter<Void>() {
                @Override
                public Void executeImpl() {
                    IExportManager exportManager = trackerService.getExportManager();
                    IExporterDescriptor exporterDescriptor = exportManager.getExporterDescriptor(descriptorId);
                    IExportTemplate template = exportManager.getTemplate(exporterDescriptor, id,
                            getContextIdFromProjectId(projectId));
                    // A missing template is logged and turned into a RuntimeException, not an
                    // empty download.
                    if (template == null) {
                        String errotMsg = String.format("Template not found: name='%s', exporter='%s', project='%s'",
                                id, descriptorId, projectId);
                        logger.error(errotMsg);
                        throw new RuntimeException(errotMsg);
                    }
                    InputStream content = template.getContent();
                    try {
                        // Copies the template content straight into the servlet output stream.
                        StreamUtils.copy(content, resp.getOutputStream());
                        return null;
                    } catch (IOException e) {
                        String errotMsg = String.format(
                                "Template loading failed: name='%s', exporter='%s', project='%s'", id, descriptorId,
                                projectId);
                        logger.error(errotMsg, e);
                        throw new RuntimeException(errotMsg, e);
                    }
                }
            }.execute();
        } else {
            // Project-template mode needs both "id" and "default"; otherwise the response is left
            // empty.
            if (id == null || defaultTemplate == null)
                return;

            String ico = req.getParameter("ico");
            if (ico != null) {
                // Icon requests skip the attachment header and content type and run outside
                // TransactionalExecuter; parseBoolean treats anything but "true" as false.
                projectService.getLifecycleManager().getProjectTemplateCustomIco(new BufferedOutputStream(resp.getOutputStream()), id,
                        ico, Boolean.parseBoolean(defaultTemplate));
            } else {
                // For "id" = "P1" the attachment is named "P1_template.zip".
                setContentDispositionAttachment(resp, id + "_template.zip");

                resp.setContentType("application/zip");
                new TransactionalExecuter<Void>() {
                    @Override
                    public Void executeImpl() {
                        try {
                            projectService.getLifecycleManager().writeProjectTemplateTo(
                                    new ZipOutputStream(new BufferedOutputStream(resp.getOutputStream())), id,
                                    Boolean.valueOf(defaultTemplate));
                        } catch (IOException ex) {
                            // The I/O failure is logged and swallowed, so executeImpl still
                            // returns null.
                            logger.error("Unable to download template", ex);
                        }
                        return null;
                    }
                }.execute();

            }
        }
    }

    /**
     * Maps a project id to its tracker project's context. With a null id it falls back to the
     * project group at the root location of the repository named "default".
     */
    private IContextId getContextIdFromProjectId(String projectId) {
        if (projectId != null)
            return trackerService.getTrackerProject(projectId).getContextId();

        ILocation rootLocation = repositoryService.getRepository("default").getRootLocation();
        IProjectGroup group = trackerService.getProjectsService().getProjectGroupAtLocation(rootLocation);
        return group.getContextId();
    }

}
