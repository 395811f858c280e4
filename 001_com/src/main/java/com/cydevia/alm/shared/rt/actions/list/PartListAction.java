/*
 * Decides whether list formatting is available for a parts selection, and hands out part-aware
 * list cases and the command. Three selection shapes qualify: a selection inside a normal part,
 * one inside an editable work item part that lies within a single simple-formatting range, and a
 * single-column selection whose parts are all editable normal parts. Each qualifying part must
 * also pass ListUtils.isSupportedSelection on its share of the selection. createCommand delegates
 * to whichever case getCurrentCase picks.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.NormalPart;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideNormalPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideWorkItemPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PartListAction extends AbstractListAction implements PartListCase {

    @NotNull
    private CommonEventContextWithParts context;

    @NotNull
    private CommonSelectionWithParts selection;

    public PartListAction(@NotNull CommonEventContextWithParts context, @NotNull CommonSelectionWithParts selection) {
        this.context = context;
        this.selection = selection;
    }

    protected Boolean isEnabledImpl() {
        if (selection instanceof SelectionInsideNormalPart) {
            return isSupportedSelection(((SelectionInsideNormalPart) selection).getPart().getElement());
        } else if (selection instanceof SelectionInsideWorkItemPart) {
            WorkItemPart wiPart = ((SelectionInsideWorkItemPart) selection).getPart();
            if (wiPart.isEditable() && getSimpleFormattingRange(wiPart) != null) {
                return isSupportedSelection(wiPart.getElement());
            }
            return false;
        } else if (selection instanceof SelectionOfParts) {
            SelectionOfParts selectionOfParts = (SelectionOfParts) selection;
            // Selections spanning several columns are never enabled.
            if (!selectionOfParts.isSingleColumn()) {
                return false;
            }
            final List<CommonRichTextPart> unappropriateParts = new ArrayList<CommonRichTextPart>();
            // Every visited part that is not an editable NormalPart with a supported selection is
            // recorded, and the action is enabled only if none were recorded.
            selectionOfParts.visitSelectedParts(new PartVisitor<CommonRichTextPart>() {
                public boolean visit(@NotNull CommonRichTextPart part) {
                    if (part.isEditable() && part instanceof NormalPart &&
                            isSupportedSelection(part.getElement())) {
                        return true;
                    }
                    unappropriateParts.add(part);
                    return false;
                }
            });
            return unappropriateParts.isEmpty();
        }
        return false;
    }

    private boolean isSupportedSelection(@NotNull HtmlElement partElement) {
        // Clips the selection to the part's content; a null result means they do not overlap,
        // which disables the action.
        HtmlRange range = HtmlRange.createForNodeContents(partElement).intersect(getSelectionRange());
        if (range == null) {
            return false;
        }
        return ListUtils.isSupportedSelection(range);
    }

    @Nullable
    private HtmlRange getSimpleFormattingRange(@NotNull WorkItemPart part) {
        HtmlRange range = getSelectionRange();
        // Returns the first simple-formatting range that contains the whole selection; null means
        // the selection crosses or lies outside those ranges.
        for (HtmlRange simpleRange : part.getRangesForSimpleFormatting()) {
            if (simpleRange.contains(range)) {
                return simpleRange;
            }
        }
        return null;
    }

    protected HtmlRange getSelectionRange() {
        // Builds a new PartListOperationImpl on each call, so the range follows the current
        // context and selection.
        return new PartListOperationImpl(context, selection).getSelectionRange();
    }

    public ListCase getOnlyUlCase() {
        return new PartOnlyUlCase(selection);
    }

    public ListCase getNotOnlyXlCase() {
        return new PartNotOnlyXlCase(context, selection);
    }

    public ListCase getOnlyOlCase() {
        return new PartOnlyOlCase(selection);
    }

    public ListCase getMixedXlCase() {
        return new PartMixedXlCase(selection);
    }

    @NotNull
    @Override
    public CommonCommand createCommand(boolean order) {
        // getCurrentCase must return a case implementing PartListCase, or the cast throws
        // ClassCastException.
        return ((PartListCase) getCurrentCase()).createCommand(order);
    }
}
