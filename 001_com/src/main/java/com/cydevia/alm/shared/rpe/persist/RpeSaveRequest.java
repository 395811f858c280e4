/*
 * Carries a rich-page save from the editor to the server and brings the result back. persist runs
 * on the server: it builds a fresh RpeSaveReport, compares the document's current revision with
 * the revision the editor loaded, and saves only when they match or when the user already accepted
 * a conflict and no newer revision has appeared since. A save persists the attachments first, then
 * renders the page HTML for the save target and stores it. loadAfterPersist builds an updated
 * RpeModel, and receivedBack applies it on the client; on a conflict it shows the report dialog,
 * whose save button submits this same request again.
 */
package com.cydevia.alm.shared.rpe.persist;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedAndLoadedOnServer;
import com.cydevia.alm.shared.HasThreadInfo;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObjectReferenceBase;
import com.cydevia.alm.shared.api.model.ModelObjectReferenceWithUpdatable;
import com.cydevia.alm.shared.api.model.UpdatableModelObject;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.links.HasPortalLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.RpeModelAspect;
import com.cydevia.alm.shared.rpe.RpeRenderer;
import com.cydevia.alm.shared.rpe.sidebar.attachments.RpeAttachmentsSaveRequest;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeSaveRequest implements CanBePersistedAndLoadedOnServer, HasThreadInfo {

    /**
     * Holds the revision the editor was opened at. It is compared with the document's actual
     * revision to detect concurrent changes.
     */
    private ModelObjectReferenceWithUpdatable reference;
    private StrictMap<String, String> parameters;
    @Nullable
    private String htmlToSave;
    @Nullable
    private String pageParametersHtml;
    private RichTextRenderTarget targetToLoad;

    private boolean isPersisted;
    private RpeModel upToDateEditor;

    private RpeAttachmentsSaveRequest attachmentSaveRequest;

    private RpeSaveReport report;
    private Scope displayedScope;

    public RpeSaveRequest(@NotNull RpeModel model, @Nullable String htmlToSave, @Nullable String pageParametersHtml, @NotNull RichTextRenderTarget targetToLoad) {
        this.targetToLoad = targetToLoad;
        this.reference = (ModelObjectReferenceWithUpdatable) model.getReference();
        this.parameters = model.getParameters();
        this.displayedScope = model.getDisplayedScope();
        // At most one of the two HTML values may be given. A non-null pageParametersHtml means a
        // parameters-only save, and it also selects the dialog wording in the report.
        if (htmlToSave != null && pageParametersHtml != null) {
            throw new IllegalArgumentException("htmlToSave and pageParametersHtml cannot be not null at the same time");
        }
        this.htmlToSave = htmlToSave;
        this.pageParametersHtml = pageParametersHtml;
        // Taken from the sidebar at construction time. It is persisted before the page HTML in
        // persist(RpePersistContext).
        this.attachmentSaveRequest = model.getSidebarModel().getAttachmentsSidebar().createSaveRequest();
    }

    private RpeSaveRequest() {
    }

    @Override
    @GwtIncompatible
    public void persist(@NotNull InternalWriteTransaction transaction) {
        // Resolves the updatable document inside this write transaction.
        UpdatableModelObject updatableObject = reference.getUpdatable(transaction).getUpdatable(transaction);
        // Must run before the checks below, because it replaces report with a new one that chains
        // the old report as previous.
        createSaveReport(updatableObject, transaction);

        // save without check if the user reviewed the report and saves again
        // with no further revisions in between
        if (report.noAdditionalChangesAfterPreviousReview()) {
            save(transaction, updatableObject);
            return;
        }
        // The document's own reference gives its latest revision, while the request's reference
        // gives the revision the editor loaded. For example, 13 against 12 marks a
        // concurrent-change conflict, nothing is saved, and the client then shows the dialog.
        String currentRevision = updatableObject.getReference().actualRevision();// get latest revision of RpeDocument
        String originalRevision = reference.actualRevision();
        if (!StringUtils.areEqual(currentRevision, originalRevision)) {
            report.setConcurrentChangesConflict();
        }

        // The report is new in this call, so only the line above can have set the conflict, and
        // the page is saved exactly when the two revisions were equal.
        if (!report.hasConflict()) {
            save(transaction, updatableObject);
        }
    }

    private void save(@NotNull InternalWriteTransaction transaction, @NotNull UpdatableModelObject updatableObject) {
        // The attachments request is configured with the context's attachments context before
        // persisting, so both use the same context.
        RpePersistContext persistContext = new RpePersistContext(transaction, updatableObject);
        attachmentSaveRequest.configure(persistContext.getAttachmentsContext());
        persist(persistContext);
    }

    private void createSaveReport(@NotNull UpdatableModelObject updatableObject, @NotNull InternalWriteTransaction transaction) {
        // Passing the old report keeps the chain. On a resubmit from the conflict dialog, the old
        // report holds the revision the user reviewed.
        report = new RpeSaveReport(report, pageParametersHtml != null);
        String currentRevision = updatableObject.getReference().actualRevision();// current
        report.setRevision(currentRevision);
        String originalRevision = reference.actualRevision();
        // The last-revision link is built only when both revisions are known and the reference at
        // that revision can produce a portal link. Otherwise the URL stays unset.
        if (originalRevision != null && currentRevision != null) {
            ModelObjectReferenceBase currentReference = reference.getWithRevision(currentRevision);
            if (currentReference instanceof HasPortalLink) {
                PortalLink link = ((HasPortalLink) currentReference).createLink(((InternalReadOnlyTransaction) transaction).context());
                report.setLastRevisionUrl(link.toEncodedRelativeUrl());
            }
        }
    }

    private void persist(@NotNull RpePersistContext persistContext) {
        // Attachments are persisted before the page is rendered, and the rendering context below
        // gets the same attachments context.
        attachmentSaveRequest.persist(persistContext);

        UpdatableModelObject updatableObject = persistContext.getCurrentDocument();

        // In a parameters-only save, the stored page HTML is rendered again with
        // pageParametersHtml passed to render. Otherwise htmlToSave is rendered and render
        // receives null.
        String html = pageParametersHtml == null ? htmlToSave : RpeModelAspect.getPageHtml(updatableObject);
        Scope scope = updatableObject.getReference().scope();
        RichTextRenderingContext richTextRenderingContext = RpeRenderer.createRenderingContext(persistContext.getTransaction(), RichTextRenderTarget.SAVE, updatableObject.getReference(), scope);
        richTextRenderingContext.setAttachmentsPersistContext(persistContext.getAttachmentsContext());
        String rendered = new RpeRenderer(richTextRenderingContext, html, scope, new StrictMapImpl()).render(pageParametersHtml);
        RpeModelAspect.setPageHtml(updatableObject, rendered);
        updatableObject.save();

        // Set only after save() returns, so receivedBack updates the editor only when the page was
        // written.
        isPersisted = true;
    }

    @GwtIncompatible
    @Override
    public void loadAfterPersist(@NotNull InternalReadOnlyTransaction transaction) {
        // Rebuilds the editor model from the same reference, target and parameters, and keeps the
        // displayed scope, so that receivedBack can apply it.
        upToDateEditor = new RpeModel(reference, targetToLoad, parameters);
        upToDateEditor.setDisplayedScope(displayedScope);
        upToDateEditor.initialize(transaction);
    }

    public void receivedBack(@NotNull final RpeModel model, @NotNull UiContext context) {
        // When a conflict blocked the save, upToDateEditor is not applied and the model is left as
        // it is.
        if (isPersisted) {
            model.update(upToDateEditor);
        }

        if (report.hasConflict()) {
            SharedWidget<?> refrenceWidget = model.getUiProxy(context);
            // Clicking save in the dialog sends this same request again. Its current report then
            // becomes the previous one, so if no revision was added in the meantime, persist saves
            // without the revision check.
            report.showDialog(refrenceWidget, context, new SharedEventHandler() {

                @Override
                public void handle(@Nullable SharedEvent event) {
                    model.callSave(RpeSaveRequest.this);
                }
            });
        }
    }

    @Override
    @Nullable
    public String info() {
        // The thread info is the path of the referenced document.
        return reference.toPath();
    }

}
