/*
 * Bundles the parts to be changed with three separate range lists: one for simple formatting, one
 * for indent and one for alignment. All four fields are final and have no setters, so an instance
 * does not change after construction, though the lists are stored as passed rather than copied.
 * EMPTY has all four lists empty, and the single-value constructor covers the common case of one
 * part and one range per kind.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.selection.HtmlRange;

import org.jetbrains.annotations.NotNull;

public class FormattingModificationData {

    /**
     * The shared empty instance lets callers pass "nothing to change" without null checks, because
     * every getter then returns an empty list.
     */
    public static final FormattingModificationData EMPTY = new FormattingModificationData(ImmutableStrictList.EMPTY, ImmutableStrictList.EMPTY, ImmutableStrictList.EMPTY, ImmutableStrictList.EMPTY);

    private final ReadOnlyStrictList<DlePart> parts;
    private final ReadOnlyStrictList<HtmlRange> rangesForSimpleFormatting;
    private final ReadOnlyStrictList<HtmlRange> rangesForIndent;
    private final ReadOnlyStrictList<HtmlRange> rangesForAlign;

    /**
     * Despite their plural names, each range parameter is a single range here. Each argument is
     * wrapped into its own one-element ImmutableStrictList, so all four lists have length one.
     */
    public FormattingModificationData(@NotNull DlePart part,
            @NotNull HtmlRange rangesForSimpleFormatting,
            @NotNull HtmlRange rangesForIndent,
            @NotNull HtmlRange rangesForAlign) {
        this(new ImmutableStrictList<DlePart>(new DlePart[]{part}),
                new ImmutableStrictList<HtmlRange>(new HtmlRange[]{rangesForSimpleFormatting}),
                new ImmutableStrictList<HtmlRange>(new HtmlRange[]{rangesForIndent}),
                new ImmutableStrictList<HtmlRange>(new HtmlRange[]{rangesForAlign}));
    }

    public FormattingModificationData(@NotNull ReadOnlyStrictList<DlePart> parts,
            @NotNull ReadOnlyStrictList<HtmlRange> rangesForSimpleFormatting,
            @NotNull ReadOnlyStrictList<HtmlRange> rangesForIndent,
            @NotNull ReadOnlyStrictList<HtmlRange> rangesForAlign) {
        // The lists are kept by reference, so the data can be changed later only if the caller
        // kept a modifiable list behind the ReadOnlyStrictList.
        this.parts = parts;
        this.rangesForSimpleFormatting = rangesForSimpleFormatting;
        this.rangesForIndent = rangesForIndent;
        this.rangesForAlign = rangesForAlign;
    }

    /**
     * The getter is named like FormattingAction.getPartsForChange, but it returns the DlePart list
     * given at construction.
     */
    public ReadOnlyStrictList<DlePart> getPartsForChange() {
        return this.parts;
    }

    public ReadOnlyStrictList<HtmlRange> getRangesForSimpleFormatting() {
        return this.rangesForSimpleFormatting;
    }

    public ReadOnlyStrictList<HtmlRange> getRangesForIndent() {
        return this.rangesForIndent;
    }

    public ReadOnlyStrictList<HtmlRange> getRangesForAlign() {
        return this.rangesForAlign;
    }

}
