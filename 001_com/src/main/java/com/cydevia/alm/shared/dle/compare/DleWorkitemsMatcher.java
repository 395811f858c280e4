/*
 * Matches the work items of one document against those of another for a side-by-side comparison.
 * The constructor parses the document's persisted home page HTML into parts, records which work
 * item parts are external, builds a table-of-contents tree, collects requested revisions from it,
 * and loads the document's work items keyed by path. Ordinary items from the other document are
 * matched through chains of "branched_from" links: they match when any item on their chain is also
 * on the chain of one of this document's items. Headings are matched through a DleHeadingsMap,
 * which only exists after initialize is given the opposite matcher.
 */
package com.cydevia.alm.shared.dle.compare;

import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.linked.LinkedWorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.HeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.document.ServerRichTextDocumentImpl;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.TocNode;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.TocTree;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleWorkitemsMatcher {

    @NotNull
    final InternalDocument document;

    /**
     * Keyed by path(item) and filled once in the constructor; every lookup and node side is built
     * from these entries.
     */
    @NotNull
    private final StrictMap<String, WorkItem> documentWorkItems;

    // lazily built: maps the path of each branched-from ancestor (and the item itself)
    // to the document's work item
    StrictMap<String, WorkItem> allBranchedFromWorkItems;

    @NotNull
    private final TocTree tocTree;

    /**
     * Holds entries only for TOC nodes whose reference carries a requested revision, so for other
     * paths the node side receives no revision.
     */
    @NotNull
    private final StrictMap<String, String> requestedRevisions = new StrictMapImpl<>();

    @NotNull
    private InternalReadOnlyTransaction transaction;

    @NotNull
    private final ImmutableStrictList<DlePart> allDleParts;

    /**
     * Paths of work item parts whose id handler reports them as external; consulted when building
     * node sides.
     */
    @NotNull
    private final StrictHashSet<String> externalWorkItems = new StrictHashSet<>();

    /**
     * Stays null until initialize runs, and while null every heading lookup returns null.
     */
    private DleHeadingsMap headingMap;

    /**
     * Filled on the first call of getUnreferencedItems and reused afterwards.
     */
    private IterableWithSize<WorkItem> unreferenced;

    /**
     * The steps depend on each other in this order: the external scan reads allDleParts, and
     * loadRequestedRevisions reads tocTree, so neither may run before the field it uses is set.
     */
    public DleWorkitemsMatcher(
            @NotNull final InternalDocument document,
            @Nullable final String query,
            @NotNull final InternalReadOnlyTransaction transaction
    ) {
        this.document = document;
        this.transaction = transaction;

        ServerRichTextDocumentImpl richTextDocument = parseDocument();
        allDleParts = richTextDocument.getParts().values();
        findExternalWorkItems();
        tocTree = createTocTree(richTextDocument);

        loadRequestedRevisions();

        documentWorkItems = workItemsMap(query);
    }

    private void findExternalWorkItems() {
        // Only WorkItemPart parts carry an id handler; all other parts are skipped.
        for (DlePart part : allDleParts) {
            if (part instanceof WorkItemPart) {
                DocumentWorkItemElementIdHandler idHandler = ((WorkItemPart) part).getIdHandler();
                if (idHandler.isExternal()) {
                    externalWorkItems.add(idHandler.getWorkItemReference().toPath());
                }

            }
        }
    }

    /**
     * Must be called before heading lookups are expected to succeed, because the heading map needs
     * both this matcher and the opposite one.
     */
    public void initialize(@NotNull final DleWorkitemsMatcher oppositeMatcher) {
        headingMap = new DleHeadingsMap(this, oppositeMatcher);
    }

    @NotNull
    private ServerRichTextDocumentImpl parseDocument() {
        // Parses the persisted HTML of the home page content, which is the source of all parts and
        // of the TOC tree.
        StrictList<HtmlNode> htmlNodes = this.transaction.documents().parseHtmlFragment(this.document.fields().homePageContent().persistedHtml());
        FieldRichTextRenderer fieldRichTextRenderer = this.transaction.documents().createFieldRichTextRenderer();
        RichTextRenderingContext context = new RichTextRenderingContext(this.transaction.context(), RichTextRenderTarget.PREVIEW)
                .setMainObjectReference(this.document.getReference());
        context.dle().setFieldRenderer(fieldRichTextRenderer);
        return new ServerRichTextDocumentImpl(this.document, htmlNodes, fieldRichTextRenderer, null, false);
    }

    private TocTree createTocTree(@NotNull final ServerRichTextDocumentImpl richTextDocument) {
        return richTextDocument.createTocTreeForCompare();
    }

    private void loadRequestedRevisions() {
        for (TocNode<? extends TocNode> tocNode : tocTree.getRootNodes()) {
            processTocNode(tocNode);
        }
    }

    /**
     * Depth-first recursion over the TOC, so revisions are collected from nested nodes as well as
     * from root nodes.
     */
    private void processTocNode(@NotNull final TocNode<? extends TocNode> node) {
        final WorkItemReference reference = node.getReference();
        if ((reference != null) && (reference.requestedRevision() != null)) {
            requestedRevisions.put(reference.toPath(), reference.requestedRevision());
        }
        for (final TocNode<? extends TocNode> child : node.getChildren()) {
            processTocNode(child);
        }
    }

    @NotNull
    private StrictMap<String, WorkItem> workItemsMap(@Nullable String query) {
        final StrictMap<String, WorkItem> map = new StrictMapImpl<>();
        // The filter is used only when the query is non-null after this normalisation; otherwise
        // all contained items are loaded.
        query = StringUtils.getNullOrNotEmpty(query);
        final IterableWithSize<WorkItem> rightItems = query != null
                ? document.items().filtered(query)
                : document.items().contained()
                ;
        for (final WorkItem item : rightItems) {
            map.put(path(item), item);
        }
        return map;
    }

    @NotNull
    private StrictMap<String, WorkItem> getAllBranchedFromWorkItems() {
        // Built on first use: each path on the branched_from chain of each document item,
        // including the item's own path, maps to that item. When two items share an ancestor, the
        // containsKey check keeps the first one iterated; for example, if A and B both branched
        // from X, then X maps to whichever of A or B came first.
        if (allBranchedFromWorkItems == null) {
            allBranchedFromWorkItems = new StrictMapImpl<>();
            for (final WorkItem workItem : documentWorkItems.values()) {
                for (WorkItem branchedFromWi : getAllBranchedFromFor(workItem)) {
                    final String branchedFromWiPath = path(branchedFromWi);
                    if (!allBranchedFromWorkItems.containsKey(branchedFromWiPath)) {
                        allBranchedFromWorkItems.put(branchedFromWiPath, workItem);
                    }
                }
            }
        }
        return allBranchedFromWorkItems;
    }

    @Nullable
    public WorkItem findWorkItem(@NotNull final WorkItem workItemFromAnotherDocument) {
        // An empty document cannot match anything, so the chain walk is skipped.
        if (documentWorkItems.isEmpty()) {
            return null;
        }

        if (DleWorkitemsCompareNode.isHeading(workItemFromAnotherDocument)) {
            return findHeading(workItemFromAnotherDocument);
        }

        // find by branched from links
        for (final WorkItem branchedFromWi : getAllBranchedFromFor(workItemFromAnotherDocument)) {
            final String branchedFromWiPath = path(branchedFromWi);
            final WorkItem result = getAllBranchedFromWorkItems().get(branchedFromWiPath);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    @Nullable
    private WorkItem findHeading(@NotNull final WorkItem headingFromAnotherDocument) {
        if (headingMap == null) {
            // not initialized with an opposite matcher
            return null;
        }
        return headingMap.findHeading(headingFromAnotherDocument);
    }

    @Nullable
    public DleWorkItemsCompareNodeSide findAndCreateNodeSide(@NotNull final WorkItem workItemFromAnotherDocument) {
        if (documentWorkItems.isEmpty()) {
            return null;
        }

        if (DleWorkitemsCompareNode.isHeading(workItemFromAnotherDocument)) {
            final WorkItem heading = findHeading(workItemFromAnotherDocument);
            if (heading == null) {
                return null;
            }
            WorkItemReference reference = heading.getReferenceToCurrent();
            return new DleWorkItemsCompareNodeSide(heading, getOutlineNumber(reference),
                    isExternalWorkItem(reference.toPath()), requestedRevisions.get(reference.toPath()));
        }

        // find by branched from links
        for (final WorkItem branchedFromWi : getAllBranchedFromFor(workItemFromAnotherDocument)) {
            final String branchedFromWiPath = path(branchedFromWi);
            final WorkItem result = getAllBranchedFromWorkItems().get(branchedFromWiPath);
            if (result != null) {
                WorkItemReference reference = result.getReferenceToCurrent();
                return new DleWorkItemsCompareNodeSide(result, getOutlineNumber(reference),
                        isExternalWorkItem(reference.toPath()), requestedRevisions.get(reference.toPath()));
            }
        }

        return null;
    }

    @NotNull
    public static String path(@NotNull final WorkItem item) {
        return item.getReferenceToCurrent().toPath();
    }

    /**
     * Walks branched_from links from the given item and returns the item plus every ancestor
     * reached. Each step follows the first link that resolves to a work item. The loop stops when
     * an item has no such link or when the next item is already in the set, so a cycle ends the
     * walk; for example, A to B to A yields {A, B}.
     */
    @NotNull
    public static StrictHashSet<WorkItem> getAllBranchedFromFor(@NotNull final WorkItem workItem) {
        final StrictHashSet<WorkItem> result = new StrictHashSet<>();
        WorkItem current = workItem;
        do {
            result.add(current);

            final IterableWithSize<LinkedWorkItem> linkedWorkItems = current.fields().linkedWorkItems().directIfCan();
            // Cleared so the loop ends unless a resolvable branched_from link is found below.
            current = null;

            for (final LinkedWorkItem lwi : linkedWorkItems) {
                if (!"branched_from".equals(lwi.fields().role().optionId())) {
                    continue;
                }

                final WorkItem branchedFromWorkItem = lwi.fields().workItem().getIfCan();
                if (branchedFromWorkItem != null) {
                    // follow the first resolvable branched_from link
                    current = branchedFromWorkItem;
                    break;
                }
            }

        } while ((current != null) && !result.contains(current));

        return result;
    }

    @Nullable
    public WorkItem get(@NotNull final WorkItemReference reference) {
        return get(reference.toPath());
    }

    @Nullable
    public WorkItem get(@NotNull final String path) {
        return documentWorkItems.get(path);
    }

    @NotNull
    public StrictHashSet<String> doesNotExistIn(@NotNull final DleWorkitemsMatcher opposite) {
        // Starts from all of this document's paths and removes each one that some opposite item
        // matches, including headings matched through the heading map. The remaining paths have no
        // counterpart in the opposite document.
        final StrictHashSet<String> result = new StrictHashSet<>(this.documentWorkItems.keySet());
        for (final WorkItem opositeWorkItem : opposite.documentWorkItems.values()) {
            final WorkItem workItem = this.findWorkItem(opositeWorkItem);
            if (workItem != null) {
                result.remove(path(workItem));
            }
        }
        return result;
    }

    @NotNull
    public TocTree getTocTree() {
        return this.tocTree;
    }

    @NotNull
    public ImmutableStrictList<DlePart> getAllDleParts() {
        return allDleParts;
    }

    private boolean isExternalWorkItem(@NotNull final String path) {
        return externalWorkItems.contains(path);
    }

    @NotNull
    public DleWorkItemsCompareNodeSide createNodeSide(@NotNull final String path) {
        // A path not in this document produces an empty side rather than null.
        final WorkItem workItem = get(path);
        if (workItem == null) {
            return new DleWorkItemsCompareNodeSide();
        }
        return new DleWorkItemsCompareNodeSide(workItem, getOutlineNumber(workItem.getReferenceToCurrent()),
                isExternalWorkItem(path), requestedRevisions.get(path));
    }

    @Nullable
    private String getOutlineNumber(@NotNull final WorkItemReference reference) {
        // Outline numbers are computed only when the document uses outline numbering; otherwise
        // the side gets null.
        if (document.fields().usesOutlineNumbering().get()) {
            final String documentProjectId = document.getReferenceToCurrent().projectId();
            return getTocTree().getOutlineNumber(reference, documentProjectId);
        }

        return null;
    }

    @NotNull
    public StrictHashSet<HeadingPart> getAllHeadingParts() {

        StrictHashSet<HeadingPart> result = new StrictHashSet<>();

        for (DlePart dlePart : getAllDleParts()) {
            if (dlePart instanceof HeadingPart) {
                result.add((HeadingPart) dlePart);
            }
        }

        return result;
    }

    @NotNull
    IterableWithSize<WorkItem> getUnreferencedItems() {
        if (unreferenced == null) {
            unreferenced = document.items().unreferenced();
        }
        return unreferenced;
    }
}
