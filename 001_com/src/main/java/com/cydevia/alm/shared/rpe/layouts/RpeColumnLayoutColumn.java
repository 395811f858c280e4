/*
 * Models one column of a column layout as a content container element whose parent is the column
 * element, held together with the row that owns it. The render methods write the column as a div
 * carrying width and print/PDF attributes, or as a table cell for PDF and print output. Parts
 * inside the container are reached through the layout's visitPartsImpl, scoped to this container,
 * for rendering, widget reloading, emptiness checks and finding the first paragraph. Insert,
 * remove and merge are handed to the layout editor obtained from the event context. Width and
 * render-target flags live on the column element, so they survive re-rendering.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTagAndClass;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.style.HtmlStyleEnum;
import com.cydevia.alm.shared.html.style.LengthProperty;
import com.cydevia.alm.shared.html.style.Unit;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeWidgetsLazyLoader;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.CommonTocPart;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeColumnLayoutColumn {

    /**
     * These class names are matched by the selectors and predicates below, so renaming one changes
     * what counts as a column, container, toolbar or drag handle in already-rendered HTML.
     */
    public static final String CLASS_NAME = "cydevia-rp-column";
    public static final String CONTAINER_CLASS_NAME = "cydevia-rp-column-container";
    public static final String TOOLBAR_CLASS_NAME = "cydevia-rp-column-toolbar";
    public static final String CONFIGURE_LAYOUT_CLASS_NAME = "cydevia-rp-column-configure-layout";
    public static final String DRAG_DECORATION_CLASS_NAME = "cydevia-rp-column-drag-decoration";

    /**
     * Each value names an attribute on the column element that controls whether the column appears
     * in print or PDF output; a "0" value hides it, and hasRenderTarget treats a blank or "1"
     * value as shown.
     */
    public enum ColumnRenderTarget {
        PRINT("data-print"), PDF("data-pdf");

        @NotNull
        public final String attrId;

        private ColumnRenderTarget(@NotNull final String attrId) {
            this.attrId = attrId;
        }
    }

    public static final ModelNodeSelector<HtmlNode> COLUMN_SELECTOR = new HtmlNodeSelectorTagAndClass(HtmlTag.div, CLASS_NAME);

    public static final ModelNodeSelector<HtmlNode> COLUMN_CONTAINER_SELECTOR = new HtmlNodeSelectorTagAndClass(HtmlTag.div, CONTAINER_CLASS_NAME);

    public static final ModelNodeSelector<HtmlNode> COLUMN_TOOLBAR_SELECTOR = new HtmlNodeSelectorTagAndClass(HtmlTag.div, TOOLBAR_CLASS_NAME);

    public static final ModelNodeSelector<HtmlNode> DRAG_DECORATION_SELECTOR = new HtmlNodeSelectorTagAndClass(HtmlTag.div,
            DRAG_DECORATION_CLASS_NAME);

    /**
     * The element holding the column's parts; its parent is the column element returned by
     * getColumnElement.
     */
    @NotNull
    final HtmlElement container;
    /**
     * The owning row, which also gives access to the whole layout through row.layout.
     */
    @NotNull
    final RpeColumnLayoutRow row;

    /**
     * The class attribute must equal the container class exactly, so a div carrying extra classes
     * does not match.
     */
    public static boolean isContainerElement(@NotNull final HtmlNode node) {
        if (node.is().div() && CONTAINER_CLASS_NAME.equals(node.getAttribute().className())) {
            return true;
        }

        return false;
    }

    public static boolean isColumnElement(@NotNull final HtmlNode node) {
        if (node.is().div() && CLASS_NAME.equals(node.getAttribute().className())) {
            return true;
        }

        return false;
    }

    /**
     * True when findAncestor finds the configure-layout span above the node, as for the two images
     * renderToolbar puts inside that span; a null node gives false.
     */
    public static boolean isConfigureLayoutAction(@Nullable final HtmlNode node) {
        if (node != null && node.findAncestor(new HtmlNodeSelectorTagAndClass(HtmlTag.span, CONFIGURE_LAYOUT_CLASS_NAME)) != null) {
            return true;
        }

        return false;
    }

    /**
     * Addresses a column by its row index in layout.rows and its column index in that row, so it
     * can be resolved against a layout with get, getPrevious or getNext.
     */
    public static class Reference {
        public final int rowIndex;
        public final int columnIndex;

        public Reference(final int rowIndex, final int columnIndex) {
            this.rowIndex = rowIndex;
            this.columnIndex = columnIndex;
        }

        @NotNull
        RpeColumnLayoutColumn get(@NotNull final RpeColumnLayout layout) {
            return layout.rows.get(this.rowIndex).columns.get(this.columnIndex);
        }

        @Nullable
        RpeColumnLayoutColumn getPrevious(@NotNull final RpeColumnLayout layout) {
            // The first column in a row has no previous column.
            if (this.columnIndex == 0) {
                return null;
            }

            return layout.rows.get(this.rowIndex).columns.get(this.columnIndex - 1);
        }

        @Nullable
        RpeColumnLayoutColumn getNext(@NotNull final RpeColumnLayout layout) {
            final RpeColumnLayoutRow row = layout.rows.get(this.rowIndex);
            // With three columns, index 1 gives the column at index 2, while index 2 fails 3 < 3
            // and yields null.
            if (this.columnIndex + 1 < row.columns.size()) {
                return row.columns.get(this.columnIndex + 1);
            }

            return null;
        }

        @Override
        public int hashCode() {
            // Row 1, column 2 hashes to 9, as does row 0, column 9; such collisions are allowed
            // because equals compares both indexes.
            return this.rowIndex * 7 + this.columnIndex;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof Reference) {
                final Reference other = (Reference) obj;
                if (other.rowIndex == this.rowIndex && other.columnIndex == this.columnIndex) {
                    return true;
                }

                return false;
            }

            return false;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Reference [rowIndex=").append(this.rowIndex).append(", columnIndex=").append(this.columnIndex).append("]");
            return sb.toString();
        }
    }

    /**
     * columnContainer is expected to be the container element inside a column element, since
     * getColumnElement takes its parent.
     */
    RpeColumnLayoutColumn(@NotNull final HtmlElement columnContainer, @NotNull final RpeColumnLayoutRow row) {
        this.container = columnContainer;
        this.row = row;
    }

    /**
     * Writes the column div with its class, width and hidden-target attributes, then the content
     * chosen by render target.
     */
    public void render(@NotNull final HtmlContentBuilder builder, @NotNull final RichTextRenderingContext context) {
        final HtmlTagBuilder columnElement = builder.tag().div();
        columnElement.attributes().className(CLASS_NAME);

        appendColumnWidth(columnElement.attributes());
        appendRenderingAttributes(columnElement.attributes());

        renderContent(columnElement.append(), context);
    }

    private void renderContent(@NotNull final HtmlContentBuilder builder, @NotNull final RichTextRenderingContext context) {
        final RichTextRenderTarget target = context.getRenderTarget();

        if (target == RichTextRenderTarget.SAVE) {
            // There is no toolbar nor container
            renderParts(context, builder);

        } else {
            // The toolbar with the configure and drag controls is written only for the editor.
            if (target == RichTextRenderTarget.EDITOR) {
                renderToolbar(builder);
            }

            final HtmlTagBuilder container = builder.tag().div();
            container.attributes().className(CONTAINER_CLASS_NAME);

            // Only the editor gets an editable container; other non-save targets get the same
            // wrapper without it.
            if (target == RichTextRenderTarget.EDITOR) {
                container.attributes().byName("contentEditable", "true");
            }

            renderParts(context, container.append());
        }
    }

    /**
     * Copies the width style into the given attributes; if the width writes nothing, no style
     * attribute is added.
     */
    private void appendColumnWidth(@NotNull final HtmlAttributesBuilder attributesBuilder) {
        final StringBuilder builder = new StringBuilder();

        final HtmlElement parent = this.container.getParent();
        if (parent != null && isColumnElement(parent)) {
            // Take the width from the enclosing column element when there is one
            parent.getStyle().getWidth().appendTo(builder);
        } else {
            this.container.getStyle().getWidth().appendTo(builder);
        }

        if (builder.length() > 0) {
            attributesBuilder.style(builder.toString());
        }
    }

    /**
     * Only hidden targets are written, as "0"; shown targets produce no attribute, matching what
     * setRenderTarget stores when enabling.
     */
    private void appendRenderingAttributes(@NotNull final HtmlAttributesBuilder attributesBuilder) {
        for (final ColumnRenderTarget attr : ColumnRenderTarget.values()) {
            if (!hasRenderTarget(attr)) {
                attributesBuilder.byName(attr.attrId, "0");
            }
        }
    }

    /**
     * Builds a non-editable toolbar holding the configure-layout span with two images, plus a drag
     * decoration for every column except the last in its row, which updateDragDecoration later
     * keeps in step.
     */
    private void renderToolbar(@NotNull final HtmlContentBuilder builder) {
        final HtmlTagBuilder toolbarDiv = builder.tag().div();
        toolbarDiv.attributes().contentNotEditable().className(TOOLBAR_CLASS_NAME);

        {
            final HtmlTagBuilder span = toolbarDiv.append().tag().span();
            span.attributes().contentNotEditable().className(CONFIGURE_LAYOUT_CLASS_NAME);

            {
                final HtmlTagBuilder img = span.append().tag().img();
                img.attributes().src(HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/dle/operations.png"));
            }

            {
                final HtmlTagBuilder img = span.append().tag().img();
                img.attributes().src(HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/combo_box_arrow_small.png"));
            }
        }

        if (!isLastInRow()) {
            final HtmlTagBuilder div = toolbarDiv.append().tag().div();
            div.attributes().className(DRAG_DECORATION_CLASS_NAME);
        }
    }

    /**
     * Stores this column's pixel width in the context before any part renders, so parts can size
     * themselves to the column; index counts parts in visit order and is passed to each render
     * call.
     */
    private void renderParts(@NotNull final RichTextRenderingContext context, @NotNull final HtmlContentBuilder builder) {
        context.setCurrentColumnWidth(getWidthInPixels(context.getRenderTarget()));

        final int[] index = new int[1];
        this.row.layout.visitPartsImpl(null, null, this.container, new PartVisitor<RpePart>() {
            @Override
            public boolean visit(@NotNull final RpePart part) {
                final RichTextRenderTarget renderTarget = context.getRenderTarget();

                // Table-of-contents parts receive the layout's TOC tree only outside PDF and
                // editor output, and only when the layout has a tree.
                if (shouldInitializeToc(renderTarget)) {
                    if (RpeColumnLayoutColumn.this.row.layout.tocTree != null) {
                        if (part instanceof CommonTocPart) {
                            ((CommonTocPart) part).setTocTree(RpeColumnLayoutColumn.this.row.layout.tocTree);
                        }
                    }
                }

                part.render(builder, context, index[0]);
                index[0]++;
                // Returning true keeps the visit going so every part in the container is rendered.
                return true;
            }
        });
    }

    private boolean shouldInitializeToc(@NotNull final RichTextRenderTarget renderTarget) {
        return !(renderTarget.isPdf() || renderTarget == RichTextRenderTarget.EDITOR);
    }

    /**
     * PDF and print output share the same table-cell rendering.
     */
    public void renderForPdf(@NotNull final HtmlContentBuilder builder, @NotNull final RichTextRenderingContext context) {
        renderInTable(builder, context);
    }

    public void renderForPrint(@NotNull final HtmlContentBuilder builder, @NotNull final RichTextRenderingContext context) {
        renderInTable(builder, context);
    }

    /**
     * The cell carries only its class and width: no toolbar, no container div and no render-target
     * attributes.
     */
    private void renderInTable(@NotNull final HtmlContentBuilder builder, @NotNull final RichTextRenderingContext context) {
        final HtmlTagBuilder td = builder.tag().td();
        td.attributes().className("cydevia-rp-column-layout-cell");
        appendColumnWidth(td.attributes());
        renderParts(context, td.append());
    }

    @NotNull
    public RpeColumnLayoutColumn insertColumnBefore(@NotNull final RpeEventContext context) {
        return insertColumn(context, true);
    }

    @NotNull
    public RpeColumnLayoutColumn insertColumnAfter(@NotNull final RpeEventContext context) {
        return insertColumn(context, false);
    }

    /**
     * The before flag picks the side of this column where the editor inserts; the result is
     * whatever column the editor returns.
     */
    @NotNull
    private RpeColumnLayoutColumn insertColumn(@NotNull final RpeEventContext context, final boolean before) {
        return this.row.layout.getLayoutEditor(context).insertColumn(this, before);
    }

    public boolean remove(@NotNull final RpeEventContext context) {
        // Returns the editor's answer to removing this column.
        return this.row.layout.getLayoutEditor(context).removeColumn(this);
    }

    @NotNull
    public RpeColumnLayoutColumn merge(@NotNull final RpeEventContext context, @NotNull final RpeColumnLayoutColumn column) {
        return this.row.layout.getLayoutEditor(context).mergeColumn(this, column);
    }

    /**
     * The column element is the container's parent; notNull requires the container to be attached.
     */
    @NotNull
    public HtmlElement getColumnElement() {
        return ObjectUtils.notNull(this.container.getParent());
    }

    /**
     * Only a percentage width is returned; a width in any other unit yields null.
     */
    @Nullable
    public Double getWidth() {
        final LengthProperty width = getColumnElement().getStyle().getWidth();
        if (width.getUnit() == Unit.PCT) {
            return width.getLength();
        }

        return null;
    }

    /**
     * Takes the percentage of the layout's page minimum width, rounds it, then subtracts the
     * target's padding; with a page minimum width of 800 and a width of 25, round(200) minus 24
     * gives 176 in the editor, and a column without a percentage width counts as 100, giving 780
     * for print.
     */
    public int getWidthInPixels(@NotNull final RichTextRenderTarget target) {
        final Double widthObject = getWidth();

        final double width = widthObject == null ? 100d : widthObject.doubleValue();
        return new Long(Math.round(this.row.layout.getPageMinWidth() * width / 100)).intValue() - getHorizontalPaddingInColumn(target);
    }

    /**
     * PDF uses 10 pixels of horizontal padding, the editor 24, and every other target 20.
     */
    public int getHorizontalPaddingInColumn(@NotNull final RichTextRenderTarget target) {
        if (target.isPdf()) {
            return 10;
        } else if (target == RichTextRenderTarget.EDITOR) {
            return 24;
        } else {
            return 20;
        }
    }

    /**
     * Stores the width as a percentage, writes only the width style back to the element, then
     * reloads the widgets so they can lay out at the new width.
     */
    public void setWidth(@NotNull final Double width, @Nullable final RpeEventContext context) {
        final HtmlElement columnElement = getColumnElement();
        columnElement.getStyle().getWidth().setValue(width, Unit.PCT);
        columnElement.getStyle().writeToElement(EnumSet.of(HtmlStyleEnum.WIDTH));

        reloadWidgets(context);
    }

    private void reloadWidgets(@Nullable final RpeEventContext context) {
        // Without an event context there is no lazy loader, so widgets are left as they are.
        if (context == null) {
            return;
        }

        this.row.layout.visitPartsImpl(null, null, this.container, new PartVisitor<RpePart>() {
            @Override
            public boolean visit(@NotNull final RpePart part) {
                // Only widget parts are reloaded, each through the context's lazy loader with its
                // delegate.
                if (part instanceof RpeWidgetPart) {
                    final RpeWidgetPart widget = (RpeWidgetPart) part;

                    final RpeWidgetsLazyLoader widgetLazyLoader = context.getWidgetLazyLoader();
                    widgetLazyLoader.loadWidget(context, widget.getDelegate());
                }

                return true;
            }
        });
    }

    /**
     * Calls cleanUp on each visited part before checking it, so this check also changes the parts;
     * the visit stops at the first part that is not empty, leaving later parts uncleaned, and a
     * container with no parts returns false.
     */
    public boolean hasContent() {
        final boolean[] empty = new boolean[] { true };
        this.row.layout.visitPartsImpl(null, null, this.container, new PartVisitor<RpePart>() {
            @Override
            public boolean visit(@NotNull final RpePart part) {
                part.cleanUp();
                empty[0] = HtmlUtils.isEmptyOrContainsOnlyWhiteSpaceNodes(part.getElement());
                return empty[0];
            }
        });

        return !empty[0];
    }

    public boolean isOnlyOneInWholePage() {
        // True only when the layout has a single row and that row has a single column.
        if (this.row.layout.rows.size() == 1 && this.row.columns.size() == 1) {
            return true;
        }

        return false;
    }

    public boolean isLastInRow() {
        // Compares by identity against the row's last column; an empty row gives false.
        if (!this.row.columns.isEmpty() && this.row.columns.getLast() == this) {
            return true;
        }

        return false;
    }

    /**
     * Returns the first paragraph part in visit order; returning false from the visitor ends the
     * visit there.
     */
    @NotNull
    public ParagraphPart getFirstParagraph() {
        final ParagraphPart[] firstParagraph = new ParagraphPart[1];
        this.row.layout.visitPartsImpl(null, null, this.container, new PartVisitor<RpePart>() {
            @Override
            public boolean visit(@NotNull final RpePart part) {
                if (part instanceof ParagraphPart) {
                    firstParagraph[0] = (ParagraphPart) part;
                    return false;
                } else {
                    return true;
                }
            }
        });

        return firstParagraph[0];
    }

    public boolean hasRenderTarget(@NotNull final ColumnRenderTarget target) {
        // The attribute is read only when the container has a parent; a non-blank value other than
        // "1", such as the "0" written by setRenderTarget, hides the target, and anything else
        // shows it.
        final String value = this.container.getParent() == null ? null : getColumnElement().getAttribute().byName(target.attrId);
        if (!StringUtils.isEmptyTrimmed(value) && !"1".equals(value)) {
            return false;
        }

        return true;
    }

    public void setRenderTarget(@NotNull final ColumnRenderTarget target, final boolean enable) {
        // Enabling passes null as the attribute value and disabling writes "0", matching what
        // hasRenderTarget reads.
        getColumnElement().setAttribute(target.attrId, enable ? null : "0");
    }

    @NotNull
    public Reference getReference() {
        // Asks the layout for this container's position; notNull requires the layout to find it.
        return ObjectUtils.notNull(this.row.layout.getColumnReference(this.container));
    }

    /**
     * Brings the drag decoration in line with the column's current place in its row after columns
     * change, adding it when the column is not last and removing it when it is.
     */
    public void updateDragDecoration() {
        final HtmlElement toolbarElement = (HtmlElement) getColumnElement().findDescendant(COLUMN_TOOLBAR_SELECTOR);
        // Output rendered without a toolbar, such as saved or print content, has nothing to
        // update.
        if (toolbarElement == null) {
            return;
        }

        HtmlElement decorationElement = (HtmlElement) toolbarElement.findDescendant(DRAG_DECORATION_SELECTOR);
        if (isLastInRow()) {
            if (decorationElement != null) {
                decorationElement.removeFromParent();
            }

        } else {
            if (decorationElement == null) {
                // The new decoration div gets the same class renderToolbar uses, so
                // DRAG_DECORATION_SELECTOR finds it on the next update.
                decorationElement = toolbarElement.createNewElement().div();
                decorationElement.setAttribute("class", DRAG_DECORATION_CLASS_NAME);
                toolbarElement.appendChild(decorationElement);
            }
        }
    }
}
