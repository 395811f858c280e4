/*
 * Part whose content the user can edit. Its content can be moved to another part, appended as
 * nodes, or inserted at the cursor. It supplies a narrowed selection helper, the ranges to use for
 * removing formatting, and a key-down handler for an event.
 */
package com.cydevia.alm.shared.rt.parts;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.parts.impl.PartKeyDownHandlerBase;

import org.jetbrains.annotations.NotNull;

public interface EditablePart extends CommonRichTextPart {
    public void moveContentToPart(@NotNull EditablePart target, @NotNull UiContext context);
    public void append(@NotNull StrictList<RichTextNode> nodes);
    
    /**
     * Inserts the new element's content at the given range and returns a range for the cursor
     * afterwards.
     */
    @NotNull
    public HtmlRange insertElementContentAtCursor(@NotNull UiContext context, @NotNull HtmlRange range, @NotNull HtmlElement newElement);
    
    public void reset();

    /**
     * Narrows the return type so that callers such as CommonContentModel.moveCursorTo can move the
     * cursor within the part.
     */
    @Override
    @NotNull
    EditablePartSelectionHelper getSelectionHelper();

    @NotNull
    ReadOnlyStrictList<HtmlRange> getRangesForRemoveFormatting();

    @NotNull
    PartKeyDownHandlerBase getKeyDownHandler(@NotNull AbstractEvent<? extends CommonEventContextWithParts> event, @NotNull HtmlRange editorRange, @NotNull CommonModel<? extends CommonEventContextWithParts> model);
    
}
