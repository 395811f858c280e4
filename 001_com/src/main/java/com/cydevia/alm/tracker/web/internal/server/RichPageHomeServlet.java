/*
 * Exports a rich page or other model object as a PDF over HTTP GET. The object is named by the
 * "_prototype", "_path" and optional "_revision" parameters. It is resolved inside a read-only
 * transaction while acting as the current security subject, and inside the baseline given by
 * "_baseline" when that is present. The nested PdfRenderer renders the object's page HTML. The
 * content and a derived file name go to HomeServletUtil for the PDF export, and temporary files
 * recorded by the rendering context are deleted afterwards.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.HasId;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.rp.internal.InternalWithRichPageHomeContent;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.object.ObjectSelectorHelper;
import com.cydevia.alm.shared.api.model.space.HasNameAndSpaceReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.RunnableInReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.TransactionalExecutor;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.rpe.RpeModelAspect;
import com.cydevia.alm.shared.rpe.RpeRenderer;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.tracker.internal.exporter.ExportProperties;
import com.cydevia.alm.tracker.web.internal.server.pdfexport.PdfExporter;
import com.cydevia.alm.tracker.web.internal.server.pdfexport.PdfProperties;
import com.cydevia.platform.security.ISecurityService;

import java.io.File;
import java.security.PrivilegedAction;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichPageHomeServlet extends HttpServlet {

    private static final long serialVersionUID = 4838581136147869686L;

    /**
     * Request parameter names read by doGet and parseReference.
     */
    private static final String PROTOTYPE = "_prototype";
    private static final String PATH = "_path";
    private static final String REVISION = "_revision";
    private static final String BASELINE = "_baseline";

    @Override
    protected void doGet(@NotNull final HttpServletRequest request, @NotNull final HttpServletResponse response) {
        TransactionalExecutor.executeInReadOnlyTransaction(new RunnableInReadOnlyTransaction<Void>() {
            @Nullable
            @Override
            public Void run(@NotNull final ReadOnlyTransaction transaction) {
                final ISecurityService securityService = HomeServletUtil.getSecurityService();
                // Runs the remaining work under the current subject as obtained from the security
                // service.
                securityService.doAsUser(securityService.getCurrentSubject(), new PrivilegedAction() {
                    @Override
                    public Object run() {
                        // The lookup and export are wrapped so the same steps can run either
                        // directly or inside a baseline.
                        RunnableWithResult<Void> runnable = new RunnableWithResult<Void>() {
                            @Nullable
                            @Override
                            public Void run() {
                                ModelObjectReference reference = parseReference(request);
                                ModelObject modelObject = reference.get(transaction);
                                executeAction(request, response, modelObject);
                                return null;
                            }
                        };

                        String baseline = request.getParameter(BASELINE);
                        // With "_baseline" present, the object is resolved and rendered within
                        // that baseline; otherwise it is resolved against the current state.
                        if (baseline != null) {
                            transaction.utils().executeInBaseline(baseline, runnable);
                        } else {
                            runnable.run();
                        }
                        return null;
                    }
                });

                return null;
            }
        });
    }

    private void executeAction(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response,
                               @NotNull ModelObject object) {
        // PDF export is the only action performed.
        executePDFExport(request, response, object);
    }

    private void executePDFExport(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response,
                                  @NotNull ModelObject object) {
        ModelObjectReference reference = object.getReference();
        // Rendering happens before the file name is built and before export. The renderer is kept
        // so its rendering context's temporary files can be removed afterwards.
        PdfRenderer pdfRenderer = new PdfRenderer(object, RichTextRenderTarget.PDF_EXPORT, reference.scope(), request);
        String homePageContent = pdfRenderer.getContent();
        String pdfFileName = PdfExporter
                .createPDFFileName(this.getObjectLocation(object), reference.requestedRevision(),
                        HomeServletUtil.getProjectName(reference.scope().projectId()));
        this.doPDFExport(request, response, object, homePageContent, pdfFileName);
        // Deletes the files the rendering context recorded while producing the page content.
        this.deleteTemporaryFiles(pdfRenderer.getRenderingContext());
    }

    @NotNull
    private String getObjectLocation(@NotNull ModelObject object) {
        ModelObjectReference reference = object.getReference();
        if (reference instanceof HasNameAndSpaceReference) {
            HasNameAndSpaceReference nameAndSpaceReference = (HasNameAndSpaceReference) reference;
            return String.format("%s/%s", nameAndSpaceReference.spaceReference().spacePath(), nameAndSpaceReference.name());
        }
        if (reference instanceof HasId) {
            HasId idReference = (HasId) reference;
            return idReference.id();
        }
        return reference.toPath();
    }

    @NotNull
    private ModelObjectReference parseReference(@NotNull HttpServletRequest request) {
        String prototype = request.getParameter(PROTOTYPE);
        String path = request.getParameter(PATH);
        String revision = request.getParameter(REVISION);
        // PrototypeEnum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when "_prototype" is absent.
        PrototypeEnum proto = PrototypeEnum.valueOf(prototype);
        ModelObjectReference reference = new ObjectSelectorHelper(proto).referenceFromPath(path);
        // An unparsable path fails the request, with all three raw parameters in the message.
        if (reference == null) {
            throw new IllegalStateException(
                    String.format("reference cannot be parsed from request: prototype: %s, path: %s, revision: %s",
                            prototype, path, revision));
        } else {
            return reference.getWithRevision(revision);
        }
    }

    private void doPDFExport(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response,
                             @NotNull ModelObject object, @NotNull String homePageContent, @NotNull String pdfFileName) {
        try {
            // The cast means the resolved object must carry rich page home content; its own PDF
            // export properties are passed along.
            InternalWithRichPageHomeContent homePageObj = (InternalWithRichPageHomeContent) object;
            ExportProperties properties = homePageObj.getPdfExportProperties();
            HomeServletUtil
                    .doPDFExport(request, response, this.getServletContext(), homePageContent, pdfFileName, PdfExporter.ExportType.PDF, properties);
        } catch (Exception ex) {
            // Any failure, checked or not, is rethrown unchecked so it can escape the
            // transactional callbacks.
            throw new RuntimeException(ex);
        }
    }

    private void deleteTemporaryFiles(@NotNull RichTextRenderingContext renderingContext) {
        for (String fileName : renderingContext.getTemporaryFiles()) {
            File file = new File(fileName);
            // The delete result is ignored, so a file that cannot be removed is left silently.
            file.delete();
        }
    }

    /**
     * Wraps an RpeRenderer built from the object's page HTML, its reference, the scope and
     * request-derived page parameters, with the export id taken from the request.
     */
    private static class PdfRenderer {

        @NotNull
        private final RpeRenderer richPageRenderer;

        public PdfRenderer(@NotNull ModelObject object, @NotNull RichTextRenderTarget target, @NotNull Scope scope,
                           @NotNull HttpServletRequest request) {
            InternalReadOnlyTransaction transaction = (InternalReadOnlyTransaction) object.transaction();
            String html = RpeModelAspect.getPageHtml(object);
            this.richPageRenderer = new RpeRenderer(transaction, html, target, object.getReference(), scope, this.getPageParameters(request));
            this.richPageRenderer.getRenderingContext().setExportId(HomeServletUtil.getPdfExportId(request));
        }

        @NotNull
        private StrictMap<String, String> getPageParameters(@NotNull HttpServletRequest request) {
            StrictMap<String, String> result = new PdfProperties(request).getUnknownProperties();
            // "exportId" is removed from the page parameters because it is set separately on the
            // rendering context.
            result.remove("exportId");
            return result;
        }

        @NotNull
        public String getContent() {
            try {
                return this.richPageRenderer.render(null);
            } finally {
                // The finally block persists any "exportReport" left in the Velocity context, even
                // when rendering throws; nothing happens when none was stored.
                PdfExportChartReport report = (PdfExportChartReport) this.richPageRenderer.getRenderingContext()
                        .getVelocityContext().get("exportReport");
                if (report != null) {
                    report.persist(true);
                }
            }
        }

        @NotNull
        public RichTextRenderingContext getRenderingContext() {
            return this.richPageRenderer.getRenderingContext();
        }
    }
}
