/*
 * Text-part base that makes content moving and remove-formatting final for its subclasses and lets
 * a caption paragraph be handed to a work item. Content moves as bare child nodes, unlike the
 * wrapped list that ListPart appends.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for ordinary text parts.
 */
public abstract class NormalTextPart extends NormalPart {

   public NormalTextPart(@NotNull HtmlElement element, @NotNull PartIdGenerator idGenerator, boolean editable) {
      super(element, idGenerator, editable);
   }

   @Override
   public final void moveContentToPart(@NotNull EditablePart part, @NotNull UiContext context) {
      // Moving into itself is rejected.
      if (part == this) {
         throw new IllegalArgumentException("part == this");
      }
      // The fragment's children are passed as a list to the target's append, with no wrapping
      // element.
      part.append(new StrictListImpl<>(content.getChildNodes()));
   }

   @Override
   public final @NotNull ReadOnlyStrictList<HtmlRange> getRangesForRemoveFormatting() {
      // Remove formatting always spans the whole content range.
      return new ImmutableStrictList<HtmlRange>(getContentRange());
   }

   public void moveCaptionPToPart(@NotNull WorkItemPart workItemPart, @NotNull HtmlElement captionPara) {
      // The caption paragraph is passed unchanged to the work item; this part is not modified
      // here.
      workItemPart.appendCaptionP(captionPara);
   }

}
