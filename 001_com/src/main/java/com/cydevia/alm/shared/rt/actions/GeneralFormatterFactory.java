/*
 * Base FormatterFactory that builds working actions for one rich-text part. Subclasses supply that
 * part through getPartForChange and decide through isInsertAllowed whether insert commands apply.
 * Inline styles and value commands check only arePartsEditable and act on the constructor's
 * ranges. Inserts need both isInsertAllowed and editable parts, except the two comment inserts,
 * which need only isInsertAllowed. Indent and outdent check neither and ask a
 * DleLayoutFormattingOracle about the current selection instead. Every rejected case returns a
 * FAKE action rather than null, and several inserts cast the context to DleEventContext or its
 * model to DleModel, so those commands need DLE contexts.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.actions.DleDiagramActionProvider;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.links.InsertLinkAction;
import com.cydevia.alm.shared.rt.actions.list.ListIndentAction;
import com.cydevia.alm.shared.rt.actions.list.ListOutdentAction;
import com.cydevia.alm.shared.rt.actions.table.DleInsertTableAction;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.toolbar.DleLayoutFormattingOracle;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public abstract class GeneralFormatterFactory implements FormatterFactory {

    /**
     * This field is set once in the constructor and is never reassigned in this class. The same
     * list backs the simple, indent and align range getters.
     */
    private ReadOnlyStrictList<HtmlRange> ranges;
    
    public GeneralFormatterFactory(@NotNull ReadOnlyStrictList<HtmlRange> ranges) {
        this.ranges = ranges;
    }

    @Override
    @NotNull
    public ReadOnlyStrictList<HtmlRange> getRangesForSimpleAction() {
        return this.ranges;
    }

    /**
     * By default, indent and align use the same ranges as simple formatting. Subclasses can
     * override these getters to supply separate lists.
     */
    @NotNull
    protected ReadOnlyStrictList<HtmlRange> getRangesForIndentAction() {
        return this.ranges;
    }

    @NotNull
    protected ReadOnlyStrictList<HtmlRange> getRangesForAlignAction() {
        return this.ranges;
    }

    /**
     * This is the single part that every action built here targets. It is requested again each
     * time an action is created or editability is checked.
     */
    @NotNull
    protected abstract CommonRichTextPart getPartForChange();

    @NotNull
    protected ReadOnlyStrictList<CommonRichTextPart> getPartsForChange() {
        // Each call builds a fresh one-element list around the subclass's part. arePartsEditable
        // and the factory methods therefore each work on their own list.
        return new ImmutableStrictList<>(new CommonRichTextPart[]{getPartForChange()});
    }

    @Override
    @NotNull
    public FormattingAction bold(@NotNull CommonEventContextWithParts context) {
        // A read-only part gets the disabled FAKE action instead of a real bold action. Italic,
        // strike, underline, subscript and superscript below use the same gate.
        if (!arePartsEditable()) {
            return FormattingAction.FAKE;
        }
        // Building the span-based action is delegated with the constructor's ranges and the
        // single-part list. The other five inline styles differ only in which factory method they
        // call.
        return BooleanSpanBasedFormattingActionsFactory.bold(getRangesForSimpleAction(), getPartsForChange());
    }

    @Override
    @NotNull
    public FormattingAction italic(@NotNull CommonEventContextWithParts context) {
        if (!arePartsEditable()) {
            return FormattingAction.FAKE;
        }
        return BooleanSpanBasedFormattingActionsFactory.italic(getRangesForSimpleAction(), getPartsForChange());
    }

    @Override
    @NotNull
    public FormattingAction strike(@NotNull CommonEventContextWithParts context) {
        if (!arePartsEditable()) {
            return FormattingAction.FAKE;
        }
        return BooleanSpanBasedFormattingActionsFactory.strike(getRangesForSimpleAction(), getPartsForChange());
    }

    @Override
    @NotNull
    public FormattingAction underline(@NotNull CommonEventContextWithParts context) {
        if (!arePartsEditable()) {
            return FormattingAction.FAKE;
        }
        return BooleanSpanBasedFormattingActionsFactory.underline(getRangesForSimpleAction(), getPartsForChange());
    }

    @Override
    @NotNull
    public FormattingAction subscript(@NotNull CommonEventContextWithParts context) {
        if (!arePartsEditable()) {
            return FormattingAction.FAKE;
        }
        return BooleanSpanBasedFormattingActionsFactory.subscript(getRangesForSimpleAction(), getPartsForChange());
    }

    @Override
    @NotNull
    public FormattingAction superscript(@NotNull CommonEventContextWithParts context) {
        if (!arePartsEditable()) {
            return FormattingAction.FAKE;
        }
        return BooleanSpanBasedFormattingActionsFactory.superscript(getRangesForSimpleAction(), getPartsForChange());
    }

    @Override
    @NotNull
    public FormattingAction indent(@NotNull CommonEventContextWithParts context) {
        // Indent uses the live selection from the context, not the constructor ranges. The oracle
        // inspects that range to tell a list from a table cell.
        HtmlRange range = context.getSelection().getRange();
        DleLayoutFormattingOracle oracle = new DleLayoutFormattingOracle(range);
        if (oracle.isListCase()) {
            // In the list case, the raw selection range is passed to ListIndentAction. The
            // table-cell branch instead passes the oracle's own range and table cell.
            return new ListIndentAction(getPartForChange(), ObjectUtils.notNull(range));
        } else if (oracle.isTableCellCase()) {
            return new NormalPartIndentAction(oracle.getRange(), getPartForChange(), oracle.getTableCell());
        }
        // A selection that is neither in a list nor in a table cell yields FAKE. Editability is
        // not checked on either indent path.
        return FormattingAction.FAKE;
    }

    @Override
    @NotNull
    public FormattingAction outdent(@NotNull CommonEventContextWithParts context) {
        // Outdent mirrors indent exactly, swapping in the outdent action classes.
        HtmlRange range = context.getSelection().getRange();
        DleLayoutFormattingOracle oracle = new DleLayoutFormattingOracle(range);
        if (oracle.isListCase()) {
            return new ListOutdentAction(getPartForChange(), ObjectUtils.notNull(range));
        } else if (oracle.isTableCellCase()) {
            return new NormalPartOutdentAction(oracle.getRange(), getPartForChange(), oracle.getTableCell());
        }
        return FormattingAction.FAKE;
    }

    /**
     * This subclass hook gates every insert command below. It is combined with arePartsEditable
     * for all of them except the two comment inserts.
     */
    protected abstract boolean isInsertAllowed();

    // Add comment
    @Override
    @NotNull
    public FormattingAction insertComment(@NotNull CommonEventContextWithParts context) {
        // Comments need only isInsertAllowed and not editable parts, so a comment can be added to
        // a read-only part. The cast throws ClassCastException if the context is not a
        // DleEventContext.
        if (isInsertAllowed()) {
            return new InsertCommentAction((DleEventContext) context, ((DleEventContext) context).getModel().getSidebarModel(), getPartsForChange());
        }
        return FormattingAction.FAKE;
    }

    @Override
    @NotNull
    public FormattingAction insertSignatureComment(@NotNull CommonEventContextWithParts context) {
        // The signature comment uses the same gate and the same sidebar model as a plain comment.
        if (isInsertAllowed()) {
            return new InsertSignatureCommentAction((DleEventContext) context, ((DleEventContext) context).getModel().getSidebarModel(), getPartsForChange());
        }
        return FormattingAction.FAKE;
    }

    @Override
    @NotNull
    public FormattingAction insertLink(@NotNull CommonEventContextWithParts context) {
        // A link needs both checks but uses only the common model, so it does not depend on
        // DLE-specific types.
        if (isInsertAllowed() && arePartsEditable()) {
            return new InsertLinkAction(context.getCommonModel());
        }
        return FormattingAction.FAKE;
    }

    @Override
    @NotNull
    public FormattingAction insertImage(@NotNull CommonEventContextWithParts context) {
        if (isInsertAllowed() && arePartsEditable()) {
            return new CommonInsertImageAction(context.getCommonModel());
        }
        return FormattingAction.FAKE;
    }

    @Override
    @NotNull
    public FormattingAction insertDiagram(@NotNull CommonEventContextWithParts context) {
        if (isInsertAllowed() && arePartsEditable()) {
            // Inserting a diagram casts the context to DleEventContext to reach its model.
            return new DleDiagramActionProvider.DleInsertDiagramAction((DleEventContext) context, ((DleEventContext) context).getModel());
        }
        return FormattingAction.FAKE;
    }

    @Override
    @NotNull
    public FormattingAction insertTableOfFigures(@NotNull CommonEventContextWithParts context) {
        if (isInsertAllowed() && arePartsEditable()) {
            // Inserting a table of figures uses the common model and the DLE model's UI context,
            // so the context must be a DleEventContext.
            return new DleInsertTofAction(context.getCommonModel(), ((DleEventContext) context).getModel().getUiContext());
        }
        return FormattingAction.FAKE;
    }

    @Override
    @NotNull
    public FormattingAction insertTableOfContent(@NotNull CommonEventContextWithParts context) {
        if (isInsertAllowed() && arePartsEditable()) {
            return new AbstractInsertTocAction.DleInsertTocAction(context.getCommonModel());
        }
        return FormattingAction.FAKE;
    }

    @Override
    @NotNull
    public FormattingAction insertWikiBlock(@NotNull CommonEventContextWithParts context) {
        if (isInsertAllowed() && arePartsEditable()) {
            // Inserting a wiki block casts the common model to DleModel.
            return new DleInsertWikiBlockAction((DleModel) context.getCommonModel(), context.getUiContext());
        }
        return FormattingAction.FAKE;
    }

    @Override
    @NotNull
    public FormattingAction insertPageBreak(@NotNull CommonEventContextWithParts context) {
        if (isInsertAllowed() && arePartsEditable()) {
            return new DleInsertPageBreakAction((DleModel) context.getCommonModel());
        }
        return FormattingAction.FAKE;
    }

    /**
     * Returns false at the first part that is not editable, and true for an empty list. With the
     * default single-part list, the result is just that part's isEditable. For example, parts
     * [editable, read-only] stop on the second part and give false.
     */
    protected final boolean arePartsEditable() {
        for (CommonRichTextPart part : getPartsForChange()) {
            if (!part.isEditable()) {
                return false;
            }
        }
        return true;
    }

    @Override
    @NotNull
    public FormattingAction insertTable(@NotNull CommonEventContextWithParts context) {
        HtmlRange range = context.getSelection().getRange();
        // Besides the two permission checks, a table also needs a non-null selection range,
        // because DleInsertTableAction is built at that range.
        if (isInsertAllowed() && arePartsEditable() && range!=null) {
            return new DleInsertTableAction<>(range, context.getCommonModel());
        }
        return FormattingAction.FAKE;
    }

    @Override
    @NotNull
    public GenericFormattingAction<String> backgroundColor(@NotNull CommonEventContextWithParts context) {
        if (!arePartsEditable()) {
            // GenericFormattingAction.FAKE is declared with the raw type, so returning it as
            // GenericFormattingAction<String> is an unchecked conversion.
            return GenericFormattingAction.FAKE;
        }
        // GenericFormattingActionImpl combines the ranges, the parts and a per-property delegate.
        // Across the four value commands, only the delegate and the value type change.
        return new GenericFormattingActionImpl<String>(getRangesForSimpleAction(), getPartsForChange(), new BackgroundColorDelegate());
    }

    @Override
    @NotNull
    public GenericFormattingAction<String> fontColor(@NotNull CommonEventContextWithParts context) {
        if (!arePartsEditable()) {
            return GenericFormattingAction.FAKE;
        }
        return new GenericFormattingActionImpl<String>(getRangesForSimpleAction(), getPartsForChange(), new FontColorDelegate());
    }

    @Override
    @NotNull
    public GenericFormattingAction<Integer> fontSize(@NotNull CommonEventContextWithParts context) {
        if (!arePartsEditable()) {
            return GenericFormattingAction.FAKE;
        }
        // The font size delegate is nested in FontSizeAction and carries Integer values, unlike
        // the three String-valued commands.
        return new GenericFormattingActionImpl<Integer>(getRangesForSimpleAction(), getPartsForChange(), new FontSizeAction.FontSizeDelegate());
    }

    @Override
    @NotNull
    public GenericFormattingAction<String> fontName(@NotNull CommonEventContextWithParts context) {
        if (!arePartsEditable()) {
            return GenericFormattingAction.FAKE;
        }
        return new GenericFormattingActionImpl<String>(getRangesForSimpleAction(), getPartsForChange(), new FontNameDelegate());
    }
}
