/*
 * Splits a work item in two: the content from the split point to the end of the content range
 * moves into a new work item created directly after the original. The constructor trims the range
 * and builds the splitter. prepare decides whether the original part changes and may refuse the
 * command. execute creates the new item, fills it, sets its level and template, puts the cursor at
 * its start, decorates it, scrolls to it and reports it to the transaction.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.nodes.impl.SimpleRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;

import org.jetbrains.annotations.NotNull;

public class SplitWorkItemPartCommand implements CommonCommand {

    @NotNull private final DleModel model;
    @NotNull private final WorkItemPart part;
    @NotNull private final ContentWithFormattingSplitter splitter;

    public SplitWorkItemPartCommand(@NotNull DleModel model, @NotNull WorkItemPart part, @NotNull HtmlRangePoint splitPoint,
            @NotNull HtmlRange contentRange) {
        super();
        this.model = model;
        this.part = part;

        // This is the node just before the range end in tree order, which may be null.
        HtmlNode lastContentNode = contentRange.getEnd().getPreviousNodeInTree();
        // The <br> is dropped only when the range actually contains it. The rebuilt range keeps
        // the original start and ends just before the <br>.
        if (lastContentNode != null && lastContentNode.is().br()
                && contentRange.analyze().containsNode(lastContentNode, true)) {
            // a trailing <br> is left out of the moved content
            contentRange = HtmlRange.atPoint(contentRange.getStart()).before(lastContentNode);
        }

        // The splitter receives the split point as a collapsed range, together with the possibly
        // trimmed content range. Both prepare and execute depend on it.
        splitter = new ContentWithFormattingSplitter(splitPoint.toRange(), contentRange);
    }

    @Override
    public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
        // The original part is registered for change only when the splitter reports that its
        // content will be changed.
        if (splitter.willSourceContentBeChanged()) {
            transaction.partForChange(part);
        }

        DocumentWorkItemElementIdHandler idHandler = part.getIdHandler();
        // Layout validity is checked only for parts whose id handler is external. For other parts,
        // prepare always returns true.
        if (idHandler.isExternal()) {
            if (!isLayoutValid(idHandler)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up the layout by the part's layout value, takes that layout's work item type id, and
     * asks the layout resolver whether it is valid.
     */
    private boolean isLayoutValid(@NotNull DocumentWorkItemElementIdHandler idHandler) {
        return model.getLayoutsModel().getLayoutResolver().isLayoutValid(
                model.getLayoutsModel().getLayoutsEditorProvider().getLayout(idHandler.getLayout(), false).getWorkItemType()
                        .getId());
    }

    @Override
    public void execute(@NotNull CommonCommandTransaction transaction) {
        DleEventContext eventContext = (DleEventContext) transaction.getEventContext();

        // The new work item reuses the original's layout and is created right after it, in the
        // same document.
        int layout = part.getIdHandler().getLayout();
        WorkItemPart newWorkItem = eventContext.getParts().createAfter(part).workItem(layout, eventContext.getUiContext(),
                model.getDocumentReference());
        // Content is moved before the level and template are applied, so those two steps act on an
        // item that already holds the moved nodes.
        moveContentToNewWI(newWorkItem, eventContext);

        newWorkItem.setLevel(part.getIdHandler().getLevel());
        newWorkItem.applyTemplate(model.getLayoutsModel().getLayoutResolver());

        // The cursor is placed at the start of the new item, where the moved content begins.
        newWorkItem.getSelectionHelper().moveCursor(eventContext).toStart();

        model.getContentModel().showTypeIconAndDecoration(newWorkItem);

        eventContext.scrollToElement(newWorkItem.getElement(), false);
        transaction.partCreated(newWorkItem);
    }

    private void moveContentToNewWI(@NotNull WorkItemPart newWorkItem, @NotNull DleEventContext eventContext) {
        // Runs the split and returns the nodes taken out of the original part.
        ReadOnlyStrictList<HtmlNode> extracted = splitter.execute();

        // The extracted nodes are put into a temporary div created from the original part's
        // element. This lets them be wrapped and processed as a rich text fragment.
        HtmlElement div = part.getElement().createNewElement().div();
        div.getChildNodes().addAll(extracted);

        RichTextFragment fragment = new RichTextFragment(new RichTextNodeFactory(div),
                new SimpleRichTextChildNodesProxy(div));

        // The fragment is processed for work item unmarking before any of it reaches the new item.
        fragment.processForWorkItemUnmark(eventContext.getUiContext());

        // The fragment's child nodes are appended, not the wrapper div itself.
        newWorkItem.append(new StrictListImpl<>(fragment.getChildNodes()));

        // The original part is reset after its content has been extracted.
        part.reset();
    }

}
