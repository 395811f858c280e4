/*
 * Helpers for building repository locations from request parameters and for rendering HTML content
 * to PDF. doPDFExport sets the response headers and then calls exportPDF. exportPDF creates a
 * PdfExporter, configures it from the platform services and page properties, and gives it the
 * servlet context, request, cookies and session id. It then renders into the output stream wrapped
 * in PD4MLOutputStream. Progress is kept in ImportExportStatusKeeper under the "exportId" request
 * parameter, and the platform services are looked up once, when the class initializes, and shared
 * by every call.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.exporter.ExportProperties;
import com.cydevia.alm.tracker.web.internal.server.pdfexport.IPdfProperties;
import com.cydevia.alm.tracker.web.internal.server.pdfexport.PdfExporter;
import com.cydevia.alm.tracker.web.internal.server.pdfexport.PdfProperties;
import com.cydevia.alm.tracker.web.internal.shared.PdfExportStatus;
import com.cydevia.alm.ui.server.tracker.ImportExportStatusKeeper;
import com.cydevia.platform.IPlatformService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HomeServletUtil {

    /**
     * Output stream wrapper that tolerates a null delegate
     * and closes the delegate only once.
     */
    final static class PD4MLOutputStream extends OutputStream {
        private OutputStream delegate;

        public PD4MLOutputStream(@Nullable final OutputStream delegate) {
            this.delegate = delegate;
        }

        /**
         * Only the single-byte write is overridden, so array writes go through OutputStream's
         * default implementation and reach the delegate one byte at a time.
         */
        @Override
        public void write(int b) throws IOException {
            if (delegate != null) {
                delegate.write(b);
            }
        }
        @Override
        public void close() throws IOException {
            // Because the delegate is cleared after closing, a second close does nothing and any
            // later writes are silently dropped.
            super.close();
            if (delegate != null) {
                delegate.close();
                delegate = null;
            }
        }
    }
    
    /**
     * Names of request parameters and of header/footer constants. REVISION1 and REVISION2 serve as
     * the PDF header/footer keys in compare exports.
     */
    static final String USER_AGENT      = "user-agent"; // NON-NLS
    static final String QUERY = "query";
    static final String FIRST_REVISION = "firstRevision";
    static final String SECOND_REVISION = "secondRevision";
    static final String PROJECT_ID = "projectId";
    static final String PROJECT_ID2 = "projectId2";
    static final String REVISION2 = "revision2";
    static final String REVISION1 = "revision1";
    static final String MODULE_LOCATION = "moduleLocation";
    static final String MODULE_LOCATION2 = "otherModuleLocation";
    static final String PAGE_LOCATION = "pageLocation";
    
    private static final ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static final IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
    private static final ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
    private static final IRepositoryConfigService repositoryConfigService = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
    private static final IPlatformService platformService = (IPlatformService) PlatformContext.getPlatform().lookupService(IPlatformService.class);
    
    @NotNull
    public static ILocation getLocation(@NotNull final String path, @Nullable String revision, @Nullable String baseline) {
        ILocation location = Location.deserializeLocation(path);

        if (revision != null) {
            location = location.setRevision(revision);
        } else if (baseline != null) {
            location = location.setRevision(baseline);
        }

        return location;
    }

    @NotNull
    public static ILocation getLocation(@NotNull final String path, @Nullable String revision) {
        ILocation location = Location.deserializeLocation(path);

        if (revision != null && !revision.isEmpty() && !"null".equals(revision)) {
            location = location.setRevision(revision);
        }
        return location;
    }
    
    @Nullable
    static String getProjectName(@Nullable String projectId) {
        return projectId != null ? trackerService.getTrackerProject(projectId).getName() : null;
    }
    
    @Nullable
    static String getProjectName(@NotNull HttpServletRequest request) {
        final String projectId = request.getParameter(HomeServletUtil.PROJECT_ID);
        return projectId != null ? trackerService.getTrackerProject(projectId).getName() : null;
    }
    
    public static String getFirstRevision(@NotNull HttpServletRequest request) {
        return request.getParameter(HomeServletUtil.FIRST_REVISION);
    }
    
    public static String getSecondRevision(@NotNull HttpServletRequest request) {
        return request.getParameter(HomeServletUtil.SECOND_REVISION);
    }

    /**
     * A new PdfExportChartReport is persisted only when the status keeper has no entry for the id.
     * A null id does nothing.
     */
    public static void persistExportId(@Nullable String exportId) {
        if (exportId != null) {
            PdfExportStatus status = ImportExportStatusKeeper.getInstance().get(exportId);
            if (status == null) {
                new PdfExportChartReport(exportId).persist(false);
            }
        }
    }
    
    @Nullable
    public static String getPdfExportId(@NotNull HttpServletRequest request) {
        return request.getParameter("exportId");
    }

    /**
     * Does basic pdf export
     * @param servletContext may be null
     * @param content html content to be transformed
     * @param filename output filename
     * @throws Exception if the export fails
     */
    public static void doPDFExport(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response, @Nullable ServletContext servletContext, @NotNull String content, @NotNull String filename, PdfExporter.ExportType exportType, @NotNull ExportProperties ...exportProperties) throws Exception {
        try {
            // Headers are set before getOutputStream is obtained, so they go out ahead of the PDF
            // bytes.
            initResponse(response, filename);
            OutputStream out = response.getOutputStream();
            exportPDF(content, out, new PdfProperties(request), request, response, servletContext, exportType, exportProperties);
        } finally {
            // Runs in finally, so the status tied to the exportId parameter is marked finished
            // whether rendering succeeds or throws. A missing id or an unknown status is ignored.
            String pdfExportId = request.getParameter("exportId");
            if (pdfExportId != null) {
                PdfExportStatus status = ImportExportStatusKeeper.getInstance().get(pdfExportId);
                if (status != null) {
                    status.finish();
                }
            }
        }
    }
    
    private static void initResponse(@NotNull HttpServletResponse response, @NotNull String filename) {
        response.setContentType("application/pdf"); // NON-NLS
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=" + filename);  // NON-NLS
        // Together with the Expires date in the past, this tells browsers and proxies not to serve
        // a stored copy of the export.
        response.setHeader("Cache-Control", "no-cache, must-revalidate");
        response.setHeader("Expires", "Sat, 26 Jul 1997 05:00:00 GMT");  
    }
    
    /**
     * The order matters: create with the compare revisions, configure services and page format,
     * attach request context, then render. render takes only exportProperties[0]'s name, so at
     * least one ExportProperties must be passed; an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void exportPDF(@NotNull String pageContent, @NotNull OutputStream out, @NotNull IPdfProperties pdfProperties, @Nullable HttpServletRequest request, @Nullable HttpServletResponse response, @Nullable ServletContext servletContext, PdfExporter.ExportType exportType, @NotNull ExportProperties...exportProperties) throws Exception {
        final PdfExporter pdf = createPDFExporter(request, exportType, exportProperties);
        initPDFExporter(pdfProperties, pdf);
        processContext(request, response, servletContext, pdf);

        // The wrapper makes the close below close the caller's stream exactly once. When called
        // from doPDFExport, that stream is the response output stream.
        out = new PD4MLOutputStream(out);
        pdf.render(out, pageContent, exportProperties[0].getName(), pdfProperties.includeHeaderFooter());
        
        // Reusing threads, should clean up
        PdfExporter.threadLocalVelocityContext.set(null);

        out.close();
    }
    
    /**
     * For PDF_COMPARE the request is required, because its firstRevision and secondRevision
     * parameters become the REVISION1 and REVISION2 header/footer constants. Other export types do
     * not read the request here.
     */
    private static PdfExporter createPDFExporter(@Nullable HttpServletRequest request, PdfExporter.ExportType exportType, @NotNull ExportProperties...exportProperties) {
        PdfExporter pdf = new PdfExporter(false, exportType, exportProperties);
        if (exportType == PdfExporter.ExportType.PDF_COMPARE) {
            request = ObjectUtils.notNull(request);
            pdf.setHeaderFooterConstant(REVISION1, getFirstRevision(request));
            pdf.setHeaderFooterConstant(REVISION2, getSecondRevision(request));
        }
        return pdf;
    }
    
    private static void initPDFExporter(@NotNull IPdfProperties pdfProperties, @NotNull final PdfExporter pdf) {
        pdf.setRepositoryConfigurationService(repositoryConfigService);
        pdf.setTrackerService(trackerService);
        pdf.setRepositoryService(repositoryService);
        
        // Orientation is reduced to a boolean: LANDSCAPE gives true, and any other value gives
        // portrait.
        pdf.setPageFormat(pdfProperties.paperSize(), pdfProperties.orientation() == IPdfProperties.Orientation.LANDSCAPE);
        if (pdfProperties.adjustWidth()) {
            pdf.adjustWidth();
        }
        
        pdf.generateOutlines(pdfProperties.generateBookmarks());
    }
    
    /**
     * The request, response and servlet context are each optional. With a request, every cookie
     * and the session id are copied to the exporter. Under the servlet API, request.getSession()
     * creates a session if none exists yet.
     */
    public static void processContext(@Nullable HttpServletRequest request, @Nullable HttpServletResponse response, @Nullable ServletContext servletContext, @NotNull PdfExporter pdf) {
        if (servletContext != null) { 
            pdf.useServletContext(servletContext);
        }

        if (request != null) {
            pdf.useHttpRequest(request, response);
            
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    pdf.setCookie(cookie.getName(), cookie.getValue());
                }
            }
            pdf.setSessionID(request.getSession().getId());
        }
    }
    
    /**
     * Package-level accessors for the service instances that are resolved once when the class
     * initializes.
     */
    @NotNull
    static ITrackerService getTrackerService() {
        return trackerService;
    }

    @NotNull
    static IRepositoryService getRepositoryService() {
        return repositoryService;
    }

    @NotNull
    static ISecurityService getSecurityService() {
        return securityService;
    }

    @NotNull
    static IRepositoryConfigService getRepositoryConfigService() {
        return repositoryConfigService;
    }

    @NotNull
    static IPlatformService getPlatformService() {
        return platformService;
    }
}
