/*
 * Declares the page-parameters form widget: its id, icon, localized label and texts, and the three
 * parameters it takes, which are title, content and width, with width defaulting to 500. Both
 * paths first turn the widget's parameters into a PageParametersFormConfiguration. renderHtml
 * passes it with the context to PageParametersFormRenderer. createForm passes it with the model
 * and page parameters to PageParametersFormBuilder, whose buildUi builds the editing form.
 */
package com.cydevia.alm.shared.rpe.parameters;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.parameters.PageParametersListParameterImpl;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;

import org.jetbrains.annotations.NotNull;

public class PageParametersFormWidget extends RichPageWidget {

   /**
    * Used by isPageParametersFormWidget to recognise this widget's element in a page.
    */
   public static final String ID = "com.cydevia.pageParametersForm";

   private static final int defaultWidth = 500;

   /**
    * These keys are package-private and shared with PageParametersFormConfiguration; renaming one
    * here changes which parameter both its constructors read.
    */
   static final String title = "title";

   static final String content = "content";

   static final String width = "width";

   /**
    * Delegates to RpeWidgetPart.isWidget with this widget's ID.
    */
   public static boolean isPageParametersFormWidget(@NotNull HtmlNode node) {
      return RpeWidgetPart.isWidget(node, ID);
   }

   @Override
   @NotNull
   public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
      return "/cydevia/ria/images/widgets/pageParameters.png";
   }

   @Override
   @NotNull
   public String getLabel(@NotNull SharedContext context) {
      return context.localization().getString("richpages.widget.pageParametersForm.label");
   }

   @Override
   @NotNull
   public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
      return widgetContext.localization().getString("richpages.widget.pageParametersForm.detailsHtml");
   }

   @Override
   @NotNull
   public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
      return widgetContext.localization().getString("richpages.widget.pageParametersForm.descriptionHtml");
   }

   @NotNull
   @Override
   public Iterable<String> getTags(@NotNull SharedContext context) {
      // The only tag is the generic widget tag.
      return new ImmutableStrictList<>(context.localization().getString("richpages.widget.tag.generic"));
   }

   @Override
   @NotNull
   public final ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
      StrictMap<String, RichPageParameter> result = new StrictMapImpl<>();
      SharedLocalization loc = factory.context().localization();
      result.put(title, factory.string(loc.getString("richpages.widget.pageParametersForm.title")).build());
      // The content parameter is built with its own builder rather than the factory, and gets no
      // default value here.
      result.put(content, new PageParametersListParameterImpl.Builder(loc.getString("richpages.widget.pageParametersForm.content")).build());
      result.put(width, factory.integer(loc.getString("richpages.widget.pageParametersForm.width")).value(defaultWidth).build());
      return result;
   }

   public void createForm(@NotNull RpeModel model, @NotNull ReadOnlyStrictMap<String, RichPageParameterInternal> pageParameters, @NotNull ReadOnlyStrictMap<String, RichPageParameterInternal> widgetParameters,
                          @NotNull HtmlElement widgetElement) {
      // Builds the configuration from the raw widget parameter map and hands it to the form
      // builder with the model, page parameters and target element.
      new PageParametersFormBuilder(model, pageParameters, new PageParametersFormConfiguration(widgetParameters), widgetElement).buildUi();
   }

   @Override
   @NotNull
   public final String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
      // Each call builds a new configuration and renderer, so no state is kept between renderings.
      return new PageParametersFormRenderer(context, new PageParametersFormConfiguration(context)).render();
   }
}
