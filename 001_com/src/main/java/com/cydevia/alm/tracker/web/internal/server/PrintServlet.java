/*
 * Serves a printable HTML page for one work item addressed by the request path, and answers GET
 * and POST the same way. Each request runs under a FieldReadDeniedContext that is closed
 * afterwards. Inside TransactionExecuter it first resolves the item, optionally at a stored
 * revision, and then renders it. Rendering converts the item to a JSWorkItem and post-processes it
 * for the requested UI role. Both are then handed to NotificationRenderer in print mode, and the
 * result is written as UTF-8 bytes.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.security.FieldReadDeniedContext;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.server.PObjectDataProvider;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class PrintServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @NotNull
    private final Logger log = Logger.getLogger(PrintServlet.class);

    /**
     * Looked up from the platform once per servlet instance; renderWorkItem passes its current
     * user to the renderer.
     */
    @NotNull
    protected ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform()
            .lookupService(ISecurityService.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        invoke(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        invoke(request, response);
    }

    @SneakyThrows
    public void invoke(final HttpServletRequest request, final HttpServletResponse response) {

        // try-with-resources closes the context when invokeImpl returns or throws, so it spans
        // exactly the lookup and the rendering.
        try (FieldReadDeniedContext fieldReadDeniedContext = new FieldReadDeniedContext()) {
            invokeImpl(request, response);
        }
    }

    private void invokeImpl(final HttpServletRequest request, final HttpServletResponse response) {
        // Lookup and rendering sit in one callback, so the item is loaded and rendered within the
        // same TransactionExecuter call.
        TransactionExecuter.execute(new RunnableWEx<Void>() {
            @Override
            public Void runWEx() throws Exception {
                IWorkItem wi = getWorkItem(request);
                renderWorkItem(request, response, wi);
                return null;
            }
        });
    }

    /**
     * Expects a URI like ".../cydevia/print/<project>/<id>[/<revision>]"; for
     * "/cydevia/print/P1/WI-5/1234" the project is "P1", the id is "WI-5" and the revision is
     * "1234".
     */
    @NotNull
    private IWorkItem getWorkItem(@NotNull HttpServletRequest request) {
        ITrackerService trackerService =
                (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        String uri = request.getRequestURI();
        final int startIndex = uri.indexOf("/cydevia/print/") + "/cydevia/print/".length();
        // split drops trailing empty strings, so ".../P1/WI-5/" gives two parts and the head item.
        // ".../P1/WI-5//x" gives an empty third part, which the else branch treats as no revision.
        String[] arr = uri.substring(startIndex).split("/");
        IWorkItem wi = trackerService.getWorkItem(arr[0], arr[1]);
        String revision = null;
        if (arr.length > 2) {
            revision = arr[2];
            if (revision != null && revision.length() > 0) {
                // Replaces the head item with its stored version at the given revision, fetched
                // through the head item's URI.
                wi = (IWorkItem) trackerService.getDataService().getVersionedInstance(wi.getUri(), revision);
            } else {
                revision = null;
            }
        }
        return wi;
    }

    private void renderWorkItem(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response,
            @NotNull IWorkItem wi) {
        JSWorkItem transformed = (JSWorkItem) PObjectDataProvider.transformInstance(wi, null, false, null,
                null, true, true, null);
        String uiRole = request.getParameter("uiRole");
        WorkItemDataProvider.postProcessPDI(wi, transformed, uiRole, true, false);
        // The revision is copied onto the transformed item after post-processing, taken from the
        // item that was actually loaded.
        transformed.revision = wi.getRevision();
        // Boolean.valueOf is true only for "true" in any letter case; a missing or different value
        // gives false.
        boolean filter = Boolean.valueOf(request.getParameter("filter"));
        String output = NotificationRenderer.getInstance()
                .created(wi, transformed, NotificationRenderer.RenderMode.PRINT,
                        this.securityService.getCurrentUser(), filter);
        response.setContentType("text/html;charset=utf-8");
        try {
            OutputStream out = response.getOutputStream();
            // Content-Length is the UTF-8 byte count rather than the string length, so non-ASCII
            // text is measured in bytes.
            byte[] bout = output.getBytes("UTF-8");
            response.setIntHeader("Content-Length", bout.length);
            out.write(bout);
            out.flush();
            out.close();
        } catch (IOException e) {
            // A write failure is only logged, and the request still completes normally.
            this.log.error(e);
        }
    }

}
