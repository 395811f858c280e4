/*
 * Holds page content as rows of columns over a root HTML element, built by
 * RpeColumnLayoutInitializer in the constructor and again in reset. Most traversals go through
 * accept, which walks every column container row by row and stops as soon as the Visitor returns
 * false; part lookup, part visiting and paragraph insertion are built on it. Page settings
 * (minimum width, outline numbering) are stored as attributes on the first row's separator
 * element, so those accessors read rows.get(0). Rendering picks PDF, print or default output from
 * the render target, and renders not aimed at the editor or saving rebuild tocTree from heading
 * parts for getHeadingElementId. A clipboard container from the base class is kept out of column
 * lookup and searched on its own.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rpe.parts.RpePartFactory;
import com.cydevia.alm.shared.rt.AbstractCommonEventContextBase;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.document.ServerRpeTocContext;
import com.cydevia.alm.shared.rt.parts.CommonHeadingPart;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.alm.shared.rt.parts.PartUndoHandler;
import com.cydevia.alm.shared.rt.parts.PartVisitable;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.TocTree;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Layout of rich page content arranged in rows of columns.
 */
public class RpeColumnLayout extends RpeLayout {

    /**
     * Attribute on the first row's separator holding the page minimum width as a decimal string;
     * getPageMinWidth falls back to 1000 when it can't be parsed.
     */
    static final String PAGE_MIN_WIDTH = "page_min_width";

    /**
     * Attribute on the first row's separator; only the exact value "1" means outline numbering is
     * on.
     */
    static final String OUTLINE_NUMBERING = "data-outline-numbering";

    /**
     * Element the layout is built over; it is also the parent passed when the clipboard container
     * is created.
     */
    @NotNull
    final HtmlElement rootElement;

    /**
     * True if this layout works in edit mode
     */
    private final boolean editMode;

    /**
     * Rows in document order; accept and getColumnReference walk them by index, so row 0 is always
     * visited first and holds the page-level separator.
     */
    @NotNull
    final StrictListImpl<RpeColumnLayoutRow> rows = new StrictListImpl<RpeColumnLayoutRow>();
    
    /**
     * Rebuilt by calculateOutLineNumbers on each render that isn't for the editor or saving; stays
     * null until such a render, and getHeadingElementId returns null while it is.
     */
    TocTree tocTree;

    public RpeColumnLayout(@NotNull HtmlElement rootElement, @NotNull RpePartFactory partFactory,
            boolean requiresPageLock, boolean editMode) {
        super(partFactory, requiresPageLock);
        this.rootElement = rootElement;
        this.editMode = editMode;

        // The same initializer runs in reset after rows is cleared, so construction and reset
        // build the layout the same way.
        new RpeColumnLayoutInitializer(this, editMode).initialize();
    }

    @Override
    public void reset() {
        // Old rows are dropped before the initializer runs again.
        rows.clear();
        new RpeColumnLayoutInitializer(this, editMode).initialize();
    }
    
    /**
     * Cleans up all rows and removes duplicate parts from the layout.
     */
    public void cleanUp() {
        // Each row is cleaned first; only then are all parts (null start and end) visited, and the
        // cleaner's cleanUp runs after the visit has finished, so the walk is not disturbed by
        // changes it makes.
        for (RpeColumnLayoutRow row : rows) {
            row.cleanUp();
        }
        DuplicatePartCleaner duplicatePartCleaner = new DuplicatePartCleaner();
        visitParts(null, null, duplicatePartCleaner);
        duplicatePartCleaner.cleanUp();
    }

    /**
     * Walks all parts in layout order; the first part with a given id keeps it and any later
     * duplicate gets a fresh id, e.g. ids a, a, b leave the second part renamed. Each final id is
     * also registered with the generator.
     */
    public void collectAndGeneratePartIds(@NotNull final PartIdGenerator partIdGenerator) {
        final StrictHashSet<String> existingIds = new StrictHashSet<String>();
        visitParts(null, null, new PartVisitor<RpePart>() {
            @Override
            public boolean visit(@NotNull RpePart part) {
                String id = part.getId();
                if (existingIds.contains(id)) {
                    part.generateNewId(null);
                    // Re-read after regeneration, because the new id is what must be recorded in
                    // both sets.
                    id = part.getId();
                }
                existingIds.add(id);
                partIdGenerator.addExistingId(id);
                return true;
            }
        });
    }

    /**
     * Visits column containers row by row in list order; a false from the visitor returns from the
     * whole method, skipping the rest of the current row and all later rows.
     */
    void accept(@NotNull Visitor visitor) {
        for (RpeColumnLayoutRow row : rows) {
            for (RpeColumnLayoutColumn column : row.columns) {
                if (!visitor.column(column.container)) {
                    return;
                }
            }
        }
    }
    
    /**
     * Only heading parts taken from the parts map are fed to the tree, which is told whether
     * outline numbering is on.
     */
    private void calculateOutLineNumbers(@NotNull UiContext context) {
        PartVisitable partVisitable = new PartVisitable() {
            @Override
            public void visit(@NotNull PartVisitor partVisitor) {
                for (Iterator<RpePart> iter = parts.values().iterator(); iter.hasNext();) {
                    RpePart part = iter.next();
                    if (part instanceof CommonHeadingPart) {
                        partVisitor.visit(part);
                    }
                }
            }
        };
        // Replaces any earlier tree, so heading ids reflect the most recent qualifying render.
        tocTree = TocTree.createTree(partVisitable, new ServerRpeTocContext(context, isOutlineNumberingEnabled()));
    }
    
    @Override
    public void render(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext context) {
        // Outline numbers are calculated only when not rendering for the editor or for saving
        if ((context.getRenderTarget() != RichTextRenderTarget.EDITOR) && (context.getRenderTarget() != RichTextRenderTarget.SAVE)) {
            calculateOutLineNumbers(context.getUiContext());
        }

        // Make sure there's a paragraph at the end of each column in the editor
        if (context.getRenderTarget() == RichTextRenderTarget.EDITOR) {
            // Runs with no transaction, unlike ensureParagraphAtTheEnd, which uses the caller's.
            ensureParagraphAtTheEndOnInitialRender();
        }
        
        // All three output paths write into this one fragment, which is finished after whichever
        // branch ran.
        HtmlFragmentBuilder fragmentBuilder = builder.appendFragment();
        
        // PDF is checked before print, so a target that reports both takes the PDF path.
        if (context.getRenderTarget().isPdf()) {
            renderForPdf(fragmentBuilder, context);
        } else if (context.getRenderTarget().isPrint()) {
            renderForPrint(fragmentBuilder, context);
        } else {
        
            for (RpeColumnLayoutRow row : rows) {
                row.render(fragmentBuilder, context);
            }
            
        }
        
        fragmentBuilder.finished();
    }    
    
    /**
     * Wraps every row in one div carrying the view, PDF and content classes; each row writes into
     * its own appended child of that div.
     */
    private void renderForPdf(@NotNull HtmlFragmentBuilder builder, @NotNull RichTextRenderingContext context) {
        HtmlTagBuilder div = builder.tag().div();
        div.attributes().className("cydevia-rpe-view cydevia-rpe-pdf cydevia-rpe-content");

        for (RpeColumnLayoutRow row : rows) {
            row.renderForPdf(div.append(), context);
        }
    }
    
    /**
     * Print output has no wrapper; rows write straight into the fragment.
     */
    private void renderForPrint(@NotNull HtmlFragmentBuilder builder, @NotNull RichTextRenderingContext context) {
        for (RpeColumnLayoutRow row : rows) {
            row.renderForPrint(builder, context);
        }
    }

    /**
     * Returns the parsed attribute, e.g. "800" gives 800; with no separator, or a value
     * Integer.parseInt rejects such as "abc" or null, it returns 1000.
     */
    public int getPageMinWidth() {
        HtmlElement separator = rows.get(0).separator;
        if (separator != null) {
            String pageMinWidth = separator.getAttribute().byName(PAGE_MIN_WIDTH);
            try {
                return Integer.parseInt(pageMinWidth);
            } catch (NumberFormatException e) {
                // default value will be returned
            }
        }
        return 1000;
    }
    
    /**
     * Without a separator the call does nothing, so the getter keeps returning 1000.
     */
    public void setPageMinWidth(int pageMinWidth) {
        HtmlElement separator = rows.get(0).separator;
        if (separator != null) {
            separator.setAttribute(PAGE_MIN_WIDTH, "" + pageMinWidth);
        }
    }

    
    /**
     * Any value other than "1", or no separator, counts as disabled.
     */
    public boolean isOutlineNumberingEnabled() {
        HtmlElement separator = rows.get(0).separator;
        if (separator != null) {
            String outlineNumbering = separator.getAttribute().byName(OUTLINE_NUMBERING);
            return "1".equals(outlineNumbering);
        }
        return false;
    }
    
    public void setOutlineNumberingEnabled(boolean outlineNumbering) {
        HtmlElement separator = rows.get(0).separator;
        if (separator != null) {
            // Disabling passes null instead of "0"; the getter treats both as off.
            separator.setAttribute(OUTLINE_NUMBERING, outlineNumbering ? "1" : null);
        }
    }    

    @Override
    public boolean visitPartsImpl(@Nullable RpePart startPart, @Nullable RpePart endPart, @NotNull HtmlElement container,
            @NotNull PartVisitor<RpePart> visitor) {
        // Only delegates to the base implementation.
        return super.visitPartsImpl(startPart, endPart, container, visitor);
    }

    @Override
    @NotNull
    public RpePartCreator createFirst(@Nullable HtmlElement container) {
        // A null container defaults to the first column of the first row.
        if (container == null) {
            container = ObjectUtils.notNull(rows.get(0).columns.get(0).container);
        }
        return new RpePartCreator(this, container, null);
    }

    @Override
    @NotNull
    protected RpePartCreator createPartCreator(@NotNull HtmlElement container) {
        // The creator gets the element's parent as container and the element itself as the
        // reference node.
        return new RpePartCreator(this, ObjectUtils.notNull(container.getParent()), container);
    }

    /**
     * Finds the column whose column element contains the passed in node.
     * 
     * @param node any node contained by any of the columns of the layout
     * @return the column to which the passed in node belongs or null if the node is null, in the clipboard or in no column
     * 
     */
    @Nullable
    public RpeColumnLayoutColumn getColumnFor(@Nullable HtmlNode node) {
        // Nodes inside the clipboard container belong to no column.
        if ((node != null) && ((clipboardContainer == null) || !clipboardContainer.isOrHasDescendant(node))) {
            // Built on every call, keyed by column element (not container), so the ancestor search
            // can test each node with a map lookup.
            final Map<HtmlElement, RpeColumnLayoutColumn> columnElement2Column = new HashMap<HtmlElement, RpeColumnLayoutColumn>();
            for (RpeColumnLayoutRow row : rows) {
                for (RpeColumnLayoutColumn column : row.columns) {
                    columnElement2Column.put(column.getColumnElement(), column);
                }
            }
            HtmlNode result = HtmlUtils.findAncestor(node, new ModelNodeSelector<HtmlNode>() {
                @Override
                public boolean matches(@NotNull HtmlNode node) {
                    return columnElement2Column.containsKey(node);
                }
            });
            return (result == null) ? null : columnElement2Column.get(result);
        }
        return null;
    }

    @Override
    @Nullable
    public RpePart getPartFor(@Nullable HtmlNode node) {
        // The clipboard container itself is never a part; nodes inside it are resolved against it
        // rather than the columns.
        if ((node == null) || (node == clipboardContainer)) {
            return null;
        } else if ((clipboardContainer != null) && clipboardContainer.isOrHasDescendant(node)) {
            return getPartForNodeInContainer(node, clipboardContainer);
        } else {
            final RpePart[] result = new RpePart[1];
            accept(new Visitor() {
                @Override
                public boolean column(@NotNull HtmlElement columnContainer) {
                    if (columnContainer.isOrHasDescendant(node)) {
                        // A node that is the column container itself maps to no part, but the walk
                        // still stops because its column was found.
                        if (columnContainer != node) {
                            result[0] = getPartForNodeInContainer(node, columnContainer);
                        }
                        return false;
                    }
                    return true;
                }
            });
            return result[0];
        }
    }

    /**
     * Two steps: find the direct child of the container that holds the node, then let the base
     * class map that element to a part.
     */
    @Nullable
    private RpePart getPartForNodeInContainer(@NotNull HtmlNode node, @NotNull HtmlElement containerNode) {
        HtmlElement partContainerNode = findPartContainerNode(node, containerNode);
        return getPartForImpl(node, partContainerNode);
    }

    @Nullable
    private HtmlElement findPartContainerNode(@NotNull HtmlNode node, @NotNull final HtmlElement containerNode) {
        HtmlNode parentNode = HtmlUtils.findAncestor(node, new ModelNodeSelector<HtmlNode>() {
            @Override
            public boolean matches(@NotNull HtmlNode node) {
                // Matches the node whose parent is the given container or the clipboard container,
                // i.e. the top-level element of a part.
                return (node.getParent() == containerNode) || (node.getParent() == clipboardContainer);
            }
        });
        // A match that is not an element, such as a text node placed directly in the container,
        // yields null.
        return (parentNode instanceof HtmlElement) ? (HtmlElement) parentNode : null;
    }

    @Override
    public void visitParts(@Nullable RpePart startPart, @Nullable RpePart endPart, @NotNull final PartVisitor<RpePart> visitor) {
        accept(new Visitor() {
            // With a startPart, columns before the one containing its element are skipped; once
            // reached the flag stays true, so later columns are all visited. A false from
            // visitPartsImpl ends the walk over all remaining columns.
            boolean startColumnReached = (startPart == null);

            @Override
            public boolean column(@NotNull HtmlElement columnContainer) {
                if (!startColumnReached && (startPart != null)) {
                    startColumnReached = columnContainer.isOrHasDescendant(startPart.getElement());
                }
                if (startColumnReached) {
                    if (!visitPartsImpl(startPart, endPart, columnContainer, visitor)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }
    
    public void visitWidgets(@NotNull RpeWidgetsVisitor visitor) {
        // The helper adapts the part visitor to the widgets visitor and covers every part.
        visitParts(null, null, new RpeWidgetsVisitorHelper(visitor));
    }

    @Override
    @Nullable
    public HtmlElement createClipboardContainer(@NotNull UiContext uiContext) {
        // Only one clipboard container may exist; a second call logs and returns null instead of
        // replacing it.
        if (clipboardContainer != null) {
            GWT.log("clipboardTemporaryContainer != null");
            return null;
        }
        clipboardContainer = AbstractCommonEventContextBase.createClipboardContainer(rootElement);
        return clipboardContainer;
    }

    @Override
    public void visitPartsInClipboardTemporaryContainer(@NotNull PartVisitor<RpePart> visitor) {
        visitPartsImpl(null, null, clipboardContainer, visitor);
    }

    /**
     * Compared by identity, so only the container object itself matches, not its descendants.
     */
    boolean isClipboardContainer(@Nullable HtmlNode child) {
        if (child == null) {
            return false;
        }
        if (child == clipboardContainer) {
            return true;
        }
        return false;
    }

    public void appendToLastColumn(@NotNull HtmlNode node) {
        // Appends to the last column of the last row.
        rows.getLast().columns.getLast().container.appendChild(node);
    }

    @NotNull
    public static RpeColumnLayout createLayout(@NotNull HtmlElement rootElement, @NotNull PartIdGenerator partIdGenerator,
            @NotNull ReadOnlyTransaction transaction, boolean editMode) {
        RpePartFactory partFactory = new RpePartFactory(partIdGenerator);
        // editMode is passed for both requiresPageLock and editMode, so every edit-mode layout
        // requires the page lock.
        return new RpeColumnLayout(rootElement, partFactory, editMode, editMode);
    }

    @Override
    @NotNull
    public PartUndoHandler undoHandler() {
        return new RpeColumnLayoutUndoHandler(this);
    }

    @Override
    @NotNull
    public ParagraphPart ensureParagraphAtTheEnd(@NotNull final CommonCommandTransaction transaction) {
        // Every column is processed, but the returned paragraph is the one from the first column
        // visited (first row, first column).
        final ParagraphPart[] result = new ParagraphPart[1];
        accept(new Visitor() {
            @Override
            public boolean column(@NotNull HtmlElement columnContainer) {
                if (result[0] == null) {
                    result[0] = ensureParagraphAtTheEndImpl(columnContainer, transaction);
                } else {
                    ensureParagraphAtTheEndImpl(columnContainer, transaction);
                }
                return true;
            }
        });
        // notNull asserts that the first column produced a paragraph.
        return ObjectUtils.notNull(result[0]);
    }

    private void ensureParagraphAtTheEndOnInitialRender() {
        accept(new Visitor() {
            @Override
            public boolean column(@NotNull HtmlElement columnContainer) {
                ensureParagraphAtTheEndImpl(columnContainer, null);
                return true;
            }
        });
    }

    @Override
    @Nullable
    public RpePart getFirstPart() {
        // Looks up the first child of the first column; getPartFor returns null when that child is
        // null.
        HtmlElement firstContainer = rows.get(0).columns.get(0).container;
        HtmlNode firstChild = firstContainer.getChild(0);
        return getPartFor(firstChild);
    }
    
    @Override
    @Nullable
    public RpePart getLastPart() {
        // Uses the last child of the last column in the last row.
        return getPartFor(rows.getLast().columns.getLast().container.getLastChild());
    }

    @NotNull
    StrictMap<HtmlElement, RpePart> getParts() {
        // Exposes the base class's element-to-part map to other classes in this package.
        return parts;
    }

    @NotNull
    public RpeColumnLayoutRow getFirstRow() {
        return rows.get(0);
    }

    @Override
    public boolean isAboveContent(@NotNull HtmlNode node) {
        // Only a div whose class attribute is exactly this one name matches; a div with extra
        // classes does not.
        if (node.is().div() && "cydevia-rp-column-container".equals(node.asElement().getAttribute().className())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Callback used by accept for each column container.
     */
    interface Visitor {
        /**
         * @param columnContainer
         * @return true if the visiting should continue, false otherwise.
         */
        boolean column(@NotNull HtmlElement columnContainer);
    }

    @Nullable
    @Override
    public HtmlElement getColumn(@NotNull HtmlNode node) {
        // The reference stores row and column indices and is resolved back to a column through
        // this layout.
        RpeColumnLayoutColumn.Reference ref = getColumnReference(node);
        if (ref == null) {
            return null;
        }
        return ref.get(this).container;
    }

    @Nullable
    RpeColumnLayoutColumn.Reference getColumnReference(@NotNull HtmlNode node) {
        // Tests column elements, not containers, and returns the first match in row, then column,
        // order.
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            RpeColumnLayoutRow row = rows.get(rowIndex);
            for (int columnIndex = 0; columnIndex < row.columns.size(); columnIndex++) {
                RpeColumnLayoutColumn column = row.columns.get(columnIndex);
                if (column.getColumnElement().isOrHasDescendant(node)) {
                    return new RpeColumnLayoutColumn.Reference(rowIndex, columnIndex);
                }
            }
        }
        return null;
    }

    @NotNull
    RpeColumnLayoutEditor getLayoutEditor(@NotNull RpeEventContext context) {
        return new RpeColumnLayoutEditor(this, context);
    }

    @Override
    public boolean areTheyFromSameColumn(@NotNull RpePart part1, @NotNull RpePart part2) {
        // Parts count as in the same column when their elements share a parent element.
        return ObjectUtils.areEqual(part1.getElement().getParent(), part2.getElement().getParent());
    }

    @Override
    @NotNull
    public RpePart getLastFromSameColumn(@NotNull RpePart referencePart) {
        // Takes the last child of the reference part's parent; if that node maps to no part, the
        // reference part itself is returned.
        RpePart result = getPartFor(getParent(referencePart).getLastChild());
        if (result == null) {
            result = referencePart;
        }
        return result;
    }

    @Nullable
    public String getHeadingElementId(@Nullable String headingLocalId) {
        // Returns null until a qualifying render has built the tree, or when no id is given.
        if ((tocTree != null) && (headingLocalId != null)) {
            return tocTree.getItemId(headingLocalId);
        }

        return null;
    }
}
