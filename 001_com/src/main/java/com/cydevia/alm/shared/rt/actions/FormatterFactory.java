/*
 * Declares one factory method per editor toolbar command; each takes the event context and returns
 * an action that the caller can query for enabled or toggled state and then execute. Plain
 * commands such as bold, indent and the inserts return a FormattingAction. Colours, font size and
 * font name return a GenericFormattingAction typed by the value they apply.
 * getRangesForSimpleAction exposes the ranges that implementations hand to their simple formatting
 * actions. FAKE is a built-in implementation whose every action is inert, for use where no
 * formatting is possible.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;

import org.jetbrains.annotations.NotNull;

public interface FormatterFactory {

    /**
     * Every FormattingAction method here returns the shared FormattingAction.FAKE, which reports
     * disabled and not toggled and does nothing on execute. A toolbar driven by this factory
     * therefore shows every plain command as disabled, and the context argument is never read.
     */
    FormatterFactory FAKE = new FormatterFactory() {

        @Override
        @NotNull
        public FormattingAction underline(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction superscript(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction subscript(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction strike(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction outdent(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction italic(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction indent(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction bold(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction alignRight(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction alignLeft(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction alignCenter(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction insertComment(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction insertSignatureComment(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction insertLink(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction insertImage(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction insertTable(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction insertDiagram(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction insertTableOfFigures(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction insertTableOfContent(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction insertWikiBlock(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        @Override
        @NotNull
        public FormattingAction insertPageBreak(@NotNull CommonEventContextWithParts context) {
            return FormattingAction.FAKE;
        }

        // The value-carrying methods do not reuse the shared GenericFormattingAction.FAKE. Each
        // call allocates a new FakeGenericFormattingAction with the matching type argument.
        @Override
        @NotNull
        public GenericFormattingAction<String> backgroundColor(@NotNull CommonEventContextWithParts context) {
            return new FakeGenericFormattingAction<String>();
        }

        @Override
        @NotNull
        public GenericFormattingAction<String> fontColor(@NotNull CommonEventContextWithParts context) {
            return new FakeGenericFormattingAction<String>();
        }

        @Override
        @NotNull
        public GenericFormattingAction<Integer> fontSize(@NotNull CommonEventContextWithParts context) {
            return new FakeGenericFormattingAction<Integer>();
        }

        @Override
        @NotNull
        public GenericFormattingAction<String> fontName(@NotNull CommonEventContextWithParts context) {
            return new FakeGenericFormattingAction<String>();
        }

        // The empty list means a caller looping over these ranges does nothing, which is
        // consistent with every action here being inert.
        @Override
        @NotNull
        public ReadOnlyStrictList<HtmlRange> getRangesForSimpleAction() {
            return ImmutableStrictList.EMPTY;
        }
    };

    /**
     * Every command method receives the full event context, even though an implementation may not
     * use it. GeneralFormatterFactory, for example, reads it only for indent, outdent and the
     * insert commands.
     */
    @NotNull
    FormattingAction bold(@NotNull CommonEventContextWithParts context);

    @NotNull
    FormattingAction italic(@NotNull CommonEventContextWithParts context);

    @NotNull
    FormattingAction strike(@NotNull CommonEventContextWithParts context);

    @NotNull
    FormattingAction underline(@NotNull CommonEventContextWithParts context);

    @NotNull
    FormattingAction subscript(@NotNull CommonEventContextWithParts context);

    @NotNull
    FormattingAction superscript(@NotNull CommonEventContextWithParts context);

    /**
     * Indent and outdent sit beside the inline styles but return the same FormattingAction type.
     * Implementations decide from the selection whether they apply.
     */
    @NotNull
    FormattingAction indent(@NotNull CommonEventContextWithParts context);

    @NotNull
    FormattingAction outdent(@NotNull CommonEventContextWithParts context);

    @NotNull
    FormattingAction alignLeft(@NotNull CommonEventContextWithParts context);

    @NotNull
    FormattingAction alignCenter(@NotNull CommonEventContextWithParts context);

    @NotNull
    FormattingAction alignRight(@NotNull CommonEventContextWithParts context);

    /**
     * The insert commands add new content rather than restyling existing text. Implementations may
     * apply a different permission check to them than to the style commands.
     */
    @NotNull
    FormattingAction insertComment(@NotNull CommonEventContextWithParts context);

    @NotNull
    FormattingAction insertSignatureComment(@NotNull CommonEventContextWithParts context);

    @NotNull
    FormattingAction insertLink(@NotNull CommonEventContextWithParts context);

    @NotNull
    FormattingAction insertImage(@NotNull CommonEventContextWithParts context);

    @NotNull
    FormattingAction insertDiagram(@NotNull CommonEventContextWithParts context);

    @NotNull
    FormattingAction insertTableOfFigures(@NotNull CommonEventContextWithParts context);

    @NotNull
    FormattingAction insertTableOfContent(@NotNull CommonEventContextWithParts context);

    @NotNull
    FormattingAction insertWikiBlock(@NotNull CommonEventContextWithParts context);

    @NotNull
    FormattingAction insertPageBreak(@NotNull CommonEventContextWithParts context);

    @NotNull
    FormattingAction insertTable(@NotNull CommonEventContextWithParts context);

    /**
     * Value commands have no on/off state. The value is supplied to
     * GenericFormattingAction.execute, String for colours and font name and Integer for size.
     */
    @NotNull
    GenericFormattingAction<String> backgroundColor(@NotNull CommonEventContextWithParts context);

    @NotNull
    GenericFormattingAction<String> fontColor(@NotNull CommonEventContextWithParts context);

    @NotNull
    GenericFormattingAction<Integer> fontSize(@NotNull CommonEventContextWithParts context);

    @NotNull
    GenericFormattingAction<String> fontName(@NotNull CommonEventContextWithParts context);

    /**
     * Unlike the other methods, this one takes no context, so an implementation must already hold
     * its ranges. GeneralFormatterFactory returns the list it was constructed with.
     */
    @NotNull
    ReadOnlyStrictList<HtmlRange> getRangesForSimpleAction();

}
