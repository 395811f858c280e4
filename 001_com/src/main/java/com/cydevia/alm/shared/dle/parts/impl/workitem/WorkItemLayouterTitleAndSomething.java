/*
 * Lays out work item parts that begin with a title span: it renders that span, finds and repairs
 * it in the part element, and derives title ranges, caret positions, plain text and merge
 * decisions from it. Almost every accessor goes through getTitleElementWithPositionFix, which
 * finds or creates the span and puts it back at its expected child index, so even reads can change
 * the DOM. The expected title content is an optional fields-at-start node, then text, then one
 * final br. cleanUpTitleElement restores that shape and the caret helpers rely on it. The merge
 * helpers compare plain-text titles of the client, original and server layouters.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.api.model.wi.internal.InternalUpdatableWorkItem;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.dle.parts.WorkItemPartCursorMover;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTagAndId;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.html.selection.CompareResult;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.nodes.impl.IntervalRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.SimpleRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.rt.parts.EditablePartSelectionHelper;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.PartCursorFixer;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.fields.FieldsAtStart;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WorkItemLayouterTitleAndSomething extends WorkItemLayouterNormalBase {

    /**
     * CSS class put on the title span both at render time and when the span is created.
     */
    private static final String TITLE_CLASS = "cydevia-dle-workitem-title";

    public final static String TITLE_SPAN_ID = "cydevia_editor_field=title";
    /**
     * Matches a span whose id is TITLE_SPAN_ID; used to search the part's whole subtree for the
     * title.
     */
    public final static ModelNodeSelector<HtmlNode> TITLE_SELECTOR = new HtmlNodeSelectorTagAndId(HtmlTag.span, TITLE_SPAN_ID);

    public WorkItemLayouterTitleAndSomething(@NotNull HtmlElement element, @NotNull DocumentWorkItemElementIdHandler idHandler, @NotNull WorkItemLayout layout) {
        super(element, idHandler, layout);
    }

    protected void renderTop(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context, boolean withNotEdiableContent) {

        HtmlTagBuilder span = builder.tag().span();
        span.attributes().id(TITLE_SPAN_ID).className(TITLE_CLASS);

        // Inline bold is added only for ROUNDTRIP output; other targets get just the class.
        if (context.getRenderTarget() == RichTextRenderTarget.ROUNDTRIP) {
            span.attributes().style("font-weight: bold;");
        }

        HtmlContentBuilder content = span.append();
        renderTopContent(content, context, withNotEdiableContent);
    }

    private void renderTopContent(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context, boolean withNotEdiableContent) {

        FieldRichTextRenderer renderer = context.dle().getFieldRenderer();
        // Without a field renderer the span is left empty, with no placeholder and no br.
        if (renderer != null) {

            if (withNotEdiableContent) {
                renderFieldsAtStart(builder, context);
            }

            boolean rendered = renderer.renderTitle(builder, this.getWorkItemReference(context), false);
            // Two zero-width spaces stand in for a missing title, the same placeholder
            // createTitleElement and cleanUp use.
            if (!rendered) {
                builder.text("\u200b\u200b");
            }
            // The trailing br gives the rendered title the text-then-br shape that
            // cleanUpTitleElement accepts as correct.
            builder.tag().br();
        }
    }

    /**
     * Returns the title span of this part, moving it to its expected position among the
     * children of the part element (or creating it) when needed.
     */
    @NotNull
    protected HtmlElement getTitleElementWithPositionFix() {

        // The title is expected at child index 1, or at index 2 when child 1 is the top panel
        // container span. For example, with children [a, topPanel, title], shift becomes 1, child
        // 2 matches and is returned untouched.
        int elchCount = element.getChildCount();
        HtmlNode prazdny = elchCount > 1 ? element.getChild(1) : null;
        int shift = 0;
        if (prazdny != null && prazdny.is().span() && "cydevia_editor_html_top_panel_container".equals(prazdny.getId())) {
            shift = 1; // when layouting and top panel exists, it has to be moved one position down
            if (elchCount > 2) {
                prazdny = element.getChild(2);
            }
        }
        if (prazdny != null && prazdny.is().span() && TITLE_SPAN_ID.equals(prazdny.getId())) {
            return (HtmlElement) prazdny; // this is the correct structure
        }

        // Off its expected index, the title is searched for anywhere below the part element, and a
        // new placeholder span is built when none exists.
        HtmlElement titel = (HtmlElement) element.findDescendant(TITLE_SELECTOR);
        if (titel == null) {
            titel = createTitleElement();
        }

        // An empty element gets the title at index 0. With exactly 1+shift children it is inserted
        // at 1+shift unless it is already the child at index shift. Otherwise it is inserted at
        // 1+shift whenever it is not child 1.
        if (!element.hasChildNodes()) {
            element.insertChild(0, titel);
        } else if (element.getChildCount() == 1 + shift) {
            if (titel != element.getChild(shift)) {
                element.insertChild(1 + shift, titel);
            }
        } else if (titel != element.getChild(1)) {
            element.insertChild(1 + shift, titel);
        }
        return titel;
    }

    @NotNull
    private HtmlElement createTitleElement() {
        HtmlElement titel;
        titel = element.createNewElement().span();
        titel.setId(TITLE_SPAN_ID);
        titel.setAttribute("class", TITLE_CLASS);
        // A new title holds the zero-width placeholder plus the final br, so it starts in the
        // correct structure.
        titel.setInnerHtml("\u200b\u200b<br/>");
        return titel;
    }

    protected void cleanUpTitleElement() {
        HtmlElement titel = getTitleElementWithPositionFix();

        // The fields-at-start node is looked up in the whole part element, not only in the title.
        HtmlNode fieldsAtStart = element.findDescendant(FieldsAtStart.SELECTOR);

        HtmlNode first = fieldsAtStart != null ? fieldsAtStart.getNextSibling() : titel.getFirstChild();

        // Fast path: a lone text node only gets the missing br appended, and text followed by
        // exactly one br is left as it is. Any other shape is rebuilt.
        if (first != null && first.isText()) {
            HtmlNode second = first.getNextSibling();
            if (second == null) { // text node only, final br is missing
                titel.appendChild(titel.createNewElement().br());
                return;
            } else if (second.is().br() && second.getNextSibling() == null) { // good structure
                return;
            }
        }
        cleanUpTitleElementImpl(titel, fieldsAtStart);
    }

    /**
     * Rebuilds the title as plain text plus br. The fields node is detached first so its text
     * stays out of the title text, then put back at index 0. For example, inner HTML "<b> Foo
     * </b>" becomes "Foo<br>", and a blank title becomes the two-character placeholder.
     */
    private void cleanUpTitleElementImpl(@NotNull HtmlElement titel, @Nullable HtmlNode fieldsAtStart) {

        if (fieldsAtStart != null) {
            fieldsAtStart.removeFromParent();
        }

        String normalText = HtmlUtils.convertSpecialSpacesAndNewLines(titel.getInnerText()).trim();
        if (normalText.isEmpty()) {
            normalText = "\u200b\u200b";
        }

        titel.setInnerText(normalText);

        if (fieldsAtStart != null) {
            titel.insertChild(0, fieldsAtStart);
        }

        titel.appendChild(titel.createNewElement().br());
    }

    @NotNull
    protected final RichTextFragment getTitleContent() {
        HtmlElement titel = getTitleElementWithPositionFix();
        HtmlNode fieldsAtStart = titel.findDescendant(FieldsAtStart.SELECTOR);

        RichTextChildNodesProxy contentProxy;
        if (fieldsAtStart != null) {
            // When fields-at-start is present, the fragment covers only the title nodes that
            // follow it.
            contentProxy = new IntervalRichTextChildNodesProxy(titel, fieldsAtStart, null);
        } else {
            contentProxy = new SimpleRichTextChildNodesProxy(titel);
        }
        return new RichTextFragment(new RichTextNodeFactory(element), contentProxy);
    }

    protected boolean isCursorInsideTitle(@NotNull HtmlRangePoint cursor) {
        HtmlElement title = getTitleElementWithPositionFix();
        return title.isOrHasDescendant(cursor.getContainer());
    }

    protected boolean isCursorAtEndOfTitle(@NotNull HtmlRangePoint cursor) {
        // At the end means inside the title and not before the end of the title range shrunk to
        // its content; a caret past that point also counts.
        return isCursorInsideTitle(cursor) && cursor.compare(getTitleRange().shrinkBoundariesToContent(true, true).getEnd()) != CompareResult.BEFORE;
    }

    @NotNull
    protected HtmlRangePoint fixCursorAtStartOfTitle() {
        // cleanUp runs first so the title has the expected structure; notNull then asserts that a
        // node follows the fields or starts the title.
        cleanUp();
        HtmlElement titel = getTitleElementWithPositionFix();
        HtmlNode fieldsAtStart = titel.findDescendant(FieldsAtStart.SELECTOR);
        HtmlNode first = fieldsAtStart != null ? fieldsAtStart.getNextSibling() : titel.getFirstChild();
        return HtmlUtils.fixCursorPosition(ObjectUtils.notNull(first), true);
    }

    @NotNull
    protected HtmlRangePoint fixCursorAtEndOfTitle() {
        cleanUp();
        HtmlElement titel = getTitleElementWithPositionFix();
        // final br might be missing
        HtmlNode lastChild = ObjectUtils.notNull(titel.getLastChild());

        // Ignored whitespace nodes at the end are skipped, so lastChild is normally the final br.
        lastChild = WorkItemLayouterUtils.skipIgnoredWhiteSpaceNodesAtEnd(lastChild);

        HtmlNode fieldsAtStart = titel.findDescendant(FieldsAtStart.SELECTOR);
        HtmlNode predposledni = lastChild.getPreviousSibling();
        // The caret goes before the final br, on the node before it. When there is no such node,
        // or it is the fields-at-start node, the last child itself is used.
        if (predposledni == null || predposledni == fieldsAtStart) {
            return HtmlUtils.fixCursorPosition(ObjectUtils.notNull(lastChild), false);
        }
        return HtmlUtils.fixCursorPosition(predposledni, false);
    }

    @Override
    @NotNull
    public WorkItemPartCursorMover moveCursor(@NotNull final DleEventContext eventContext) {
        final PartCursorFixer position = fixCursor();

        return new WorkItemPartCursorMover(eventContext, position) {
            @Override
            public void toPositionAfterMarking() {
                // After marking, the caret is put at the end of the title.
                eventContext.setHtmlRange(fixCursorAtEndOfTitle().toRange());
            }
        };
    }

    @Nullable
    protected HtmlRangePoint fixCursorMovingUp(@NotNull HtmlRangePoint cursorPoint) {
        InternalHtmlElement title = (InternalHtmlElement) getTitleElementWithPositionFix();

        // A temporary zero-width span inserted at the caret gives isCursorAtTop an element to
        // measure, with the title's absolute bottom plus 6 as the limit. The method returns null
        // when that test fails, and otherwise the end-of-title caret.
        InternalHtmlElement span = (InternalHtmlElement) element.createNewElement().span();
        span.setInnerText("\u200b");
        try {

            cursorPoint.toRange().execute().insertNode(span);
            if (!EditablePartSelectionHelper.isCursorAtTop(span, title.getAbsoluteBottom() + 6, element)) {
                return null;
            }
            return fixCursorAtEndOfTitle();
        } finally {
            // Runs on every path, exceptions included, so the probe span never stays in the
            // document.
            span.removeFromParent(); // remove the temporary cursor span
        }
    }

    @NotNull
    protected final String getTitlePlainText() {
        HtmlElement titleWithPositionfix = getTitleElementWithPositionFix();
        // A deep clone lets the fields-at-start node be removed without touching the live title.
        HtmlElement clone = (HtmlElement) titleWithPositionfix.cloneNode(true);
        HtmlNode fieldsAtStart = clone.findDescendant(FieldsAtStart.SELECTOR);
        if (fieldsAtStart != null) {
            fieldsAtStart.removeFromParent();
        }
        return HtmlUtils.convertSpecialSpacesAndNewLines(clone.getInnerText()).trim();
    }

    @NotNull
    protected final HtmlRange getTitleRange() {
        HtmlElement titleWithPositionfix = getTitleElementWithPositionFix();
        HtmlNode fieldsAtStart = element.findDescendant(FieldsAtStart.SELECTOR);
        // The range starts after fields-at-start, if found anywhere in the element, or else at the
        // start of the title. It ends before the last leaf when that leaf is a br, and at the end
        // of the title otherwise.
        HtmlRange.Builder builder = fieldsAtStart != null ? HtmlRange.after(fieldsAtStart) : HtmlRange.startOf(titleWithPositionfix);

        HtmlNode lastNode = HtmlUtils.getLastChildInSubtree(titleWithPositionfix, HtmlUtils.getDefaultLeafSelector());
        if (lastNode != titleWithPositionfix && lastNode.is().br()) {
            return builder.before(lastNode);
        } else {
            return builder.endOf(titleWithPositionfix);
        }
    }

    protected final boolean titleIsMergeable(@NotNull WorkItemLayouterTitleAndSomething originalLayouter, @NotNull WorkItemLayouterTitleAndSomething serverLayouter) {

        String clientTitle = this.getTitlePlainText();
        String originalTitle = originalLayouter.getTitlePlainText();
        String serverTitle = serverLayouter.getTitlePlainText();

        boolean clientChanged = !clientTitle.equals(originalTitle);
        boolean serverChanged = !serverTitle.equals(originalTitle);

        // A conflict exists only when both sides changed the title and ended up with different
        // text. For example, original "A", client "B" and server "C" gives false, while server "B"
        // gives true.
        if (clientChanged && serverChanged) {
            if (!clientTitle.equals(serverTitle)) {
                return false;
            }
        }
        return true;
    }

    protected final void mergeTitle(@NotNull WorkItemLayouterTitleAndSomething originalLayouter, @NotNull WorkItemLayouterTitleAndSomething clientLayouter) {

        String clientTitle = clientLayouter.getTitlePlainText();
        String originalTitle = originalLayouter.getTitlePlainText();

        boolean clientChanged = !clientTitle.equals(originalTitle);
        // The client title is written only when the client changed it, replacing this layouter's
        // title content with plain text.
        if (clientChanged) {
            HtmlElement title = getTitleElementWithPositionFix();
            title.setInnerText(clientLayouter.getTitlePlainText());
        }
    }

    @Override
    @NotNull
    public final String getTocLabel() {
        String title = getTitleOrDerivedTitle();
        String id = element.getAttribute().byName("data-outline-number");
        // The id falls back, in order, to the outlineNumber field text, then the id field text,
        // then the id handler. String.valueOf prints a null id as "null". For example, id "3.1"
        // and title "Intro" give "3.1 Intro".
        if (id == null || id.isEmpty()) {

            HtmlElement elementOutline = findFieldElement("outlineNumber");
            HtmlElement elementId = findFieldElement("id");

            if (elementOutline != null) {
                id = elementOutline.getInnerText();
            } else if (elementId != null) {
                id = elementId.getInnerText();
            } else {
                id = idHandler.getId();
            }
        }

        return new StringBuilder(String.valueOf(id)).append(" ").append(title).toString().trim();
    }

    protected void setTitle(@NotNull InternalUpdatableWorkItem workItem) {
        String title = getTitlePlainText();
        // The setter is called only when the plain-text title differs, with null-tolerant
        // comparison.
        if (!ObjectUtils.areEqual(workItem.getTitle(), title)) {
            workItem.setTitle(title);
        }
    }

}
