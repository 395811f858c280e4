/*
 * Contract for one rich-text part bound to a single HTML element. It covers rendering, ids, edit
 * state, clean-up and removal, links to neighbouring parts, merging, formatting, selection, find
 * and replace, clipboard preparation, change detection and the HTML used for saving.
 */
package com.cydevia.alm.shared.rt.parts;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.fnr.FindAndReplaceHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CommonRichTextPart {
    void render(@NotNull HtmlBuilder out, @NotNull RichTextRenderingContext rctx, int level);

    @NotNull
    String getId();

    /**
     * AbstractRichTextPageLayout calls this with a null generator when it extracts parts from a
     * paragraph.
     */
    void generateNewId(@Nullable PartIdGenerator idGenerator);

    /**
     * The page layout's part cache is keyed by this element, and its ownership check compares
     * against it.
     */
    @NotNull
    HtmlElement getElement();

    boolean isEditable();

    void cleanUp();

    void remove();

    @Nullable public CommonRichTextPart getNextPart();

    @Nullable public CommonRichTextPart getPreviousPart();

    /**
     * Null detaches the part from its container.
     */
    void setContainer(@Nullable EditablePartContainer<? extends CommonRichTextPart> container);

    boolean isSame(@NotNull RichTextMergeContext ctx, @NotNull CommonRichTextPart right);

    /**
     * Takes both the left and right candidates, so a part can judge pairs it is not itself a
     * member of.
     */
    boolean isMergeable(@NotNull RichTextMergeContext ctx, @NotNull CommonRichTextPart left, @NotNull CommonRichTextPart right);

    void merge(@NotNull RichTextMergeContext ctx, @NotNull CommonRichTextPart left, @NotNull CommonRichTextPart right);

    @NotNull
    FormatterFactory getFormatterFactory(@NotNull HtmlRange range);

    @NotNull
    SelectionHelper getSelectionHelper();

    @NotNull
    FindAndReplaceHelper getFindAndReplaceHelper();

    void processBeforeCutCopy(boolean isTable, @NotNull CommonEventContextWithParts context);

    <C extends CommonEventContextWithParts> boolean processForPasting(@NotNull RichTextPasteContext<C> context);

    /**
     * Given the range from before the event, when there is one, the part reports what the browser
     * changed to the shared detector.
     */
    void detectChangeFromBrowserEvent(@NotNull AbstractEvent<? extends CommonEventContextWithParts> e, @Nullable HtmlRange originalRange,
            @NotNull PartsChangeDetector changeDetector);

    @NotNull
    String getPartHtmlForSave(@NotNull UiContext context);
}
