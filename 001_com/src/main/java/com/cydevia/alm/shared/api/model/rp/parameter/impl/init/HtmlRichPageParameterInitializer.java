/*
 * Supplies the initial value of one rich page parameter from an HTML element. Typed values come
 * from the element's inner text, and metadata comes from its data-inherit, data-type and
 * data-label attributes. A null element stands for a parameter with no markup: every getter that
 * reads the element then returns null, and getList returns an empty list. getChildParameters hands
 * the same element and resolver to a container that looks children up by id, while getList wraps
 * each qualifying child by position. Both pass along the widget flag, scope and page parameter
 * map, so nested parameters share that context.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.init;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.HierarchicalUrlParametersResolver;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.shared.JSDateOnly;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HtmlRichPageParameterInitializer implements RichPageParameterInitializer {
    /**
     * Null when the parameter has no markup; each getter that reads it checks for null first.
     */
    private final HtmlElement element;
    private       boolean     isWidgetParameter;
    @NotNull
    private       Scope       scope;
    @NotNull
    private final ReadOnlyStrictMap<String, RichPageParameterInternal> pageParameters;

    /**
     * Resolver for this parameter's place in the hierarchy; getList and the keyed container derive
     * child resolvers from it with getChild.
     */
    @NotNull
    private final HierarchicalUrlParametersResolver urlParametersResolver;

    public HtmlRichPageParameterInitializer(@Nullable HtmlElement htmlElement, boolean isWidgetParameter, @NotNull Scope scope, @NotNull ReadOnlyStrictMap<String, RichPageParameterInternal> pageParameters, @NotNull HierarchicalUrlParametersResolver urlParametersResolver) {
        this.element = htmlElement;
        this.isWidgetParameter = isWidgetParameter;
        this.scope = scope;
        this.pageParameters = pageParameters;
        this.urlParametersResolver = urlParametersResolver;
    }

    @Override
    public boolean isWidgetParameter() {
        return isWidgetParameter;
    }

    @Override
    @NotNull
    public Scope getScope() {
        return scope;
    }

    @Override
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameterInternal> getPageParameters() {
        return pageParameters;
    }

    @Override
    @Nullable
    public String getUrlParameter() {
        // Comes from the URL resolver rather than the element, so it works the same way for an
        // empty initializer.
        return urlParametersResolver.get("");
    }

    @Nullable
    private String getNullOrNotEmptyChildAttribute(@NotNull String key) {
        if (element==null) {
            return null;
        }
        return StringUtils.getNullOrNotEmpty(element.getAttribute().byName(key));
    }

    @Override
    @Nullable
    public String getInheritedPageParameterKey() {
        return getNullOrNotEmptyChildAttribute("data-inherit");
    }

    @Override
    @Nullable
    public String getString() {
        if (element==null) {
            return null;
        }
        // Trimmed, unlike getFormattedString, which returns the inner text with its whitespace as
        // is.
        return element.getInnerText().trim();
    }

    @Override
    @Nullable
    public String getFormattedString() {
        if (element==null) {
            return null;
        }
        return element.getInnerText();
    }

    @Override
    @Nullable
    public Boolean getBool() {
        if (element==null) {
            return null;
        }
        try {
            // Boolean.valueOf yields true only for the text "true" in any case, so anything else,
            // including an untrimmed " true", yields false rather than null.
            Boolean result = Boolean.valueOf(element.getInnerText());
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    @Nullable
    public Integer getInteger() {
        if (element==null) {
            return null;
        }
        try {
            // The text is not trimmed, so "5" gives 5, but " 5" or "abc" throws
            // NumberFormatException and comes back as null.
            Integer result = Integer.valueOf(element.getInnerText());
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    @Nullable
    public Date getDateOnly() {
        if (element==null) {
            return null;
        }
        JSDateOnly parsed = JSDateOnly.parseDate(element.getInnerText());
        if (parsed == null) {
            return null;
        }

        return parsed.getDateOnly();
    }

    @Override
    @NotNull
    public RichPageParametersInitializer getChildParameters() {
        // Same element, flag, scope, map and resolver, viewed as a container whose children are
        // looked up by id; the container derives the per-key resolvers itself.
        return new HtmlRichPageParametersInitializer(element, isWidgetParameter, scope, pageParameters, urlParametersResolver);
    }

    @Override
    @NotNull
    public ImmutableStrictList<RichPageParameterInitializer> getList() {
        if (element==null) {
            return ImmutableStrictList.EMPTY;
        }

        StrictListImpl<RichPageParameterInitializer> list = new StrictListImpl<RichPageParameterInitializer>();
        // Positions are 1-based and count only children that pass is().sub(); other child nodes
        // are skipped without advancing the index, so three such children get resolver keys "1",
        // "2" and "3".
        int index = 1;
        StrictList<HtmlNode> childNodes = element.getChildNodes();
        for (HtmlNode child : childNodes) {
            if (!child.is().sub()) {
                continue;
            }

            HtmlElement subElement = (HtmlElement) child;
            HierarchicalUrlParametersResolver resolver = urlParametersResolver.getChild("" + index);
            list.add(new HtmlRichPageParameterInitializer(subElement, isWidgetParameter, scope, pageParameters, resolver));

            index++;
        }
        return list.toImmutable();
    }

    @Override
    @Nullable
    public RichPageParameterEnum getType() {
        if (element==null) {
            return null;
        }

        try {
            // A missing attribute makes valueOf receive null and throw, as does a name that is no
            // constant of RichPageParameterEnum; both end as a null type.
            return RichPageParameterEnum.valueOf(getNullOrNotEmptyChildAttribute("data-type"));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    @Nullable
    public String getLabel() {
        if (element==null) {
            return null;
        }

        return getNullOrNotEmptyChildAttribute("data-label");
    }

    @Override
    @NotNull
    public RichPageParameterInitializer createEmptyInitializer() {
        // Keeps the context and this resolver but no element, so every element-based getter
        // returns null and getList is empty.
        return new HtmlRichPageParameterInitializer(null, isWidgetParameter, scope, pageParameters, urlParametersResolver);
    }
}
