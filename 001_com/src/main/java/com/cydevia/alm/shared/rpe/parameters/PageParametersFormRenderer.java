/*
 * Builds the read-only HTML for a page-parameters form: a fixed-width div holding an optional
 * title and one table row per selected page parameter, with the label in the first cell and the
 * parameter's rendered value in the second. The configuration supplies title, width and ids. The
 * rendering context supplies the HTML builder, the page's parameters and localized strings.
 */
package com.cydevia.alm.shared.rpe.parameters;

import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class PageParametersFormRenderer {

   /**
    * Public, unlike the title and value classes, which are used only inside this renderer.
    */
   public static final String containerClass = "cydevia-rp-parameters-view";

   private static final String titleClass = "cydevia-rp-parameters-view-title";

   private static final String valueClass = "cydevia-rp-parameters-view-value";

   @NotNull
   private final PageParametersFormConfiguration configuration;

   @NotNull
   private final RichPageWidgetRenderingContext context;

   public PageParametersFormRenderer(@NotNull RichPageWidgetRenderingContext context, @NotNull PageParametersFormConfiguration configuration) {
      this.context = context;
      this.configuration = configuration;
   }

   @NotNull
   public String render() {
      HtmlFragmentBuilder builder = context.createHtmlFragmentBuilder();
      HtmlTagBuilder div = builder.tag().div();
      // Width is written as inline pixels, so a width of 500 gives "width:500px;".
      div.attributes().dleControlSelectCanceling().className(containerClass).style("width:" + this.configuration.getWidth() + "px;");
      HtmlContentBuilder contentBuilder = div.append();
      String title = configuration.getTitle();
      // A title of only whitespace counts as absent, so no title span is emitted for it.
      boolean titleIsDefined = !StringUtils.isEmptyTrimmed(title);
      if (titleIsDefined) {
         createSpan(contentBuilder, titleClass).append().text(title);
      }
      ImmutableStrictList<String> pageParameterIds = configuration.getPageParameterIds();
      if (!pageParameterIds.isEmpty()) {
         // Ids with no matching page parameter are skipped. A form whose ids all miss renders just
         // the container and title, not the empty message.
         for (String id : pageParameterIds) {
            RichPageParameterInternal parameter = (RichPageParameterInternal) context.pageParameters().get(id);
            if (parameter != null) {
               // Each parameter gets its own one-row table rather than a row in a shared table.
               HtmlTagBuilder row = contentBuilder.tag().table().append().tag().tr();
               HtmlTagBuilder titleCell = this.appendCellStyle(row.append().tag().td());
               addLabelSpan(titleCell.append(), parameter.label());
               HtmlTagBuilder valueCell = this.appendCellStyle(row.append().tag().td());
               // The parameter writes its own value into the value span, so this markup depends on
               // the parameter's type.
               parameter.renderValue(context, createSpan(valueCell.append(), valueClass).append());
            }
         }
      } else {
         // With no ids configured, a br separates the title from the empty message, which reuses
         // the title style.
         if (titleIsDefined) {
            contentBuilder.tag().br();
         }
         createSpan(contentBuilder, titleClass).append().text(localization().getString("richpages.widget.pageParametersForm.empty"));
      }

      // Closes the div before the fragment is turned into a string.
      div.finished();
      return builder.toString();
   }

   @NotNull
   private HtmlTagBuilder appendCellStyle(@NotNull HtmlTagBuilder cell) {
      cell.attributes().className("cydevia-rp-parameters-view-cell");
      return cell;
   }

   @NotNull
   private HtmlTagBuilder createSpan(@NotNull HtmlContentBuilder builder, @NotNull String className) {
      HtmlTagBuilder span = builder.tag().span();
      span.attributes().className(className);
      return span;
   }

   private void addLabelSpan(@NotNull HtmlContentBuilder builder, @NotNull String label) {
      HtmlTagBuilder span = builder.tag().span();
      // The label is followed by the localized colon text and a space. For example, "Release"
      // becomes "Release: " when that text is ":".
      span.append().text(label).text(localization().getString("definition.colon")).text(" ");
   }

   @NotNull
   private SharedLocalization localization() {
      return context.localization();
   }
}
