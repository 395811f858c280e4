/*
 * Turns a flat sequence of HTML nodes into an ordered list of document parts, which it then
 * renders and lets callers edit. The constructor first builds an optional work item filter, then
 * converts the nodes and can then fix work item levels. Elements the part factory recognises
 * become parts. Other loose nodes are grouped into synthetic paragraph parts, and the id generator
 * is used to avoid duplicate ids. A render for a target other than SAVE, when it is a document
 * render, first builds the TOC tree, swaps in a field renderer that knows outline numbers, and
 * renders the wiki blocks. It then renders every part in order and finally restores the original
 * field renderer. The `parts` list is shared state: the conversion, the add/remove/replace
 * methods, the TOC visitors and the renderers all read or change it.
 */
package com.cydevia.alm.shared.rt.document;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.changes.DleClientChanges;
import com.cydevia.alm.shared.dle.document.DlePartIdGenerator;
import com.cydevia.alm.shared.dle.document.DlePartIdGeneratorImpl;
import com.cydevia.alm.shared.dle.document.WorkItemFieldReference;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.DlePartFactory;
import com.cydevia.alm.shared.dle.parts.impl.workitem.HeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.PartVisitable;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.DleTocPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.TocTree;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerRichTextDocumentImpl implements ServerRichTextDocument {
    
    private static final String LOG_AREA = "documentRenderer";
    private static final String LOG_TOC = "initializeToc";
    private static final String LOG_RENDER_PART = "renderPart";
    private static final String LOG_RENDER_WIKI = "renderWiki";

    /**
     * Caps the child count of a synthetic paragraph, so an 11th loose node in a row starts a new
     * paragraph part.
     */
    private static final int MAX_UNKNOWN_NODES_PER_P = 10;
    
    @NotNull
    private final InternalDocument document;
    @NotNull
    private final UiContext context;
    @NotNull
    private final DlePartIdGenerator idGenerator;
    @NotNull
    private final DlePartFactory partFactory;
    @NotNull
    private final ServerDleTocContext tocContext;
    
    @NotNull
    private final StrictListImpl<DlePart> parts = new StrictListImpl<DlePart>();
    @NotNull
    private Map<String,String> wikiParts = Collections.<String,String>emptyMap();
    private DleTocPart tocPart;
    /**
     * Stays null when there is no filter. Otherwise it holds the current-version references of the
     * work items that match the query, and only work item parts are checked against it.
     */
    private Set<WorkItemReference> filteredWorkItems;

    public ServerRichTextDocumentImpl(@NotNull InternalDocument document, @NotNull Iterable<HtmlNode> nodes, @NotNull FieldRichTextRenderer fieldRichTextRenderer, @Nullable String workItemFilter) {
        this(document, nodes, fieldRichTextRenderer, workItemFilter, true);
    }
    
    /**
     * The filter must be built before `convertNodesToParts`, because `matchesFilter` reads
     * `filteredWorkItems` while the parts are being converted.
     */
    public ServerRichTextDocumentImpl(@NotNull InternalDocument document, @NotNull Iterable<HtmlNode> nodes, @NotNull FieldRichTextRenderer fieldRichTextRenderer, @Nullable String workItemFilter, boolean fixWILevel) {
        this.document = document;
        this.context = (UiContext)document.transaction().context();
        this.idGenerator = new DlePartIdGeneratorImpl(document.getReference().projectId());
        this.partFactory = new DlePartFactory(this.idGenerator, document.getLayoutResolver(), document.isOutlineNumberEnabled(), null);
        // A null or blank filter leaves `filteredWorkItems` null, so `matchesFilter` lets every
        // part through.
        if (workItemFilter != null && !StringUtils.isEmptyTrimmed(workItemFilter)) {
            fiterWorkItems(document, workItemFilter);
        }
        this.tocContext = new ServerDleTocContext(document, context, fieldRichTextRenderer);
        convertNodesToParts(nodes);
        if (fixWILevel) {
            fixWILevel();
        }
    }

    /**
     * It stores `getReferenceToCurrent()` because `matchesFilter` also compares the current
     * reference of each work item part, so both sides use the same form.
     */
    private void fiterWorkItems(@NotNull Document document, @NotNull String workItemFilter) {
        filteredWorkItems = new LinkedHashSet<WorkItemReference>();
        for (WorkItem wi : document.items().filtered(workItemFilter)) {
            filteredWorkItems.add(wi.getReferenceToCurrent());
        }
    }

    @Override
    @NotNull
    public DocumentReference getDocumentReference() {
        return document.getReference();
    }
    
    protected void fixWILevel() {
        DleClientChanges.fixWILevel(parts);
    }
    
    /**
     * The TOC tree is built only when a TOC part was found during conversion. With outline numbers
     * enabled, the possibly null tree is handed to the replacement renderer, which builds one
     * lazily when needed. The whole step is wrapped in began/ended transaction log calls.
     */
    private void initializeOutlineNumbersAndTOC(@NotNull RichTextRenderingContext renderingContext) {
        InternalReadOnlyTransaction transaction = renderingContext.getTransaction();
        if (transaction != null) {
            transaction.utils().txLogBegan(LOG_AREA, LOG_TOC);
        }
        try {
            TocTree tocTree = null;
            if (tocPart != null) {
                tocTree = createTocTree();
                tocPart.setTocTree(tocTree);
            }
            if (document.isOutlineNumberEnabled()) {
                replaceFieldRendererForOutlineNumbers(renderingContext, tocTree);
            }
        } finally {
            if (transaction != null) {
                transaction.utils().txLogEnded(LOG_AREA, LOG_TOC);
            }
        }
    }
    
    @NotNull
    public TocTree createTocTree() {
        return TocTree.createBasicTree(createVisitable(), tocContext);
    }
    
    @NotNull
    public TocTree createTocTreeForCompare() {
        // Unlike `createVisitable`, this visits every part whether or not outline numbers are
        // enabled.
        return TocTree.createTree(new PartVisitable() {
            @Override
            public void visit(@NotNull PartVisitor visitor) {
                for (DlePart part : parts) {
                    visitor.visit(part);
                }
            }
        }, tocContext);
    }

    @NotNull
    private PartVisitable createVisitable() {
        // The flag is read once, when the visitable is created. When outline numbers are disabled,
        // only `HeadingPart` instances are visited, so work items stay out of the basic tree.
        boolean outlineNumberEnabled = document.isOutlineNumberEnabled();
        return new PartVisitable() {
            @Override
            public void visit(@NotNull PartVisitor visitor) {
                for (DlePart part : parts) {
                    if (outlineNumberEnabled || part instanceof HeadingPart) {
                        visitor.visit(part);
                    }
                }
            }
        };
    }

    private void replaceFieldRendererForOutlineNumbers(@NotNull RichTextRenderingContext renderingContext, @Nullable final TocTree tocTree) {
        // Wraps whatever field renderer is current. `render` puts the original back in its finally
        // block, so this replacement lasts only for one render call.
        renderingContext.dle().setFieldRenderer(new DelegatingFieldRichTextRenderer(ObjectUtils.notNull(renderingContext.dle().getFieldRenderer())) {
            private final String documentProjectId;
            
            private TocTree tree;
            {
                documentProjectId = document.getReference().projectId();
                tree = tocTree;
            }
            
            @NotNull
            public TocTree getTree() {
                // This is reached when no TOC part existed. The tree is then built on the first
                // outline number request and reused afterwards.
                if (tree == null) {
                    tree = createTocTree();
                }
                return tree;
            }
            
            @Override
            @NotNull
            public String getWorkItemOutlineNumber(@NotNull WorkItemReference workItemReference) {
                String result = getTree().getOutlineNumber(workItemReference, documentProjectId);
                return ObjectUtils.notNull(result);
            }
            
            @Override
            public boolean renderField(@NotNull HtmlContentBuilder builder, @NotNull WorkItemFieldReference field) {
                // Only the `outlineNumber` field is intercepted; every other field goes to the
                // wrapped renderer. It returns false when the number is empty or only whitespace.
                if ("outlineNumber".equals(field.getFieldId())) {
                    String number = getTree().getOutlineNumber(field.getWorkItem(), documentProjectId);
                    builder.text(number);//should it be only text, not appendHtml?
                    return !StringUtils.isEmptyTrimmed(number);
                } else {
                    return super.renderField(builder, field);
                }
            }
            
            @Override
            public void renderFieldWithNA(@NotNull HtmlContentBuilder builder, @NotNull WorkItemFieldReference field) {
                if ("outlineNumber".equals(field.getFieldId())) {
                    String number = getTree().getOutlineNumber(field.getWorkItem(), documentProjectId);
                    // A blank number is replaced with the localized `definition.notAvailable`
                    // string, so the output always has a value.
                    if (StringUtils.isEmptyTrimmed(number)) {
                        number = ServerRichTextDocumentImpl.this.context.localization().getString("definition.notAvailable");
                    }
                    builder.text(number); //should it be only text, not appendHtml?
                } else {
                    super.renderFieldWithNA(builder, field);
                }
            }
        });
    }
    

    /**
     * Recognised elements become parts. Other nodes are collected into synthetic paragraphs. For
     * example, for the nodes [text "a", span, work item div, " ", text "b"], where the factory
     * returns null for the span, "a" and the span share paragraph P1, the div becomes its own
     * part, " " is skipped, and "b" opens paragraph P2.
     */
    private void convertNodesToParts(@NotNull Iterable<HtmlNode> nodes) {
        HtmlElement currentTextP = null;
        for (HtmlNode node : nodes) {
            if (node instanceof HtmlElement) {
                DlePart newPart = partFactory.createFor((HtmlElement)node);
                if (newPart != null) {
                    if (matchesFilter(newPart)) {
                        addConvertedPart(newPart);
                        extractInvalidParagraphChildren(newPart);
                    }
                    // The reset also happens when the part was filtered out, so text after a
                    // dropped work item starts a fresh paragraph.
                    currentTextP = null;
                    continue;
                }
            }
            // Whitespace-only text is skipped everywhere, including between loose nodes that end
            // up in the same paragraph.
            if (node instanceof HtmlText && HtmlUtils.isOnlyWhiteSpace(((HtmlText)node).getData())) {
                continue; // do not create separate paragraph for space between wi divs
            }
            // A new paragraph starts when none is open or the open one already has
            // `MAX_UNKNOWN_NODES_PER_P` children.
            if (currentTextP == null || currentTextP.getChildCount() >= MAX_UNKNOWN_NODES_PER_P) {
                currentTextP = node.createNewElement().p();
                DlePart newPart = new ParagraphPart(currentTextP, idGenerator, true);
                addConvertedPart(newPart);
            }
            currentTextP.appendChild(node);
        }
    }
    
    /**
     * It returns true when there is no filter or the part is not a work item part. Otherwise it
     * checks the current reference of the work item against the filter set.
     */
    private boolean matchesFilter(@NotNull DlePart part) {
        if (filteredWorkItems == null || !(part instanceof WorkItemPart)) {
            return true;
        }
        WorkItemPart wip = (WorkItemPart)part;
        WorkItemReference reference = wip.getIdHandler().getWorkItemReference();
        WorkItemReference current = reference.getCurrent();
        return filteredWorkItems.contains(current);
    }

    /**
     * When reading the id leaves the generator's id count unchanged and the id is already known,
     * the id is a duplicate. A duplicate work item, heading or TOC part is dropped. Any other
     * duplicate part gets a fresh id from `generateNewId(null)`. The id is then recorded, so later
     * parts with the same id count as duplicates.
     */
    private void addConvertedPart(@NotNull DlePart newPart) {
        int oldSize = idGenerator.getExistingIdsCount();
        String existingId = newPart.getId();
        if (oldSize == idGenerator.getExistingIdsCount()) {
            if (idGenerator.isExistingId(existingId)) {
                if (newPart instanceof WorkItemOrHeadingPart || newPart instanceof DleTocPart) {
                    return;
                }
                newPart.generateNewId(null);
                existingId = newPart.getId();
            }
        }
        idGenerator.addExistingId(existingId);
        addPart(newPart);

        newPart.setContainer(this);
    }
    
    /**
     * If several TOC parts are added, the last one becomes `tocPart`.
     */
    private void addPart(DlePart mainPart) {
        if (mainPart instanceof DleTocPart) {
            tocPart = (DleTocPart)mainPart;
        }
        parts.add(mainPart);
    }

    /**
     * Works recursively. Invalid children pulled out of a paragraph are converted and added after
     * it. Extracted children for which the factory returns no part are not added here.
     */
    private void extractInvalidParagraphChildren(@NotNull DlePart parent) {
        if (parent instanceof ParagraphPart) {
            ParagraphPart parentPart = (ParagraphPart)parent;
            StrictList<HtmlElement> extractedChildren = parentPart.extractInvalidChildren();
            for (HtmlElement child : extractedChildren) {
                DlePart newPart = partFactory.createFor(child);
                if (newPart != null) {
                    addConvertedPart(newPart);
                    extractInvalidParagraphChildren(newPart);
                }
            }
        }
    }
    

    @Override
    public void render(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext context) {
        FieldRichTextRenderer fieldRenderer = context.dle().getFieldRenderer();
        try {
            // Save renders and non-document renders skip the TOC, outline numbers and wiki
            // rendering, so `wikiParts` keeps its previous value, which is an empty map at first.
            if (context.getRenderTarget() != RichTextRenderTarget.SAVE && context.isDocumentRender()) {
                initializeOutlineNumbersAndTOC(context);
                wikiParts = renderWikiParts(context);
            }
            for (int i = 0; i < parts.size(); i++) {
                renderPart(builder, context, i);
            }
        } finally {
            context.dle().setFieldRenderer(fieldRenderer);
        }
    }

    /**
     * Renders the wiki blocks of all parts at the document's requested revision. The returned map
     * becomes what `getWikiContent` exposes.
     */
    @NotNull
    private Map<String, String> renderWikiParts(@NotNull RichTextRenderingContext renderingContext) {
        InternalReadOnlyTransaction transaction = renderingContext.getTransaction();
        if (transaction != null) {
            transaction.utils().txLogBegan(LOG_AREA, LOG_RENDER_WIKI);
        }
        try {
            String documentRevision = document.getReference().requestedRevision();
            WikiBlocksRenderer wikiRenderer = new WikiBlocksRenderer(parts, renderingContext);
            return wikiRenderer.render(documentRevision);
        } finally {
            if (transaction != null) {
                transaction.utils().txLogEnded(LOG_AREA, LOG_RENDER_WIKI);
            }
        }
    }

    private void renderPart(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext renderingContext, int partIndex) {
        InternalReadOnlyTransaction transaction = renderingContext.getTransaction();
        if (transaction != null) {
            transaction.utils().txLogBegan(LOG_AREA, LOG_RENDER_PART);
        }
        try {
            DlePart part = parts.get(partIndex);
            renderPartImpl(part, builder, renderingContext, partIndex);
        } finally {
            if (transaction != null) {
                transaction.utils().txLogEnded(LOG_AREA, LOG_RENDER_PART);
            }
        }
    }

    /**
     * With clean-up enabled, the part is rendered into a temporary editor builder and the cleaned
     * HTML is appended. Without a transaction, nothing is appended for that part.
     */
    private void renderPartImpl(@NotNull DlePart part, @NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext renderingContext, int partIndex) {
        if (renderingContext.isCleanUpHtml()) {
            HtmlBuilder tempBuilder = renderingContext.getUiContext().createHtmlBuilderFor().dleEditor();
            part.render(tempBuilder, renderingContext, partIndex);
            InternalReadOnlyTransaction transaction = renderingContext.getTransaction();
            if (transaction != null) {
                String cleaned = transaction.utils().cleanUpHtml(tempBuilder.toString());
                builder.appendHtml(cleaned);
            }
        } else {
            part.render(builder, renderingContext, partIndex);
        }
    }
    
    @Override
    @NotNull
    public ClientRichTextDocument toClientRichTextDocument() {
        return new ClientRichTextDocument(idGenerator);
    }

    @NotNull
    public Map<String,String> getWikiContent() {
        return wikiParts;
    }

    @Override
    @NotNull
    public Parts getParts() {
        return new ServerPartsImpl(parts);
    }

    /**
     * Linear search that returns the first part whose id equals `id`, or null if none does.
     */
    @Nullable
    public DlePart getPart(@Nullable String id) {
        for (DlePart part : parts) {
            if (JSSharedUtil.areEqual(part.getId(), id)){
                return part;
            }
        }
        return null;
    }
    
    @Override
    public void cleanUp() {
        for (DlePart p : parts) {
            p.cleanUp();
        }
    }
    
    @Override
    @NotNull
    public DleClientChanges createDocumentMerger(@NotNull DlePersistContext persistContext, @NotNull ServerRichTextDocument originalDocument) {
        return new DleClientChanges(persistContext, originalDocument, this);
    }


    /**
     * The part gets a new id from the shared generator before it is inserted, and that new id is
     * returned.
     */
    @Override
    public String add(@NotNull DlePart part, @Nullable DlePart after) {
        updateId(part);
        addPartToList(part, after);
        
        return part.getId();
    }


    /**
     * When `after` is null, the part goes to the front. An `indexOf` result of -1 also gives index
     * 0.
     */
    public void addPartToList(@NotNull DlePart part, @Nullable DlePart after) {
        if (after != null) {
            int index = parts.indexOf(after);
            parts.add(index + 1, part);
        } else {
            parts.add(0, part);
        }
    }
    
    /**
     * If the list ends with a paragraph, the new part goes just before it. For example, [A, P]
     * plus X becomes [A, X, P].
     */
    public void addPartToListAtEnd(@NotNull DlePart part) {
        if (!parts.isEmpty() && parts.getLast() instanceof ParagraphPart) {  //keep text paragraph always on the last position
            parts.add(parts.size() - 1, part);
        } else {
            parts.add(part);
        }
    }


    /**
     * Only the list is replaced. The generator's known ids and `tocPart` are left as they are.
     */
    @Override
    public void replaceContent(@NotNull StrictList<DlePart> newContent) {
        parts.clear();
        parts.addAll(newContent);
    }


    protected void updateId(@NotNull DlePart part) {
        part.generateNewId(idGenerator);
    }

    @Override
    public void remove(@NotNull DlePart part) {
        parts.remove(part);
    }

    @Override
    @Nullable
    public DlePart getNextPart(@NotNull DlePart referencePart) {
        int referenceIndex = parts.indexOf(referencePart);
        if (referenceIndex >= 0 && referenceIndex + 1 < parts.size()) {
            return parts.get(referenceIndex + 1);
        }
        return null;
    }
    
    @Override
    @Nullable
    public DlePart getPreviousPart(@NotNull DlePart referencePart) {
        // Returns null when the reference part is the first one or is not in the list.
        int referenceIndex = parts.indexOf(referencePart);
        if (referenceIndex > 0 && referenceIndex - 1 < parts.size()) {
            return parts.get(referenceIndex - 1);
        }
        return null;
    }

    @Override
    @NotNull
    public DlePartIdGenerator getIdGenerator() {
        return idGenerator;
    }
    
}
