/*
 * Streams the stored result of a tracker export back to the HTTP client. The export is found
 * through the tracker service's export manager using the "id" request parameter. Its job unit then
 * supplies the content type, character encoding and download file name, and finally the result is
 * copied into the response body.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExport;
import com.cydevia.alm.tracker.exporter.IExportManager;
import com.cydevia.alm.tracker.exporter.IExporterDescriptor;
import com.cydevia.alm.tracker.internal.exporter.IExportJobUnit;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.platform.core.PlatformContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExportServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final String PARAM_ID = "id";
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException , IOException {
        String exportId = request.getParameter(PARAM_ID);

        ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        IExportManager exportManager = trackerService.getExportManager();
        IExport export = exportManager.getExport(exportId);

        IExportJobUnit jobUnit = (IExportJobUnit ) export.getJob().getJobUnit();
        IExporterDescriptor exporterDescriptor = jobUnit.getExporterDescriptor();
        
        if(exporterDescriptor != null) {
            response.setContentType(exporterDescriptor.getContentType());
        }
        
        if(jobUnit.getExportCharset() != null) {
            response.setCharacterEncoding(jobUnit.getExportCharset());
        }
        
        // A dot in the path info counts as a file name already given in the URL, for example
        // /export/issues.csv. In that case no attachment header is added and the name is left to
        // the URL.
        if(exporterDescriptor != null && !requestContainsFileName(request)) {
            response.addHeader("content-disposition", "attachment; filename=\""+getFileName(exporterDescriptor)+"\"");
        }

        OutputStream out = response.getOutputStream();
        StreamUtils.copy(export.getResult(), out);
        out.close();
    }

    private boolean requestContainsFileName(HttpServletRequest request) { 
        // We don't want to check dot in all request url, because request url can contain dot in parameter value which can be not 
        // related with passed file name. check it only in pathInfo part of request.
        String pathInfo = request.getPathInfo();

        if(pathInfo != null && pathInfo.contains(".")) { // NON-NLS
            return true;
        }
        
        return false; 
    }
    
    /**
     * Keeps only the last path segment of the descriptor's file name, so a value such as
     * exports/issues.csv becomes issues.csv in the header.
     */
    private String getFileName(IExporterDescriptor exporterDescriptor) {
        String exporterDescriptorFileName = exporterDescriptor.getFileName();
        File file = new File(exporterDescriptorFileName);
        return file.getName();
    }
}
