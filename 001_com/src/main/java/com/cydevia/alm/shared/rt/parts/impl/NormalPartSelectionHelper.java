/*
 * Provides selection support for simple parts. The content range comes from the part, and cursor
 * fixing and moving are handed to simple-part helpers built on the part's element.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.EditablePartSelectionHelper;
import com.cydevia.alm.shared.rt.parts.PartCursorFixer;
import com.cydevia.alm.shared.rt.parts.PartCursorMover;
import com.cydevia.alm.shared.rt.parts.SimplePart;
import com.cydevia.alm.shared.widget.input.HtmlEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NormalPartSelectionHelper extends EditablePartSelectionHelper {

   @NotNull
   private final SimplePart part;

   public NormalPartSelectionHelper(@NotNull SimplePart part) {
      super(part);
      this.part = part;
   }

   @NotNull
   @Override
   protected HtmlRange getContentRange() {
      return part.getContentRange();
   }

   @Override
   public boolean isWholeContentInside(@NotNull HtmlRange range, @Nullable HtmlEvent basicEvent) {
      // A collapsed range, or one that isSingleCharacterOnKeyEvent reports true for, never counts
      // as containing the whole content. Any other range must contain the full content range; for
      // example, a mouse selection over all of a paragraph's text returns true.
      if (!range.isCollapsed() && !isSingleCharacterOnKeyEvent(range, basicEvent)) {
         return range.analyze().containsRange(getContentRange());
      } else {
         return false;
      }
   }

   @NotNull
   @Override
   public PartCursorFixer fixCursor() {
      // A new fixer and mover are created on every call, each bound to the part's current element.
      return new SimplePartCursorFixer(part.getElement());
   }

   @NotNull
   @Override
   public PartCursorMover moveCursor(@NotNull CommonEventContextWithParts eventContext) {
      return new SimplePartCursorMover(part.getElement(), eventContext);
   }

}
