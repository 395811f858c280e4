/*
 * Reads a page-parameters form widget's title, width and list of selected page parameter ids,
 * either from a map of widget parameters or from a rendering context, and holds them in final
 * fields. Both constructors look up the same three keys defined on PageParametersFormWidget, so
 * the renderer and the form builder get one shape of data whatever the source.
 */
package com.cydevia.alm.shared.rpe.parameters;

import com.cydevia.alm.shared.api.model.rp.parameter.IntegerParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.parameters.PageParametersListParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PageParametersFormConfiguration {

   @Nullable
   private final String title;

   /**
    * Comes from an integer parameter whose definition defaults to 500; ObjectUtils.notNull is
    * applied to its value before it is unboxed.
    */
   private final int width;

   @NotNull
   private final StrictListImpl<String> parameters = new StrictListImpl<>();

   /**
    * Expects a StringParameter under title, an IntegerParameter under width and a
    * PageParametersListParameter under content, since the casts rely on those types.
    */
   public PageParametersFormConfiguration(@NotNull ReadOnlyStrictMap<String, RichPageParameterInternal> widgetParameters) {
      StringParameter titleParameter = (StringParameter) widgetParameters.get(PageParametersFormWidget.title);
      IntegerParameter widthParameter = (IntegerParameter) widgetParameters.get(PageParametersFormWidget.width);
      PageParametersListParameter parametersListParameter = (PageParametersListParameter) widgetParameters.get(PageParametersFormWidget.content);
      title = titleParameter.value();
      width = ObjectUtils.notNull(widthParameter.value());
      parameters.addAll(parametersListParameter.getValue());
   }

   /**
    * Same reads as the map-based constructor, but through context.parameter, for the HTML
    * rendering path.
    */
   public PageParametersFormConfiguration(@NotNull RichPageWidgetRenderingContext context) {
      StringParameter titleParameter = (StringParameter) context.parameter(PageParametersFormWidget.title);
      IntegerParameter widthParameter = (IntegerParameter) context.parameter(PageParametersFormWidget.width);
      PageParametersListParameter parametersListParameter = (PageParametersListParameter) context.parameter(PageParametersFormWidget.content);
      title = titleParameter.value();
      width = ObjectUtils.notNull(widthParameter.value());
      parameters.addAll(parametersListParameter.getValue());
   }

   @Nullable
   public String getTitle() {
      return title;
   }

   public int getWidth() {
      return width;
   }

   @NotNull
   public ImmutableStrictList<String> getPageParameterIds() {
      return parameters.toImmutable();
   }
}
