/*
 * Applies compare-and-merge results to a document's rich text by parsing its persisted home page
 * HTML once, then adding or removing work item parts in that parsed tree as merge actions call in.
 * New parts are positioned using two parallel path lists, the target and source merged parts
 * order, which must have equal size. The parsed document, the lazily built work item part map and
 * the position cursor are shared state, so one instance serves one merge pass. finish() must come
 * last: it gives new headings real work items, renders the tree back to HTML and saves the
 * document, but only when some call marked the content as modified.
 */
package com.cydevia.alm.shared.dle.compare;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.UpdatableDocument;
import com.cydevia.alm.shared.api.model.document.internal.InternalUpdatableDocument;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.wi.UpdatableWorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.LayoutContentType;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.dle.parts.impl.DlePartFactory;
import com.cydevia.alm.shared.dle.parts.impl.workitem.HeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayoutProxy;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayouter;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.dle.persist.DleSaveReport;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.document.ServerRichTextDocumentImpl;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.shared.tracker.JSModulePageLayouter;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects outcomes for the caller as well: actions that could not run and work items whose fields
 * were only partly merged.
 */
public class DleWIsMergeActionExecuter {
    @NotNull
    private final InternalUpdatableDocument document;

    @NotNull
    private final FieldRichTextRenderer fieldRichTextRenderer;

    /**
     * Indexed in step with targetMergedPartsOrder; a position's path is used as an insertion
     * anchor when the target path at that position is not in the document.
     */
    @NotNull
    private final StrictList<String> sourceMergedPartsOrder;

    /**
     * Searched forward from lastFoundIndex to locate where a new work item belongs, and read
     * backward to find an existing part to anchor it on.
     */
    @NotNull
    private final StrictList<String> targetMergedPartsOrder;

    @NotNull
    private final WorkItemLayoutResolver layoutResolver;

    @NotNull
    private final String documentProjectId;

    private ServerRichTextDocumentImpl parsedDocument;

    /**
     * Position of the last match in targetMergedPartsOrder; starts at -1 so the first search
     * begins at 0.
     */
    private int lastFoundIndex = -1;

    /**
     * Decides in finish() whether anything is rendered and saved.
     */
    private boolean documentContentWasModified;

    /**
     * Null until the first findWorkItemPart call.
     */
    private StrictMap<WorkItemReference, WorkItemPart> wiParts;

    public int notExecutedActionsCount = 0;

    @NotNull
    public StrictList<WorkItemReference> workItemsForNotExecutedActions = new StrictListImpl<WorkItemReference>();

    @NotNull
    public StrictList<WorkItemReference> workItemsForNotAllFieldsMergeActions = new StrictListImpl<WorkItemReference>();

    public DleWIsMergeActionExecuter(@NotNull InternalUpdatableDocument document, @NotNull FieldRichTextRenderer fieldRichTextRenderer,
            @NotNull StrictList<String> sourceMergedPartsOrder, @NotNull StrictList<String> targetMergedPartsOrder) {
        this.document = document;
        this.fieldRichTextRenderer = fieldRichTextRenderer;
        this.sourceMergedPartsOrder = sourceMergedPartsOrder;
        this.targetMergedPartsOrder = targetMergedPartsOrder;

        // Both lists are read at the same index in insertNewPartIntoDocumentByIndex, so a size
        // mismatch is rejected up front.
        if (sourceMergedPartsOrder.size() != targetMergedPartsOrder.size()) {
            throw new IllegalArgumentException("sourceMergedPartsOrder and targetMergedPartsOrder have " + "different sizes: "
                    + sourceMergedPartsOrder.size() + " != " + targetMergedPartsOrder.size());
        }

        layoutResolver = document.getLayoutResolver();
        documentProjectId = document.getReferenceToCurrent().projectId();
    }

    @Nullable
    public WorkItemPart findWorkItemPart(@NotNull WorkItemReference reference) {
        // The map is filled once, from the parts parsed at that moment, keyed by current-revision
        // references. Looking up reference.getCurrent() lets references pointing at other
        // revisions of the same item hit the same entry.
        if (wiParts == null) {
            wiParts = new StrictMapImpl<WorkItemReference, WorkItemPart>();
            ServerRichTextDocumentImpl parsedDocument = getParsedDocument();
            // need to populate hash map
            ImmutableStrictList<DlePart> parts = parsedDocument.getParts().values();
            for (DlePart part : parts) {
                if (part instanceof WorkItemPart) {
                    WorkItemPart wiPart = (WorkItemPart) part;
                    wiParts.put(wiPart.getIdHandler().getWorkItemReference().getCurrent(), wiPart);
                }
            }
        }
        return wiParts.get(reference.getCurrent());
    }

    @NotNull
    public WorkItemPart insertWorkItemPartToDocument(@NotNull WorkItemReference reference) {
        return insertWorkItemPartToDocument(reference, new DefaultCreatedWIsUpdater());
    }

    @NotNull
    public WorkItemPart insertWorkItemPartToDocument(@NotNull WorkItemReference reference, @NotNull String targetPath) {
        documentContentWasModified = true;
        ServerRichTextDocumentImpl parsedDocument = getParsedDocument();
        WorkItemPart newPart = createWorkItemPartFor(reference, new DefaultCreatedWIsUpdater());
        // Advances lastFoundIndex like the reference-based search, so later searches start after
        // targetPath.
        int index = findIndexInPartsOrder(targetPath) + 1;
        return insertNewPartIntoDocumentByIndex(parsedDocument, newPart, index);
    }

    /**
     * Places the part at the reference's own position in targetMergedPartsOrder. Because the
     * search only moves forward, calls must come in increasing target order, or an
     * IllegalStateException is thrown.
     */
    @NotNull
    public WorkItemPart insertWorkItemPartToDocument(@NotNull WorkItemReference reference, @NotNull CreatedWIsUpdater updater) {
        documentContentWasModified = true;
        ServerRichTextDocumentImpl parsedDocument = getParsedDocument();
        WorkItemPart newPart = createWorkItemPartFor(reference, updater);
        int index = findIndexInPartsOrder(reference);
        return insertNewPartIntoDocumentByIndex(parsedDocument, newPart, index);
    }

    @NotNull
    private WorkItemPart insertNewPartIntoDocumentByIndex(@NotNull ServerRichTextDocumentImpl parsedDocument, @NotNull WorkItemPart newPart, int index) {
        // Walks backward to the nearest earlier position whose path resolves to a part in the
        // parsed document, trying the target path first and then the source path. For example,
        // with index 3, if target[2] is absent but source[2] is present, the new part is anchored
        // on source[2].
        for (int i = index - 1; i >= 0; i--) {
            DlePart previousPart = getPartAtPosition(targetMergedPartsOrder, i);
            if (previousPart != null) {
                parsedDocument.addPartToList(newPart, previousPart);
                return newPart;
            }
            previousPart = getPartAtPosition(sourceMergedPartsOrder, i);
            if (previousPart != null) {
                parsedDocument.addPartToList(newPart, previousPart);
                return newPart;
            }
        }

        // No earlier anchor exists. Position 0 goes next to a leading title heading, which can be
        // null. Any other position is appended at the end.
        if (index == 0) {
            parsedDocument.addPartToList(newPart, findFirstTitlePart(parsedDocument));
        } else {
            parsedDocument.addPartToListAtEnd(newPart);
        }
        return newPart;
    }

    public void removeWorkItemPart(@NotNull WorkItemReference reference) {
        WorkItemPart part = findWorkItemPart(reference);
        if (part == null) {
            return;
        }
        // Marks the content modified only when a part was actually removed; an unknown reference
        // is a no-op.
        part.remove();
        documentContentWasModified = true;
        if (wiParts != null) {
            wiParts.remove(reference.getCurrent());
        }
    }

    /**
     * Deletes through the write transaction only; the document's parts and modified flag are left
     * untouched.
     */
    public void deleteWorkItem(@NotNull WorkItemReference reference) {
        UpdatableWorkItem updatableWorkItem = reference.getUpdatable((InternalWriteTransaction) document.transaction());
        updatableWorkItem.delete();

    }

    @Nullable
    private DlePart findFirstTitlePart(@NotNull ServerRichTextDocumentImpl document) {
        // Only the first heading decides the result: it is returned when it is a title, otherwise
        // null. A work item part appearing before any heading also yields null.
        for (DlePart part : document.getParts().values()) {
            if (part instanceof HeadingPart) {
                if (((HeadingPart) part).isTitle()) {
                    return part;
                }
                return null;
            }
            if (part instanceof WorkItemPart) {
                return null;
            }
        }
        return null;
    }

    @Nullable
    private DlePart getPartAtPosition(@NotNull StrictList<String> partsOrder, int index) {
        // Reads the parsedDocument field directly, so getParsedDocument() must already have run;
        // each insert method ensures this.
        return parsedDocument.getPart(partsOrder.get(index));
    }

    @NotNull
    private WorkItemPart createWorkItemPartFor(@NotNull WorkItemReference reference, @NotNull CreatedWIsUpdater updater) {
        InternalReadOnlyTransaction transaction = (InternalReadOnlyTransaction) document.transaction();
        WorkItem workItem = reference.get(transaction);
        String type = workItem.fields().type().optionId();
        // A result of -1 means the resolver has no layout for this type, so a hidden one is built
        // and registered by createLayout.
        int layoutIndex = layoutResolver.getFirstLayoutForWorkItemType(type, true);
        WorkItemLayout layout = layoutIndex == -1 ? createLayout(workItem) : layoutResolver.getLayout(layoutIndex);
        // The updater sees the layout's work item type id and may return a different reference;
        // that returned reference supplies the id and project stored in the part.
        reference = updater.updateCreatedWorkItem(document, workItem, layout.getWorkItemType().getId());
        DocumentWorkItemElementIdHandler idHandler = createIdHandler(reference);
        // For a created layout the index is the resolver's layout count, read after createLayout
        // has registered the new layout with the document.
        idHandler.setLayout(layoutIndex == -1 ? layoutResolver.getLayoutCount() : layoutIndex);
        HtmlElement container = transaction.utils().htmlElementFactory().div();
        // The container element's id carries the encoded id handler, which is how the rendered
        // HTML identifies this work item.
        container.setId(idHandler.toString());
        WorkItemLayouter layouter = DlePartFactory.createWorkItemLayouterImpl(layout, container, idHandler);

        return new WorkItemPart(idHandler, layouter, parsedDocument.getIdGenerator(), true);
    }

    /**
     * Builds a fallback layout labelled with the type option's label, showing only the
     * description. It is hidden and added to the document before being wrapped in a proxy.
     */
    private WorkItemLayout createLayout(@NotNull WorkItem workItem) {
        String workItemTypeId = workItem.fields().type().optionId();
        EnumOption enumOption = workItem.fields().type().get();
        JSModuleRenderingLayout layout = new JSModuleRenderingLayout(ObjectUtils.notNull(enumOption).label(), new JSEnumOption(workItemTypeId,
                ObjectUtils.notNull(enumOption).label(), null), LayoutContentType.DESCRIPTION.getId());

        layout.properties = new LinkedHashMap<String, String>();

        // When the type is not defined in the document's project, the layout is flagged and gets a
        // generic icon if it has none.
        if (!transaction().workItems().types().forProject(documentProjectId).isDefined(ObjectUtils.notNull(enumOption).id())) {
            layout.setTypeNotInProject(true);
            if (layout.type.iconURL == null) {
                layout.type.iconURL = "/cydevia/ria/images/enums/type_generic.gif";
            }
        }

        JSModulePageLayouter layouter = new JSModulePageLayouter();
        layouter.setName(LayoutContentType.DESCRIPTION.getId());
        layout.setLayouter(layouter);
        layout.setHidden(true);

        WorkItemLayout res = new WorkItemLayoutProxy(layout);
        document.addLayout(layout);
        return res;
    }

    @NotNull
    private DocumentWorkItemElementIdHandler createIdHandler(@NotNull WorkItemReference reference) {
        // The handler is created for the document's project, but id and project come from the
        // reference, so items from another project keep their own project id.
        DocumentWorkItemElementIdHandler idHandler = DocumentWorkItemElementIdHandler.create(documentProjectId);
        idHandler.setId(reference.id());
        idHandler.setProjectId(reference.projectId());
        return idHandler;
    }

    private int findIndexInPartsOrder(@NotNull WorkItemReference reference) {
        String path = reference.toPath();
        return findIndexInPartsOrder(path);
    }

    private int findIndexInPartsOrder(@NotNull String path) {
        for (int i = lastFoundIndex + 1; i < targetMergedPartsOrder.size(); i++) {
            if (targetMergedPartsOrder.get(i).equals(path)) {
                lastFoundIndex = i;
                return i;
            }
        }
        throw new IllegalStateException("Index not found for: " + path);
    }

    @NotNull
    private ServerRichTextDocumentImpl getParsedDocument() {
        // Parses the persisted home page HTML only once; all later part edits work on this same
        // tree until finish() renders it.
        if (parsedDocument == null) {
            InternalReadOnlyTransaction transaction = (InternalReadOnlyTransaction) document.transaction();
            StrictList<HtmlNode> htmlNodes = transaction.documents().parseHtmlFragment(((UpdatableDocument) document).fields().homePageContent().persistedHtml());
            RichTextRenderingContext context = new RichTextRenderingContext(transaction.context(), RichTextRenderTarget.PREVIEW)
                    .setMainObjectReference(document.getReference());
            context.dle().setFieldRenderer(fieldRichTextRenderer);
            parsedDocument = new ServerRichTextDocumentImpl(document, htmlNodes, fieldRichTextRenderer, null, false);
        }
        return parsedDocument;
    }

    public void finish() {
        if (documentContentWasModified) {
            // Headings run first so that new heading parts carry real work item ids before their
            // HTML is rendered.
            createHeadings();

            InternalWriteTransaction transaction = (InternalWriteTransaction) document.transaction();
            document.setNotOnlyCommentsChanged();
            UiContext uiContext = ((InternalReadOnlyTransaction) transaction).context();
            FieldRichTextRenderer renderer = transaction.documents().createFieldRichTextRenderer();

            // Renders with the SAVE target and a persist context bound to this transaction and
            // document, then writes the resulting HTML back into the home page content before
            // saving.
            RichTextRenderingContext renderingContext = new RichTextRenderingContext(uiContext, RichTextRenderTarget.SAVE)
                    .setMainObjectReference(document.getReference());
            renderingContext.dle().setFieldRenderer(renderer);
            DlePersistContext persistContext = new DlePersistContext(new DleSaveReport(), transaction, document, document, false);
            renderingContext.dle().setPersistContext(persistContext);
            HtmlBuilder builder = ((InternalReadOnlyTransaction) transaction).context().createHtmlBuilderFor().dleSave();
            parsedDocument.render(builder, renderingContext);

            ((UpdatableDocument) document).fields().homePageContent().setPersistedHtml(builder.toString());
            document.save();
        }
    }

    private void createHeadings() {
        for (DlePart part : parsedDocument.getParts().values()) {
            // Only headings whose id handler is still marked new get a work item; existing
            // headings are left as they are.
            if (part instanceof HeadingPart && ((HeadingPart) part).getIdHandler().isNew()) {
                createHeading((HeadingPart) part);
            }
        }
    }

    private void createHeading(@NotNull HeadingPart part) {
        // Creates and saves a heading work item titled from the part, then moves its id into the
        // handler and the element, so the saved HTML refers to the new item.
        UpdatableWorkItem workItem = ((UpdatableDocument) document).items().create("heading");
        workItem.fields().title().set(part.getTitle());
        workItem.save();
        DocumentWorkItemElementIdHandler idHandler = part.getIdHandler();
        idHandler.setNew(false);
        idHandler.setId(workItem.getReferenceToCurrent().id());
        part.copyIdFromIdHandlerToElement();
    }

    /**
     * Hook that runs after a layout is chosen for a newly placed work item; the reference it
     * returns identifies the inserted part.
     */
    public interface CreatedWIsUpdater {
        @NotNull
        WorkItemReference updateCreatedWorkItem(@NotNull InternalUpdatableDocument document, @NotNull WorkItem workItem, @NotNull String type);
    }

    /**
     * Returns the work item's own reference, leaving the item unchanged.
     */
    private class DefaultCreatedWIsUpdater implements CreatedWIsUpdater {
        @Override
        @NotNull
        public WorkItemReference updateCreatedWorkItem(@NotNull InternalUpdatableDocument document, @NotNull WorkItem workItem, @NotNull String type) {
            // just do nothing
            return workItem.getReference();
        }
    }

    /**
     * Lets callers that change the document in other ways force finish() to render and save.
     */
    public void documentContentWasModified() {
        documentContentWasModified = true;
    }

    public InternalWriteTransaction transaction() {
        return (InternalWriteTransaction) document.transaction();
    }

    /**
     * Counts one action per call but records every related item. For example, one primary and two
     * additional references add 1 to the count and 3 to the list; a null varargs array is skipped.
     */
    public void actionCanNotBeExecuted(@NotNull WorkItemReference relatedWorkItem, WorkItemReference... additionalRelatedWorkItems) {
        ++notExecutedActionsCount;
        workItemsForNotExecutedActions.add(relatedWorkItem);
        if (additionalRelatedWorkItems != null) {
            for (WorkItemReference aditionalRelatedWorkItem : additionalRelatedWorkItems) {
                workItemsForNotExecutedActions.add(aditionalRelatedWorkItem);
            }
        }
    }

    /**
     * Records items that were merged with only some of their fields.
     */
    public void notAllFieldsWereMergedIn(@NotNull WorkItemReference reference) {
        workItemsForNotAllFieldsMergeActions.add(reference);
    }

    /**
     * True when the reference resolves in the document's transaction.
     */
    public boolean exists(@NotNull WorkItemReference reference) {
        return !reference.get(document.transaction()).isUnresolvable();
    }
}
