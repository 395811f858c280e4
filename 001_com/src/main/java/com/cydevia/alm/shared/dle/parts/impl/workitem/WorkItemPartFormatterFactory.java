/*
 * Chooses formatting actions for a selection inside a work item part. Indent and outdent first try
 * the general content formatting, but only when parts are editable, and otherwise move the whole
 * work item. Alignment targets the list, table, paragraph or inner div around the selection, or
 * else the images in the given ranges. Every action edits this part, which getPartForChange
 * returns.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.style.TextAlign;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.AlignmentActionHelper;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.actions.GeneralFormatterFactory;
import com.cydevia.alm.shared.rt.actions.PartAlignmentAction;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.toolbar.DleLayoutFormattingOracle;

import org.jetbrains.annotations.NotNull;

public class WorkItemPartFormatterFactory extends GeneralFormatterFactory {

    @NotNull
    private final WorkItemPart part;
    @NotNull
    private final HtmlRange selection;
    @NotNull
    private final ReadOnlyStrictList<HtmlRange> ranges;

    /**
     * The same ranges go to the superclass and are also kept here for image alignment and the
     * insert check.
     */
    WorkItemPartFormatterFactory(@NotNull WorkItemPart part, @NotNull ReadOnlyStrictList<HtmlRange> ranges,
            @NotNull HtmlRange selection) {

        super(ranges);
        this.part = part;
        this.selection = selection;
        this.ranges = ranges;
    }

    /**
     * Falls back to indenting the whole work item when the content itself cannot be indented.
     */
    @Override
    @NotNull
    public FormattingAction indent(@NotNull CommonEventContextWithParts context) {
        FormattingAction result = FormattingAction.FAKE;
        if (arePartsEditable()) {
            result = super.indent(context);
        }
        // FAKE means no action applies. It remains when parts are not editable or when the
        // superclass cannot indent, and then a WIIndentOutdentAction with true, meaning indent, is
        // used. The context must be a DleEventContext for the cast.
        if (result == FormattingAction.FAKE) {
            result = new WIIndentOutdentAction(((DleEventContext) context).getModel(), part, true);
        }
        return result;
    }

    /**
     * Falls back to outdenting the whole work item when the content itself cannot be outdented.
     */
    @Override
    @NotNull
    public FormattingAction outdent(@NotNull CommonEventContextWithParts context) {
        FormattingAction result = FormattingAction.FAKE;
        if (arePartsEditable()) {
            result = super.outdent(context);
        }
        if (result == FormattingAction.FAKE) {
            // Same fallback as indent, with false selecting outdent.
            result = new WIIndentOutdentAction(((DleEventContext) context).getModel(), part, false);
        }
        return result;
    }

    /**
     * Returns FAKE when parts are not editable. The oracle checks the selection in the order list,
     * table, paragraph, div, and the first match is aligned; a div that is the part's own element
     * does not count.
     */
    @NotNull
    private FormattingAction align(@NotNull CommonEventContextWithParts context, @NotNull TextAlign align) {
        if (!arePartsEditable()) {
            return FormattingAction.FAKE;
        }

        DleLayoutFormattingOracle oracle = new DleLayoutFormattingOracle(selection);
        HtmlElement elementToAlign = null;
        if (oracle.isListCase()) {
            elementToAlign = oracle.getList();
        } else if (oracle.isTableCase()) {
            elementToAlign = oracle.getTable();
        } else if (oracle.isParagraph()) {
            elementToAlign = oracle.getParagraph();
        } else if (oracle.isDiv()) {
            HtmlElement tempElement = oracle.getDiv();
            if (tempElement != part.getElement()) { //technical div
                elementToAlign = tempElement;
            }
        }

        // With no element to align, the alignment applies to the images in the ranges, limited to
        // this part alone.
        if (elementToAlign != null) {
            return new PartAlignmentAction(new AlignmentActionHelper(getRangesForAlignAction(), elementToAlign),
                    getRangesForAlignAction(), align, getPartForChange());
        } else {
            return new WIImageAlignmentAction(ranges, align, new ImmutableStrictList<>(new DlePart[]{part}));
        }
    }

    @Override
    @NotNull
    public FormattingAction alignLeft(@NotNull CommonEventContextWithParts context) {
        return align(context, TextAlign.LEFT);
    }

    @Override
    @NotNull
    public FormattingAction alignCenter(@NotNull CommonEventContextWithParts context) {
        return align(context, TextAlign.CENTER);
    }

    @Override
    @NotNull
    public FormattingAction alignRight(@NotNull CommonEventContextWithParts context) {
        return align(context, TextAlign.RIGHT);
    }

    @Override
    @NotNull
    protected CommonRichTextPart getPartForChange() {
        return part;
    }

    @Override
    protected boolean isInsertAllowed() {
        // Insert is allowed only for a collapsed selection with at least one range; a non-empty
        // selection or an empty range list disallows it.
        if (selection.isCollapsed() && !ranges.isEmpty()) {
            return true;
        }
        return false;
    }

}
