/*
 * Walks a Word document's structure in step with a wrapped WML-to-HTML visitor and turns the
 * produced HTML into a module page with work items, headings, comments, and table-of-contents and
 * table-of-figures placeholders. Each finished paragraph outside a table, and each finished
 * outermost table as a whole, goes to the analyzer, whose flag decides whether the element starts
 * a work item, continues one, stands alone or is a work-items table. Paragraph elements of the
 * open work item collect in a list until the next start, a plain paragraph or the end of the
 * document flushes them into one work-item element. Paragraphs inside tables go to a
 * TableProcessor that lives only for the outermost table.
 */
package com.cydevia.alm.tracker.internal.importers.word;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IWisTableData;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IWorkItemData;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.ParagraphFlag;
import com.cydevia.alm.tracker.internal.importer.ModulePageTool;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.DocumentAnalyzer;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.DocumentWorkItemsTableAnalyzerRule;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.ParagraphsTool;
import com.cydevia.alm.tracker.internal.roundtrip.TextUpdater;
import com.cydevia.alm.tracker.internal.roundtrip.wml.CommentData;
import com.cydevia.alm.tracker.internal.roundtrip.wml.CommentReader;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.ooxml.wml.DelegatingWmlVisitor;
import com.cydevia.ooxml.wml.FieldInstruction;
import com.cydevia.ooxml.wml.ListItemNumber;
import com.cydevia.ooxml.wml.ParagraphStyle;
import com.cydevia.ooxml.wml.StyleInspector;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.ooxml.wml.WmlNode;
import com.cydevia.ooxml.wml.html.Wml2HtmlVisitor;
import com.cydevia.ooxml.wml.html.Wml2HtmlVisitor.IParagraphMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.docx4j.wml.Comments;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class DocumentVisitor extends DelegatingWmlVisitor<Wml2HtmlVisitor> {

    private final IDocumentAnalyzer analyzer;
    private final StyleInspector styleInspector;
    private final HeadingsVisitor outlineVisitor;
    /**
     * HTML elements of the work item being collected; the first is replaced by the work-item
     * element and the rest are handed to ParagraphsTool.removeParagraphs when the item is
     * finished.
     */
    @NotNull
    private final List<Element> currentWIParagraphEls = new ArrayList<Element>();
    private final IDocumentAnalyzer.IDocumentContext context;
    @NotNull
    private final Map<WorkItemId, Element> workItemElementsMap = new HashMap<>();
    @NotNull
    private final WmlDocument wmlDoc;
    /**
     * Comments created so far, keyed by their id, so a later comment reference right after one of
     * them can be attached as its child.
     */
    @NotNull
    private final Map<String, IModuleComment> createdComments = new HashMap<>();
    @NotNull
    private final Map<WorkItemId, Integer> workItemLevels = new HashMap<>();
    @NotNull
    private final List<String> partiallyImportedWorkItemTables = new ArrayList<>();
    @NotNull
    private List<String> unsupportedWorkItemTables = new ArrayList<>();
    /**
     * Snapshot taken in startParagraph, because a table-of-contents field can end inside the
     * paragraph and isInTOC alone would miss it.
     */
    private boolean currentParagraphStartInTOC;
    @Nullable
    private String previousTof = null;
    /**
     * Never reset here, so only one TOC placeholder is inserted for the whole document.
     */
    private boolean tocInserted;
    private boolean tofInserted = false;
    /**
     * Next id for a TOF placeholder; the first gets "1", the next "2", and so on.
     */
    private int tofUid = 1;
    /**
     * Table nesting depth: 0 outside tables, 1 in an outermost table, higher in nested ones.
     */
    private int tableLevel;
    private boolean currentParagraphStartInTOF;
    /**
     * Exists only between the start and end of an outermost table; nested tables reuse the outer
     * processor.
     */
    private TableProcessor tableProcessor;
    @Nullable
    private Wml2HtmlVisitor.ComplexField currentTofField;
    /**
     * Outline level of the last created heading. Used to compute the levels
     * of the following paragraph-based and table-based work items.
     */
    private int lastHeadingLevel = -1;

    /**
     * The delegate does the HTML conversion; this visitor adds analysis on top and keeps its own
     * outline tracking through HeadingsVisitor.
     */
    public DocumentVisitor(WmlDocument wmlDocument, IDocumentAnalyzer analyzer, Wml2HtmlVisitor wml2HtmlVisitor, IDocumentAnalyzer.IDocumentContext docContext) {
        super(wml2HtmlVisitor);
        this.wmlDoc = wmlDocument;
        this.analyzer = analyzer;
        this.styleInspector = wmlDocument.getStyleInspector();
        this.outlineVisitor = new HeadingsVisitor(wmlDocument);
        context = docContext;
    }

    private boolean isInTable() {
        if (tableLevel > 0) {
            return true;
        }
        return false;
    }

    @NotNull
    public List<String> getPartiallyImportedWorkItemTables() {
        return partiallyImportedWorkItemTables;
    }

    @NotNull
    public List<String> getUnsupportedWorkItemTables() {
        return unsupportedWorkItemTables;
    }

    /**
     * Only the outermost table gets a new TableProcessor; nested tables raise the depth but keep
     * the outer one's processor.
     */
    @Override
    public boolean startTable(WmlNode<Tbl> table) {
        tableLevel++;
        if (tableLevel == 1) {
            tableProcessor = new TableProcessor(wmlDoc, analyzer, context, styleInspector);
        }
        return super.startTable(table);
    }

    /**
     * Rows and cells of nested tables are not reported to the processor, so it sees only the outer
     * table's grid.
     */
    @Override
    public boolean startTableRow(WmlNode<Tr> row) {
        if (tableLevel == 1) {
            tableProcessor.startTableRow();
        }
        return super.startTableRow(row);
    }

    @Override
    public boolean startTableCell(WmlNode<Tc> cell) {
        if (tableLevel == 1) {
            tableProcessor.startTableCell();
        }
        return super.startTableCell(cell);
    }

    /**
     * Gives the processor the current HTML element and last heading number before the delegate
     * closes the cell, so the cell's output is still current.
     */
    public void endTableCell(WmlNode<Tc> cell) {
        if (tableLevel == 1) {
            tableProcessor.endTableCell(cell, this.delegate.getCurrent(), outlineVisitor.getLastHeadingNumber());
        }
        this.delegate.endTableCell(cell);
    }

    /**
     * On leaving the outermost table, the whole table is given to the analyzer as one paragraph
     * whose element is the HTML table, with every cell paragraph as a sub-paragraph. The flag is
     * handled as for ordinary paragraphs, so a table can start or continue a work item. A
     * work-items table instead hands row processing to the TableProcessor. An unsupported table in
     * preview mode is highlighted and its id is recorded.
     */
    @Override
    public void endTable(WmlNode<Tbl> table) {
        tableLevel--;
        if (tableLevel == 0) {
            Element tableEl = this.delegate.getCurrentTopLevelHtmlElement();
            // With no paragraph maps given, this map has no runs and resolves no run elements;
            // only the table element and node are available.
            IParagraphMap parMap = createTableParagraphMap(table, tableEl, null);

            // Heading level -1 is passed because a table is never a heading itself.
            WmlParagraph par = new WmlParagraph(parMap, outlineVisitor.getLastHeadingNumber(), -1, true, styleInspector);
            WmlParagraph headerPar = getTableWithHeaderOnly(table, tableEl);
            setupSubParagraphs(par, headerPar);

            ParagraphFlag flag = analyzer.visitParagraph(par, context, new DocumentAnalyzer.TableInfo(this.delegate.hasCurrentTableMergedCells(), headerPar));
            switch (flag) {
                case WORKITEM_START:
                    if (!currentWIParagraphEls.isEmpty()) {
                        finishWorkItem(analyzer.getLastWorkItemData());
                    }
                    startWorkItem(parMap);
                    break;
                case WORKITEM_PART:
                    continueWorkItem(parMap);
                    break;
                case NONE:
                    if (!currentWIParagraphEls.isEmpty()) {
                        finishWorkItem(analyzer.getLastWorkItemData());
                    }
                    if (isUnsupportedTable() && context.isPreview()) {
                        highlightTable(tableEl);
                        unsupportedWorkItemTables.add(tableProcessor.setTableId(tableEl));
                    }
                    break;
                case WORKITEMS_TABLE:
                    if (!currentWIParagraphEls.isEmpty()) {
                        finishWorkItem(analyzer.getLastWorkItemData());
                    }
                    IWisTableData lastWisTableData = analyzer.getLastWisTableData();
                    if (lastWisTableData != null) {
                        finishWorkItemsTable(table, par);
                    }
                    break;
            }
            tableProcessor = null;
        }

        super.endTable(table);
    }


    /**
     * Marks every td under the table, nested tables included, since getElementsByTagName searches
     * all descendants.
     */
    private void highlightTable(@NotNull Element tableEl) {
        NodeList tds = tableEl.getElementsByTagName("td");
        for (int i = 0; i < tds.getLength(); i++) {
            DocumentWorkItemsTableAnalyzerRule.highlightCell((Element) tds.item(i));
        }
    }

    /**
     * A table counts as unsupported when it has merged cells while the analyzer has a work-items
     * table rule.
     */
    private boolean isUnsupportedTable() {
        if (this.delegate.hasCurrentTableMergedCells() && analyzer.hasWorkItemTableRule() && tableProcessor != null) {
            return true;
        }
        return false;
    }

    /**
     * The table paragraph gets all cells row by row, flattened into one list; the header paragraph
     * gets only the first row, or an empty list if there are no rows.
     */
    private void setupSubParagraphs(@NotNull WmlParagraph par, @Nullable WmlParagraph headerPar) {
        List<List<IParagraph>> rowToCells = tableProcessor.getRowToCells();
        List<IParagraph> paragraphs = rowToCells.stream().flatMap(l -> l.stream()).collect(Collectors.toList());
        par.setSubParagraphs(paragraphs);
        if (headerPar != null) {
            headerPar.setSubParagraphs(rowToCells.stream().findFirst().orElse(Collections.emptyList()));
        }
    }

    @Nullable
    private WmlParagraph getTableWithHeaderOnly(@NotNull WmlNode<Tbl> table, @NotNull Element tableEl) {
        WmlParagraph headerPar = null;
        if (!delegate.hasCurrentTableMergedCells() && delegate.hasCurrentTableHeaderRow()) {
            Element clonedTableElement = (Element) tableEl.cloneNode(false);
            List<Element> tableRows = new ParagraphsTool().getTableRows(tableEl);
            if (!tableRows.isEmpty()) {
                Element headerRow = tableRows.get(0);
                clonedTableElement.appendChild(headerRow.cloneNode(true));
            }

            IParagraphMap parMapHeader = createTableParagraphMap(table, clonedTableElement, null);
            headerPar = new WmlParagraph(parMapHeader, outlineVisitor.getLastHeadingNumber(), -1, true, styleInspector);
        }
        return headerPar;
    }

    /**
     * Copies the processor's work-item elements, levels and partly imported table ids into this
     * visitor's collections; a work item id already present is overwritten.
     */
    private void finishWorkItemsTable(@NotNull WmlNode<Tbl> table, @NotNull IParagraph tableParagraph) {
        tableProcessor.processWorkItemsTable(table, tableParagraph, lastHeadingLevel);
        this.workItemElementsMap.putAll(tableProcessor.getWorkItemElementsMap());
        this.workItemLevels.putAll(tableProcessor.getWorkItemLevels());
        this.partiallyImportedWorkItemTables.addAll(tableProcessor.getPartiallyImportedTableIds());
        tableProcessor = null;
    }

    /**
     * When tableParagraphMaps is given, runs are gathered from every map in order and a run
     * element is looked up in each map until one matches; with null there are no runs and every
     * lookup returns null.
     */
    @NotNull
    static IParagraphMap createTableParagraphMap(@NotNull final WmlNode<?> table, @NotNull final Element tableEl, @Nullable final List<IParagraphMap> tableParagraphMaps) {
        return new IParagraphMap() {
            @Override
            public WmlNode<?> getWmlNode() {
                return table;
            }

            @Override
            public List<R> getRuns() {
                List<R> runs = new ArrayList<R>();
                if (tableParagraphMaps != null) {
                    for (IParagraphMap parMap : tableParagraphMaps) {
                        runs.addAll(parMap.getRuns());
                    }
                    return runs;
                }
                return runs;
            }

            @Override
            public Element getRunElement(R run) {
                if (tableParagraphMaps != null) {
                    for (IParagraphMap parMap : tableParagraphMaps) {
                        Element runElement = parMap.getRunElement(run);
                        if (runElement != null) {
                            return runElement;
                        }
                    }
                }
                return null;
            }

            @Override
            public Element getParagraphElement() {
                return tableEl;
            }
        };
    }


    /**
     * Imports a Word comment as a module comment. A temporary p element is placed at the current
     * position to find the element before it; if that is a reference to a comment created earlier,
     * the new comment becomes its child, otherwise a top-level comment is created and its
     * reference element is appended. Only top-level comments get a reference in the HTML.
     */
    public void visitCommentReference(WmlNode<R.CommentReference> commentReference) {
        Collection<Element> toRemove = new ArrayList<Element>();

        // Unknown comment ids are skipped without any change.
        Comments.Comment comment = wmlDoc.getComment(commentReference.getNode().getId());
        if (comment != null) {
            Element ref = DOMHelper.createChildElement(this.delegate.getCurrent(), "p");
            toRemove.add(ref);

            IModuleComment parentComment = null;
            final Element previousSiblingElement = TextUpdater.getPreviousCommentElementCandidate(ref);
            if (previousSiblingElement != null) {
                if (ModulePageTool.isCommentReference(previousSiblingElement)) {
                    String parentCommentId = ModulePageTool.getCommentId(previousSiblingElement);
                    parentComment = createdComments.get(parentCommentId);
                }
            }

            CommentReader cdr = new CommentReader(wmlDoc, comment);
            CommentData commentData = cdr.getCommentData();

            IModuleComment newComment;
            boolean hasParent = parentComment != null;
            if (hasParent) {
                newComment = parentComment.createChildComment(commentData.getText().getText());
            } else {
                newComment = this.analyzer.getModule().createComment(commentData.getText().getText());
            }
            newComment.createImportedComment(commentData.getAuthor(), commentData.getInitials(), commentData.getDate());
            newComment.save();

            if (!hasParent) {
                Element commentEl = ModulePageTool.createCommentReference(newComment.getId(), this.delegate.getDocument());
                this.delegate.getCurrent().appendChild(commentEl);
            }
            createdComments.put(newComment.getId(), newComment);

            // If the temporary p is the only child left, its parent is removed instead; after a
            // top-level comment the appended reference makes this count at least two, so only a
            // child comment can reach this.
            if (ref.getParentNode().getChildNodes().getLength() == 1) {
                toRemove.add((Element) ref.getParentNode());
                toRemove.remove(ref);
            }

            DOMHelper.removeNodes(toRemove);
        }
    }

    /**
     * Records, before the delegate handles the paragraph, whether it begins inside a TOC or TOF
     * field and which TOF field, so endParagraph can see fields that end within it.
     */
    @Override
    public boolean startParagraph(WmlNode<P> paragraph) {
        currentParagraphStartInTOC = isInTOC();
        currentParagraphStartInTOF = isInTOF();
        currentTofField = getCurrentTofField();

        // Clears the inserted-TOF flag when a paragraph starts outside any TOF, so the next table
        // of figures gets its own placeholder.
        tofInserted = isInTOF() && tofInserted;

        outlineVisitor.startParagraph(paragraph);
        return super.startParagraph(paragraph);
    }

    protected boolean isInTOC() {
        return delegate.isInTOC();
    }

    @Nullable
    protected String getCurrentTOFSequence() {
        return delegate.getTOFSequence();
    }

    @Nullable
    private Wml2HtmlVisitor.ComplexField getCurrentTofField() {
        return this.delegate.getCurrentTofField();
    }

    @NotNull
    protected String getMergedTofSequence() {
        return delegate.getMergedTofSequence();
    }

    protected boolean isInTOF() {
        return delegate.isInTof();
    }

    protected boolean wasTofInOneParagraph() {
        return delegate.wasTofInOneParagraph();
    }

    protected IParagraphMap getCurrentParagraphMap() {
        return delegate.getCurrentParagraphMap();
    }

    /**
     * A paragraph belongs to a TOC or TOF if the field was open at its start or is still open at
     * its end; TOF takes priority over TOC, and both take priority over table or normal handling.
     */
    @Override
    public void endParagraph(WmlNode<P> paragraph) {
        boolean toc = isInTOC() || currentParagraphStartInTOC;
        boolean wasTofInOneParagraph = wasTofInOneParagraph();
        boolean tof = isInTOF() || currentParagraphStartInTOF || wasTofInOneParagraph;

        tofInserted = tof && tofInserted;

        // Taken before the delegate finishes the paragraph, so the map used below belongs to this
        // paragraph.
        IParagraphMap parMap = getCurrentParagraphMap();

        delegate.endParagraph(paragraph);

        if (tof) {
            processTof(wasTofInOneParagraph, parMap);
        } else if (toc) {
            processToc(parMap);
        } else if (!isInTable()) {
            processParagraphOutsideTable(paragraph, parMap);
        } else {
            // Inside a table, the paragraph is only collected as cell content; the table is
            // analyzed as a whole in endTable.
            if (tableProcessor != null) {
                tableProcessor.addCellParagraphMap(parMap);
            }
        }
    }

    /**
     * The heading level comes from the paragraph's list number and is -1 when there is none. On a
     * NONE flag a paragraph with a non-empty title style becomes a heading at level -1, and any
     * numbered paragraph becomes a heading at its own level.
     */
    private void processParagraphOutsideTable(@NotNull WmlNode<P> paragraph, @NotNull IParagraphMap parMap) {
        ListItemNumber headingNumber = outlineVisitor.getLastParagraphNumber();
        int headingLevel = headingNumber != null ? headingNumber.getLevel() : -1;
        IParagraph par = new WmlParagraph(parMap, outlineVisitor.getLastHeadingNumber(), headingLevel, false, styleInspector);
        ParagraphFlag flag = analyzer.visitParagraph(par, context);
        switch (flag) {
            case WORKITEM_START:
                if (!currentWIParagraphEls.isEmpty()) {
                    finishWorkItem(analyzer.getLastWorkItemData());
                }
                startWorkItem(parMap);
                break;
            case WORKITEM_PART:
                continueWorkItem(parMap);
                break;
            case NONE:
                if (!currentWIParagraphEls.isEmpty()) {
                    finishWorkItem(analyzer.getLastWorkItemData());
                }

                ParagraphStyle pStyle = styleInspector.getParagraphStyle(paragraph.getNode());
                boolean isHeading = headingLevel >= 0;
                if (pStyle.isNonEmptyTitle()) {
                    createHeadingWorkItem(parMap, -1, context);
                } else if (isHeading) {
                    createHeadingWorkItem(parMap, headingLevel, context);
                }
                break;
        }
    }

    /**
     * Every TOC paragraph is removed from the HTML; the first one is first preceded by a single
     * TOC placeholder.
     */
    private void processToc(@NotNull IParagraphMap parMap) {
        Element paragraphElement = parMap.getParagraphElement();
        Element parentElement = (Element) paragraphElement.getParentNode();
        if (!tocInserted) {
            tocInserted = true;
            Element tocElement = ModulePageTool.createTOCElement(paragraphElement.getOwnerDocument());
            parentElement.insertBefore(tocElement, paragraphElement);
        }
        parentElement.removeChild(paragraphElement);
    }

    /**
     * Emits one TOF placeholder per table of figures and removes or pads the paragraphs that hold
     * the field. A blank sequence is replaced by the value of the \c switch of the merged field
     * instruction. A sequence different from the previous one allows a new placeholder even while
     * a TOF is still open, so two tables of figures in a row get two placeholders.
     */
    private void processTof(boolean wasTofInOneParagraph, @NotNull IParagraphMap parMap) {
        Element paragraphElement = parMap.getParagraphElement();
        Element parentElement = (Element) paragraphElement.getParentNode();
        String currentTOFSequence = getCurrentTOFSequence();
        if (currentTOFSequence != null && currentTOFSequence.isEmpty()) {
            currentTOFSequence = getMergedTofSequence();
            currentTOFSequence = FieldInstruction.parse(currentTOFSequence).getSwitch("\\c");
        }

        if (previousTof != null && currentTOFSequence != null && tofInserted) {
            if (!previousTof.equals(currentTOFSequence)) {
                tofInserted = false;
            }
        }
        previousTof = currentTOFSequence;

        boolean sameTofWithinParagraph = sameTofWithinParagraph();
        if (!tofInserted && currentTOFSequence != null) {
            tofInserted = true;
            Element tofElement = ModulePageTool.createTOFElement(paragraphElement.getOwnerDocument(), currentTOFSequence, String.valueOf(tofUid++));
            // If the TOF field changed within this paragraph, the placeholder is appended at the
            // end of the parent instead of before this paragraph.
            if (sameTofWithinParagraph) {
                parentElement.insertBefore(tofElement, paragraphElement);
            } else {
                parentElement.appendChild(tofElement);
            }
        }

        // Clears the flag once the field is closed, so a later TOF starts fresh.
        tofInserted = isInTOF() && tofInserted;

        // A paragraph that held a whole TOF field, or lies within the same still-open field, is
        // dropped; any other paragraph stays, and if it is empty or has no runs it gets a br so it
        // keeps a line.
        if (wasTofInOneParagraph || (isInTOF() && sameTofWithinParagraph)) {
            parentElement.removeChild(paragraphElement);
        } else {
            int length = paragraphElement.getChildNodes().getLength();
            if (length == 0 || parMap.getRuns().isEmpty()) {
                DOMHelper.createChildElement(paragraphElement, "br");
            }
        }
    }

    /**
     * True unless the paragraph began inside a TOF and the open TOF field is now a different one,
     * or none.
     */
    private boolean sameTofWithinParagraph() {
        boolean sameTofWithinParagraph = true;
        if (currentParagraphStartInTOF) {
            sameTofWithinParagraph = ObjectUtils.equalsWithNull(currentTofField, getCurrentTofField());
        }
        return sameTofWithinParagraph;
    }

    /**
     * Creates and saves a heading work item titled with the paragraph's plain text, then empties
     * the paragraph and gives it the heading's id, so the element remains as the heading's place
     * in the page. The level is stored so following work items are leveled relative to this
     * heading; a title-style heading stores -1.
     */
    private void createHeadingWorkItem(IParagraphMap parMap, int headingLevel, IDocumentAnalyzer.IDocumentContext context) {
        lastHeadingLevel = headingLevel;
        Element paragraphEl = parMap.getParagraphElement();
        IModule module = analyzer.getModule();
        IWorkItem workItem = module.createUnreferencedWorkItem();
        // In preview a generated id is set before saving.
        if (context.isPreview()) {
            workItem.setValue("id", context.getNextPreviewWorkItemId(true));
        }
        workItem.setType(module.getHeadingWorkItemType());

        String plainText = HTMLHelper.convertHTMLToPlain(paragraphEl);
        workItem.setTitle(plainText);

        workItem.save();

        DOMHelper.removeNodes(paragraphEl.getChildNodes());
        ModulePageTool.setHeadingElementId(paragraphEl, ModulePageTool.createWorkItemId(workItem));
    }

    /**
     * Starts a new collection; callers flush any previous work item before calling this.
     */
    private void startWorkItem(IParagraphMap parMap) {
        currentWIParagraphEls.clear();
        currentWIParagraphEls.add(parMap.getParagraphElement());
    }

    private void continueWorkItem(IParagraphMap parMap) {
        currentWIParagraphEls.add(parMap.getParagraphElement());
    }

    /**
     * Expects at least one collected element; every caller checks the list is not empty first.
     */
    private void finishWorkItem(@NotNull IWorkItemData workItemData) {
        Element firstWIParagraph = currentWIParagraphEls.get(0);
        int realLevel = DocumentVisitor.getRealLevel(lastHeadingLevel, workItemData);

        Element workItemEl = createAndAppendWorkItemElement(workItemData, firstWIParagraph, realLevel);

        // The first element is already replaced, so only the remaining ones are passed on before
        // the list is cleared for the next item.
        currentWIParagraphEls.remove(0);
        new ParagraphsTool().removeParagraphs(workItemEl, currentWIParagraphEls);
        currentWIParagraphEls.clear();
    }

    /**
     * Makes a work item's level relative to the last heading: analyzer level 3 under a heading at
     * level 1 gives 3 - (1 + 1) = 1, and with no heading so far (-1) level 2 stays 2.
     */
    static int getRealLevel(int lastHeadingLevel, @NotNull IWorkItemData workItemData) {
        int workItemLevel = workItemData.getLevel();
        int realLevel = workItemLevel - (lastHeadingLevel + 1);
        return realLevel;
    }

    /**
     * Puts a new work-item element where the reference element stood and removes the reference
     * element, then records the level and element under the work item's project and id; a repeated
     * id replaces the earlier entries.
     */
    @NotNull
    private Element createAndAppendWorkItemElement(@NotNull IWorkItemData workItemData, @NotNull Element referenceElement, int level) {
        WorkItemId workItemId = createWorkItemId(workItemData);

        Node parent = referenceElement.getParentNode();
        Element workItemEl = parent.getOwnerDocument().createElement(ModulePageTool.getWorkItemTag());
        String projectId = workItemId.getProjectId();
        ModulePageTool.setWorkItemElementId(workItemEl, new ModuleWorkItemReference(workItemId, workItemData.getLayout(), level, false, null), projectId);

        parent.insertBefore(workItemEl, referenceElement);
        parent.removeChild(referenceElement);

        workItemLevels.put(workItemId, level);
        workItemElementsMap.put(workItemId, workItemEl);

        return workItemEl;
    }

    @NotNull
    static WorkItemId createWorkItemId(@NotNull IWorkItemData workItemData) {
        String projectId = workItemData.getWorkItem().getProjectId();
        String id = workItemData.getWorkItem().getId();
        WorkItemId workItemId = new WorkItemId(projectId, id);
        return workItemId;
    }

    @NotNull
    public Map<WorkItemId, Element> getWorkItemElementsMap() {
        return workItemElementsMap;
    }

    @NotNull
    public Map<WorkItemId, Integer> getWorkItemLevels() {
        return workItemLevels;
    }

    /**
     * The analyzer is told the analysis is finished before the last open work item is flushed, so
     * that item is built from the data the analyzer holds after finishing.
     */
    @Override
    public void endDocument(WmlNode<Document> document) {
        super.endDocument(document);
        analyzer.finishAnalysis(context);
        if (!currentWIParagraphEls.isEmpty()) {
            finishWorkItem(analyzer.getLastWorkItemData());
        }

    }
}
