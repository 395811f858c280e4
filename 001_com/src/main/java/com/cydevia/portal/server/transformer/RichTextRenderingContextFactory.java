/*
 * Builds one rich-text rendering context for a persistence object and decides which model object
 * it treats as the main one. The constructor does all the work: it creates the context, gives it a
 * server field renderer and a read-only transaction, then `init()` picks the main reference by the
 * object's kind. For a work item it uses the work item's document and also sets the work item
 * scope and reference. For a comment it uses the owning work item, and for a module, test run or
 * plan it uses the object itself. `create()` returns that same context on every call, so later
 * calls to `setCurrentTestRecord` still change it.
 */
package com.cydevia.portal.server.transformer;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.server.rt.parts.ServerFieldRichTextRenderer;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemSelector;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RichTextRenderingContextFactory {

    @NotNull
    private final IPObject object;

    @NotNull
    private final InternalReadOnlyTransaction transaction = new ReadOnlyTransactionImpl();

    /**
     * Field initializers run in textual order, so `transaction` must stay declared above this
     * line; otherwise the renderer would be built with a null transaction.
     */
    @NotNull
    private final FieldRichTextRenderer renderer = new ServerFieldRichTextRenderer(transaction);

    @NotNull
    private final RichTextRenderingContext context;

    @Nullable
    private ModelObjectReference mainObjectReference;

    public RichTextRenderingContextFactory(@NotNull final IPObject object, @NotNull final RichTextRenderTarget renderTarget) {
        this.object = object;
        this.context = new RichTextRenderingContext(ServerUiContext.getInstance(), renderTarget);
        this.context.dle().setFieldRenderer(renderer);
        this.context.setTransaction(transaction);
        // Runs last because it writes into `context`, which is only assigned a few lines earlier.
        init();
    }

    public void setCurrentTestRecord(@Nullable final TestRecord currentTestRecord) {
        context.setCurrentTestRecord(currentTestRecord);
    }

    private void init() {
        if (object instanceof IWorkItem) {
            this.mainObjectReference = initForWi();
        } else if (object instanceof IComment) {
            this.mainObjectReference = getMainObjectReference((IComment) object);
        } else if (object instanceof IModule || object instanceof ITestRun || object instanceof IPlan) {
            this.mainObjectReference = transaction.objects().getForOldApiObject(object).getReference();
        }
        // Other object kinds leave the reference null, and the context's main reference is then
        // never set.
        if (mainObjectReference != null) {
            this.context.setMainObjectReference(mainObjectReference);
        }
    }

    @NotNull
    private ModelObjectReference getMainObjectReference(@NotNull final IComment comment) {
        // Resolves the comment's owning work item through the read-only transaction and uses that
        // work item as the main object.
        return transaction.workItems().getBy().oldApiObject(comment.getWorkItem()).getReference();
    }

    @Nullable
    private ModelObjectReference initForWi() {
        ModelObjectReference mainObjectReference = null;
        final IWorkItem workItem = (IWorkItem) object;
        IModule module = workItem.getModule();
        // A null or unresolvable module gives no document reference, so a work item outside a
        // document leaves the context's main reference unset.
        if (module != null && !module.isUnresolvable()) {
            mainObjectReference = transaction.documents().getBy().oldApiObject(module).getReference();
        }
        final String projectId = workItem.getProjectId();
        // The scope is set from the project id before any check, so it is set even when the work
        // item reference below stays null.
        context.dle().setCurrentWorkItemScope(new ScopeFactoryImpl().project(projectId));
        final String id = workItem.getId();
        WorkItemReference workItemReference = null;
        if (projectId != null && id != null && workItem.isPersisted()) {
            workItemReference = ((InternalWorkItem) ((WorkItemSelector) transaction.workItems().getBy().revision(workItem.getRevision())).ids(projectId, id)).getReference();
        }
        context.dle().setCurrentWorkItemReference(workItemReference);
        return mainObjectReference;
    }

    /**
     * Does not build a new context; every call returns the instance set up in the constructor.
     */
    @NotNull
    public RichTextRenderingContext create() {
        return context;
    }
}
