/*
 * Builds a partial save request for an editable document page by walking every part in document
 * order and sorting each one as added, changed or unchanged. A part counts as added when its id is
 * missing from the ids recorded at load time (originalPartIs). An existing part counts as changed
 * when its id is in the union of the command stack's changed ids, wiki blocks whose height
 * changed, and externally changed ids. Content-change and height-change notifications are recorded
 * only while a model is set and the page is editable. setModel must run before
 * createPartialSaveRequest, which uses dleModel without a null check.
 */
package com.cydevia.alm.shared.dle.parts.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.dle.persist.DlePageSaveRequest;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.PartsChangeDetector;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.portal.shared.JSObjectId;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DleChangesDetector extends PartsChangeDetector {
    /**
     * Null until setModel is called; while null, the change notifications below are silently
     * ignored.
     */
    private DleModel dleModel;

    /**
     * Collects per-save state in growing lists and sets, so each save request needs a fresh
     * instance.
     */
    public static class Visitor implements PartVisitor<DlePart> {

        /**
         * Ids present when the page was loaded; a visited id missing here makes the part an added
         * part.
         */
        @NotNull
        private final HashSet<String> originalPartIs;

        /**
         * Consulted only for parts whose ids are already in originalPartIs.
         */
        @NotNull
        private final HashSet<String> changedPartIds;

        @NotNull
        private final DleModel model;

        /**
         * The caller's list: new work item id handlers are appended to it, so the caller sees them
         * after the walk.
         */
        @NotNull
        private final StrictListImpl<DocumentWorkItemElementIdHandler> newWorkItemIds;

        /**
         * Insertion-ordered, so the request lists part ids in document order; it also detects a
         * repeated id during the walk.
         */
        @NotNull
        protected final LinkedHashSet<String> clientPartIds = new LinkedHashSet<>();

        @NotNull
        protected final StrictListImpl<String> changedParts = new StrictListImpl<>();

        @NotNull
        protected final StrictListImpl<String> addedParts = new StrictListImpl<>();

        /**
         * Parts whose id could not be replaced; they are removed only after the walk, by
         * removeDuplicatedWorkItemOrHeadingParts.
         */
        @NotNull
        private final StrictListImpl<WorkItemOrHeadingPart> duplicatedWorkItemOrHeadingParts = new StrictListImpl<>();

        @NotNull
        private final StrictList<WorkItemReference> changedWorkItems = new StrictListImpl<>();

        protected Visitor(@NotNull HashSet<String> originalPartIs, @NotNull HashSet<String> changedPartIds, @NotNull DleModel model, @NotNull StrictListImpl<DocumentWorkItemElementIdHandler> newWorkItems) {
            this.originalPartIs = originalPartIs;
            this.changedPartIds = changedPartIds;
            this.model = model;
            this.newWorkItemIds = newWorkItems;
        }

        @Override
        public boolean visit(@NotNull DlePart part) {
            String id = part.getId();

            if (clientPartIds.contains(id)) {
                // duplicate id
                if (part instanceof WorkItemOrHeadingPart) {
                    WorkItemOrHeadingPart workItemPart = (WorkItemOrHeadingPart) part;
                    // try to convert wi or heading to new wi or heading element
                    if (!workItemPart.convertToNew(model.getMediator())) {
                        // when execute conversion failed, mark wi or heading part as duplicated
                        // will be removed later
                        duplicatedWorkItemOrHeadingParts.add(workItemPart);
                        return true;
                    }
                } else {
                    // generate new id for part
                    part.generateNewId(null);
                }


                // Re-read because convertToNew or generateNewId has replaced the part's id.
                id = part.getId();
                if (clientPartIds.contains(id)) {
                    // the newly generated id is a duplicate as well
                    throw new IllegalStateException(new StringBuilder().append("The new generated id is already contained in the document: ").append(id).toString());
                }
            }

            // Registered before classification, so any later part carrying the same id is handled
            // as a duplicate.
            clientPartIds.add(id);
            processPart(part, id);
            return true;
        }

        /**
         * For example, an id missing from originalPartIs lands in addedParts; a known id in
         * changedPartIds lands in changedParts; a known, unchanged id is recorded only in
         * clientPartIds.
         */
        protected void processPart(@NotNull DlePart part, @NotNull String id) {
            if (!originalPartIs.contains(id)) {
                addedParts.add(getHtmlForPart(part));
                if (part instanceof WorkItemOrHeadingPart) {
                    WorkItemOrHeadingPart workItemPart = (WorkItemOrHeadingPart) part;
                    // A new work item's handler is kept for the caller, while an existing,
                    // non-external one is reported as a changed work item.
                    if (workItemPart.getIdHandler().isNew()) {
                        newWorkItemIds.add(workItemPart.getIdHandler());
                    } else if (!workItemPart.getIdHandler().isExternal()) {
                        // workItemPart has to be only from this project
                        changedWorkItems.add(workItemPart.getIdHandler().getWorkItemReference());
                    }
                }
            } else if (changedPartIds.contains(id)) {
                // Unlike the added case, changed work item parts are reported without checking
                // isExternal.
                changedParts.add(getHtmlForPart(part));
                if (part instanceof WorkItemOrHeadingPart) {
                    WorkItemOrHeadingPart workItemPart = (WorkItemOrHeadingPart) part;
                    changedWorkItems.add(workItemPart.getIdHandler().getWorkItemReference());
                }
            }
        }

        @NotNull
        private String getHtmlForPart(DlePart part) {
            return part.getPartHtmlForSave(getUiContext());
        }

        @NotNull
        protected UiContext getUiContext() {
            return model.getUiContext();
        }

        /**
         * Must run after the walk; it removes only the parts whose convertToNew returned false.
         */
        public void removeDuplicatedWorkItemOrHeadingParts() {
            for (WorkItemOrHeadingPart part : duplicatedWorkItemOrHeadingParts) {
                part.remove();
            }
        }

        @NotNull
        protected DlePageSaveRequest createRequest(@NotNull StrictMap<String, WorkItemReference> overwrittenWorkItemReferences, @NotNull Map<JSObjectId, JSWorkItem> workItemsWithChangeType) {
            // The request snapshots the collected lists, so the visitor's later state does not
            // alter it.
            return new DlePageSaveRequest(
                    new ImmutableStrictList<String>(clientPartIds),
                    addedParts.toImmutable(),
                    changedParts.toImmutable(),
                    changedWorkItems.toImmutable(),
                    overwrittenWorkItemReferences,
                    workItemsWithChangeType);

        }
    }


    /**
     * Merged into the changed ids at each save.
     */
    @NotNull
    private HashSet<String> wikiBlockWithChangedHeightIds = new HashSet<String>();

    @Override
    public void partContentWasChanged(@NotNull CommonRichTextPart part) {
        // Changes on a non-editable page, or before a model is set, are not tracked at all.
        if (dleModel != null && dleModel.getPermissions().isPageEditable()) {
            super.partContentWasChanged(part);
            if (dleModel.getUiContext().config().visualizeChangesInDle()) {
                part.getElement().getStyle().getBackgroundColor().setColor("#E8F2FE");
            }
        }
    }

    public void wikiBlockHeightChanged(@NotNull DlePart part) {
        if (dleModel != null && dleModel.getPermissions().isPageEditable()) {
            wikiBlockWithChangedHeightIds.add(part.getId());
        }
    }

    public void setModel(DleModel dleModel) {
        this.dleModel = dleModel;
    }

    @NotNull
    public DlePageSaveRequest createPartialSaveRequest(@NotNull DleEventContext context, @NotNull StrictListImpl<DocumentWorkItemElementIdHandler> newWorkItems, @NotNull StrictMap<String, WorkItemReference> overwrittenWorkItemReferences, @NotNull Map<JSObjectId, JSWorkItem> workItemsWithChangeType) {

        // The changed set combines three sources: command stack edits, wiki block height changes,
        // and external changes.
        HashSet<String> allChangedPartsIds = dleModel.getCommandStack().getChangedPartsIds();
        allChangedPartsIds.addAll(wikiBlockWithChangedHeightIds);
        allChangedPartsIds.addAll(externallyChangedPartIds);

        // originalPartIs and externallyChangedPartIds come from PartsChangeDetector.
        Visitor visitor = new Visitor(originalPartIs, allChangedPartsIds, dleModel, newWorkItems);
        context.visitAllParts(visitor);
        // Called only after the walk has finished, so parts are removed once classification is
        // complete.
        visitor.removeDuplicatedWorkItemOrHeadingParts();
        return visitor.createRequest(overwrittenWorkItemReferences, workItemsWithChangeType);

    }
}
