/*
 * Holds the state for one rich text render: the fixed UI context and render target, the main
 * object being rendered, mode flags, attachment and temporary-file bookkeeping, page and URL
 * parameters, and list-numbering counters. The constructor wires in a DleRichTextRenderingContext
 * that gets this instance as a back reference, plus a CaptionIdGenerator. Several lookups fall
 * back to that dle context when a value is not set here: the attachments persist context and the
 * current project id. getLinkBuilder needs a main object reference of one of four kinds, and the
 * Velocity context is built lazily on first request.
 */
package com.cydevia.alm.shared.rt;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictMap;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.links.LinkBuilderWithSelection;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.rpe.InlineWidgetIdGenerator;
import com.cydevia.alm.shared.rpe.RpeWidgetRenderer;
import com.cydevia.alm.shared.rt.attachments.AttachmentsPersistContext;
import com.cydevia.alm.shared.rt.generators.CaptionIdGenerator;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.server.PdfExportChartReport;

import java.util.Collections;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A context for rich text utilities.
 */
public final class RichTextRenderingContext {

    /**
     * Used for link creation in getLinkBuilder and exposed through getUiContext.
     */
    @NotNull
    private final UiContext uiContext;

    @NotNull
    private final RichTextRenderTarget renderTarget;

    private ModelObjectReference mainObjectReference;

    @Nullable
    private TestRecord currentTestRecord;

    @Nullable
    private AttachmentsPersistContext attachmentsPersistContext;

    private RpeWidgetRenderer widgetRender;

    /**
     * The getter hands out this same instance, so every caller reads and writes one shared map for
     * the whole render.
     */
    @NotNull
    private final StrictMap<String, String> renderedInlineBlockWidgets = new StrictMapImpl<String, String>();

    /**
     * Read only when getVelocityContext first builds the Velocity context, so set it before that
     * first call; later changes do not reach the report already placed there.
     */
    @Nullable
    private String exportId;

    private boolean richTextRender;

    private boolean documentRender;

    private boolean renderWikiAsSources;

    private boolean skipResolvableContent;

    private boolean documentOutlineNumber;
    private boolean cleanUpHtml;
    private boolean documentLazyLoad;

    private String currentDocumentRevision;

    /**
     * Only ever appended to. Readers get it through a new ImmutableStrictList built on each call
     * to getTemporaryFiles.
     */
    private StrictList<String> temporaryFiles;

    /**
     * Keyed by temporary file name, with the real attachment name as value; filled by
     * addAttachmentName and read by getAttachmentName.
     */
    @NotNull
    private StrictMap<String, String> realAttachmentNames;

    /**
     * Replaced whole by setPageParameters with the toImmutable() form of its argument; empty until
     * then.
     */
    @NotNull
    private ReadOnlyStrictMap<String, RichPageParameter> pageParameters;

    /**
     * Starts at -1 from the initializer block and stays there until setCurrentColumnWidth is
     * called.
     */
    private int currentColumnWidth;

    /**
     * Marked GwtIncompatible, so this field and its getter are left out of GWT client compilation;
     * created lazily by getVelocityContext.
     */
    @GwtIncompatible
    private VelocityContext velocityContext;

    @NotNull
    private ReadOnlyStrictMap<String, String> urlParameters;

    @Nullable
    private InternalReadOnlyTransaction transaction;

    /**
     * Holds last number used as list numbering.
     */
    private int listNumberingIncrement;

    /**
     * Holds last added top list offset.
     */
    private int lastTopLevelListOffset;

    @Nullable
    private InlineWidgetIdGenerator inlineWidgetIdGenerator;

    /**
     * Defaults to Collections.emptyMap(), which rejects puts, so callers must install their own
     * map through setPageContext before writing into it.
     */
    @NotNull
    private Map<Object, Object> pageContext = Collections.emptyMap();

    /**
     * Created in the constructor with this instance passed in, and returned by dle().
     */
    @NotNull
    private final DleRichTextRenderingContext dleContext;

    @NotNull
    private final CaptionIdGenerator captionIdGenerator;

    {
        // The instance initializer runs before the constructor body, so every instance starts with
        // these defaults whichever constructor path is taken.
        realAttachmentNames = new StrictMapImpl<String, String>();
        pageParameters = ImmutableStrictMap.EMPTY;
        temporaryFiles = new StrictListImpl<String>();
        currentColumnWidth = -1;
        // -1 marks that no list number has been handed out yet; the first call to
        // getLastListNumberingRow or getNewListNumberingRow advances it to 0.
        listNumberingIncrement = -1;
        lastTopLevelListOffset = 1;
        urlParameters = ImmutableStrictMap.EMPTY;
    }

    public RichTextRenderingContext(
            @NotNull
            final UiContext uiContext,
            @NotNull
            final RichTextRenderTarget renderTarget) {

        super();
        this.uiContext = uiContext;
        this.renderTarget = renderTarget;
        // The dle context receives this before captionIdGenerator is assigned on the next line, so
        // its constructor must not read the caption generator through it.
        this.dleContext = new DleRichTextRenderingContext(this);
        this.captionIdGenerator = new CaptionIdGenerator();
    }

    @NotNull
    public UiContext getUiContext() {
        return this.uiContext;
    }

    @NotNull
    public DleRichTextRenderingContext dle() {
        return this.dleContext;
    }

    @NotNull
    public CaptionIdGenerator getCaptionIdGenerator() {
        return this.captionIdGenerator;
    }

    @NotNull
    public RichTextRenderTarget getRenderTarget() {
        return this.renderTarget;
    }

    @Nullable
    public DocumentReference getDocumentReference() {
        // Returns null when the main object is absent or is any other kind of reference.
        return this.mainObjectReference instanceof DocumentReference
                ? (DocumentReference)this.mainObjectReference : null;
    }

    /**
     * Sets main object reference (e.g. document, rich page, plan or test run).
     */
    @NotNull
    public RichTextRenderingContext setMainObjectReference(
            @Nullable
            final ModelObjectReference reference) {

        // Returns this so the call can be chained.
        this.mainObjectReference = reference;
        return this;
    }

    @Nullable
    public ModelObjectReference getMainObjectReference() {
        return this.mainObjectReference;
    }

    @Nullable
    public RichPageReference getPageReference() {
        return this.mainObjectReference instanceof RichPageReference
                ? (RichPageReference)this.mainObjectReference : null;
    }

    /**
     * Dispatches on the runtime type of the main object, so each branch calls createLink on the
     * concrete reference type, after swapping in the current version when the target is compare. A
     * null main object or any other reference type throws IllegalStateException. For example, a
     * PlanReference rendered for compare becomes getCurrent() of that plan before
     * createLink(uiContext) is called.
     */
    @NotNull
    public LinkBuilderWithSelection getLinkBuilder() {
        final LinkBuilderWithSelection linkBuilder;
        if (this.mainObjectReference instanceof DocumentReference) {
            linkBuilder = this.adjustReferenceForCompare((DocumentReference)this.mainObjectReference)
                    .createLink(this.getUiContext());
        } else if (this.mainObjectReference instanceof RichPageReference) {
            linkBuilder = this.adjustReferenceForCompare((RichPageReference)this.mainObjectReference)
                    .createLink(this.getUiContext());
        } else if (this.mainObjectReference instanceof PlanReference) {
            linkBuilder = this.adjustReferenceForCompare((PlanReference)this.mainObjectReference)
                    .createLink(this.getUiContext());
        } else if (this.mainObjectReference instanceof TestRunReference) {
            linkBuilder = this.adjustReferenceForCompare((TestRunReference)this.mainObjectReference)
                    .createLink(this.getUiContext());
        } else {
            throw new IllegalStateException();
        }
        return linkBuilder;
    }

    /** @return the current version of the reference when rendering for compare, otherwise the reference itself. */
    @NotNull
    private <T extends ModelObjectReference> T adjustReferenceForCompare(
            @NotNull
            final T reference) {

        // The cast of getCurrent() to T is unchecked, so it relies on getCurrent returning the
        // same kind of reference as its receiver.
        T result = reference;
        if (this.getRenderTarget().isCompare()) {
            result = (T)result.getCurrent();
        }
        return result;
    }

    @Nullable
    public RpeWidgetRenderer getWidgetRender() {
        return this.widgetRender;
    }

    public void setWidgetRenderer(
            @NotNull
            final RpeWidgetRenderer widgetRender) {

        this.widgetRender = widgetRender;
    }

    @NotNull
    public StrictMap<String, String> getRenderedInlineBlockWidgets() {
        return this.renderedInlineBlockWidgets;
    }

    public void setAttachmentsPersistContext(
            @NotNull
            final AttachmentsPersistContext attachmentsPersistContext) {

        this.attachmentsPersistContext = attachmentsPersistContext;
    }

    @Nullable
    public AttachmentsPersistContext getAttachmentsPersistContext() {
        // A context set directly here takes priority; otherwise the attachments context of the dle
        // persist context is used, and null is returned only when neither exists.
        if (this.attachmentsPersistContext != null) {
            return this.attachmentsPersistContext;
        }
        final DlePersistContext persistContext = this.dle().getPersistContext();
        if (persistContext != null) {
            return persistContext.getAttachmentsContext();
        } else {
            return null;
        }
    }

    public void addAttachmentName(final String tempFileName, final String realName) {
        this.realAttachmentNames.put(tempFileName, realName);
    }

    @Nullable
    public String getAttachmentName(final String tempFileName) {
        return this.realAttachmentNames.get(tempFileName);
    }

    @Nullable
    public String getExportId() {
        return this.exportId;
    }

    public void setExportId(
            @Nullable
            final String exportId) {

        this.exportId = exportId;
    }

    @NotNull
    public ImmutableStrictList<String> getTemporaryFiles() {
        // Each call builds a new wrapper, so callers cannot add files through the returned list;
        // registerTemporaryFile is the only way to add one.
        return new ImmutableStrictList<String>(this.temporaryFiles);
    }

    public void registerTemporaryFile(
            @NotNull
            final String temporaryFile) {

        this.temporaryFiles.add(temporaryFile);
    }

    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getPageParameters() {
        return this.pageParameters;
    }

    public void setPageParameters(
            @NotNull
            final ReadOnlyStrictMap<String, RichPageParameter> pageParameters) {

        // Stores the toImmutable() form rather than the caller's map object, so the value held
        // here is read-only.
        this.pageParameters = pageParameters.toImmutable();
    }

    public void setUrlParameters(
            @NotNull
            final ReadOnlyStrictMap<String, String> urlParameters) {

        this.urlParameters = urlParameters.toImmutable();
    }

    @NotNull
    public ReadOnlyStrictMap<String, String> getUrlParameters() {
        return this.urlParameters;
    }

    public void setCurrentColumnWidth(final int widthInPixels) {
        this.currentColumnWidth = widthInPixels;
    }

    public int getCurrentColumnWidth() {
        return this.currentColumnWidth;
    }

    @GwtIncompatible
    @NotNull
    public VelocityContext getVelocityContext() {
        // Built on first call only. The "exportReport" entry gets a PdfExportChartReport made from
        // exportId as it is at that moment, passed through StringUtils.getNotNull.
        if (this.velocityContext == null) {
            this.velocityContext = new VelocityContext();
            this.velocityContext.put("exportReport", new PdfExportChartReport(StringUtils.getNotNull(this.exportId)));
        }
        return this.velocityContext;
    }

    public void setTransaction(
            @NotNull
            final InternalReadOnlyTransaction transaction) {

        this.transaction = transaction;
    }

    @Nullable
    public InternalReadOnlyTransaction getTransaction() {
        return this.transaction;
    }

    /**
     * Tries sources in a fixed order: the dle context's current work item reference, then its
     * current work item scope, then the main object's scope. Null is returned only when all three
     * are missing. For example, with no current work item but a work item scope for project "A"
     * and a main object in project "B", the result is "A".
     */
    @Nullable
    public String getCurrentProjectId() {
        final WorkItemReference currentWorkItemReference = this.dle().getCurrentWorkItemReference();
        if (currentWorkItemReference != null) {
            return currentWorkItemReference.projectId();
        }
        final Scope currentWorkItemScope = this.dle().getCurrentWorkItemScope();
        if (currentWorkItemScope != null) {
            return currentWorkItemScope.projectId();
        }
        if (this.mainObjectReference != null) {
            return this.mainObjectReference.scope().projectId();
        }
        return null;
    }

    /**
     * @return the listNumberingIncrement
     */
    public int getCurrentListNumber() {
        return this.listNumberingIncrement;
    }

    /**
     * @param listNumber the listNumberingIncrement to set
     */
    public void setCurrentListNumber(final int listNumber) {
        // Setting a negative value makes the next getLastListNumberingRow call advance the counter
        // instead of returning it.
        this.listNumberingIncrement = listNumber;
    }

    /**
     * Leaves the counter alone unless it is negative. From the initial -1, the first call advances
     * it to 0 and returns 0, and later calls keep returning 0 until getNewListNumberingRow moves
     * it to 1.
     */
    public int getLastListNumberingRow() {
        if (this.listNumberingIncrement < 0) {
            return this.getNewListNumberingRow();
        }
        return this.listNumberingIncrement;
    }

    public int getNewListNumberingRow() {
        // Pre-increments, so the value returned is always the new counter value, and
        // getLastListNumberingRow returns that same value afterwards.
        this.listNumberingIncrement++;
        return this.listNumberingIncrement;
    }

    /**
     * @param lastTopLevelListOffset the lastTopLevelListOffset to set
     */
    public void setLastTopLevelListOffset(final int lastTopLevelListOffset) {
        // Starts at 1 from the initializer block; it is only stored and read back here.
        this.lastTopLevelListOffset = lastTopLevelListOffset;
    }

    /**
     * @return the lastTopLevelListOffset
     */
    public int getLastTopLevelListOffset() {
        return this.lastTopLevelListOffset;
    }

    public void setInlineWidgetIdGenerator(
            @Nullable
            final InlineWidgetIdGenerator inlineWidgetIdGenerator) {

        this.inlineWidgetIdGenerator = inlineWidgetIdGenerator;
    }

    @Nullable
    public InlineWidgetIdGenerator getInlineWidgetIdGenerator() {
        return this.inlineWidgetIdGenerator;
    }

    public void setPageContext(
            @NotNull
            final Map<Object, Object> pageContext) {

        // Stores the caller's map itself, so later changes the caller makes to it are seen through
        // getPageContext.
        this.pageContext = pageContext;
    }

    @NotNull
    public Map<Object, Object> getPageContext() {
        return this.pageContext;
    }

    public void setCurrentTestRecord(
            @Nullable
            final TestRecord currentTestRecord) {

        this.currentTestRecord = currentTestRecord;
    }

    @Nullable
    public TestRecord getCurrentTestRecord() {
        return this.currentTestRecord;
    }

    public boolean isRichTextRender() {
        return this.richTextRender;
    }

    public void setRichTextRender(final boolean richTextRender) {
        this.richTextRender = richTextRender;
    }

    public boolean isDocumentRender() {
        return this.documentRender;
    }

    public void setDocumentRender(final boolean documentRender) {
        this.documentRender = documentRender;
    }

    public boolean renderWikiAsSources() {
        return this.renderWikiAsSources;
    }

    public void setRenderWikiAsSources(final boolean renderWikiAsSources) {
        this.renderWikiAsSources = renderWikiAsSources;
    }

    public boolean skipResolvableContent() {
        return this.skipResolvableContent;
    }

    public void setSkipResolvableContent(final boolean skipResolvableContent) {
        this.skipResolvableContent = skipResolvableContent;
    }

    public boolean documentOutlineNumber() {
        return this.documentOutlineNumber;
    }

    public void setDocumentOutlineNumber(final boolean documentOutlineNumber) {
        this.documentOutlineNumber = documentOutlineNumber;
    }

    public boolean documentLazyLoad() {
        return this.documentLazyLoad;
    }

    public void setDocumentLazyLoad(final boolean documentLazyLoad) {
        this.documentLazyLoad = documentLazyLoad;
    }

    @Nullable
    public String getCurrentDocumentRevision() {
        return this.currentDocumentRevision;
    }

    public void setCurrentDocumentRevision(
            @Nullable
            final String currentDocumentRevision) {

        this.currentDocumentRevision = currentDocumentRevision;
    }

    public boolean isCleanUpHtml() {
        return cleanUpHtml;
    }

    public void setCleanUpHtml(final boolean cleanUpHtml) {
        this.cleanUpHtml = cleanUpHtml;
    }

}
