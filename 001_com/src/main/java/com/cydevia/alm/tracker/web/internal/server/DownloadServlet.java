package com.cydevia.alm.tracker.web.internal.server;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class DownloadServlet extends HttpServlet {

    /**
     * With a null name the header is just "attachment;". A name that URI quoting leaves unchanged
     * goes unquoted in filename=. Otherwise it is sent as percent-encoded UTF-8 in filename*. For
     * example, "a b.txt" becomes filename*=UTF-8''a%20b.txt.
     */
    protected void setContentDispositionAttachment(HttpServletResponse resp, String fileName) {
        try {
            String fileNamePart = "";
            if (fileName != null) {
                // Filename with non-ASCII symbols must be passed with filename*.
                // It must be URI-encoded UTF-8 - this is the reason of URI construction.
                // uri is just a container of fileName, not an entire URL
                URI uri = new URI(null, null, fileName, null);
                String fileNameEncoded = uri.toASCIIString();
                if (fileName.equals(fileNameEncoded)) {
                    // The name has only ASCII, fallback to filename
                    fileNamePart = new StringBuilder(" filename=").append(fileName).toString();
                } else {
                    // The name has non-ASCII symbols, use filename*
                    fileNamePart = new StringBuilder(" filename*=UTF-8''").append(fileNameEncoded).toString();
                }
            }
            resp.setHeader("Content-Disposition", new StringBuilder("attachment;").append(fileNamePart).toString());
        } catch (URISyntaxException e) {
            // A name the URI constructor rejects surfaces as an unchecked exception and no header
            // is set.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the last segment of the path info: "/12/report.pdf" gives "report.pdf". A trailing
     * slash gives "", and no path info gives null.
     */
    protected String getFileName(HttpServletRequest req) {
        String pathInfo = req.getPathInfo();
        if (pathInfo == null) {
            return null;
        }
        int lastSeparatorIndex = pathInfo.lastIndexOf('/');
        return lastSeparatorIndex >= 0 ? pathInfo.substring(lastSeparatorIndex + 1) : pathInfo;
    }

}
