/*
 * Splits a simple part at the selection into itself and a new paragraph inserted right after it.
 * The ContentWithFormattingSplitter supplies the nodes for the new paragraph, with their
 * formatting. The part is marked for change and cleaned up only when the splitter says the source
 * will change. After moving the caret to the start of the new paragraph, text nodes made only of
 * zero-width spaces are removed from it, except the one holding the caret. Caption paragraphs pass
 * their class on to the new paragraph, except when the caret sits at the end of the caption.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SplitSimplePartCommand implements CommonCommand {
    public SplitSimplePartCommand(@NotNull final EditablePart part, @NotNull final HtmlRange selectedRange, @NotNull final HtmlRange contentRange) {
        this.part = part;
        this.selectedRange = selectedRange;
        this.splitter = new ContentWithFormattingSplitter(selectedRange, contentRange);
    }

    @NotNull
    private final ContentWithFormattingSplitter splitter;

    @NotNull
    private final EditablePart part;

    /**
     * Kept for the caption check, which needs the original caret position.
     */
    @NotNull
    private HtmlRange selectedRange;

    @Override
    public boolean prepare(@NotNull final CommonPrepareCommandTransaction transaction) {
        // If the source part stays as it is, it is not registered for change.
        if (splitter.willSourceContentBeChanged()) {
            transaction.partForChange(part);
        }
        return true;
    }

    @Override
    public void execute(@NotNull final CommonCommandTransaction transaction) {

        final CommonEventContextWithParts eventContext = transaction.getEventContext();

        // Decided before the split, while the caret still refers to the original part.
        final boolean addCaptionStyle = shouldAddCaptionStyle();

        ParagraphPart newParagraph = eventContext.getParts().createAfter(part).paragraphWithClassName(addCaptionStyle ? "cydevia-rte-caption-paragraph" : null);
        StrictListImpl<HtmlNode> clonedNodes = splitter.execute();
        newParagraph.append(new RichTextNodeFactory(null).createForNodes(clonedNodes));

        if (splitter.willSourceContentBeChanged()) {
            part.reset();
            part.cleanUp();
        }

        // The caret is moved first, because the cleanup below spares the text node that the new
        // selection sits in.
        newParagraph.getSelectionHelper().moveCursor(eventContext).toStart();

        removeSuperfluousZwsNodes(eventContext.getSelection().getRange(), newParagraph);

        eventContext.scrollToElement(newParagraph.getElement(), false);
        transaction.partCreated(newParagraph);
    }

    /**
     * Example: with the caret collapsed at the end of a caption, this returns false and the new
     * paragraph gets no class. With the caret in the middle, it returns true.
     */
    private boolean shouldAddCaptionStyle() {
        boolean isCaption = part instanceof ParagraphPart &&
                            StringUtils.areEqual(part.getElement().getAttribute().className(), "cydevia-rte-caption-paragraph");

        if (isCaption && selectedRange.isCollapsed() && part.getSelectionHelper().isCursor(selectedRange.getStart()).atEnd()) {
            return false;
        }

        return isCaption;
    }

    private void removeSuperfluousZwsNodes(@Nullable final HtmlRange selection,
                                           @NotNull final ParagraphPart newParagraph) {
        // Cleanup only happens when the selection is a collapsed caret inside a text node.
        if (selection != null && selection.isCollapsed()) {
            HtmlRangePoint point = selection.getStart();
            final HtmlNode container = point.getContainer();
            if (container.isText()) {
                removeSuperfluousZwsNodesRecursive(newParagraph.getElement(), container);
            }
        }

    }

    private void removeSuperfluousZwsNodesRecursive(@NotNull final HtmlElement parent, @NotNull final HtmlNode exceptNode) {
        // The child list is copied first because children are removed while it is being walked.
        final StrictListImpl<HtmlNode> children = new StrictListImpl<HtmlNode>(parent.getChildNodes());
        for (HtmlNode child : children) {
            if (child.isElement()) {
                removeSuperfluousZwsNodesRecursive(child.asElement(), exceptNode);
            } else if (child.isText() && child != exceptNode) {
                final String data = child.asText().getData();
                // Text that is empty or made only of zero-width spaces is removed at any depth,
                // except the node passed as exceptNode.
                if (data.replace("\u200b", "").isEmpty()) {
                    child.removeFromParent();
                }
            }
        }
    }
}
