/*
 * Maps an HTML element of a rich page to the part that represents it, or returns null when none
 * applies. Checks run in a fixed order and the first match wins. A heading or widget element is
 * therefore claimed before the tag tests for paragraphs, lists, tables, rules, preformatted blocks
 * and the table-of-contents or table-of-figures divs. Every created part receives the same id
 * generator.
 */
package com.cydevia.alm.shared.rpe.parts;

import com.cydevia.alm.shared.dle.parts.impl.workitem.HeadingPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rpe.parts.impl.RpeHeadingPart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPartFactory;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.alm.shared.rt.parts.impl.ListPart;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rt.parts.impl.PrePart;
import com.cydevia.alm.shared.rt.parts.impl.TablePart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.HorizontalRulerPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.RpeTocPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.tof.DleTofPart;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpePartFactory implements CommonRichTextPartFactory<RpePart> {
   /**
    * One generator is shared by all parts this factory creates.
    */
   @NotNull
   private PartIdGenerator idGenerator;

   public RpePartFactory(@NotNull PartIdGenerator idGenerator) {
      this.idGenerator = idGenerator;
   }

   @Override
   @Nullable
   public RpePart createFor(@NotNull HtmlElement element) {
      // The heading and widget checks come first, so those elements never fall through to a part
      // chosen by tag alone.
      if (HeadingPart.isRpeHeading(element)) {
         return new RpeHeadingPart(element, idGenerator);
      }

      if (RpeWidgetPart.is(element)) {
         return new RpeWidgetPart(element, idGenerator);
      }

      if (element.is().p()) {
         // The true flag is passed alike to ParagraphPart, ListPart, PrePart and TablePart.
         return new ParagraphPart(element, idGenerator, true);
      }

      if (element.is().xl()) {
         return new ListPart(element, idGenerator, true);
      }

      if (element.is().table()) {
         return createForTable(element);
      }

      if (element.is().hr()) {
         return new HorizontalRulerPart(element, idGenerator);
      }

      if (element.is().pre()) {
         return new PrePart(element, idGenerator, true);
      }

      // Only divs whose id starts with one of the two wiki macro prefixes become parts; any other
      // div falls through to null.
      if (element.is().div()) {
         String id = element.getId();
         if (!StringUtils.isEmptyTrimmed(id) && id.startsWith("cydevia_wiki macro name=toc")) {
            return new RpeTocPart(element, idGenerator);
         }
         if (!StringUtils.isEmptyTrimmed(id) && id.startsWith("cydevia_wiki macro name=tof")) {
            return new DleTofPart(element, idGenerator);
         }
      }

      // Null leaves it to the caller to decide how to handle an unrecognised element.
      return null;
   }

   @NotNull
   private RpePart createForTable(@NotNull HtmlElement element) {
      element.getId();
      return new TablePart(element, idGenerator, true);
   }
}
