/*
 * Carries one DLE page's client edits and applies them in two phases. The edits are part ids in
 * client order, serialized added and changed parts, changed work items, overwritten references and
 * type changes. resolveChangedObjects keeps the holder and preloads the changed work items. check
 * compares the revision the client loaded with the current one and has a document merger check the
 * edits. persist creates work items and headings, deletes removed headings, merges the parts into
 * new home page HTML and saves the fields of changed parts. The transient fields are shared
 * between phases: parts are parsed once, the merger built by check is reused by persist, and
 * persistFields reads the holder set by resolveChangedObjects.
 */
package com.cydevia.alm.shared.dle.persist;

import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.UpdatableDocument;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.wi.UpdatableWorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalUpdatableWorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.changes.DleClientChanges;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.HeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemOrHeadingPartBase;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.document.ServerPartsImpl;
import com.cydevia.alm.shared.rt.document.ServerRichTextDocument;
import com.cydevia.alm.shared.rt.document.ServerRichTextDocumentImpl;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Contains all information to persist current changes in DLE Page.
 */
public final class DlePageSaveRequest extends DleSubSaveRequest {

    // input values
    private ImmutableStrictList<String> clientPartIds;

    /**
     * Serialized parts the client added, parsed into addedPartsParsed by parsePartsIfNeeded.
     */
    private ImmutableStrictList<String> addedParts;

    /**
     * Serialized parts the client edited; any that turn out to be new work items or headings are
     * moved to the added list when parsed.
     */
    private ImmutableStrictList<String> changedParts;

    /**
     * References preloaded through the holder in resolveChangedObjects, so persistFields can reuse
     * the loaded instances.
     */
    private ImmutableStrictList<WorkItemReference> changedWorkItems;

    /**
     * Keyed by the client-side id of a new part; when an entry exists, createWorkItem copies the
     * status, attachments and description from the referenced item into the newly created one.
     */
    private StrictMap<String, WorkItemReference> overwrittenWorkItemReferences;

    /**
     * Keyed by object id; persistFields applies the entry's type to the work item before writing
     * the part's fields.
     */
    private Map<JSObjectId, JSWorkItem> workItemsWithChangeType;

    // transient immutable data for computing
    private transient ImmutableStrictList<String> clientPartIdsProcessed;

    /**
     * Added parts plus every changed work item or heading part whose id handler is still new.
     */
    private transient ImmutableStrictList<DlePart> addedPartsParsed;

    /**
     * Changed parts minus those moved to addedPartsParsed.
     */
    private transient ImmutableStrictList<DlePart> changedPartsParsed;

    /**
     * Parts of the reference rich text document whose ids the client no longer lists, excluding
     * new items.
     */
    private transient ServerRichTextDocument.Parts removedPartsParsed;

    /**
     * Merger built by check and reused by persist; persist builds its own only when this is still
     * null.
     */
    private transient DleClientChanges dleClientChanges;

    /**
     * Set by resolveChangedObjects; persistFields reads it without a null check, so that method
     * must run first.
     */
    private transient ResolvedObjectsHolder resolvedObjectsHolder;

    @SuppressWarnings("unused")
    private DlePageSaveRequest() {
    }

    /**
     * Stores the given collections as they are; no parsing happens until check or persist.
     */
    public DlePageSaveRequest(
            @NotNull ImmutableStrictList<String> clientPartIds,
            @NotNull ImmutableStrictList<String> addedParts,
            @NotNull ImmutableStrictList<String> changedParts,
            @NotNull ImmutableStrictList<WorkItemReference> changedWorkItems,
            @NotNull StrictMap<String, WorkItemReference> overwrittenWorkItemReferences,
            @NotNull Map<JSObjectId, JSWorkItem> workItemsWithChangeType) {
        this.clientPartIds = clientPartIds;
        this.addedParts = addedParts;
        this.changedParts = changedParts;
        this.changedWorkItems = changedWorkItems;
        this.overwrittenWorkItemReferences = overwrittenWorkItemReferences;
        this.workItemsWithChangeType = workItemsWithChangeType;
    }

    /**
     * Keeps the holder for persistFields and asks it to resolve all changed work items up front.
     */
    @Override
    public void resolveChangedObjects(@NotNull ResolvedObjectsHolder holder) {
        resolvedObjectsHolder = holder;
        resolvedObjectsHolder.resolve(changedWorkItems);
    }

    /**
     * Validation phase; everything it needs is fixed when the Checker is constructed.
     */
    @Override
    public void check(@NotNull DlePersistContext persistContext) {
        new Checker(persistContext).check();
    }

    /**
     * Captures at construction the revision the client loaded from and the document's current
     * revision, so check can tell whether the server moved on since loading.
     */
    private class Checker {

        private final DlePersistContext persistContext;

        private final DocumentReference reference;

        private final String loadedFromRevision;

        private final InternalDocument currentDocument;

        private final String currentRevision;

        private InternalDocument originalDocument;

        public Checker(
                @NotNull DlePersistContext persistContext) {
            this.persistContext = persistContext;
            reference = persistContext.getOriginalDocument().getReference();
            loadedFromRevision = reference.actualRevision();
            // currentRevision is read from the document returned here and is the revision reported
            // back by check.
            currentDocument = (InternalDocument) reference.getFromRevision(persistContext.getTransaction(), null);
            currentRevision = currentDocument.getReference().actualRevision();
        }

        public void check() {
            // The report gets the server's current revision whether or not it differs from the
            // loaded one.
            persistContext.getReport().setRevision(currentRevision);
            InternalReadOnlyTransaction transaction = persistContext.getTransaction();
            ServerRichTextDocument current = getRichTextDocument(transaction, (InternalDocument) reference.getCurrent(transaction));
            ServerRichTextDocument original;
            // Equal revisions mean no server edits since loading, so the current document doubles
            // as the merge base and is not parsed a second time.
            if (JSSharedUtil.areEqual(currentRevision, loadedFromRevision)) {
                originalDocument = currentDocument;
                original = current;
            } else {
                // Otherwise the original revision is parsed separately and becomes the base the
                // client edits are checked against.
                originalDocument = (InternalDocument) reference.getOriginal(transaction);
                original = getRichTextDocument(transaction, originalDocument);
            }
            checkChanges(original, current);
        }

        /**
         * The merger is built from the current document with the original as base, and the parts
         * are parsed against the original, so removed parts are computed relative to what the
         * client loaded.
         */
        private void checkChanges(@NotNull ServerRichTextDocument original, @NotNull ServerRichTextDocument current) {
            dleClientChanges = current.createDocumentMerger(persistContext, original);
            parsePartsIfNeeded(persistContext.getTransaction(), persistContext.getOriginalDocument(), original);
            // Raw clientPartIds are passed because no temporary ids have been replaced during
            // checking.
            dleClientChanges.check(clientPartIds, new ServerPartsImpl(addedPartsParsed), removedPartsParsed, new ServerPartsImpl(
                    changedPartsParsed));
        }
    }

    /**
     * Parses only while any parsed list is still null, so whichever phase runs first (check or
     * persist) decides the document and parts used. The parser gets the document's project id,
     * layout resolver and outline numbering flag.
     */
    private void parsePartsIfNeeded(@NotNull InternalReadOnlyTransaction transaction, @NotNull InternalDocument document,
            @NotNull ServerRichTextDocument richTextDocument) {
        if (addedPartsParsed == null || changedPartsParsed == null || removedPartsParsed == null) {

            PartsParserForSaving parser = new PartsParserForSaving(transaction, document
                    .getReference()
                    .projectId(), document.getLayoutResolver(), document.isOutlineNumberEnabled());

            ArrayList<DlePart> tempAddedPartsParsed = parser.parseParts(addedParts).toArrayList();

            ArrayList<DlePart> tempChangedPartsParsed = parser.parseParts(changedParts).toArrayList();

            // Changed parts whose id handler is still new have no server work item yet, so they
            // are collected here to be treated as additions.
            ArrayList<DlePart> tempNewWIs = new ArrayList<>();
            for (DlePart part : tempChangedPartsParsed) {
                if (part instanceof WorkItemOrHeadingPartBase) {
                    WorkItemOrHeadingPartBase wiHeading = (WorkItemOrHeadingPartBase) part;
                    if (wiHeading.getIdHandler().isNew()) {
                        tempNewWIs.add(wiHeading);
                    }
                }

            }

            // Example: changed parts [A existing, B new] become changed [A], and B is appended to
            // the added parts.
            tempChangedPartsParsed.removeAll(tempNewWIs);
            tempAddedPartsParsed.addAll(tempNewWIs);
            addedPartsParsed = new ImmutableStrictList<>(tempAddedPartsParsed);
            changedPartsParsed = new ImmutableStrictList<>(tempChangedPartsParsed);

            // A new item cannot have been removed from the server document, so it is also dropped
            // from the removed parts.
            ArrayList<DlePart> tempRemoved = filterRemovedParts(richTextDocument).values().toArrayList();
            tempRemoved.removeAll(tempNewWIs);
            removedPartsParsed = new ServerPartsImpl(tempRemoved);
        }
    }

    /**
     * Returns the parts of the given document whose ids are not among the client part ids.
     */
    @NotNull
    private ServerRichTextDocument.Parts filterRemovedParts(@NotNull ServerRichTextDocument original) {
        // Uses the processed ids once persist has replaced temporary ids, otherwise the ids the
        // client sent.
        HashSet<String> clientPartIdsSet = new HashSet<>();
        if (clientPartIdsProcessed != null) {
            clientPartIdsProcessed.addAllTo(clientPartIdsSet);
        } else {
            clientPartIds.addAllTo(clientPartIdsSet);
        }

        StrictListImpl<DlePart> filtered = new StrictListImpl<>();
        ImmutableStrictList<DlePart> parts = original.getParts().values();
        // Example: client ids [x, y] against document parts [x, y, z] leave z as the only removed
        // part.
        for (DlePart part : parts) {
            if (!clientPartIdsSet.contains(part.getId())) {
                filtered.add(part);
            }
        }

        return new ServerPartsImpl(filtered);
    }

    /**
     * A null home page HTML is parsed as an empty fragment instead of failing.
     */
    private ServerRichTextDocument getRichTextDocument(@NotNull InternalReadOnlyTransaction transaction, @NotNull InternalDocument document) {
        String html = document.getHomePageContentHtml();
        if (html == null) {
            html = "";
        }
        StrictList<HtmlNode> htmlNodes = transaction.documents().parseHtmlFragment(html);
        FieldRichTextRenderer fieldRenderer = transaction.documents().createFieldRichTextRenderer();
        return new ServerRichTextDocumentImpl(document, htmlNodes, fieldRenderer, null);
    }

    /**
     * Write phase; the Persistor reads the server documents at construction, before any changes
     * are made.
     */
    @Override
    public void persist(@NotNull DlePersistContext persistContext) {
        new Persistor(persistContext).persist();
    }

    /**
     * Holds the server original and current documents and their parsed forms, together with the
     * rendering context used to write work item fields during one persist run.
     */
    private final class Persistor {

        private final DlePersistContext persistContext;

        private final DocumentReference reference;

        private final InternalDocument serverOriginalDocument;

        private final ServerRichTextDocument serverOriginalRTDocument;

        private final InternalDocument serverCurrentDocument;

        private final ServerRichTextDocument serverCurrentRTDocument;

        /**
         * Maps client-side temporary ids to the ids parts carry after their work items are
         * created; filled by updatePartId and read by processClientPartIds.
         */
        private final StrictMap<String, String> oldToNewIds = new StrictMapImpl<>();

        /**
         * SAVE-target context whose main object is the context's current document; createWorkItem
         * switches its current work item reference to each new item.
         */
        private final RichTextRenderingContext renderingContext;

        public Persistor(@NotNull DlePersistContext persistContext) {
            this.persistContext = persistContext;
            InternalWriteTransaction transaction = persistContext.getTransaction();
            reference = persistContext.getOriginalDocument().getReference();
            serverOriginalDocument = (InternalDocument) reference.getOriginal(transaction);
            serverOriginalRTDocument = getRichTextDocument(transaction, serverOriginalDocument);
            // When server changes are ignored, the original is also used as current, so the merge
            // disregards later server edits.
            serverCurrentDocument = (InternalDocument) ((persistContext.isIgnoreServerChanges())
                    ? serverOriginalDocument
                    : reference.getCurrent(transaction));
            serverCurrentRTDocument = getRichTextDocument(transaction, serverCurrentDocument);
            FieldRichTextRenderer renderer = transaction.documents().createFieldRichTextRenderer();
            renderingContext = new RichTextRenderingContext(((InternalReadOnlyTransaction) transaction).context(),
                    RichTextRenderTarget.SAVE).setMainObjectReference(persistContext.getCurrentDocument().getReference());
            renderingContext.dle().setFieldRenderer(renderer);
            renderingContext.dle().setPersistContext(persistContext);
        }

        /**
         * Order matters: parts are parsed first, then work items are created so
         * clientPartIdsProcessed holds real ids before configure and filterRemovedParts read them,
         * and headings are deleted before the merge.
         */
        public void persist() {
            parsePartsIfNeeded(persistContext.getTransaction(), serverOriginalDocument, serverOriginalRTDocument);
            createNewWorkItems();
            deleteWorkItems();
            // The merger is missing when check did not run for this request instance.
            if (dleClientChanges == null) {
                dleClientChanges = serverCurrentRTDocument.createDocumentMerger(persistContext, serverOriginalRTDocument);
            }
            // Removed parts are recomputed here with the processed ids against the server
            // original, not taken from removedPartsParsed.
            dleClientChanges.configure(clientPartIdsProcessed, new ServerPartsImpl(addedPartsParsed),
                    filterRemovedParts(serverOriginalRTDocument),
                    new ServerPartsImpl(changedPartsParsed));
            String newHtml = null;
            // With server changes ignored, the merge also runs the layout post-process visitor; in
            // both cases the ids assigned to added parts are recorded in the context.
            if (persistContext.isIgnoreServerChanges()) {
                newHtml = dleClientChanges.merge(createHeadingIdGenerator(), createLayoutPostProccessMerger());
                persistContext.getNewParagraphIds().putAll(dleClientChanges.getAddedPartIdMapping());
            } else {
                newHtml = dleClientChanges.merge(createHeadingIdGenerator());
                persistContext.getNewParagraphIds().putAll(dleClientChanges.getAddedPartIdMapping());
            }

            // set new html
            if (!dleClientChanges.onlyContentOfWorkItemsChanged()) {
                persistContext.getCurrentDocument().setHomePageContentHtml(newHtml);
            }

            // persist changes in changed wokitem and heading parts
            persistWorkItemFieldsFromChangedParts();
        }

        /**
         * Used only when server changes are ignored; otherwise it throws. For each work item part
         * it reapplies a layout saved on the server since the client loaded, but only if the
         * client kept the original layout. Example: original layout 1, client layout 1, last saved
         * layout 2 gives the part layout 2; a client layout of 3 stays 3.
         */
        @NotNull
        private PartVisitor createLayoutPostProccessMerger() {
            if (!persistContext.isIgnoreServerChanges()) {
                throw new IllegalStateException("Wrong persist context");
            }
            return new PartVisitor<DlePart>() {

                // Reads the latest saved document even though serverCurrentDocument equals the
                // original in this mode; it is parsed once when the visitor is created.
                final ServerRichTextDocument lastSavedDocument = getRichTextDocument(persistContext.getTransaction(),
                        (InternalDocument) reference.getCurrent(persistContext.getTransaction()));

                final ServerRichTextDocument.Parts lastSavedDocumentParts = lastSavedDocument.getParts();

                @Override
                public boolean visit(@NotNull DlePart part) {
                    if (part instanceof WorkItemPart) {
                        WorkItemPart wiPart = (WorkItemPart) part;
                        WorkItemPart serverOriginalWiPart = (WorkItemPart) serverOriginalRTDocument.getParts().get(
                                wiPart.getId());
                        WorkItemPart lastSavedWi = (WorkItemPart) lastSavedDocumentParts.get(wiPart.getId());
                        // Parts missing from the original or the last saved document keep the
                        // client's layout.
                        if (serverOriginalWiPart != null && lastSavedWi != null) {
                            if (wiPart.getIdHandler().getLayout() == serverOriginalWiPart.getIdHandler().getLayout()
                                    && lastSavedWi.getIdHandler().getLayout() != wiPart.getIdHandler().getLayout()) {
                                wiPart.getIdHandler().setLayout(lastSavedWi.getIdHandler().getLayout());
                                wiPart.copyIdFromIdHandlerToElement();
                            }
                        }
                    }

                    return true;
                }

            };
        }

        /**
         * During the merge, any heading still marked new gets a heading work item and its id
         * updated.
         */
        private PartVisitor createHeadingIdGenerator() {
            return new PartVisitor<DlePart>() {

                @Override
                public boolean visit(@NotNull DlePart part) {
                    if (part instanceof HeadingPart) {
                        HeadingPart headingPart = (HeadingPart) part;
                        if (headingPart.getIdHandler().isNew()) {
                            createHeading(headingPart);
                        }
                    }

                    return true;
                }
            };
        }

        /**
         * processClientPartIds must follow the loop so every created part's id is already in
         * oldToNewIds.
         */
        private void createNewWorkItems() {
            for (DlePart part : addedPartsParsed) {
                createNewWorkItem(part);
            }

            processClientPartIds();
        }

        /**
         * New parts get a work item, existing parts have their fields saved, external parts are
         * skipped, and parts that are neither work items nor headings are ignored.
         */
        private void createNewWorkItem(DlePart part) {
            if (part instanceof WorkItemPart) {
                WorkItemPart workItemPart = (WorkItemPart) part;
                if (workItemPart.getIdHandler().isNew()) {
                    updatePartId(workItemPart, createWorkItem(workItemPart));
                } else if (!workItemPart.getIdHandler().isExternal()) {
                    persistFields(workItemPart);
                }
            } else if (part instanceof HeadingPart) {
                HeadingPart headingPart = (HeadingPart) part;
                if (headingPart.getIdHandler().isNew()) {
                    createHeading(headingPart);
                } else if (!headingPart.getIdHandler().isExternal()) {
                    persistFields(headingPart);
                }
            }
        }

        /**
         * Headings are stored as work items of type "heading".
         */
        private void createHeading(HeadingPart headingPart) {
            UpdatableWorkItem workItem = createWorkItem(headingPart, "heading");
            updatePartId(headingPart, workItem);
        }

        /**
         * The type comes from the layout selected by the part's layout number in the current
         * document's resolver.
         */
        @NotNull
        private UpdatableWorkItem createWorkItem(@NotNull WorkItemPart part) {
            WorkItemLayoutResolver layoutResolver = persistContext.getCurrentDocument().getLayoutResolver();
            int layoutNumber = part.getIdHandler().getLayout();
            WorkItemLayout layout = layoutResolver.getLayout(layoutNumber);
            return createWorkItem(part, layout.getWorkItemType().getId());
        }

        /**
         * The item is saved once before rendering so it has a reference for the branch update and
         * the rendering context, then saved again after its fields are written. The context is
         * told the client id to new id mapping.
         */
        @NotNull
        private UpdatableWorkItem createWorkItem(@NotNull WorkItemOrHeadingPart part, @NotNull String workItemType) {
            InternalUpdatableWorkItem workItem = (InternalUpdatableWorkItem) ((UpdatableDocument) persistContext
                    .getCurrentDocument()).items().create(workItemType);
            // Looked up by the client-side id before updatePartId replaces it.
            WorkItemReference originalWorkItemReference = overwrittenWorkItemReferences.get(part.getIdHandler().getId());
            workItem.save();
            renderingContext.dle().setCurrentWorkItemReference(workItem.getReference());
            if (originalWorkItemReference != null) {
                workItem.updateBranchItemFromOriginalItem(originalWorkItemReference,
                        Collections.singleton("status"));
            }
            part.persistWorkItemFields(workItem, renderingContext);
            if (originalWorkItemReference != null) {
                workItem.copyAtachmentsFromOriginalItemAndUpdateDescription(originalWorkItemReference);
            }
            workItem.save();
            persistContext.workItemCreated(part.getIdHandler().getId(), workItem.getReferenceToCurrent().id());
            return workItem;
        }

        /**
         * Clearing the new flag keeps later steps, such as the heading id generator and
         * persistWorkItemFieldsFromChangedParts, from creating the same item twice.
         */
        private void updatePartId(@NotNull WorkItemOrHeadingPart part, @NotNull UpdatableWorkItem workItem) {
            String oldId = part.getId();
            DocumentWorkItemElementIdHandler idHandler = part.getIdHandler();
            idHandler.setNew(false);
            idHandler.setId(workItem.getReference().id());
            part.copyIdFromIdHandlerToElement();
            oldToNewIds.put(oldId, part.getId());
        }

        /**
         * Example: client ids [p1, tmp7, p3] with oldToNewIds {tmp7 to WI-12} become [p1, WI-12,
         * p3]; if nothing was created, the client list is reused.
         */
        private void processClientPartIds() {
            if (!oldToNewIds.isEmpty()) {
                StrictListImpl<String> ids = new StrictListImpl<>();
                for (String id : clientPartIds) {
                    String newId = oldToNewIds.get(id);
                    ids.add((newId != null) ? newId : id);
                }
                clientPartIdsProcessed = ids.toImmutable();
            } else {
                clientPartIdsProcessed = clientPartIds;
            }
        }

        /**
         * Applies to changed parts that are not external; any that are still new are created
         * rather than updated.
         */
        private void persistWorkItemFieldsFromChangedParts() {
            for (DlePart part : changedPartsParsed) {
                if (part instanceof WorkItemOrHeadingPart) {
                    WorkItemOrHeadingPart workItemPart = (WorkItemOrHeadingPart) part;
                    if (!workItemPart.getIdHandler().isExternal()) {
                        if (workItemPart.getIdHandler().isNew()) {
                            createNewWorkItem(part);
                        } else {
                            persistFields(workItemPart);
                        }
                    }
                }
            }
        }

        /**
         * Prefers the instance preloaded by the holder and loads an updatable copy only if none
         * was resolved. A pending type change is applied and saved before the part writes its
         * fields, and auto-suspect runs before the final save.
         */
        private void persistFields(@NotNull WorkItemOrHeadingPart workItemPart) {
            DocumentWorkItemElementIdHandler idHandler = workItemPart.getIdHandler();
            WorkItemReference workItemReference = idHandler.getWorkItemReference();
            InternalUpdatableWorkItem workItem = (InternalUpdatableWorkItem) resolvedObjectsHolder.getObject(workItemReference);
            if (workItem == null) {
                workItem = (InternalUpdatableWorkItem) workItemReference.getUpdatable(persistContext.getTransaction());
            }
            JSWorkItem wiWithChangedType = workItemsWithChangeType.get(idHandler.getObjectId());
            if (wiWithChangedType != null) {
                workItem.fields().type().setById(wiWithChangedType.getType().getId());
                workItem.save();
            }
            workItemPart.persistWorkItemFields(workItem, renderingContext);
            workItem.doAutoSuspectIfConfigured();
            workItem.save();
        }

        /**
         * Deletes only headings among the removed parts; removed work item parts are just left out
         * of the merged HTML.
         */
        private void deleteWorkItems() {
            for (DlePart richTextPart : removedPartsParsed.values()) {
                if (richTextPart instanceof HeadingPart) {
                    HeadingPart headingPart = (HeadingPart) richTextPart;
                    if (!headingPart.getIdHandler().isNew()) {
                        WorkItemReference workItemReference = headingPart.getIdHandler().getWorkItemReference();
                        // The item is resolved through the reference's original revision before an
                        // updatable copy is taken for deletion.
                        UpdatableWorkItem workItem = workItemReference.getOriginal(persistContext.getTransaction()).getUpdatable(persistContext.getTransaction());
                        workItem.delete();
                    }

                }
            }
        }
    }

}
