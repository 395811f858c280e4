/*
 * Answers a sidebar panel's questions about an open document by reading the document editor model
 * held in the sidebar model. Work item URIs are gathered for all, visible and selected items, each
 * inside a context run of the model, and are turned into URIs bound to the document revision
 * through the navigation helper. Collecting all URIs also refills the shared set of external URIs
 * that getExternalUris returns, so that set is only as fresh as the last getAllUris call. The
 * remaining methods report the context kind as document and pass the reference, query and revision
 * through from the model.
 */
package com.cydevia.alm.tracker.web.js.internal.sidebar;

import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.dle.sidebar.DleSidebarModel;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideWorkItemPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.tracker.sidebar.AbstractSidebarPanelContext;
import com.cydevia.alm.shared.tracker.sidebar.DocumentSidebarPanelContext;
import com.cydevia.alm.shared.tracker.sidebar.OldDocumentSidebarPanelContext;
import com.cydevia.alm.shared.tracker.sidebar.TrackerSidebarPanelContext;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentSidebarPanelContextImpl extends AbstractSidebarPanelContext implements DocumentSidebarPanelContext {

    private DleSidebarModel model;
    /**
     * Filled only by getAllUris, so it stays empty until that method first runs.
     */
    private Set<String> externalUris = new HashSet<>();

    public DocumentSidebarPanelContextImpl(DleSidebarModel model) {
        this.model = model;
        initialized();

    }

    @Override
    @NotNull
    public Set<String> getAllUris() {
        // Walks every work item id handler of the document in the model's event context and
        // returns their revision-bound URIs; as a side effect it rebuilds externalUris from the
        // handlers marked external.
        return ObjectUtils.notNull(model.getDleModel().executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, Set<String>>() {

            @Override
            @Nullable
            public Set<String> run(@NotNull DleEventContext context) {
                Set<String> uris = new HashSet<String>();
                // Cleared on every call so items that are gone or no longer external drop out; a
                // caller still holding the set from getExternalUris sees it change.
                externalUris.clear();
                StrictListImpl<DocumentWorkItemElementIdHandler> idHandlers = context.getParts().find().allWorkItemIdhandlers(false);
                for (DocumentWorkItemElementIdHandler idHandler : idHandlers) {
                    WorkItemReference workItemReference = idHandler.getWorkItemReference();
                    String uri = getUriWithDocumentRevision(workItemReference);
                    if (idHandler.isExternal()) {
                        externalUris.add(uri);
                    }
                    // Every item, external or not, goes into the result, and the HashSet folds two
                    // handlers for the same item into one URI.
                    uris.add(uri);
                }
                return uris;
            }
        }));
    }

    @Override
    @NotNull
    public Set<String> getVisibleUris() {
        return ObjectUtils.notNull(model.getDleModel().executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, Set<String>>() {

            @Override
            @Nullable
            public Set<String> run(@NotNull DleEventContext context) {
                Set<String> uris = new HashSet<String>();
                // Only work item parts count; headings and any other visible parts add nothing.
                for (DlePart part : context.getVisibleParts()) {
                    if (part instanceof WorkItemPart) {
                        String uri = getUriWithDocumentRevision((WorkItemPart) part);
                        uris.add(uri);
                    }
                }
                return uris;
            }
        }));
    }

    @Override
    public Set<String> getExternalUris(boolean refreshAllUris) {
        // Passing true rebuilds the set from the document first; false returns whatever the last
        // getAllUris call left, which may be empty or out of date.
        if (refreshAllUris) {
            getAllUris();
        }
        return externalUris;
    }

    @Override
    public Set<String> getSelectedUris() {
        // Reads the selection in the content model's context. A selection of parts yields one URI
        // per selected work item part, a selection inside a work item yields that item's URI, and
        // any other selection kind gives an empty set.
        return ObjectUtils.notNull(model.getDleModel().getContentModel().executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, Set<String>>() {

            @Override
            @Nullable
            public Set<String> run(@NotNull DleEventContext context) {
                Set<String> uris = new HashSet<String>();
                CommonSelectionWithParts selection = context.getSelection();
                if (selection instanceof SelectionOfParts) {
                    SelectionOfParts selectionOfParts = (SelectionOfParts) selection;
                    selectionOfParts.visitSelectedParts(new PartVisitor<DlePart>() {

                        @Override
                        public boolean visit(@NotNull DlePart part) {
                            if (part instanceof WorkItemPart) {
                                String uri = getUriWithDocumentRevision((WorkItemPart) part);
                                uris.add(uri);
                            }
                            return true;
                        }
                    });
                } else if (selection instanceof SelectionInsideWorkItemPart) {
                    String uri = getUriWithDocumentRevision(((SelectionInsideWorkItemPart) selection).getPart());
                    uris.add(uri);
                }
                return uris;
            }
        }));
    }

    @NotNull
    private String getUriWithDocumentRevision(@NotNull WorkItemReference reference) {
        // Ties the reference to the document revision through the navigation helper, then formats
        // it as a URI string with JSWorkItem.
        return JSWorkItem.getSubteraURI(model.getDleModel().getNavigationHelper().getReferenceWithDocumentRevision(reference));
    }

    @NotNull
    private String getUriWithDocumentRevision(@NotNull WorkItemOrHeadingPart part) {
        // Parts resolve through their id handler's reference, so both overloads give the same URI
        // for the same item.
        return getUriWithDocumentRevision(part.getIdHandler().getWorkItemReference());
    }

    @Override
    public boolean isDocument() {
        return true;
    }

    @Override
    public DocumentSidebarPanelContext asDocument() {
        return this;
    }

    @Override
    public boolean isTracker() {
        return false;
    }

    /**
     * Always throws, so callers must check isTracker before asking for the tracker view.
     */
    @Override
    public TrackerSidebarPanelContext asTracker() {
        throw new UnsupportedOperationException();

    }

    @Override
    @Deprecated
    public boolean isOldDocument() {
        return false;
    }

    @Override
    @Deprecated
    public OldDocumentSidebarPanelContext asOldDocument() {
        // Always throws, so callers must check isOldDocument first.
        throw new UnsupportedOperationException();
    }

    @Override
    public void fireChanged() {
        // Change notifications only refresh the document's save, undo and redo buttons.
        model.getDleModel().updateSaveUndoRedoButtons();
    }

    @Override
    public DocumentReference getDocumentReference() {
        return model.getDleModel().getDocumentReference();
    }

    @Override
    public String getQuery() {
        return model.getDleModel().getNavigationHelper().getQuery();
    }

    @Override
    public String getRevision() {
        return model.getDleModel().getNavigationHelper().getRevision();
    }

}
