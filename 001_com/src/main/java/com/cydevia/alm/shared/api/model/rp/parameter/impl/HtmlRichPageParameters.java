/*
 * Reads and writes rich-page parameter definitions kept inside one HTML span marked with a fixed
 * id. get builds live parameter objects from that span through an initializer that also sees URL
 * parameters, and set empties the span and writes the given parameters back into it through a
 * persistor. The static helpers find such a span in a node list or create a new one, so callers
 * locate or make the element first and then wrap it here.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameters;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.HtmlRichPageParametersInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.HtmlRichPageParametersPersistor;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlRichPageParameters implements RichPageParameters {
  /**
   * Marker id that both isParametersElement and createElement rely on, so a span made by
   * createElement is always recognised.
   */
  public static final @NotNull String ELEMENT_ID = "cydevia-rp-parameters";
  private final @NotNull HtmlElement element;
  private final @NotNull UiContext context;
  private final @NotNull Scope scope;

  /**
   * True only when the node is a span and its id equals ELEMENT_ID; an element of any other tag
   * with the same id is rejected.
   */
  public static boolean isParametersElement(@NotNull HtmlNode node) {
    if (!node.is().span()) {
      return false;
    }
    final String id = node.getId();
    if (ELEMENT_ID.equals(id)) {
      return true;
    }
    return false;
  }

  public HtmlRichPageParameters(@NotNull HtmlElement element, @NotNull UiContext context, @NotNull Scope scope) {
    this.element = element;
    this.context = context;
    this.scope = scope;
  }

  public @NotNull String getHtml() {
    return element.getOuterHtml();
  }

  @Override
  public @NotNull ReadOnlyStrictMap<String, RichPageParameter> get(@Nullable ReadOnlyStrictMap<String, String> urlParameters) {
    // Handed to the initializer while still empty and filled in key order by the loop below; the
    // same map is returned, cast to the public type.
    final StrictMap<String, RichPageParameterInternal> pageParameters = new StrictMapImpl<String, RichPageParameterInternal>();

    final HtmlRichPageParametersInitializer initializer = new HtmlRichPageParametersInitializer(element,
                                                                                                false,
                                                                                                scope,
                                                                                                pageParameters,
                                                                                                new HierarchicalUrlParametersResolver(urlParameters));

    final ImmutableStrictList<String> keys = initializer.getDefinedKeys();
    for (String key : keys) {
      final RichPageParameterInitializer parameterInitializer = initializer.get(key);
      final RichPageParameterEnum type = parameterInitializer.getType();
      // Keys whose type cannot be resolved are skipped, so the result can hold fewer entries than
      // getDefinedKeys returned.
      if (type == null) {
        continue;
      }
      final RichPageParameterInternal parameter = type.createInstance(context);
      parameter.initialize(parameterInitializer);
      pageParameters.put(key, parameter);
    }
    // The cast only widens the value type to the public interface; the map object is the same one
    // that was filled above.
    @SuppressWarnings("unchecked")
    final ReadOnlyStrictMap<String, RichPageParameter> map = (ReadOnlyStrictMap)pageParameters;
    return map;
  }

  public void set(@NotNull ReadOnlyStrictMap<String, RichPageParameterInternal> parameters) {
    // The old content is removed first, so afterwards the span holds only what the persistor
    // writes for the given map.
    element.setInnerHtml("");
    final HtmlRichPageParametersPersistor persistor = new HtmlRichPageParametersPersistor(element, false);
    RichPageParameterUtil.persistPageParametersFromMap(parameters, persistor);
  }

  /**
   * Walks from the last node to the first, so when several parameter spans exist the last one is
   * returned; null when none matches.
   */
  public static @Nullable HtmlElement findElement(@NotNull StrictList<HtmlNode> nodes) {
    for (int i = nodes.size() - 1; i >= 0; i--) {
      final HtmlNode node = nodes.get(i);
      if (isParametersElement(node)) {
        return node.asElement();
      }
    }
    return null;
  }

  /**
   * The span is tagged with ELEMENT_ID so findElement and isParametersElement will later recognise
   * it.
   */
  public static @NotNull HtmlElement createElement(@NotNull HtmlTagSelector<HtmlElement> tagSelector) {
    final HtmlElement element = tagSelector.span();
    element.setId(ELEMENT_ID);
    return element;
  }
}
