/*
 * Exposes the element children of an HTML element as named parameters, keyed by their id
 * attribute. The id map is built lazily on the first get or getDefinedKeys call and then cached,
 * so later changes to the element's children are not seen. Each lookup pairs the matching child,
 * or null, with the resolver's child for the same key, so URL values and markup use one naming.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.init;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.HierarchicalUrlParametersResolver;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HtmlRichPageParametersInitializer implements RichPageParametersInitializer {
    private final HtmlElement element;
    private       boolean     isWidgetParameter;
    @NotNull
    private final Scope       scope;
    @NotNull
    private final ReadOnlyStrictMap<String, RichPageParameterInternal> pageParameters;

    @NotNull
    private final HierarchicalUrlParametersResolver urlParametersResolver;
    /**
     * Built by getChildMap and null until first use; with a null element it stays an empty map.
     */
    private StrictMap<String, HtmlElement> childMap;

    public HtmlRichPageParametersInitializer(@Nullable HtmlElement element, boolean isWidgetParameter, @NotNull Scope scope, @NotNull ReadOnlyStrictMap<String, RichPageParameterInternal> pageParameters, @NotNull HierarchicalUrlParametersResolver urlParametersResolver) {
        this.element = element;
        this.isWidgetParameter = isWidgetParameter;
        this.scope = scope;
        this.pageParameters = pageParameters;
        this.urlParametersResolver = urlParametersResolver;
    }

    @NotNull
    private StrictMap<String, HtmlElement> getChildMap() {
        if (childMap==null) {
            childMap = new StrictMapImpl<String, HtmlElement>();
            if (element!=null) {
                StrictList<HtmlNode> childNodes = element.getChildNodes();
                for (HtmlNode childNode : childNodes) {
                    if (childNode.is().sub()) {
                        String id = childNode.getId();
                        // Children without an id, or whose id is blank after trimming, cannot be
                        // addressed by key and are left out.
                        if (!StringUtils.isEmptyTrimmed(id)) {
                            childMap.put(id, (HtmlElement) childNode);
                        }
                    }
                }
            }
        }
        return childMap;
    }

    @Override
    @NotNull
    public HtmlRichPageParameterInitializer get(@NotNull String key) {
        // A key with no matching child still yields an initializer with a null element: its
        // element-based getters return null, while getUrlParameter still asks the resolver for
        // that key.
        HtmlElement subElement = getChildMap().get(key);
        HierarchicalUrlParametersResolver resolver = urlParametersResolver.getChild(key);
        return new HtmlRichPageParameterInitializer(subElement, isWidgetParameter, scope, pageParameters, resolver);
    }

    @Override
    @NotNull
    public ImmutableStrictList<String> getDefinedKeys() {
        return new ImmutableStrictList<String>(getChildMap().keySet());
    }

    @Override
    @NotNull
    public Scope getScope() {
        return scope;
    }
}
