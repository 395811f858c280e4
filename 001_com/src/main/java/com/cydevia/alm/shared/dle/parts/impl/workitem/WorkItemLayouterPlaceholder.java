/*
 * Stands in for a work item that has not been loaded yet in the document editor. render writes a
 * non-editable div that carries the element id, the current list number, an optional outline
 * number, a type icon, a hidden title span and the description. getPlaceholderInfo reads the list
 * number back to build lazy-load parameters. When the real work item HTML arrives,
 * replacePlaceholder parses it, copies the outline number and hidden title into it and swaps it in
 * for the placeholder element. The editing, formatting, persistence and merge overrides either do
 * nothing or return fixed answers, so the placeholder never writes to the work item.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.internal.InternalUpdatableWorkItem;
import com.cydevia.alm.shared.api.model.wi.internal.WorkItemTypeItem;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.lazyload.PlaceholderInfo;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.dle.parts.WorkItemPartCursorMover;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorId;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.DlePasteContext;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.PartCursorFixer;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.PartKeyDownHandlerBase;
import com.cydevia.alm.shared.rt.parts.impl.SimplePartCursorFixer;
import com.cydevia.alm.shared.widget.input.HtmlEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemLayouterPlaceholder extends WorkItemLayouterBase {

    /**
     * Value of the element's name attribute that marks a placeholder. render sets it only for
     * targets other than SAVE, so isPlaceholderElement recognises only elements rendered for
     * display.
     */
    public final static String PLACEHOLDER_NAME = "wi-placeholder";
    /**
     * Attribute on the placeholder div that holds the outline number text; replaceOutlineNumber
     * carries it over to the loaded element.
     */
    public static final String OUTLINE_NUMBER = "data-outline-number";
    /**
     * Attribute that render writes from the context's current list number and getPlaceholderInfo
     * parses back.
     */
    public static final String LIST_NUMBER = "data-list-number";
    public static final String DISPLAY_NONE = "display: none;";

    public WorkItemLayouterPlaceholder(@NotNull HtmlElement element, @NotNull DocumentWorkItemElementIdHandler idHandler) {
        super(element, idHandler);
    }

    public static boolean isPlaceholderElement(final @NotNull HtmlElement element) {

        return PLACEHOLDER_NAME.equals(element.getAttribute().name());
    }

    @Nullable
    public static PlaceholderInfo getPlaceholderInfo(final @NotNull HtmlElement element) {

        if (isPlaceholderElement(element)) {
            PlaceholderInfo params = new PlaceholderInfo(element.getId());
            // Integer.parseInt throws NumberFormatException if the attribute is absent or not an
            // integer. render writes it together with the placeholder name, so elements that pass
            // the check above normally carry it.
            params.setListNumber(Integer.parseInt(element.getAttribute().byName(LIST_NUMBER)));
            return params;
        }
        return null;
    }

    @Override
    public void render(final @NotNull HtmlBuilder builder,
                       final @NotNull RichTextRenderingContext context,
                       final int listNumber) {

        HtmlTagBuilder div = builder.append().div();
        // The id is set before the target check, so even the SAVE output keeps an element that
        // identifies the work item.
        HtmlAttributesBuilder attributes = div.attributes().id(idHandler.toString());

        // For the SAVE target only the bare div with its id is written; the name, class, list
        // number, icon, label and description are display-only.
        if (context.getRenderTarget() != RichTextRenderTarget.SAVE) {
            attributes.contentNotEditable().name(PLACEHOLDER_NAME);
            attributes.className(getContainerClassName());

            attributes.byName(LIST_NUMBER, Integer.toString(context.getCurrentListNumber()));

            renderTypeIcon(div.append(), context);

            FieldRichTextRenderer renderer = context.dle().getFieldRenderer();

            // Without a field renderer only the type icon goes inside the div, and the label,
            // outline number and description are skipped.
            if (renderer != null) {

                addLabel(div.append(), renderer);

                if (context.documentOutlineNumber()) {
                    // This goes into the attribute builder of the already opened div, so the
                    // outline number ends up on the placeholder element itself and not on a child.
                    addOutlineNumber(attributes, renderer);
                }

                renderDescription(div.append(), renderer);
            }
        }

        div.finished();
    }

    private void addOutlineNumber(final @NotNull HtmlAttributesBuilder divAttributes, final @NotNull FieldRichTextRenderer renderer) {

        String outlineNumberString = renderer.getWorkItemOutlineNumber(idHandler.getWorkItemReference());

        divAttributes.byName(OUTLINE_NUMBER, outlineNumberString);
    }

    /**
     * Writes a hidden span with the title field id; the text is empty for an unresolvable
     * reference. appendTitle later reuses this span if the loaded HTML lacks a title field.
     */
    private void addLabel(final @NotNull HtmlContentBuilder builder, final @NotNull FieldRichTextRenderer renderer) {

        String label;
        if (renderer.isUnresolvable(idHandler.getWorkItemReference())) {
            label = "";
        } else {
            label = renderer.getWorkItemLabel(idHandler.getWorkItemReference());
        }

        HtmlTagBuilder span = builder.tag().span();
        HtmlAttributesBuilder attributes = span.attributes().id("cydevia_editor_field=title");
        attributes.style(DISPLAY_NONE);
        HtmlContentBuilder content = span.append();
        content.text(label);
        span.finished();
    }

    /**
     * Parses html through the innerHTML of a detached div and keeps only its first child node, so
     * any further top-level nodes are dropped. Nothing happens if html yields no node or if the
     * placeholder has no parent.
     */
    public void replacePlaceholder(final @NotNull String html) {

        HtmlElement wiWrapper = element.createNewElement().div();
        wiWrapper.setInnerHtml(html);
        HtmlNode wiElement = wiWrapper.getFirstChild();
        if (wiElement != null) {
            HtmlElement parent = element.getParent();
            if (parent != null) {
                // Both copies run before replaceChild, while the placeholder still holds its
                // outline number attribute and hidden title span.
                replaceOutlineNumber(wiElement);
                appendTitle(wiElement);
                parent.replaceChild(wiElement, element);
            }
        }
    }

    //keeps the hidden title of the placeholder if the rendered work item has none
    private void appendTitle(final @NotNull HtmlNode wiElement) {

        // The same id that addLabel writes, so the search in the placeholder finds its own hidden
        // span.
        HtmlNodeSelectorId selector = new HtmlNodeSelectorId("cydevia_editor_field=title");
        HtmlNode nodeRendered = wiElement.findDescendant(selector);
        if (nodeRendered == null) {
            HtmlNode nodeTitle = element.findDescendant(selector);
            if (nodeTitle != null) {
                insertToFieldsStart(wiElement, nodeTitle);
            }
        }
    }

    /**
     * Acts only when the placeholder has a non-empty outline number. For example, with "2.3" the
     * rendered outlineNumber field gets the text "2.3"; if there is no such field, the attribute
     * goes onto the new root element instead.
     */
    private void replaceOutlineNumber(final @NotNull HtmlNode wiElement) {

        HtmlNodeSelectorId selector = new HtmlNodeSelectorId("cydevia_editor_field=outlineNumber");
        String outlineNumber = element.getAttribute().byName(OUTLINE_NUMBER);
        if (outlineNumber != null && !outlineNumber.isEmpty()) {
            HtmlNode nodeRendered = wiElement.findDescendant(selector);
            if (nodeRendered != null) {
                HtmlElement elementRendered = nodeRendered.asElement();
                elementRendered.setInnerText(outlineNumber);
            } else {
                wiElement.asElement().setAttribute(OUTLINE_NUMBER, outlineNumber);
            }
        }
    }

    private void insertToFieldsStart(final @NotNull HtmlNode wiElement, final @NotNull HtmlNode nodePlaceHolder) {

        // If the loaded element has no fields-container start marker, the title is inserted as the
        // first child of the root element.
        HtmlNode nodeFieldStart = wiElement.findDescendant(new HtmlNodeSelectorId("cydevia_editor_fields_container_start"));
        if (nodeFieldStart == null) {
            nodeFieldStart = wiElement.asElement();
        }
        HtmlElement elementFieldsStart = nodeFieldStart.asElement();
        elementFieldsStart.insertChild(0, nodePlaceHolder);
    }

    private void renderDescription(final @NotNull HtmlContentBuilder builder, final @NotNull FieldRichTextRenderer renderer) {

        // An unresolvable reference gets no description, matching the empty label in addLabel.
        if (renderer.isUnresolvable(idHandler.getWorkItemReference())) {
            return;
        }
        renderer.renderDescription(builder, idHandler.getWorkItemReference(), false);
    }

    /**
     * The placeholder holds no editable content, so reset, cleanUp, moving content into a part and
     * appending nodes have nothing to act on.
     */
    @Override
    public void reset() {

    }

    @Override
    public void cleanUp() {

    }

    @Override
    public void moveContentToPart(final @NotNull EditablePart part, final @NotNull UiContext context) {

    }

    @Override
    public void append(final @NotNull StrictList<RichTextNode> nodes) {

    }

    @NotNull
    @Override
    public PartCursorFixer fixCursor() {
        // Cursor fixing treats the whole placeholder element as one simple part.
        return new SimplePartCursorFixer(element);
    }

    @NotNull
    @Override
    public WorkItemPartCursorMover moveCursor(final @NotNull DleEventContext eventContext) {
        return new WorkItemPartCursorMover(eventContext, fixCursor());
    }

    @Nullable
    @Override
    public HtmlRangePoint fixCursorMoving(final @NotNull HtmlRangePoint cursorPoint, final @NotNull HtmlEvent event) {
        // Null leaves the default cursor position unchanged for every key.
        return null;
    }

    @NotNull
    @Override
    public PartKeyDownHandlerBase getKeyDownHandler(final @NotNull AbstractEvent event,
                                                    final @NotNull HtmlRange selectedRange,
                                                    final @NotNull WorkItemPart workItemPart,
                                                    final @NotNull DleModel model) {
        // Reuses the description key-down handler with this placeholder as the layouter.
        return new WorkItemLayouterDescriptionKeyDownHandler(event, selectedRange, workItemPart, model, this);
    }

    @Override
    public void renderEditableContentOnly(final @NotNull HtmlBuilder builder, final @NotNull RichTextRenderingContext context) {

    }

    @Override
    public void persistWorkItemFields(final @NotNull InternalUpdatableWorkItem workItem, final @NotNull RichTextRenderingContext context) {

    }

    @NotNull
    @Override
    public HtmlRange getContentRange() {
        // The content range covers all children of the placeholder element, including the icon and
        // the hidden title.
        return HtmlRange.createForNodeContents(element);
    }

    @NotNull
    @Override
    public ReadOnlyStrictList<HtmlRange> getRangesForSimpleFormatting() {
        return ImmutableStrictList.EMPTY;
    }

    @NotNull
    @Override
    public ReadOnlyStrictList<HtmlRange> getRangesForRemoveFormatting() {
        return ImmutableStrictList.EMPTY;
    }

    @Override
    public void showTypeIcon(final boolean show) {

    }

    @Override
    public boolean isEmpty() {
        // Reported as empty whatever label or description was rendered, and isDescriptionEmpty
        // gives the same answer.
        return true;
    }

    @Override
    public boolean isDescriptionEmpty() {
        return true;
    }

    @NotNull
    @Override
    public HtmlRange insertElementContentAtCursor(@NotNull HtmlRange range, @NotNull HtmlElement contentForPaste) {
        // Pasting inserts nothing; the range comes back unchanged.
        return range;
    }

    @Override
    public void processForPasting(final @NotNull DlePasteContext pasteContext) {

    }

    @Override
    public void processForWorkItemOverwrite(final @NotNull DleWorkItemOverwriteContext overwriteContext) {

    }

    @Override
    public boolean isMergeable(final @NotNull RichTextMergeContext context,
                               final @NotNull WorkItemLayouter originalPartLayouter,
                               final @NotNull WorkItemLayouter serverPartLayouter) {

        // Any placeholder counts as mergeable, while merge below changes nothing and returns
        // false.
        return true;
    }

    @Override
    public boolean merge(final @NotNull RichTextMergeContext context,
                         final @NotNull WorkItemLayouter originalPartLayouter,
                         final @NotNull WorkItemLayouter clientPartLayouter) {
        return false;
    }

    @NotNull
    @Override
    public String getTocLabel() {
        // The TOC label comes from the lazy-load variant in the base class, and
        // getTitleOrDerivedTitle returns this same string.
        return getTocLabelLazyLoad();
    }

    @NotNull
    @Override
    public String getTitleOrDerivedTitle() {
        return getTocLabel();
    }

    @NotNull
    @Override
    public WorkItemTypeItem getLayoutWorkItemType() {
        // Returns a new default WorkItemTypeItem instead of one taken from a layout.
        return new WorkItemTypeItem();
    }

    @Override
    public void applyTemplate(final @NotNull WorkItemLayoutResolver layoutResolver) {

    }

}
